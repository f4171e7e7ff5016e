/*
 * Loads a page into a WebView from the AppHelper.FB_COMMENTS_URL format, filled with a URL-encoded
 * parent page, the URL-encoded app page and a language_COUNTRY tag. When the page opens a new
 * window, a child MyWebView is laid over the main view, and the main view stays hidden until that
 * window closes. Both views share one ProgressDialog: each page start replaces it, and reaching
 * 100 percent progress dismisses it. onDestroy hides the keyboard and dismisses the dialog.
 */
package man.appworld.ar.activity;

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
    private RelativeLayout parentLayout;
    // ProgressDialog
    private ProgressDialog mProgress;

    public static FragmentComment newInstance() {
        return new FragmentComment();
    }

    /**
     * Works only when hosted by Main, which is told this is section 7. Any other host activity
     * fails the cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_comment, container, false);

        setHasOptionsMenu(true);

        parentLayout = root.findViewById(R.id.parentLayout);

        mWebView = root.findViewById(R.id.webView);

        // Cookies are accepted, and third-party cookies are allowed for the main view.
        // CookieManager is a single shared instance, so the child views use the same cookie store.
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        manager.setAcceptThirdPartyCookies(mWebView, true);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With JavaScript window opening and multiple-window support both on, a page's new-window
        // requests reach MyChromeClient.onCreateWindow instead of loading in place.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(true);
        // Setup a WebViewClient
        mWebView.setWebViewClient(new MyWebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    // The dialog is shown on AppHelper's current activity and can be cancelled.
                    // Dismissing the old dialog first keeps only one open when several pages start
                    // in a row.
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.message_loading_general),
                            false, true);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });

        mWebView.setWebChromeClient(new MyChromeClient());
        // Builds a language_COUNTRY tag from currentSourceCode, which must be set before this line
        // runs. For example, "vi" becomes "vi_VN", "zh" becomes "zh_CN", "fr" becomes "fr_FR" and
        // "ar" becomes "ar_AR".
        String country_code = AppHelper.currentSourceCode.toUpperCase();
        if (country_code.equalsIgnoreCase("VI")) country_code = "VN";
        if (country_code.equalsIgnoreCase("ZH")) country_code = "CN";
        country_code = AppHelper.currentSourceCode.toLowerCase() + "_" + country_code;

        String escapedParentUrl = "https://www.facebook.com/example-page/";
        String escapedMangaUrl = AppHelper.HTTP_HOME_URL + "MangaArab";

        // If encoding fails, the values keep their assignments above, so both URLs are passed to
        // the format unencoded.
        try {
            escapedParentUrl = URLEncoder.encode("https://www.facebook.com/example-page/", "UTF-8");
            escapedMangaUrl = URLEncoder.encode(escapedMangaUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The arguments fill the format's placeholders in this order: parent URL, app URL, locale
        // tag.
        String url = String.format(AppHelper.FB_COMMENTS_URL, escapedParentUrl, escapedMangaUrl, country_code);

        mWebView.loadUrl(url);
        return root;
    }

    @Override
    public void onDestroy() {
        // Hides a keyboard left open by typing in the page. getActivity() must still return the
        // host here.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    final class MyChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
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
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.message_loading_general),
                                false, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            });
            // Reusing this client means a window opened from the popup is handled the same way.
            mChildWebView.setWebChromeClient(this);
            mChildWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            parentLayout.addView(mChildWebView);
            mChildWebView.requestFocus();
            mWebView.setVisibility(View.GONE);
            // The new view goes back through the WebViewTransport in resultMsg, and sending the
            // message lets the WebView load the requested window into it. Returning true reports
            // that a window was created.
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
            // Clearing the field and showing mWebView again restores the layout from before
            // onCreateWindow.
            mChildWebView = null;
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // This client reports progress for both the main view and the popup, so either one
            // reaching 100 dismisses the shared dialog. The field is not cleared, and the next
            // page start dismisses the same dialog again.
            if (newProgress == 100 && mProgress != null) {
                mProgress.dismiss();
            }
        }
    }
}
