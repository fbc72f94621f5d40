// Stand-in for the Google Play services interface com.google.android.gms.safetynet.SafetyNetApi,
// used because the real one needs Play services on the device.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    class AttestationResponse {
        private final String jwsResult;

        public AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
