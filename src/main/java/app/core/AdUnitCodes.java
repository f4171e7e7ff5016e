/*
 * Maps an IronSource ad unit to a fixed integer code for each kind of ad event: show, load, click,
 * close, impression, placement, ready and failure. Each method compares the unit against the enum
 * constants it handles and returns that constant's code. Any other unit, including null, logs an
 * internal warning and returns 510, which is the same fallback in every method. Load, click,
 * impression and placement handle all four of rewarded video, interstitial, banner and native ad.
 * Show, close, ready and failure handle only rewarded video and interstitial.
 */
package app.core;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronLog;

public class AdUnitCodes {

    /**
     * Banner and native ad are not handled here, so they log a warning and get 510.
     */
    public static int getShowCode(IronSource.AD_UNIT adUnit){
        if (adUnit == IronSource.AD_UNIT.REWARDED_VIDEO){
            return 1042;
        }
        else if (adUnit == IronSource.AD_UNIT.INTERSTITIAL){
            return 1043;
        }
        // Null also reaches this point, because equality checks on a null enum do not throw; the
        // warning text then ends with null.
        IronLog.INTERNAL.warning("ad unit not supported - " + adUnit);
        return 510;
    }

    public static int getLoadCode(IronSource.AD_UNIT adUnit){
        if (adUnit == IronSource.AD_UNIT.REWARDED_VIDEO){
            return 1021;
        }
        else if (adUnit == IronSource.AD_UNIT.INTERSTITIAL){
            return 1020;
        }
        else if (adUnit == IronSource.AD_UNIT.BANNER){
            return 1019;
        }
        else if (adUnit == IronSource.AD_UNIT.NATIVE_AD){
            return 1018;
        }
        IronLog.INTERNAL.warning("ad unit not supported - " + adUnit);
        return 510;
    }

    public static int getClickCode(IronSource.AD_UNIT adUnit){
        if (adUnit == IronSource.AD_UNIT.REWARDED_VIDEO){
            return 1040;
        }
        else if (adUnit == IronSource.AD_UNIT.INTERSTITIAL){
            return 1041;
        }
        else if (adUnit == IronSource.AD_UNIT.BANNER){
            return 612;
        }
        else if (adUnit == IronSource.AD_UNIT.NATIVE_AD){
            return 712;
        }
        IronLog.INTERNAL.warning("ad unit not supported - " + adUnit);
        return 510;
    }

    public static int getCloseCode(IronSource.AD_UNIT adUnit){
        if (adUnit == IronSource.AD_UNIT.REWARDED_VIDEO){
            return 1027;
        }
        else if (adUnit == IronSource.AD_UNIT.INTERSTITIAL){
            return 1037;
        }
        IronLog.INTERNAL.warning("ad unit not supported - " + adUnit);
        return 510;
    }

    public static int getImpressionCode(IronSource.AD_UNIT adUnit){
        if (adUnit == IronSource.AD_UNIT.REWARDED_VIDEO){
            return 1024;
        }
        else if (adUnit == IronSource.AD_UNIT.INTERSTITIAL){
            return 1035;
        }
        else if (adUnit == IronSource.AD_UNIT.BANNER){
            return 1044;
        }
        else if (adUnit == IronSource.AD_UNIT.NATIVE_AD){
            return 1045;
        }
        IronLog.INTERNAL.warning("ad unit not supported - " + adUnit);
        return 510;
    }

    public static int getPlacementCode(IronSource.AD_UNIT adUnit) {
        // Interstitial and rewarded video share one code here, unlike in every other method, so
        // this result alone cannot tell them apart.
        if (adUnit == IronSource.AD_UNIT.INTERSTITIAL || adUnit == IronSource.AD_UNIT.REWARDED_VIDEO){
            return 524;
        }
        else if (adUnit == IronSource.AD_UNIT.BANNER){
            return 604;
        }
        else if (adUnit == IronSource.AD_UNIT.NATIVE_AD){
            return 704;
        }
        IronLog.INTERNAL.warning("ad unit not supported - " + adUnit);
        return 510;
    }

    /**
     * Only rewarded video and interstitial have a ready code; banner or native ad returns 510
     * after the warning.
     */
    public static int getReadyCode(IronSource.AD_UNIT adUnit) {
        if (adUnit == IronSource.AD_UNIT.REWARDED_VIDEO){
            return 1022;
        }
        else if (adUnit == IronSource.AD_UNIT.INTERSTITIAL){
            return 1036;
        }
        IronLog.INTERNAL.warning("ad unit not supported - " + adUnit);
        return 510;
    }

    public static int getFailureCode(IronSource.AD_UNIT adUnit) {
        if (adUnit == IronSource.AD_UNIT.REWARDED_VIDEO){
            return 1038;
        }
        else if (adUnit == IronSource.AD_UNIT.INTERSTITIAL){
            return 1039;
        }
        IronLog.INTERNAL.warning("ad unit not supported - " + adUnit);
        return 510;
    }
}
