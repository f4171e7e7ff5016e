/*
 * Loads a target URL and returns its HTML, its text, or the first sub-request URL that matches a
 * pattern, either by a direct OkHttp request or through a hidden WebView. Public WebView methods
 * run on a worker thread: they post WebView work to the UI thread with runOnUiThread and then wait
 * on contentLatch or textLatch. Those latches are signaled by WebView client callbacks, by the
 * JSFunction bridge, or by timeout runnables posted on a private HandlerThread. Callbacks write
 * htmlContent, checkContent and result, and the worker reads them after the wait. When a captcha
 * marker shows up, the WebView is shown to the user in a dialog or a layout and the load is
 * repeated; unless persistent is set, the WebView is released in each method's finally block.
 */
package man.appworld;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.core.MangaChineseSource;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Fetches and extracts content from a URL using an embedded WebView.
 * Handles Cloudflare challenges, JavaScript rendering, and cookie syncing.
 */
public class HtmlSource {

    // --- URL & request state ---
    String url;
    /**
     * Sent as the Referer header when non-blank, and preferred over url as the target of cookie
     * syncing.
     */
    String referer;

    // --- WebView ---
    volatile Object webView;
    /**
     * Non-null only while the captcha dialog is up; loadAndWait's shouldOverrideUrlLoading checks
     * it to decide whether to dismiss the dialog.
     */
    AlertDialog dialog;

    // --- Threading ---
    Handler handler;
    /**
     * Wakes the worker when the main content is ready, when a matching URL is seen, or when
     * contentTimeout fires; reset() replaces it so a used latch is not reused.
     */
    AppHelper.SignalLock contentLatch = new AppHelper.SignalLock();
    /**
     * Wakes the worker for the second-stage waits: setData2 results, closing or leaving the
     * captcha dialog, interceptor success, or the awaitTextSignal timeout.
     */
    AppHelper.SignalLock textLatch = new AppHelper.SignalLock();

    // --- Callbacks & result ---
    private AppHelper.LoadCallback callback;
    /**
     * Shared with the WebView callbacks, which write url and html into it while the worker waits.
     */
    Result result;

    // --- HTML content ---
    private volatile String htmlContent = "";
    /**
     * Holds HTML pushed by setDataCheck or body text from extractBodyText; used for captcha
     * detection in loadAndWait and as the output of getCheckedHtml.
     */
    private volatile String checkContent = "";

    /**
     * setupWebView replaces this with the WebView's own default agent; loadPageContent compares it
     * with the per-URL agent to decide on a single retry.
     */
    private String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, "
            + "like Gecko) Chrome/81.0.4044.138 Safari/537.36"; // Current user agent.

    // --- Settings ---
    boolean timedOut = false;
    /**
     * When true, setupWebView reuses an existing WebView and the public methods skip
     * releaseWebView in their finally blocks.
     */
    private boolean persistent = false;
    /**
     * Gates pattern matching in loadAndWait: matches count only after returnPattern has been
     * loaded, or at once when returnPattern is blank.
     */
    boolean loadStarted = false;
    /**
     * Guards a single retry each in getResult and loadPageContent; reset() does not clear it.
     */
    private boolean retried = false; // whether retry-on-invalid has occurred
    /**
     * Milliseconds counted by waitForContent in 1000 ms steps up to 7000; reaching exactly 5000
     * triggers the interactive step.
     */
    private int waitedMs = 0;

    // --- JavaScript bridge receiving page content ---
    private JsBridge jsBridge = new JsBridge();

    /**
     * Registered as window.JSFunction; its methods are called from page script on a WebView
     * background thread, not the UI thread.
     */
    private class JsBridge {

        @JavascriptInterface
        public void setData(String data) {
            // Strips one pair of surrounding double quotes after trimming, so a JSON-style string
            // such as "\"<html>\"" becomes "<html>".
            htmlContent = data.trim();
            if (htmlContent.startsWith("\"") && htmlContent.endsWith("\"")) {
                htmlContent = htmlContent.substring(1, htmlContent.length() - 1);
            }
            result.html = htmlContent;
            // Releases the worker waiting in loadPageContent after loadWithChrome, or on an
            // injected script result.
            contentLatch.signal();
        }

        @JavascriptInterface
        public void setData2(String data) {
            // Same unquoting as setData, but signals textLatch; getPageImages' collector scripts
            // call this one.
            htmlContent = data.trim();
            if (htmlContent.startsWith("\"") && htmlContent.endsWith("\"")) {
                htmlContent = htmlContent.substring(1, htmlContent.length() - 1);
            }
            result.html = htmlContent;
            textLatch.signal();
        }

        @JavascriptInterface
        public void setDataCheck(String data) {
            // Receives the outerHTML that loadAndWait's onPageFinished pushes after every page
            // finish.
            checkContent = data.trim();
            if (checkContent.startsWith("\"") && checkContent.endsWith("\"")) {
                checkContent = checkContent.substring(1, checkContent.length() - 1);
            }

            // Overwritten later by loadAndWait's finally, which sets result.html to htmlContent.
            result.html = checkContent;
            // Signals only on a captcha marker; otherwise loadAndWait's worker keeps waiting for a
            // pattern match or contentTimeout, and it then reads checkContent to choose the dialog
            // path.
            if (AppHelper.containsAnyOf(checkContent, AppHelper.CAPTCHA_PATH, ";")) {
                contentLatch.signal();
            }

        }
    }

    /**
     * Page content and the matched URL.
     */
    public static class Result {

        /**
         * Page content; getResult fills it with plain text, loadAndWait with htmlContent.
         */
        public String html = "";
        /**
         * First URL that matched the pattern; it is set only while still blank, so later matches
         * do not replace it.
         */
        public String url = "";
    }

