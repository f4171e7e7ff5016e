/*
 * Shows a web comments page in a WebView. The address is built from FB_COMMENTS_URL using two
 * URL-encoded addresses and a locale tag derived from AppHelper.currentSourceCode, which must be
 * non-null before the view is created or toUpperCase throws. When the page opens a new window,
 * MyChromeClient stacks a child WebView over the main one in parentLayout and hides the main view.
 * Closing that window removes the child and shows the main view again. Both views share one
 * mProgress dialog: each page start replaces it, and it is dismissed when progress reaches 100 or
 * the fragment is destroyed.
 */
package man.appworld.pt.activity;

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

    private ProgressDialog mProgress;
    private MyWebView mWebView;
    private MyWebView mChildWebView;
    private RelativeLayout parentLayout;

    /**
     * Reports section 7 to the host, so the attaching activity must be a Main or the cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        setHasOptionsMenu(true);

        parentLayout = (RelativeLayout)rootView.findViewById(R.id.parentLayout);

        mWebView = rootView.findViewById(R.id.webView);

        CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Third-party cookies are enabled only on mWebView; popup WebViews created in
        // onCreateWindow do not get this call.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // These two settings make the WebView call MyChromeClient.onCreateWindow for window.open
        // and target links, instead of loading them in the same view.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // An https page here cannot load http subresources; they are blocked.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webSettings.setSupportZoom(true);

        mWebView.setWebViewClient(new MyWebViewClient() {
            // The old dialog is dismissed before a new one is shown, so only one is ever up. The
            // dialog is cancelable, so the user can close it with back. It uses AppHelper's
            // current activity, not getActivity(). Failures such as a finished activity are only
            // logged.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }

                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mWebView.setWebChromeClient(new MyChromeClient());


        // currentSourceCode holds the lower-cased source name, which is mapped to a locale tag.
        // Examples: "vi" gives "vi_VN", "zh" gives "zh_CN", and "pt" gives "pt_PT".
        String iso2 = AppHelper.currentSourceCode.toUpperCase();

        if (iso2.equalsIgnoreCase("AR"))
            iso2 = "AR";

        if (iso2.equalsIgnoreCase("VI"))
            iso2 = "VN";
        else if(iso2.equalsIgnoreCase("ZH"))
            iso2 = "CN";

        String langTag = AppHelper.currentSourceCode.toLowerCase() + "_"+ iso2;

        // These unencoded values are fallbacks; the try block replaces both with URL-encoded forms
        // so they can sit inside another URL's query.
        String urlFb = "https://www.social.example/appcomments/";
        String appFb = AppHelper.HTTP_HOME_URL + "MangaBrasil";

        // Java guarantees UTF-8 support, so the catch is not expected to run.
        try {
            urlFb = URLEncoder.encode("https://www.social.example/appcomments/","UTF-8");
            appFb = URLEncoder.encode(appFb,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // FB_COMMENTS_URL must take three string arguments, in this order: encoded page address,
        // encoded app address and the locale tag.
        String urlString = String.format(AppHelper.FB_COMMENTS_URL, urlFb, appFb, langTag);

        mWebView.loadUrl(urlString);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard before teardown, then closes the shared dialog and destroys the
        // main WebView.
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (mProgress != null)
            mProgress.dismiss();
        if (mWebView != null)
            mWebView.destroy();

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    public static FragmentComment newInstance() {
        return new FragmentComment();
    }

    /**
     * Serves both the main view and every popup, since each popup is given this same instance.
     */
    final class MyChromeClient extends WebChromeClient {
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            // A new popup WebView is made on each call, and mChildWebView keeps only the newest
            // one.
            mChildWebView = new MyWebView(getActivity());
            WebSettings settings = mChildWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            mChildWebView.setWebViewClient(new MyWebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }

                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Reusing this client means popups opened from a popup also come through
            // onCreateWindow and onCloseWindow.
            mChildWebView.setWebChromeClient(this);
            mChildWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            parentLayout.addView(mChildWebView);
            mChildWebView.requestFocus();
            mWebView.setVisibility(View.GONE);

            // Hand the new child WebView to the caller so the popup content loads into it.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            resultMsg.sendToTarget();


            // Return true if the host application wants to leave the current WebView
            // and handle loading the new URL in the new WebView.
            return true;

        }


        /**
         * Runs for whichever WebView is closing. After it, the main view is shown and focused,
         * even if another popup is still in parentLayout.
         */
        public void onCloseWindow(WebView window) {
            // Removes the closing popup from parentLayout and destroys it.
            parentLayout.removeView(window);
            window.destroy();
            mChildWebView = null;
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }

        public void onProgressChanged(WebView view, int progress) {
            // Dismisses the shared dialog whichever view reached 100, which may close a dialog
            // started by another view.
            if(progress == 100 && mProgress != null) {
                mProgress.dismiss();
            }
        }


    }

}
