/*
 * Shows a web comments page inside a WebView and handles the popup windows that page opens.
 * onCreateView enables cookies, JavaScript and multiple windows. It then builds a region from
 * AppHelper.currentSourceCode and loads AppHelper.FB_COMMENTS_URL filled with two URL-encoded
 * addresses and that region. One progress dialog, held in mProgress and shared by the main and
 * popup views, is shown when a page starts and dismissed at full progress or on destroy.
 * MyChromeClient shows each popup in a full-size child view while the main view is hidden, and
 * swaps back when the popup closes.
 */
package man.appworld.th.activity;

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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.R;

public class FragmentComment extends Fragment{

    private ProgressDialog mProgress;
    private MyWebView mWebView,mChildWebView;
    private RelativeLayout parentLayout;


    public FragmentComment(){

    }

    @Override
    public void onAttach(Activity activity)
    {
        // The host is told which section is on screen. It must be a Main, or the cast throws.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);

        setHasOptionsMenu(true);

        parentLayout = rootView.findViewById(R.id.parentLayout);
        mWebView = rootView.findViewById(R.id.webView);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Accepting third-party cookies for this view lets embedded content from other domains
        // keep its cookies.
        cm.setAcceptThirdPartyCookies(mWebView,true);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Together with multiple-window support, this sends script-opened windows to
        // MyChromeClient.onCreateWindow instead of replacing the current page.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE,null);//accelerator
        settings.setLoadWithOverviewMode(true);

        settings.setUseWideViewPort(true); //wide viewport

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        settings.setSupportZoom(true);


        mWebView.setWebViewClient(new MyWebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                try
                {
                    // Only one dialog is kept: the previous one is closed before mProgress is
                    // replaced, so a chain of page starts does not stack dialogs. The dialog
                    // attaches to AppHelper's current activity, has no title and can be cancelled
                    // by the user. A failure to show it is only logged.
                    if(mProgress != null)
                        mProgress.dismiss();

                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(),
                            null, AppHelper.getStringRes(R.string.main_loading), false, true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }


            }

        });

        mWebView.setWebChromeClient(new MyChromeClient());

        // Builds the region from the source code: "vi" gives "vi_VN", "zh" gives "zh_CN", and any
        // other code repeats itself in upper case, so "ar" gives "ar_AR".
        String country = AppHelper.currentSourceCode.toUpperCase();
        if(country.equalsIgnoreCase("AR"))
            country = "AR";

        if(country.equalsIgnoreCase("VI")) //viet nam
            country ="VN";

        if(country.equalsIgnoreCase("ZH")) //china
            country ="CN";

        String region = AppHelper.currentSourceCode.toLowerCase() + "_" + country;

        String facebook  =  "https://social.example/readerpage/";
        String homepage  = AppHelper.HTTP_HOME_URL + "MangaThai";
        try
        {
            // UTF-8 is always available in Java, so this catch is not reached in practice. If it
            // were, the unencoded address would be used.
            facebook = URLEncoder.encode(facebook, "UTF-8");
            homepage = URLEncoder.encode(homepage,"UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // The placeholders receive the encoded page address, the encoded homepage and the region,
        // in that order.
        String url = String.format(AppHelper.FB_COMMENTS_URL,facebook,homepage, region);

        mWebView.loadUrl(url);

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Hides the soft keyboard while the activity still has a focused view, so the keyboard
        // does not stay up after this screen goes away.
        View view = getActivity().getCurrentFocus();
        if(view != null) {

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Closes the dialog so it does not stay attached to the activity, and destroys the WebView
        // to release it.
        if (mProgress != null) mProgress.dismiss();
        if (mWebView != null) mWebView.destroy();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    public static FragmentComment newInstance() {
        FragmentComment fragment = new FragmentComment();

        return fragment;
    }

    /**
     * This class is inner, not static, so it can read and replace the fragment's mProgress,
     * mWebView and mChildWebView. One instance serves both the main view and each popup.
     */
    final class MyChromeClient extends WebChromeClient {

        public void onProgressChanged(WebView view, int newProgress) {


            // Whichever view reaches 100 closes the shared dialog, no matter which view opened it.
            if(newProgress == 100) {
                if(mProgress != null)
                    mProgress.dismiss();
            }

        }


        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            // The popup gets its own client with the same dialog handling, and reuses this chrome
            // client so its progress and close events come back here.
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
                        if (mProgress != null)
                            mProgress.dismiss();

                        mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null,
                                AppHelper.getStringRes(R.string.main_loading), false, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            mChildWebView.setWebChromeClient(this);

            // set style
            ViewGroup.LayoutParams fullSize = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(fullSize);

            mChildWebView.setLayoutParams(layoutParams);

            parentLayout.addView(mChildWebView);

            mChildWebView.requestFocus();

            mWebView.setVisibility(View.GONE);

            // Passing the new view through the transport and sending the message makes the WebView
            // load the popup into it. Returning true reports that a window was created.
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
            // Clearing the field and showing the main view again returns the user to the comments
            // page.
            mChildWebView = null;

            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();

        }

    }
}
