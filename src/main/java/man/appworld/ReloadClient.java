/*
 * After the current page finishes, restores a plain client, syncs cookies for the source's referer
 * or url, then loads this.url in the same WebView.
 */
package man.appworld;

import android.webkit.WebView;

class ReloadClient extends MyWebViewClient {

    final HtmlSource source;

    final String url;

    @Override
    public void onPageFinished(WebView view, final String url) {
        ((MyWebView) source.webView).setWebViewClient(new MyWebViewClient());
        AppHelper.syncCookiesFromWebView(AppHelper.isBlank(source.referer) ? source.url : source.referer);
        ((MyWebView) source.webView).loadUrl(this.url);
    }

    ReloadClient(HtmlSource source, String url) {
        this.source = source;
        this.url = url;
    }
}
