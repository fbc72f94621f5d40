/*
 * An activity creates one helper, calls startup, and forwards its own onRequestPermissionsResult
 * here. The completion runs at once when the permissions are already granted, or later when the
 * user has answered. Inside the completion, isSuccess tells whether every permission was granted.
 */
package com.jalvarel.rdservice.ui.helpers;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.jalvarel.rdservice.ServiceConfig;
import com.jalvarel.rdservice.misc.PermissionUtils;

/**
 * Startup of a request screen: asks for the permissions the service needs, then runs the given
 * completion, at once or when the user has answered.
 */
public class StartupHelper {
    /**
     * Ties the permission answer back to this helper; answers with any other request code are
     * ignored.
     */
    private static final int PERMISSIONS_REQUEST_ID = 4800;

    private Activity activity;
    private Runnable completion;
    private boolean success;

    public StartupHelper(Activity activity) {
        this.activity = activity;
    }

    public void startup(Runnable completion) {
        this.completion = completion;
        // On a false result the completion is left to onRequestPermissionsResult.
        if (PermissionUtils.checkPermissions(activity, ServiceConfig.PERMISSIONS, PERMISSIONS_REQUEST_ID)) {
            complete(true);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_ID && completion != null) {
            // An empty result array counts as a refusal; otherwise every permission must be
            // granted.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            complete(granted);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    private void complete(boolean success) {
        // Set before the completion runs so that it can read isSuccess.
        this.success = success;
        completion.run();
    }
}
