// Stand-in for the Smaato ad SDK's BannerError, named by app.core.BannerListenerHelper. Ads stay off.
package com.smaato.sdk.banner.widget;

public enum BannerError {
}
