// Stand-in for the Google Play services class com.google.android.gms.safetynet.SafetyNet, used
// because the real one needs Play services on the device.
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
