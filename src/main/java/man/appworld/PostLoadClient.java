/*
 * Posts postData to url after the page currently loading finishes, then sends the result page's
 * body text to JSFunction.setData, which wakes HtmlSource's contentLatch.
 */
package man.appworld;

import android.webkit.WebView;

class PostLoadClient extends MyWebViewClient {

    final HtmlSource source;

    final String url;

    final String postData;

    @Override
    public void onPageFinished(WebView view, final String url) {
        ((MyWebView) source.webView).setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                ((MyWebView) source.webView).setWebViewClient(new MyWebViewClient());
                // Cookies for the referer, or for the source's url when no referer is set, are
                // synced before the text is read.
                AppHelper.syncCookiesFromWebView(AppHelper.isBlank(source.referer) ? source.url : source.referer);
                ((MyWebView) source.webView).loadUrl("javascript:window.JSFunction.setData(document.body.innerText)");
            }
        });
        ((MyWebView) source.webView).postUrl(this.url, postData.getBytes());
    }

    PostLoadClient(HtmlSource source, String url, String postData) {
        this.source = source;
        this.url = url;
        this.postData = postData;
    }
}
