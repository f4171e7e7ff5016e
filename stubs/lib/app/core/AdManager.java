package app.core;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the app's ad manager (an ad SDK wrapper, not rebuilt here): ads stay off, so every
 * call only keeps the flags the screens read. adsRemoved is set by a paid purchase or the VIP
 * check.
 */
public class AdManager {
    public static boolean adsRemoved = false;
    public static boolean loaded = false;

    public static void initialize(Activity activity) {
    }

    public static void loadAds(Activity activity) {
    }

    public static void showAd(Activity activity) {
    }

    public static void showAd(Activity activity, int count) {
    }

    public static void showAdOnResume(Activity activity, boolean resumed) {
    }

    /**
     * The ad manager hands the list its adapter (the real one wraps it with ad rows).
     */
    public static void attach(Activity activity, RecyclerView listView, RecyclerView.Adapter adapter) {
        listView.setAdapter(adapter);
    }

    public static void detach(Activity activity) {
    }

    public static void resume(Activity activity) {
    }

    public static void pause(Activity activity) {
    }

    public static void destroy(Activity activity) {
    }

    public static void showPortraitAd(Activity activity) {
    }

    public static void showLandscapeAd(Activity activity) {
    }

    public static void showRemoveAdsDialog(Activity activity) {
    }

    /** A donation goes through the store, which is not reachable here: nothing opens. */
    public static void openDonation(Activity activity) {
    }
}
