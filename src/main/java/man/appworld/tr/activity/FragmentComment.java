/*
 * Shows a comments page for the app's site inside a WebView, and keeps popup windows opened by
 * that page in a child WebView. onCreateView configures the main view, builds the page address
 * from AppHelper.FB_COMMENTS_URL with an encoded page URL, site URL and locale, and loads it. Both
 * views share one progress dialog: each page start replaces it and reaching full progress
 * dismisses it. MyChromeClient swaps the child view in when a window is created and out again when
 * it closes. onDestroy releases the dialog, the keyboard and the main view.
 */
package man.appworld.tr.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import man.appworld.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;

public class FragmentComment extends Fragment {
    private MyWebView mWebView;
    /**
     * Holds the one popup view currently shown, or null.
     */
    private MyWebView mChildWebView;
    private RelativeLayout parentLayout;
    /**
     * A single dialog shared by the main and popup views.
     */
    private ProgressDialog mProgress;

    @Override
    public void onAttach(Activity activity) {
        // Reports section number 7 to the host. The cast fails unless the host is Main.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        setHasOptionsMenu(true);

        parentLayout = rootView.findViewById(R.id.parentLayout);
        mWebView = rootView.findViewById(R.id.webView);
        // Cookies are accepted app-wide through the shared CookieManager, and third-party cookies
        // are accepted for the main view.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Allowing script-opened windows together with multiple-window support routes new windows
        // through MyChromeClient.onCreateWindow instead of replacing the main page.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // On a page that mixes https and http content, the http parts are blocked.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(true);
        mWebView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap bm) {
                // Any earlier dialog is dismissed first so that only one is shown, then a
                // cancelable wait dialog is shown on the current activity. Errors while showing it
                // are only logged.
                try {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
        mWebView.setWebChromeClient(new MyChromeClient());


        // currentSourceCode must be set before this view is created. Its lowercase form is the
        // language, and a country is appended: "vi" gives "vi_VN", "zh" gives "zh_CN", "tr" gives
        // "tr_TR", "ar" gives "ar_AR".
        String country = AppHelper.currentSourceCode.toUpperCase();
        if (country.equalsIgnoreCase("AR")) {
            country = "AR";
        }
        if (country.equalsIgnoreCase("VI")) {
            country = "VN";
        }
        if (country.equalsIgnoreCase("ZH")) {
            country = "CN";
        }
        String localeStr = AppHelper.currentSourceCode.toLowerCase() + "_" + country;

        // Both URLs are percent-encoded as UTF-8 because they are placed inside another URL. If
        // encoding fails, the raw strings are used.
        String locatedPane = "https://www.facebook.com/examplepage/";
        String fbUrlEncode = locatedPane;
        String urlWeb = AppHelper.HTTP_HOME_URL + "MangaTurkish";
        String urlWebEncode = urlWeb;
        try {
            fbUrlEncode = URLEncoder.encode(locatedPane, "UTF-8");
            urlWebEncode = URLEncoder.encode(urlWeb, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        // FB_COMMENTS_URL takes, in order, the encoded page URL, the encoded site URL and the
        // locale, for example "tr_TR".
        String url = String.format(AppHelper.FB_COMMENTS_URL, fbUrlEncode, urlWebEncode, localeStr);
        mWebView.loadUrl(url);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard if a view in the host still has focus, using that view's window
        // token.
        final View activity = getActivity().getCurrentFocus();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindowToken(), 0);
        }
        if (mProgress != null) mProgress.dismiss();
        // The dialog is dismissed before the main view is destroyed.
        if (mWebView != null) mWebView.destroy();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    public static FragmentComment newInstance() {
        return new FragmentComment();
    }

    /**
     * Both the main and the popup views use this client, so windows opened from a popup, and
     * closes of them, come back here as well.
     */
    final class MyChromeClient extends WebChromeClient {

        @Override
        public void onCloseWindow(WebView window) {
            // Removes the closing popup from parentLayout and destroys it.
            parentLayout.removeView(window);
            window.destroy();
            mChildWebView = null;
            // Brings the main view back once the popup is gone.
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }

        /**
         * Builds a popup view with the main view's script, zoom, storage and layout settings,
         * makes it fill parentLayout and hides the main view. Handing the popup back through the
         * WebViewTransport in resultMsg and sending the message lets WebView load the new window
         * into it. Returning true reports that a window was created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            mChildWebView = new MyWebView(getActivity());
            mChildWebView.getSettings().setJavaScriptEnabled(true);
            mChildWebView.getSettings().setSupportZoom(true);
            mChildWebView.getSettings().setBuiltInZoomControls(true);
            mChildWebView.getSettings().setDomStorageEnabled(true);
            mChildWebView.getSettings().setLoadWithOverviewMode(true);
            mChildWebView.getSettings().setUseWideViewPort(true);
            mChildWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            mChildWebView.setWebViewClient(new MyWebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap bm) {
                    try {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            mChildWebView.setWebChromeClient(this);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mChildWebView.setLayoutParams(params);

            parentLayout.addView(mChildWebView);
            mChildWebView.requestFocus();
            mWebView.setVisibility(View.GONE);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The dialog stays up until a view reports 100 percent, whichever view that is.
            if (newProgress == 100 && mProgress != null) {
                mProgress.dismiss();
            }
        }
    }
}
