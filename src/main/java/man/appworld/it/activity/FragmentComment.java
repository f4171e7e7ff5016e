/*
 * Shows a web comments page in a WebView and hosts the popup windows that page opens. onCreateView
 * turns on cookies, JavaScript and multiple windows, fills AppHelper.FB_COMMENTS_URL with an
 * encoded page link, site link and language tag, and loads the result.
 * MyChromeClient.onCreateWindow lays a child MyWebView over the hidden main view, and
 * onCloseWindow undoes that. Both views share one progress dialog: each page start replaces it,
 * and progress 100 dismisses it. onDestroy hides the keyboard, dismisses the dialog and destroys
 * the main view.
 */
package man.appworld.it.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
	 * Container for the main WebView and for any child window added by onCreateWindow.
	 */
	private RelativeLayout parentLayout;
	private MyWebView mWebView;
	/**
	 * Non-null only between onCreateWindow and onCloseWindow.
	 */
	private MyWebView mChildWebView;
	/**
	 * The one dialog shared by both views, so a page start in either view replaces the other's
	 * dialog.
	 */
	private ProgressDialog mProgress;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		((Main) activity).onSectionAttached(7);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_comment, container, false);
		setHasOptionsMenu(true);

		parentLayout = rootView.findViewById(R.id.parentLayout);
		mWebView = rootView.findViewById(R.id.webView);
		final CookieManager cookieManager  = CookieManager.getInstance();
		// CookieManager is a process-wide singleton, so this setting affects every WebView.
		// Third-party cookies are enabled only for mWebView; the child view does not get this
		// call.
		cookieManager.setAcceptCookie(true);
		// enable 3rd party cookies from webView
		cookieManager.setAcceptThirdPartyCookies(mWebView, true);

		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// With these two settings, a window.open from the page reaches onCreateWindow instead of
		// loading in place.
		webSettings.setSupportMultipleWindows(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		webSettings.setSupportZoom(true);
		mWebView.setWebViewClient(new MyWebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				try
				{
					// The old dialog is dismissed first so only one is showing. The new one is
					// attached to AppHelper's current activity and is cancelable. Any failure is
					// only logged.
					if (mProgress!=null)
						mProgress.dismiss();
					mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null,
							AppHelper.getStringRes(R.string.please_wait), false, true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		});
		mWebView.setWebChromeClient(new MyChromeClient());

		// Needs AppHelper.currentSourceCode to be set. Examples: "vi" gives "vi_VN", "zh" gives
		// "zh_CN", and "it" gives "it_IT". The AR branch leaves the value as it was.
		String lang = AppHelper.currentSourceCode.toUpperCase();
		if(lang.equalsIgnoreCase("AR"))
			lang = "AR";

		if(lang.equalsIgnoreCase("VI"))
			lang = "VN";

		if(lang.equalsIgnoreCase("ZH"))
			lang = "CN";

		lang = AppHelper.currentSourceCode.toLowerCase() + "_" + lang;

		String hrefUrl = "https://www.facebook.com/examplepage/";
		String siteUrl = AppHelper.HTTP_HOME_URL + "MangaItaliano";

		try {
			// Both links are encoded before being placed into the format as its first two
			// arguments, with the language tag third. If encoding fails, the raw strings are used.
			hrefUrl = URLEncoder.encode(hrefUrl, "UTF-8");
			siteUrl = URLEncoder.encode(siteUrl, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String fbURL = String.format(AppHelper.FB_COMMENTS_URL, hrefUrl, siteUrl, lang);
		mWebView.loadUrl(fbURL);

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		// Check if no view has focus:
		View view = getActivity().getCurrentFocus();
		// The keyboard is hidden only if some view in the activity has focus.
		if (view != null)
		{
			InputMethodManager inputManager =
					(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		if (mProgress != null)
			mProgress.dismiss();
		// Only the main view is destroyed here. A child view is destroyed only through
		// onCloseWindow.
		if (mWebView != null)
			mWebView.destroy();
		super.onDestroy();
	}

	/**
	 * One instance serves the main view and, through setWebChromeClient(this), every child window.
	 */
	final class MyChromeClient extends WebChromeClient
	{
		@Override
		public void onCloseWindow(WebView window)
		{
			// Removes the closing window from parentLayout and destroys it. It then shows the main
			// view again.
			parentLayout.removeView(window);
			// Clearing mChildWebView marks that no popup is open.
			window.destroy();
			mChildWebView = null;
			mWebView.setVisibility(View.VISIBLE);
			mWebView.requestFocus();
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
									  boolean isUserGesture, Message resultMsg)
		{
			// In this case create a new WebView and add it to the parent layout
			mChildWebView = new MyWebView(getActivity());
			mChildWebView.getSettings().setJavaScriptEnabled(true);
			mChildWebView.getSettings().setSupportZoom(true);
			mChildWebView.getSettings().setBuiltInZoomControls(true);

			mChildWebView.getSettings().setDomStorageEnabled(true);
			mChildWebView.getSettings().setLoadWithOverviewMode(true);
			mChildWebView.getSettings().setUseWideViewPort(true);
			mChildWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			mChildWebView.setWebViewClient(new MyWebViewClient()
			{
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					try
					{
						if (mProgress!=null)
							mProgress.dismiss();
						mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null,
								AppHelper.getStringRes(R.string.please_wait), false, true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			});
			// Sharing this client sends the child's own close request to onCloseWindow.
			mChildWebView.setWebChromeClient(this);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			mChildWebView.setLayoutParams(params);
			parentLayout.addView(mChildWebView);
			mChildWebView.requestFocus();
			// The main view is set to GONE so the child fills the layout alone.
			mWebView.setVisibility(View.GONE);

			// Giving the child to the transport and sending the message makes the new window load
			// into it. Returning true tells the WebView that a window was created.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(mChildWebView);
			resultMsg.sendToTarget();

			return true;
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// Only a full load dismisses the dialog; it stays up for partial progress.
			if (newProgress == 100)
			{
				if (mProgress!=null)
					mProgress.dismiss();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The id is read but not used; every item is passed to the superclass.
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	public static FragmentComment newInstance()
	{
		return new FragmentComment();
	}
}
