// Stand-in for the Smaato ad SDK's BannerView, as far as app.core.BannerListenerHelper names it
// (the type and its EventListener). Ads stay off: no banner is ever made or shown.
package com.smaato.sdk.banner.widget;

public class BannerView {
    public interface EventListener {
    }
}
