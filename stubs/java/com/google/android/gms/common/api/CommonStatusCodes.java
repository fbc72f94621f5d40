// Stand-in for the Google Play services class com.google.android.gms.common.api.CommonStatusCodes,
// used because the real one needs Play services on the device.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int NETWORK_ERROR = 7;
    public static final int TIMEOUT = 15;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case TIMEOUT:
                return "TIMEOUT";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
