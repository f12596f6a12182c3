// Stand-in for Google Play services' SafetyNetApi: holds the attestation's JWS.
package com.google.android.gms.safetynet;

public class SafetyNetApi {
    public static class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
