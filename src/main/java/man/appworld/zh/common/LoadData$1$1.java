/*
 * Subclasses the app's web view client and overrides its page-finished callback.
 */
package man.appworld.zh.common;

class LoadData$1$1 extends man.appworld.MyWebViewClient {

  LoadData$1$1(BackgroundTask task) {
  }

  @Override
  public void onPageFinished(android.webkit.WebView view, String url) {
    throw null;
  }
}
