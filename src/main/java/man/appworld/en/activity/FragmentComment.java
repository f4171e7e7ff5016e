/*
 * Shows a web comments page inside a WebView and hosts any popup windows the page opens.
 * onCreateView configures the main WebView, builds the page address from the source language code
 * and loads it. Popups arrive through MyChromeClient.onCreateWindow, which stacks a new MyWebView
 * over the main one in parentLayout and hides the main view; onCloseWindow undoes this. Both views
 * share one ProgressDialog field: each page start replaces the dialog, and reaching 100% progress
 * or onDestroy dismisses it.
 */
package man.appworld.en.activity;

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
import java.util.Locale;

import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;

public class FragmentComment extends Fragment {

    /**
     * Holds only the latest dialog; each page start dismisses the previous one before showing a
     * new one.
     */
    private ProgressDialog mProgress;
    private MyWebView mWebView;
    /**
     * Refers only to the most recent popup, and is null when none is open.
     */
    private MyWebView mChildWebView;
    private RelativeLayout parentLayout;

    @Override
    public void onAttach(Activity activity) {
        // The cast below requires the host to be Main, which is passed section 7.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }

    public static FragmentComment newInstance() {
        return new FragmentComment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);

        setHasOptionsMenu(true);

        parentLayout = rootView.findViewById(R.id.parentLayout);

        mWebView = rootView.findViewById(R.id.webView);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Accepting cookies is app-wide, but third-party cookies are enabled for the main view
        // only; popup views never get this call.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Together these let page script open windows, which then reach
        // MyChromeClient.onCreateWindow.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        settings.setBuiltInZoomControls(true); //Alow user to zoom by 2 fingers
        settings.setDomStorageEnabled(true);  // DOM storage API is a web API
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true); //Zoom out the page
        settings.setUseWideViewPort(true); //Zoom out the page

        // An HTTPS page here cannot load HTTP resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        settings.setSupportZoom(true);

        mWebView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    // A page start in either view replaces the shared dialog. The dialog is shown
                    // on the activity AppHelper reports as current, with indeterminate false and
                    // cancelable true. A failure to show it is only logged.
                    if (mProgress != null) mProgress.dismiss();
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(),
                            null, AppHelper.getStringRes(R.string.please_wait), false, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Popup creation and closing both go through this client.
        mWebView.setWebChromeClient(new MyChromeClient());

        // currentSourceCode must be non-null here; it holds the lowercase source language code. vi
        // becomes vi_VN, zh becomes zh_CN, and other codes reuse the code, so en gives en_EN.
        String country = AppHelper.currentSourceCode.toUpperCase();

        if (country.equalsIgnoreCase("AR")) {
            // The Locale is built with its country, so ar gives ar_AR.
            country = new Locale("ar", "AR").getCountry().toUpperCase();
        }
        if (country.equalsIgnoreCase("VI")) {
            country = "VN";
        }
        if (country.equalsIgnoreCase("ZH")) {
            country = "CN";
        }

        // Example: source code zh gives zh_CN.
        String urlLang = AppHelper.currentSourceCode.toLowerCase() + "_" + country;
        String pageURL = "https://www.facebook.com/exampleapp/";
        String hashtag = AppHelper.HTTP_HOME_URL + "MangaOnline";

        // Both values are URL-encoded so they can sit inside the query of the formatted address.
        // UTF-8 is a charset Java always supports, so the catch is not expected to run.
        try {
            pageURL = URLEncoder.encode(pageURL, "UTF-8");
            hashtag = URLEncoder.encode(hashtag, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // FB_COMMENTS_URL receives the encoded page address, the encoded hashtag and the language
        // tag, in that order.
        String url = String.format(AppHelper.FB_COMMENTS_URL, pageURL, hashtag, urlLang);

        mWebView.loadUrl(url);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard if a view has focus. The dialog and the main WebView are then
        // released before the fragment is destroyed.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (mProgress != null) mProgress.dismiss();
        if (mWebView != null) mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * One instance serves the main view and every popup, because onCreateWindow sets this same
     * object on each child.
     */
    final class MyChromeClient extends WebChromeClient {

        @Override
        public void onCloseWindow(WebView window) {
            // Removes the closing popup from parentLayout and destroys it.
            parentLayout.removeView(window);
            window.destroy();
            // Clearing the field and showing the main view again undoes what onCreateWindow set
            // up.
            mChildWebView = null;
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The child gets the main view's settings except the cookie and multiple-window calls.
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
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {
                        if (mProgress != null) mProgress.dismiss();
                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(),
                                null, AppHelper.getStringRes(R.string.please_wait), false, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            mChildWebView.setWebChromeClient(this);
            mChildWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            parentLayout.addView(mChildWebView);
            mChildWebView.requestFocus();

            // Hidden so that the popup, added on top at full size, is the only view visible.
            mWebView.setVisibility(View.GONE);

            // Hands the new view back to the WebView that asked for a window. Sending the message
            // completes the window creation, and returning true reports that a window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Any view reaching 100% closes the shared dialog, even one shown for the other view.
            if (newProgress == 100) { //when 100%
                if (mProgress != null) {
                    mProgress.dismiss();
                }
            }
        }
    }
}
