/*
 * Shows one chapter of a manga as generated HTML in a WebView and lets the reader move between
 * chapters, change the read mode, zoom, auto scroll and jump to a page. onCreate resolves the
 * manga and chapterIndex. loadChapter then marks the chapter read and either builds the page at
 * once with reloadPages from the stored images, or hands a ChapterLoader to a single-thread
 * executor, which saves the fetched pages and returns them through setPages. The page's script
 * calls ScriptBridge as window.AndroidFunction for taps, scrolling and chapter steps, and the
 * bridge moves that work onto the UI thread. saveReadPosition stores the scroll position before
 * each chapter change and on pause, and restoreScrollTask scrolls back to it after each load
 * finishes.
 */
package man.appworld.th.activity;

import android.animation.ObjectAnimator;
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
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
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
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.th.adapter.DetailAdap;

import app.core.AdManager;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.MangaJsonStore;
import app.core.MangaThaiSite;
import app.core.TextDrawableFactory;
import app.core.TouchFeedbackListener;

import org.apache.commons.io.FileUtils;

/**
 * The Thai chapter reader, opened from a chapter row of Detail with extras "iPosChapter" (index in
 * the manga's chapter list, newest first) and "MangaName", and AppHelper.currentManga. It shows the
 * chapter's pages in a WebView, top to bottom, left to right or right to left; the pages come from
 * the stored chapter (downloaded files are shown from storage) or MangaThaiSite.getChapterPages.
 * Opening a chapter marks it read; the buttons at both ends move to the previous and the next
 * chapter.
 */
public class Chapter extends Activity {

    /** Called from the page's script as window.AndroidFunction. */
    public class ScriptBridge {
        private Context context;
        /**
         * This is the bridge's own handler, separate from the activity's handler, so the
         * removeCallbacksAndMessages call in onStop does not clear a pending tap timeout.
         */
        private Handler handler = new Handler();
        /**
         * True from a first tap until either the 200 ms timeout runs or a second tap arrives.
         */
        private boolean toolbarShown = false;

        ScriptBridge(Context context) {
            this.context = context;
        }

        /**
         * Runs 200 ms after a tap when no second tap came, and so turns that tap into a toolbar
         * toggle.
         */
        Runnable hideToolbarTask = () -> onToolbarTimeout();

        /**
         * Cancels a pending scroll restore and a pending auto-hide. If the bars are hidden it
         * shows them and schedules toolbarTask to hide them again after scrollDelay (10,000 ms);
         * if they are shown it hides them at once.
         */
        private void toggleBars() {
            webView.removeCallbacks(restoreScrollTask);
            Chapter.this.handler.removeCallbacks(toolbarTask);
            if (!toolbarVisible) {
                showBars();
                Chapter.this.handler.postDelayed(toolbarTask, scrollDelay);
                return;
            }
            hideBars();
        }

        private void onToolbarTimeout() {
            // Clears the tap state, so the next tap opens a new double-tap window.
            toolbarShown = false;
            runOnUiThread(() -> toggleBars());
        }

