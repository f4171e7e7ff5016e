/*
 * Shows a web comment plugin for the app's page inside a WebView, in the language of the current
 * manga source. Page script may open popup windows. MyChromeClient puts each popup in a full-size
 * child WebView stacked on parentLayout, hides the main view, and reverses this when the page
 * closes the window. Both views' page-start handlers and the progress handler share one
 * ProgressDialog field: each page start dismisses the previous dialog and shows a new one, and
 * reaching 100% progress dismisses it. onDestroy hides the keyboard, dismisses the dialog and
 * destroys the main view.
 */
package man.appworld.de.activity;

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
    private MyWebView mWebView;
    /**
     * Set only while a popup window is open. A second popup overwrites the field, since only one
     * child is tracked.
     */
    private MyWebView mChildWebView = null;
    private RelativeLayout parentLayout;
    /**
     * Shared by the main and child views and replaced on every page start.
     */
    private ProgressDialog mProgress;

    final class MyChromeClient extends WebChromeClient{

        public MyChromeClient()
        { }

        @Override
        public void onCloseWindow(WebView window) {
            // Removes the closing popup from parentLayout and destroys it.
            parentLayout.removeView(window);
            window.destroy();
            // Cleared so no reference to the destroyed view remains, and the main view is shown
            // and refocused so input goes back to it.
            mChildWebView = null;
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }

        @Override
        public boolean onCreateWindow(WebView view,boolean dialog, boolean userGesture, Message resultMsg) {
            // The child gets the same script, zoom, storage and viewport settings as the main
            // view. Multiple-window support and automatic window opening stay at their defaults
            // here.
            mChildWebView = new MyWebView(getActivity());
            mChildWebView.getSettings().setJavaScriptEnabled(true);

            mChildWebView.getSettings().setSupportZoom(true);
            mChildWebView.getSettings().setBuiltInZoomControls(true);
            mChildWebView.getSettings().setDomStorageEnabled(true);
            mChildWebView.getSettings().setLoadWithOverviewMode(true);
            mChildWebView.getSettings().setUseWideViewPort(true);
            // An HTTPS page in this view will not load HTTP subresources.
            mChildWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            mChildWebView.setWebViewClient(new MyWebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    try
                    {
                        if(mProgress!=null)
                            mProgress.dismiss();

                        // The app's current activity owns the dialog. It is not indeterminate and
                        // is cancelable, so back can dismiss it. A failure, for example when no
                        // usable activity is available, is only logged.
                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.str_loading), false, true);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            });
            // The same client instance is used, so when the child closes itself onCloseWindow
            // above runs, and any popup the child opens also comes here.
            mChildWebView.setWebChromeClient(this);
            // Add the child webview on top of the parent layout
            mChildWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            parentLayout.addView(mChildWebView);
            mChildWebView.requestFocus();
            mWebView.setVisibility(View.GONE);
            // Handing the new view back through the transport and sending the message is what
            // makes WebView load the popup into it; returning true reports that the window was
            // created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Only the final 100% step dismisses the dialog. The field is not cleared, so the next
            // page start dismisses this same dialog again before replacing it.
            if (progress == 100) {
                if(mProgress!=null)
                    mProgress.dismiss();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // After the base call, reports section 7 to the host, which must be a Main activity or the
        // cast throws.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        // Without this, the menu callbacks of this fragment are not called.
        setHasOptionsMenu(true);
        parentLayout = rootView.findViewById(R.id.parentLayout);
        mWebView= rootView.findViewById(R.id.webView);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // setAcceptCookie applies to all WebViews in the app, while third-party cookies are
        // enabled for this view only.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        WebSettings webSettings= mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Together with multiple-window support, this lets page script call window.open, which
        // reaches onCreateWindow instead of replacing the current page.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);

        // Renders the view through a hardware layer.
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(true);

        mWebView.setWebViewClient(new MyWebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                try
                {
                    if(mProgress!=null)
                        mProgress.dismiss();

                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.str_loading), false, true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        mWebView.setWebChromeClient(new MyChromeClient());

        // Expects currentSourceCode to be set. Builds a language_REGION tag: "vi" gives vi_VN,
        // "zh" gives zh_CN and "de" gives de_DE, while "ar" gives ar_AR.
        String language=AppHelper.currentSourceCode.toUpperCase();
        if(language.equalsIgnoreCase("AR"))
            language="AR";

        if(language.equalsIgnoreCase("VI"))
            language="VN";

        if(language.equalsIgnoreCase("ZH"))
            language="CN";

        String strLocale=AppHelper.currentSourceCode.toLowerCase()+"_"+language;
        String strPageUrl="https://www.facebook.com/examplepage/";
        // Both URLs are percent-encoded so their ':' and '/' characters survive being placed
        // inside the URL built below. If encoding fails, the unencoded defaults above are kept.
        String strAdapterUrl=AppHelper.HTTP_HOME_URL+"MangaDeutsch";

        try
        {
            strPageUrl = URLEncoder.encode("https://www.facebook.com/examplepage/", "UTF-8");
            strAdapterUrl = URLEncoder.encode(strAdapterUrl, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // Arguments in order: encoded page URL, encoded app URL, locale tag. The placeholders in
        // FB_COMMENTS_URL must expect this order.
        String strUrl= String.format(AppHelper.FB_COMMENTS_URL, strPageUrl, strAdapterUrl, strLocale);

        mWebView.loadUrl(strUrl);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Hides a soft keyboard left open by a text field on the page before the views go away.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (mProgress != null) mProgress.dismiss();
        // Only the main view is destroyed here; the child view is destroyed in onCloseWindow.
        if (mWebView != null) mWebView.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes no arguments, so the fragment needs no Bundle to rebuild itself.
     */
    public static FragmentComment newInstance() {
        FragmentComment fragment = new FragmentComment();

        return fragment;
    }
}
