// Stand-in for the IronSource ad SDK's IronLog: the INTERNAL logger that app.core.AdUnitCodes warns
// through, writing to the Android log.
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public enum IronLog {
    INTERNAL;

    public void warning(String message) {
        Log.w("IronSource", message);
    }
}
