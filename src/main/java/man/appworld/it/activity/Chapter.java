/*
 * Shows one chapter of a manga in a WebView reader. It builds an HTML page of image tags in one of
 * three layouts (top to bottom, left to right, or right to left) and drives that page from native
 * controls. loadChapter takes the chapter's image list from MangaJsonStore and either renders it
 * at once through renderPages or hands it to PageLoader on a single background thread, whose
 * result returns through setPages. Page scripts call back into JsBridge, registered as
 * AndroidFunction, to report the visible page, toggle the controls, zoom and switch chapters. The
 * fields manga, chapterIndex and pages, together with the handler's timed tasks for auto scroll,
 * control hiding and position restore, tie these paths together. Read state and scroll position
 * are written back to the store on pause and before every chapter switch.
 */
package man.appworld.it.activity;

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

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.it.adapter.DetailAdap;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.MangaJsonStore;
import app.core.MangaItalianoSource;
import app.core.TextDrawableFactory;
import app.core.TouchFeedbackListener;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;

/**
 * The fields below are read by the page builders, the bridge callbacks, the WebViewClient and the
 * background tasks alike, so a change to one of them has to keep the others consistent.
 */
public class Chapter extends Activity {
    private MyWebView webView;
    /**
     * Posted with autoScrollDelay after interactions; every poster except loadChapter removes a
     * pending copy first, so the countdown restarts from the full delay instead of firing early
     * from an older post.
     */
    Runnable toolbarHideTask = () -> hideControlsIfVisible();
    private RangeSliderView rangeSlider;
    /**
     * Image list of the open chapter. loadChapter points it at the list held by the stored manga
     * copy, and setPages refills that same list in place, so it must be non-null and mutable by
     * the time a background load returns.
     */
    private List<MangaInfo.ImageInfo> pages;
    private LinearLayout topBar;
    private ImageButton lockButton;
    private ImageButton modeButton;
    private ImageButton refreshButton;
    private ImageButton pageNumberButton;
    private ImageButton autoButton;
    private ImageButton gotoTopButton;
    private Button chapterButton;
    private SeekBar pageSeekBar;
    private TextView pageCountText;
    private ImageButton closeButton;
    private ProgressBar progressBar;
    /**
     * Starts from the shared AppHelper.currentManga; onCreate, restoreState and loadChapter load
     * it from MangaJsonStore by name only when this is still null.
     */
    private MangaInfo manga = AppHelper.currentManga;
    /**
     * Rebuilt for each chapter in loadChapter from the manga link and read by
     * shouldInterceptRequest on the WebView's worker thread when it fetches resources itself.
     */
    private OkHttpClient httpClient;
    /**
     * Incremented on list picks and on moves to a lower chapter index, then passed to
     * AdManager.showAd at the start of loadChapter.
     */
    private int loadCount = 0; // Count success loaded
    /**
     * Milliseconds, so 10 * 1000 gives 10000; it is the delay used for every toolbarHideTask post.
     */
    private int autoScrollDelay = 10 * 1000; // Auto hide toolbar after 10s
    /**
     * Pixels that autoScrollTask moves per 10 ms tick, always the stored slider index plus one:
     * index 0 gives 1 px per tick, about 100 px per second, and index 4 gives 5 px, about 500 px
     * per second.
     */
    private int sliderIndex = 1;
    private Handler handler = new Handler();
    /**
     * Read by toggleControls and hideControlsIfVisible; hideControls sets it false only after all
     * its animations start without throwing, and showControls sets it true.
     */
    private boolean controlsVisible = true;
    /**
     * Position in manga.chapterList. Moving to the "next" chapter lowers it and "previous" raises
     * it, so the next control exists only while it is above 0 and the previous control only while
     * it is below size - 1.
     */
    private int chapterIndex = 0;
    /**
     * Stays false until the first onPageFinished, which comes from the blank page loaded at the
     * end of initViews; that call is skipped so auto scroll and position restore wait for a real
     * chapter page.
     */
    private boolean pageStarted = false;
    /**
     * One worker thread, so page-list fetches run strictly one after another in the order chapters
     * were opened; onDestroy shuts it down.
     */
    private Executor pageExecutor = Executors.newSingleThreadExecutor();

    public Chapter() {
    }

