/*
 * Shows a web comment thread inside a WebView, in a fragment hosted by Main. onCreateView sets up
 * cookies and WebView settings, builds a locale from AppHelper.currentSourceCode, and loads
 * AppHelper.FB_COMMENTS_URL filled with two encoded URLs and that locale. When a page opens a new
 * window, MyChromeClient creates a child WebView that covers the main one until the page closes
 * it. Both WebViews share one progress dialog field: it is shown on page start and dismissed at
 * full progress or on destroy.
 */
package man.appworld.id.activity;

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

    private RelativeLayout parentLayout;
    /**
     * One dialog at a time: each page start in either WebView dismisses the previous one before
     * showing a new one.
     */
    private ProgressDialog mProgress;
    /**
     * Holds the most recent popup WebView, or null once onCloseWindow has run.
     */
    private MyWebView mChildWebView;
    private MyWebView mWebView;

    @Override
    public void onAttach(Activity activity) {
        // The host activity must be a Main, since it is cast to one.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        setHasOptionsMenu(true);

        parentLayout = rootView.findViewById(R.id.parentLayout);
        mWebView = rootView.findViewById(R.id.webView);
        CookieManager cookieManager = CookieManager.getInstance();

        // Accepts cookies globally, and third-party cookies for mWebView, so pages from other
        // domains loaded in it can store theirs.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Letting scripts open windows, together with multiple-window support, makes the WebView
        // call MyChromeClient.onCreateWindow for popups.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Content loaded over plain HTTP is blocked on HTTPS pages.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(true);
        mWebView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                try {
                    if(mProgress != null)  mProgress.dismiss();
                    // Shown on whatever activity AppHelper reports as current, and the last
                    // argument makes it cancelable. Any failure here is only logged, and the page
                    // keeps loading.
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(),
                            null, AppHelper.getStringRes(R.string.please_wait), false, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Handles popups and load progress for this WebView; see MyChromeClient.
        mWebView.setWebChromeClient(new MyChromeClient());
        // Apply country format
        String country = AppHelper.currentSourceCode.toUpperCase();
        // Requires AppHelper.currentSourceCode to be non-null. The language code doubles as the
        // country unless it is mapped here.
        if (country.equalsIgnoreCase("AR")) country = "AR";
        if (country.equalsIgnoreCase("VI")) country = "VN";
        if (country.equalsIgnoreCase("ZH")) country = "CN";

        // Example: source code "vi" gives lang "vi_VN", and "id" gives "id_ID".
        String lang = AppHelper.currentSourceCode.toLowerCase() + "_" + country;
        String parent = "https://www.facebook.com/samplepage/";
        String href = AppHelper.HTTP_HOME_URL + "MangaIndo";
        try {
            // Percent-encoding lets both URLs sit inside query parameters of the comments address.
            // UTF-8 is a charset every Java platform must support, so the catch is not reached.
            parent = URLEncoder.encode(parent, "UTF-8");
            href = URLEncoder.encode(href, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The template's placeholders are filled in the order parent, href, lang.
        String url = String.format(AppHelper.FB_COMMENTS_URL, parent, href, lang);

        mWebView.loadUrl(url);

        return rootView;
    }
    public static FragmentComment newInstance() {

        return new FragmentComment();
    }

    @Override
    public void onDestroy() {

        // Hides the keyboard from whatever view still has focus before the WebView is destroyed.
        // getActivity() must still return the activity at this point.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE )).
                    hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Dismissing here keeps the dialog from outliving the fragment; destroy releases
        // mWebView's resources.
        if (mProgress != null) mProgress.dismiss();
        if (mWebView != null) mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item goes on to the default handling.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Serves both WebViews: the child is given this same instance, so its close and progress
     * events also arrive here.
     */
    final class MyChromeClient extends WebChromeClient {

        @Override
        public void onCloseWindow(WebView window) {
            // Removes the closing WebView, then shows the main WebView again.
            parentLayout.removeView(window);
            window.destroy();
            mChildWebView = null;
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // The child gets the same zoom, storage, viewport and mixed-content settings as
            // mWebView, but not the multiple-window ones.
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
                public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                    try {
                        if(mProgress != null) mProgress.dismiss();
                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(),
                                null, AppHelper.getStringRes(R.string.please_wait), false, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Passing this client routes the child's close request to onCloseWindow above.
            mChildWebView.setWebChromeClient(this);

            mChildWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            // Added full size on top of parentLayout while mWebView is hidden, so only the popup
            // shows until onCloseWindow restores the main view.
            parentLayout.addView(mChildWebView);
            mChildWebView.requestFocus();

            mWebView.setVisibility(View.GONE);

            // The transport carried in resultMsg hands the new WebView back to the engine, and
            // sendToTarget lets it load the popup's content there. Returning true reports that a
            // window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            resultMsg.sendToTarget();

            return true;
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only full progress dismisses, so the dialog stays up through partial loads.
            if (newProgress == 100 && mProgress != null) {
                mProgress.dismiss();
            }
        }
    }
}
