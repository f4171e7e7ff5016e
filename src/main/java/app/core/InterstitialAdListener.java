/*
 * Adds interstitial callbacks to BaseAdListener: opened and closed, each with and without a
 * placement name, plus a reward carrying an integer amount, all keyed by an instance id.
 */
package app.core;

public interface InterstitialAdListener extends BaseAdListener {
    void onAdClosed(String instanceId);

    void onAdClosedWithPlacement(String instanceId, String placementName);

    void onAdOpened(String instanceId);

    void onAdOpenedWithPlacement(String instanceId, String placementName);

    void onInterstitialAdRewarded(String instanceId, int rewardAmount);
}
