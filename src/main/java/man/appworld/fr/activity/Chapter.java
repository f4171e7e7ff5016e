/*
 * Shows the pages of one chapter as generated HTML in a WebView, in one of three read modes kept
 * in the settings: top to bottom (0), left to right (1) or right to left (any other value).
 * loadChapter takes the chapter at chapterIndex, marks it read and either renders the stored page
 * list at once or, when one page or none survive its checks, fetches the list on a single
 * background thread through PageLoader, which stores it and hands it back on the UI thread. The
 * page scripts call JsBridge, registered as AndroidFunction, to change chapter, move the page seek
 * bar and toggle the bars. Handler runnables hide the bars after a delay, drive auto scroll and
 * put back the saved scroll position after each load. The scroll position and read flag are saved
 * to MangaJsonStore whenever a chapter is left and in onPause.
 */
package man.appworld.fr.activity;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.channguyen.rsv.RangeSliderView;
import man.appworld.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.HtmlSource;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.fr.adapter.DetailAdap;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.MangaJsonStore;
import app.core.MangaSiteScraper;
import app.core.TextDrawableFactory;
import app.core.TouchFeedbackListener;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;

/**
 * The chapter reader (after es/activity/Chapter): shows the pages of the chapter DetailAdap opened
 * (extras "iPosChapter" and "MangaName", manga in AppHelper.currentManga) in a WebView, vertical,
 * horizontal or right to left, and moves to the next and previous chapter. Pages come from the
 * stored chapter or MangaSiteScraper.fetchPageImages.
 */
public class Chapter extends Activity {
    /**
     * initViews fills these view fields, and onCreate calls it before loadChapter, so every method
     * that touches them runs after they are set.
     */
    private LinearLayout topBar;
    private MyWebView webView;
    private ProgressBar loadingBar;
    /**
     * Read once when the activity object is built; it can be null, in which case onCreate falls
     * back to restoreState and then to loading the manga by the "MangaName" extra.
     */
    private MangaInfo currentManga = AppHelper.currentManga;
    /**
     * The page list of the current chapter. loadChapter points it at the imageList of a MangaInfo
     * loaded from the store, and onPagesLoaded refills that same list in place instead of swapping
     * it.
     */
    private List<MangaInfo.ImageInfo> pages;
    private TextView pageCountText;
    private SeekBar pageSeekBar;
    private Button chapterTitleButton;
    private ImageButton modeButton;
    private ImageButton autoButton;
    private ImageButton refreshButton;
    private ImageButton gotoTopButton;
    private ImageButton lockButton;
    private ImageButton pageNumberButton;

    /**
     * Raised by goNextChapter and onChapterSelected before a chapter loads, and handed to
     * AdManager.showAd in loadChapter.
     */
    private int loadCount = 0;
    /**
     * Delay in milliseconds before hideBarsRunnable hides the bars; 10000 is 10 seconds.
     */
    private int autoDelay = 10000;

    /**
     * Created with the activity on the main thread, so its runnables run on the UI thread. It
     * carries hideBarsRunnable and autoScrollRunnable, and onStop clears both together.
     */
    private Handler handler = new Handler();
    /**
     * Set to true by showBars and to false by hideBars, each only once its animations have started
     * without an exception.
     */
    private boolean toolbarVisible = true;
    /**
     * Index into currentManga.chapterList. goNextChapter moves to index - 1 and goPreviousChapter
     * to index + 1, so index 0 is the newest chapter and the last index the oldest.
     */
    private int chapterIndex = 0;
    /**
     * The first onPageFinished after the client is installed is ignored; that load is the blank
     * page from initViews, so auto scroll and position restoring start only with a real chapter
     * page.
     */
    private boolean skipFirstLoad = false;
    /**
     * This slider holds the auto scroll speed, not a chapter: its index is zero based and
     * onSlideChanged turns index i into a speed of i + 1.
     */
    private RangeSliderView chapterSlider;
    private ImageButton backButton;
    /**
     * Posted autoDelay after the bars are shown or a control is used; it does nothing if the bars
     * are already hidden.
     */
    private Runnable hideBarsRunnable = () -> hideBarsIfShown();
    /**
     * Pixels moved per auto scroll tick, always the stored speed plus one, so at least 1.
     */
    private int autoSpeed = 1;
    /**
     * Moves the WebView down autoSpeed pixels every 10 ms; at speed 3 that is about 300 pixels a
     * second. It always posts itself again, so only handler.removeCallbacks or onStop stops it,
     * and each start first removes any pending copy so two loops never add their speeds.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can still fire after the view is gone, so a null view only skips the
            // scroll while the loop keeps going.
            if (webView != null) {
                webView.scrollBy(0, autoSpeed);
            }
            handler.postDelayed(this, 10);
        }
    };

    /**
     * A single thread, so PageLoader fetches run one at a time in the order they were queued;
     * onDestroy shuts it down.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Rebuilt by loadChapter from the manga link and used by shouldInterceptRequest to fetch
     * intercepted requests.
     */
    private OkHttpClient httpClient;

