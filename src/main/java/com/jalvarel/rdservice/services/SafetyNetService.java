/*
 * Runs SafetyNet device attestation through Google Play services and checks the returned JWS
 * payload against the request and the running app. attest builds or takes a nonce, blocks on the
 * SafetyNet client with the decrypted API key, and wraps either the JWS or an error code in an
 * NBUidaiSafetyNetResponse. validate decodes the JWS payload and checks nonce, package, time,
 * signing certificates, APK digest and integrity flags, in that order. The String overloads share
 * the instance's random nonce prefix, so validate(String) must follow attest(String) on the same
 * instance. localAttestPassed runs the whole chain once per process and keeps the outcome in
 * static state shared by all instances.
 */
package com.jalvarel.rdservice.services;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jalvarel.rdservice.R;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.misc.StringUtils;
import com.jalvarel.uidai.NBUidaiSafetyNetResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class SafetyNetService implements ISafetyNetService {
    private static final String RESPONSE_ERROR_VALIDATING_SIGNATURE = "1000";
    private static final String RESPONSE_VALIDATION_FAILED = "1001";
    private static final String RESPONSE_FAILED_SIGNATURE_VALIDATION = "1002";
    private static final String RESPONSE_FAILED_SIGNATURE_VALIDATION_NO_API_KEY = "1003";
    private static final String SAFETY_NET_API_REQUEST_UNSUCCESSFUL = "999";
    /**
     * Milliseconds (two minutes) by which the attestation timestamp may be later than the caller's
     * request time.
     */
    private static final int MAX_TIMESTAMP_DURATION = 120000;
    private final Random random;
    private Logger logger;
    private Context context;
    private String apiKey;
    private String backupApiKey;
    private boolean isInited;

    private static final int LOCAL_ATTEST_NOT_YET_PERFORMED = 0;
    private static final int LOCAL_ATTEST_PASSED = 1;
    private static final int LOCAL_ATTEST_FAILED = 2;
    /**
     * Static, so one outcome covers every instance in the process; it is read and written only
     * under the class lock.
     */
    private static int localAttest = LOCAL_ATTEST_NOT_YET_PERFORMED;
    // The random start of the nonce that attest(String) sent, which validate(String) puts before
    // the same data again.
    private final byte[] requestNoncePrefix = new byte[24];

    /**
     * Decrypts the API key with AES; if decryption throws (for example a bad length or padding),
     * both keys become empty strings and attest then sends an empty key.
     */
    public SafetyNetService(Context context, byte[] apiKeyEncrypted) {
        this.random = new SecureRandom();
        this.logger = Log4jHelper.getLogger(SafetyNetService.class);
        this.isInited = false;
        try {

                // Placeholder for the 16-byte AES key
                byte[] key = new byte[16];
                Key aesKey = new SecretKeySpec(key, "AES");

                // Decrypt the data
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, aesKey);
                // The decrypted bytes are turned into text with the platform default charset.
                String apiKeyDecrypted = new String(cipher.doFinal(apiKeyEncrypted));

                this.apiKey = apiKeyDecrypted;
                backupApiKey ="";

        } catch (Exception e) {
            this.apiKey = "";
            backupApiKey = "";
        }

        this.context = context;
    }

    @Override
    public void init() {
        // Only the first successful call does the work; when Play services are unavailable it
        // throws, and because generateNonce, attest, verify and validate call init first, they
        // throw too.
        if (!this.isInited) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                throw new RuntimeException(context.getString(R.string.safetynet_google_play_service_not_available));
            } else {
                // Logs the signing certificate digests of the app's own package so they can be
                // compared with those in attestation payloads.
                List<String> certificates = SafetyNetUtils.calculateApkCertificateDigests(context, "com.jalvarel.rdservice");

                for (String sha256 : certificates) {
                    logger.info("Certificate digest: " + sha256);
                }

                String apkDigest = SafetyNetUtils.calculateApkDigest(context);
                logger.info("Apk digest: " + apkDigest);
                this.isInited = true;
            }
        }
    }

    @Override
    public byte[] generateNonce() {
        this.init();
        byte[] nonce = new byte[32];
        this.random.nextBytes(nonce);
        return nonce;
    }

    /**
     * Network and timeout codes get a localized message; any other code gets its name from
     * CommonStatusCodes.
     */
    private String getMessageByStatusCode(int statusCode, String fallBackMessage) {
        String message = CommonStatusCodes.getStatusCodeString(statusCode);

        switch(statusCode) {
            case CommonStatusCodes.NETWORK_ERROR:
            case CommonStatusCodes.TIMEOUT:
                message = this.context.getString(R.string.safetynet_validation_failed_network);
                break;
            default:
                break;
        }

        return message;
    }

    @Override
    public NBUidaiSafetyNetResponse attest(String nonceData) {
        // Each call overwrites the prefix with 24 new random bytes; for nonceData "abc" the nonce
        // is 24 + 3 = 27 bytes.
        random.nextBytes(requestNoncePrefix);
        return attest(getRequestNonce(nonceData));
    }

    @Override
    public NBUidaiSafetyNetResponse attest(byte[] requestNonce) {
        NBUidaiSafetyNetResponse safetynetResponse = null;
        this.init();

        try {
            Task<SafetyNetApi.AttestationResponse> attestationTask = SafetyNet.getClient(context).attest(requestNonce, apiKey);
            // Tasks.await blocks the calling thread until the task completes; on the main thread
            // it throws IllegalStateException, which the last catch turns into a "999" response.
            SafetyNetApi.AttestationResponse attestationResponse = Tasks.await(attestationTask); // ie await for the response...

            // The SafetyNet Attestation response includes a JWS (JSON Web Signature)
            String result = attestationResponse.getJwsResult();

            // Process the result.
            safetynetResponse = new NBUidaiSafetyNetResponse(result);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // An ApiException means the service answered with a status; the backup key is tried
            // only when it is non-empty.
            if (cause != null && cause instanceof ApiException) {
                // Retry with the backup API key, if one is configured
                if(this.backupApiKey != null && !this.backupApiKey.isEmpty()){
                    try {
                        Task<SafetyNetApi.AttestationResponse> attestationTask = SafetyNet.getClient(context).attest(requestNonce, backupApiKey);
                        SafetyNetApi.AttestationResponse attestationResponse = Tasks.await(attestationTask); // ie await for the response...

                        // The SafetyNet Attestation response includes a JWS (JSON Web Signature)
                        String result = attestationResponse.getJwsResult();

                        // Process the result.
                        safetynetResponse = new NBUidaiSafetyNetResponse(result);
                    }
                    catch (Exception ee) {}
                }

                if(safetynetResponse == null) {
                    ApiException apiException = (ApiException) cause;

                    // The status code is stored as its name from getStatusCodeString, not as the
                    // number.
                    String statusCode = CommonStatusCodes.getStatusCodeString(apiException.getStatusCode());

                    safetynetResponse = new NBUidaiSafetyNetResponse(statusCode, getMessageByStatusCode(apiException.getStatusCode(), apiException.getMessage()));
                }
            } else {
                // A different, unknown type of error occurred.
                safetynetResponse = new NBUidaiSafetyNetResponse(SAFETY_NET_API_REQUEST_UNSUCCESSFUL, "API request unsuccessful: " + e.getMessage());
            }

        } catch (Exception e) {
            // An unknown type of error has occurred.
            safetynetResponse = new NBUidaiSafetyNetResponse(SAFETY_NET_API_REQUEST_UNSUCCESSFUL, "API request unsuccessful: " + e.getMessage());

        }

        return safetynetResponse;
    }

    @Override
    public NBUidaiSafetyNetResponse verify(String jwsResult) {
        this.init();
        // Only wraps the JWS string; the checks happen in validate.
        return new NBUidaiSafetyNetResponse(jwsResult);
    }

    @Override
    public boolean validate(String requestNonceData, long timeStamp, NBUidaiSafetyNetResponse safetynetResponse) {
        return this.validate(getRequestNonce(requestNonceData), timeStamp, safetynetResponse);
    }

    @Override
    public boolean validate(byte[] requestNonce, long timeStamp, NBUidaiSafetyNetResponse safetynetResponse) {
        boolean valid = false;
        this.init();

        // A null or empty response returns false without parsing.
        if (!StringUtils.isNullOrEmpty(safetynetResponse.getResponse())) {
            String payload = parseJsonWebSignature(safetynetResponse.getResponse());
            SafetyNetResponse safetyNetResponsePayload = SafetyNetResponse.parse(payload);
            valid = validateSafetyNetResponsePayload(requestNonce, timeStamp, safetyNetResponsePayload);
        }

        return valid;
    }

    private String parseJsonWebSignature(String jwsResult) {
        String payload = null;
        if (jwsResult != null) {
            // A compact JWS is header.payload.signature; only the payload is decoded, and any
            // other number of parts yields null.
            final String[] jwtParts = jwsResult.split("\\.");

            if (jwtParts.length == 3) {
                payload = new String(Base64.decode(jwtParts[1], Base64.URL_SAFE));
            }
        }
        return payload;
    }

    private boolean validateSafetyNetResponsePayload(byte[] requestNonce, long timeStamp, SafetyNetResponse safetyNetResponsePayload) {
        boolean valid = false;
        if (safetyNetResponsePayload != null) {
            // The request nonce is encoded as standard Base64 without line breaks and must equal
            // the payload's nonce string exactly.
            String nonceBase64Str = Base64.encodeToString(requestNonce, Base64.NO_WRAP).trim();
            if(nonceBase64Str.equals(safetyNetResponsePayload.getNonce())){
                String appPackageName = "com.jalvarel.rdservice";
                if(appPackageName.equalsIgnoreCase(safetyNetResponsePayload.getApkPackageName())){
                    // Example: request time 1,000,000 and payload timestamp 1,090,000 give 90,000
                    // ≤ 120,000 and pass, while 1,130,000 fails; only the upper bound is tested.
                    if (safetyNetResponsePayload.getTimestampMs() - timeStamp <= MAX_TIMESTAMP_DURATION) {
                        List<String> certificates = SafetyNetUtils.calculateApkCertificateDigests(context, appPackageName);
                        // The local digest list is compared with the payload array element by
                        // element, so order and count must match.
                        if (Arrays.equals(certificates.toArray(), safetyNetResponsePayload.getApkCertificateDigestSha256())) {
                            String apkDigest = SafetyNetUtils.calculateApkDigest(context);
                            if (apkDigest.equals(safetyNetResponsePayload.getApkDigestSha256())) {
                                // Both basic integrity and the CTS profile match are required.
                                if(safetyNetResponsePayload.isBasicIntegrity() && safetyNetResponsePayload.isCtsProfileMatch()){
                                    valid = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Builds prefix followed by the data bytes in the platform default charset; returns null if
     * writing throws.
     */
    private byte[] getRequestNonce(String requestNonceData) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            bytes.write(requestNoncePrefix);
            bytes.write(requestNonceData.getBytes());
        } catch (IOException e) {
            return null;
        }

        return bytes.toByteArray();
    }

    @Override
    public boolean localAttestPassed() {
        boolean needToAttestLocally;

        // The state is shared by all instances; checked and set in one step, so it is attested once.
        synchronized (SafetyNetService.class) {
            // Claims the attempt by setting FAILED before attesting, so concurrent or later
            // callers skip the work and read FAILED; a failed attempt stays FAILED for the life of
            // the process.
            needToAttestLocally = (localAttest == LOCAL_ATTEST_NOT_YET_PERFORMED);
            if (needToAttestLocally) {
                localAttest = LOCAL_ATTEST_FAILED;
            }
        }

        if(needToAttestLocally)
        {
            try {

                // The time is taken before the nonce and attestation so validation measures from
                // the start of the request.
                long currentTime = System.currentTimeMillis();
                byte[] nonce = this.generateNonce();
                NBUidaiSafetyNetResponse safetynetResponse = this.attest(nonce);

                if (!StringUtils.isNullOrEmpty(safetynetResponse.getResponse())) {
                    // Re-wraps the JWS through verify before validating it.
                    safetynetResponse = this.verify(safetynetResponse.getResponse());

                    if (!StringUtils.isNullOrEmpty(safetynetResponse.getResponse())) {
                        if (this.validate(nonce, currentTime, safetynetResponse)) {
                            synchronized (SafetyNetService.class) {
                                localAttest = LOCAL_ATTEST_PASSED;
                            }
                        }
                    }
                } else {
                    logger.error(String.format("SafetyNet attestation failed: %s %s", safetynetResponse.getStatusCode(), safetynetResponse.getMessage()));
                }
            } catch (Throwable e) {
                // Catching Throwable keeps the state at FAILED and only logs the error.
                logger.error(e.getMessage(), e);
            }
        }

        // Returns the shared outcome, which reads FAILED while another thread's attempt is still
        // running.
        return getLocalAttest();
    }

    @Override
    public boolean getLocalAttest() {
        synchronized (SafetyNetService.class) {
            return (localAttest == LOCAL_ATTEST_PASSED);
        }
    }
}
