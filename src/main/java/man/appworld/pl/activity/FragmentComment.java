/*
 * Shows a web page inside a WebView and reports section 7 to the hosting Main activity when
 * attached. onCreateView configures the WebView and builds the page URL from two percent-encoded
 * addresses and a locale tag derived from AppHelper.currentSourceCode, then loads it. A page that
 * opens a new window gets a child WebView stacked over the main one in parentLayout, which hides
 * the main view until MyChromeClient.onCloseWindow removes the child. The main and child views
 * share one ProgressDialog. It is shown on every page start and dismissed when progress reaches
 * 100 or when the fragment is destroyed.
 */
package man.appworld.pl.activity;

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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.R;

public class FragmentComment extends Fragment {
    private ProgressDialog mProgress;
    private MyWebView mWebView;
    private MyWebView mChildWebView;
    private RelativeLayout parentLayout;

    public FragmentComment() {}

    @Override
    public void onAttach(Activity activity) {
        // The host must be Main; any other activity makes this cast throw ClassCastException.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);

        // Without this, the fragment's onOptionsItemSelected would not be called for menu items.
        setHasOptionsMenu(true);

        parentLayout = rootView.findViewById(R.id.parentLayout);
        mWebView = rootView.findViewById(R.id.webView);

        // The CookieManager is process-wide. Accepting third-party cookies for this WebView keeps
        // cookies set by frames from other sites inside the page.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Together with setSupportMultipleWindows(true), these settings make window.open in the
        // page reach MyChromeClient.onCreateWindow instead of loading in the same view.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // HTTP subresources on an HTTPS page are blocked.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(true);

        mWebView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any open dialog is dismissed first so each page start leaves at most one on
                // screen. The new dialog is cancelable and is tied to AppHelper's current activity
                // rather than this fragment's.
                try {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }

                    mProgress = ProgressDialog
                            .show(AppHelper.getInstance().getCurrentActivity(),
                                    null, AppHelper.getStringRes(R.string.please_wait), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mWebView.setWebChromeClient(new MyChromeClient());

        // currentSourceCode must be set before this view is created. It yields a language_COUNTRY
        // tag: fr gives fr_FR, vi gives vi_VN and zh gives zh_CN, while ar gives
        // ar_AR.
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

        String lang = AppHelper.currentSourceCode.toLowerCase() + "_" + country;
        String FB_PAGE_URL = "https://www.facebook.com/samplepage/";
        String myPageURL = AppHelper.HTTP_HOME_URL + "MangaPolish";

        try {
            // Both addresses are percent-encoded so each can sit as a single value inside the
            // query string. UTF-8 support is required of every Java runtime, so the catch is not
            // reached in practice.
            FB_PAGE_URL = URLEncoder.encode(FB_PAGE_URL, "UTF-8");
            myPageURL = URLEncoder.encode(myPageURL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The format is filled by position with the encoded page URL, the encoded home URL and the
        // locale tag, in that order.
        String baseURL = String.format(AppHelper.FB_COMMENTS_URL, FB_PAGE_URL, myPageURL, lang);;
        mWebView.loadUrl(baseURL);

        return rootView;
    }

    /**
     * Serves the main WebView and every child it opens, because onCreateWindow sets this same
     * instance as each child's chrome client, so closing and progress events from any of them land
     * here.
     */
    final class MyChromeClient extends WebChromeClient {
        /**
         * Removes the closing WebView from parentLayout and destroys it; a popup still open above
         * the parent is focused, else the parent is shown and focused again.
         */
        @Override
        public void onCloseWindow(WebView window) {
            // your JavaScript will end up here upon gracefully terminating the 2nd WebView
            parentLayout.removeView(window);
            window.destroy();
            // After removal, the last child of parentLayout is the topmost view. With the main
            // view, popup A and popup B stacked, closing B makes A current again, and closing A
            // then shows the main view. The cast requires that last child to be a MyWebView
            // whenever it is not the main one.
            View top = parentLayout.getChildAt(parentLayout.getChildCount() - 1);
            mChildWebView = top != mWebView ? (MyWebView) top : null;
            if (mChildWebView != null) {
                mChildWebView.requestFocus();
                return;
            }
            mWebView.setVisibility(WebView.VISIBLE);
            mWebView.requestFocus();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // getActivity() supplies the context, so the fragment must still be attached when a
            // page opens a window.
            mChildWebView = new MyWebView(getActivity());
            // Setup your 2nd webview just as you do your parent webview
            mChildWebView.getSettings().setJavaScriptEnabled(true);
            mChildWebView.getSettings().setSupportZoom(true);
            mChildWebView.getSettings().setBuiltInZoomControls(true);
            mChildWebView.getSettings().setDomStorageEnabled(true);
            mChildWebView.getSettings().setLoadWithOverviewMode(true);
            mChildWebView.getSettings().setUseWideViewPort(true);
            // Unlike the parent, the child does not enable multiple windows or automatic window
            // opening, so a window.open from the child does not reach onCreateWindow.
            mChildWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            mChildWebView.setWebViewClient(new MyWebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }

                        mProgress = ProgressDialog
                                .show(AppHelper.getInstance().getCurrentActivity(),
                                        null, AppHelper.getStringRes(R.string.please_wait), false, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mChildWebView.setWebChromeClient(this);

            // Add the webview filling the parent RelativeLayout
            parentLayout.addView(mChildWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mChildWebView.requestFocus();

            // Hide the parent/original WebView
            mWebView.setVisibility(WebView.GONE);

            // Set this child as the transport for the parent's new window, to allow "communication" between the two
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            // sendToTarget hands the child to WebView, which loads the new window's content into
            // it; returning true tells WebView a window was created.
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Only a progress of exactly 100 dismisses the dialog. mProgress keeps its reference,
            // so the next onPageStarted calls dismiss on it again before showing a new one.
            if(progress == 100){
                if (mProgress != null) {
                    mProgress.dismiss();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard if some view in the activity still has focus when the fragment
        // goes away.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The dialog is dismissed here so it does not outlive the fragment.
        if (mProgress != null)
            mProgress.dismiss();
        if (mWebView != null)
            mWebView.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callers use this factory, but the public no-argument constructor must stay so the framework
     * can recreate the fragment after a restore.
     */
    public static FragmentComment newInstance() {
        return new FragmentComment();
    }
}
