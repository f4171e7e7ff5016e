/*
 * Forwards every LevelPlay callback to the object returned by y0.a(), fetched again on each call,
 * and holds no state of its own. The AdInfo-only opened, ready and closed callbacks reach b, d and
 * c. The no-argument start and end reach b() and c(), and the click reaches b with its placement.
 * The error, reward and availability callbacks all reach overloads of a.
 */
package app.core;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

public class LevelPlayListenerForwarder extends BaseLevelPlayListener {
    @Override
    public void onAdStarted() {
        com.ironsource.mediationsdk.y0.a().b();
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        com.ironsource.mediationsdk.y0.a().b(adInfo);
    }

    @Override
    public void onAdReady(AdInfo adInfo, boolean flag) {
        // The flag is not passed on; only the AdInfo reaches d.
        com.ironsource.mediationsdk.y0.a().d(adInfo);
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
        com.ironsource.mediationsdk.y0.a().a(ironSourceError, adInfo);
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        com.ironsource.mediationsdk.y0.a().a(placement, adInfo);
    }

    @Override
    public void onAvailabilityChanged(boolean available, AdInfo adInfo) {
        com.ironsource.mediationsdk.y0.a().a(available, adInfo);
    }

    @Override
    public void onAdEnded() {
        com.ironsource.mediationsdk.y0.a().c();
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {
        com.ironsource.mediationsdk.y0.a().b(placement, adInfo);
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        com.ironsource.mediationsdk.y0.a().c(adInfo);
    }
}
