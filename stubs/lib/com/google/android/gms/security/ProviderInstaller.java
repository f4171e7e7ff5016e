/* Stand-in for Google Play services' ProviderInstaller: it would update the device's security
 * provider; the platform's TLS provider is used as it is. */
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
    public static void installIfNeeded(Context context) {
    }
}
