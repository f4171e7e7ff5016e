/*
 * Shows a comments plugin page in a WebView as the main screen's section 7. onCreateView enables
 * cookies, JavaScript and popup windows. It then builds a locale tag from
 * AppHelper.currentSourceCode and loads AppHelper.FB_COMMENTS_URL formatted with the encoded page
 * URL, data URL and locale. MyChromeClient hosts each popup the page opens in a second WebView
 * over the first and hides the main one until the popup closes. Both WebViews share one
 * ProgressDialog field, which is replaced on every page start and dismissed at full progress or on
 * destroy.
 */
package man.appworld.es.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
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

    @SuppressWarnings("unused")
    public static FragmentComment newInstance() {
        return new FragmentComment();
    }

    public FragmentComment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is cast to Main, so attaching this fragment to any other activity throws
        // ClassCastException.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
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
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Together with setSupportMultipleWindows, script calls such as window.open reach
        // MyChromeClient.onCreateWindow instead of loading in the same view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // HTTP resources requested by an HTTPS page are blocked outright.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(true);
        mWebView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (mProgress != null)
                        mProgress.dismiss();
                    // The earlier dialog is dismissed first so only one is showing. The new one
                    // goes on AppHelper's current activity, not getActivity(), is not
                    // indeterminate and can be cancelled; any failure, such as no usable activity,
                    // is printed and the page load continues.
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        mWebView.setWebChromeClient(new MyChromeClient());
        // currentSourceCode must be non-null here. "es" gives "es_ES", "vi" gives "vi_VN" and "zh"
        // gives "zh_CN"; "ar" gives "ar_AR"
        String country = AppHelper.currentSourceCode.toUpperCase();
        if (country.equalsIgnoreCase("AR")) {
            country = "AR";
        }
        if (country.equalsIgnoreCase("VI")) {
            country = "VN";
        }
        if (country.equalsIgnoreCase("ZH"))
            country = "CN";
        String lang_COUNTRY = AppHelper.currentSourceCode.toLowerCase() + "_" + country;
        String url = AppHelper.FB_COMMENTS_URL;
        String pageUrl = "https://www.facebook.com/examplepage/";
        String data = AppHelper.HTTP_HOME_URL + "MangaSpanish";
        try {
            // Both values are encoded so they can sit inside the URL as query values; UTF-8 is a
            // charset every Java runtime supports.
            pageUrl = URLEncoder.encode(pageUrl, "UTF-8");
            data = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The arguments are placed into the format string in the order page, data, locale.
        mWebView.loadUrl(String.format(url, pageUrl, data, lang_COUNTRY));
        return rootView;
    }

    @SuppressWarnings("unused")
    @Override
    public void onDestroy() {
        // The keyboard is hidden from whatever view holds focus before teardown; this relies on
        // getActivity() still being non-null.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The shared dialog is dismissed here so it does not stay on screen, and the main WebView
        // is destroyed to release it.
        if (mProgress != null)
            mProgress.dismiss();
        if (mWebView != null)
            mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not acted on; handling is left to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Manages popup windows and the progress dialog for both the main WebView and every child it
     * creates.
     */
    final class MyChromeClient extends WebChromeClient {
        @SuppressWarnings("unused")
        @Override
        public void onCloseWindow(WebView window) {
            // Removes the closing popup from parentLayout and destroys it
            parentLayout.removeView(window);
            window.destroy();
            mChildWebView = null;
            // With the popup gone, the main WebView is shown again and given focus.
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }

        @SuppressWarnings("unused")
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
            // Each new popup replaces mChildWebView, so only the most recent one is referenced by
            // the field.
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
                        if (mProgress != null)
                            mProgress.dismiss();
                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // Reusing this client lets a popup open further popups and close itself through the
            // same handlers.
            mChildWebView.setWebChromeClient(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mChildWebView.setLayoutParams(lp);

            parentLayout.addView(mChildWebView);
            mChildWebView.requestFocus();
            // Hiding the main view leaves the child, sized to match the parent, as the only
            // visible page.
            mWebView.setVisibility(View.GONE);

            // Handing the child to the transport and sending the message makes the page's new
            // window load into it; returning true reports that the window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The dialog is dismissed only at 100, for whichever WebView reaches it.
            if (newProgress == 100) {
                if (mProgress != null)
                    mProgress.dismiss();
            }
        }
    }
}
