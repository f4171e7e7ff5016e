package man.appworld;

import android.webkit.WebViewClient;

/**
 * The app's WebViewClient; HtmlSource and the screens override the callbacks they need.
 */
public class MyWebViewClient extends WebViewClient {
}