        /** Moves by step in the chapter list (-1 is the newer chapter) and loads it. */
        private void stepChapter(int step) {
            // The chapter being left is saved first, while chapterIndex still points at it;
            // saveReadPosition also points pageList at that chapter's stored list.
            saveReadPosition();
            // The list is newest first. With 10 chapters and the reader at index 3, a step of -1
            // opens index 2 (newer) and a step of 1 opens index 4 (older); a target outside 0..9
            // does nothing.
            int target = chapterIndex + step;
            if (target >= 0 && target < manga.chapterList.size()) {
                try {
                    // loadCount counts chapter changes and is handed to AdManager.showAd in
                    // loadChapter.
                    loadCount++;
                    // chapterIndex changes before anything loads, so a ChapterLoader still running
                    // for the old chapter sees a different index and drops its pages.
                    chapterIndex = target;
                    // The blank page replaces the old chapter's images while the new chapter is
                    // prepared.
                    loadEmptyPage();
                    Toast.makeText(context, manga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                    loadChapter();
                    webView.scrollTo(0, 0);
                    // The ad view is shown again after every chapter change, even if the reader
                    // closed it.
                    showAdView(null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        private void adjustZoom() {
            // zoomOut returns false when the view cannot zoom out any further. In that case the
            // view zooms in two steps; otherwise it zooms out up to five more steps. A double tap
            // therefore switches between fully zoomed out and a closer view.
            if (webView.zoomOut()) {
                for (int i = 0; i < 5; i++) webView.zoomOut();
            } else {
                webView.zoomIn();
                webView.zoomIn();
            }
        }

        @JavascriptInterface
        public void onScroll() {
            // Only refreshes the go-to button's direction for the new scroll position; the change
            // is made on the UI thread.
            runOnUiThread(() -> setGotoTopIcon());
        }

        // A second tap within 200 ms toggles the zoom; a single tap toggles the bars.
        @JavascriptInterface
        public void showToolbar() {
            // Script-interface calls arrive on a WebView thread, so the tap state and the zoom are
            // changed on the UI thread.
            runOnUiThread(() -> {
                // A tap while the first one is still pending cancels the single-tap toggle and
                // changes the zoom instead.
                if (toolbarShown) {
                    handler.removeCallbacks(hideToolbarTask);
                    toolbarShown = false;
                    adjustZoom();
                    return;
                }
                toolbarShown = true;
                handler.postDelayed(hideToolbarTask, 200);
            });
        }

        @JavascriptInterface
        public void nextChapter() {
            // Newer means one index lower, because the chapter list is newest first.
            runOnUiThread(() -> stepChapter(-1));
        }

        @JavascriptInterface
        public void previousChapter() {
            // Older means one index higher in the newest-first list.
            runOnUiThread(() -> stepChapter(1));
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        @JavascriptInterface
        public void setProgressPage(int p) {
            // p is the 1-based position, in document order, of the first image the script finds in
            // view.
            runOnUiThread(() -> {
                // Right to left, the pages stand in reverse document order.
                int page = AppHelper.getInstance().getReadMode(context) == 2 ? pageList.size() + 1 - p : p;
                // Progress is set only when it changes, which avoids redrawing the thumb in
                // onProgressChanged for the same value. In right-to-left mode with 12 pages, p = 1
                // is the leftmost image, which is page 12 + 1 - 1 = 12.
                if (pageSeekBar.getProgress() != page) pageSeekBar.setProgress(page);
            });
        }
    }

    /** Fetches the chapter's pages from the site, stores them with the chapter and shows them. */
    private static class ChapterLoader implements Runnable {
        /**
         * The chapter index at the time the loader was created; it is compared with the activity's
         * index when the pages come back.
         */
        private int chapterIndex;
        /**
         * A weak reference, so a running fetch does not keep a closed activity from being
         * collected.
         */
        private WeakReference<Chapter> activityRef;
        private MangaInfo manga;

        ChapterLoader(Chapter activity) {
            this.activityRef = new WeakReference<>(activity);
            this.manga = activity.manga;
            this.chapterIndex = activity.chapterIndex;
        }

        @Override
        public void run() {
            MangaInfo.ChapterInfo chapter = manga.chapterList.get(chapterIndex);
            // Runs on the executor's thread and gets the chapter's pages from MangaThaiSite by
            // manga name, chapter name and chapter link.
            List<MangaInfo.ImageInfo> pages = MangaThaiSite.getInstance().getChapterPages(manga.name, chapter.name, chapter.link);
            // Pages of the paged reader arrive in the order their requests finish.
            Collections.sort(pages, (x, y) -> Integer.compare(x.iNum, y.iNum));
            // An empty result is not saved, so the stored chapter keeps whatever list it had.
            if (pages.size() > 0) {
                // The stored copy is reloaded, so fields saved since the activity read the manga
                // are kept; the in-memory manga is used only when nothing is stored.
                MangaInfo stored = MangaJsonStore.loadManga(manga.name);
                if (stored == null) stored = manga;
                // Guards against a stored chapter list that is shorter than the index.
                if (chapterIndex < stored.chapterList.size()) {
                    stored.chapterList.get(chapterIndex).imageList = pages;
                    MangaJsonStore.saveManga(stored);
                }
            }
            // The activity may already be gone when the fetch ends; in that case the pages are
            // only stored.
            Chapter activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Pages that arrive for a chapter the reader has already left are dropped. An
                    // empty list still goes to setPages, which then shows a page with no images.
                    if (activity.chapterIndex == chapterIndex) activity.setPages(pages);
                });
            }
        }
    }

    /**
     * Head shared by every generated page. It sets a viewport that allows zoom up to 5x and loads
     * the lazy image loader from a fallback source if the first one fails. It also styles the
     * page-number label and the body. The style block is left open, and each mode's head closes
     * it.
     */
    private static final String HEAD = "<html><head>\n"
            + "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n"
            + "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=\\'text/javascript\\' src=\\'https://static.example/lozad.min.js\\'><\\/script>')\"></script>\n"
            + "<style>\n"
            + " h6 { position: absolute; bottom: -15px; right: 5px; padding: 3px; background-color:#F5DEB3; color:#8B5F65; }\n"
            + " body { background-color:transparent; margin: 0; padding: 0; }\n";

    /**
     * Script shared by both layouts. The chapter buttons call the bridge. On scroll,
     * DOMContentLoaded and load it reports the first image whose bottom lies below a fifth of the
     * viewport height and whose right edge lies right of a fifth of its width. On a view 1000 px
     * tall, the first image whose bottom is below 200 px is reported by its 1-based index.
     */
    private static final String CHAPTER_SCRIPT = """
                function previousChap() { window.AndroidFunction.previousChapter(); }
                function nextChap() { window.AndroidFunction.nextChapter(); }
                function showBottom() { var b = document.getElementById("bottomChap"); if (b) b.style.visibility = "visible"; }
                function isElementInViewport (el) {
                    var rect = el.getBoundingClientRect();
                    return (rect.bottom > (window.innerHeight/5) && rect.right > (window.innerWidth/5));
                }
                function scrollPage() {
                    var arrNode = document.getElementsByClassName('image');
                    for (var i = 0; i < arrNode.length; i++) {
                        if (isElementInViewport(arrNode[i])) { window.AndroidFunction.setProgressPage(i+1); break; }
                    }
                }
                window.addEventListener('scroll', scrollPage, false);
                window.addEventListener('DOMContentLoaded', scrollPage, false);
                window.addEventListener('load', scrollPage, false);
            """;

    /** Top to bottom: a long press scrolls slowly. */
    private static final String VERTICAL_HEAD = HEAD + """
                .image { position: relative; }
                img { background: url(file:///android_asset/loading2.gif) no-repeat center center transparent; background-size: contain; min-width: 200px; min-height: 150px; display: block; width: 100%; margin-bottom: 1px; border: none; }
                button { background-color: #808080; display: block; width: 100%; min-height: 8%; border: none; border-radius: 4px; font-size:26sp; color: #FFFFFF; }
            </style>
            <script type="text/javascript">
                var timer = null;
                var interval = null;
                function showTool() { window.AndroidFunction.showToolbar(); }
                function touchstart() {
                    if (timer != null) { clearTimeout(timer); timer = null; }
                    if (interval != null) { clearInterval(interval); interval = null; }
                    timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);
                }
                function touchend() {
                    if (timer != null) { clearTimeout(timer); timer = null; if (interval != null) { clearInterval(interval); interval = null; } }
                }
                window.addEventListener('touchstart', touchstart, false);
                window.addEventListener('touchend', touchend, false);
                window.addEventListener('touchmove', touchend, false);
                window.addEventListener('touchcancel', touchend, false);
            """ + CHAPTER_SCRIPT + "</script>\n</head>\n<body onClick=\"showTool()\" onload=\"showBottom()\">\n";

    /** Left to right and right to left: one page a screen; a tap on a side turns the page. */
    private static final String HORIZONTAL_HEAD = HEAD + """
                .image { position: relative; width: 100vw; }
                table { border: none; margin: 0; padding: 0; }
                td { valign: middle; white-space: nowrap; height: 100vh; }
                img { background: url(file:///android_asset/loading2.gif) no-repeat center center transparent; background-size: contain; min-width: 200px; min-height: 150px; margin-right: 5px; border: none; max-width: 100vw; max-height: 100vh; }
                button { background-color: #808080; height: 100%; width: 100%; border: none; border-radius: 4px; font-size:26sp; color: #FFFFFF; }
            </style>
            <script type="text/javascript">
                function showTool() {
                    var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;
                    var imgs = document.getElementsByTagName('td');
                    for (var i = 0; i < imgs.length; i++) {
                        if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {
                            if (event.clientX > width*2/3) { window.scrollTo(imgs[i].offsetLeft,0); return; }
                            else if (event.clientX < width/3) {
                                if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) window.scrollTo(imgs[i-1].offsetLeft,0);
                                else window.scrollTo(imgs[i-2].offsetLeft,0);
                                return;
                            }
                        }
                    }
                    window.AndroidFunction.showToolbar();
                }
            """ + CHAPTER_SCRIPT + "</script>\n</head>\n<body onClick=\"showTool()\" onload=\"showBottom()\">\n<table><tr>\n";

    /**
     * Starts lazy loading for images of class lozad, with margins of 500 px at the bottom and left
     * so images load shortly before they reach the view. It is appended after the images, so they
     * exist when observe runs.
     */
    private static final String LOZAD = "<script>\nconst observer = lozad('.lozad', {\n    rootMargin: '0px 0px 500px 500px'\n});\nobserver.observe();\n</script>\n";

    private Button chapterButton;
    /**
     * Index into manga.chapterList, where 0 is the newest chapter. Page building, position saving
     * and the loader's check all read it.
     */
    private int chapterIndex = 0;
    /**
     * Pages of the current chapter. loadChapter and saveReadPosition point it at the stored
     * chapter's list, and setPages refills that list in place.
     */
    private List<MangaInfo.ImageInfo> pageList;
    private ImageButton orientationButton;
    private ImageButton modeButton;
    private ImageButton refreshButton;
    private ImageButton pageNumberButton;
    private ImageButton autoScrollButton;
    private ImageButton gotoTopButton;
    private ImageButton backButton;
    private ProgressBar progressBar;
    /**
     * Runs the auto-hide and auto-scroll tasks; onStop removes everything queued on it.
     */
    private Handler handler = new Handler();
    private int loadCount = 0;
    /**
     * Taken from AppHelper.currentManga when the activity is created; onCreate loads the manga
     * from storage if that is null.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private TextView pageCountText;
    private SeekBar pageSeekBar;
    private RangeSliderView rangeSlider;
    /**
     * Milliseconds the bars stay visible after being shown before toolbarTask hides them.
     */
    private int scrollDelay = 10000;
    /**
     * Pixels moved on each 10 ms auto-scroll tick. It is the slider index plus one, so index 0
     * gives 1 px per tick, or 100 px a second.
     */
    private int scrollStep = 1;
    private LinearLayout topBar;
    private boolean toolbarVisible = true;
    /**
     * Set on the first onPageFinished, which belongs to the blank page that initViews loads.
     */
    private boolean firstPageLoaded = false;
    /**
     * Hides the bars only if they are still showing, so a late run after the reader has hidden
     * them does nothing.
     */
    private Runnable toolbarTask = () -> {
        if (toolbarVisible) hideBars();
    };
    private MyWebView webView;
    /**
     * A single thread, so ChapterLoaders run one after another rather than at the same time.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Reposts itself every 10 ms until it is removed from the handler. At scrollStep 3 it moves
     * 300 px a second.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (webView != null) webView.scrollBy(0, scrollStep);
            handler.postDelayed(this, 10);
        }
    };
    /**
     * Scroll position reached by the last restore attempt, or -1 before the first attempt of a
     * load; it shows whether the reader has moved the page since.
     */
    private int restoredX = -1;
    private int restoredY = -1;
    /**
     * Scrolls to the chapter's saved position and retries every 500 ms while the page can still be
     * moved further, for example while loading images make it taller. It stops when the position
     * is reached, when a retry ends where the last one did, or when the reader has scrolled away.
     * A saved position of 0,0 is not restored.
     */
    private Runnable restoreScrollTask = new Runnable() {
        @Override
        public void run() {
            try {
                int posX = (int) manga.chapterList.get(chapterIndex).posX;
                int posY = (int) manga.chapterList.get(chapterIndex).posY;
                if ((posX > 0 || posY > 0) && (webView.getScrollX() != posX || webView.getScrollY() != posY)) {
                    // The page is no longer where the last attempt left it, so the reader has
                    // scrolled and the restore stops.
                    if (restoredX >= 0 && (webView.getScrollX() != restoredX || webView.getScrollY() != restoredY)) return;
                    int lastX = restoredX, lastY = restoredY;
                    webView.scrollTo(posX, posY);
                    restoredX = webView.getScrollX();
                    restoredY = webView.getScrollY();
                    // A first attempt toward y 5000 on a page still only 3000 tall ends near the
                    // bottom. The retry 500 ms later goes further as images load, until two
                    // attempts end at the same place.
                    if (restoredX != lastX || restoredY != lastY) webView.postDelayed(this, 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Keeps scraped image links from breaking out of the HTML attribute they are written into.
    private static String escapeAttribute(String value) {
        // Null stays null. Only double quotes are replaced, because every caller puts the value
        // inside double quotes.
        return value == null ? null : value.replace("\"", "&quot;");
    }

    /** One page: the stored file when it was downloaded, else the site's image, loaded lazily. */
    private String pageHtml(int number, MangaInfo.ImageInfo page) {
        // A non-null result from findLocalFile for the page's name under the storage root means
        // the page is shown from that downloaded file.
        String localPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
        // A local file is set as src at once. A remote image gets data-src and class lozad, so the
        // lazy loader fills in src when the image nears the view.
        String source = localPath != null ? "src=\"" + escapeAttribute("file:///" + localPath) + "\""
                : "class='lozad' data-src=\"" + escapeAttribute(AppHelper.escapeUrlChars(page.link)) + "\"";
        // The id img-N is the target the seek bar scrolls to. onload removes the placeholder's 150
        // px minimum height. Numbers below 10 get a leading zero, so page 7 shows 07.
        return "<div class='image'>\n<img onload=\"this.style.minHeight='0px'\" id='img-" + number + "' " + source + ">\n"
                + "<h6 class='pageNumber'" + (AppHelper.getInstance().isPageNumberEnabled(this) ? "" : " style='display:none'") + ">"
                + (number > 9 ? String.valueOf(number) : "0" + number) + "</h6>\n</div>\n";
    }

    /**
     * Builds the chapter's page for the read mode (0 top to bottom, 1 left to right, 2 right to
     * left) and loads it. The button before the pages leads to the older chapter, the one after
     * them to the newer one (right to left: the other way round).
     */
    private void reloadPages() {
        try {
            int mode = AppHelper.getInstance().getReadMode(this);
            // The guide for the horizontal modes is shown once; the GUIDE flag in MangaThaiInfo
            // records that it has been shown.
            if (mode != 0) {
                SharedPreferences prefs = getSharedPreferences("MangaThaiInfo", MODE_PRIVATE);
                if (!prefs.getBoolean("GUIDE", false)) {
                    showGuide();
                    prefs.edit().putBoolean("GUIDE", true).apply();
                }
            }
            // These flags decide which chapter buttons appear. With 5 chapters, index 4 (the
            // oldest) has no older button and index 0 has no newer one.
            boolean older = chapterIndex < manga.chapterList.size() - 1;
            boolean newer = chapterIndex > 0;
            // A saved position of 0,0 means the chapter opens at its beginning, so a script
            // scrolls there after 100 ms (to the right end in right-to-left mode).
            boolean atStart = manga.chapterList.get(chapterIndex).posX == 0.0f && manga.chapterList.get(chapterIndex).posY == 0.0f;
            StringBuilder html = new StringBuilder(mode == 0 ? VERTICAL_HEAD : HORIZONTAL_HEAD);
            if (mode == 0) {
                if (older) html.append("<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n");
                for (int i = 0; i < pageList.size(); i++) html.append(pageHtml(i + 1, pageList.get(i)));
                if (newer) html.append("<button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n");
                html.append("<script type=\"text/javascript\">\n").append(atStart ? " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n" : "").append("</script>\n");
                // A blank block ends the page below the last button: 90 px on large screens, 50 px
                // otherwise.
                html.append(LOZAD).append("<div style='display:block;height:").append(AppHelper.isLargeScreen(this) ? 90 : 50).append("px'></div>");
            } else {
                // Left to right, the older-chapter button comes first and the newer one last.
                // Right to left, they swap, so the newer chapter sits at the left end and the
                // older one at the right end, where reading starts.
                String first = mode == 1 ? (older ? "previousChap()" : null) : (newer ? "nextChap()" : null);
                String last = mode == 1 ? (newer ? "nextChap()" : null) : (older ? "previousChap()" : null);
                if (first != null) html.append("<td style='width:8vw'><button type=\"button\" onClick=\"").append(first).append("\">&#8678;</button></td>\n");
                for (int i = 0; i < pageList.size(); i++) {
                    // Right to left writes the cells in reverse order. With 3 pages the cells hold
                    // pages 3, 2, 1, and each page keeps its own number and img id.
                    int index = mode == 1 ? i : pageList.size() - 1 - i;
                    html.append("<td>\n").append(pageHtml(index + 1, pageList.get(index))).append("</td>\n");
                }
                if (last != null) html.append("<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"").append(last).append("\">&#8680;</button></td>\n");
                // Right to left starts at scrollWidth, the page's right end, where page 1 stands.
                html.append("</tr></table>\n<script type=\"text/javascript\">\n")
                        .append(atStart ? (mode == 1 ? " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n" : " setTimeout(function () { window.scrollTo(document.body.scrollWidth, 0); }, 100);\n") : "")
                        .append("</script>\n").append(LOZAD);
            }
            html.append("<br><br><br></body></html>");
            // toggleHttps is applied to the chapter link and to the whole page, with the scheme of
            // the manga's link as the flag.
            boolean isHttps = manga.link.contains("https://");
            manga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(manga.chapterList.get(chapterIndex).link, isHttps);
            webView.loadDataWithBaseURL("", AppHelper.toggleHttps(html.toString(), isHttps), "text/html", "UTF-8", "");
            progressBar.setVisibility(View.INVISIBLE);
            pageSeekBar.setVisibility(View.VISIBLE);
            // The seek bar ranges over the page count and goes back to page 1 on every build.
            pageSeekBar.setMax(pageList.size());
            pageSeekBar.setProgress(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadEmptyPage() {
        // A page with no images, only a tap handler, so the bars can still be toggled while pages
        // load; onPageFinished skips the first load of it.
        webView.loadDataWithBaseURL("", HEAD + "</style>\n<script type=\"text/javascript\">\n    function showTool() { window.AndroidFunction.showToolbar(); }\n</script>\n</head>\n<body onClick=\"showTool()\">\n<br><br><br></body></html>", "text/html", "UTF-8", "");
    }

    /** Shows the "go to" button of the read mode, pointing at the end the page is not at. */
    private void setGotoTopIcon() {
        int mode = AppHelper.getInstance().getReadMode(this);
        // The page counts as at the start while the scroll is within half of getContentHeight.
        // With content 4000 tall in top-to-bottom mode, scrollY 1500 is at the start, so the
        // button points to the end.
        boolean atStart = mode == 0 ? webView.getScrollY() <= 0 || webView.getScrollY() <= webView.getContentHeight() / 2.0f
                : webView.getScrollX() <= 0 || webView.getScrollX() <= webView.getContentHeight() / 2.0f;
        if (mode == 0) {
            gotoTopButton.setImageResource(atStart ? R.drawable.ic_action_go_to_bottom : R.drawable.ic_action_go_to_top);
        } else if (mode == 1) {
            gotoTopButton.setImageResource(atStart ? R.drawable.ic_action_go_to_right : R.drawable.ic_action_go_to_left);
        } else {
            gotoTopButton.setImageResource(atStart ? R.drawable.ic_action_go_to_left : R.drawable.ic_action_go_to_right);
        }
        // Tag 1 makes gotoTop scroll to the end; tag 0 makes it scroll back to the start.
        gotoTopButton.setTag(atStart ? 1 : 0);
    }

    /**
     * Over 500 ms, slides the top bar and the seek bar vertically, and moves the side buttons and
     * the speed slider sideways by their own width when hidden (0 when shown).
     */
    private void animateBars(float topY, float seekY, boolean hidden) {
        ObjectAnimator.ofFloat(topBar, "translationY", topY).setDuration(500).start();
        ObjectAnimator.ofFloat(pageSeekBar, "translationY", seekY).setDuration(500).start();
        for (View v : new View[]{orientationButton, modeButton, refreshButton, pageNumberButton, autoScrollButton, gotoTopButton, rangeSlider}) {
            ObjectAnimator.ofFloat(v, "translationX", hidden ? v.getWidth() : 0f).setDuration(500).start();
        }
    }

    private void hideBars() {
        hideSystemBars();
        try {
            // The top bar moves up by its height plus the status bar; the seek bar moves down by
            // the WebView's height minus its own y, which takes it off the screen.
            animateBars(-topBar.getHeight() - AppHelper.getStatusBarSize(this), webView.getHeight() - pageSeekBar.getY(), true);
            toolbarVisible = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showBars() {
        showSystemBars();
        try {
            // The top bar goes back to just below the status bar, and the seek bar goes back to
            // its place.
            animateBars(AppHelper.getStatusBarSize(this), 0f, false);
            toolbarVisible = true;
            // The go-to icon is refreshed each time the bars appear, because the scroll may have
            // changed while they were hidden.
            setGotoTopIcon();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void initViews() {
        webView = findViewById(R.id.webView);
        topBar = findViewById(R.id.topBar);
        orientationButton = findViewById(R.id.btnLock);
        modeButton = findViewById(R.id.btnMode);
        refreshButton = findViewById(R.id.btnRefresh);
        pageNumberButton = findViewById(R.id.btnPageNumber);
        autoScrollButton = findViewById(R.id.btnAutoScroll);
        gotoTopButton = findViewById(R.id.btnGotoTop);
        chapterButton = findViewById(R.id.btnChapter);
        gotoTopButton.setVisibility(View.GONE);
        chapterButton.setOnTouchListener(new TouchFeedbackListener());
        chapterButton.setOnClickListener(view -> showChapterList());
        pageCountText = findViewById(R.id.txtPageCount);
        pageSeekBar = findViewById(R.id.seekBar);
        backButton = findViewById(R.id.btnBack);
        progressBar = findViewById(R.id.progressBar);
        rangeSlider = findViewById(R.id.speedSeekBar);
        // The stored speed is the slider index, and the step is one more, so index 0 moves 1 px
        // per tick.
        scrollStep = AppHelper.getInstance().getAutoSpeed(this) + 1;
        rangeSlider.setInitialIndex(scrollStep - 1);
        rangeSlider.setOnSlideListener(x -> {
            scrollStep = x + 1;
            AppHelper.getInstance().setAutoSpeed(getBaseContext(), x);
            // Moving the slider restarts the auto-hide timer, so the bars stay up while the speed
            // is being changed.
            handler.removeCallbacks(toolbarTask);
            handler.postDelayed(toolbarTask, scrollDelay);
        });
        Drawable arrow = getResources().getDrawable(R.drawable.ic_back);
        Resources.Theme curTheme = getTheme();
        TypedValue arrowColor = new TypedValue();
        curTheme.resolveAttribute(R.attr.white, arrowColor, true);
        // The back arrow is tinted with the color the theme gives for R.attr.white.
        arrow.setColorFilter(arrowColor.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(arrow);
        backButton.setOnTouchListener(new TouchFeedbackListener());
        backButton.setOnClickListener(view -> onBackPressed());
        TypedValue thumbValue = new TypedValue();
        TypedValue labelValue = new TypedValue();
        curTheme.resolveAttribute(R.attr.colorSeekThumb, thumbValue, true);
        curTheme.resolveAttribute(R.attr.colorSecondary, labelValue, true);
        int thumbColor = thumbValue.data;
        int labelColor = labelValue.data;
        if (!AdManager.adsRemoved) {
            AppHelper.setSeekBarMargin(this, pageSeekBar, 10);
        }
        pageSeekBar.setVisibility(View.INVISIBLE);
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                // The thumb is redrawn as a 50×50 rounded square that shows the page number, using
                // the theme's colors.
                seekBar.setThumb(TextDrawableFactory.builder().beginConfig().textColor(labelColor).width(50).height(50).endConfig().buildRoundRect(String.valueOf(p), thumbColor, 50));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Scrolls the image with id img-N into view. Progress 0 is raised to 1, because
                // the ids start at 1.
                webView.loadUrl("javascript:document.getElementById('img-" + Math.max(1, seekBar.getProgress()) + "').scrollIntoView();");
            }
        });
        int iOrient = AppHelper.getInstance().getScreenOrientation(this);
        // The screen counts as locked when the stored orientation is one of the two sensor-locked
        // values that lockScreen sets.
        orientationButton.setImageResource(iOrient == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || iOrient == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? R.drawable.ic_lock : R.drawable.ic_unlock);
        boolean autoScroll = AppHelper.getInstance().isAutoScroll(this);
        autoScrollButton.setImageResource(autoScroll ? R.drawable.ic_auto_mode_on : R.drawable.ic_auto_mode_off);
        rangeSlider.setVisibility(autoScroll ? View.VISIBLE : View.INVISIBLE);
        pageNumberButton.setAlpha(AppHelper.getInstance().isPageNumberEnabled(this) ? 0.8f : 0.3f);
        // Auto scroll exists only in top-to-bottom mode, so its button and slider are hidden in
        // the horizontal modes.
        if (AppHelper.getInstance().getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            rangeSlider.setVisibility(View.INVISIBLE);
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setUserAgentString(AppHelper.getUserAgentFor(MangaThaiSite.defaultHost));
        settings.setSupportZoom(true);
        settings.setLoadsImagesAutomatically(true);
        // Cached copies are used whenever they exist, even when they are stale; the network is
        // used only when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setBlockNetworkImage(false);
        // The bridge is registered under AndroidFunction, the name that every page script calls.
        webView.addJavascriptInterface(new ScriptBridge(this), "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The first load is the empty page; later ones are the chapter.
                if (!firstPageLoaded) {
                    firstPageLoaded = true;
                    return;
                }
                // Each finished load restarts auto scroll when the mode is top to bottom and the
                // setting is on.
                if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0 && AppHelper.getInstance().isAutoScroll(getApplicationContext())) {
                    handler.removeCallbacks(autoScrollTask);
                    handler.postDelayed(autoScrollTask, 100);
                }
                // Each load starts a new restore run; restoredX is reset so that the first attempt
                // is not mistaken for a scroll by the reader.
                restoredX = -1;
                if (webView != null) {
                    webView.postDelayed(restoreScrollTask, 500);
                }
            }
        });
        // This blank load is the one that firstPageLoaded skips.
        loadEmptyPage();
    }

    private void onModeSelected(DialogInterface dialog, int mode) {
        // Saves the chosen mode, updates the icons, stops auto scroll in the horizontal modes and
        // rebuilds the current pages in the new layout without fetching them again.
        AppHelper.getInstance().setReadMode(this, mode);
        modeButton.setImageResource(mode == 0 ? R.drawable.vertical_icon : mode == 1 ? R.drawable.horizontal_icon : R.drawable.rh_icon);
        if (mode == 0) {
            autoScrollButton.setVisibility(View.VISIBLE);
        } else {
            handler.removeCallbacks(autoScrollTask);
            autoScrollButton.setVisibility(View.INVISIBLE);
            rangeSlider.setVisibility(View.INVISIBLE);
        }
        setGotoTopIcon();
        reloadPages();
    }

    /** Stores the reading position of the current chapter and marks it read. */
    private void saveReadPosition() {
        // The position is stored in the saved copy, which is then written back; the in-memory
        // manga receives only posX and posY.
        try {
            MangaInfo stored = MangaJsonStore.loadManga(manga.name);
            if (stored == null) stored = manga;
            MangaInfo.ChapterInfo chapter = stored.chapterList.get(chapterIndex);
            // From here on pageList is the stored copy's list for this chapter.
            pageList = chapter.imageList;
            chapter.isRead = true;
            // The scroll is divided by the view's scale; a scrollY of 3000 at scale 1 is saved as
            // 3000.
            chapter.posX = webView.getScrollX() / webView.getScaleX();
            chapter.posY = webView.getScrollY() / webView.getScaleY();
            // fRead is the fraction of pages read: progress 6 of 12 pages gives 0.5. It stays as
            // it was for a chapter with no pages.
            if (pageList.size() > 0) chapter.fRead = (float) pageSeekBar.getProgress() / pageList.size();
            manga.chapterList.get(chapterIndex).posX = chapter.posX;
            manga.chapterList.get(chapterIndex).posY = chapter.posY;
            MangaJsonStore.saveManga(stored);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void onChapterSelected(AlertDialog chapterDialog, int position) {
        // Saves the chapter being left before the index changes. This follows the same steps as
        // ScriptBridge.stepChapter, but with the position tapped in the chapter list dialog and
        // without a range check.
        saveReadPosition();
        chapterIndex = position;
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
        // The dialog closes even when loading the chapter throws.
        chapterDialog.dismiss();
    }

    /**
     * With automatic deletion on, the stored pages of the other read chapters are deleted and
     * their download state is reset.
     */
    private void cleanOldCache() {
        // Runs on a thread that loadChapter starts; the file work runs here and the stored data is
        // updated on the UI thread.
        try {
            String current = manga.chapterList.get(chapterIndex).name;
            for (MangaInfo.ChapterInfo chap : manga.chapterList) {
                // A chapter name with no letter or digit left would point at the manga's folder.
                if (chap.isRead && !chap.name.equalsIgnoreCase(current) && !chap.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) {
                    try {
                        // Characters outside the allowed set are stripped from the chapter's path
                        // before it is used.
                        File chapterDir = new File((AppHelper.storageRootPath + "/" + manga.name + "/" + chap.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
                        // A chapter name with "../" would point at another manga's folder or above the storage root.
                        if (chapterDir.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                            FileUtils.deleteDirectory(chapterDir);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // The size of what is left is measured on this thread, because sizeOfDirectory walks
            // the whole folder; a missing folder counts as 0 bytes.
            File dir = new File((AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
            String size = FileUtils.byteCountToDisplaySize(dir.exists() ? FileUtils.sizeOfDirectory(dir) : 0L);
            runOnUiThread(() -> {
                try {
                    // The reset is applied to the manga that mergeMangaInfo returns and saved
                    // together with the new storage size.
                    manga = AppHelper.getInstance().mergeMangaInfo(manga);
                    for (MangaInfo.ChapterInfo chap : manga.chapterList) {
                        // Uses the same read-and-not-current test as the deletion above, without
                        // the check on the chapter name's letters.
                        if (chap.isRead && !chap.name.equalsIgnoreCase(manga.chapterList.get(chapterIndex).name)) {
                            chap.downloadStatus = 0;
                            chap.downloadNumber = 0;
                            chap.imageList.clear();
                        }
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
     * Lists the stored chapters, or the in-memory ones when nothing is stored, with the current
     * index passed to the adapter, and scrolls to that chapter.
     */
    private void showChapterList() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_chapter, null);
        dialogBuilder.setView(dialogLayout);
        ((TextView) dialogLayout.findViewById(R.id.txtManga)).setText(manga.name);
        RecyclerView chapterRecyclerView = dialogLayout.findViewById(R.id.lstDetail);
        MangaInfo stored = MangaJsonStore.loadManga(manga.name);
        DetailAdap adapter = new DetailAdap(this, stored == null ? manga : stored, chapterIndex);
        adapter.isLoading = false;
        chapterRecyclerView.setAdapter(adapter);
        chapterRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        chapterRecyclerView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        chapterRecyclerView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        chapterRecyclerView.smoothScrollToPosition(chapterIndex);
        AlertDialog chapterDialog = dialogBuilder.create();
        // The dialog is created before this listener, so a row click can both open that chapter
        // and close the dialog.
        chapterRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> onChapterSelected(chapterDialog, position)));
        chapterDialog.setCanceledOnTouchOutside(true);
        chapterDialog.show();
    }

    /**
     * Shows the chapter at chapterIndex: marks it read, remembers it as the manga's last read
     * chapter, and shows its stored pages or fetches them.
     */
    private void loadChapter() {
        AdManager.showAd(this, loadCount);
        progressBar.setVisibility(View.VISIBLE);
        // The manga's name is removed and everything before the chapter label is cut off. For
        // manga "Abc" and label "Chapter", "Abc Chapter 12" becomes "Chapter 12", and a short
        // leftover such as "12" becomes "Chapter 12".
        String chapName = manga.chapterList.get(chapterIndex).name.replace(manga.name, "").trim();
        String label = AppHelper.getStringRes(R.string.chapter);
        chapName = chapName.replaceAll(".*" + label, label).trim();
        if (chapName.length() <= 5) {
            chapName = label + " " + chapName;
        }
        chapterButton.setText(chapName);
        // The read flag goes into the stored copy, and pageList is that copy's image list.
        MangaInfo stored = MangaJsonStore.loadManga(manga.name);
        if (stored == null) stored = manga;
        pageList = stored.chapterList.get(chapterIndex).imageList;
        stored.chapterList.get(chapterIndex).isRead = true;
        MangaJsonStore.saveManga(stored);
        // With automatic deletion on, cleanOldCache runs on its own thread, so deleting and
        // measuring files does not block the UI.
        if (AppHelper.getInstance().isAutoDelete(this)) {
            new Thread(() -> cleanOldCache()).start();
        }
        // The chapter's name is kept under the manga's name in MangaThaiInfo as the last chapter
        // read.
        getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).edit().putString(manga.name, manga.chapterList.get(chapterIndex).name).apply();
        pageCountText.setText(String.valueOf(pageList.size()));
        // Stored links that are not allowed, or the same link twice in a row, are fetched anew.
        String lastLink = "";
        // If the first two pages both have link a, the list is cleared at the second page and the
        // chapter is fetched again.
        for (MangaInfo.ImageInfo page : pageList) {
            String thisLink = AppHelper.escapeUrlChars(page.link);
            if (!AppHelper.isAllowedUrl(page.link) || lastLink.equalsIgnoreCase(thisLink)) {
                pageList.clear();
                break;
            }
            lastLink = thisLink;
        }
        // More than one usable page is shown at once; zero or one page is fetched through
        // ChapterLoader.
        if (pageList.size() > 1) {
            reloadPages();
        } else {
            executor.execute(new ChapterLoader(this));
        }
        // Every chapter opens with the bars showing and an auto-hide after scrollDelay.
        showBars();
        handler.postDelayed(toolbarTask, scrollDelay);
    }

    private void setPages(List<MangaInfo.ImageInfo> pages) {
        // The list is refilled in place, so the stored chapter's list object that pageList points
        // to now holds the fetched pages.
        pageList.clear();
        pageList.addAll(pages);
        pageCountText.setText(String.valueOf(pageList.size()));
        reloadPages();
    }

    public void showGuide() {
        findViewById(R.id.guideLayout).setVisibility(View.VISIBLE);
    }

    public void hideSystemBars() {
        try {
            // Immersive full screen; the ad view and its close button move back to their resting
            // offset of 0.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            ObjectAnimator.ofFloat(findViewById(R.id.adView), "translationY", 0f).setDuration(500).start();
            ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", 0f).setDuration(500).start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void showSystemBars() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // While the navigation bar shows, the ad view and its close button move up by its
            // height, so they stay above it.
            ObjectAnimator.ofFloat(findViewById(R.id.adView), "translationY", -AppHelper.getNavigationBarSize(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", -AppHelper.getNavigationBarSize(this)).setDuration(500).start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void autoAction(View myView) {
        YoYo.with(Techniques.Wave).duration(500).playOn(myView);
        // Switches the auto-scroll setting. When it is turned on, scrolling starts after 100 ms
        // and the auto-hide timer restarts, so the bars leave while the page scrolls.
        boolean on = !AppHelper.getInstance().isAutoScroll(this);
        AppHelper.getInstance().setAutoScroll(this, on);
        autoScrollButton.setImageResource(on ? R.drawable.ic_auto_mode_on : R.drawable.ic_auto_mode_off);
        rangeSlider.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        handler.removeCallbacks(autoScrollTask);
        if (on) {
            handler.postDelayed(autoScrollTask, 100);
            handler.removeCallbacks(toolbarTask);
            handler.postDelayed(toolbarTask, scrollDelay);
        }
        Toast.makeText(this, AppHelper.getStringRes(on ? R.string.reader_auto_scroll_on : R.string.reader_auto_scroll_off), Toast.LENGTH_SHORT).show();
    }

    public void changeMode(View myView) {
        YoYo.with(Techniques.Wave).duration(500).playOn(myView);
        CharSequence[] items = {"Top to Bottom", "Left to Right", "Right to Left"};
        AlertDialog.Builder chooseDialog = new AlertDialog.Builder(this);
        chooseDialog.setTitle("Change screen orientation");
        // The position in the dialog is the mode number: 0 top to bottom, 1 left to right, 2 right
        // to left.
        chooseDialog.setItems(items, (dialog, position) -> onModeSelected(dialog, position));
        chooseDialog.show();
    }

    /** Scrolls to the start of the chapter, or to its end when already at the start. */
    public void gotoTop(View myView) {
        YoYo.with(Techniques.Wave).duration(500).playOn(myView);
        int mode = AppHelper.getInstance().getReadMode(this);
        webView.computeScroll();
        // Tag 1, set when the page is near the start, means scroll to the end.
        boolean toEnd = gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1;
        if (toEnd) {
            // The jump to the end runs in the page's script, which knows the full scroll size. The
            // way back to the start is animated over 400 ms.
            webView.evaluateJavascript(mode == 0 ? "window.scrollTo(0, document.body.scrollHeight);" : "window.scrollTo(document.body.scrollWidth, 0);", null);
        } else {
            ObjectAnimator animator = mode == 0 ? ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0) : ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
            animator.setDuration(400);
            animator.start();
        }
        if (mode == 0) {
            gotoTopButton.setImageResource(toEnd ? R.drawable.ic_action_go_to_top : R.drawable.ic_action_go_to_bottom);
        } else if (mode == 1) {
            gotoTopButton.setImageResource(toEnd ? R.drawable.ic_action_go_to_left : R.drawable.ic_action_go_to_right);
        } else {
            gotoTopButton.setImageResource(toEnd ? R.drawable.ic_action_go_to_right : R.drawable.ic_action_go_to_left);
        }
        // The tag flips, so the next press goes the other way.
        gotoTopButton.setTag(toEnd ? 0 : 1);
    }

    public void hideAdView(View myView) {
        findViewById(R.id.adView).setVisibility(View.GONE);
        findViewById(R.id.btnClose).setVisibility(View.GONE);
    }

    public void showAdView(View v) {
        findViewById(R.id.adView).setVisibility(View.VISIBLE);
        findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
    }

    public void hideGuide(View v) {
        findViewById(R.id.guideLayout).setVisibility(View.GONE);
    }

    /** Locks the screen in its current orientation, or unlocks it. */
    public void lockScreen(View myView) {
        YoYo.with(Techniques.Wave).duration(500).playOn(myView);
        int iOrient = AppHelper.getInstance().getScreenOrientation(this);
        if (iOrient == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || iOrient == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            orientationButton.setImageResource(R.drawable.ic_unlock);
            AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_rotation_unlocked), Toast.LENGTH_SHORT).show();
        } else {
            // Locks to the sensor variant of the current orientation, so the device can still turn
            // 180° within it.
            AppHelper.getInstance().setScreenOrientation(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            orientationButton.setImageResource(R.drawable.ic_lock);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_rotation_locked), Toast.LENGTH_SHORT).show();
        }
        try {
            // The new orientation setting takes effect at once.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        handler.removeCallbacks(toolbarTask);
        handler.postDelayed(toolbarTask, scrollDelay);
    }

    public void pageNumber(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        boolean show = !AppHelper.getInstance().isPageNumberEnabled(this);
        pageNumberButton.setAlpha(show ? 0.8f : 0.3f);
        Toast.makeText(this, AppHelper.getStringRes(show ? R.string.reader_page_number_on : R.string.reader_page_number_off), Toast.LENGTH_SHORT).show();
        // The page numbers in the loaded page are shown or hidden by script, without a rebuild;
        // the saved setting applies to later builds.
        webView.loadUrl("javascript:var arrPageNum = document.getElementsByClassName('pageNumber'); for(var i in arrPageNum){arrPageNum[i].style.display='" + (show ? "block" : "none") + "';}");
        AppHelper.getInstance().setPageNumber(this, show);
    }

    public void refreshData(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        Toast.makeText(this, AppHelper.getStringRes(R.string.reader_refreshing), Toast.LENGTH_SHORT).show();
        // Rebuilds the page from the current pageList; nothing is fetched again.
        reloadPages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        requestWindowFeature(1);
        setContentView(R.layout.activity_chapter);
        // When no source is set yet, for example in a fresh process, the source code and the
        // locale come from MANGA-SOURCE in RootInfo.
        if (AppHelper.currentSourceCode == null) {
            String mangaSource = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mangaSource);
            AppHelper.currentSourceCode = mangaSource;
        }
        // AppHelper's static preference names are set to the Thai ones before initViews reads any
        // setting.
        AppHelper.prefsName = "MangaThaiInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaThai_preferences";
        // A swipe that starts near the left edge, within a tenth of the width, drags the activity
        // away with a dimming scrim behind it.
        Slidr.attach(this, new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT)
                .sensitivity(1.0f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0.0f)
                .velocityThreshold(2400.0f)
                .distanceThreshold(0.25f)
                .edge(true)
                .edgeSize(0.1f)
                .build());
        // initViews must run before loadChapter, which uses the views and the WebView it sets up.
        initViews();
        Intent myIntent = getIntent();
        // Restarted by the system with no current manga: the manga is loaded by its saved name.
        if (manga == null && savedInstanceState != null) {
            // Restarted by the system: the manga and the storage paths come from the saved state.
            manga = MangaJsonStore.loadManga(savedInstanceState.getString("MangaName"));
            AppHelper.currentDownloadPath = savedInstanceState.getString("COVER_PATH");
            AppHelper.storageRootPath = savedInstanceState.getString("STORE_PATH");
        }
        // After a restart the saved index takes priority over the intent's.
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", 0) : myIntent.getIntExtra("iPosChapter", 0);
        if (manga == null) {
            manga = MangaJsonStore.loadManga(myIntent.getStringExtra("MangaName"));
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        int mode = AppHelper.getInstance().getReadMode(this);
        modeButton.setImageResource(mode == 0 ? R.drawable.vertical_icon : mode == 1 ? R.drawable.horizontal_icon : R.drawable.rh_icon);
        loadChapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((ExecutorService) executor).shutdown();
        AdManager.destroy(this);
        AppHelper.getInstance().releaseWebView(webView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause saves the reading position, so it is kept when the reader leaves the app.
        saveReadPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resume(this);
        // onStop removes the auto scroll; it runs again while the setting is on.
        if (AppHelper.getInstance().getReadMode(this) == 0 && AppHelper.getInstance().isAutoScroll(this)) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 100);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle info) {
        // These are the values onCreate reads back when AppHelper.currentManga is null after a
        // restart.
        info.putString("MangaName", manga.name);
        info.putString("COVER_PATH", AppHelper.currentDownloadPath);
        info.putString("STORE_PATH", AppHelper.storageRootPath);
        info.putInt("iPosChapter", chapterIndex);
        super.onSaveInstanceState(info);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops auto scroll and the pending auto-hide; the bridge's own handler is not affected.
        handler.removeCallbacksAndMessages(null);
    }
}
