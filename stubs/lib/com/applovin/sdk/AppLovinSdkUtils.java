/* Stand-in for the AppLovin SDK's AppLovinSdkUtils (an ad SDK, not rebuilt here): runs the Runnable
 * on the main looper after the delay. */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinSdkUtils {
    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
