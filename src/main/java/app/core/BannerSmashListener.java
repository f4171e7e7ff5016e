/*
 * Adds three banner callbacks to BaseSmashListener, for a failed load, a finished load and a shown
 * ad, each given the object the event concerns.
 */
package app.core;

public interface BannerSmashListener extends BaseSmashListener {
    void onAdFailed(com.ironsource.mediationsdk.adunit.smash.bases.c<?> smash);

    void onAdLoaded(com.ironsource.mediationsdk.adunit.smash.bases.c<?> smash);

    void onAdShown(com.ironsource.mediationsdk.adunit.smash.bases.c<?> smash);
}
