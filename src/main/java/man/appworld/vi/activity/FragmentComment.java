/*
 * Shows a web comments page for the current source inside a WebView, with a progress dialog while
 * pages load. onCreateView configures the WebView, builds a locale tag from
 * AppHelper.currentSourceCode and loads a formatted comments URL. When a page opens a new window,
 * MyChromeClient lays a child WebView over the main one and hides the main view until the child
 * closes. Both views share one progress dialog field, which is shown on page start and dismissed
 * at full progress or when the fragment is destroyed.
 */
package man.appworld.vi.activity;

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

public class FragmentComment extends Fragment
{
    /**
     * One dialog at a time: each page start dismisses the previous dialog before showing a new
     * one.
     */
    private ProgressDialog mProgress;
    private MyWebView mWebView;
    /**
     * The popup view created in onCreateWindow; it is null when no popup is open.
     */
    private MyWebView mChildWebView;
    /**
     * Holds the main WebView and any popup added on top of it.
     */
    private RelativeLayout parentLayout;

    public FragmentComment()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The host must be Main, which is told section 7 is attached.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        // set True for handling onCreateOptionsMenu and onOptionsItemSelected
        setHasOptionsMenu(true);

        parentLayout = rootView.findViewById(R.id.parentLayout);
        mWebView = rootView.findViewById(R.id.webView);

        // Third-party cookies are enabled for this WebView only, since the setting applies per
        // view.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Together with multiple-window support, this makes window.open calls reach
        // MyChromeClient.onCreateWindow instead of loading in place.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // A page served over HTTPS here cannot load plain HTTP resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(true);

        mWebView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                try {
                    // Dismissing first keeps dialogs from stacking when pages start back to back;
                    // exceptions are caught, so a dialog that fails to show does not stop the page
                    // load.
                    if (mProgress != null) mProgress.dismiss();
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        mWebView.setWebChromeClient(new MyChromeClient());
        // Requires currentSourceCode to be set; null throws here. "vi" gives "vi_VN" and "zh"
        // gives "zh_CN". "ar" gives "ar_AR".
        String sLang = AppHelper.currentSourceCode.toUpperCase();
        if (sLang.equalsIgnoreCase("AR"))
        {
            sLang = "AR";
        }
        else if (sLang.equalsIgnoreCase("VI"))
            sLang = "VN";
        else if (sLang.equalsIgnoreCase("ZH"))
            sLang = "CN";

        // Other codes keep their own letters for the region, so "en" gives "en_EN".
        sLang = AppHelper.currentSourceCode.toLowerCase() + "_" + sLang;
        String pageUrl, linkUrl, strUrl;
        linkUrl = "https://www.facebook.com/exampleapp/";
        pageUrl = AppHelper.HTTPS_HOME_URL + "MangaViet";
        try {
            // Both URLs are encoded because they are inserted into another URL; UTF-8 is always
            // available, so the catch is not expected to run.
            linkUrl = URLEncoder.encode(linkUrl, "UTF-8");
            pageUrl = URLEncoder.encode(pageUrl, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The arguments fill the format in the order link, page, locale.
        strUrl = String.format(AppHelper.FB_COMMENTS_URL, linkUrl, pageUrl, sLang);
        mWebView.loadUrl(strUrl);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Hides the keyboard while the focused view still has a window token.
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No item is handled here; every selection goes to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    public static FragmentComment newInstance()
    {
        return new FragmentComment();
    }

    final class MyChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView webview, int newProgress)
        {
            // This client serves both the main view and popups, so either one reaching 100 closes
            // the shared dialog.
            if (newProgress == 100) {
                if (mProgress != null)
                    mProgress.dismiss();
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            // The popup gets zoom, DOM storage, overview and mixed-content settings that match the
            // main view.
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
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    try {
                        if (mProgress != null) mProgress.dismiss();
                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Reusing this client means the popup's progress, its own window requests and its
            // closing come back to these methods.
            mChildWebView.setWebChromeClient(this);
            // Full size and added last, so it covers the main view, which is then hidden.
            mChildWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            parentLayout.addView(mChildWebView);
            mChildWebView.requestFocus();
            mWebView.setVisibility(View.GONE);
            // Handing the new view back through the transport and sending the message lets WebView
            // load the popup into it; returning true reports that a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window)
        {
            // Removes the closing popup from parentLayout and destroys it.
            parentLayout.removeView(window);
            window.destroy();
            // Cleared so the fragment no longer points at the destroyed view before the main view
            // is shown again.
            mChildWebView = null;
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }
    }
}
