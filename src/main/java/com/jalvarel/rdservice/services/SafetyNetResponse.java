/*
 * Holds the fields of a SafetyNet attestation payload. They are filled only through parse, which
 * hands the JSON text to JsonUtils, and the class has no setters, so the values cannot change
 * after parsing.
 */
package com.jalvarel.rdservice.services;

import com.jalvarel.rdservice.misc.JsonUtils;

/**
 * The JSON payload of a SafetyNet attestation's JWS.
 */
public class SafetyNetResponse {
    private String nonce;
    private long timestampMs;
    private String apkPackageName;
    /**
     * An array because an app may be signed with more than one certificate; compare it with the
     * list from SafetyNetUtils.calculateApkCertificateDigests, which uses the same Base64 SHA-256
     * form.
     */
    private String[] apkCertificateDigestSha256;
    /**
     * Compare this with SafetyNetUtils.calculateApkDigest, which hashes the installed APK the same
     * way.
     */
    private String apkDigestSha256;
    private boolean ctsProfileMatch;
    private boolean basicIntegrity;

    /**
     * Null for a null payload; a payload that is not JSON throws.
     */
    public static SafetyNetResponse parse(String payload) {
        return payload == null ? null : JsonUtils.deserialize(SafetyNetResponse.class, payload);
    }

    public String getNonce() {
        return nonce;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public String[] getApkCertificateDigestSha256() {
        return apkCertificateDigestSha256;
    }

    public String getApkDigestSha256() {
        return apkDigestSha256;
    }

    public boolean isCtsProfileMatch() {
        return ctsProfileMatch;
    }

    public boolean isBasicIntegrity() {
        return basicIntegrity;
    }
}
