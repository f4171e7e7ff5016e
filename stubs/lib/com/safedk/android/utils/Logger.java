/* Stand-in for SafeDK's instrumentation logger (com.safedk.android.utils.Logger), which the ad SDK
 * tooling inserted before activity starts: it only writes the message to the log. */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