    /**
     * Builds the left-to-right layout, a single table row of full-viewport-high cells: an optional
     * previous-chapter cell, one cell per image, and an optional next-chapter cell. The page is
     * then loaded with the chapter link as base URL. The gesture guide is shown only while the
     * GUIDE flag in the MangaItalianoInfo preferences is false, and the flag is set right after.
     */
    private void loadHtmlPaged() {
        SharedPreferences sPref = this.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
        if (!sPref.getBoolean("GUIDE", false)) {
            this.showGuide();
            sPref.edit().putBoolean("GUIDE", true).apply();
        }

        // The page is built by plain string concatenation; CSS and scripts come first, then the
        // cells, then the scroll and lazy-load scripts that need the cells to exist.
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        // If the CDN copy of the lazy-load script fails, its onerror writes a script tag for the
        // asset host instead, so the lozad call at the end of the body still finds the function.
        html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script src=https://reader-assets.example/lozad.min.js><\\/script>')\"></script>\n";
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
        html += "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n"; // Background loading
        html += "    background-size: contain;\n";
        // The minimum size keeps an unloaded image large enough to show the spinner background;
        // each img's onload drops min-height to 0 so the real picture height takes over.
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
        // previousChap and nextChap only forward to the bridge; the actual chapter change runs in
        // JsBridge on the UI thread.
        html += "    function previousChap() {\n";
        html += "        window.AndroidFunction.previousChapter();\n";
        html += "    }\n";
        html += "    function nextChap() {\n";
        html += "        window.AndroidFunction.nextChapter();\n";
        html += "    }\n";
        // Tap handler for paged reading. It finds the first cell whose left edge is more than 10
        // px past the current scroll. A tap in the right third jumps to that cell; a tap in the
        // left third returns to the start of the previous cell if the view is at least 10 px into
        // it, else two cells back. A middle-third tap, or no cell to the right, reaches the
        // toolbar toggle. Example: width 900, tap at x 700 is over 600, so it pages forward.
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
        // Runs from the body's onload and makes the button with id bottomChap visible.
        html += "    function showBottom() {\n";
        html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        html += "    }\n";
        // An element counts as current once its bottom is below the top fifth of the viewport and
        // its right edge is past the left fifth; with innerHeight 1000, a page whose bottom is at
        // 250 counts and one at 150 does not.
        html += "    function isElementInViewport (el) {\n";
        html += "        var rect = el.getBoundingClientRect();\n";
        html += "        return (\n";
        html += "            rect.bottom > (window.innerHeight/5) &&\n";
        html += "            rect.right > (window.innerWidth/5)\n";
        html += "        );\n";
        html += "    }\n";
        // Reports the first element of class image that passes the test as a 1-based page number,
        // so the seek bar follows the reader; it runs on scroll, DOMContentLoaded and load.
        html += "    function scrollPage() {\n";
        html += "        var arrNode = document.getElementsByClassName('image');\n";
        html += "        for(var i = 0; i < arrNode.length; i++) {\n";
        html += "            if (isElementInViewport(arrNode[i])) {\n";
        html += "                window.AndroidFunction.setProgressPage(i+1);\n";
        html += "                break;\n";
        html += "            }\n";
        html += "        }\n";
        html += "    }\n";
        html += " if (window.addEventListener) {\n"; // W3C standard
        html += "    window.addEventListener('scroll', scrollPage, false);\n";
        html += "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        html += "    window.addEventListener('load', scrollPage, false);\n";
        html += " } else if (window.attachEvent) {\n"; // Microsoft IE
        html += "    window.attachEvent('onScroll', scrollPage, false);\n";
        html += "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        html += "    window.attachEvent('onLoad', scrollPage, false);\n";
        html += " }\n";
        html += "</script>\n";
        html += "</head>\n";

        // Every tap anywhere in the page goes through showTool, so paging taps and toolbar taps
        // share one handler.
        html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        html += "<table><tr>\n";

        String mangaLink;
        // The leftmost cell leads to the chapter at the next higher index and exists only when
        // there is one; its id img-0 comes before img-1, so page ids stay equal to page numbers.
        if (chapterIndex < manga.chapterList.size() - 1) {
            html += "<td id='img-" + 0 + "' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n"; // Back button
        }
        int count = 0;
        // count numbers pages from 1 in list order and becomes each img id, so seek bar value n
        // scrolls to img-n.
        for (MangaInfo.ImageInfo image : pages) {
            ++count;
            mangaLink = AppHelper.stripHtml(image.link);
            // A downloaded copy found under storageRootPath wins over the network link; otherwise
            // the HTML-stripped remote link is used.
            String path = AppHelper.findLocalFile(image.name, AppHelper.storageRootPath);
            if (path != null) {
                mangaLink = "file:///" + path;
            } else {
                // Custom proxy
                int funcType = MangaItalianoSource.getHostType(manga.link);
                // For host type 1 on SDK levels below imageApiLimit, the remote link is wrapped
                // with IMAGE_PROXY_URL, formatted with the image link and the chapter link, both
                // with spaces encoded.
                if (funcType == 1 && Build.VERSION.SDK_INT < MangaItalianoSource.imageApiLimit) {
                    mangaLink = String.format(AppHelper.IMAGE_PROXY_URL, AppHelper.urlEncodeSpaces(mangaLink), AppHelper.urlEncodeSpaces(manga.chapterList.get(chapterIndex).link));
                }
            }

            html += "<td>\n";
            html += "<div class='image'>\n";
            // Local files get a plain src and load at once; remote images carry data-src and class
            // lozad so the lazy loader sets src only as they approach the viewport. htmlEncode
            // escapes quotes and ampersands so a link cannot end the attribute early.
            if (path != null) {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + count + "' src=\"" + TextUtils.htmlEncode(mangaLink) + "\">\n";
            } else {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + count + "' class='lozad' data-src=\"" + TextUtils.htmlEncode(mangaLink) + "\">\n";
            }
            // Labels are written even when numbering is off, just hidden, so pageNumber() can
            // reveal them by script without re-rendering; numbers under 10 get a leading zero, so
            // 7 shows as 07 and 12 stays 12.
            if (AppHelper.getInstance().isPageNumberEnabled(this)) {
                html += "<h6 class='pageNumber'>" + (count > 9 ? count : ("0" + count)) + "</h6>\n";
            } else {
                html += "<h6 class='pageNumber' style='display:none'>" + (count > 9 ? count : ("0" + count)) + "</h6>\n";
            }
            html += "</div>\n";
            html += "</td>\n";
        }
        // The next-chapter cell gets id img-(count + 1), one past the last page id, so it never
        // collides with a page.
        if (chapterIndex > 0) {
            html += "<td id='img-" + (count + 1) + "' style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        html += "</tr></table>\n";
        html += "<script type=\"text/javascript\">\n";
        // With a saved position no scroll script is added and restorePositionTask places the view
        // after loading; without one the page jumps to its start 100 ms after parsing.
        if (manga.chapterList.get(chapterIndex).posX != 0 || manga.chapterList.get(chapterIndex).posY != 0) {
        } else {
            html += " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n";
        }
        html += "</script>\n";
        // Lazy load
        html += "<script>\n";
        // rootMargin enlarges the observed area by 500 px at the bottom and left edges, so remote
        // images start loading slightly before they come into view.
        html += "const observer = lozad('.lozad', {\n";
        html += "    rootMargin: '0px 0px 500px 500px'\n";
        html += "});\n";
        html += "observer.observe();\n";
        html += "</script>\n";
        html += "<br><br><br></body></html>";

        // The scheme follows the manga link: the chapter link is stored back in toggled form, and
        // the whole page text goes through the same toggle, so the base URL and the image URLs
        // agree.
        Boolean isSecure = manga.link.contains("https://");
        manga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(manga.chapterList.get(chapterIndex).link, isSecure);
        html = AppHelper.toggleHttps(html, isSecure);
        html = html.replaceAll("file:///android_asset", "https://reader-assets.example");
        // The chapter link is the base URL so relative links resolve against it; the last argument
        // is the history URL.
        this.webView.loadDataWithBaseURL(manga.chapterList.get(chapterIndex).link, html, "text/html", "UTF-8", "");
    }

    /**
     * Builds the right-to-left layout: the same page as loadHtmlPaged, but with cells in reverse
     * image order, the chapter buttons swapped to match, and the first view at the far right,
     * where page 1 sits. It also shows the guide once under the same GUIDE flag.
     */
    private void loadHtmlReversed() {
        SharedPreferences sPref = this.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
        if (!sPref.getBoolean("GUIDE", false)) {
            this.showGuide();
            sPref.edit().putBoolean("GUIDE", true).apply();
        }

        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script src=https://reader-assets.example/lozad.min.js><\\/script>')\"></script>\n";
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
        html += "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n"; // Background loading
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
        // Cells are reversed here, so the DOM index i of the first visible image maps to page
        // length - i; with 20 pages, i = 0 reports page 20 and i = 19 reports page 1.
        html += "                window.AndroidFunction.setProgressPage(arrNode.length-i);\n";
        html += "                break;\n";
        html += "            }\n";
        html += "        }\n";
        html += "    }\n";
        html += " if (window.addEventListener) {\n"; // W3C standard
        html += "    window.addEventListener('scroll', scrollPage, false);\n";
        html += "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        html += "    window.addEventListener('load', scrollPage, false);\n";
        html += " } else if (window.attachEvent) {\n"; // Microsoft IE
        html += "    window.attachEvent('onScroll', scrollPage, false);\n";
        html += "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        html += "    window.attachEvent('onLoad', scrollPage, false);\n";
        html += " }\n";
        html += "</script>\n";
        html += "</head>\n";

        // Unlike the other two layouts, the body gets no onload handler here.
        html += "<body onClick=\"showTool()\">\n";
        html += "<table><tr>\n";

        String mangaLink;
        // The leftmost cell leads to the next chapter, the lower index, and exists only while
        // chapterIndex is above 0.
        if (chapterIndex > 0) {
            html += "<td id='img-" + 0 + "' style='width:8vw'><button type=\"button\" onClick=\"nextChap()\">&#8678;</button></td>\n"; // Back button
        }
        // Walks the list backwards but uses index = i + 1 for the id and label, so img-n is still
        // page n wherever it sits on screen and the seek bar's ids keep working.
        for (int i = pages.size() - 1; i >= 0; i--) {
            MangaInfo.ImageInfo image = pages.get(i);
            int index = i + 1;
            mangaLink = AppHelper.stripHtml(image.link);
            String path = AppHelper.findLocalFile(image.name, AppHelper.storageRootPath);
            if (path != null) {
                mangaLink = "file:///" + path;
            } else {
                // Custom proxy
                int funcType = MangaItalianoSource.getHostType(manga.link);
                if (funcType == 1 && Build.VERSION.SDK_INT < MangaItalianoSource.imageApiLimit) {
                    mangaLink = String.format(AppHelper.IMAGE_PROXY_URL, AppHelper.urlEncodeSpaces(mangaLink), AppHelper.urlEncodeSpaces(manga.chapterList.get(chapterIndex).link));
                }
            }

            html += "<td>\n";
            html += "<div class='image'>\n";
            if (path != null) {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' src=\"" + TextUtils.htmlEncode(mangaLink) + "\">\n";
            } else {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' class='lozad' data-src=\"" + TextUtils.htmlEncode(mangaLink) + "\">\n";
            }
            if (AppHelper.getInstance().isPageNumberEnabled(this)) {
                html += "<h6 class='pageNumber'>" + (index > 9 ? index : ("0" + index)) + "</h6>\n";
            } else {
                html += "<h6 class='pageNumber' style='display:none'>" + (index > 9 ? index : ("0" + index)) + "</h6>\n";
            }
            html += "</div>\n";
            html += "</td>\n";
        }
        // The rightmost cell, after page 1, leads to the previous chapter, the higher index.
        if (chapterIndex < manga.chapterList.size() - 1) {
            html += "<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"previousChap()\">&#8680;</button></td>\n";
        }
        html += "</tr></table>\n";
        html += "<script type=\"text/javascript\">\n";
        if (manga.chapterList.get(chapterIndex).posX != 0 || manga.chapterList.get(chapterIndex).posY != 0) {
        } else {
            // scrollWidth is beyond the last scroll position and the browser clamps it to the far
            // right, where page 1 sits.
            html += " setTimeout(function () { window.scrollTo(document.body.scrollWidth, 0); }, 100);\n"; // RTL
        }
        html += "</script>\n";
        // Lazy load
        html += "<script>\n";
        html += "const observer = lozad('.lozad', {\n";
        html += "    rootMargin: '0px 0px 500px 500px'\n";
        html += "});\n";
        html += "observer.observe();\n";
        html += "</script>\n";
        html += "<br><br><br></body></html>";

        Boolean isSecure = manga.link.contains("https://");
        manga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(manga.chapterList.get(chapterIndex).link, isSecure);
        html = AppHelper.toggleHttps(html, isSecure);
        html = html.replaceAll("file:///android_asset", "https://reader-assets.example");
        this.webView.loadDataWithBaseURL(manga.chapterList.get(chapterIndex).link, html, "text/html", "UTF-8", "");
    }

    /**
     * Builds the top-to-bottom layout: full-width block images stacked in a column, chapter
     * buttons above and below, and touch handlers that start a slow scroll when a finger rests on
     * the screen. It does not show the gesture guide.
     */
    private void loadHtmlVertical() {
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, " +
                "maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad" +
                ".min.js\" onerror=\"document.write('<script src=https://reader-assets.example/lozad.min.js><\\/script>')\"></script>\n";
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
        html += "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n"; // Background loading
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
        // In this layout a tap never pages; it always goes to the bridge's toolbar toggle.
        html += "    function showTool() {\n";
        html += "        window.AndroidFunction.showToolbar();\n";
        html += "    }\n";
        html += "    function showBottom() {\n";
        html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        html += "    }\n";
        // A touch arms a 500 ms timer; if the finger stays still until it fires, an interval
        // scrolls 1 px every 10 ms, about 100 px per second. Earlier timers and intervals are
        // cleared first, so repeated touches never stack scrolls.
        html += "    function touchstart() {\n";
        html += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        html += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        html += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        html += "    }\n";
        // Lift, move and cancel all land here. timer is not reset when it fires, so it is still
        // non-null while the interval runs, and this branch also stops a scroll already in
        // progress.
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

        String mangaLink;
        // The previous-chapter button sits above the first page and exists only when a higher
        // chapter index exists.
        if (chapterIndex < manga.chapterList.size() - 1) {
            html += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n"; // Back button
        }
        int count = 0;
        // Same per-image source choice and escaping as the paged layouts, but each image is its
        // own div with no table cell.
        for (MangaInfo.ImageInfo image : pages) {
            ++count;
            mangaLink = AppHelper.stripHtml(image.link);
            String path = AppHelper.findLocalFile(image.name, AppHelper.storageRootPath);
            if (path != null) {
                mangaLink = "file:///" + path;
            } else {
                // Custom proxy
                int funcType = MangaItalianoSource.getHostType(manga.link);
                if (funcType == 1 && Build.VERSION.SDK_INT < MangaItalianoSource.imageApiLimit) {
                    mangaLink = String.format(AppHelper.IMAGE_PROXY_URL, AppHelper.urlEncodeSpaces(mangaLink), AppHelper.urlEncodeSpaces(manga.chapterList.get(chapterIndex).link));
                }
            }

            html += "<div class='image'>\n";
            if (path != null) {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + count + "' src=\"" + TextUtils.htmlEncode(mangaLink) + "\">\n";
            } else {
                html += "<img onload=\"this.style.minHeight='0px'\" id='img-" + count + "' class='lozad' data-src=\"" + TextUtils.htmlEncode(mangaLink) + "\">\n";
            }
            if (AppHelper.getInstance().isPageNumberEnabled(this)) {
                html += "<h6 class='pageNumber'>" + (count > 9 ? count : ("0" + count)) + "</h6>\n";
            } else {
                html += "<h6 class='pageNumber' style='display:none'>" + (count > 9 ? count : ("0" + count)) + "</h6>\n";
            }
            html += "</div>\n";
        }
        // The next-chapter button sits below the last page and exists only while chapterIndex is
        // above 0.
        if (chapterIndex > 0) {
            html += "<button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }
        // Append extra script
        html += "<script type=\"text/javascript\">\n";
        if (manga.chapterList.get(chapterIndex).posX != 0 || manga.chapterList.get(chapterIndex).posY != 0) {
        } else {
            html += " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n";
        }
        html += "</script>\n";
        // Lazy load
        html += "<script>\n";
        html += "const observer = lozad('.lozad', {\n";
        html += "    rootMargin: '0px 0px 500px 500px'\n";
        html += "});\n";
        html += "observer.observe();\n";
        html += "</script>\n";

        // Trailing spacer after the last page: 90 px on large screens and 50 px otherwise, plus
        // three line breaks.
        if (AppHelper.isLargeScreen(this)) { // Check Large screen
            html += "<div style='display:block;height:90px'></div><br><br><br></body></html>";
        } else {
            html += "<div style='display:block;height:50px'></div><br><br><br></body></html>";
        }

        Boolean isSecure = manga.link.contains("https://");
        manga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(manga.chapterList.get(chapterIndex).link, isSecure);
        html = AppHelper.toggleHttps(html, isSecure);
        html = html.replaceAll("file:///android_asset", "https://reader-assets.example"); // Load asset references from the web host
        this.webView.loadDataWithBaseURL(manga.chapterList.get(chapterIndex).link, html, "text/html", "UTF-8", "");
    }

    /**
     * Hides the system bars and slides every control off screen over 500 ms: the top bar up by its
     * height plus the status bar, the seek bar down, and each side control right by its own width.
     * Example: a 120 px top bar under a 60 px status bar ends at -180.
     */
    private void hideControls() {
        hideSystemUi();
        try {
            ObjectAnimator.ofFloat(topBar, "translationY", -topBar.getHeight() - AppHelper.getStatusBarSize(this)).setDuration(500).start();
            // The offset is the web view's height minus the seek bar's current y, which puts the
            // bar's top on the view's bottom edge; with height 1800 and y 1700 it moves 100 px
            // down.
            ObjectAnimator.ofFloat(pageSeekBar, "translationY", webView.getHeight() - pageSeekBar.getY()).setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(modeButton, "translationX", modeButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(pageNumberButton, "translationX", pageNumberButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(autoButton, "translationX", autoButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(gotoTopButton, "translationX", gotoTopButton.getWidth()).setDuration(500).start();
            ObjectAnimator.ofFloat(rangeSlider, "translationX", rangeSlider.getWidth()).setDuration(500).start();
            controlsVisible = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views, wires the listeners, sets up the WebView and bridge, and ends by loading a
     * blank page. It must run after setContentView, and before loadChapter, which uses these
     * views.
     */
    private void initViews() {
        webView = findViewById(R.id.webView);
        topBar = findViewById(R.id.topBar);
        lockButton = findViewById(R.id.btnLock);
        modeButton = findViewById(R.id.btnMode);
        refreshButton = findViewById(R.id.btnRefresh);
        pageNumberButton = findViewById(R.id.btnPageNumber);
        autoButton = findViewById(R.id.btnAutoMode);
        gotoTopButton = findViewById(R.id.btnGoToTop);
        chapterButton = findViewById(R.id.btnChapter);

        gotoTopButton.setVisibility(View.GONE);

        chapterButton.setOnTouchListener(new TouchFeedbackListener());
        chapterButton.setOnClickListener(this::onChapterButtonClick);

        pageCountText = findViewById(R.id.pageCountText);
        pageSeekBar = findViewById(R.id.pageSeekBar);
        closeButton = findViewById(R.id.btnBack);
        progressBar = findViewById(R.id.progressBar);

        // Slider
        rangeSlider = findViewById(R.id.number_slide);
        // The stored speed is the 0-based slider position; sliderIndex holds it plus one, and the
        // slider is given back the 0-based value.
        sliderIndex = AppHelper.getInstance().getAutoSpeed(this) + 1;
        rangeSlider.setInitialIndex(sliderIndex - 1);
        rangeSlider.setOnSlideListener(this::onSliderChanged);

        // Attrs
        Drawable drawable = getResources().getDrawable(R.drawable.ic_back);
        Resources.Theme currentTheme = getTheme();
        TypedValue typedValue = new TypedValue();
        currentTheme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        closeButton.setImageDrawable(drawable);
        closeButton.setOnTouchListener(new TouchFeedbackListener());
        closeButton.setOnClickListener(this::onCloseClick);

        // extract the color from theme
        TypedValue thumbColorTv = new TypedValue();
        TypedValue textColTv = new TypedValue();
        // The thumb and text colours are read once here and captured by the seek bar listener,
        // which reuses them each time it rebuilds the thumb.
        currentTheme.resolveAttribute(R.attr.colorSeekThumb, thumbColorTv, true);
        currentTheme.resolveAttribute(R.attr.colorPrimaryText, textColTv, true);
        int thumbColor = thumbColorTv.data;
        int textColor = textColTv.data;

        // Leave room for ads
        if (!AdManager.adsRemoved) {
            AppHelper.setSeekBarMargin(this, pageSeekBar, 10);
        }

        // Init seek bar
        pageSeekBar.setVisibility(View.INVISIBLE);
        // Dragging only updates the number on the thumb; the page jumps once, when the finger
        // lifts.
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // update thumb text
                String tempNumber = String.valueOf(progress);
                // On every change the thumb is replaced with a 50 by 50 rounded box showing the
                // current page number.
                seekBar.setThumb(TextDrawableFactory.builder().beginConfig()
                        .textColor(textColor)
                        .width(50)
                        .height(50)
                        .endConfig()
                        .buildRoundRect(tempNumber, thumbColor, 50));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs scrollIntoView on the img whose id has the same number; 0 is raised to 1
                // because page ids start at img-1, and img-0 is the chapter cell in the paged
                // layouts.
                int iPage = seekBar.getProgress();
                if (iPage == 0) {
                    iPage = 1;
                }
                String javaScript = "javascript:";
                javaScript+= "document.getElementById('img-" + iPage + "').scrollIntoView();";
                webView.loadUrl(javaScript);
            }
        });

        // Setup screen orientation lock button
        int orientation = AppHelper.getInstance().getScreenOrientation(this);
        // Either locked orientation shows the same locked icon; any other saved value shows the
        // free-rotation icon.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            lockButton.setImageResource(R.drawable.ic_screen_orientation_100);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.ic_screen_orientation_100);
        } else {
            lockButton.setImageResource(R.drawable.ic_screen_orientation);
        }

        // Init auto scroll mode button
        if (AppHelper.getInstance().isAutoScroll(this)) {
            autoButton.setImageResource(R.drawable.ic_auto_mode_on);
            rangeSlider.setVisibility(View.VISIBLE);
        } else {
            autoButton.setImageResource(R.drawable.ic_auto_mode_off);
            rangeSlider.setVisibility(View.INVISIBLE);
        }

        // The page-number button is drawn bright when numbering is on and faded when it is off;
        // pageNumber() flips the same two alpha values.
        if (AppHelper.getInstance().isPageNumberEnabled(this)) {
            pageNumberButton.setAlpha(0.8f);
        } else {
            pageNumberButton.setAlpha(0.3f);
        }

        // Auto scroll is only available in vertical mode
        if (AppHelper.getInstance().getReadMode(this) != 0) {
            autoButton.setVisibility(View.INVISIBLE);
            rangeSlider.setVisibility(View.INVISIBLE);
        }

        // JavaScript is needed for the page scripts and the bridge. Built-in zoom is on with the
        // on-screen buttons hidden, so pinch works and the bridge's zoomIn and zoomOut calls have
        // an effect.
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        // Mixed content is always allowed, so http images can load into a page whose base URL is
        // https.
        webSettings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setUseWideViewPort(true);

        // Get User agent
        String userAgent = AppHelper.getUserAgentFor("https://mangaeden.com");
        webSettings.setUserAgentString(userAgent);
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Cached responses are used whenever present, even if expired, and the network is used
        // only on a miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Allow access file
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setBlockNetworkImage(false);

        // Add bridge for JS
        JsBridge jsload = new JsBridge(this);
        webView.addJavascriptInterface(jsload, "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        // The client starts auto scroll and position restore after real page loads, and can fetch
        // resources itself for one host type.
        webView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Skip the first finished load
                if (!pageStarted) {
                    pageStarted = true;
                    return;
                }
                // Auto start scrolling
                if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                    if (AppHelper.getInstance().isAutoScroll(getApplicationContext())) {
                        try {
                            handler.removeCallbacks(autoScrollTask);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        handler.postDelayed(autoScrollTask, 100);
                    }
                }
                // Setting restoredX to -1 makes the next restore run count as a fresh start rather
                // than a follow-up try.
                if (webView != null) {
                    // Wait for layout to finish
                    restoredX = -1;
                    webView.postDelayed(restorePositionTask, 500);
                }
            }

            // The request-based overload passes the URL string to the string overload, so both go
            // through one rule.
            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            // Runs on a WebView worker thread for each resource. For host type 9 on SDK levels at
            // or above imageApiLimit, and only while AppHelper.useIntercept is on, every http or
            // https URL except the loading spinner is fetched through HtmlSource, with the current
            // chapter link as referer and the chapter's httpClient, and returned as text/html in
            // UTF-8. Any throw falls back to the WebView's own loading.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    String referer = manga.chapterList.get(chapterIndex).link;
                    // Custom proxy
                    int funcType = MangaItalianoSource.getHostType(manga.link);
                    if (funcType == 9 && (Build.VERSION.SDK_INT >= MangaItalianoSource.imageApiLimit)) {
                        if (AppHelper.useIntercept) {
                            if (url.startsWith("http")) {
                                if (!url.endsWith("loading2.gif")) {
                                    return new WebResourceResponse("text/html", "UTF-8", new HtmlSource(url, referer).openStreamWithClient(httpClient));
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        // This first blank load is the one onPageFinished skips through pageStarted.
        loadEmptyPage();
    }

    /**
     * Load a blank page inside the webview
     */
    private void loadEmptyPage() {
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, " +
                "maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad" +
                ".min.js\" onerror=\"document.write('<script src=https://reader-assets.example/lozad.min.js><\\/script>')\"></script>\n";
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
        this.webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Restores values from a saved bundle: the manga (only when none is held), the download and
     * storage paths kept on AppHelper, the ads-removed flag (only ever set to true here) and the
     * chapter index, 0 when missing. A null bundle changes nothing.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            if (manga == null) {
                manga = MangaJsonStore.loadManga(savedInstanceState.getString("MangaName"));
            }
            AppHelper.currentDownloadPath = savedInstanceState.getString("COVER_PATH");
            AppHelper.storageRootPath = savedInstanceState.getString("STORE_PATH");
            if (savedInstanceState.getBoolean("DisableAds", false)) {
                AdManager.adsRemoved = true;
            }
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    /**
     * which is the chosen row of changeMode's three options and is stored as the read mode: 0
     * vertical, 1 left to right, 2 right to left. Each case saves the mode, swaps the mode icon,
     * sets the auto-scroll controls and the jump button's icon and tag, then renders the same
     * pages in the new layout. Leaving vertical mode stops auto scroll; coming back does not
     * restart it here, because onPageFinished does that once the new page loads.
     */
    private void onModeSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0: // Vertical mode
                AppHelper.getInstance().setReadMode(this, 0);
                modeButton.setImageResource(R.drawable.ic_custom_read_mode_default_icon_1);

                autoButton.setVisibility(View.VISIBLE);
                // Past half the content height the button offers top with tag 0, otherwise bottom
                // with tag 1, matching how gotoTop reads the tag.
                if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight()) / 2) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                    gotoTopButton.setTag(1);
                }
                renderPages();
                break;
            case 1: // Left to right
                AppHelper.getInstance().setReadMode(this, 1);
                modeButton.setImageResource(R.drawable.ic_custom_read_mode_default_icon);
                handler.removeCallbacks(autoScrollTask);

                autoButton.setVisibility(View.INVISIBLE);
                rangeSlider.setVisibility(View.INVISIBLE);

                // The horizontal cases choose between the two arrow icons with the same half-way
                // test, here applied to the horizontal scroll.
                if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight()) / 2) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                    gotoTopButton.setTag(1);
                }
                renderPages();
                break;
            case 2: // Right to left
                AppHelper.getInstance().setReadMode(this, 2);
                modeButton.setImageResource(R.drawable.ic_custom_read_mode_default_icon_2);
                handler.removeCallbacks(autoScrollTask);

                rangeSlider.setVisibility(View.INVISIBLE);
                autoButton.setVisibility(View.INVISIBLE);

                if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight()) / 2) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                    gotoTopButton.setTag(1);
                }
                renderPages();
                break;
            default:
                break;
        }
    }

    /**
     * index is the slider's 0-based position. autoScrollTask reads sliderIndex on every tick, so
     * the new speed applies at once; the value is also saved. The hide timer is pushed back a full
     * delay so the slider stays visible while it is being adjusted.
     */
    private void onSliderChanged(int index) {
        // update indicator
        sliderIndex = index + 1;
        AppHelper.getInstance().setAutoSpeed(getBaseContext(), index);
        // increase display time after finish sliding
        handler.removeCallbacks(toolbarHideTask);
        handler.postDelayed(toolbarHideTask, autoScrollDelay);
    }


    /**
     * which is the tapped row and becomes chapterIndex directly. The chapter being left is first
     * marked read with its scroll position, divided by the view scale, in the stored copy, and the
     * position is mirrored into the in-memory manga so a return can restore it. Then the view is
     * cleared, the chapter name shown, the chapter loaded, the view scrolled to the origin and the
     * ad view shown. Failures in either block are printed, and the dialog is dismissed in every
     * case.
     */
    private void onChapterPicked(AlertDialog dialog, View view, int which) {
        // Update current chapter
        try {
            MangaInfo loadedManga = MangaJsonStore.loadManga(manga.name);
            if (null == loadedManga) {
                loadedManga = manga;
            }
            // pages is pointed at the stored copy's list for the chapter being left, before
            // chapterIndex changes.
            pages = loadedManga.chapterList.get(chapterIndex).imageList;
            loadedManga.chapterList.get(chapterIndex).isRead = true;
            loadedManga.chapterList.get(chapterIndex).posX = webView.getScrollX() / webView.getScaleX(); // Current X position
            loadedManga.chapterList.get(chapterIndex).posY = webView.getScrollY() / webView.getScaleY(); // Current Y position
            manga.chapterList.get(chapterIndex).posX = loadedManga.chapterList.get(chapterIndex).posX;
            manga.chapterList.get(chapterIndex).posY = loadedManga.chapterList.get(chapterIndex).posY;
            MangaJsonStore.saveManga(loadedManga);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Load chapter
        chapterIndex = which;
        try {
            loadCount++;
            loadEmptyPage();
            Toast.makeText(getBaseContext(), manga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
            loadChapter();
            webView.scrollTo(0, 0);
            showAdView(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    /**
     * Run in a separate thread
     */
    private void clearOldPages() {
        try {
            for (MangaInfo.ChapterInfo chapterInfo : manga.chapterList) {
                if (!chapterInfo.isRead) {
                    continue;
                }
                // The open chapter is kept, matched by name without regard to case.
                if (chapterInfo.name.equalsIgnoreCase(manga.chapterList.get(chapterIndex).name)) {
                    continue;
                }
                // A name that keeps nothing but / and . would point at the manga's folder or above.
                if (chapterInfo.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) {
                    continue;
                }
                // The path is root/mangaName/chapterName with every character outside word
                // characters, the listed letter ranges, digits, _, /, . and - removed; a name such
                // as "Ch 1: Start?" becomes "Ch1Start".
                String folder = (AppHelper.storageRootPath + "/" + manga.name + "/" + chapterInfo.name).
                        replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File destFolder = new File(folder);
                // The manga folder's canonical path gets File.separator appended, so a sibling
                // such as .../Foo2 fails the prefix test against .../Foo, and canonical paths have
                // . and .. segments resolved before comparing.
                try {
                    // Only a chapter folder inside the manga's own folder is removed.
                    if (destFolder.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                        FileUtils.deleteDirectory(destFolder);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Calculate storage size after delete
            String folder = AppHelper.storageRootPath + "/" + manga.name;
            String storageSize = "";
            try {
                folder = folder.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File dest = new File(folder);
                long length = 0;
                if (dest.exists()) {
                    length = FileUtils.sizeOfDirectory(dest);
                }
                storageSize = FileUtils.byteCountToDisplaySize(length);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Reset status
            final String size = storageSize;
            runOnUiThread(() -> {
                try {
                    // The current chapter name is read before the merge so that chapter can be
                    // skipped by name afterwards.
                    String currentName = manga.chapterList.get(chapterIndex).name;
                    MangaInfo mInfo = AppHelper.getInstance().mergeMangaInfo(manga);
                    manga = mInfo;
                    // Every other read chapter gets its download count reset to 0 and its image
                    // list emptied, so opening it again makes loadChapter fetch a fresh list
                    // through PageLoader.
                    for (MangaInfo.ChapterInfo ci : mInfo.chapterList) {
                        if (!ci.isRead || ci.name.equalsIgnoreCase(currentName)) {
                            continue;
                        }
                        ci.downloadNumber = 0;
                        ci.imageList.clear();
                    }
                    manga.storage = size;
                    MangaJsonStore.saveManga(manga);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Show list of all chapter inside a dialog
     */
    private void showChapterList() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_list_chapter, null);
        builder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.title);
        RecyclerView recyclerChapter = dialogView.findViewById(R.id.recyclerChapter);

        title.setText(manga.name);
        // Update manga status for comparing
        MangaInfo mangaLatest = MangaJsonStore.loadManga(manga.name);
        if (null == mangaLatest) {
            mangaLatest = manga;
        }
        final DetailAdap chapAdapter = new DetailAdap(this, mangaLatest, chapterIndex);
        chapAdapter.isLoading = false;
        recyclerChapter.setAdapter(chapAdapter);
        recyclerChapter.setLayoutManager(new LinearLayoutManager(this));
        recyclerChapter.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        recyclerChapter.addItemDecoration(new VerticalSpaceItemDecorator(2));
        recyclerChapter.smoothScrollToPosition(chapterIndex);

        // The dialog is created before the row listener is attached because onChapterPicked needs
        // it in order to dismiss it.
        final AlertDialog alert = builder.create();
        recyclerChapter.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
            // Go to selected chapter
            onChapterPicked(alert, view, position);
        }));

        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Opens the chapter at chapterIndex: sets the title button, marks the chapter read in the
     * store, starts clearOldPages when auto delete is on, saves the chapter as last read, checks
     * the stored image list, then renders it or fetches a new one in the background. It needs
     * manga, chapterIndex and initViews in place, and ends by showing the controls and arming the
     * hide timer.
     */
    private void loadChapter() {
        // Show ads if needed
        AdManager.showAd(this, loadCount);
        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);
        if (manga == null) {
            manga = MangaJsonStore.loadManga(getIntent().getStringExtra("MangaName"));
        }
        // Create httpClient with proxy feature
        httpClient = AppHelper.getInstance().createHttpClient(manga.link);
        // The title drops the manga name, then everything up to the chapter label, keeping the
        // label (which is used as a regex). Short results get the label prefixed: for manga "Foo"
        // and chapter "Foo 12" the rest is "12", length 2, so the button shows the label, a space
        // and 12.
        String chapName = manga.chapterList.get(chapterIndex).name.replace(manga.name, "").trim();
        chapName = chapName.replaceAll(".*" + AppHelper.getStringRes(R.string.item_chapter), AppHelper.getStringRes(R.string.item_chapter)).trim();
        if (chapName.length() <= 5) {
            chapName = AppHelper.getStringRes(R.string.item_chapter) + " " + chapName;
        }
        chapterButton.setText(chapName);

        // Update current chapter
        MangaInfo loadedManga = MangaJsonStore.loadManga(manga.name);
        if (null == loadedManga) {
            loadedManga = manga;
        }
        // pages is the stored copy's own list, so clearing it below also empties that copy in
        // memory, and setPages later fills the same list.
        pages = loadedManga.chapterList.get(chapterIndex).imageList;
        loadedManga.chapterList.get(chapterIndex).isRead = true;
        MangaJsonStore.saveManga(loadedManga);

        // Delete pages of other read chapters
        if (AppHelper.getInstance().isAutoDelete(this)) {
            // Deletion runs on a new thread so file work stays off the UI thread.
            new Thread(Chapter.this::clearOldPages).start();
        }

        SharedPreferences sPref = this.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
        // The open chapter's name is saved under the manga name as the last one read.
        sPref.edit().putString(manga.name, manga.chapterList.get(chapterIndex).name).apply();

        pageCountText.setText(String.valueOf(pages.size()));
        progressBar.setVisibility(View.VISIBLE);

        // The stored list is thrown away if any link fails isAllowedUrl, if two consecutive links
        // are equal ignoring case, or if checking throws; [a, b, b] is cleared at the third item.
        if (pages.size() > 0) {
            try {
                String previousLink = "";
                for (MangaInfo.ImageInfo image : pages) {
                    String link = AppHelper.stripHtml(image.link);
                    if (!AppHelper.isAllowedUrl(image.link)) { // Check if url is valid
                        pages.clear();
                        break;
                    }
                    if (previousLink.equalsIgnoreCase(link)) { // Ensure all image is different
                        pages.clear();
                        break;
                    }
                    previousLink = link;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                pages.clear();
            }
        }

        // An empty, cleared or single-page list is fetched again by PageLoader, whose constructor
        // snapshots manga and chapterIndex now, on this thread; two or more pages render at once.
        if (pages.size() <= 1) { // Load page if needed
            pageExecutor.execute(new Chapter.PageLoader(this));
        } else {
            renderPages();
        }
        showControls();
        handler.postDelayed(toolbarHideTask, autoScrollDelay);
    }

    /**
     * Picks the layout from the stored read mode (0 vertical, 1 left to right, any other value
     * right to left), loads it, hides the spinner and sets the seek bar to a maximum of the page
     * count at position 1. A throw is printed and leaves the spinner and the seek bar as they
     * were.
     */
    private void renderPages() {
        try {
            int mode = AppHelper.getInstance().getReadMode(this);
            if (mode == 0) { // Vertical mode
                loadHtmlVertical();
            } else if (mode == 1) { // Left to right
                loadHtmlPaged();
            } else {
                loadHtmlReversed();
            }
            progressBar.setVisibility(View.INVISIBLE);
            pageSeekBar.setVisibility(View.VISIBLE);
            pageSeekBar.setMax(pages.size());
            pageSeekBar.setProgress(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the gesture guide overlay; the paged layouts call it only while the GUIDE preference
     * is false, and hideGuide closes it.
     */
    public void showGuide() {
        ((LinearLayout) this.findViewById(R.id.guideLayout)).setVisibility(View.VISIBLE);
    }

    public void hideGuide(View view) {
        ((LinearLayout) this.findViewById(R.id.guideLayout)).setVisibility(View.GONE);
    }

    /**
     * Immersive flags hide the status and navigation bars while keeping the layout stable; the ad
     * layout and its close button move back to offset 0 because no navigation bar covers them now.
     */
    public void hideSystemUi() {
        try {
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
            if (this.findViewById(R.id.layoutAds) != null) {
                ObjectAnimator.ofFloat(this.findViewById(R.id.layoutAds), "translationY", 0).setDuration(500).start();
                ObjectAnimator.ofFloat(this.findViewById(R.id.btnClose), "translationY", 0).setDuration(500).start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the layout flags but drops the hide flags, so both bars return, and lifts the ad
     * layout and its close button by the navigation bar's height so the bar does not cover them.
     */
    public void showSystemUiBars() {
        try {
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            if (this.findViewById(R.id.layoutAds) != null) {
                ObjectAnimator.ofFloat(this.findViewById(R.id.layoutAds), "translationY", -AppHelper.getNavigationBarSize(this)).setDuration(500).start();
                ObjectAnimator.ofFloat(this.findViewById(R.id.btnClose), "translationY", -AppHelper.getNavigationBarSize(this)).setDuration(500).start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles auto scroll and saves the setting. Turning it on starts the scroll chain 100 ms
     * later and restarts the hide timer; turning it off removes the chain. The button is hidden in
     * both paged layouts.
     */
    public void autoAction(final View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        if (AppHelper.getInstance().isAutoScroll(this)) {
            AppHelper.getInstance().setAutoScroll(this, false);

            autoButton.setImageResource(R.drawable.ic_auto_mode_off);
            rangeSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollTask);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Toast.makeText(this, AppHelper.getStringRes(R.string.chap_auto_scroll_hint_off), Toast.LENGTH_SHORT).show();
        } else {
            AppHelper.getInstance().setAutoScroll(this, true);

            autoButton.setImageResource(R.drawable.ic_auto_mode_on);
            rangeSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollTask, 100);
            handler.removeCallbacks(toolbarHideTask);
            handler.postDelayed(toolbarHideTask, autoScrollDelay);
            Toast.makeText(this, AppHelper.getStringRes(R.string.chap_auto_scroll_hint_on), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The three rows map by position to read modes 0, 1 and 2 in onModeSelected.
     */
    public void changeMode(final View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        final String[] options = {"Top to Bottom", "Left to Right", "Right to Left"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change screen orientation");

        // Show menu
        builder.setItems(options, this::onModeSelected);
        builder.show();
    }

    /**
     * Jumps to the start or end of the chapter according to the button's tag: tag 1 means go to
     * the end, anything else, including no tag, means go to the start, and each jump flips the tag
     * and the icon. The start is reached by animating the scroll to 0 over 400 ms; the end by a
     * page script scrolling to the full scroll size.
     */
    public void gotoTop(final View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        int mode = AppHelper.getInstance().getReadMode(this);
        webView.computeScroll();
        if (mode == 0) { // Vertical mode
            if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1) {
                // Go to end
                webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                gotoTopButton.setTag(0);
            } else {
                ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0);
                anim.setDuration(400);
                anim.start();

                // Go to top
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                gotoTopButton.setTag(1);
            }
        } else if (mode == 1) { // Left to right
            if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1) {
                // Go to end
                webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                gotoTopButton.setTag(0);
            } else {
                ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
                anim.setDuration(400);
                anim.start();

                // Go to top
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                gotoTopButton.setTag(1);
            }
        } else {
            // In right to left the start is the far right, where page 1 sits, so the branches
            // swap: tag 1 animates scrollX to 0, the last pages, and the other branch scrolls to
            // scrollWidth.
            if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1) {
                ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
                anim.setDuration(400);
                anim.start();

                // Go to end
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                gotoTopButton.setTag(0);
            } else {
                // Go to top
                webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                gotoTopButton.setTag(1);
            }
        }
    }

    /**
     * Hides the ad layout and its close button when the layout contains them; showAdView reverses
     * this and runs after each chapter switch.
     */
    public void hideAdView(View view) {
        if (this.findViewById(R.id.layoutAds) != null) {
            this.findViewById(R.id.layoutAds).setVisibility(View.GONE);
            this.findViewById(R.id.btnClose).setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the orientation lock. When locked to either sensor orientation it unlocks to full
     * sensor rotation; otherwise it locks to the screen's current portrait or landscape
     * orientation. The saved value is then applied and the hide timer restarted.
     */
    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        int orientation = AppHelper.getInstance().getScreenOrientation(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.ic_screen_orientation);
            AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            Toast.makeText(this, AppHelper.getStringRes(R.string.screen_orientation_hint_orientation_unspecified), Toast.LENGTH_SHORT).show();
        } else {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            lockButton.setImageResource(R.drawable.ic_screen_orientation_100);
            Toast.makeText(this, AppHelper.getStringRes(R.string.screen_orientation_hint_landscape), Toast.LENGTH_SHORT).show();
        }
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        handler.removeCallbacks(toolbarHideTask);
        handler.postDelayed(toolbarHideTask, autoScrollDelay);
    }

    /**
     * Order matters here: the theme is applied before the layout inflates so initViews resolves
     * the right theme colours, and requestWindowFeature must come before setContentView. After
     * that, the source locale is set if unknown, swipe-to-close is attached, the views are built,
     * manga and chapterIndex are recovered, the mode and jump icons are set, and the chapter
     * loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Use selected theme
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manga_chapter);

        // When no source is set yet, the lower-cased MANGA-SOURCE value from RootInfo becomes both
        // the locale and the source code; a missing value gives an empty string.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences rPref = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String country = rPref.getString("MANGA-SOURCE", "");
            country = country.toLowerCase();
            AppHelper.setLocale(this.getApplicationContext(), country);
            AppHelper.currentSourceCode = country;
        }
        // AppHelper's static preference names are set for this source before any setting below is
        // read.
        AppHelper.prefsName = "MangaItalianoInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaItaliano_preferences";
        // Swiping from the left edge closes the screen
        SlidrConfig config = new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT)
                .sensitivity(1.0f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0)
                .velocityThreshold(2400)
                .distanceThreshold(0.25f)
                .edge(true)
                .edgeSize(0.10f)
                .build();
        // edgeSize 0.10 limits the swipe to the left tenth of the screen; the screen closes after
        // a drag of a quarter of its width or a fling over the 2400 threshold.
        Slidr.attach(this, config);
        initViews();

        if (manga == null) {
            restoreState(savedInstanceState);
        }
        Intent preIntent = getIntent();
        // A saved bundle's value wins, then the intent's iPosChapter, then 0.
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", preIntent.getIntExtra("iPosChapter", 0)) : preIntent.getIntExtra("iPosChapter", 0);
        String mangaName = preIntent.getStringExtra("MangaName");
        if (manga == null) {
            manga = MangaJsonStore.loadManga(mangaName);
        }
        // A transparent view lets the themed window colour show through the page, whose body is
        // transparent too.
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (AppHelper.getInstance().getReadMode(this) == 0) {
            modeButton.setImageResource(R.drawable.ic_custom_read_mode_default_icon_1);
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
        } else if (AppHelper.getInstance().getReadMode(this) == 1) {
            modeButton.setImageResource(R.drawable.ic_custom_read_mode_default_icon);
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
        } else {
            modeButton.setImageResource(R.drawable.ic_custom_read_mode_default_icon_2);
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
        }
        loadChapter();
    }

    /**
     * Scrolls down sliderIndex pixels and re-posts itself every 10 ms until removed.
     * onPageFinished and onResume remove a pending copy before posting; onStop clears the whole
     * handler.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (webView != null) {
                webView.scrollBy(0, sliderIndex);
            }
            handler.postDelayed(this, 10);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Releases ads and the WebView, removes the task from recents, and stops the loader thread
     * from taking new work. A fetch already running still finishes; it is applied only if
     * PageLoader's weak reference still reaches this activity and the chapter has not changed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.destroy(this);
        AppHelper.getInstance().releaseWebView(webView);
        this.finishAndRemoveTask();
        ((ExecutorService) pageExecutor).shutdown();
    }

    /**
     * Saves reading state for the open chapter into the stored copy: the read flag, the scroll
     * position divided by the view scale, and the read fraction as seek bar progress over page
     * count, so page 5 of 20 saves 0.25. With no pages, the float division gives NaN or infinity
     * instead of throwing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            MangaInfo loadedManga = MangaJsonStore.loadManga(manga.name);
            if (null == loadedManga) {
                loadedManga = manga;
            }
            pages = loadedManga.chapterList.get(chapterIndex).imageList;
            loadedManga.chapterList.get(chapterIndex).isRead = true;
            loadedManga.chapterList.get(chapterIndex).posX = webView.getScrollX() / webView.getScaleX(); // Current X position
            loadedManga.chapterList.get(chapterIndex).posY = webView.getScrollY() / webView.getScaleY(); // Current Y position
            float lastRead = (float) pageSeekBar.getProgress() / (float) pages.size();
            loadedManga.chapterList.get(chapterIndex).fRead = lastRead; // save last reading percent
            MangaJsonStore.saveManga(loadedManga);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resume(this);
        AdManager.loadAds(this);
        // onStop removes the auto scroll; it runs again while the setting is on.
        if (AppHelper.getInstance().getReadMode(this) == 0 && AppHelper.getInstance().isAutoScroll(this)) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 100);
        }
        // The bars come back with the stable fullscreen layout flags, and the saved orientation is
        // applied again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves what restoreState reads back; manga must be non-null by this point.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("MangaName", manga.name);
        savedInstanceState.putString("COVER_PATH", AppHelper.currentDownloadPath);
        savedInstanceState.putString("STORE_PATH", AppHelper.storageRootPath);
        savedInstanceState.putBoolean("DisableAds", AdManager.adsRemoved);
        savedInstanceState.putInt("iPosChapter", chapterIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Drops every pending handler task, including auto scroll and the control hide; onResume
     * restarts only auto scroll.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Switches the page-number labels in the live page by script, without re-rendering, then saves
     * the inverted setting so the next render writes them shown or hidden to match.
     */
    public void pageNumber(final View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        boolean pageNumberEnabled = AppHelper.getInstance().isPageNumberEnabled(this);
        String statusOption;
        if (pageNumberEnabled) {
            pageNumberButton.setAlpha(0.3f);
            Toast.makeText(this, AppHelper.getStringRes(R.string.chap_pager_hint_off), Toast.LENGTH_SHORT).show();
            statusOption = "'none'";
        } else {
            pageNumberButton.setAlpha(0.8f);
            Toast.makeText(this, AppHelper.getStringRes(R.string.chap_pager_hint_on), Toast.LENGTH_SHORT).show();
            statusOption = "'block'";
        }
        // A javascript: URL runs the loop in the current page; statusOption already carries its
        // quotes, so it is inserted as a string literal.
        String links = "javascript:";
        links += "var arrPageNum = document.getElementsByClassName('pageNumber'); for(var i in arrPageNum){arrPageNum[i].style.display=" + statusOption + ";}";
        webView.loadUrl(links);
        AppHelper.getInstance().setPageNumber(this, !pageNumberEnabled);
    }

    /**
     * Re-renders the current page list in the current mode; nothing is fetched again.
     */
    public void refreshData(final View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);

        Toast.makeText(this, AppHelper.getStringRes(R.string.swipe_to_refresh_hint), Toast.LENGTH_SHORT).show();
        renderPages();
    }

    public void showAdView(View view) {
        if (this.findViewById(R.id.layoutAds) != null) {
            this.findViewById(R.id.layoutAds).setVisibility(View.VISIBLE);
            this.findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
        }
    }

    private void onChapterButtonClick(View view) {
        showChapterList();
    }

    private void onCloseClick(View view) {
        onBackPressed();
    }

    /**
     * Reverse of hideControls: shows the system bars, sets the top bar's offset to the status bar
     * height so it sits below it, slides the other controls back to 0, then sets the jump button
     * for the current mode from how far the view has scrolled.
     */
    private void showControls() {
        showSystemUiBars();
        try {
            ObjectAnimator.ofFloat(topBar, "translationY", AppHelper.getStatusBarSize(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(pageSeekBar, "translationY", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(modeButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(refreshButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(pageNumberButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(autoButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(rangeSlider, "translationX", 0).setDuration(500).start();

            controlsVisible = true;
            if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                // Example: with content height 4000, a scroll of 2500 is past half, so the button
                // offers top with tag 0.
                if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight()) / 2) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                    gotoTopButton.setTag(1);
                }
            } else if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 1) {
                if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight()) / 2) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                    gotoTopButton.setTag(1);
                }
            } else {
                if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight()) / 2) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                    gotoTopButton.setTag(1);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Target of toolbarHideTask; does nothing when the controls are already hidden, so a late
     * timer never animates them again.
     */
    private void hideControlsIfVisible() {
        if (controlsVisible) {
            hideControls();
        }
    }

    // The view position the last restore try left; the task stops once the reader scrolls away
    // from it or a try gets no closer.
    private int restoredX = -1, restoredY = -1;
    /**
     * Moves the view to the chapter's saved position, truncated to int, and retries every 500 ms
     * while the layout is still growing; a saved position with neither axis above 0 skips it.
     * Example: saved y 5000 while content first allows only 3000 lands at 3000, then 4600, then
     * 5000, and the next run finds the view in place and stops.
     */
    Runnable restorePositionTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Restore the saved scroll position of the chapter
                int origScrollX = (int) manga.chapterList.get(chapterIndex).posX;
                int origScrollY = (int) manga.chapterList.get(chapterIndex).posY;
                if (origScrollX > 0 || origScrollY > 0) {
                    if (restoredX >= 0 && (webView.getScrollX() != restoredX || webView.getScrollY() != restoredY)) return;
                    // Already in place: no scroll and no re-post, which ends the chain.
                    if (webView.getScrollX() == origScrollX && webView.getScrollY() == origScrollY) { // Wait layout finished
                    } else {
                        int lastX = restoredX, lastY = restoredY;
                        webView.scrollTo(origScrollX, origScrollY);
                        restoredX = webView.getScrollX();
                        restoredY = webView.getScrollY();
                        // Continue checking while the view gets closer
                        if (restoredX != lastX || restoredY != lastY) webView.postDelayed(this, 500);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public class JsBridge {
        /**
         * True while a single tap waits out the 200 ms double-tap window; it is read and written
         * only on the UI thread.
         */
        private Boolean toolbarPending = false;
        private Context appContext;

        /**
         * The context is kept for the chapter-name toasts shown on chapter moves.
         */
        JsBridge(Context context) {
            super();
            appContext = context;
        }

        /**
         * Cancels a pending position restore so it does not fight the reader's tap, then either
         * shows the controls and arms the hide timer, or hides them and cancels the timer.
         */
        private void toggleControls() {
            webView.removeCallbacks(restorePositionTask); // kill scroll lock
            if (!controlsVisible) {
                showControls();
                handler.removeCallbacks(toolbarHideTask);
                handler.postDelayed(toolbarHideTask, autoScrollDelay);
            } else {
                hideControls();
                handler.removeCallbacks(toolbarHideTask);
            }
        }

        /**
         * Fires when 200 ms pass without a second tap.
         */
        Runnable toolbarRunnable = () -> onToolbarDelayed();

        /**
         * Created while initViews builds the bridge on the UI thread, so its posts run on the UI
         * thread.
         */
        private Handler uHandler = new Handler();

        /**
         * Clears the pending flag and toggles the controls; runOnUiThread runs the toggle inline
         * because uHandler already runs this on the UI thread.
         */
        private void onToolbarDelayed() {
            toolbarPending = false;
            runOnUiThread(this::toggleControls);
        }

        /**
         * Saves the open chapter as read with its position, also copied into the in-memory manga
         * for later restore. Then, if a lower index exists, it counts a load for ads, steps
         * chapterIndex down by one, clears the view and opens that chapter; at index 0 only the
         * save happens.
         */
        private void goToNextChapter() {
            try {
                MangaInfo loadedManga = MangaJsonStore.loadManga(manga.name);
                if (null == loadedManga) {
                    loadedManga = manga;
                }
                pages = loadedManga.chapterList.get(chapterIndex).imageList;
                loadedManga.chapterList.get(chapterIndex).isRead = true;
                loadedManga.chapterList.get(chapterIndex).posX = webView.getScrollX() / webView.getScaleX(); // Current X position
                loadedManga.chapterList.get(chapterIndex).posY = webView.getScrollY() / webView.getScaleY(); // Current Y position
                manga.chapterList.get(chapterIndex).posX = loadedManga.chapterList.get(chapterIndex).posX;
                manga.chapterList.get(chapterIndex).posY = loadedManga.chapterList.get(chapterIndex).posY;
                MangaJsonStore.saveManga(loadedManga);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (chapterIndex > 0) { // Back chaper
                try {
                    loadCount++;
                    --chapterIndex;
                    loadEmptyPage();
                    // Update chapter
                    Toast.makeText(appContext, manga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                    loadChapter();
                    webView.scrollTo(0, 0);
                    showAdView(null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Icon setters used by onScroll: tag 1 makes gotoTop go to the end next and tag 0 to the
         * start, and each icon shows that direction.
         */
        private void setScrollIconTop() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
            gotoTopButton.setTag(0);
        }

        private void setScrollIconBottom() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
            gotoTopButton.setTag(1);
        }

        private void setScrollIconTopActive() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
            gotoTopButton.setTag(0);
        }

        private void setScrollIconBottomActive() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
            gotoTopButton.setTag(1);
        }

        private void setScrollIconLeftActive() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
            gotoTopButton.setTag(0);
        }

        private void setScrollIconRightActive() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
            gotoTopButton.setTag(1);
        }

        /**
         * Mirror of goToNextChapter: after the same save, it steps chapterIndex up while a higher
         * index exists. It does not increment loadCount.
         */
        private void goToPreviousChapter() {
            try {
                MangaInfo loadedManga = MangaJsonStore.loadManga(manga.name);
                if (null == loadedManga) {
                    loadedManga = manga;
                }
                pages = loadedManga.chapterList.get(chapterIndex).imageList;
                loadedManga.chapterList.get(chapterIndex).isRead = true;
                loadedManga.chapterList.get(chapterIndex).posX = webView.getScrollX() / webView.getScaleX(); // Current X position
                loadedManga.chapterList.get(chapterIndex).posY = webView.getScrollY() / webView.getScaleY(); // Current Y position
                manga.chapterList.get(chapterIndex).posX = loadedManga.chapterList.get(chapterIndex).posX;
                manga.chapterList.get(chapterIndex).posY = loadedManga.chapterList.get(chapterIndex).posY;
                MangaJsonStore.saveManga(loadedManga);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (chapterIndex < manga.chapterList.size() - 1) {
                try {
                    ++chapterIndex;
                    loadEmptyPage();
                    // Update chapter
                    Toast.makeText(appContext, manga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                    loadChapter();
                    webView.scrollTo(0, 0);
                    showAdView(null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Moves the seek bar to the page the script reports; the thumb label then follows through
         * onProgressChanged.
         */
        private void applyPageProgress(int pageNumber) {
            // Update Seekbar
            if (pageSeekBar.getProgress() != pageNumber) {
                pageSeekBar.setProgress(pageNumber);
            }
        }

        /**
         * zoomOut returns whether it could zoom out. If it could, the page was zoomed in, and five
         * more calls take it further toward the minimum; if not, it was already at the minimum and
         * two zoomIn steps enlarge it. So a double tap zooms out a zoomed page and zooms in an
         * unzoomed one.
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

        /**
         * Chooses the jump button's icon and tag from the scroll position in the current mode and
         * posts the change to the UI thread. In vertical mode it offers top only when the tag is 1
         * and the view is past half the content height; otherwise it offers bottom.
         */
        @JavascriptInterface
        public void onScroll() {
            if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1 && webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight()) / 2) {
                    runOnUiThread(this::setScrollIconTopActive);
                } else {
                    runOnUiThread(this::setScrollIconBottomActive);
                }
            } else if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 1) {
                if (Integer.parseInt(gotoTopButton.getTag().toString()) == 1 && webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight()) / 2) {
                    runOnUiThread(this::setScrollIconLeftActive);
                } else {
                    runOnUiThread(this::setScrollIconRightActive);
                }
            } else {
                // Direction RTL
                if (Integer.parseInt(gotoTopButton.getTag().toString()) == 1 && webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight()) / 2) {
                    runOnUiThread(this::setScrollIconTop);
                } else {
                    runOnUiThread(this::setScrollIconBottom);
                }
            }
        }

        /**
         * Reached by page taps that did not page. A first tap arms toolbarRunnable; a second tap
         * before it fires cancels it and zooms instead, so a double tap never also toggles the
         * controls.
         */
        @JavascriptInterface
        public void showToolbar() {
            runOnUiThread(() -> {
                if (toolbarPending) {
                    uHandler.removeCallbacks(toolbarRunnable);
                    toolbarPending = false;
                    toggleZoom();
                } else {
                    toolbarPending = true;
                    // A second tap within 200ms is a double click, otherwise a single click
                    uHandler.postDelayed(toolbarRunnable, 200);
                }
            });
        }

        /**
         * Called by the next-chapter button in the page; the switch runs on the UI thread.
         */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(this::goToNextChapter);
        }

        /**
         * Called by the previous-chapter button in the page; the switch runs on the UI thread.
         */
        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(this::goToPreviousChapter);
        }

        /**
         * Scrolls the view to coordinates given by a page script.
         */
        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        /**
         * Receives the 1-based page number from scrollPage and applies it on the UI thread.
         */
        @JavascriptInterface
        public void setProgressPage(int pageNumber) {
            runOnUiThread(() -> applyPageProgress(pageNumber));
        }
    }

    /**
     * Loads the page list of the current chapter in the background
     */
    private class PageLoader implements Runnable {
        /**
         * Held weakly so a closed activity can be collected during a slow fetch. The manga and
         * chapter position are captured in the constructor on the UI thread, so a later chapter
         * switch does not change what this run fetches.
         */
        private WeakReference<Chapter> chapterRef;
        private MangaInfo mangaSnapshot;
        private int chapterPos;

        public PageLoader(Chapter context) {
            this.chapterRef = new WeakReference<>(context);
            this.mangaSnapshot = chapterRef.get().manga;
            this.chapterPos = chapterRef.get().chapterIndex;
        }

        /**
         * Orders images by iNum ascending; any throw is printed and the pair is treated as equal.
         */
        private static int compareImages(MangaInfo.ImageInfo item1, MangaInfo.ImageInfo item2) {
            try {
                return Integer.compare(item1.iNum, item2.iNum);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void run() {
            // Fetches the chapter's image list through MangaItalianoSource and sorts it. A
            // non-empty result is written into the chapter entry of the stored copy, or of the
            // snapshot when nothing is stored, but only if that position still exists. The list
            // reaches the activity on the UI thread only if the activity is still alive.
            MangaItalianoSource source = MangaItalianoSource.getInstance();
            List<MangaInfo.ImageInfo> pages = source.loadPages(mangaSnapshot.name, mangaSnapshot.chapterList.get(chapterPos).name, mangaSnapshot.chapterList.get(chapterPos).link);
            // Sort items
            Comparator compar = (Comparator<MangaInfo.ImageInfo>) (item1, item2) -> compareImages(item1, item2);
            try {
                // A failed sort is printed, and the list is kept in fetched order.
                Collections.sort(pages, compar);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (pages.size() > 0) {
                MangaInfo loadedManga = MangaJsonStore.loadManga(mangaSnapshot.name);
                if (null == loadedManga) {
                    loadedManga = mangaSnapshot;
                }
                if (chapterPos < loadedManga.chapterList.size()) {
                    loadedManga.chapterList.get(chapterPos).imageList = pages;
                    MangaJsonStore.saveManga(loadedManga);
                }
            }
            Chapter act = chapterRef.get();
            if (null != act) {
                AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                    // A result for a chapter the reader has already left is dropped here, though
                    // the store was updated above.
                    if (act.chapterIndex == chapterPos) {
                        setDataResponse(act, pages);
                    }
                });
            }
        }

        private static void setDataResponse(Chapter act, List<MangaInfo.ImageInfo> pages) {
            act.setPages(pages);
        }
    }

    /**
     * Copies the fetched list into the existing pages list, the one loadChapter took from the
     * stored copy, then updates the count and renders. Because it clears first and then adds, an
     * empty fetched list renders a page with no images.
     */
    private void setPages(List<MangaInfo.ImageInfo> pages) {
        this.pages.clear();
        this.pages.addAll(pages);
        pageCountText.setText(String.valueOf(this.pages.size()));
        renderPages();
    }
}