    /**
     * Must run on the UI thread because it creates and configures a WebView. A new WebView and a
     * new HandlerThread are built unless a persistent instance already has one.
     */
    final void setupWebView() {
        if (!persistent || webView == null) {

            // The looper of this thread runs only the timeout runnables; releaseWebView quits it.
            final HandlerThread thread = new HandlerThread("HtmlSource");
            thread.start();
            handler = new Handler(thread.getLooper());

            webView = new MyWebView(MyApplication.getApp().getCurrentActivity());
            WebSettings settings = ((MyWebView) webView).getSettings();

            // Captured before the override below, so userAgent holds the WebView's default agent
            // for the retry check in loadPageContent.
            userAgent = settings.getUserAgentString();

            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setUseWideViewPort(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(true);

            // The agent actually sent is the one AppHelper keeps for this URL, which may differ
            // from the default captured above.
            settings.setUserAgentString(AppHelper.getUserAgentFor(url));
            // Only the renderer-priority call below depends on the SDK level.
            int sdkInt = Build.VERSION.SDK_INT;
            // Lets an HTTPS page load HTTP sub-resources, so such requests still reach the
            // interception callbacks.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            ((MyWebView) webView).setLayerType(View.LAYER_TYPE_HARDWARE, null);
            ((MyWebView) webView).setVisibility(View.GONE);

            // Lower the renderer priority while the WebView is not visible
            if (sdkInt >= Build.VERSION_CODES.O) {
                ((MyWebView) webView).setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
            }

            ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
            ((MyWebView) webView).addJavascriptInterface(jsBridge, "JSFunction");
        } else {
            // A persistent instance keeps its WebView, handler and the client set on it last;
            // callers set their own client after this call anyway.
            return;
        }

    }

    /**
     * Every constructor goes through init with no callback.
     */
    public HtmlSource(String url) {
        init(url, null, false, null);
    }

    public HtmlSource(String url, String referer) {
        init(url, referer, false, null);
    }

    public HtmlSource(String url, boolean persistent) {
        init(url, null, persistent, null);
    }

    /**
     * Creating an instance does not touch the WebView or threads; that happens lazily in
     * setupWebView on the UI thread.
     */
    private void init(String url, String referer, boolean persistent, AppHelper.LoadCallback callback) {
        // Only the constructor path escapes the URL; reset() stores newUrl as given.
        this.url = AppHelper.escapeUrlChars(url);
        this.referer = referer;
        this.persistent = persistent;
        this.callback = callback;
        this.result = new Result();
        // Forces setupWebView to build a WebView on first use even for persistent instances.
        webView = null;
    }

    /**
     * Body of contentTimeout; it ends the worker's contentLatch wait even when nothing matched.
     */
    private void releaseContentLatch() {
        if (contentLatch != null) {
            contentLatch.signal();
        }
    }

    /**
     * Only raises the flag; the WebChromeClient installed by loadAndWait or loadWithChrome acts on
     * it at the next progress event.
     */
    private void onProgressTimeout() {
        timedOut = true;
    }

    /**
     * Close button of the captcha dialog; signaling textLatch lets loadAndWait go on to its
     * recursive retry.
     */
    private void onDialogClose(DialogInterface dialog, int which) {
        this.dialog.dismiss();
        textLatch.signal();
    }

    /**
     * Waits on textLatch for at most waitTimeoutMs by posting the latch's own signal as a delayed
     * runnable and removing it once woken; with no handler there is no timeout.
     */
    private void awaitTextSignal() throws Exception {
        final AppHelper.SignalLock latch = textLatch;
        final Runnable textTimeout = latch::signal;
        final Handler h = handler;
        if (h != null) {
            h.postDelayed(textTimeout, waitTimeoutMs);
        }
        latch.awaitSignal();
        if (h != null) {
            h.removeCallbacks(textTimeout);
        }
    }

    /**
     * Copies the field first so a concurrent change cannot null it between the check and the call.
     */
    private void notifyCallback() {
        AppHelper.LoadCallback cb = callback;
        if (cb != null) {
            cb.onResult(htmlContent);
        }
    }

    /**
     * Full validity check: length, challenge, error and title markers, not just the captcha
     * marker.
     */
    private static boolean isValidHtml(String html) {
        return isValidContent(html, false);
    }

    /**
     * Runs script text in the current page by loading it as a javascript: URL; it does nothing
     * after release.
     */
    private void runScript(String script) {
        if (webView != null) {
            ((MyWebView) webView).loadUrl("javascript:" + script);
        }
    }

    /**
     * Loads the string as given, so callers include any javascript: prefix themselves.
     */
    private void loadUrlRaw(String url) {
        if (webView != null) {
            ((MyWebView) webView).loadUrl(url);
        }
    }

    /**
     * Result callback of evaluateJavascript, which delivers a JSON-encoded string; unescapeJava
     * turns escapes such as \n back into characters but leaves the outer quotes, which
     * getCheckedHtml trims later.
     */
    private void setCheckHtml(String html) {
        if (html != null) {
            checkContent = StringEscapeUtils.unescapeJava(html);
        }
    }

    /**
     * Asynchronous: the body text reaches checkContent later through setCheckHtml, so
     * getCheckedHtml polls with sleeps instead of waiting on a latch.
     */
    private void extractBodyText() {
        try {
            AppHelper.syncCookiesFromWebView(url); // make sure cookies are synced before executing JS
            ((MyWebView) webView).evaluateJavascript("(function() {"
                    + " return document.getElementsByTagName('body')[0].innerText;"
                    + " })();",
                    this::setCheckHtml);
        } catch (Throwable e) {
            // A failure here only logs; getCheckedHtml keeps polling until its attempt limit.
            e.printStackTrace();
        }
    }

    /**
     * Two steps: first a normal load of url so the site can set cookies, then on finish a
     * view-source: load of the same URL, whose page text is the raw source. contentLatch is
     * signaled once the first load finishes, or by contentTimeout after 5000 ms.
     */
    private void loadViewSource() {
        setupWebView();
        ((MyWebView) webView).setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
                // Same request headers as the first load, also sent with the view-source request.
                Map header = new HashMap();
                header.put("X-Requested-With", AppHelper.EMPTY_TEXT);
                header.put("Upgrade-Insecure-Requests", "1");
                ((MyWebView) webView).loadUrl("view-source:"
                        + url, header);
                ((MyWebView) webView).setTag("ViewSource");
                // Signals before the view-source page has loaded; getCheckedHtml polls for the
                // text afterward.
                contentLatch.signal();
            }
        });
        // Request headers sent with the first, normal load of url.
        Map header = new HashMap();
        header.put("X-Requested-With", AppHelper.EMPTY_TEXT);
        header.put("Upgrade-Insecure-Requests", "1");
        ((MyWebView) webView).loadUrl(url, header);
        // Backs up onPageFinished: without it a page that never finishes would leave
        // getCheckedHtml waiting indefinitely.
        handler.postDelayed(contentTimeout, 5000);
    }

    /**
     * Runs on the UI thread and shows the live WebView so the user can answer the captcha; the
     * dialog ends through the Close button or through a navigation back to the site in
     * loadAndWait.
     */
    private void showDialog() {
        // Show the WebView inside a dialog
        try {
            // Anchored to the current activity; any exception is only logged.
            dialog = new AlertDialog.Builder(MyApplication.getApp().getCurrentActivity(), R.style.Dialog).create();
            ((MyWebView) webView).setVisibility(View.VISIBLE);
            ((MyWebView) webView).setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The WebView becomes the dialog's content view while it is visible.
            dialog.setView((MyWebView) webView);
            // onDialogClose signals textLatch, which loadAndWait waits on after showing this
            // dialog.
            dialog.setButton(Dialog.BUTTON_NEGATIVE, "Close", this::onDialogClose);
            dialog.show();
        } catch (Exception ex) {
            // Nothing signals textLatch here, so the waiting worker depends on the dialog path or
            // its own timeout.
            ex.printStackTrace();
        }
    }

    /**
     * Signals even when value is null, so each round of waitForContent ends its wait and re-checks
     * htmlContent.
     */
    private void onHtmlReceived(String value) {
        if (value != null) {
            // evaluateJavascript hands back a JSON-quoted string; unescapeJava restores quotes and
            // newlines inside it.
            htmlContent = StringEscapeUtils.unescapeJava(value);
        }
        contentLatch.signal();
    }

    /**
     * Asks the page for its full outerHTML; the result arrives in onHtmlReceived, which wakes
     * waitForContent.
     */
    private void fetchHtml() {
        try {
            // Syncs cookies for the referer when there is one, otherwise for url, before the
            // script runs.
            AppHelper.syncCookiesFromWebView(AppHelper.isBlank(referer) ? url : referer); // make sure cookies are synced before executing JS
            ((MyWebView) webView).evaluateJavascript("(function() {"
                    + " return document.getElementsByTagName('html')[0].outerHTML;"
                    + " })();",
                    this::onHtmlReceived);
        } catch (Throwable e) {
            // Logs the error; the signal below ends the wait that this call would have released.
            e.printStackTrace();
            // Without this signal a failed call would leave waitForContent's round waiting
            // indefinitely.
            contentLatch.signal();
        }

    }

    /**
     * Shows the WebView inside the layoutInvisible container so the user can interact with the
     * page. After every finished page it reads outerHTML; once that HTML is valid and contains
     * containString, it syncs cookies, restores a plain client, hides the view and signals
     * textLatch.
     */
    private void loadWithInterceptor(String containString) {
        try {
            ((MyWebView) webView).setWebViewClient(new MyWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    ((MyWebView) webView).evaluateJavascript("(function() {"
                            + " return document.getElementsByTagName('html')[0].outerHTML;"
                            + " })();",
                            value -> {
                                // A null value keeps the previous htmlContent, which is then
                                // checked again.
                                if (value != null) {
                                    htmlContent = StringEscapeUtils.unescapeJava(value);
                                }
                                // Same acceptance rule as waitForContent: valid HTML and either a
                                // blank containString or a case-insensitive match.
                                if (isValidHtml(htmlContent)
                                        && (AppHelper.isBlank(containString) || AppHelper.containsIgnoreCase(htmlContent, containString))) {
                                    // Cookies are synced for the target URL, and also for the
                                    // finished URL when it is not covered by it.
                                    AppHelper.syncCookiesFromWebView(HtmlSource.this.url); // make sure cookies are synced before executing JS
                                    // Here url is onPageFinished's parameter, not the field, which
                                    // is written as HtmlSource.this.url.
                                    if (!AppHelper.containsAnyOf(url, HtmlSource.this.url, ";")) {
                                        AppHelper.syncCookiesFromWebView(url); // make sure cookies are synced before executing JS
                                    }
                                    // WebView and view changes have to happen on the UI thread, so
                                    // the hide and the latch signal are posted there.
                                    MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> {
                                        // Checks for null because releaseWebView may have run
                                        // before this posted block.
                                        if (webView != null) {
                                            ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
                                            ((MyWebView) webView).setVisibility(View.INVISIBLE);
                                        }
                                        // Wakes awaitTextSignal in waitForContent; if the page
                                        // never becomes acceptable, the awaitTextSignal timeout
                                        // ends the wait instead.
                                        textLatch.signal();
                                    });
                                }
                            });
                }

                // Older string overload; the request-object overload below forwards to it.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view,
                        String url) {
                    // Syncs cookies for requests to the target URL except the listed
                    // challenge-token paths; loading itself is left unchanged.
                    if (AppHelper.containsAnyOf(url, HtmlSource.this.url, ";")
                            && !AppHelper.containsAnyOf(url, "cdn-cgi/l/chk_captcha;__cf_chl_captcha_tk__", ";")) {
                        AppHelper.syncCookiesFromWebView(url); // make sure cookies are synced before executing JS
                    }

                    // Returning the default response lets the WebView fetch the resource normally.
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (AppHelper.containsAnyOf(url, HtmlSource.this.url, ";")
                            && !AppHelper.containsAnyOf(url, "cdn-cgi/l/chk_captcha;__cf_chl_captcha_tk__", ";")) {
                        AppHelper.syncCookiesFromWebView(url); // make sure cookies are synced before executing JS
                    }
                    // False lets the WebView follow the navigation itself.
                    return false;
                }

                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Newer API overload, forwarded to the string version so both paths follow one
                    // rule.
                    return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Newer API overload, forwarded to the string version so both paths follow one
                    // rule.
                    return this.shouldInterceptRequest(view, request.getUrl().toString());
                }
            });
            // Needs a layout with id layoutInvisible in the current activity; waitForContent
            // checks for it before calling this.
            ViewGroup viewPort = MyApplication.getApp().getCurrentActivity().findViewById(R.id.layoutInvisible);
            // Appended as the last child and sized to fill the container.
            viewPort.addView((MyWebView) webView, viewPort.getChildCount(), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            ((MyWebView) webView).setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            // Any failure, such as a missing container, only logs.
            e.printStackTrace();
            // Signaling at once spares awaitTextSignal its full timeout when setup failed.
            textLatch.signal();
        }

    }

    /**
     * With onlyCheckBlock true, only a captcha marker fails the check. Otherwise the HTML must
     * also be at least 500 characters long and contain no challenge marker, no "404 Not Found", no
     * "400 Request Header" and no TITLE_MARKER entry. For example, a 499-character page fails on
     * length alone, and a 20 KB page fails if it contains any TITLE_MARKER entry.
     */
    public static boolean isValidContent(String html, boolean onlyCheckBlock) {

        if (AppHelper.containsAnyOf(html, AppHelper.CAPTCHA_PATH, ";")) {
            return false;
        }
        if (!onlyCheckBlock) { // this situation not block case

            // The length test comes after isBlank, so a null html is rejected before length() is
            // called.
            if (AppHelper.isBlank(html) || (html.length() < 500)) {
                return false;
            }
            if (AppHelper.containsAnyOf(html, AppHelper.CLOUDFLARE_MARKERS, ";")) {
                return false;
            }
            if (AppHelper.containsIgnoreCase(html, "404 Not Found")) {
                return false;
            }
            if (AppHelper.containsIgnoreCase(html, "400 Request Header")) {
                return false;
            }
            if (!AppHelper.isBlank(AppHelper.TITLE_MARKER)) {
                // Each entry of the semicolon-separated TITLE_MARKER is tested separately and
                // case-insensitively; one hit rejects the page.
                for (String title : AppHelper.TITLE_MARKER.split(";")) {
                    if (AppHelper.containsIgnoreCase(html, title)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Stricter than isValidContent: needs at least 1000 characters, none of the MOVING_MESSAGE
     * entries, and every HTML_END_MARKER entry. With end markers "a;b", a page holding only "a" is
     * not full.
     */
    private boolean isFullPage(String html) {
        if (AppHelper.isBlank(html) || (html.length() < 1000)) {
            return false;
        }
        // A blank MOVING_MESSAGE skips this test; trim keeps a whitespace-only value from being
        // split into a useless entry.
        if (!AppHelper.MOVING_MESSAGE.trim().isEmpty()) {
            for (String movingText : AppHelper.MOVING_MESSAGE.trim().split(";")) {
                if (AppHelper.containsIgnoreCase(html, movingText)) {
                    return false;
                }
            }
        }
        if (!AppHelper.HTML_END_MARKER.trim().isEmpty()) {
            // Unlike the moving-message loop, one missing entry fails the page, so all end markers
            // must be present.
            for (String endText : AppHelper.HTML_END_MARKER.trim().split(";")) {
                if (!AppHelper.containsIgnoreCase(html, endText)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Polls the page HTML about once a second until it is valid and contains containString. Each
     * round sleeps 1 s, asks for outerHTML on the UI thread and waits for onHtmlReceived. It stops
     * when waitedMs reaches 7000, or after six rounds when the interactive step at 5000 adds its
     * extra 1000.
     */
    private void waitForContent(String containString) {
        // Reset here because loadAndWait and loadPageContent both reuse this counter.
        waitedMs = 0;
        while (waitedMs < 7000) {
            // Checked at the top of each round, so content already valid on entry returns at once
            // without any fetch.
            if (isValidHtml(htmlContent)
                    && (AppHelper.isBlank(containString) || AppHelper.containsIgnoreCase(htmlContent, containString))) {
                break;
            }
            try {
                AppHelper.saveNothing("=== HtmlSource", "waitForContent : " + waitedMs);
                // The sleep gives scripts and redirects time to change the page before the next
                // read.
                Thread.sleep(1000);
                waitedMs += 1000;
                // evaluateJavascript must run on the UI thread; this worker only waits.
                MyApplication.getApp().getCurrentActivity().runOnUiThread(this::fetchHtml);
                // Released by onHtmlReceived, or by fetchHtml's error path.
                contentLatch.awaitSignal();
                // Exactly one round, the fifth, reaches 5000; the check there only looks for a
                // captcha marker or a missing containString, not the full validity rules.
                if (waitedMs == 5000) {
                    if (!isValidContent(htmlContent, true)
                            || (!AppHelper.isBlank(containString) && !AppHelper.containsIgnoreCase(htmlContent, containString))) {
                        // Page still not usable: show the WebView and watch its requests
                        if (MyApplication.getApp().getCurrentActivity().findViewById(R.id.layoutInvisible) != null) {
                            // Hands the page to the user through loadWithInterceptor and waits on
                            // textLatch for success or for the waitTimeoutMs timeout.
                            MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> loadWithInterceptor(containString));
                            awaitTextSignal();
                            Thread.sleep(1000);
                            // The callback receives htmlContent as it stands after the interactive
                            // step.
                            MyApplication.getApp().getCurrentActivity().runOnUiThread(this::notifyCallback);
                            // Counts the extra second slept above, so only one more polling round
                            // follows.
                            waitedMs += 1000;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Restores the interrupt flag that sleep or the wait cleared, then signals and
                // leaves the loop.
                Thread.currentThread().interrupt();
                contentLatch.signal();
                break;
            }
        }
    }

    /**
     * Builds and runs a blocking OkHttp request for url, so it must not run on the UI thread; the
     * caller owns the returned Response and has to close it. Every header entry is added as a real
     * header, and a "Method" entry equal to POST also sets a multipart form body parsed from
     * value. For example, "a=1&b=x%20y" becomes parts a="1" and b="x y", and a bare "c" becomes
     * c="".
     */
    private Response buildRequest(Map<String, String> header, String value, OkHttpClient ok) throws Exception {
        // Build the request for the target URL
        Request.Builder builder = new Request.Builder().url(url);

        // Set the referer header
        if (!AppHelper.isBlank(referer)) {
            // Added only when non-blank, so a blank referer sends no Referer header.
            builder.addHeader("Referer", referer);
        }

        // Set the HTTP header
        builder.addHeader("Accept", AppHelper.ACCEPT_HEADER);
        builder.addHeader("Accept-Language", AppHelper.ACCEPT_ALL);
        // Uses the same per-URL agent as the WebView, so both request paths identify alike.
        builder.addHeader("User-Agent", AppHelper.getUserAgentFor(url));

        builder.addHeader("Upgrade-Insecure-Requests", "1");
        builder.addHeader("X-Requested-With", AppHelper.EMPTY_TEXT);

        // A null map sends the defaults only, as a GET.
        if (header != null) {

            for (String key : header.keySet()) {
                builder.addHeader(key, header.get(key));

                // The "Method" entry itself is also sent as a header by the line above.
                if ("Method".equalsIgnoreCase(key)
                        && "POST".equalsIgnoreCase(header.get(key))) {
                    // value must be non-null here, or split throws and the error reaches the
                    // caller's catch.
                    String[] params = value.split("&");
                    MultipartBody.Builder mbuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for (String p : params) {
                        // Only the first two pieces are used, so "k=v=w" posts k="v".
                        String[] keyValue = p.split("=");
                        if (keyValue.length > 1) {
                            mbuilder.addFormDataPart(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                        } else {
                            mbuilder.addFormDataPart(URLDecoder.decode(keyValue[0], "UTF-8"), "");
                        }
                    }
                    // When several keys match "Method" case-insensitively, each rebuilds the body
                    // and the last one set wins.
                    builder.post(mbuilder.build());
                }
            }
        }
        Request request = builder.build();

        // A supplied client takes priority; otherwise AppHelper creates one for this URL.
        OkHttpClient client = (ok == null) ? AppHelper.getInstance().createHttpClient(url) : ok;
        return client.newCall(request).execute();
    }

    /**
     * Hands the WebView to AppHelper, clears pending timeouts and quits the HandlerThread's
     * looper; later setupWebView calls build new ones.
     */
    public void releaseWebView() {
        try {
            AppHelper.getInstance().releaseWebView((MyWebView) webView);
            webView = null;
            if (handler != null) {
                // Removing every callback first keeps a stale timeout from signaling a latch once
                // the next call has started.
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quitSafely();
                handler = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads url in the WebView and waits for the first requested resource whose URL matches
     * pattern. That URL is fetched with a nested HtmlSource (this url as referer, the original
     * request headers), and its body text is turned into plain text. If nothing came back, cookies
     * for url are cleared and the whole call runs once more.
     */
    public Result getResult(String pattern) {
        try {
            // Clears earlier output so the blank check on result.url picks up the first match of
            // this call.
            htmlContent = "";
            result.url = "";
            MyApplication.getApp().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setupWebView();

                        ((MyWebView) webView).getSettings().setLoadsImagesAutomatically(true);
                        ((MyWebView) webView).setWebViewClient(
                                new MyWebViewClient() {
                                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                    @Override
                                    public WebResourceResponse shouldInterceptRequest(
                                            WebView view,
                                            WebResourceRequest request) {
                                        // This runs on a WebView background thread, and the nested
                                        // fetch below blocks that thread until it completes.
                                        String url = request.getUrl().toString();
                                        AppHelper.saveNothing("=== HtmlSource", "shouldInterceptRequest: " + url);
                                        if (AppHelper.containsAnyOf(url, pattern, ";")) {
                                            // Requests to the analytics host are never taken as a
                                            // match, even when they fit the pattern.
                                            if (!url.contains("google-analytics.com")) {
                                                if (AppHelper.isBlank(result.url)) {
                                                    result.url = url;
                                                    // loadPageContent wraps "document.body.innerText"
                                                    // through injectScript, so the nested result is the
                                                    // page's visible text.
                                                    result.html = new HtmlSource(url, HtmlSource.this.url).loadPageContent("", "document.body.innerText", "",
                                                            request.getRequestHeaders());
                                                    // Html.fromHtml decodes entities and drops any
                                                    // markup left in the text.
                                                    result.html = Html.fromHtml(result.html).toString();
                                                }
                                                // Signals on every matching request, including ones
                                                // after the first.
                                                contentLatch.signal();
                                            }
                                        }
                                        return super.shouldInterceptRequest(view, request);
                                    }
                                });
                        // Same header set as the other loaders, with Referer only when one is
                        // known.
                        HashMap<String, String> header = new HashMap<>();
                        if (!AppHelper.isBlank(referer)) {
                            header.put("Referer", referer);
                        }
                        header.put("X-Requested-With", AppHelper.EMPTY_TEXT);
                        header.put("Upgrade-Insecure-Requests", "1");
                        // Skips the load if a release has already run before this posted block.
                        if (webView != null) {
                            ((MyWebView) webView).loadUrl(url, header);
                        }
                        // contentTimeout signals contentLatch after waitTimeoutMs if no request
                        // ever matches.
                        handler.postDelayed(contentTimeout, waitTimeoutMs); // 90s
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Wait for webview completed
            contentLatch.awaitSignal();
            AppHelper.saveNothing("=== HtmlSource", "Finish waitProducer");
            if (handler != null) {
                handler.removeCallbacks(contentTimeout);
            }
            if (handler != null) {
                handler.removeCallbacks(progressTimeout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The WebView is released before any retry, so the recursive call builds a new one.
            if (!persistent) {
                releaseWebView();
            }
        }
        // At most one retry, because retried is set before recursing; cookies are cleared first so
        // the site can issue new ones.
        if (AppHelper.isBlank(result.html) && !retried) {
            AppHelper.clearCookiesFor(url);
            result.url = "";
            result.html = "";
            retried = true;
            return getResult(pattern);
        }
        return result;
    }

    /**
     * Loads url and waits until a callback sees a URL matching pattern and not matching excludes.
     * type picks which callbacks count: 0 all, 1 shouldOverrideUrlLoading, 2
     * shouldInterceptRequest, 3 onPageStarted and onPageFinished. A non-blank returnPattern is
     * loaded once the first page reaches 99% progress or firstTimeoutMs passes, and only later
     * URLs count. A captcha shows the dialog and repeats the call; otherwise waitForContent polls
     * the HTML.
     */
    public Result loadAndWait(String pattern, String returnPattern, String containString, Map<String, String> header,
            int type, String excludes) {
        try {
            htmlContent = "";
            result.url = "";
            // Without this reset, a reused instance would accept matches before returnPattern has
            // loaded.
            loadStarted = false; // reset for reuse
            MyApplication.getApp().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupWebView();

                    ((MyWebView) webView).getSettings().setLoadsImagesAutomatically(true);
                    ((MyWebView) webView).setWebViewClient(
                            new MyWebViewClient() {
                                @Override
                                public WebResourceResponse shouldInterceptRequest(
                                        WebView view,
                                        String url) {
                                    // Matching rule shared by the callbacks below, differing only
                                    // in the type values each one accepts.
                                    if ((AppHelper.isBlank(returnPattern) || loadStarted) && (type == 0 || type == 2 // shouldInterceptRequest
                                    ) && AppHelper.containsAnyOf(url, pattern, ";") && !AppHelper.containsAnyOf(url, excludes, ";") && !url
                                            .contains("google-analytics.com")) {
                                        if (AppHelper.isBlank(result.url)) {
                                            result.url = url;
                                        }
                                        // Cookies are synced on each match so the OkHttp path can
                                        // use what the WebView received.
                                        AppHelper.syncCookiesFromWebView(
                                                AppHelper.isBlank(HtmlSource.this.referer) ? HtmlSource.this.url : HtmlSource.this.referer);
                                        AppHelper.saveNothing("=== HtmlSource", "==> shouldInterceptRequest: " + url);
                                        contentLatch.signal();
                                    }
                                    return super.shouldInterceptRequest(view, url);
                                }

                                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                @Override
                                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                                    // Same matching as the string overload above, for the
                                    // request-object callback.
                                    String url = request.getUrl().toString();
                                    AppHelper.saveNothing("=== HtmlSource", "shouldInterceptRequest: " + url);
                                    if ((AppHelper.isBlank(returnPattern) || loadStarted) && (type == 0 || type == 2 // shouldInterceptRequest
                                    ) && AppHelper.containsAnyOf(url, pattern, ";") && !AppHelper.containsAnyOf(url, excludes, ";") && !url
                                            .contains("google-analytics.com")) {
                                        if (AppHelper.isBlank(result.url)) {
                                            result.url = url;
                                        }
                                        AppHelper.syncCookiesFromWebView(
                                                AppHelper.isBlank(HtmlSource.this.referer) ? HtmlSource.this.url : HtmlSource.this.referer);
                                        AppHelper.saveNothing("=== HtmlSource", "==> shouldInterceptRequest: " + url);
                                        // Signals the worker waiting in loadAndWait.
                                        contentLatch.signal();
                                    }
                                    try {
                                        // Tries to change the intercepted request's header map;
                                        // any exception from changing it is caught and logged.
                                        request.getRequestHeaders().put("X-Requested-With", "");
                                        request.getRequestHeaders().put("Referer", request.getUrl().toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Loading goes ahead as usual whether or not the headers above
                                    // were changed.
                                    return super.shouldInterceptRequest(view, request);
                                }

                                @Override
                                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    // Navigation counterpart of the interception rule, accepted
                                    // for types 0 and 1.
                                    String url = request.getUrl().toString();
                                    AppHelper.saveNothing("=== HtmlSource", "shouldOverrideUrlLoading: " + url);
                                    if ((AppHelper.isBlank(returnPattern) || loadStarted) && (type == 0 || type == 1 // shouldOverrideUrlLoading
                                    ) && AppHelper.containsAnyOf(url, pattern, ";") && !AppHelper.containsAnyOf(url, excludes, ";") && !url
                                            .contains("google-analytics.com")) {
                                        if (AppHelper.isBlank(result.url)) {
                                            result.url = url;
                                        }
                                        AppHelper.saveNothing("=== HtmlSource", "==> shouldOverrideUrlLoading: " + url);
                                        contentLatch.signal();
                                    }
                                    // While the captcha dialog is shown, a navigation to the
                                    // site's base URL is taken to mean the challenge was passed:
                                    // cookies are synced, the dialog is closed and textLatch wakes
                                    // the worker.
                                    if (((MyWebView) webView).getVisibility() == View.VISIBLE && dialog != null && AppHelper.containsIgnoreCase(url,
                                            AppHelper.extractBaseUrl(HtmlSource.this.url, ""))) {
                                        AppHelper.syncCookiesFromWebView(AppHelper.isBlank(HtmlSource.this.referer) ? HtmlSource.this.url : HtmlSource.this.referer);
                                        MyApplication.getApp().getCurrentActivity().runOnUiThread(
                                                () -> {
                                                    ((MyWebView) webView).setVisibility(View.INVISIBLE);
                                                    dialog.dismiss();
                                                    dialog = null;
                                                    textLatch.signal();
                                                });
                                        // True cancels this navigation in the WebView, since
                                        // loadAndWait starts a new load after the dialog closes.
                                        return true;
                                    }
                                    // Any other URL loads normally.
                                    return false;
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Older string overload with the same matching and dialog
                                    // handling as the request version above.
                                    if ((AppHelper.isBlank(returnPattern) || loadStarted) && (type == 0 || type == 1 // shouldOverrideUrlLoading
                                    ) && AppHelper.containsAnyOf(url, pattern, ";") && !AppHelper.containsAnyOf(url, excludes, ";") && !url
                                            .contains("google-analytics.com")) {
                                        if (AppHelper.isBlank(result.url)) {
                                            result.url = url;
                                        }
                                        AppHelper.saveNothing("=== HtmlSource", "==> shouldOverrideUrlLoading: " + url);
                                        contentLatch.signal();
                                    }
                                    if (((MyWebView) webView).getVisibility() == View.VISIBLE && dialog != null && AppHelper.containsIgnoreCase(url,
                                            AppHelper.extractBaseUrl(HtmlSource.this.url, ""))) {
                                        AppHelper.syncCookiesFromWebView(AppHelper.isBlank(HtmlSource.this.referer) ? HtmlSource.this.url : HtmlSource.this.referer);
                                        MyApplication.getApp().getCurrentActivity().runOnUiThread(
                                                () -> {
                                                    ((MyWebView) webView).setVisibility(View.INVISIBLE);
                                                    dialog.dismiss();
                                                    dialog = null;
                                                    textLatch.signal();
                                                });
                                        // Cancels the navigation as the request overload does.
                                        return true;
                                    }
                                    return false;
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    // Accepted for types 0 and 3, the same values as
                                    // onPageFinished.
                                    if ((AppHelper.isBlank(returnPattern) || loadStarted) && (type == 0 || type == 3 // onPageFinished
                                    ) && AppHelper.containsAnyOf(url, pattern, ";") && !AppHelper.containsAnyOf(url, excludes, ";") && !url
                                            .contains("google-analytics.com")) {
                                        if (AppHelper.isBlank(result.url)) {
                                            result.url = url;
                                        }

                                        AppHelper.saveNothing("=== HtmlSource", "==> onPageStarted: " + url);
                                        // For type 3, onPageStarted alone can end the wait before
                                        // the page has loaded.
                                        contentLatch.signal();
                                    }
                                }

                                // After the match check, every finished page pushes its outerHTML
                                // to setDataCheck so a captcha page wakes the worker.
                                @Override
                                public void onPageFinished(WebView view, final String url) {
                                    if ((AppHelper.isBlank(returnPattern) || loadStarted) && (type == 0 || type == 3 // onPageFinished
                                    ) && AppHelper.containsAnyOf(url, pattern, ";") && !AppHelper.containsAnyOf(url, excludes, ";") && !url
                                            .contains("google-analytics.com")) {
                                        if (AppHelper.isBlank(result.url)) {
                                            result.url = url;
                                        }
                                        AppHelper.saveNothing("=== HtmlSource", "==> onPageFinished: " + url);
                                        contentLatch.signal();
                                    }
                                    // Sync cookies from the WebView
                                    AppHelper.syncCookiesFromWebView(AppHelper.isBlank(HtmlSource.this.referer) ? HtmlSource.this.url : HtmlSource.this.referer);
                                    // Get HTML Source
                                    if (webView != null) {
                                        ((MyWebView) webView).loadUrl("javascript:window.JSFunction.setDataCheck(document.getElementsByTagName('html')[0].outerHTML)");
                                    }
                                }
                            });
                    // Caller entries are added after the defaults, so they can override Referer
                    // and the other two headers.
                    HashMap<String, String> requestHeaders = new HashMap<String, String>();
                    if (!AppHelper.isBlank(referer)) {
                        requestHeaders.put("Referer", referer);
                    }
                    requestHeaders.put("X-Requested-With", AppHelper.EMPTY_TEXT);
                    requestHeaders.put("Upgrade-Insecure-Requests", "1");
                    if (header != null) {
                        requestHeaders.putAll(header);
                    }

                    // In returnPattern mode the first load only prepares the session; matching
                    // waits until returnPattern has been loaded.
                    if (!AppHelper.isBlank(returnPattern)) {
                        ((MyWebView) webView).setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onProgressChanged(WebView view, int newProgress) {

                                // Runs once: the chrome client is replaced right below, so later
                                // progress events do nothing.
                                if (timedOut || newProgress >= 99) {

                                    // Cleared so a later loadWithChrome on this instance does not
                                    // see a stale timeout.
                                    timedOut = false;
                                    if (handler != null) {
                                        handler.removeCallbacks(progressTimeout);
                                    }
                                    ((MyWebView) webView).setWebChromeClient(new WebChromeClient());
                                    ((MyWebView) webView).stopLoading();
                                    ((MyWebView) webView).loadUrl(returnPattern);
                                    // Set after the new load starts, so callbacks for that load
                                    // can match.
                                    loadStarted = true;

                                    AppHelper.saveNothing("=== HtmlSource", "Start loading: " + returnPattern);
                                }
                            }
                        });

                        // Unlike other uses, this post has no null check; setupWebView has just
                        // created the handler on this UI thread.
                        handler.postDelayed(progressTimeout, firstTimeoutMs); // 45s
                    } else {
                        // No second load is coming, so the first load's callbacks may match at
                        // once.
                        loadStarted = true;
                    }

                    // Load URL.
                    ((MyWebView) webView).loadUrl(url, requestHeaders);
                    // Caps the whole wait at waitTimeoutMs even when no URL ever matches.
                    handler.postDelayed(contentTimeout, waitTimeoutMs); // 90s
                }
            });

            // Woken by a pattern match, by setDataCheck on a captcha, or by contentTimeout.
            contentLatch.awaitSignal();
            AppHelper.saveNothing("=== HtmlSource", "Finish waitProducer");
            if (handler != null) {
                handler.removeCallbacks(contentTimeout);
            }
            if (handler != null) {
                handler.removeCallbacks(progressTimeout);
            }

            // checkContent holds the last pushed page; a captcha marker there means the user must
            // solve it before retrying.
            if (AppHelper.containsAnyOf(checkContent, AppHelper.CAPTCHA_PATH, ";")) {
                checkContent = "";
                // The dialog must be created on the UI thread; the worker then waits on textLatch.
                MyApplication.getApp().getCurrentActivity().runOnUiThread(this::showDialog);
                // textLatch is signaled by the Close button or by the base-URL navigation in
                // shouldOverrideUrlLoading.
                textLatch.awaitSignal();
                if (!persistent) {
                    releaseWebView();
                }
                // Each captcha round adds a nested call; its result replaces this one.
                result = loadAndWait(pattern, returnPattern, containString, header, type, excludes);
            } else {
                // Polls with fetchHtml until the page is valid or the time runs out; the matched
                // URL stays in result.url.
                waitForContent(containString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!persistent) {
                releaseWebView();
            }
            // Overrides what setDataCheck stored, so callers get the last HTML that fetchHtml or
            // the bridge produced.
            result.html = htmlContent;
        }
        return result;
    }

    /**
     * Prepares the instance for another URL: pending timeouts are removed and both latches are
     * replaced, because a latch already signaled would not block again. retried and result are
     * kept, and newUrl is not escaped.
     */
    public void reset(String newUrl, String newReferer) {
        this.url = newUrl;
        this.referer = newReferer;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        timedOut = false;
        // New latches for the next wait.
        contentLatch = new AppHelper.SignalLock(); // new latch
        textLatch = new AppHelper.SignalLock();
        waitedMs = 0;
    }

    /**
     * Returns the response body as a string, or "" on a 404 or on any exception. A redirect
     * response yields the body of the prior response, and the response is always closed before
     * returning.
     */
    public String fetchBody(Map<String, String> header, String value, OkHttpClient ok) {
        String responseValue = "";
        Response response = null;
        try {
            response = buildRequest(header, value, ok);
            if (response.code() != 404) {
                // A redirect reads the body of priorResponse instead of the current response.
                responseValue = response.isRedirect() ? response.priorResponse().body().string()
                        : response.body().string();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return responseValue;
    }

    /**
     * Returns the body as a stream the caller has to close; the response stays open only when a
     * stream was obtained. Errors are logged and give null.
     */
    public InputStream openStream(Map<String, String> header, String value, OkHttpClient ok) {
        InputStream stream = null;
        Response response = null;
        // the response stays open while the caller reads the returned stream
        boolean keepOpen = false;
        try {
            response = buildRequest(header, value, ok);
            stream = response.isRedirect() ? response.priorResponse().body().byteStream()
                    : response.body().byteStream();
            // Hands ownership of the open response to the caller through the stream.
            keepOpen = stream != null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the response here only when no stream was handed out.
            if (!keepOpen && response != null) {
                response.close();
            }
        }
        return stream;
    }

    /**
     * Tries the plain HTTP request first and, when loadIfNotValid is set and the result fails
     * isValidHtml, loads the page in the WebView instead.
     */
    public String getHtml(boolean loadIfNotValid) {
        htmlContent = fetchHtmlDefault();
        if (loadIfNotValid && !isValidHtml(htmlContent)) {
            htmlContent = getHtmlFromLoad();
        }
        return htmlContent;
    }

    /**
     * Chooses how to get the page source. With useHostRedirect or showRawHtml, the source is
     * fetched from AppHelper.VIEW_SOURCE_URL with url appended and the referer URL-encoded as a
     * parameter; a body under 100 characters or any error falls back to getHtmlDefault. Otherwise
     * useHostWeb picks the WebView and the default picks HTTP with WebView fallback.
     */
    public String fetchSource(boolean showRawHtml) {
        String html;
        if (AppHelper.useHostRedirect || showRawHtml) {
            try {
                // url is appended as is, not encoded, while referer is encoded below.
                String urlSource = AppHelper.VIEW_SOURCE_URL + url;
                if (!AppHelper.isBlank(referer)) {
                    urlSource += "&referer=" + URLEncoder.encode(referer, "UTF-8");
                }
                Request request = new Request.Builder().url(urlSource).addHeader("User-Agent",
                        AppHelper.getUserAgentFor(url)).build();
                Response response = new OkHttpClient.Builder().build().newCall(request).execute();
                html = response.isRedirect() ? response.priorResponse().body().string()
                        : response.body().string();
                // A very short body is treated as a failed lookup and sent to the catch-block
                // fallback.
                if (html.length() < 100) {
                    throw new Exception("Web host incorrect");
                }
            } catch (Exception e) {
                e.printStackTrace();
                html = getHtmlDefault();
            }
        } else {
            if (AppHelper.useHostWeb) {
                html = getHtmlFromLoad();
            } else {
                html = getHtmlDefault();
            }
        }
        return html;
    }

    /**
     * Loads url through loadWithChrome and waits until setData delivers the first outerHTML or the
     * page is a javascript: URL. A non-blank loadUrl is then run in the page as script, and
     * waitForContent polls until the HTML is valid. A non-blank script is then injected up to five
     * times, one second apart, until its result arrives through setData. Without a script, invalid
     * HTML with a per-URL agent different from the WebView default leads to one retry using the
     * default agent.
     */
    public String loadPageContent(String containString, String script, String loadUrl, Map<String, String> header) {
        try {
            MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> loadWithChrome(header));
            // Signaled by setData from the onPageFinished or onProgressChanged path, or
            // immediately for javascript: URLs.
            contentLatch.awaitSignal();
            // Only the progress timeout can be pending here, since loadWithChrome posts no content
            // timeout.
            if (handler != null) {
                handler.removeCallbacks(progressTimeout);
            }

            // run the given script in the page
            if (!AppHelper.isBlank(loadUrl)) {
                // Cleared so waitForContent judges only content produced after the script has run.
                htmlContent = "";
                MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> runScript(loadUrl));
            }
            // Wait and check result
            waitForContent(containString);

            // for javascript call setData with result passed
            if (!AppHelper.isBlank(script)) {
                // Cleared so the loop can tell when setData has delivered the script's result.
                htmlContent = "";
                // Stops at the first non-empty result or after five injections, about five seconds
                // in all.
                for (int i = 0; htmlContent.isEmpty() && i < 5; i++) {
                    MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> injectScript(script));
                    Thread.sleep(1000);
                }
            } else if (!isValidHtml(htmlContent) && !userAgent.equalsIgnoreCase(AppHelper.getUserAgentFor(url)) && !retried) {
                retried = true;
                // Stores the WebView's default agent for this URL, which setupWebView sets on the
                // next WebView.
                AppHelper.putUserAgent(url, userAgent);
                // Releases even a persistent WebView so the retry gets a new one set up with that
                // agent.
                releaseWebView();
                return loadPageContent(containString, script, loadUrl, header);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!persistent) {
                releaseWebView();
            }
        }
        // Holds the script result, or the page HTML when no script was given.
        return htmlContent;
    }

    /**
     * Must run on the UI thread. Two paths deliver the page HTML to setData: onPageFinished, or
     * progress reaching 99% (or a timeout noticed at a progress event). The progress path also
     * swaps in a plain client, so onPageFinished stops delivering.
     */
    private void loadWithChrome(Map<String, String> header) {
        setupWebView();
        ((MyWebView) webView).setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                try {
                    ((MyWebView) webView).setWebChromeClient(new WebChromeClient());
                    timedOut = false;
                    if (handler != null) {
                        handler.removeCallbacks(progressTimeout);
                    }
                    // Cookies are synced before the page script reads the DOM, as elsewhere in
                    // this file.
                    AppHelper.syncCookiesFromWebView(AppHelper.isBlank(referer) ? HtmlSource.this.url : referer); // make sure cookies are synced before executing JS
                    ((MyWebView) webView).loadUrl("javascript:window.JSFunction.setData(document.getElementsByTagName('html')[0].outerHTML)");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        ((MyWebView) webView).setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // timedOut is raised by progressTimeout after firstTimeoutMs; it is only seen
                    // when another progress event arrives.
                    if (timedOut || newProgress >= 99) {
                        ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
                        timedOut = false;
                        if (handler != null) {
                            handler.removeCallbacks(progressTimeout);
                        }
                        ((MyWebView) webView).setWebChromeClient(new WebChromeClient());
                        AppHelper.syncCookiesFromWebView(AppHelper.isBlank(referer) ? HtmlSource.this.url : referer); // make sure cookies are synced before executing JS
                        ((MyWebView) webView).loadUrl("javascript:window.JSFunction.setData(document.getElementsByTagName('html')[0].outerHTML)");
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

            }
        });
        // Caller header entries are added last and override the defaults with the same name.
        HashMap<String, String> requestHeaders = new HashMap<>();
        if (!AppHelper.isBlank(referer)) {
            requestHeaders.put("Referer", referer);
        }

        requestHeaders.put("X-Requested-With", AppHelper.EMPTY_TEXT);
        requestHeaders.put("Upgrade-Insecure-Requests", "1");
        if (header != null) {
            requestHeaders.putAll(header);
        }
        ((MyWebView) webView).loadUrl(url, requestHeaders);
        // A javascript: URL starts no page load, so nothing would ever call setData; the latch is
        // signaled at once instead.
        if (!url.startsWith("javascript")) {
            if (handler != null) {
                // No contentTimeout is posted here, so the worker's wait ends only through setData
                // or this signal.
                handler.postDelayed(progressTimeout, firstTimeoutMs); // 45s
            }
        } else {
            contentLatch.signal();
        }
    }

    /**
     * Runs a JavaScript expression and reports its value through setData. An expression such as
     * "document.body.innerText" is wrapped as setData(...), while a script that already calls
     * setData runs as is.
     */
    private void injectScript(String script) {
        if (webView != null) {
            if (!script.contains("window.JSFunction.setData")) {
                ((MyWebView) webView).loadUrl("javascript:window.JSFunction.setData(" + script + ");");
            } else {
                ((MyWebView) webView).loadUrl("javascript:" + script);
            }
        }
    }

    /**
     * Loads url and, when the page finishes, restores a plain client, syncs cookies for pageSource
     * and signals contentLatch; no timeout is posted for this wait.
     */
    private void loadSourceUrl(final String pageSource) {
        setupWebView();
        ((MyWebView) webView).setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                ((MyWebView) webView).setWebViewClient(new MyWebViewClient());
                AppHelper.syncCookiesFromWebView(pageSource); // make sure cookies are synced before executing JS
                contentLatch.signal();

            }
        });
        // Same two fixed request headers as the other WebView loaders, without Referer.
        Map header = new HashMap();
        header.put("X-Requested-With", AppHelper.EMPTY_TEXT);
        header.put("Upgrade-Insecure-Requests", "1");
        ((MyWebView) webView).loadUrl(url, header);
    }

    /**
     * Plain HTTP GET with the default AppHelper client; it returns "" on a 404 or an error.
     */
    public String fetchHtmlDefault() {
        return fetchBodyWithClient(null);
    }

    /**
     * An empty header map and body make buildRequest send a GET.
     */
    public String fetchBodyWithClient(OkHttpClient okHttpClient) {
        return fetchBody(new HashMap<>(), "", okHttpClient);
    }

    /**
     * GET as a stream with the default client; the caller closes the stream.
     */
    public InputStream openDefaultStream() {
        return openStreamWithHeaders(new HashMap<>(), "");
    }

    /**
     * A "Method"=POST entry in header sends value as a form body.
     */
    public InputStream openStreamWithHeaders(Map<String, String> header, String value) {
        return openStream(header, value, null);
    }

    /**
     * GET as a stream through the given client.
     */
    public InputStream openStreamWithClient(OkHttpClient okHttpClient) {
        return openStream(new HashMap<>(), "", okHttpClient);
    }

    /**
     * Matches in any callback type, with no second load, no content check and no excludes.
     */
    public Result loadContent(String pattern) {
        return loadAndWait(pattern, "", "", null, 0, "");
    }

    /**
     * Only shouldOverrideUrlLoading counts as a match; it returns the matched URL, not page
     * content.
     */
    public String getTextWithScript(String pattern, String returnPattern) {
        return loadAndWait(pattern, returnPattern, "", null, 1, "").url;
    }

    /**
     * HTTP first, with a WebView fallback when the result is not valid.
     */
    public String getHtmlDefault() {
        return getHtml(true);
    }

    /**
     * Goes through the host or WebView settings, with no forced raw view.
     */
    public String fetchSourceDefault() {
        return fetchSource(false);
    }

    /**
     * Parses the HTTP-first result with the WebView fallback.
     */
    public Document getDocumentDefault() {
        return getDocumentFromHtml(true);
    }

    /**
     * Parses whatever fetchSource returns under the current AppHelper settings.
     */
    public Document getDocumentFromFetch() {
        return Jsoup.parse(fetchSourceDefault());
    }

    /**
     * Jsoup parses even an empty string into an empty document.
     */
    public Document getDocumentFromHtml(boolean loadIfNotValid) {
        return Jsoup.parse(getHtml(loadIfNotValid));
    }

    /**
     * showRawHtml forces the VIEW_SOURCE_URL path.
     */
    public Document getDocumentFromSource(boolean showRawHtml) {
        return Jsoup.parse(fetchSource(showRawHtml));
    }

    /**
     * Parses the page as rendered by the WebView.
     */
    public Document getDocumentFromLoad() {
        return Jsoup.parse(getHtmlFromLoad());
    }

    /**
     * Waits until the rendered HTML contains containString before parsing.
     */
    public Document getDocumentForScript(String containString) {
        return Jsoup.parse(getHtmlForScript(containString));
    }

    /**
     * WebView load with no containString and no scripts.
     */
    public String getHtmlFromLoad() {
        return getHtmlForScript("");
    }

    /**
     * An empty script means loadPageContent returns the page HTML.
     */
    public String getHtmlForScript(String containString) {
        return loadPageContentDefault(containString, "", null);
    }

    /**
     * loadUrl is run as a javascript: script in the page before polling starts.
     */
    public String loadPageContentDefault(String containString, String script, String loadUrl) {
        return loadPageContent(containString, script, loadUrl, null);
    }

    /**
     * An empty referer makes cookie syncing fall back to url.
     */
    public void resetUrl(String newUrl) {
        reset(newUrl, "");
    }

    /**
     * The argument is used as the URL pattern for matching, and the matched URL is returned.
     */
    public String getTextFromPage(String containString) {
        return getTextWithScriptAndUrl(containString, "");
    }

    /**
     * Matches in any callback type after returnPattern loads, and returns the matched URL.
     */
    public String getTextWithScriptAndUrl(String pattern, String returnPattern) {
        return loadAndWait(pattern, returnPattern, "", null, 0, "").url;
    }

    /**
     * Loads url, then picks a collector script from MangaChineseSource.findSiteIndex of the base
     * URL (indexes 1, 3 and 4). The script builds one string of image paths, each followed by ';',
     * and sends it through setData2. For a page with images p1 and p2 the result is "p1;p2;". For
     * other indexes no script runs and the current htmlContent is returned.
     */
    public String getPageImages() {
        String script = "";
        try {
            String urlSource = AppHelper.extractBaseUrl(url, "");

            // The base URL is handed to loadSourceUrl only as the cookie-sync target; the page
            // loaded is still url.
            MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> loadSourceUrl(urlSource));
            // Has no timeout, so it waits until the page's onPageFinished.
            contentLatch.awaitSignal();

            // Each branch relies on globals the loaded page defines for that site index.
            if (MangaChineseSource.findSiteIndex(urlSource) == 1) {
                script = "javascript:var listImage = ''; " + "for (var i = 1; i <= document.getElementById(\"pageSelect\").length; i++) "
                        + "{ SMH.utils.goPage(i); listImage += pVars.curFile + ';'; } ";
                // setData2 signals textLatch, which awaitTextSignal waits on below.
                script += "window.JSFunction.setData2(listImage);";
            } else if (MangaChineseSource.findSiteIndex(urlSource) == 3) {
                script = "javascript:var listImage = ''; " + "for (var i = 0; i < picArry.length; i++) "
                        + "{ listImage += img_prefix + picArry[i] + ';'; } ";
                script += "window.JSFunction.setData2(listImage);";
            } else if (MangaChineseSource.findSiteIndex(urlSource) == 4) {
                script = "javascript:var listImage = ''; " + "for (var i = 0; i < arr_pages.length; i++) "
                        + "{ listImage += img_prefix + arr_pages[i] + ';'; } ";
                script += "window.JSFunction.setData2(listImage);";
            }

            if (!script.isEmpty()) {
                final String js = script;
                // Run the script that collects the image list
                MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> loadUrlRaw(js));

                // Ends after the setData2 result, or after waitTimeoutMs with htmlContent
                // unchanged.
                awaitTextSignal();
                if (handler != null) {
                    handler.removeCallbacks(progressTimeout);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!persistent) {
                releaseWebView();
            }
        }

        return htmlContent;
    }

    /**
     * Loads url, then its view-source: page, and polls the page text into checkContent up to ten
     * times, 500 ms apart, until isFullPage accepts it. The returned text drops anything before
     * the first "<!DOCTYPE" as long as it holds no '>'.
     */
    public String getCheckedHtml() {
        try {
            MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> loadViewSource());
            // Released after the first normal load finishes or after the 5000 ms content timeout
            // from loadViewSource.
            contentLatch.awaitSignal();
            if (handler != null) {
                handler.removeCallbacks(contentTimeout);
            }
            // switch to the view-source page if not already there
            MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> loadViewSourceIfNeeded());

            // Counts polling attempts; ten rounds of 500 ms give about five seconds.
            int offline = 0;
            while (!isFullPage(checkContent) && offline < 10) {
                Thread.sleep(500);
                // Each round asks again for the body text; the answer reaches checkContent
                // asynchronously through setCheckHtml.
                MyApplication.getApp().getCurrentActivity().runOnUiThread(() -> extractBodyText());
                offline++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!persistent) {
                releaseWebView();
            }
        }
        // Removes leftovers such as the leading JSON quote from evaluateJavascript: "\"  <!DOCTYPE
        // html>..." becomes "<!DOCTYPE html>...".
        return checkContent.replaceFirst("[^>]*<!DOCTYPE", "<!DOCTYPE");
    }

    /**
     * Covers the timeout case, where loadViewSource never reached its onPageFinished; the
     * "ViewSource" tag marks that the view-source load was already started.
     */
    private void loadViewSourceIfNeeded() {
        if (((MyWebView) webView).getTag() == null || !((MyWebView) webView).getTag().toString().equalsIgnoreCase("ViewSource")) {
            Map header2 = new HashMap();
            header2.put("X-Requested-With", AppHelper.EMPTY_TEXT);
            header2.put("Upgrade-Insecure-Requests", "1");
            ((MyWebView) webView).loadUrl("view-source:"
                    + url, header2);
            ((MyWebView) webView).setTag("ViewSource");
        }
    }

    // --- Timeout constants ---
    long firstTimeoutMs = 1000L * 45; // default 45 seconds
    /**
     * Cap on contentLatch waits in getResult and loadAndWait and on awaitTextSignal;
     * firstTimeoutMs above delays the progress fallback.
     */
    long waitTimeoutMs = 1000L * 90; // default 90 seconds

    // --- Timeout runnables ---
    Runnable progressTimeout = this::onProgressTimeout;

    /**
     * Posted with handler.postDelayed and removed once the worker wakes, so it fires only when
     * nothing else signaled.
     */
    Runnable contentTimeout = this::releaseContentLatch;
}