    /**
     * Builds the left to right reader: a single table row with one cell per page, a previous
     * chapter button at the left end and a next chapter button at the right end. The same "GUIDE"
     * flag in the "MangaFrenchInfo" preferences is shared with loadPagesHtmlRtl, so the guide
     * panel appears once for whichever paged mode is opened first.
     */
    private void loadPagesHtmlHorizontal() {
        SharedPreferences rootPrefs = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        boolean seenGuide = rootPrefs.getBoolean("GUIDE", false);
        if (!seenGuide) {
            showGuide();
            rootPrefs.edit().putBoolean("GUIDE", true).apply();
        }
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        // Loads the lozad lazy loading library; if it fails to load, the onerror handler writes a
        // second script tag for another copy, because the observer code at the end of the page
        // needs the lozad function.
        html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://lozad-mirror.example/lozad.min.js><\\/script>')\"></script>\n";
        html += "<style>\n";
        html += " .image {\n";
        html += "    position: relative;\n";
        html += "    width: 100vw;\n";
        html += " }\n";
        html += " h6 {\n";
        html += "    position: absolute;\n";
        html += "    bottom: -15px;\n";
        html += "    right: 5px;\n";
        html += "    padding: 3px;\n";
        html += "    background-color:#F5DEB3;\n";
        html += "    color:#8B5F65;\n";
        html += " }\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        html += " table {\n";
        html += "    border: none;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        // Cells never wrap and are a full viewport high, so the pages stay on one row and each is
        // centred vertically.
        html += " td {\n";
        html += "    valign: middle;\n";
        html += "    white-space: nowrap;\n";
        html += "    height: 100vh;\n";
        html += " }\n";
        // The loading gif shows behind an image until it arrives, and the minimum size keeps an
        // unloaded image large enough to be seen and observed; each img resets its own min-height
        // to 0 in onload.
        html += " img {\n";
        html += "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n";
        html += "    background-size: contain;\n";
        html += "    min-width: 200px;\n";
        html += "    min-height: 150px;\n";
        html += "    margin-right: 5px;\n";
        html += "    border: none;\n";
        html += "    max-width: 100vw;\n";
        html += "    max-height: 100vh;\n";
        html += " }\n";
        html += " button {\n";
        html += "    background-color: #808080;\n";
        html += "    height: 100%;\n";
        html += "    width: 100%;\n";
        html += "    border: none;\n";
        html += "    border-radius: 4px;\n";
        html += "    font-size:26sp;\n";
        html += "    color: #FFFFFF;\n";
        html += " }\n";
        html += "</style>\n";
        html += "<script type=\"text/javascript\">\n";
        html += "    function previousChap() {\n";
        html += "        window.AndroidFunction.previousChapter();\n";
        html += "    }\n";
        html += "    function nextChap() {\n";
        html += "        window.AndroidFunction.nextChapter();\n";
        html += "    }\n";
        // A tap in the right third jumps to the first cell that starts more than 10 px right of
        // the current scroll, and a tap in the left third jumps one cell back, or two when the
        // view sits between cells; a middle tap, or no cell to the right, shows the toolbar. For
        // example with cells at 0, 400 and 800 and scrollLeft 400, the first cell past 410 is at
        // 800: a right tap scrolls to 800, while a left tap checks 390 >= 400, fails and scrolls
        // to the cell at 0.
        html += "    function showTool() {\n";
        html += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        html += "        var imgs = document.getElementsByTagName('td');\n";
        html += "        for (var i = 0; i < imgs.length; i++) {\n";
        html += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        html += "                if (event.clientX > width*2/3) {\n";
        html += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        html += "                    return;\n";
        html += "                } else if (event.clientX < width/3) {\n";
        html += "                    if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        html += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        html += "                    } else {\n";
        html += "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        html += "                    }\n";
        html += "                    return;\n";
        html += "                }\n";
        html += "            }\n";
        html += "        }\n";
        html += "        window.AndroidFunction.showToolbar();\n";
        html += "    }\n";
        html += "    function showBottom() {\n";
        html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        html += "    }\n";
        // An element counts as on screen once its bottom edge is below one fifth of the window
        // height and its right edge past one fifth of the width, so a page that is mostly scrolled
        // off no longer counts.
        html += "    function isElementInViewport (el) {\n";
        html += "        var rect = el.getBoundingClientRect();\n";
        html += "        return (\n";
        html += "            rect.bottom > (window.innerHeight/5) &&\n";
        html += "            rect.right > (window.innerWidth/5)\n";
        html += "        );\n";
        html += "    }\n";
        // Reports the first page that counts as on screen, one based, to setProgressPage, which
        // moves the seek bar to it.
        html += "    function scrollPage() {\n";
        html += "        var arrNode = document.getElementsByClassName('image');\n";
        html += "        for(var i = 0; i < arrNode.length; i++) {\n";
        html += "            if (isElementInViewport(arrNode[i])) {\n";
        html += "                window.AndroidFunction.setProgressPage(i+1);\n";
        html += "                break;\n";
        html += "            }\n";
        html += "        }\n";
        html += "    }\n";
        // The position is reported on every scroll and once more when the DOM and the page finish
        // loading, so the seek bar is right before the first scroll; attachEvent is the fallback
        // for engines without addEventListener.
        html += " if (window.addEventListener) {\n";
        html += "    window.addEventListener('scroll', scrollPage, false);\n";
        html += "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        html += "    window.addEventListener('load', scrollPage, false);\n";
        html += " } else if (window.attachEvent) {\n";
        html += "    window.attachEvent('onScroll', scrollPage, false);\n";
        html += "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        html += "    window.attachEvent('onLoad', scrollPage, false);\n";
        html += " }\n";
        html += "</script>\n";
        html += "</head>\n";
        // Any tap on the page runs showTool, and on load showBottom makes the next chapter button
        // visible.
        html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        html += "<table><tr>\n";
        // A higher index exists only when there is an older chapter, so the previous button is
        // left out on the oldest chapter.
        if (chapterIndex < currentManga.chapterList.size() - 1) {
            html += "<td style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }
        // The counter is one based, so the ids run img-1 to img-N and match the seek bar values
        // that onStopTrackingTouch turns into ids.
        int i = 0;
        for (MangaInfo.ImageInfo page : pages) {
            i++;
            String imageUrl = AppHelper.escapeUrlChars(page.link);
            String localPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
            if (localPath != null) {
                imageUrl = "file:///" + localPath;
            }
            // The URL is HTML-encoded because it goes inside a double quoted attribute.
            imageUrl = TextUtils.htmlEncode(imageUrl);
            html += "<td>\n";
            html += "<div class='image'>\n";
            // Local files load at once through src; remote images keep the URL in data-src with
            // the lozad class, so they load only as they come near the viewport.
            if (localPath != null) {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + i + "' src=\"" + imageUrl + "\">\n";
            } else {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + i + "' class='lozad' data-src=\"" + imageUrl + "\">\n";
            }
            // The label is always written and only hidden with display:none when page numbers are
            // off, so pageNumber() can switch them by class without rebuilding the page. Numbers
            // below ten get a leading zero: page 7 shows "07" and page 12 shows "12".
            Boolean showPageNumber = AppHelper.getInstance().isPageNumberEnabled(Chapter.this);
            if (showPageNumber) {
                html += "<h6 class='pageNumber'>" + ((i > 9) ? i : "0" + i) + "</h6>\n";
            } else {
                html += "<h6 class='pageNumber' style='display:none'>" + ((i > 9) ? i : "0" + i) + "</h6>\n";
            }
            html += "</div>\n";
            html += "</td>\n";
        }
        // Index 0 is the newest chapter, so no next chapter button is written for it.
        if (chapterIndex > 0) {
            html += "<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        html += "</tr></table>\n";
        html += "<script type=\"text/javascript\">\n";
        // With no saved position (posX and posY both 0) the page scrolls to its start after 100
        // ms; a saved position is put back instead by restorePositionRunnable after
        // onPageFinished.
        if (currentManga.chapterList.get(chapterIndex).posX == 0 && currentManga.chapterList.get(chapterIndex).posY == 0) {
            html += " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n";
        }
        html += "</script>\n";
        html += "<script>\n";
        // The root margin order is top, right, bottom, left, so images start loading when they are
        // within 500 px below or to the left of the viewport.
        html += "const observer = lozad('.lozad', {\n";
        html += "    rootMargin: '0px 0px 500px 500px'\n";
        html += "});\n";
        html += "observer.observe();\n";
        html += "</script>\n";
        html += "<br><br><br></body></html>";
        Boolean useHttps = currentManga.link.contains("https://");
        currentManga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(currentManga.chapterList.get(chapterIndex).link, useHttps);
        html = AppHelper.toggleHttps(html, useHttps);
        // The chapter link is the base URL, so relative URLs and the page origin resolve against
        // it; the history URL is empty.
        webView.loadDataWithBaseURL(currentManga.chapterList.get(chapterIndex).link, html, "text/html", "UTF-8", "");
    }

    /**
     * Builds the right to left reader. It matches loadPagesHtmlHorizontal except that the cells
     * run from the last page to the first, the next chapter button sits at the left end and the
     * previous one at the right, and the start of the chapter is the right edge.
     */
    private void loadPagesHtmlRtl() {
        SharedPreferences rootPrefs = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        boolean seenGuide = rootPrefs.getBoolean("GUIDE", false);
        if (!seenGuide) {
            showGuide();
            rootPrefs.edit().putBoolean("GUIDE", true).apply();
        }
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://lozad-mirror.example/lozad.min.js><\\/script>')\"></script>\n";
        html += "<style>\n";
        html += " .image {\n";
        html += "    position: relative;\n";
        html += "    width: 100vw;\n";
        html += " }\n";
        html += " h6 {\n";
        html += "    position: absolute;\n";
        html += "    bottom: -15px;\n";
        html += "    right: 5px;\n";
        html += "    padding: 3px;\n";
        html += "    background-color:#F5DEB3;\n";
        html += "    color:#8B5F65;\n";
        html += " }\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        html += " table {\n";
        html += "    border: none;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        html += " td {\n";
        html += "    valign: middle;\n";
        html += "    white-space: nowrap;\n";
        html += "    height: 100vh;\n";
        html += " }\n";
        html += " img {\n";
        html += "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n";
        html += "    background-size: contain;\n";
        html += "    min-width: 200px;\n";
        html += "    min-height: 150px;\n";
        html += "    margin-right: 5px;\n";
        html += "    border: none;\n";
        html += "    max-width: 100vw;\n";
        html += "    max-height: 100vh;\n";
        html += " }\n";
        html += " button {\n";
        html += "    background-color: #808080;\n";
        html += "    height: 100%;\n";
        html += "    width: 100%;\n";
        html += "    border: none;\n";
        html += "    border-radius: 4px;\n";
        html += "    font-size:26sp;\n";
        html += "    color: #FFFFFF;\n";
        html += " }\n";
        html += "</style>\n";
        html += "<script type=\"text/javascript\">\n";
        html += "    function previousChap() {\n";
        html += "        window.AndroidFunction.previousChapter();\n";
        html += "    }\n";
        html += "    function nextChap() {\n";
        html += "        window.AndroidFunction.nextChapter();\n";
        html += "    }\n";
        html += "    function showTool() {\n";
        html += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        html += "        var imgs = document.getElementsByTagName('td');\n";
        html += "        for (var i = 0; i < imgs.length; i++) {\n";
        html += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        html += "                if (event.clientX > width*2/3) {\n";
        html += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        html += "                    return;\n";
        html += "                } else if (event.clientX < width/3) {\n";
        html += "                    if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        html += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        html += "                    } else {\n";
        html += "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        html += "                    }\n";
        html += "                    return;\n";
        html += "                }\n";
        html += "            }\n";
        html += "        }\n";
        html += "        window.AndroidFunction.showToolbar();\n";
        html += "    }\n";
        html += "    function isElementInViewport (el) {\n";
        html += "        var rect = el.getBoundingClientRect();\n";
        html += "        return (\n";
        html += "            rect.bottom > (window.innerHeight/5) &&\n";
        html += "            rect.right > (window.innerWidth/5)\n";
        html += "        );\n";
        html += "    }\n";
        html += "    function scrollPage() {\n";
        html += "        var arrNode = document.getElementsByClassName('image');\n";
        html += "        for(var i = 0; i < arrNode.length; i++) {\n";
        html += "            if (isElementInViewport(arrNode[i])) {\n";
        // Cells are in reverse order, so the cell at position i is page length - i: with 10 pages
        // the leftmost visible cell (i = 0) reports page 10.
        html += "                window.AndroidFunction.setProgressPage(arrNode.length-i);\n";
        html += "                break;\n";
        html += "            }\n";
        html += "        }\n";
        html += "    }\n";
        html += " if (window.addEventListener) {\n";
        html += "    window.addEventListener('scroll', scrollPage, false);\n";
        html += "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        html += "    window.addEventListener('load', scrollPage, false);\n";
        html += " } else if (window.attachEvent) {\n";
        html += "    window.attachEvent('onScroll', scrollPage, false);\n";
        html += "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        html += "    window.attachEvent('onLoad', scrollPage, false);\n";
        html += " }\n";
        html += "</script>\n";
        html += "</head>\n";
        html += "<body onClick=\"showTool()\">\n";
        html += "<table><tr>\n";
        // The next chapter lies at the left end in this mode, and exists only when the index is
        // above 0.
        if (chapterIndex > 0) {
            html += "<td style='width:8vw'><button type=\"button\" onClick=\"nextChap()\">&#8678;</button></td>\n";
        }
        // Walks the pages from the last down to the first, so page 1 ends up in the rightmost
        // cell.
        for (int i = pages.size() - 1; i >= 0; i--) {
            MangaInfo.ImageInfo page = pages.get(i);
            // Ids and page numbers count from 1, as in the other modes and the seek bar.
            int counter = i + 1;
            String imageUrl = AppHelper.escapeUrlChars(page.link);
            String localPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
            if (localPath != null) {
                imageUrl = "file:///" + localPath;
            }
            imageUrl = TextUtils.htmlEncode(imageUrl);
            html += "<td>\n";
            html += "<div class='image'>\n";
            if (localPath != null) {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + counter + "' src=\"" + imageUrl + "\">\n";
            } else {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + counter + "' class='lozad' data-src=\"" + imageUrl + "\">\n";
            }
            Boolean showPageNumber = AppHelper.getInstance().isPageNumberEnabled(Chapter.this);
            if (showPageNumber) {
                html += "<h6 class='pageNumber'>" + ((counter > 9) ? counter : "0" + counter) + "</h6>\n";
            } else {
                html += "<h6 class='pageNumber' style='display:none'>" + ((counter > 9) ? counter : "0" + counter) + "</h6>\n";
            }
            html += "</div>\n";
            html += "</td>\n";
        }
        // The previous chapter button at the right end carries the bottomChap id here.
        if (chapterIndex < currentManga.chapterList.size() - 1) {
            html += "<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"previousChap()\">&#8680;</button></td>\n";
        }
        html += "</tr></table>\n";
        html += "<script type=\"text/javascript\">\n";
        // With no saved position the page scrolls to its full width, the right edge, which is
        // where page 1 sits.
        if (currentManga.chapterList.get(chapterIndex).posX == 0 && currentManga.chapterList.get(chapterIndex).posY == 0) {
            html += " setTimeout(function () { window.scrollTo(document.body.scrollWidth, 0); }, 100);\n";
        }
        html += "</script>\n";
        html += "<script>\n";
        html += "const observer = lozad('.lozad', {\n";
        html += "    rootMargin: '0px 0px 500px 500px'\n";
        html += "});\n";
        html += "observer.observe();\n";
        html += "</script>\n";
        html += "<br><br><br></body></html>";
        Boolean useHttps = currentManga.link.contains("https://");
        currentManga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(currentManga.chapterList.get(chapterIndex).link, useHttps);
        html = AppHelper.toggleHttps(html, useHttps);
        webView.loadDataWithBaseURL(currentManga.chapterList.get(chapterIndex).link, html, "text/html", "UTF-8", "");
    }

    /**
     * Builds the top to bottom reader: the pages stacked in one column, with a previous chapter
     * button above them and a next chapter button below. No guide panel is shown in this mode.
     * Besides the Java auto scroll, the page scrolls by itself while a finger rests on it.
     */
    private void loadPagesHtmlVertical() {
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://lozad-mirror.example/lozad.min.js><\\/script>')\"></script>\n";
        html += "<style>\n";
        html += " .image {\n";
        html += "    position: relative;\n";
        html += " }\n";
        html += " h6 {\n";
        html += "    position: absolute;\n";
        html += "    bottom: -15px;\n";
        html += "    right: 5px;\n";
        html += "    padding: 3px;\n";
        html += "    background-color:#F5DEB3;\n";
        html += "    color:#8B5F65;\n";
        html += " }\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        html += " img {\n";
        html += "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n";
        html += "    background-size: contain;\n";
        html += "    min-width: 200px;\n";
        html += "    min-height: 150px;\n";
        html += "    display: block;\n";
        html += "    width: 100%;\n";
        html += "    margin-bottom: 1px;\n";
        html += "    border: none;\n";
        html += " }\n";
        html += " button {\n";
        html += "    background-color: #808080;\n";
        html += "    display: block;\n";
        html += "    width: 100%;\n";
        html += "    min-height: 8%;\n";
        html += "    border: none;\n";
        html += "    border-radius: 4px;\n";
        html += "    font-size:26sp;\n";
        html += "    color: #FFFFFF;\n";
        html += " }\n";
        html += "</style>\n";
        html += "<script type=\"text/javascript\">\n";
        html += " var timer = null;\n";
        html += " var interval = null;\n";
        html += "    function previousChap() {\n";
        html += "        window.AndroidFunction.previousChapter();\n";
        html += "    }\n";
        html += "    function nextChap() {\n";
        html += "        window.AndroidFunction.nextChapter();\n";
        html += "    }\n";
        html += "    function showTool() {\n";
        html += "        window.AndroidFunction.showToolbar();\n";
        html += "    }\n";
        html += "    function showBottom() {\n";
        html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        html += "    }\n";
        // Touching starts a 500 ms timer; if the finger stays without moving, the page then
        // scrolls 1 px every 10 ms, about 100 px a second, until the touch ends.
        html += "    function touchstart() {\n";
        html += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        html += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        html += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        html += "    }\n";
        // The timer variable stays set after it fires, so this branch also stops an interval that
        // is already running; moving or lifting the finger ends the hold scroll.
        html += "    function touchend() {\n";
        html += "        if (timer != null) {\n";
        html += "            clearTimeout(timer); timer = null;\n";
        html += "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        html += "        }\n";
        html += "    }\n";
        html += "    function isElementInViewport (el) {\n";
        html += "        var rect = el.getBoundingClientRect();\n";
        html += "        return (\n";
        html += "            rect.bottom > (window.innerHeight/5) &&\n";
        html += "            rect.right > (window.innerWidth/5)\n";
        html += "        );\n";
        html += "    }\n";
        html += "    function scrollPage() {\n";
        html += "        var arrNode = document.getElementsByClassName('image');\n";
        html += "        for(var i = 0; i < arrNode.length; i++) {\n";
        html += "            if (isElementInViewport(arrNode[i])) {\n";
        html += "                window.AndroidFunction.setProgressPage(i+1);\n";
        html += "                break;\n";
        html += "            }\n";
        html += "        }\n";
        html += "    }\n";
        html += " if (window.addEventListener) {\n";
        html += "    window.addEventListener('scroll', scrollPage, false);\n";
        html += "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        html += "    window.addEventListener('load', scrollPage, false);\n";
        html += "    window.addEventListener('touchstart', touchstart, false);\n";
        html += "    window.addEventListener('touchend', touchend, false);\n";
        html += "    window.addEventListener('touchmove', touchend, false);\n";
        html += "    window.addEventListener('touchcancel', touchend, false);\n";
        html += " } else if (window.attachEvent) {\n";
        html += "    window.attachEvent('onScroll', scrollPage, false);\n";
        html += "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        html += "    window.attachEvent('onLoad', scrollPage, false);\n";
        html += "    window.attachEvent('onTouchstart', touchstart, false);\n";
        html += "    window.attachEvent('onTouchend', touchend, false);\n";
        html += "    window.attachEvent('onTouchmove', touchend, false);\n";
        html += "    window.attachEvent('onTouchcancel', touchend, false);\n";
        html += " }\n";
        html += "</script>\n";
        html += "</head>\n";
        html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // Like the paged modes, the previous chapter button is written only when an older chapter
        // exists, here above the first page.
        if (chapterIndex < currentManga.chapterList.size() - 1) {
            html += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }
        int i = 0;
        for (MangaInfo.ImageInfo page : pages) {
            i++;
            String imageUrl = AppHelper.escapeUrlChars(page.link);
            String localPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
            if (localPath != null) {
                imageUrl = "file:///" + localPath;
            }
            imageUrl = TextUtils.htmlEncode(imageUrl);
            html += "<div class='image'>\n";
            if (localPath != null) {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + i + "' src=\"" + imageUrl + "\">\n";
            } else {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + i + "' class='lozad' data-src=\"" + imageUrl + "\">\n";
            }
            Boolean showPageNumber = AppHelper.getInstance().isPageNumberEnabled(Chapter.this);
            if (showPageNumber) {
                html += "<h6 class='pageNumber'>" + ((i > 9) ? i : "0" + i) + "</h6>\n";
            } else {
                html += "<h6 class='pageNumber' style='display:none'>" + ((i > 9) ? i : "0" + i) + "</h6>\n";
            }
            html += "</div>\n";
        }
        // The next chapter button goes below the last page and only when the index is above 0.
        if (chapterIndex > 0) {
            html += "<button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }
        html += "<script type=\"text/javascript\">\n";
        if (currentManga.chapterList.get(chapterIndex).posX == 0 && currentManga.chapterList.get(chapterIndex).posY == 0) {
            html += " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n";
        }
        html += "</script>\n";
        html += "<script>\n";
        html += "const observer = lozad('.lozad', {\n";
        html += "    rootMargin: '0px 0px 500px 500px'\n";
        html += "});\n";
        html += "observer.observe();\n";
        html += "</script>\n";
        // A blank block of 90 px on large screens, 50 px otherwise, is added after the last
        // element so the page can scroll past it.
        boolean largeScreen = AppHelper.isLargeScreen(this);
        if (largeScreen) {
            html += "<div style='display:block;height:90px'></div><br><br><br></body></html>";
        } else {
            html += "<div style='display:block;height:50px'></div><br><br><br></body></html>";
        }
        Boolean useHttps = currentManga.link.contains("https://");
        currentManga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(currentManga.chapterList.get(chapterIndex).link, useHttps);
        html = AppHelper.toggleHttps(html, useHttps);
        webView.loadDataWithBaseURL(currentManga.chapterList.get(chapterIndex).link, html, "text/html", "UTF-8", "");
    }

    // Keeps scrolling back to the saved reading position until the page has laid out far enough,
    // and stops once the user has scrolled away from where it last put the view or a try gets no
    // closer.
    private int restoredX = -1;
    private int restoredY = -1;
    private Runnable restorePositionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The saved position is a float; it is cut to whole pixels here, and a position of
                // 0,0 means none was saved, so nothing is restored.
                int targetX = (int) currentManga.chapterList.get(chapterIndex).posX;
                int targetY = (int) currentManga.chapterList.get(chapterIndex).posY;
                if (targetX > 0 || targetY > 0) {
                    // restoredX of -1 marks the first try after a load (onPageFinished resets it);
                    // after that, a view no longer where the last try left it means the user has
                    // scrolled, and restoring stops.
                    if (restoredX >= 0 && (webView.getScrollX() != restoredX || webView.getScrollY() != restoredY)) return;
                    if (webView.getScrollX() != targetX || webView.getScrollY() != targetY) {
                        int lastX = restoredX, lastY = restoredY;
                        // While the page is still laying out, scrollTo is clamped to the current
                        // content size. For example with a target y of 3000 the view might reach
                        // 1200 and then 2500 on later tries; each gain posts another try 500 ms
                        // later, and it stops at 3000 or as soon as two tries land on the same
                        // spot.
                        webView.scrollTo(targetX, targetY);
                        restoredX = webView.getScrollX();
                        restoredY = webView.getScrollY();
                        // Tried again only while each try gets closer.
                        if (restoredX != lastX || restoredY != lastY) webView.postDelayed(this, 500);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    };

    /**
     * Hides the system bars and slides the controls off screen over 500 ms: the top bar up by its
     * height plus the status bar, the seek bar down and the side buttons and speed slider right by
     * their own width.
     */
    private void hideBars() {
        hideSystemUi();
        try {
            ObjectAnimator.ofFloat(topBar, "translationY", -topBar.getHeight() - AppHelper.getStatusBarSize(this)).setDuration(500).start();
            // The seek bar moves by the gap between its top and the WebView's bottom: with a 1920
            // px WebView and the bar at y 1800 it moves 120 px down, so it sits just below the
            // visible area.
            ObjectAnimator.ofFloat(pageSeekBar, "translationY", webView.getHeight() - pageSeekBar.getY()).setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(modeButton, "translationX", modeButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(pageNumberButton, "translationX", pageNumberButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(autoButton, "translationX", autoButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(gotoTopButton, "translationX", gotoTopButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(chapterSlider, "translationX", chapterSlider.getWidth()).setDuration(500).start();
            // Reached only if every animation started, so an exception leaves the bars marked as
            // visible.
            toolbarVisible = false;
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Looks up the views, sets their listeners and the WebView settings, registers the JavaScript
     * bridge and the WebView client, and finally loads the blank page that the first
     * onPageFinished skips. onCreate must call it before loadChapter.
     */
    private void initViews() {
        webView = findViewById(R.id.webView);
        topBar = findViewById(R.id.topBar);
        lockButton = findViewById(R.id.btnLock);
        modeButton = findViewById(R.id.btnMode);
        refreshButton = findViewById(R.id.btnRefresh);
        pageNumberButton = findViewById(R.id.btnPageNumber);
        autoButton = findViewById(R.id.btnAutoScroll);
        gotoTopButton = findViewById(R.id.btnGotoTop);
        chapterTitleButton = findViewById(R.id.btnChapter);
        gotoTopButton.setVisibility(View.GONE);
        chapterTitleButton.setOnTouchListener(new TouchFeedbackListener());
        chapterTitleButton.setOnClickListener(view -> onChapterListClick(view));
        pageCountText = findViewById(R.id.txtPageCount);
        pageSeekBar = findViewById(R.id.seekBar);
        backButton = findViewById(R.id.btnBack);
        loadingBar = findViewById(R.id.progressBar);
        chapterSlider = findViewById(R.id.speedSeekBar);
        // The stored speed is zero based: the slider shows it as is and autoSpeed is one more, so
        // a stored 2 gives index 2 and 3 px per tick.
        autoSpeed = AppHelper.getInstance().getAutoSpeed(this) + 1;
        chapterSlider.setInitialIndex(autoSpeed - 1);
        chapterSlider.setOnSlideListener(i -> onSlideChanged(i));
        Drawable backIcon = getResources().getDrawable(R.drawable.ic_back);
        Resources.Theme theme = getTheme();
        TypedValue backColorValue = new TypedValue();
        theme.resolveAttribute(R.attr.white, backColorValue, true);
        backIcon.setColorFilter(backColorValue.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(backIcon);
        backButton.setOnTouchListener(new TouchFeedbackListener());
        backButton.setOnClickListener(view -> onBackClick(view));
        TypedValue thumbBgValue = new TypedValue();
        TypedValue thumbTextValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorSeekThumb, thumbBgValue, true);
        theme.resolveAttribute(R.attr.colorSecondary, thumbTextValue, true);
        int thumbBg = thumbBgValue.data;
        int thumbText = thumbTextValue.data;
        // The extra seek bar margin is added only while ads are shown.
        if (!AdManager.adsRemoved) {
            AppHelper.setSeekBarMargin(this, pageSeekBar, 10);
        }
        // The seek bar stays hidden until renderPages has a page count to give it.
        pageSeekBar.setVisibility(View.INVISIBLE);
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String pageNum = String.valueOf(progress);
                // The thumb is redrawn on every change as a 50 by 50 rounded box showing the page
                // number.
                seekBar.setThumb(TextDrawableFactory.builder().beginConfig().textColor(thumbText).width(50).height(50).endConfig().buildRoundRect(pageNum, thumbBg, 50));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 is treated as page 1 because the ids start at img-1; progress 5
                // scrolls img-5 into view.
                int targetPage = seekBar.getProgress();
                int script = targetPage == 0 ? 1 : targetPage;
                String javascript = "javascript:document.getElementById('img-" + script + "').scrollIntoView();";
                webView.loadUrl(javascript);
            }
        });
        // The lock icon shows locked only for the two sensor based portrait and landscape values;
        // any other stored orientation shows it unlocked.
        int screenOrientation = AppHelper.getInstance().getScreenOrientation(this);
        switch (screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.ic_lock);
                break;
            default:
                lockButton.setImageResource(R.drawable.ic_unlock);
                break;
        }
        if (AppHelper.getInstance().isAutoScroll(this)) {
            autoButton.setImageResource(R.drawable.ic_auto_mode_on);
            chapterSlider.setVisibility(View.VISIBLE);
        } else {
            autoButton.setImageResource(R.drawable.ic_auto_mode_off);
            chapterSlider.setVisibility(View.INVISIBLE);
        }
        if (AppHelper.getInstance().isPageNumberEnabled(this)) {
            pageNumberButton.setAlpha(0.8f);
        } else {
            pageNumberButton.setAlpha(0.3f);
        }
        // Auto scroll exists only in the top to bottom mode, so its button and speed slider are
        // hidden in both paged modes.
        int readMode = AppHelper.getInstance().getReadMode(this);
        if (readMode != 0) {
            autoButton.setVisibility(View.INVISIBLE);
            chapterSlider.setVisibility(View.INVISIBLE);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setUseWideViewPort(true);
        // The user agent comes from AppHelper for the scraper's main referer.
        webSettings.setUserAgentString(AppHelper.getUserAgentFor(MangaSiteScraper.mainReferer));
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setBlockNetworkImage(false);
        JsBridge jsBridge = new JsBridge(this);
        // The name AndroidFunction matches the window.AndroidFunction calls in the generated
        // scripts. Bridge methods run on a WebView background thread, which is why the bridge
        // passes its work to runOnUiThread.
        webView.addJavascriptInterface(jsBridge, "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView webView2, String url) {
                // Only the first finished load is skipped; every later one restarts auto scroll if
                // it applies and starts restoring the saved position.
                if (!Chapter.this.skipFirstLoad) {
                    Chapter.this.skipFirstLoad = true;
                    return;
                }
                // Auto scroll restarts only in the top to bottom mode with the setting on, and any
                // pending copy is removed first so two loops never scroll at once.
                if (AppHelper.getInstance().getReadMode(Chapter.this.getApplicationContext()) == 0 && AppHelper.getInstance().isAutoScroll(Chapter.this.getApplicationContext())) {
                    try {
                        Chapter.this.handler.removeCallbacks(Chapter.this.autoScrollRunnable);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    Chapter.this.handler.postDelayed(Chapter.this.autoScrollRunnable, 100L);
                }
                // Resetting restoredX makes the restore runnable treat its next run as the first
                // try for this page; the 500 ms delay gives the page time to lay out.
                if (Chapter.this.webView != null) {
                    Chapter.this.restoredX = -1;
                    Chapter.this.webView.postDelayed(Chapter.this.restorePositionRunnable, 500L);
                }
            }

            @Override
            @TargetApi(21)
            public WebResourceResponse shouldInterceptRequest(WebView webView2, WebResourceRequest webResourceRequest) {
                // The newer request based overload passes the URL to the string overload, so both
                // go through the same logic.
                return shouldInterceptRequest(webView2, webResourceRequest.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView2, String url) {
                try {
                    // Interception applies only when the chapter link's host type is 9, the device
                    // is at or above MangaSiteScraper.apiGetImageMode and AppHelper.useIntercept
                    // is on. Then every http or https request except the loading gif is fetched
                    // through HtmlSource with the chapter URL as second argument and this
                    // activity's httpClient, and returned as text/html.
                    String chapterUrl = Chapter.this.currentManga.chapterList.get(Chapter.this.chapterIndex).link;
                    int templateIndex = MangaSiteScraper.hostTypeOf(chapterUrl);
                    if (templateIndex == 9 && Build.VERSION.SDK_INT >= MangaSiteScraper.apiGetImageMode && AppHelper.useIntercept) {
                        if (url.startsWith("http") && !url.endsWith("loading2.gif")) {
                            return new WebResourceResponse("text/html", "UTF-8", new HtmlSource(url, chapterUrl).openStreamWithClient(Chapter.this.httpClient));
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                // An error while fetching falls through to the default loading, so the WebView
                // loads the request itself.
                return super.shouldInterceptRequest(webView2, url);
            }
        });
        loadEmptyHtml();
    }

    /**
     * Loads a blank transparent page that still sends taps to showToolbar, so the bars can be
     * toggled while a chapter is fetched. Chapter switches load it first to clear the old pages,
     * and it uses an empty base URL.
     */
    private void loadEmptyHtml() {
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://lozad-mirror.example/lozad.min.js><\\/script>')\"></script>\n";
        html += "<style>\n";
        html += " .image {\n";
        html += "    position: relative;\n";
        html += " }\n";
        html += " h6 {\n";
        html += "    position: absolute;\n";
        html += "    bottom: -15px;\n";
        html += "    right: 5px;\n";
        html += "    padding: 3px;\n";
        html += "    background-color:#F5DEB3;\n";
        html += "    color:#8B5F65;\n";
        html += " }\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += "    width: 100%;\n";
        html += "    height: 100%;\n";
        html += " }\n";
        html += "</style>\n";
        html += "<script type=\"text/javascript\">\n";
        html += "    function showTool() {\n";
        html += "        window.AndroidFunction.showToolbar();\n";
        html += "    }\n";
        html += "</script>\n";
        html += "</head>\n";
        html += "<body onClick=\"showTool()\">\n";
        html += "<br><br><br></body></html>";
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * which is the position in the list from changeMode: 0 top to bottom, 1 left to right, 2 right
     * to left. Each case saves the mode, sets its icons and sets the go-to button, then rebuilds
     * the current pages in the new layout. A tag of 1 sends the next gotoTop press to the last
     * page, 0 to the first.
     */
    private void onOrientationSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                AppHelper.getInstance().setReadMode(Chapter.this, 0);
                modeButton.setImageResource(R.drawable.vertical_icon);
                autoButton.setVisibility(View.VISIBLE);
                // Past half the content height the button points back to the start; otherwise it
                // points to the end.
                if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight() / 2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                    gotoTopButton.setTag(1);
                }
                renderPages();
                return;
            case 1:
                AppHelper.getInstance().setReadMode(Chapter.this, 1);
                modeButton.setImageResource(R.drawable.horizontal_icon);
                // Both paged modes stop auto scroll and hide its controls, since they only make
                // sense in the vertical layout.
                handler.removeCallbacks(autoScrollRunnable);
                autoButton.setVisibility(View.INVISIBLE);
                chapterSlider.setVisibility(View.INVISIBLE);
                if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                    gotoTopButton.setTag(1);
                }
                renderPages();
                return;
            case 2:
                AppHelper.getInstance().setReadMode(Chapter.this, 2);
                modeButton.setImageResource(R.drawable.rh_icon);
                handler.removeCallbacks(autoScrollRunnable);
                autoButton.setVisibility(View.INVISIBLE);
                chapterSlider.setVisibility(View.INVISIBLE);
                if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                    gotoTopButton.setTag(1);
                }
                renderPages();
                return;
            default:
        }
    }

    /**
     * i is the zero based slider index: speed becomes i + 1 px per tick and i is stored. The hide
     * timer restarts so the bars stay while the speed is changed.
     */
    private void onSlideChanged(int i) {
        autoSpeed = i + 1;
        AppHelper.getInstance().setAutoSpeed(Chapter.this.getBaseContext(), i);
        handler.removeCallbacks(hideBarsRunnable);
        handler.postDelayed(hideBarsRunnable, autoDelay);
    }

    /**
     * Saves the chapter being left into a freshly loaded copy from the store (or currentManga if
     * none is stored), then opens chapter i. The scroll is divided by the view's scale before
     * saving: scrollY 2400 at scale 1.0 gives posY 2400.
     */
    private void onChapterSelected(AlertDialog alertDialog, View view, int i) {
        try {
            MangaInfo mangaInfo = MangaJsonStore.loadManga(currentManga.name);
            if (mangaInfo == null) {
                mangaInfo = currentManga;
            }
            List<MangaInfo.ImageInfo> imageInfos = mangaInfo.chapterList.get(chapterIndex).imageList;
            pages = imageInfos;
            mangaInfo.chapterList.get(chapterIndex).isRead = true;
            mangaInfo.chapterList.get(chapterIndex).posX = (float) (webView.getScrollX() / webView.getScaleX());
            mangaInfo.chapterList.get(chapterIndex).posY = (float) (webView.getScrollY() / webView.getScaleY());
            // The position is copied into currentManga too, because restorePositionRunnable reads
            // currentManga, not the stored copy.
            currentManga.chapterList.get(chapterIndex).posX = mangaInfo.chapterList.get(chapterIndex).posX;
            currentManga.chapterList.get(chapterIndex).posY = mangaInfo.chapterList.get(chapterIndex).posY;
            MangaJsonStore.saveManga(mangaInfo);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // The index changes only after the save, so the position is stored for the chapter that
        // was left.
        chapterIndex = i;
        try {
            loadCount++;
            // The blank page clears the old pages before loadChapter renders or fetches the new
            // ones; the dialog is dismissed even if loading throws.
            loadEmptyHtml();
            Toast.makeText(Chapter.this.getBaseContext(), currentManga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
            loadChapter();
            webView.scrollTo(0, 0);
            showAdView(null);
        } catch (Throwable th2) {
            th2.printStackTrace();
        }
        alertDialog.dismiss();
    }

    /**
     * Runs on its own thread, started by loadChapter when auto delete is on. It deletes the
     * folders of read chapters other than the current one, measures what is left of the manga
     * folder and then, on the UI thread, resets the download fields of those chapters and saves
     * the manga with the new size.
     */
    private void clearOldChapters() {
        try {
            for (MangaInfo.ChapterInfo chapterInfo : currentManga.chapterList) {
                // A chapter name with no letter or digit left would reach the manga folder (or
                // above), so it is not deleted.
                if (chapterInfo.isRead && !chapterInfo.name.equalsIgnoreCase(currentManga.chapterList.get(chapterIndex).name)
                        && !chapterInfo.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) {
                    // Characters other than word characters, Russian Cyrillic letters, digits, _,
                    // /, . and - are removed from the path; a chapter named "Ch 12: Fin" becomes
                    // the folder "Ch12Fin".
                    String downloadDir = AppHelper.storageRootPath + "/" + currentManga.name + "/" + chapterInfo.name;
                    String resultDir = downloadDir.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File file = new File(resultDir);
                    try {
                        // Only a chapter folder inside the manga's own folder is removed.
                        if (file.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + currentManga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                            FileUtils.deleteDirectory(file);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
            // The size is measured after the deletions; byteCountToDisplaySize rounds down to
            // whole units, so 1572864 bytes shows as "1 MB". A missing folder gives 0 bytes, and
            // an error leaves the size empty.
            String rootDir = AppHelper.storageRootPath;
            String mangaDir = rootDir + "/" + currentManga.name;
            String folderSize = "";
            try {
                String cleanMangaDir = mangaDir.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File outDir = new File(cleanMangaDir);
                long size = 0;
                if (outDir.exists()) {
                    size = FileUtils.sizeOfDirectory(outDir);
                }
                folderSize = FileUtils.byteCountToDisplaySize(size);
            } catch (Throwable th2) {
                th2.printStackTrace();
            }
            final String storageSize = folderSize;
            // The model changes happen on the UI thread against the merged manga. Chapters are
            // matched by name ignoring case, as in the deletion loop, and their image lists are
            // emptied, so reopening one finds at most one page and fetches its pages again.
            runOnUiThread(() -> {
                try {
                    currentManga = AppHelper.getInstance().mergeMangaInfo(currentManga);
                    String currentName = currentManga.chapterList.get(chapterIndex).name;
                    for (MangaInfo.ChapterInfo chapterInfo2 : currentManga.chapterList) {
                        if (chapterInfo2.isRead && !chapterInfo2.name.equalsIgnoreCase(currentName)) {
                            chapterInfo2.downloadStatus = 0;
                            chapterInfo2.downloadNumber = 0;
                            chapterInfo2.imageList.clear();
                        }
                    }
                    currentManga.storage = storageSize;
                    MangaJsonStore.saveManga(currentManga);
                } catch (Throwable th4) {
                    th4.printStackTrace();
                }
            });
        } catch (Throwable th3) {
            th3.printStackTrace();
        }
    }

    /**
     * Shows the chapter list in a dialog built on the stored copy of the manga (or currentManga),
     * scrolled to the current chapter. The dialog is created before the touch listener so the
     * listener can dismiss it, and a tapped row's position goes to onChapterSelected as the new
     * chapter index.
     */
    private void showChapterList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_chapter, null);
        builder.setView(dialogView);
        TextView mangaTitle = dialogView.findViewById(R.id.txtManga);
        RecyclerView recyclerView = dialogView.findViewById(R.id.lstDetail);
        mangaTitle.setText(currentManga.name);
        MangaInfo mangaInfo = MangaJsonStore.loadManga(currentManga.name);
        if (mangaInfo == null) {
            mangaInfo = currentManga;
        }
        DetailAdap recyclerAdapter = new DetailAdap(Chapter.this, mangaInfo, chapterIndex);
        recyclerAdapter.isLoading = false;
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(Chapter.this));
        recyclerView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(Chapter.this, 0));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        recyclerView.smoothScrollToPosition(chapterIndex);
        AlertDialog dialog = builder.create();
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, i) -> onChapterSelected(dialog, view, i)));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens the chapter at chapterIndex: sets the title, marks the chapter read in the store,
     * remembers it as the last chapter read and then renders the stored pages or queues a fetch.
     * It also shows the bars and starts the hide timer.
     */
    private void loadChapter() {
        AdManager.showAd(Chapter.this, loadCount);
        loadingBar.setVisibility(View.VISIBLE);
        if (currentManga == null) {
            currentManga = MangaJsonStore.loadManga(getIntent().getStringExtra("MangaName"));
        }
        httpClient = AppHelper.getInstance().createHttpClient(currentManga.link);
        // The manga name is removed and everything up to the last occurrence of the chapter word
        // is replaced by that word; with R.string.chapter as "Chapter", "Foo Vol 2 Chapter 12" in
        // manga "Foo" becomes "Chapter 12". A result of 5 characters or fewer, such as "12", gets
        // the word put in front.
        String chapterTitle = currentManga.chapterList.get(chapterIndex).name.replace(currentManga.name, "").trim().replaceAll(".*" + AppHelper.getStringRes(R.string.chapter), AppHelper.getStringRes(R.string.chapter)).trim();
        if (chapterTitle.length() <= 5) {
            chapterTitle = AppHelper.getStringRes(R.string.chapter) + " " + chapterTitle;
        }
        chapterTitleButton.setText(chapterTitle);
        MangaInfo mangaInfo = MangaJsonStore.loadManga(currentManga.name);
        if (mangaInfo == null) {
            mangaInfo = currentManga;
        }
        // Pages come from the stored copy, not from currentManga, so a list saved by PageLoader or
        // cleared by auto delete is the one used.
        List<MangaInfo.ImageInfo> imageInfos = mangaInfo.chapterList.get(chapterIndex).imageList;
        pages = imageInfos;
        mangaInfo.chapterList.get(chapterIndex).isRead = true;
        MangaJsonStore.saveManga(mangaInfo);
        Boolean isAutoDelete = AppHelper.getInstance().isAutoDelete(Chapter.this);
        if (isAutoDelete) {
            new Thread(() -> clearOldChapters()).start();
        }
        SharedPreferences rootPrefs = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor rootPrefsEdit = rootPrefs.edit();
        // The name of the last chapter opened is kept under the manga name in the
        // "MangaFrenchInfo" preferences.
        rootPrefsEdit.putString(currentManga.name, currentManga.chapterList.get(chapterIndex).name);
        rootPrefsEdit.apply();
        // The count shown here is taken before the checks below; onPagesLoaded updates it after a
        // fetch.
        pageCountText.setText(String.valueOf(pages.size()));
        loadingBar.setVisibility(View.VISIBLE);
        if (pages.size() > 0) {
            // Drop the cached page list when its host is not allowed or two pages in a row share a URL
            try {
                String link = "";
                for (MangaInfo.ImageInfo page : pages) {
                    String encUrl = AppHelper.escapeUrlChars(page.link);
                    Boolean allowedHost = AppHelper.isAllowedUrl(page.link);
                    if (allowedHost) {
                        if (link.equalsIgnoreCase(encUrl)) {
                            pages.clear();
                            break;
                        }
                        link = encUrl;
                    } else {
                        pages.clear();
                        break;
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
                pages.clear();
            }
        }
        // An empty list, or one left with a single page, is fetched again in the background; two
        // or more pages are shown at once.
        if (pages.size() <= 1) {
            executor.execute(new PageLoader(Chapter.this));
        } else {
            renderPages();
        }
        // Each chapter load shows the bars and posts the hide timer without removing one already
        // pending.
        showBars();
        handler.postDelayed(hideBarsRunnable, autoDelay);
    }

    /**
     * Picks the page builder from the stored read mode, with every value other than 0 and 1 taken
     * as right to left, then shows the seek bar with one step per page: 24 pages give values up to
     * 24, starting at 1. Errors are only logged, so the spinner can stay visible.
     */
    private void renderPages() {
        try {
            int readMode = AppHelper.getInstance().getReadMode(Chapter.this);
            if (readMode == 0) {
                loadPagesHtmlVertical();
            } else if (readMode == 1) {
                loadPagesHtmlHorizontal();
            } else {
                loadPagesHtmlRtl();
            }
            loadingBar.setVisibility(View.INVISIBLE);
            pageSeekBar.setVisibility(View.VISIBLE);
            pageSeekBar.setMax(pages.size());
            pageSeekBar.setProgress(1);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Fetches a chapter's page list away from the UI thread. The manga and chapter index are
     * copied when it is created, and the activity is held weakly so a finished activity can be
     * collected during a slow fetch.
     */
    private class PageLoader implements Runnable {
        private WeakReference<Chapter> chapterRef;
        private MangaInfo manga;
        private int chapterIndex;

        public PageLoader(Chapter chapter) {
            chapterRef = new WeakReference<>(chapter);
            manga = chapterRef.get().currentManga;
            chapterIndex = chapterRef.get().chapterIndex;
        }

        /**
         * Orders pages by their iNum value, smallest first.
         */
        private static int compareByIndex(MangaInfo.ImageInfo a, MangaInfo.ImageInfo b) {
            try {
                return Integer.compare(a.iNum, b.iNum);
            } catch (Throwable th) {
                th.printStackTrace();
                return 0;
            }
        }

        @Override
        public void run() {
            MangaSiteScraper source = MangaSiteScraper.getInstance();
            // The fetch uses the manga name and the chapter's name and link as they were when the
            // loader was created, even if the user has moved on.
            List<MangaInfo.ImageInfo> imageList = source.fetchPageImages(manga.name, manga.chapterList.get(chapterIndex).name, manga.chapterList.get(chapterIndex).link);
            Comparator<MangaInfo.ImageInfo> comparator = (a, b) -> PageLoader.compareByIndex(a, b);
            try {
                // If sorting throws, the pages keep the order the source returned.
                Collections.sort(imageList, comparator);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // Only non-empty results are saved, into a freshly loaded copy; the bounds check
            // covers a stored chapter list shorter than the captured index.
            if (imageList.size() > 0) {
                MangaInfo stored = MangaJsonStore.loadManga(manga.name);
                if (stored == null) {
                    stored = manga;
                }
                if (chapterIndex < stored.chapterList.size()) {
                    stored.chapterList.get(chapterIndex).imageList = imageList;
                    MangaJsonStore.saveManga(stored);
                }
            }
            Chapter ch = chapterRef.get();
            if (ch != null) {
                // The result reaches the UI thread through AppHelper's current activity, and is
                // applied only if this activity still shows the same chapter, so a late result for
                // a chapter the user has left is stored but not shown. An empty result is still
                // applied and leaves the reader with no pages.
                AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                    if (ch.chapterIndex == chapterIndex) {
                        applyPages(ch, imageList);
                    }
                });
            }
        }

        private static void applyPages(Chapter chapter, List<MangaInfo.ImageInfo> pages) {
            chapter.onPagesLoaded(pages);
        }
    }

    /**
     * Refills the shared page list in place, updates the count and re-renders in the current mode.
     */
    private void onPagesLoaded(List<MangaInfo.ImageInfo> imageList) {
        pages.clear();
        pages.addAll(imageList);
        pageCountText.setText(String.valueOf(pages.size()));
        renderPages();
    }

    /**
     * Reverses hideBars over 500 ms and works out the go-to button again from the current scroll,
     * using the same halfway rule and tag values as onOrientationSelected.
     */
    private void showBars() {
        showSystemUi();
        try {
            // The top bar rests one status bar height down because the layout flags draw the
            // content under the status bar.
            ObjectAnimator.ofFloat(topBar, "translationY", AppHelper.getStatusBarSize(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(pageSeekBar, "translationY", 0.0f).setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", 0.0f).setDuration(500).start();
            ObjectAnimator.ofFloat(modeButton, "translationX", 0.0f).setDuration(500).start();
            ObjectAnimator.ofFloat(refreshButton, "translationX", 0.0f).setDuration(500).start();
            ObjectAnimator.ofFloat(pageNumberButton, "translationX", 0.0f).setDuration(500).start();
            ObjectAnimator.ofFloat(autoButton, "translationX", 0.0f).setDuration(500).start();
            ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0.0f).setDuration(500).start();
            ObjectAnimator.ofFloat(chapterSlider, "translationX", 0.0f).setDuration(500).start();
            toolbarVisible = true;
            if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight() / 2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                    gotoTopButton.setTag(1);
                }
            } else if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 1) {
                if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                    gotoTopButton.setTag(1);
                }
            } else if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                gotoTopButton.setTag(0);
            } else {
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                gotoTopButton.setTag(1);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Used by onCreate only when no manga is set yet and only with a saved state. It restores the
     * manga from the saved name, AppHelper's static paths and the ad flag; a missing chapter index
     * defaults to 0.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            if (currentManga == null) {
                currentManga = MangaJsonStore.loadManga(bundle.getString("MangaName"));
            }
            AppHelper.currentDownloadPath = bundle.getString("COVER_PATH");
            AppHelper.storageRootPath = bundle.getString("STORE_PATH");
            Boolean disableAds = bundle.getBoolean("DisableAds", false);
            if (disableAds) {
                AdManager.adsRemoved = true;
            }
            chapterIndex = bundle.getInt("iPosChapter", 0);
        }
    }

    public class JsBridge {
        /**
         * Runs 200 ms after a single tap that no second tap cancelled, and toggles the bars.
         */
        Runnable hideRunnable = () -> runHideToolbar();
        private Boolean toolbarToggled = Boolean.valueOf(false);
        private Handler handler = new Handler();
        private Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Any toolbar tap first cancels a pending position restore, so restoring never jumps the
         * view after the user has interacted. Showing restarts the hide timer and hiding cancels
         * it.
         */
        private void toggleBars() {
            webView.removeCallbacks(restorePositionRunnable);
            boolean show = !toolbarVisible;
            if (show) {
                showBars();
                Chapter.this.handler.removeCallbacks(hideBarsRunnable);
                Chapter.this.handler.postDelayed(hideBarsRunnable, autoDelay);
            } else {
                hideBars();
                Chapter.this.handler.removeCallbacks(hideBarsRunnable);
            }
        }

        private void runHideToolbar() {
            toolbarToggled = false;
            runOnUiThread(() -> toggleBars());
        }

        /**
         * Saves the current chapter's position, read flag and stored page list in the same way as
         * onChapterSelected, then moves to index - 1. At index 0 only the save happens.
         */
        private void goNextChapter() {
            try {
                MangaInfo mangaInfo = MangaJsonStore.loadManga(currentManga.name);
                if (mangaInfo == null) {
                    mangaInfo = currentManga;
                }
                pages = mangaInfo.chapterList.get(chapterIndex).imageList;
                mangaInfo.chapterList.get(chapterIndex).isRead = true;
                mangaInfo.chapterList.get(chapterIndex).posX = (float) (webView.getScrollX() / webView.getScaleX());
                mangaInfo.chapterList.get(chapterIndex).posY = (float) (webView.getScrollY() / webView.getScaleY());
                currentManga.chapterList.get(chapterIndex).posX = mangaInfo.chapterList.get(chapterIndex).posX;
                currentManga.chapterList.get(chapterIndex).posY = mangaInfo.chapterList.get(chapterIndex).posY;
                MangaJsonStore.saveManga(mangaInfo);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            if (chapterIndex > 0) {
                try {
                    loadCount++;
                    chapterIndex--;
                    loadEmptyHtml();
                    Toast.makeText(context, currentManga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                    loadChapter();
                    webView.scrollTo(0, 0);
                    showAdView(null);
                } catch (Throwable th2) {
                    th2.printStackTrace();
                }
            }
        }

        /**
         * These setters pair an icon with the tag gotoTop reads: in every mode a tag of 1 sends
         * the next press to the last page and 0 to the first.
         */
        private void setGotoIconHorizontalHidden() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
            gotoTopButton.setTag(0);
        }

        private void setGotoIconHorizontalShown() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
            gotoTopButton.setTag(1);
        }

        private void setGotoIconVerticalHidden() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
            gotoTopButton.setTag(0);
        }

        private void setGotoIconVerticalShown() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
            gotoTopButton.setTag(1);
        }

        private void setGotoIconRtlHidden() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
            gotoTopButton.setTag(0);
        }

        private void setGotoIconRtlShown() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
            gotoTopButton.setTag(1);
        }

        /**
         * Same save as goNextChapter, then moves to index + 1, the older chapter; at the last
         * index only the save happens.
         */
        private void goPreviousChapter() {
            try {
                MangaInfo mangaInfo = MangaJsonStore.loadManga(currentManga.name);
                if (mangaInfo == null) {
                    mangaInfo = currentManga;
                }
                pages = mangaInfo.chapterList.get(chapterIndex).imageList;
                mangaInfo.chapterList.get(chapterIndex).isRead = true;
                mangaInfo.chapterList.get(chapterIndex).posX = (float) (webView.getScrollX() / webView.getScaleX());
                mangaInfo.chapterList.get(chapterIndex).posY = (float) (webView.getScrollY() / webView.getScaleY());
                currentManga.chapterList.get(chapterIndex).posX = mangaInfo.chapterList.get(chapterIndex).posX;
                currentManga.chapterList.get(chapterIndex).posY = mangaInfo.chapterList.get(chapterIndex).posY;
                MangaJsonStore.saveManga(mangaInfo);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            if (chapterIndex < currentManga.chapterList.size() - 1) {
                try {
                    chapterIndex++;
                    loadEmptyHtml();
                    Toast.makeText(context, currentManga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                    loadChapter();
                    webView.scrollTo(0, 0);
                    showAdView(null);
                } catch (Throwable th2) {
                    th2.printStackTrace();
                }
            }
        }

        /**
         * An equal value is skipped, so repeated scroll reports of the same page leave the seek
         * bar alone.
         */
        private void syncProgress(int progress) {
            if (pageSeekBar.getProgress() != progress) {
                pageSeekBar.setProgress(progress);
            }
        }

        /**
         * zoomOut returns true when it changed the zoom: a zoomed-in page is then zoomed out five
         * more steps, six in all, while a page already at its smallest zoom is zoomed in two
         * steps.
         */
        private void toggleZoom() {
            if (webView.zoomOut()) {
                webView.zoomOut();
                webView.zoomOut();
                webView.zoomOut();
                webView.zoomOut();
                webView.zoomOut();
            } else {
                webView.zoomIn();
                webView.zoomIn();
            }
        }

        @JavascriptInterface
        public void onScroll() {
            if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1 && webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight() / 2)) {
                    runOnUiThread(() -> setGotoIconVerticalHidden());
                } else {
                    runOnUiThread(() -> setGotoIconVerticalShown());
                }
            } else if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 1) {
                if (Integer.parseInt(gotoTopButton.getTag().toString()) == 1 && webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                    runOnUiThread(() -> setGotoIconRtlHidden());
                } else {
                    runOnUiThread(() -> setGotoIconRtlShown());
                }
            } else if (Integer.parseInt(gotoTopButton.getTag().toString()) == 1 && webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                runOnUiThread(() -> setGotoIconHorizontalHidden());
            } else {
                runOnUiThread(() -> setGotoIconHorizontalShown());
            }
        }

        // A second tap within 200 ms toggles zoom; a single tap toggles the bars
        @JavascriptInterface
        public void showToolbar() {
            // toolbarToggled is read and written only on the UI thread. A first tap at 0 ms sets
            // it and posts hideRunnable for 200 ms; a second tap at 150 ms removes that runnable,
            // clears the flag and toggles zoom, so the bars stay as they were.
            runOnUiThread(() -> {
                if (toolbarToggled.booleanValue()) {
                    handler.removeCallbacks(hideRunnable);
                    toolbarToggled = false;
                    toggleZoom();
                } else {
                    toolbarToggled = true;
                    handler.postDelayed(hideRunnable, 200L);
                }
            });
        }

        @JavascriptInterface
        public void nextChapter() {
            // Bridge calls arrive off the UI thread, so the chapter change runs through
            // runOnUiThread.
            runOnUiThread(() -> goNextChapter());
        }

        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(() -> goPreviousChapter());
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        @JavascriptInterface
        public void setProgressPage(int progress) {
            // The one based page number from scrollPage is applied to the seek bar on the UI
            // thread.
            runOnUiThread(() -> syncProgress(progress));
        }
    }

    /**
     * Hides the status and navigation bars in immersive mode and slides the ad view and its close
     * button back to their resting place.
     */
    public void hideSystemUi() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            if (findViewById(R.id.adView) != null) {
                ObjectAnimator.ofFloat(findViewById(R.id.adView), "translationY", 0.0f).setDuration(500).start();
                ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", 0.0f).setDuration(500).start();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Shows the system bars while keeping the layout full screen, and lifts the ad view and close
     * button by the navigation bar height so they stay above it.
     */
    public void showSystemUi() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            if (findViewById(R.id.adView) != null) {
                ObjectAnimator.ofFloat(findViewById(R.id.adView), "translationY", -AppHelper.getNavigationBarSize(this)).setDuration(500).start();
                ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", -AppHelper.getNavigationBarSize(this)).setDuration(500).start();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Flips the stored auto scroll setting. Turning it off stops the loop and hides the speed
     * slider; turning it on starts the loop after 100 ms and restarts the hide timer. The button
     * itself is hidden in the paged modes.
     */
    public void autoAction(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (AppHelper.getInstance().isAutoScroll(this)) {
            AppHelper.getInstance().setAutoScroll(this, false);
            autoButton.setImageResource(R.drawable.ic_auto_mode_off);
            chapterSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollRunnable);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_auto_scroll_off), Toast.LENGTH_SHORT).show();
        } else {
            AppHelper.getInstance().setAutoScroll(this, true);
            autoButton.setImageResource(R.drawable.ic_auto_mode_on);
            chapterSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollRunnable, 100L);
            handler.removeCallbacks(hideBarsRunnable);
            handler.postDelayed(hideBarsRunnable, autoDelay);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_auto_scroll_on), Toast.LENGTH_SHORT).show();
        }
    }

    public void changeMode(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // The item order gives the values 0, 1 and 2 that onOrientationSelected stores as the read
        // mode.
        CharSequence[] types = {"Top to Bottom", "Left to Right", "Right to Left"};
        AlertDialog.Builder builder = new AlertDialog.Builder(Chapter.this);
        builder.setTitle("Change screen orientation");
        builder.setItems(types, (dialog, which) -> onOrientationSelected(dialog, which));
        builder.show();
    }

    /**
     * Jumps to the last or first page depending on the tag, then flips the icon and tag so the
     * next press goes the other way. Jumps to the end use window.scrollTo in the page; jumps to
     * the start animate scrollX or scrollY to 0 over 400 ms. In right to left mode the end is the
     * left edge and the start is the right edge.
     */
    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int readMode = AppHelper.getInstance().getReadMode(this);
        webView.computeScroll();
        if (readMode == 0) {
            if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1) {
                webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                gotoTopButton.setTag(0);
            } else {
                ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0).setDuration(400).start();
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                gotoTopButton.setTag(1);
            }
        } else if (readMode == 1) {
            if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1) {
                webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                gotoTopButton.setTag(0);
            } else {
                ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0).setDuration(400).start();
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                gotoTopButton.setTag(1);
            }
        } else {
            if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1) {
                ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0).setDuration(400).start();
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                gotoTopButton.setTag(0);
            } else {
                webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                gotoTopButton.setTag(1);
            }
        }
    }

    /**
     * The ad view and close button are hidden only if the ad view exists in this layout.
     */
    public void hideAdView(View view) {
        if (findViewById(R.id.adView) != null) {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }
    }

    public void hideGuide(View view) {
        LinearLayout panelGuide = findViewById(R.id.guideLayout);
        panelGuide.setVisibility(View.GONE);
    }

    /**
     * A locked orientation (sensor portrait or sensor landscape) is unlocked to free sensor
     * rotation; otherwise it locks to the sensor variant of the current orientation, so the screen
     * can still turn upside down but not switch between portrait and landscape. The new value is
     * applied at once and the hide timer restarts.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int orientation = AppHelper.getInstance().getScreenOrientation(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.ic_unlock);
            AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_rotation_unlocked), Toast.LENGTH_SHORT).show();
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            lockButton.setImageResource(R.drawable.ic_lock);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_rotation_locked), Toast.LENGTH_SHORT).show();
        }
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable th) {
            th.printStackTrace();
        }
        handler.removeCallbacks(hideBarsRunnable);
        handler.postDelayed(hideBarsRunnable, autoDelay);
    }

    /**
     * The theme and the no-title feature are set before setContentView, which the platform
     * requires. When no source language is set it is read from the "RootInfo" preferences and
     * applied as the locale, and AppHelper is pointed at this reader's preference files. A left
     * edge swipe closes the activity through Slidr.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(Chapter.this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chapter);

        if (AppHelper.currentSourceCode == null) {
            SharedPreferences root = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String lang = root.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), lang);
            AppHelper.currentSourceCode = lang;
        }
        AppHelper.prefsName = "MangaFrenchInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaFrench_preferences";
        Slidr.attach(this, new SlidrConfig.Builder().position(SlidrPosition.LEFT)
                .sensitivity(1.0f).scrimColor(Color.BLACK).scrimStartAlpha(0.8f).scrimEndAlpha(0.0f).velocityThreshold(2400.0f)
                .distanceThreshold(0.25f).edge(true).edgeSize(0.1f).build());
        initViews();
        if (currentManga == null) {
            restoreState(savedInstanceState);
        }
        Intent launchIntent = getIntent();
        // A saved chapter index takes priority over the launch extra, so a recreated activity
        // reopens the chapter it was showing.
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", 0) : launchIntent.getIntExtra("iPosChapter", 0);
        String mangaName = launchIntent.getStringExtra("MangaName");
        if (currentManga == null) {
            currentManga = MangaJsonStore.loadManga(mangaName);
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The start icons follow the stored read mode, with the go-to button first pointing to the
        // end of the chapter.
        if (AppHelper.getInstance().getReadMode(this) == 0) {
            modeButton.setImageResource(R.drawable.vertical_icon);
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
        } else if (AppHelper.getInstance().getReadMode(this) == 1) {
            modeButton.setImageResource(R.drawable.horizontal_icon);
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
        } else {
            modeButton.setImageResource(R.drawable.rh_icon);
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
        }
        loadChapter();
    }

    /**
     * Shutting the executor lets a running PageLoader finish without taking new ones; the loader
     * holds the activity only weakly.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.destroy(Chapter.this);
        ((ExecutorService) executor).shutdown();
        AppHelper.getInstance().releaseWebView(webView);
        finishAndRemoveTask();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The keys written here are the ones restoreState and onCreate read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("MangaName", currentManga.name);
        outState.putString("COVER_PATH", AppHelper.currentDownloadPath);
        outState.putString("STORE_PATH", AppHelper.storageRootPath);
        outState.putBoolean("DisableAds", AdManager.adsRemoved);
        outState.putInt("iPosChapter", chapterIndex);
        super.onSaveInstanceState(outState);
    }

    public void showGuide() {
        LinearLayout panelGuide = findViewById(R.id.guideLayout);
        panelGuide.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the current chapter's scroll position, read flag and fraction read to the store. The
     * fraction is seek bar progress over page count, so page 6 of 24 gives 0.25; with no pages the
     * float division gives NaN or Infinity instead of throwing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            MangaInfo mangaInfo = MangaJsonStore.loadManga(currentManga.name);
            if (mangaInfo == null) {
                mangaInfo = currentManga;
            }
            pages = mangaInfo.chapterList.get(chapterIndex).imageList;
            mangaInfo.chapterList.get(chapterIndex).isRead = true;
            mangaInfo.chapterList.get(chapterIndex).posX = (float) (webView.getScrollX() / webView.getScaleX());
            mangaInfo.chapterList.get(chapterIndex).posY = (float) (webView.getScrollY() / webView.getScaleY());
            mangaInfo.chapterList.get(chapterIndex).fRead = ((float) pageSeekBar.getProgress()) / ((float) pages.size());
            MangaJsonStore.saveManga(mangaInfo);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Resumes and reloads ads, sets full screen layout flags with the system bars shown and
     * reapplies the stored orientation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resume(Chapter.this);
        AdManager.loadAds(Chapter.this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // onStop removes the auto scroll; it runs again while the setting is on.
        if (AppHelper.getInstance().getReadMode(this) == 0 && AppHelper.getInstance().isAutoScroll(this)) {
            handler.removeCallbacks(autoScrollRunnable);
            handler.postDelayed(autoScrollRunnable, 100L);
        }
    }

    /**
     * Removes every pending callback of the activity handler, which stops auto scroll and the hide
     * timer; posts on the WebView and JsBridge's own handler are not touched.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Switches the page number labels in the loaded page by class through a javascript: URL,
     * without reloading, then stores the opposite of the old setting so later renders use it.
     */
    public void pageNumber(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        boolean showPageNumber = AppHelper.getInstance().isPageNumberEnabled(Chapter.this);
        String javascript = "";
        if (showPageNumber) {
            pageNumberButton.setAlpha(0.3f);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_page_number_off), Toast.LENGTH_SHORT).show();
            String script = "none";
            javascript = "'" + script + "'";
        } else {
            pageNumberButton.setAlpha(0.8f);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_page_number_on), Toast.LENGTH_SHORT).show();
            String script2 = "block";
            javascript = "'" + script2 + "'";
        }
        String js = "javascript:var arrPageNum = document.getElementsByClassName('pageNumber'); for(var i in arrPageNum){arrPageNum[i].style.display=" + javascript + ";}";
        webView.loadUrl(js);
        AppHelper.getInstance().setPageNumber(this, !showPageNumber);
    }

    /**
     * Rebuilds the page from the page list already held, without fetching it again.
     */
    public void refreshData(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        Toast.makeText(Chapter.this, AppHelper.getStringRes(R.string.reader_refreshing), Toast.LENGTH_SHORT).show();
        renderPages();
    }

    public void showAdView(View view) {
        if (findViewById(R.id.adView) != null) {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
        }
    }

    private void onChapterListClick(View view) {
        showChapterList();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Keeps hideBarsRunnable from running the hide animations again when the bars are already
     * hidden.
     */
    private void hideBarsIfShown() {
        if (toolbarVisible) {
            hideBars();
        }
    }
}
