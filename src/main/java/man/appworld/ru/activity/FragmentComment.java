/*
 * Shows a web comments page in a WebView and handles the popup windows it opens. The page URL is
 * built from AppHelper.FB_COMMENTS_URL with an encoded page link, app link and locale tag. When
 * the page opens a window, MyChromeClient creates a child MyWebView on top of the main one and
 * hides the main one until the window closes. One shared progress dialog is shown when any page
 * starts loading and dismissed at 100% progress or when the fragment is destroyed.
 */
package man.appworld.ru.activity;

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

import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.AppHelper;

public class FragmentComment extends Fragment {

    private MyWebView mWebView;
    /**
     * The popup WebView, or null when no popup is open.
     */
    private MyWebView mChildWebView;
    private RelativeLayout parentLayout;
    /**
     * At most one dialog is kept; each page start dismisses the old one before showing a new one.
     */
    private ProgressDialog mProgress;


    @Override
    public void onAttach(Activity activity) {
        // The next line casts the host to Main, so attaching this fragment to any other activity
        // throws.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_comment, container, false);
        this.setHasOptionsMenu(true);

        parentLayout = rootView.findViewById(R.id.webViewOuterBox);
        mWebView = (MyWebView) rootView.findViewById(R.id.webView);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled only on this WebView, for the embedded page.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with JavaScript window opening, this sends window.open calls to
        // MyChromeClient.onCreateWindow instead of the same view.
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Http content is blocked inside pages loaded over https.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(true);
        mWebView.setWebViewClient(new MyWebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                try {
                    if (mProgress != null) mProgress.dismiss();
                    // The dialog is attached to AppHelper's current activity and can be cancelled
                    // by the user. Failures are only logged, so loading goes on without it.
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.loading), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        mWebView.setWebChromeClient(new MyChromeClient());

        // Builds a tag such as "ru_RU" from currentSourceCode. "vi" gives "vi_VN", "zh" gives
        // "zh_CN" and "ar" gives "ar_AR".
        String locale4FB = AppHelper.currentSourceCode.toUpperCase();
        if (locale4FB.equalsIgnoreCase("AR")) {
            locale4FB = "AR";
        }
        if (locale4FB.equalsIgnoreCase("VI")) {
            locale4FB = "VN";
        }
        locale4FB = locale4FB.equalsIgnoreCase("ZH") ? "CN" : locale4FB;
        locale4FB = AppHelper.currentSourceCode.toLowerCase() + "_" + locale4FB;

        // Both links are URL-encoded because they are placed as values inside the comments URL.
        String fbUrl = "https://www.facebook.com/examplepage/", appLink = AppHelper.HTTP_HOME_URL + "MangaRussian";

        try {
            // UTF-8 is a standard charset, so the catch is not expected to run.
            fbUrl = URLEncoder.encode(fbUrl, "UTF-8");
            appLink = URLEncoder.encode(appLink, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Arguments are filled in the order page URL, app link, locale tag.
        String url = String.format(AppHelper.FB_COMMENTS_URL, fbUrl, appLink, locale4FB);
        mWebView.loadUrl(url);

        return rootView;

    }

    @Override
    public void onDestroy() {
        // Hide the soft keyboard before the fragment goes away.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        // The dialog and WebView are released here so neither outlives the fragment.
        if (mProgress != null) mProgress.dismiss();
        if (mWebView != null) mWebView.destroy();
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
     * Set on both the main and the popup WebView, so popups opened from a popup and their closing
     * go through the same methods.
     */
    final class MyChromeClient extends WebChromeClient {

        @Override
        public void onCloseWindow(WebView window) {
            // Removes the closing popup from parentLayout and destroys it.
            parentLayout.removeView(window);
            // Removes the closing popup from parentLayout and destroys it, then shows and focuses
            // the main view again.
            window.destroy();
            mChildWebView = null;
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The popup is created in the fragment's activity with settings like those of the main
            // view.
            mChildWebView = new MyWebView(FragmentComment.this.getActivity());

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
                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.loading), false, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            mChildWebView.setWebChromeClient(this);
            // Match-parent size makes the popup cover the hidden main view.
            mChildWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            parentLayout.addView(mChildWebView);
            mChildWebView.requestFocus();

            // The main view is hidden rather than removed, so its page and state stay intact under
            // the popup.
            mWebView.setVisibility(View.GONE);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            // Handing the child view through the transport and sending the message completes the
            // window creation; returning true tells WebView a window was made.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Only a finished load dismisses the dialog; partial progress leaves it showing.
            if (progress == 100) {
                if (mProgress != null) mProgress.dismiss();
            }
        }
    }


}
