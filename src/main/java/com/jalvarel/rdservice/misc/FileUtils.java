package com.jalvarel.rdservice.misc;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class FileUtils {
    public static void createFolder(String file) {
        createFolder(new File(file));
    }

    public static void createFolder(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static boolean hasPublicFolder(Context context) {
        return isExternalStorageWritable() || isExternalStorageReadable();
    }

    public static String getPublicFolder(Context context) {
        boolean shouldAsk = PermissionUtils.shouldAskPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});

        String path = null;
        if (!shouldAsk && isExternalStorageReadable() && isExternalStorageWritable()) {
            File file = new File(Environment.getExternalStorageDirectory(), "NEXT Biometrics");
            createFolder(file);
            path = file.getAbsolutePath();
        }
        return path;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
