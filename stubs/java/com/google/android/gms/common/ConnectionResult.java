// Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult,
// used because the real one needs Play services on the device.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
