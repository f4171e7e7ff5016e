/*
 * Adds banner ad callbacks (init, load result, show, click) to the general ad listener.
 */
package app.core;

public interface BannerListener extends AdEventListener {
    void onBannerLoadSuccess(com.ironsource.sdk.b banner, com.ironsource.sdk.WPAD.b wpadBanner);
    void onBannerLoadFail(String error);
    void onBannerShowSuccess();
    void onBannerInitSuccess();
    void onBannerClick();
}
