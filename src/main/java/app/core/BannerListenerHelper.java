/*
 * Static hooks named after banner listener events; every body is empty, so calling any of them has
 * no effect and the listener argument is never used.
 */
package app.core;

import androidx.annotation.NonNull;

import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;

public final class BannerListenerHelper {
    public static void onBannerLoaded(BannerView.EventListener listener, @NonNull BannerView banner) {
    }

    public static void onBannerFailed(BannerView.EventListener listener, @NonNull BannerView banner, @NonNull BannerError error) {
    }

    public static void onBannerClicked(BannerView.EventListener listener, @NonNull BannerView banner) {
    }

    public static void onBannerExpanded(BannerView.EventListener listener, @NonNull BannerView banner) {
    }

    public static void onBannerCollapsed(BannerView.EventListener listener, @NonNull BannerView banner) {
    }
}
