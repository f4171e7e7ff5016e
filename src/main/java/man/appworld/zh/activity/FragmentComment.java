/*
 * Hosts a WebView that loads a comments page, with a locale built from the current source code.
 * Subclasses of MyWebViewClient show a progress dialog on each page start, and MyChromeClient
 * dismisses it at full progress. When the page opens a new window, MyChromeClient creates a child
 * MyWebView on top of the main one in parentLayout and hides the main view. On close it removes
 * the child and shows the main view again. mProgress and mChildWebView are shared by the main
 * view, the child and the chrome client, and onDestroy hides the keyboard and tears down the
 * dialog and the main view.
 */
package man.appworld.zh.activity;

import android.annotation.SuppressLint;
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
    private MyWebView mChildWebView;
    private ProgressDialog mProgress;
    private RelativeLayout parentLayout;

    /**
     * Reports section 7 to the hosting Main activity; the cast fails under any other host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((Main) activity).onSectionAttached(7);
    }

    public FragmentComment() {
    }

    public static FragmentComment newInstance(){
        return new FragmentComment();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);

        setHasOptionsMenu(true);
        parentLayout = view.findViewById(R.id.parentLayout);
        mWebView = view.findViewById(R.id.webView);
        // Third-party cookies are allowed on the main view only; the child view built in
        // onCreateWindow gets no such call.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Script-opened windows together with multiple-window support make the page's popups
        // arrive at MyChromeClient.onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(true);
        mWebView.setWebViewClient(new MyWebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Dismisses any open dialog first, so mProgress tracks only one at a time. The new
                // dialog can be cancelled and is shown on the activity AppHelper reports as
                // current; failures are only logged.
                try {

                    if(mProgress!=null)
                        mProgress.dismiss();
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null,
                            AppHelper.getStringRes(R.string.please_wait), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mWebView.setWebChromeClient(new MyChromeClient());

        // Maps the upper-cased source code to a country part: "AR" stays, "VI" becomes "VN", "ZH"
        // becomes "CN", and other codes stay as they are. Example: "zh" gives "zh_CN", "vi" gives
        // "vi_VN", and "en" gives "en_EN".
        String userAgent = AppHelper.currentSourceCode.toUpperCase();

        if(userAgent.equalsIgnoreCase("AR"))
            userAgent = "AR";
        if(userAgent.equalsIgnoreCase("VI"))
            userAgent = "VN";
        if(userAgent.equalsIgnoreCase("ZH"))
            userAgent = "CN";

        String local = AppHelper.currentSourceCode.toLowerCase() + "_" + userAgent;
        String fb_page = "https://www.facebook.com/examplepage/";
        String fb_url = AppHelper.HTTP_HOME_URL + "MangaChinese";
        // Both addresses are URL-encoded because they are placed inside the comments URL; if
        // encoding fails, the raw strings are used.
        try {
            fb_page = URLEncoder.encode(fb_page, "UTF-8");
            fb_url = URLEncoder.encode(fb_url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // FB_COMMENTS_URL is a format string that takes the encoded page, the encoded app URL and
        // the locale, in that order.
        String reviewURL = String.format(AppHelper.FB_COMMENTS_URL, fb_page, fb_url, local);

        mWebView.loadUrl(reviewURL);

        return view;

    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard before the view goes away; getActivity() must still be non-null
        // here.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (mProgress != null) mProgress.dismiss();
        // Only the main view is destroyed here; a child view that is still open is left as it is.
        if (mWebView != null) mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    final class MyChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Closes the dialog once a page in either view finishes loading.
            if(newProgress == 100){
                if(mProgress!=null)
                    mProgress.dismiss();
            }
        }

        /**
         * Answers the page's window-open request by building a child view, laying it full size
         * over the main one, and handing it back through the WebViewTransport in resultMsg.
         * Returning true tells WebView that the window was created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            mChildWebView = new MyWebView(getActivity());
            mChildWebView.getSettings().setJavaScriptEnabled(true);
            mChildWebView.getSettings().setSupportZoom(true);
            mChildWebView.getSettings().setBuiltInZoomControls(true);
            mChildWebView.getSettings().setDomStorageEnabled(true);
            mChildWebView.getSettings().setLoadWithOverviewMode(true);
            mChildWebView.getSettings().setUseWideViewPort(true);
            mChildWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            mChildWebView.setWebViewClient(new MyWebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {

                        if(mProgress!=null)
                            mProgress.dismiss();
                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null,
                                AppHelper.getStringRes(R.string.please_wait), false, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Sharing this client sends the child's progress, its own popups and its close request
            // through the same code.
            mChildWebView.setWebChromeClient(this);

            mChildWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            parentLayout.addView(mChildWebView);

            mChildWebView.requestFocus();
            // Hidden rather than destroyed, so the main page keeps its state until onCloseWindow
            // shows it again.
            mWebView.setVisibility(View.GONE);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Removes the closing popup from parentLayout and destroys it.
            parentLayout.removeView(window);
            window.destroy();
            mChildWebView = null;
            // Brings back the main view hidden in onCreateWindow.
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }
    }
}
