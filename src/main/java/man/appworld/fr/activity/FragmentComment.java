/*
 * Shows a comments web page inside a WebView and opens pop-up windows from it in a child WebView
 * stacked over the first. onCreateView configures cookies and settings, then builds the page
 * address by filling AppHelper.FB_COMMENTS_URL with a URL-encoded page link, a URL-encoded app
 * link and a language_COUNTRY code from AppHelper.currentSourceCode. Both views share the
 * mProgress dialog: a new one appears whenever a page starts loading and it goes away when loading
 * reaches 100 percent, when another page starts, or in onDestroy. MyChromeClient swaps visibility
 * between the parent and child views as windows open and close.
 */
package man.appworld.fr.activity;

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
import java.util.Locale;

import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.R;

public class FragmentComment extends Fragment {
    private MyWebView mWebView;
    /**
     * Set only while a pop-up window is open; onCreateWindow adds it to parentLayout and
     * onCloseWindow removes it and clears the field.
     */
    private MyWebView mChildWebView;
    private RelativeLayout parentLayout;
    /**
     * One dialog shared by both WebViews' page clients and the chrome client; every show dismisses
     * the previous instance first, so at most one is on screen.
     */
    private ProgressDialog mProgress;

    @Override
    public void onAttach(Activity activity) {
        // The host activity must be Main; any other activity makes the cast below throw
        // ClassCastException.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_comment, container, false);

        // Needed for this fragment's onOptionsItemSelected to be called.
        setHasOptionsMenu(true);

        parentLayout = rootView.findViewById(R.id.parent_layout);
        mWebView = rootView.findViewById(R.id.webView);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // setAcceptCookie applies to the app-wide CookieManager, while third-party cookies are
        // turned on for mWebView alone.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Together with setSupportMultipleWindows, this lets page scripts open windows, which
        // WebView then routes to MyChromeClient.onCreateWindow instead of loading them in place.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // An HTTPS page here will not load HTTP sub-resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);


        settings.setSupportZoom(true);

        // Only onPageStarted is overridden; every other callback comes from MyWebViewClient.
        mWebView.setWebViewClient(new MyWebViewClient(){
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if(mProgress != null){
                        mProgress.dismiss();
                    }

                    // The dialog is attached to whatever AppHelper reports as the current
                    // activity, with indeterminate false and cancelable true, so the user can
                    // dismiss it with back. A failure to show it is only logged.
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null,
                            AppHelper.getStringRes(R.string.dialog_loading_text), false, true);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        // This chrome client instance handles both progress and window creation for the main view.
        mWebView.setWebChromeClient(new MyChromeClient());

        // Needs AppHelper.currentSourceCode set, as AddDownload does. The result has the form
        // language_COUNTRY: "fr" gives "fr_FR", "vi" gives "vi_VN" and "zh" gives "zh_CN". For
        // "ar", the Locale is built with its country, giving "ar_AR".
        String locale = AppHelper.currentSourceCode.toUpperCase();
        if(locale.equalsIgnoreCase("AR")){
            locale = new Locale("ar", "AR").getCountry().toUpperCase();
        }
        if(locale.equalsIgnoreCase("VI")) locale = "VN";
        if(locale.equalsIgnoreCase("ZH")) locale = "CN";

        locale = AppHelper.currentSourceCode.toLowerCase() + "_" + locale;

        String pageUrl = "https://www.facebook.com/samplepage/";
        String href = AppHelper.HTTP_HOME_URL + "MangaFrench";
        try {
            // Encoding lets both URLs sit inside the query of the outer address. UTF-8 is a
            // charset every Java platform must support, so the catch is not expected to run; if it
            // did, the raw strings would be used.
            pageUrl = URLEncoder.encode(pageUrl, "UTF-8");
            href = URLEncoder.encode(href, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The arguments fill the format's placeholders in the order page link, app link, locale.
        String url = String.format(AppHelper.FB_COMMENTS_URL, pageUrl, href, locale);

        mWebView.loadUrl(url);

        return rootView;
    }

    @Override
    public void onDestroy(){
        // Hides the soft keyboard if any view in the activity still has focus, before the WebView
        // is torn down.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        if (mProgress != null) mProgress.dismiss();
        // Destroying the WebView frees its native resources; the view must not be used after this.
        if (mWebView != null) mWebView.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item falls to the default branch, so this fragment handles no menu item itself.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static FragmentComment newInstance() {
        return new FragmentComment();
    }

    final class MyChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Only a finished load dismisses the dialog; intermediate progress values leave it up.
            // The child WebView uses this same client, so its finished load also dismisses the
            // shared dialog.
            if(progress == 100){
                if(mProgress != null){
                    mProgress.dismiss();
                }
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Create the new WebView that will be displayed in the popup.
            mChildWebView = new MyWebView(getActivity());
            mChildWebView.getSettings().setJavaScriptEnabled(true);
            mChildWebView.getSettings().setSupportZoom(true);
            mChildWebView.getSettings().setBuiltInZoomControls(true);
            mChildWebView.getSettings().setDomStorageEnabled(true);

            mChildWebView.getSettings().setLoadWithOverviewMode(true);
            mChildWebView.getSettings().setUseWideViewPort(true);

            mChildWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            mChildWebView.setWebViewClient(new MyWebViewClient(){
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {
                        if(mProgress != null){
                            mProgress.dismiss();
                        }

                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null,
                                AppHelper.getStringRes(R.string.dialog_loading_text), false, true);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
            // Reusing this chrome client means nested pop-ups and the child's own close request
            // come back to these methods.
            mChildWebView.setWebChromeClient(this);

            // Setup the new WebView layout params and add it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mChildWebView.setLayoutParams(layoutParams);
            // Added to the same RelativeLayout as mWebView with MATCH_PARENT on both axes, so it
            // covers the parent's area.
            parentLayout.addView(mChildWebView);

            // Make sure we can focus on the new WebView.
            mChildWebView.requestFocus();

            // Make the parent WebView invisible
            mWebView.setVisibility(View.GONE);

            // Set the new WebView as the transport.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // The WebViewTransport in resultMsg.obj must receive the child before sendToTarget so
            // the new window's content loads into it; returning true tells WebView a window was
            // created.
            transport.setWebView(mChildWebView);

            // Notify the parent WebView that this request has been handled
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Remove the closing child WebView
            parentLayout.removeView(window);
            // window is the WebView being closed, normally mChildWebView; it is destroyed only
            // after leaving the layout.
            window.destroy();
            mChildWebView = null;

            // Make the parent WebView visible
            mWebView.setVisibility(View.VISIBLE);

            // Focus the parent WebView.
            mWebView.requestFocus();
        }
    };
}
