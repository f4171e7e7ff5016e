// Stand-in for the IronSource ad SDK's IronSource class: only the ad units that app.core.AdUnitCodes
// names. Ads stay off: nothing here loads or shows one.
package com.ironsource.mediationsdk;

public abstract class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO, INTERSTITIAL, BANNER, NATIVE_AD
    }
}
