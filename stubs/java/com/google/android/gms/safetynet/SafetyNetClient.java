// Stand-in for the Google Play services class com.google.android.gms.safetynet.SafetyNetClient,
// used because the real one needs Play services on the device and Google's attestation server.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Attests the calling app on this device, as the attestation server would, and signs nothing: the
 * JWS payload carries the request's nonce, the caller's package, the SHA-256 digests of its
 * signing certificates and of its APK, the time, and a device that passes both integrity checks.
 * The API key is not checked. The JWS parts are URL-safe Base64 without padding, as in any JWS; the
 * nonce and digests in the payload are standard Base64.
 */
public class SafetyNetClient {
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        Task<SafetyNetApi.AttestationResponse> task = new Task<>();
        try {
            if (nonce == null || nonce.length < 16) {
                throw new IllegalArgumentException("nonce must be at least 16 bytes");
            }

            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            StringBuilder certificates = new StringBuilder();
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (int i = 0; signatures != null && i < signatures.length; i++) {
                certificates.append(i > 0 ? "," : "").append('"').append(encode(sha256.digest(signatures[i].toByteArray()))).append('"');
            }
            byte[] apk = Files.readAllBytes(new File(context.getPackageCodePath()).toPath());

            String header = encodePart("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8));
            String payload = encodePart(String.format("{\"nonce\":\"%s\",\"timestampMs\":%d,\"apkPackageName\":\"%s\","
                            + "\"apkCertificateDigestSha256\":[%s],\"apkDigestSha256\":\"%s\",\"ctsProfileMatch\":true,\"basicIntegrity\":true}",
                    encode(nonce), System.currentTimeMillis(), context.getPackageName(), certificates, encode(sha256.digest(apk)))
                    .getBytes(StandardCharsets.UTF_8));
            String signature = encodePart(sha256.digest((header + "." + payload).getBytes(StandardCharsets.UTF_8)));

            task.setResult(new SafetyNetApi.AttestationResponse(header + "." + payload + "." + signature));
        } catch (Exception e) {
            task.setException(e);
        }
        return task;
    }

    private static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String encodePart(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
