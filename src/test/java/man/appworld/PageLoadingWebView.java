package man.appworld;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Robolectric's WebView loads nothing. The screens that read a page through a hidden WebView
 * (HtmlSource's script mode) get it the way a browser without scripts would: the page is fetched
 * when a URL is loaded, the page-finished callback follows, and the script that hands the page's
 * HTML to the app's JSFunction bridge gets that page. Tests and RunApp apply it with
 * {@code @Config(shadows = PageLoadingWebView.class)}.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {
    @RealObject
    private WebView real;
    private String page = "";

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        Object bridge = getJavascriptInterface("JSFunction");
        if (url.startsWith("javascript:")) {
            if (bridge != null && url.startsWith("javascript:window.JSFunction.setData(document")) {
                try {
                    java.lang.reflect.Method setData = bridge.getClass().getMethod("setData", String.class);
                    setData.setAccessible(true);
                    setData.invoke(bridge, page);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return;
        }
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            page = "";
        }
        if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, url);
    }
}
