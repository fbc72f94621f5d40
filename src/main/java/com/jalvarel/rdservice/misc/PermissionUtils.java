package com.jalvarel.rdservice.misc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.LinkedList;
import java.util.List;

public final class PermissionUtils {
    public static boolean shouldAskPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean shouldAskPermission(Context context, String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldAskPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (shouldAskPermission(context, permission))
                return true;
        }

        return false;
    }

    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        boolean granted = true;

        // Android M Permission check
        if (shouldAskPermission()) {
            List<String> missingPermissions = new LinkedList<>();
            for (String permission : permissions) {
                if (shouldAskPermission(activity, permission))
                    missingPermissions.add(permission);
            }

            if (missingPermissions.size() != 0) {
                // Request any missing runtime permissions
                String[] toRequestPermission = missingPermissions.toArray(new String[missingPermissions.size()]);
                ActivityCompat.requestPermissions(activity, toRequestPermission, requestCode);
                granted = false;
            }
        }

        return granted;
    }
}
