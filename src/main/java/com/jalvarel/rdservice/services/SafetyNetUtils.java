/*
 * Computes on the device the same digests that a SafetyNet attestation reports, so they can be
 * compared with the fields of SafetyNetResponse. Both methods hash with SHA-256 and encode with
 * Base64 NO_WRAP, which leaves no line breaks in the text. Any failure, such as an unknown package
 * name or an unreadable APK, is rethrown as a RuntimeException.
 */
package com.jalvarel.rdservice.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The digests a SafetyNet attestation reports about the app: SHA-256 of each signing certificate
 * and of the installed APK, Base64 encoded.
 */
public final class SafetyNetUtils {
    @SuppressWarnings("deprecation")
    public static List<String> calculateApkCertificateDigests(Context context, String packageName) {
        List<String> digests = new ArrayList<>();

        try {
            // GET_SIGNATURES is deprecated, which is why the warning is suppressed; it returns the
            // signing certificates.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // A null signatures array gives an empty list, and an app with one signer gives a list
            // with one item.
            if (packageInfo.signatures != null) {
                for (Signature signature : packageInfo.signatures) {
                    // A new digest for each signature keeps one certificate's bytes from mixing
                    // into the next hash.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digests.add(Base64.encodeToString(digest.digest(signature.toByteArray()), Base64.NO_WRAP));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        return digests;
    }

    public static String calculateApkDigest(Context context) {
        // getPackageCodePath gives the path of the installed APK file; try-with-resources closes
        // the stream on success and on failure.
        try (InputStream apk = new FileInputStream(context.getPackageCodePath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            // The file is read in 8 KB chunks, so the whole APK never has to sit in memory; only
            // the read count is hashed, so the last partial chunk adds no stale bytes.
            while ((read = apk.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
