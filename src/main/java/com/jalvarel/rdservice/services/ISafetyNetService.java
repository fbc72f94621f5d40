package com.jalvarel.rdservice.services;

import com.jalvarel.uidai.NBUidaiSafetyNetResponse;

public interface ISafetyNetService {
    boolean getLocalAttest();

    byte[] generateNonce();

    void init();

    NBUidaiSafetyNetResponse attest(String nonce);

    NBUidaiSafetyNetResponse attest(byte[] nonceBinary);

    NBUidaiSafetyNetResponse verify(String token);

    boolean validate(String nonce, long timestamp, NBUidaiSafetyNetResponse response);

    boolean validate(byte[] nonceBinary, long timestamp, NBUidaiSafetyNetResponse response);

    boolean localAttestPassed();
}
