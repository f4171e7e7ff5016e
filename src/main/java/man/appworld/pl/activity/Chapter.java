/*
 * Reads one chapter of a saved manga in a WebView, drawn from HTML built here in one of three read
 * modes: 0 for top to bottom, 1 for left to right, 2 for right to left. Scripts in the page call
 * back through JsBridge for taps, chapter jumps and the current page number. The seek bar, in
 * turn, scrolls the page through injected JavaScript. manga, chapterIndex and list hold the open
 * chapter; a higher index is an older chapter, so "next" moves to index - 1. Before switching
 * chapters and on pause, the reading position is saved to MangaJsonStore. After each load,
 * restoreScrollRunnable scrolls back to it. The controls slide in on a tap and out after
 * autoScrollDelay, timed through the activity's handler. Pages not yet stored are fetched by
 * ChapterLoader on a single background thread.
 */
package man.appworld.pl.activity;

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
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AdManager;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.MangaPolishSource;
import app.core.MangaJsonStore;
import app.core.TextDrawableFactory;
import app.core.TouchFeedbackListener;

import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.pl.adapter.DetailAdap;
import man.appworld.module.MangaInfo;

import org.apache.commons.io.FileUtils;

/**
 * The XML layout's buttons call the public View-argument methods (autoAction, changeMode, gotoTop,
 * lockScreen, pageNumber, refreshData, hideAdView, hideGuide) through their onClick.
 */
public class Chapter extends Activity {
    private Button chapterButton;
    /**
     * Counts chapter switches made through the next button or the chapter dialog; loadChapter
     * passes it to AdManager.showAd.
     */
    private int modeChangeCount = 0;
    /**
     * Created on the UI thread with the activity, so every runnable posted to it, such as hiding
     * the controls or auto-scroll, runs on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable hideControlsRunnable = () -> hideControlsIfShown();
    private MyWebView webView;
    private int chapterIndex = 0;
    /**
     * Taken from the shared AppHelper.currentManga when the activity is constructed; it can be
     * null after a process restart, and onCreate then loads it from the bundle or from the store.
     */
    private MangaInfo manga = AppHelper.currentManga;
    /**
     * Images of the open chapter, taken from the stored copy of the manga; the page builders
     * iterate it, and onChapterPagesLoaded refills it in place.
     */
    private List<MangaInfo.ImageInfo> list;
    private TextView pageCountText;
    private SeekBar pageSeekBar;
    private ImageButton lockButton;
    private ImageButton orientationButton;
    private ImageButton refreshButton;
    private ImageButton pageNumberButton;
    private ImageButton autoScrollButton;
    private ProgressBar progressBar;
    private ImageButton gotoTopButton;
    private RangeSliderView rangeSlider;
    private ImageButton backButton;
    private LinearLayout topBar;
    /**
     * One thread, so page fetches run in the order they were queued and never in parallel.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Tracks whether the controls are on screen; a tap either shows or hides them according to
     * this flag, and the delayed hide checks it first.
     */
    private boolean controlsVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be applied before setContentView so the inflated views pick up its
        // attributes.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chapter);
        // After a process restart the shared source code is gone, so it is read back from the
        // "RootInfo" preferences and the locale is set to match.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences preferences = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String source = preferences.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }
        // Points the shared AppHelper preference names at this source's files; later AppHelper
        // reads in this screen use them.
        AppHelper.prefsName = "MangaPolishInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaPolish_preferences";
        // Slidr lets a swipe from the left tenth of the screen close the activity once it passes a
        // quarter of the width or is flung faster than 2400.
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
                        .build()
        );
        // The views and the WebView must exist before loadChapter sets button text and loads HTML.
        initViews();
        if (manga == null) {
            restoreState(savedInstanceState);
        }
        Intent intent = getIntent();
        // Saved state wins over the intent, and the intent over 0. Example: after rotation with a
        // bundle holding 4, chapter 4 opens even if the intent said 7.
        this.chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", intent.getIntExtra("iPosChapter", 0)) : intent.getIntExtra("iPosChapter", 0);
        String mangaName = intent.getStringExtra("MangaName");
        // Last fallback when neither the shared field nor the bundle supplied a manga.
        if (manga == null) {
            manga = MangaJsonStore.loadManga(mangaName);
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Sets the mode and jump-button icons to match the stored read mode before the first page
        // is drawn.
        if (AppHelper.getInstance().getReadMode(this) == 0) {
            orientationButton.setImageResource(R.drawable.vertical_icon);
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
        } else if (AppHelper.getInstance().getReadMode(this) == 1){
            orientationButton.setImageResource(R.drawable.horizontal_icon);
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
        } else {
            orientationButton.setImageResource(R.drawable.rh_icon);
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
        }
        loadChapter();
    }

    // Exposed to the page scripts as "AndroidFunction".
    public class JsBridge {
        /**
         * Used only for the chapter-name toasts.
         */
        private Context context;
        private Handler handler;
        /**
         * True during the 200 ms after a first tap, while a second tap is still counted as a
         * double tap.
         */
        private Boolean toolbarPending;
        /**
         * Runs when the 200 ms pass with no second tap, turning the first tap into a single tap.
         */
        Runnable hideToolbarRunnable;

        /**
         * Built in initViews on the UI thread, so this handler also posts to the UI thread.
         */
        JsBridge(Context context) {
            this.toolbarPending = Boolean.FALSE;
            this.hideToolbarRunnable = () -> clearToolbarPending();
            this.handler = new Handler();
            this.context = context;
        }

        /**
         * A tap cancels any pending scroll restore, so the user's own scrolling is not overridden.
         * Showing also restarts the 10 s hide timer. Hiding cancels that timer.
         */
        private void toggleControls() {
            webView.removeCallbacks(restoreScrollRunnable);
            if (!controlsVisible) {
                showControls();
                Chapter.this.handler.removeCallbacks(hideControlsRunnable);
                Chapter.this.handler.postDelayed(hideControlsRunnable, autoScrollDelay);
            } else {
                hideControls();
                Chapter.this.handler.removeCallbacks(hideControlsRunnable);
            }
        }

        /**
         * No second tap came in time, so the first tap counts as a single tap and toggles the
         * controls.
         */
        private void clearToolbarPending() {
            this.toolbarPending = Boolean.FALSE;
            runOnUiThread(() -> toggleControls());
        }

        /**
         * Saves the open chapter's position and read flag first, then moves to the newer chapter
         * at chapterIndex - 1. Example: index 3 goes to 2; at index 0 only the save happens.
         */
        private void goToNextChapter() {
            try {
                // Reloading the stored copy means the save writes this chapter's fields over the
                // stored data rather than over the in-memory copy; the in-memory manga is used
                // only when nothing is stored.
                MangaInfo newInfo = MangaJsonStore.loadManga(manga.name);
                if (newInfo == null) newInfo = manga;
                list = newInfo.chapterList.get(chapterIndex).imageList;
                newInfo.chapterList.get(chapterIndex).isRead = true;
                // The scroll offset is divided by the view scale so it is stored unscaled.
                // Example: scrollY 1500 at scale 1.0 is stored as 1500.0.
                newInfo.chapterList.get(chapterIndex).posX = (float)(webView.getScrollX() / webView.getScaleX());
                newInfo.chapterList.get(chapterIndex).posY = (float)(webView.getScrollY() / webView.getScaleY());
                // The in-memory copy gets the same position, so restoreScrollRunnable sees it if
                // this chapter is reopened.
                manga.chapterList.get(chapterIndex).posX = newInfo.chapterList.get(chapterIndex).posX;
                manga.chapterList.get(chapterIndex).posY = newInfo.chapterList.get(chapterIndex).posY;
                MangaJsonStore.saveManga(newInfo);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            if (chapterIndex > 0) {
                try {
                    ++modeChangeCount;
                    --chapterIndex;
                    // The blank page clears the old images at once while the new chapter is built.
                    loadBlankPage();
                    Toast.makeText(this.context, manga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                    loadChapter();
                    webView.scrollTo(0, 0);
                    showAdView(null);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        private void setHorizontalBackIcon() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
            gotoTopButton.setTag(0);
        }

        private void setHorizontalForwardIcon() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
            gotoTopButton.setTag(1);
        }

        private void setVerticalTopIcon() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
            gotoTopButton.setTag(0);
        }

        private void setVerticalBottomIcon() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
            gotoTopButton.setTag(1);
        }

        private void setRightToLeftForwardIcon() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
            gotoTopButton.setTag(0);
        }

        private void setRightToLeftBackIcon() {
            gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
            gotoTopButton.setTag(1);
        }

        /**
         * Same save as goToPreviousChapter's twin above, then moves to the older chapter at
         * chapterIndex + 1, but only while one exists. Example: with 10 chapters, index 9 stays
         * put.
         */
        private void goToPreviousChapter() {
            try {
                MangaInfo newInfo = MangaJsonStore.loadManga(manga.name);
                if (newInfo == null) newInfo = manga;
                list = newInfo.chapterList.get(chapterIndex).imageList;
                newInfo.chapterList.get(chapterIndex).isRead = true;
                newInfo.chapterList.get(chapterIndex).posX = (float)(webView.getScrollX() / webView.getScaleX());
                newInfo.chapterList.get(chapterIndex).posY = (float)(webView.getScrollY() / webView.getScaleY());
                manga.chapterList.get(chapterIndex).posX = newInfo.chapterList.get(chapterIndex).posX;
                manga.chapterList.get(chapterIndex).posY = newInfo.chapterList.get(chapterIndex).posY;
                MangaJsonStore.saveManga(newInfo);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            if (chapterIndex < manga.chapterList.size() - 1) {
                try {
                    ++chapterIndex;
                    loadBlankPage();
                    Toast.makeText(this.context, manga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                    loadChapter();
                    webView.scrollTo(0, 0);
                    showAdView(null);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        /**
         * The page scripts report the visible page often while scrolling, so the seek bar is only
         * touched when the number changes.
         */
        private void updateProgress(int i) {
            if (pageSeekBar.getProgress() != i) pageSeekBar.setProgress(i);
        }

        /**
         * Double-tap zoom. zoomOut returns true only when the view could zoom out, that is, when
         * it was zoomed in; five more steps then bring it back toward the minimum. Otherwise it
         * zooms in two steps.
         */
        private void adjustZoom() {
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
         * Chooses the jump button's icon and tag from the scroll offset. Past half of the content
         * height the button points back to the start; before that it points to the end.
         */
        @JavascriptInterface
        public void onScroll() {
            if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1 && webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight() / 2)) {
                    runOnUiThread(() -> setVerticalTopIcon());
                } else {
                    runOnUiThread(() -> setVerticalBottomIcon());
                }
            } else if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 1) {
                if (Integer.parseInt(gotoTopButton.getTag().toString()) == 1 && webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                    runOnUiThread(() -> setRightToLeftForwardIcon());
                } else {
                    runOnUiThread(() -> setRightToLeftBackIcon());
                }
            } else if (Integer.parseInt(gotoTopButton.getTag().toString()) == 1 && webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                runOnUiThread(() -> setHorizontalBackIcon());
            } else {
                runOnUiThread(() -> setHorizontalForwardIcon());
            }
        }

        // A second tap within 200 ms toggles zoom; a single tap toggles the controls.
        @JavascriptInterface
        public void showToolbar() {
            // JavascriptInterface methods are called on a WebView background thread, so the tap
            // logic and its timer run on the UI thread.
            runOnUiThread(() -> {
                // A second tap inside the window cancels the pending single-tap action and zooms
                // instead.
                if (toolbarPending.booleanValue()) {
                    handler.removeCallbacks(hideToolbarRunnable);
                    toolbarPending = Boolean.FALSE;
                    adjustZoom();
                    return;
                }
                // First tap: open the 200 ms window and act on it only if no second tap arrives.
                toolbarPending = Boolean.TRUE;
                handler.postDelayed(hideToolbarRunnable, 200);
            });
        }

        @JavascriptInterface
        public void nextChapter() {
            // Chapter changes touch views and load new HTML, so they must run on the UI thread.
            runOnUiThread(() -> goToNextChapter());
        }

        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(() -> goToPreviousChapter());
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        @JavascriptInterface
        public void setProgressPage(int i) {
            // Called by the page's scrollPage script with a 1-based page number.
            runOnUiThread(() -> updateProgress(i));
        }
    }

    /**
     * Builds the left-to-right page: one table row with a cell per image, an older-chapter button
     * cell at the left and a newer-chapter button cell at the right. The page is then loaded into
     * the WebView.
     */
    private void loadHorizontalPages() {
        // Counts pages from 1; the button cells use 0 and the count after the last page, so the
        // seek bar's img-N ids line up with page numbers.
        int index = 0;
        SharedPreferences prfs = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
        // The gesture guide is shown once, the first time a horizontal mode is drawn, and the flag
        // is saved at once.
        if (!prfs.getBoolean("GUIDE", false)) {
            showGuide();
            prfs.edit().putBoolean("GUIDE", true).apply();
        }
        String stringBuilder = "<html><head>\n" +
                "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        // If the lazy-loading script fails to load, the onerror handler writes a second script tag
        // for the fallback copy.
        stringBuilder += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script src=https://reader-assets.example/lozad.min.js><\\/script>')\"></script>\n";
        // Each cell fills the viewport height and images are capped to the viewport. The minimum
        // image size keeps not-yet-loaded images big enough for the lazy loader to see, and each
        // image's onload drops the minimum height.
        stringBuilder += "<style>\n" +
                " .image {\n" +
                "    position: relative;\n" +
                "    width: 100vw;\n" +
                " }\n" +
                " h6 {\n" +
                "    position: absolute;\n" +
                "    bottom: -15px;\n" +
                "    right: 5px;\n" +
                "    padding: 3px;\n" +
                "    background-color:#F5DEB3;\n" +
                "    color:#8B5F65;\n" +
                " }\n" +
                " body {\n" +
                "    background-color:transparent;\n" +
                "    margin: 0;\n" +
                "    padding: 0;\n" +
                " }\n" +
                " table {\n" +
                "    border: none;\n" +
                "    margin: 0;\n" +
                "    padding: 0;\n" +
                " }\n" +
                " td {\n" +
                "    valign: middle;\n" +
                "    white-space: nowrap;\n" +
                "    height: 100vh;\n" +
                " }\n" +
                " img {\n" +
                "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n" +
                "    background-size: contain;\n" +
                "    min-width: 200px;\n" +
                "    min-height: 150px;\n" +
                "    margin-right: 5px;\n" +
                "    border: none;\n" +
                "    max-width: 100vw;\n" +
                "    max-height: 100vh;\n" +
                " }\n" +
                " button {\n" +
                "    background-color: #808080;\n" +
                "    height: 100%;\n" +
                "    width: 100%;\n" +
                "    border: none;\n" +
                "    border-radius: 4px;\n" +
                "    font-size:" + 26 + "sp;\n" +
                "    color: #FFFFFF;\n" +
                " }\n" +
                "</style>\n";
        // showTool splits a tap into thirds. With a 1080 px width, a tap right of 720 scrolls to
        // the first cell that starts past the current offset. A tap left of 360 scrolls back one
        // or two cells. A tap in the middle calls showToolbar.
        stringBuilder += "<script type=\"text/javascript\">\n" +
                "    function previousChap() {\n" +
                "        window.AndroidFunction.previousChapter();\n" +
                "    }\n" +
                "    function nextChap() {\n" +
                "        window.AndroidFunction.nextChapter();\n" +
                "    }\n" +
                "    function showTool() {\n" +
                "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n" +
                "        var imgs = document.getElementsByTagName('td');\n" +
                "        for (var i = 0; i < imgs.length; i++) {\n" +
                "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n" +
                "                if (event.clientX > width*2/3) {\n" +
                "                    window.scrollTo(imgs[i].offsetLeft,0);\n" +
                "                    return;\n" +
                "                } else if (event.clientX < width/3) {\n" +
                "                    if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n" +
                "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n" +
                "                    } else {\n" +
                "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n" +
                "                    }\n" +
                "                    return;\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "        window.AndroidFunction.showToolbar();\n" +
                "    }\n" +
                "    function showBottom() {\n" +
                "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n" +
                "    }\n" +
                "    function isElementInViewport (el) {\n" +
                "        var rect = el.getBoundingClientRect();\n" +
                "        return (\n" +
                "            rect.bottom > (window.innerHeight/5) &&\n" +
                "            rect.right > (window.innerWidth/5)\n" +
                "        );\n" +
                "    }\n" +
                "    function scrollPage() {\n" +
                "        var arrNode = document.getElementsByClassName('image');\n" +
                "        for(var i = 0; i < arrNode.length; i++) {\n" +
                "            if (isElementInViewport(arrNode[i])) {\n" +
                "                window.AndroidFunction.setProgressPage(i+1);\n" +
                "                break;\n" +
                "            }\n" +
                "        }\n" +
                "    }\n";
        // The current page is reported on every scroll and again once the document and its images
        // have loaded.
        stringBuilder += " if (window.addEventListener) {\n" +
                "    window.addEventListener('scroll', scrollPage, false);\n" +
                "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n" +
                "    window.addEventListener('load', scrollPage, false);\n" +
                " } else if (window.attachEvent) {\n" +
                "    window.attachEvent('onScroll', scrollPage, false);\n" +
                "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n" +
                "    window.attachEvent('onLoad', scrollPage, false);\n" +
                " }\n" + "</script>\n";
        stringBuilder += "</head>\n" +
                "<body onClick=\"showTool()\" onload=\"showBottom()\">\n" +
                "<table><tr>\n";
        // The older-chapter button only appears when there is an older chapter to open.
        if (chapterIndex < manga.chapterList.size() - 1) {
            stringBuilder += "<td id='img-" + (index) + "' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }
        for (MangaInfo.ImageInfo linkImg : this.list) {
            index++;
            // A stored local copy of the image is used instead of its web link. The URL is escaped
            // first and HTML-encoded last, so it can sit inside a quoted attribute.
            String imageSrc = AppHelper.escapeUrlChars(linkImg.link);
            String localImg = AppHelper.findLocalFile(linkImg.name, AppHelper.storageRootPath);
            if (localImg != null) {
                imageSrc = "file:///" + localImg;
            }
            imageSrc = TextUtils.htmlEncode(imageSrc);
            stringBuilder += "<td>\n";
            stringBuilder += "<div class='image'>\n";
            // Local files are set directly in src. Web images go in data-src, which the lazy
            // loader copies into src as they near the viewport.
            if (localImg != null) {
                stringBuilder += "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' src=\"" + imageSrc + "\">\n";
            } else {
                stringBuilder += "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' class='lozad' data-src=\"" + imageSrc + "\">\n";
            }
            // The page number is always written and only hidden when disabled, so pageNumber can
            // show it later without rebuilding the page.
            if (AppHelper.getInstance().isPageNumberEnabled(this)) {
                // Pages below 10 get a leading zero: page 5 shows "05", page 12 shows "12".
                stringBuilder += "<h6 class='pageNumber'>" + (index > 9 ? index : "0" + index) + "</h6>\n";
            } else {
                stringBuilder += "<h6 class='pageNumber' style='display:none'>" + (index > 9 ? index : "0" + index) + "</h6>\n";
            }
            stringBuilder += "</div>\n";
            stringBuilder += "</td>\n";
        }
        // The newer-chapter button exists only when chapterIndex > 0; showBottom, run on load,
        // makes it visible by its id.
        if (chapterIndex > 0) {
            stringBuilder += "<td id='img-" + (index+1) + "' style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        stringBuilder += "</tr></table>\n";
        stringBuilder += "<script type=\"text/javascript\">\n";
        // Scrolls to the start only for a chapter with no saved position; a saved one is restored
        // after load by restoreScrollRunnable.
        if (manga.chapterList.get(chapterIndex).posX == 0 && manga.chapterList.get(chapterIndex).posY == 0) {
            stringBuilder += " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n";
        }
        stringBuilder += "</script>\n";
        stringBuilder += "<script>\n";
        // The root margin grows the watched area by 500 px at the bottom and the left, so those
        // images start loading before they scroll into view.
        stringBuilder += "const observer = lozad('.lozad', {\n";
        stringBuilder += "    rootMargin: '0px 0px 500px 500px'\n";
        stringBuilder += "});\n";
        stringBuilder += "observer.observe();\n";
        stringBuilder += "</script>\n";
        stringBuilder += "<br><br><br></body></html>";
        // The chapter link and the whole page are passed through toggleHttps with whether the
        // manga's own link uses https.
        Boolean https = manga.link.contains("https://");
        manga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(manga.chapterList.get(chapterIndex).link, https);
        stringBuilder = AppHelper.toggleHttps(stringBuilder, https);
        // The base URL comes from the chapter link, with the source's first host URL as the second
        // argument; relative URLs in the page resolve against it.
        String baseUrl = AppHelper.extractBaseUrl(this.manga.chapterList.get(this.chapterIndex).link, MangaPolishSource.hostUrls[0]);
        // Every asset path in the page, including the loading image, is rewritten to the host in
        // the replacement before loading.
        this.webView.loadDataWithBaseURL(baseUrl, stringBuilder.replaceAll("file:///android_asset", "https://reader-assets.example"), "text/html", "UTF-8", "");
    }

    /**
     * Builds the right-to-left page. It matches the left-to-right one except that the cells run
     * from the last page to the first. The newer-chapter button sits at the left and the
     * older-chapter button at the right. The reported page number counts from the right.
     */
    private void loadRightToLeftPages() {
        SharedPreferences prfs = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
        if (!prfs.getBoolean("GUIDE", false)) {
            showGuide();
            prfs.edit().putBoolean("GUIDE", true).apply();
        }
        String stringBuilder = "<html><head>\n" +
                "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        stringBuilder += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script src=https://reader-assets.example/lozad.min.js><\\/script>')\"></script>\n";
        stringBuilder += "<style>\n" +
                " .image {\n" +
                "    position: relative;\n" +
                "    width: 100vw;\n" +
                " }\n" +
                " h6 {\n" +
                "    position: absolute;\n" +
                "    bottom: -15px;\n" +
                "    right: 5px;\n" +
                "    padding: 3px;\n" +
                "    background-color:#F5DEB3;\n" +
                "    color:#8B5F65;\n" +
                " }\n" +
                " body {\n" +
                "    background-color:transparent;\n" +
                "    margin: 0;\n" +
                "    padding: 0;\n" +
                " }\n" +
                " table {\n" +
                "    border: none;\n" +
                "    margin: 0;\n" +
                "    padding: 0;\n" +
                " }\n" +
                " td {\n" +
                "    valign: middle;\n" +
                "    white-space: nowrap;\n" +
                "    height: 100vh;\n" +
                " }\n" +
                " img {\n" +
                "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n" +
                "    background-size: contain;\n" +
                "    min-width: 200px;\n" +
                "    min-height: 150px;\n" +
                "    margin-right: 5px;\n" +
                "    border: none;\n" +
                "    max-width: 100vw;\n" +
                "    max-height: 100vh;\n" +
                " }\n" +
                " button {\n" +
                "    background-color: #808080;\n" +
                "    height: 100%;\n" +
                "    width: 100%;\n" +
                "    border: none;\n" +
                "    border-radius: 4px;\n" +
                "    font-size:" + 26 + "sp;\n" +
                "    color: #FFFFFF;\n" +
                " }\n" +
                "</style>\n";
        stringBuilder += "<script type=\"text/javascript\">\n" +
                "    function previousChap() {\n" +
                "        window.AndroidFunction.previousChapter();\n" +
                "    }\n" +
                "    function nextChap() {\n" +
                "        window.AndroidFunction.nextChapter();\n" +
                "    }\n" +
                "    function showTool() {\n" +
                "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n" +
                "        var imgs = document.getElementsByTagName('td');\n" +
                "        for (var i = 0; i < imgs.length; i++) {\n" +
                "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n" +
                "                if (event.clientX > width*2/3) {\n" +
                "                    window.scrollTo(imgs[i].offsetLeft,0);\n" +
                "                    return;\n" +
                "                } else if (event.clientX < width/3) {\n" +
                "                    if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n" +
                "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n" +
                "                    } else {\n" +
                "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n" +
                "                    }\n" +
                "                    return;\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "        window.AndroidFunction.showToolbar();\n" +
                "    }\n" +
                "    function isElementInViewport (el) {\n" +
                "        var rect = el.getBoundingClientRect();\n" +
                "        return (\n" +
                "            rect.bottom > (window.innerHeight/5) &&\n" +
                "            rect.right > (window.innerWidth/5)\n" +
                "        );\n" +
                "    }\n" +
                "    function scrollPage() {\n" +
                "        var arrNode = document.getElementsByClassName('image');\n" +
                "        for(var i = 0; i < arrNode.length; i++) {\n" +
                "            if (isElementInViewport(arrNode[i])) {\n" +
                "                window.AndroidFunction.setProgressPage(arrNode.length-i);\n" +
                "                break;\n" +
                "            }\n" +
                "        }\n" +
                "    }\n";
        stringBuilder += " if (window.addEventListener) {\n" +
                "    window.addEventListener('scroll', scrollPage, false);\n" +
                "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n" +
                "    window.addEventListener('load', scrollPage, false);\n" +
                " } else if (window.attachEvent) {\n" +
                "    window.attachEvent('onScroll', scrollPage, false);\n" +
                "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n" +
                "    window.attachEvent('onLoad', scrollPage, false);\n" +
                " }\n" + "</script>\n";
        stringBuilder += "</head>\n" +
                "<body onClick=\"showTool()\">\n" +
                "<table><tr>\n";
        // In this mode the left end is the end of the chapter, so the button there opens the newer
        // chapter.
        if (chapterIndex > 0) {
            stringBuilder += "<td id='img-" + 0 + "' style='width:8vw'><button type=\"button\" onClick=\"nextChap()\">&#8678;</button></td>\n";
        }
        // Walks the images backwards but keeps each one's real page number in its id, so img-3 is
        // still page 3 for the seek bar.
        for (int i = this.list.size() - 1; i >= 0; i--) {
            MangaInfo.ImageInfo linkImg = this.list.get(i);
            int counter = i + 1;
            String imageSrc = AppHelper.escapeUrlChars(linkImg.link);
            String localImg = AppHelper.findLocalFile(linkImg.name, AppHelper.storageRootPath);
            if (localImg != null) {
                imageSrc = "file:///" + localImg;
            }
            imageSrc = TextUtils.htmlEncode(imageSrc);
            stringBuilder += "<td>\n";
            stringBuilder += "<div class='image'>\n";
            if (localImg != null) {
                stringBuilder += "<img onload=\"this.style.minHeight='0px'\" id='img-" + counter + "' src=\"" + imageSrc + "\">\n";
            } else {
                stringBuilder += "<img onload=\"this.style.minHeight='0px'\" id='img-" + counter + "' class='lozad' data-src=\"" + imageSrc + "\">\n";
            }
            if (AppHelper.getInstance().isPageNumberEnabled(this)) {
                stringBuilder += "<h6 class='pageNumber'>" + (counter > 9 ? counter : "0" + counter) + "</h6>\n";
            } else {
                stringBuilder += "<h6 class='pageNumber' style='display:none'>" + (counter > 9 ? counter : "0" + counter) + "</h6>\n";
            }
            stringBuilder += "</div>\n";
            stringBuilder += "</td>\n";
        }
        // The older-chapter button closes the row on the right, next to page 1.
        if (chapterIndex < manga.chapterList.size() - 1) {
            stringBuilder += "<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"previousChap()\">&#8680;</button></td>\n";
        }
        stringBuilder += "</tr></table>\n";
        stringBuilder += "<script type=\"text/javascript\">\n";
        // A fresh chapter starts scrolled fully right, where page 1 is.
        if (manga.chapterList.get(chapterIndex).posX == 0 && manga.chapterList.get(chapterIndex).posY == 0) {
            stringBuilder += " setTimeout(function () { window.scrollTo(document.body.scrollWidth, 0); }, 100);\n";
        }
        stringBuilder += "</script>\n";
        stringBuilder += "<script>\n";
        stringBuilder += "const observer = lozad('.lozad', {\n";
        stringBuilder += "    rootMargin: '0px 0px 500px 500px'\n";
        stringBuilder += "});\n";
        stringBuilder += "observer.observe();\n";
        stringBuilder += "</script>\n";
        stringBuilder += "<br><br><br></body></html>";
        Boolean https = manga.link.contains("https://");
        manga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(manga.chapterList.get(chapterIndex).link, https);
        stringBuilder = AppHelper.toggleHttps(stringBuilder, https);
        String baseUrl = AppHelper.extractBaseUrl(this.manga.chapterList.get(this.chapterIndex).link, MangaPolishSource.hostUrls[0]);
        this.webView.loadDataWithBaseURL(baseUrl, stringBuilder.replaceAll("file:///android_asset", "https://reader-assets.example"), "text/html", "UTF-8", "");
    }

    /**
     * Builds the top-to-bottom page: images stacked full-width, with the older-chapter button
     * above and the newer-chapter button below.
     */
    private void loadVerticalPages() {
        String stringBuilder = "<html><head>\n" +
                "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        stringBuilder += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script src=https://reader-assets.example/lozad.min.js><\\/script>')\"></script>\n";
        stringBuilder += "<style>\n" +
                " .image {\n" +
                "    position: relative;\n" +
                " }\n" +
                " h6 {\n" +
                "    position: absolute;\n" +
                "    bottom: -15px;\n" +
                "    right: 5px;\n" +
                "    padding: 3px;\n" +
                "    background-color:#F5DEB3;\n" +
                "    color:#8B5F65;\n" +
                " }\n" +
                " body {\n" +
                "    background-color:transparent;\n" +
                "    margin: 0;\n" +
                "    padding: 0;\n" +
                " }\n" +
                " img {\n" +
                "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n" +
                "    background-size: contain;\n" +
                "    min-width: 200px;\n" +
                "    min-height: 150px;\n" +
                "    display: block;\n" +
                "    width: 100%;\n" +
                "    margin-bottom: 1px;\n" +
                "    border: none;\n" +
                " }\n" +
                " button {\n" +
                "    background-color: #808080;\n" +
                "    display: block;\n" +
                "    width: 100%;\n" +
                "    min-height: 8%;\n" +
                "    border: none;\n" +
                "    border-radius: 4px;\n" +
                "    font-size:" + 26 + "sp;\n" +
                "    color: #FFFFFF;\n" +
                " }\n" +
                "</style>\n";
        // Besides the shared helpers, this script scrolls while a finger is held still. After 500
        // ms it scrolls 1 px every 10 ms until the touch ends, moves or is cancelled.
        stringBuilder += "<script type=\"text/javascript\">\n" +
                " var timer = null;\n" +
                " var interval = null;\n" +
                "    function previousChap() {\n" +
                "        window.AndroidFunction.previousChapter();\n" +
                "    }\n" +
                "    function nextChap() {\n" +
                "        window.AndroidFunction.nextChapter();\n" +
                "    }\n" +
                "    function showTool() {\n" +
                "        window.AndroidFunction.showToolbar();\n" +
                "    }\n" +
                "    function showBottom() {\n" +
                "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n" +
                "    }\n" +
                "    function touchstart() {\n" +
                "        if (timer != null) { clearTimeout(timer); timer = null; }\n" +
                "        if (interval != null) { clearInterval(interval); interval = null; }\n" +
                "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n" +
                "    }\n" +
                "    function touchend() {\n" +
                "        if (timer != null) {\n" +
                "            clearTimeout(timer); timer = null;\n" +
                "            if (interval != null) { clearInterval(interval); interval = null; }\n" +
                "        }\n" +
                "    }\n" +
                "    function isElementInViewport (el) {\n" +
                "        var rect = el.getBoundingClientRect();\n" +
                "        return (\n" +
                "            rect.bottom > (window.innerHeight/5) &&\n" +
                "            rect.right > (window.innerWidth/5)\n" +
                "        );\n" +
                "    }\n" +
                "    function scrollPage() {\n" +
                "        var arrNode = document.getElementsByClassName('image');\n" +
                "        for(var i = 0; i < arrNode.length; i++) {\n" +
                "            if (isElementInViewport(arrNode[i])) {\n" +
                "                window.AndroidFunction.setProgressPage(i+1);\n" +
                "                break;\n" +
                "            }\n" +
                "        }\n" +
                "    }\n";
        stringBuilder += " if (window.addEventListener) {\n" +
                "    window.addEventListener('scroll', scrollPage, false);\n" +
                "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n" +
                "    window.addEventListener('load', scrollPage, false);\n" +
                "    window.addEventListener('touchstart', touchstart, false);\n" +
                "    window.addEventListener('touchend', touchend, false);\n" +
                "    window.addEventListener('touchmove', touchend, false);\n" +
                "    window.addEventListener('touchcancel', touchend, false);\n" +
                " } else if (window.attachEvent) {\n" +
                "    window.attachEvent('onScroll', scrollPage, false);\n" +
                "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n" +
                "    window.attachEvent('onLoad', scrollPage, false);\n" +
                "    window.attachEvent('onTouchstart', touchstart, false);\n" +
                "    window.attachEvent('onTouchend', touchend, false);\n" +
                "    window.attachEvent('onTouchmove', touchend, false);\n" +
                "    window.attachEvent('onTouchcancel', touchend, false);\n" +
                " }\n" + "</script>\n";
        stringBuilder += "</head>\n" +
                "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // Only drawn when an older chapter exists.
        if (chapterIndex < manga.chapterList.size() - 1) {
            stringBuilder += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }
        int index = 0;
        for (MangaInfo.ImageInfo linkImg : this.list) {
            index++;
            String imageSrc = AppHelper.escapeUrlChars(linkImg.link);
            String localImg = AppHelper.findLocalFile(linkImg.name, AppHelper.storageRootPath);
            if (localImg != null) {
                imageSrc = "file:///" + localImg;
            }
            imageSrc = TextUtils.htmlEncode(imageSrc);
            stringBuilder += "<div class='image'>\n";
            if (localImg != null) {
                stringBuilder += "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' src=\"" + imageSrc + "\">\n";
            } else {
                stringBuilder += "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' class='lozad' data-src=\"" + imageSrc + "\">\n";
            }
            if (AppHelper.getInstance().isPageNumberEnabled(this)) {
                stringBuilder += "<h6 class='pageNumber'>" + (index > 9 ? index : "0" + index) + "</h6>\n";
            } else {
                stringBuilder += "<h6 class='pageNumber' style='display:none'>" + (index > 9 ? index : "0" + index) + "</h6>\n";
            }
            stringBuilder += "</div>\n";
        }
        if (chapterIndex > 0) {
            stringBuilder += "<button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }
        stringBuilder += "<script type=\"text/javascript\">\n";
        if (manga.chapterList.get(chapterIndex).posX == 0 && manga.chapterList.get(chapterIndex).posY == 0) {
            stringBuilder += " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n";
        }
        stringBuilder += "</script>\n";
        stringBuilder += "<script>\n";
        stringBuilder += "const observer = lozad('.lozad', {\n";
        stringBuilder += "    rootMargin: '0px 0px 500px 500px'\n";
        stringBuilder += "});\n";
        stringBuilder += "observer.observe();\n";
        stringBuilder += "</script>\n";
        // Ends the page with empty space: 90 px on large screens, 50 px otherwise.
        if (AppHelper.isLargeScreen(this)) {
            stringBuilder += "<div style='display:block;height:90px'></div><br><br><br></body></html>";
        } else {
            stringBuilder += "<div style='display:block;height:50px'></div><br><br><br></body></html>";
        }
        Boolean https = manga.link.contains("https://");
        manga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(manga.chapterList.get(chapterIndex).link, https);
        stringBuilder = AppHelper.toggleHttps(stringBuilder, https);
        String baseUrl = AppHelper.extractBaseUrl(this.manga.chapterList.get(this.chapterIndex).link, MangaPolishSource.hostUrls[0]);
        webView.loadDataWithBaseURL(baseUrl, stringBuilder.replaceAll("file:///android_asset", "https://reader-assets.example"), "text/html", "UTF-8", "");
    }

    /**
     * Slides the controls off screen over 500 ms. The top bar moves up by its height plus the
     * status bar, the seek bar below the WebView's bottom edge, and each side button right by its
     * own width. controlsVisible is only cleared if every animation starts.
     */
    private void hideControls() {
        hideSystemBars();
        try {
            ObjectAnimator.ofFloat(topBar, "translationY", -topBar.getHeight() - AppHelper.getStatusBarSize(this)).setDuration(500L).start();
            ObjectAnimator.ofFloat(pageSeekBar, "translationY", (webView.getHeight() - pageSeekBar.getY())).setDuration(500L).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth()).setDuration(500L).start();
            ObjectAnimator.ofFloat(orientationButton, "translationX", orientationButton.getWidth()).setDuration(500L).start();
            ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth()).setDuration(500L).start();
            ObjectAnimator.ofFloat(pageNumberButton, "translationX", pageNumberButton.getWidth()).setDuration(500L).start();
            ObjectAnimator.ofFloat(autoScrollButton, "translationX", autoScrollButton.getWidth()).setDuration(500L).start();
            ObjectAnimator.ofFloat(gotoTopButton, "translationX", gotoTopButton.getWidth()).setDuration(500L).start();
            ObjectAnimator.ofFloat(rangeSlider, "translationX", rangeSlider.getWidth()).setDuration(500L).start();
            controlsVisible = false;
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Looks up the views, sets their starting state from the stored preferences, configures the
     * WebView and the JavaScript bridge, and ends by loading the blank page.
     */
    private void initViews() {
        this.webView = findViewById(R.id.webView);
        topBar = findViewById(R.id.topBar);
        lockButton = findViewById(R.id.btnLock);
        orientationButton = findViewById(R.id.btnMode);
        refreshButton = findViewById(R.id.btnRefresh);
        pageNumberButton = findViewById(R.id.btnPageNumber);
        autoScrollButton = findViewById(R.id.btnAutoScroll);
        gotoTopButton = findViewById(R.id.btnGotoTop);
        chapterButton = findViewById(R.id.btnChapter);
        // The jump button starts hidden; nothing in this class makes it visible again.
        gotoTopButton.setVisibility(View.GONE);
        chapterButton.setOnTouchListener(new TouchFeedbackListener());
        chapterButton.setOnClickListener(view -> onChapterButtonClick(view));
        pageCountText = findViewById(R.id.txtPageCount);
        pageSeekBar = findViewById(R.id.seekBar);
        backButton = findViewById(R.id.btnBack);
        progressBar = findViewById(R.id.progressBar);
        rangeSlider = findViewById(R.id.speedSeekBar);
        // The stored speed is a 0-based slider index and the step is one more: index 2 scrolls 3
        // px per tick.
        scrollStep = AppHelper.getInstance().getAutoSpeed(this) + 1;
        rangeSlider.setInitialIndex(scrollStep - 1);
        rangeSlider.setOnSlideListener(index -> onPageSlide(index));
        // Tints the back icon with the theme's white attribute, so it follows the active theme.
        Drawable icon = getResources().getDrawable(R.drawable.ic_back);
        Resources.Theme theme = getTheme();
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.white, value, true);
        icon.setColorFilter(value.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(icon);
        backButton.setOnTouchListener(new TouchFeedbackListener());
        backButton.setOnClickListener(view -> onBackClick(view));
        TypedValue primaryValue = new TypedValue();
        TypedValue surfaceValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorSeekThumb, primaryValue, true);
        theme.resolveAttribute(R.attr.colorSecondary, surfaceValue, true);
        int accentColor = primaryValue.data;
        int surfaceColor = surfaceValue.data;
        // The extra seek-bar margin is applied only while ads are not removed.
        if (!AdManager.adsRemoved) {
            AppHelper.setSeekBarMargin(this, this.pageSeekBar, 10);
        }
        // Hidden until reloadPage has a page count to set as its maximum.
        this.pageSeekBar.setVisibility(View.INVISIBLE);
        this.pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The thumb is redrawn as a 50x50 rounded badge showing the current page number in
                // the theme's colours.
                String text = String.valueOf(progress);
                Drawable drawable = TextDrawableFactory.builder()
                        .beginConfig()
                        .textColor(surfaceColor)
                        .width(50)
                        .height(50)
                        .endConfig()
                        .buildRoundRect(text, accentColor, 50);
                seekBar.setThumb(drawable);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Jumps to the image whose id matches the page. Progress 0 maps to img-1, since
                // the element with id img-0 is a button cell or does not exist.
                webView.loadUrl("javascript:document.getElementById('img-" + (progress == 0 ? 1 : progress) + "').scrollIntoView();");
            }
        });

        // Either sensor-locked orientation counts as locked; any other stored value shows the
        // unlocked icon.
        int screenOrientation = AppHelper.getInstance().getScreenOrientation(this);
        if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                lockButton.setImageResource(R.drawable.ic_unlock);
            } else {
                this.lockButton.setImageResource(R.drawable.ic_lock);
            }
        } else {
            this.lockButton.setImageResource(R.drawable.ic_lock);
        }
        if (AppHelper.getInstance().isAutoScroll(this)) {
            autoScrollButton.setImageResource(R.drawable.ic_auto_mode_on);
            rangeSlider.setVisibility(View.VISIBLE);
        } else {
            autoScrollButton.setImageResource(R.drawable.ic_auto_mode_off);
            rangeSlider.setVisibility(View.INVISIBLE);
        }
        if (AppHelper.getInstance().isPageNumberEnabled(this)) {
            pageNumberButton.setAlpha(0.8f);
        } else {
            pageNumberButton.setAlpha(0.3f);
        }
        // Auto-scroll is only offered in top-to-bottom mode.
        if (AppHelper.getInstance().getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            rangeSlider.setVisibility(View.INVISIBLE);
        }
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        // Lets http image links load inside a page whose base URL is https.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setUseWideViewPort(true);
        // The user agent is chosen for the source's first host.
        settings.setUserAgentString(AppHelper.getUserAgentFor(MangaPolishSource.hostUrls[0]));
        settings.setSupportZoom(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setBlockNetworkImage(false);
        JsBridge bridge = new JsBridge(this);
        // The name must match window.AndroidFunction in every generated page, and the bridge must
        // be added before the first load.
        webView.addJavascriptInterface(bridge, "AndroidFunction");
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished load is the blank placeholder page.
                if (!firstPageLoaded) {
                    firstPageLoaded = true;
                    return;
                }

                // After each load in top-to-bottom mode with auto-scroll on, the scroll loop is
                // restarted; removing it first keeps only one loop running.
                if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0 && AppHelper.getInstance().isAutoScroll(getApplicationContext())) {
                    try {
                        handler.removeCallbacks(autoScrollRunnable);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    handler.postDelayed(autoScrollRunnable, 100L);
                }
                // Resetting restoredX marks a new restore attempt, so the first run is not
                // mistaken for the user having scrolled away.
                restoredX = -1;
                if (webView != null) {
                    webView.postDelayed(restoreScrollRunnable, 500L);
                }
            }

        });
        // This first load is the one onPageFinished skips.
        loadBlankPage();
    }

    /**
     * A page with no images but the tap handler, so the controls can still be toggled while the
     * next chapter is built or fetched. It uses an empty base URL.
     */
    private void loadBlankPage() {
        String stringBuilder = "<html><head>\n" +
                "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        stringBuilder += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script src=https://reader-assets.example/lozad.min.js><\\/script>')\"></script>\n";
        stringBuilder += "<style>\n" +
                " .image {\n" +
                "    position: relative;\n" +
                " }\n" +
                " h6 {\n" +
                "    position: absolute;\n" +
                "    bottom: -15px;\n" +
                "    right: 5px;\n" +
                "    padding: 3px;\n" +
                "    background-color:#F5DEB3;\n" +
                "    color:#8B5F65;\n" +
                " }\n" +
                " body {\n" +
                "    background-color:transparent;\n" +
                "    margin: 0;\n" +
                "    padding: 0;\n" +
                "    width: 100%;\n" +
                "    height: 100%;\n" +
                " }\n" +
                "</style>\n";
        stringBuilder += "<script type=\"text/javascript\">\n" +
                "    function showTool() {\n" +
                "        window.AndroidFunction.showToolbar();\n" +
                "    }\n" +
                "</script>\n";
        stringBuilder += "</head>\n" +
                "<body onClick=\"showTool()\">\n";
        stringBuilder += "<br><br><br></body></html>";
        this.webView.loadDataWithBaseURL("", stringBuilder, "text/html", "UTF-8", "");
    }

    /**
     * The dialog item index is the new read mode. The mode is saved, the icons and auto-scroll
     * controls updated, and the page rebuilt. Both horizontal modes stop auto-scroll.
     */
    private void setOrientation(DialogInterface dialog, int item) {
        switch (item) {
            case 0:
                AppHelper.getInstance().setReadMode(this, 0);
                orientationButton.setImageResource(R.drawable.vertical_icon);
                autoScrollButton.setVisibility(View.VISIBLE);
                // The icon and tag depend on whether the reader is past half of the content
                // height: tag 0 sends the next press to the start, tag 1 to the end.
                if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight() / 2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                    gotoTopButton.setTag(1);
                }
                reloadPage();
                break;
            case 1:
                AppHelper.getInstance().setReadMode(this, 1);
                orientationButton.setImageResource(R.drawable.horizontal_icon);
                handler.removeCallbacks(autoScrollRunnable);
                autoScrollButton.setVisibility(View.INVISIBLE);
                rangeSlider.setVisibility(View.INVISIBLE);
                if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                    gotoTopButton.setTag(1);
                }
                reloadPage();
                break;
            case 2:
                AppHelper.getInstance().setReadMode(this, 2);
                orientationButton.setImageResource(R.drawable.rh_icon);
                handler.removeCallbacks(autoScrollRunnable);
                rangeSlider.setVisibility(View.INVISIBLE);
                autoScrollButton.setVisibility(View.INVISIBLE);
                if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                    gotoTopButton.setTag(1);
                }
                reloadPage();
                break;
        }
    }

    /**
     * The slider index becomes the scroll step and is saved. The hide timer restarts so the
     * controls stay up while the user adjusts it.
     */
    private void onPageSlide(int i) {
        scrollStep = i + 1;
        AppHelper.getInstance().setAutoSpeed(getBaseContext(), i);
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, autoScrollDelay);
    }

    /**
     * Saves the open chapter first, then opens the tapped one; position is an index into the same
     * chapter list the dialog was built from.
     */
    private void onChapterSelected(AlertDialog dialog, View view, int position) {
        try {
            MangaInfo newInfo = MangaJsonStore.loadManga(manga.name);
            if (newInfo == null) newInfo = manga;
            this.list = newInfo.chapterList.get(this.chapterIndex).imageList;
            newInfo.chapterList.get(this.chapterIndex).isRead = true;
            newInfo.chapterList.get(this.chapterIndex).posX = (float)(webView.getScrollX() / webView.getScaleX());
            newInfo.chapterList.get(this.chapterIndex).posY = (float)(webView.getScrollY() / webView.getScaleY());
            manga.chapterList.get(this.chapterIndex).posX = newInfo.chapterList.get(this.chapterIndex).posX;
            manga.chapterList.get(this.chapterIndex).posY = newInfo.chapterList.get(this.chapterIndex).posY;
            MangaJsonStore.saveManga(newInfo);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // The index changes only after the old chapter has been saved under its own index.
        this.chapterIndex = position;
        try {
            ++modeChangeCount;
            loadBlankPage();
            Toast.makeText(this.getBaseContext(), manga.chapterList.get(this.chapterIndex).name, Toast.LENGTH_SHORT).show();
            loadChapter();
            webView.scrollTo(0, 0);
            showAdView(null);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // The dialog closes even if loading the chapter failed.
        dialog.dismiss();
    }

    /**
     * Runs on its own thread from loadChapter. It deletes the image folders of read chapters
     * except the open one, measures what is left of the manga's folder, and on the UI thread marks
     * those chapters as not downloaded.
     */
    private void cleanCache() {
        try {
            for (MangaInfo.ChapterInfo chap : manga.chapterList) {
                if (!chap.isRead) continue;
                // The chapter being read keeps its files.
                if (chap.name.equalsIgnoreCase(manga.chapterList.get(chapterIndex).name)) continue;
                // A chapter name the filter empties would name the manga's folder.
                if (chap.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) continue;
                String media = AppHelper.storageRootPath + "/" + manga.name + "/" + chap.name;
                // Characters outside the allowed set are removed from the path.
                media = media.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File file = new File(media);
                try {
                    // Only a chapter folder inside the manga's own folder is removed.
                    if (file.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                        FileUtils.deleteDirectory(file);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            String size = "";
            String media = AppHelper.storageRootPath + "/" + manga.name;
            try {
                media = media.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File file = new File(media);
                long sizeBytes = 0;
                if (file.exists()) {
                    sizeBytes = FileUtils.sizeOfDirectory(file);
                }
                // The size is shown in whole units rounded down, so 1,536,000 bytes reads "1 MB".
                size = FileUtils.byteCountToDisplaySize(sizeBytes);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            final String storageSize = size;
            // The manga data is changed on the UI thread, where the rest of the activity reads it.
            runOnUiThread(() -> {
                try {
                    // The open chapter's name is read before the merge, which may replace the
                    // manga object.
                    String currentName = manga.chapterList.get(chapterIndex).name;
                    manga = AppHelper.getInstance().mergeMangaInfo(manga);
                    for (MangaInfo.ChapterInfo chap : manga.chapterList) {
                        if (!chap.isRead || chap.name.equalsIgnoreCase(currentName)) continue;
                        // Read chapters other than the open one are marked as not downloaded and
                        // lose their image lists, matching the deleted folders.
                        chap.downloadStatus = 0;
                        chap.downloadNumber = 0;
                        chap.imageList.clear();
                    }
                    manga.storage = storageSize;
                    MangaJsonStore.saveManga(manga);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Shows the chapter list in a dialog from the stored copy, falling back to the in-memory one.
     * It is scrolled to the open chapter, and a tap opens the tapped chapter.
     */
    private void showChapterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View inflate = layoutInflater.inflate(R.layout.dialog_chapter, null);
        builder.setView(inflate);
        TextView listTitle = inflate.findViewById(R.id.txtManga);
        RecyclerView rv = inflate.findViewById(R.id.lstDetail);
        listTitle.setText(manga.name);
        MangaInfo newInfo = MangaJsonStore.loadManga(this.manga.name);
        if (newInfo == null) {
            newInfo = this.manga;
        }
        DetailAdap adapter = new DetailAdap(this, newInfo, this.chapterIndex);
        adapter.isLoading = false;
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        rv.addItemDecoration(new VerticalSpaceItemDecorator(2));
        rv.smoothScrollToPosition(chapterIndex);
        AlertDialog dialog = builder.create();
        // The listener needs the dialog to dismiss it, so it is added after create().
        rv.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> onChapterSelected(dialog, view, position)));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens chapterIndex: sets the button title, marks the chapter read, records it as last read,
     * and draws it or starts fetching its pages. Finally it shows the controls and schedules their
     * hiding.
     */
    private void loadChapter() {
        AdManager.showAd(this, modeChangeCount);
        progressBar.setVisibility(View.VISIBLE);
        if (manga == null) {
            manga = MangaJsonStore.loadManga(getIntent().getStringExtra("MangaName"));
        }
        // Drops the manga name and anything before the chapter word. Example, with the chapter
        // word W: "Name W 12" becomes "W 12"; a bare "12", at 5 characters or fewer, becomes "W
        // 12".
        String chapterTitle = manga.chapterList.get(chapterIndex).name.replace(manga.name, "").trim();
        chapterTitle = chapterTitle.replaceAll(".*" + AppHelper.getStringRes(R.string.chapter), AppHelper.getStringRes(R.string.chapter)).trim();
        if (chapterTitle.length() <= 5) {
            chapterTitle = AppHelper.getStringRes(R.string.chapter) + " " + chapterTitle;
        }
        chapterButton.setText(chapterTitle);
        MangaInfo newInfo = MangaJsonStore.loadManga(manga.name);
        if (newInfo == null) newInfo = manga;
        // list points at the stored copy's image list; onChapterPagesLoaded later fills this same
        // object.
        list = newInfo.chapterList.get(chapterIndex).imageList;
        newInfo.chapterList.get(chapterIndex).isRead = true;
        MangaJsonStore.saveManga(newInfo);
        // When auto-delete is on, other read chapters are cleaned up off the UI thread every time
        // a chapter opens.
        if (AppHelper.getInstance().isAutoDelete(this)) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    cleanCache();
                }
            };
            thread.start();
        }
        SharedPreferences.Editor editor = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).edit();
        // Stores the last opened chapter's name under the manga's name in the source's
        // preferences.
        editor.putString(manga.name, manga.chapterList.get(chapterIndex).name);
        editor.apply();
        pageCountText.setText(String.valueOf(list.size()));
        progressBar.setVisibility(View.VISIBLE);
        // Pages not yet known: fetch them in the background first.
        if (list.size() <= 1) {
            // The loader records the manga and index now, so a result that comes back after the
            // user switched chapter is dropped.
            this.executor.execute(new ChapterLoader(this));
        } else {
            reloadPage();
        }
        showControls();
        // Controls disappear 10 s after a chapter opens unless the user touches them.
        handler.postDelayed(hideControlsRunnable, autoScrollDelay);
    }

    /**
     * Rebuilds the page for the current mode from list, then shows the seek bar with one step per
     * page, starting at page 1.
     */
    private void reloadPage() {
        try {
            int mode = AppHelper.getInstance().getReadMode(this);
            if (mode == 0) {
                loadVerticalPages();
            } else if (mode == 1) {
                loadHorizontalPages();
            } else {
                loadRightToLeftPages();
            }
            progressBar.setVisibility(View.INVISIBLE);
            pageSeekBar.setVisibility(View.VISIBLE);
            pageSeekBar.setMax(list.size());
            pageSeekBar.setProgress(1);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Replaces the chapter's pages in place and redraws; the page count comes from the fetched
     * list.
     */
    private void onChapterPagesLoaded(List<MangaInfo.ImageInfo> list) {
        this.list.clear();
        this.list.addAll(list);
        pageCountText.setText(String.valueOf(list.size()));
        reloadPage();
    }

    /**
     * Fetches a chapter's pages on the executor thread, stores them when any were found, and hands
     * them to the activity on the UI thread.
     */
    private class ChapterLoader implements Runnable {
        /**
         * Held weakly, so a fetch still running does not keep a closed activity in memory.
         */
        private WeakReference<Chapter> chapterRef;
        private MangaInfo manga;
        private int chapterIndex;

        public ChapterLoader(Chapter parent) {
            this.chapterRef = new WeakReference<>(parent);
            // The manga and index are copied now; the fetch uses them even if the activity later
            // moves to another chapter.
            this.manga = this.chapterRef.get().manga;
            this.chapterIndex = this.chapterRef.get().chapterIndex;
        }

        @Override
        public void run() {
            List<MangaInfo.ImageInfo> imgChapter = MangaPolishSource.getInstance().getChapterPages(manga.name, manga.chapterList.get(chapterIndex).name, manga.chapterList.get(chapterIndex).link);

            // An empty result is not saved, but it is still passed on below, and the screen then
            // shows zero pages.
            if (imgChapter.size() > 0) {
                MangaInfo newInfo = MangaJsonStore.loadManga(this.manga.name);
                if (newInfo == null) newInfo = this.manga;
                // Guards against the stored chapter list being shorter than the copy the fetch
                // used.
                if (this.chapterIndex < newInfo.chapterList.size()) {
                    newInfo.chapterList.get(this.chapterIndex).imageList = imgChapter;
                    MangaJsonStore.saveManga(newInfo);
                }
            }

            Chapter chapter = this.chapterRef.get();
            if (chapter != null) {
                // Posted through the app's current activity; only the UI-thread part matters here.
                AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                    // If the user switched chapter during the fetch, the result is not shown.
                    if (chapter.chapterIndex == chapterIndex) {
                        showChapterListOnUi(chapter, imgChapter);
                    }
                });
            }
        }

        private static void showChapterListOnUi(Chapter chapter, List<MangaInfo.ImageInfo> manga){
            chapter.onChapterPagesLoaded(manga);
        }
    }

    /**
     * Slides the controls back over 500 ms and sets the jump button's icon and tag from the
     * current scroll offset, using the same rules as onScroll and setOrientation.
     */
    private void showControls() {
        showSystemBars();
        try {
            // The top bar settles just below the status bar, not at 0.
            ObjectAnimator.ofFloat(topBar, "translationY", AppHelper.getStatusBarSize(this)).setDuration(500L).start();
            ObjectAnimator.ofFloat(pageSeekBar, "translationY", 0f).setDuration(500L).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", 0f).setDuration(500L).start();
            ObjectAnimator.ofFloat(orientationButton, "translationX", 0f).setDuration(500L).start();
            ObjectAnimator.ofFloat(refreshButton, "translationX", 0f).setDuration(500L).start();
            ObjectAnimator.ofFloat(pageNumberButton, "translationX", 0f).setDuration(500L).start();
            ObjectAnimator.ofFloat(autoScrollButton, "translationX", 0f).setDuration(500L).start();
            ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0f).setDuration(500L).start();
            ObjectAnimator.ofFloat(rangeSlider, "translationX", 0f).setDuration(500L).start();
            controlsVisible = true;
            if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight() / 2)) {
                    this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                    this.gotoTopButton.setTag(0);
                } else {
                    this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                    this.gotoTopButton.setTag(1);
                }
            } else {
                if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 1) {
                    if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                        this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                        this.gotoTopButton.setTag(0);
                    } else {
                        this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                        this.gotoTopButton.setTag(1);
                    }
                } else {
                    if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                        this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                        this.gotoTopButton.setTag(0);
                    } else {
                        this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                        this.gotoTopButton.setTag(1);
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Restores from a saved bundle: the manga if still missing, the shared download and storage
     * paths, the ad flag and the chapter index. A null bundle changes nothing.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            if (manga == null) {
                this.manga = MangaJsonStore.loadManga(bundle.getString("MangaName"));
            }
            AppHelper.currentDownloadPath = bundle.getString("COVER_PATH");
            AppHelper.storageRootPath = bundle.getString("STORE_PATH");
            // A saved true turns ads off; a false leaves the current flag as it is.
            if (bundle.getBoolean("DisableAds", false)) {
                AdManager.adsRemoved = true;
            }
            this.chapterIndex = bundle.getInt("iPosChapter", 0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void showGuide() {
        findViewById(R.id.guideLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Enters immersive full screen and moves the ad back down, since there is no navigation bar to
     * clear.
     */
    public void hideSystemBars() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (findViewById(R.id.adView) != null) {
                ObjectAnimator.ofFloat(findViewById(R.id.adView), "translationY", 0f).setDuration(500L).start();
                ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", 0f).setDuration(500L).start();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Leaves the layout full screen but shows the bars, and lifts the ad by the navigation bar's
     * height so the bar does not cover it.
     */
    public void showSystemBars() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (findViewById(R.id.adView) != null) {
                ObjectAnimator.ofFloat(findViewById(R.id.adView), "translationY", -AppHelper.getNavigationBarSize(this)).setDuration(500L).start();
                ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", -AppHelper.getNavigationBarSize(this)).setDuration(500L).start();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Toggles auto-scroll, saves the choice, and starts or stops the scroll loop. Turning it on
     * also restarts the 10 s hide timer.
     */
    public void autoAction(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (AppHelper.getInstance().isAutoScroll(this)) {
            AppHelper.getInstance().setAutoScroll(this, false);
            autoScrollButton.setImageResource(R.drawable.ic_auto_mode_off);
            rangeSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollRunnable);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_auto_scroll_off), Toast.LENGTH_SHORT).show();

        } else {
            AppHelper.getInstance().setAutoScroll(this, true);
            autoScrollButton.setImageResource(R.drawable.ic_auto_mode_on);
            rangeSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollRunnable, 100L);
            handler.removeCallbacks(hideControlsRunnable);
            handler.postDelayed(hideControlsRunnable, autoScrollDelay);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_auto_scroll_on), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Milliseconds the controls stay up before they hide; it is used only as the hide delay.
     */
    private int autoScrollDelay = 10000;
    /**
     * Pixels per auto-scroll tick: 1 to n, the slider index plus one.
     */
    private int scrollStep = 1;
    /**
     * Lets onPageFinished skip the blank page loaded by initViews.
     */
    private boolean firstPageLoaded = false;

    /**
     * Scrolls down by scrollStep every 10 ms and reposts itself until removed. Example: step 3
     * moves 300 px per second.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (webView != null) {
                webView.scrollBy(0, scrollStep);
            }
            handler.postDelayed(this, 10L);
        }
    };

    // Keeps scrolling to the saved position until the page has laid out far enough to reach it.
    // It stops once the user has scrolled away from the restored spot, or a new try gets no closer.
    private int restoredX = -1;
    private int restoredY = -1;
    /**
     * Trace for a saved Y of 3000. The first run scrolls, the page clamps to 1200 and the runnable
     * reposts. Next it gets 2500 and reposts again. Then it reaches 3000. The run after that finds
     * the target reached and stops.
     */
    private Runnable restoreScrollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                int scrollX = (int) (manga.chapterList.get(chapterIndex).posX);
                int scrollY = (int) (manga.chapterList.get(chapterIndex).posY);
                // A saved position of (0, 0) means nothing to restore.
                if (scrollX > 0 || scrollY > 0) {
                    // The view is no longer where the last try left it, so the user has scrolled;
                    // give up.
                    if (restoredX >= 0 && (webView.getScrollX() != restoredX || webView.getScrollY() != restoredY)) return;
                    if (webView.getScrollX() != scrollX || webView.getScrollY() != scrollY) {
                        int lastX = restoredX, lastY = restoredY;
                        webView.scrollTo(scrollX, scrollY);
                        restoredX = webView.getScrollX();
                        restoredY = webView.getScrollY();
                        // Retries every 500 ms only while the reached position still changes; a
                        // clamp at the same spot stops the loop.
                        if (restoredX != lastX || restoredY != lastY) webView.postDelayed(this, 500L);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Target of the delayed hide; it does nothing if a tap already hid the controls.
     */
    private void hideControlsIfShown() {
        if (controlsVisible) hideControls();
    }

    private void onChapterButtonClick(View view) {
        showChapterDialog();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * The item order must match the read-mode numbers that setOrientation receives: 0, 1, 2.
     */
    public void changeMode(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        CharSequence[] items = new CharSequence[]{"Top to Bottom", "Left to Right", "Right to Left"};
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle("Change screen orientation");
        mBuilder.setItems(items, (dialog, item) -> setOrientation(dialog, item));
        mBuilder.show();
    }

    /**
     * Jumps to the end or the start of the chapter according to the button's tag, then flips the
     * icon and tag. In every mode tag 1 means "go to the end".
     */
    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int mode = AppHelper.getInstance().getReadMode(this);
        webView.computeScroll();
        if (mode == 0) {

            // Vertical: tag 1 jumps straight to the bottom; otherwise it animates back to the top
            // over 400 ms.
            if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1) {
                webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                gotoTopButton.setTag(0);
            } else {
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0);
                animation.setDuration(400);
                animation.start();
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                gotoTopButton.setTag(1);
            }
        } else if (mode == 1) {

            // Left to right: the end is the far right, reached through script; the start is
            // scrollX 0, reached with an animation.
            if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1) {
                webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                gotoTopButton.setTag(0);
            } else {
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
                animation.setDuration(400);
                animation.start();
                gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                gotoTopButton.setTag(1);
            }
        } else {
            // Right to left: the end of the chapter is scrollX 0 on the left, and the start is the
            // far right.
            if (gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1) {
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
                animation.setDuration(400);
                animation.start();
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
     * Hides the ad and its close button when the layout has an ad view.
     */
    public void hideAdView(View view) {
        if (findViewById(R.id.adView) != null) {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }
    }

    public void hideGuide(View view) {
        findViewById(R.id.guideLayout).setVisibility(View.GONE);
    }

    /**
     * Toggles rotation. When locked it unlocks to sensor rotation. When unlocked it locks to the
     * sensor variant of the current orientation. The choice is saved, applied, and the hide timer
     * restarts.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int screenOrientation = AppHelper.getInstance().getScreenOrientation(this);
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            this.lockButton.setImageResource(R.drawable.ic_unlock);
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

        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, autoScrollDelay);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Releases the WebView and stops the executor; a fetch already running still finishes, and its
     * result is dropped once the activity is collected. The task is also removed from recents.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.destroy(this);
        AppHelper.getInstance().releaseWebView(webView);
        ((ExecutorService) executor).shutdown();
        finishAndRemoveTask();
    }

    /**
     * Saves the open chapter's read flag, unscaled position and read fraction, so they survive the
     * app leaving the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            MangaInfo newInfo = MangaJsonStore.loadManga(manga.name);
            if (newInfo == null) newInfo = manga;
            list = newInfo.chapterList.get(chapterIndex).imageList;
            newInfo.chapterList.get(chapterIndex).isRead = true;
            newInfo.chapterList.get(chapterIndex).posX = (float)(webView.getScrollX() / webView.getScaleX());
            newInfo.chapterList.get(chapterIndex).posY = (float)(webView.getScrollY() / webView.getScaleY());
            // Float division: page 5 of 20 stores 0.25. With an empty list the result is Infinity
            // or NaN instead of an exception.
            newInfo.chapterList.get(chapterIndex).fRead =  (float) pageSeekBar.getProgress() / list.size();
            MangaJsonStore.saveManga(newInfo);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resume(this);
        AdManager.loadAds(this);
        // Auto-scroll is restarted because onStop cleared the handler's callbacks; removing it
        // first avoids a second loop.
        if (AppHelper.getInstance().getReadMode(this) == 0 && AppHelper.getInstance().isAutoScroll(this)) {
            handler.removeCallbacks(autoScrollRunnable);
            handler.postDelayed(autoScrollRunnable, 100L);
        }
        // Shows the system bars again on return, while keeping the full-screen layout.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * The keys must match those read in restoreState and onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("MangaName", manga.name);
        outState.putString("COVER_PATH", AppHelper.currentDownloadPath);
        outState.putString("STORE_PATH", AppHelper.storageRootPath);
        outState.putBoolean("DisableAds", AdManager.adsRemoved);
        outState.putInt("iPosChapter", this.chapterIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears every pending hide, auto-scroll and other callback on the activity's handler;
        // JsBridge's own handler is not cleared.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows or hides the page numbers in the loaded page at once through script and saves the
     * flipped setting, without rebuilding the page.
     */
    public void pageNumber(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        String display;
        Boolean result = AppHelper.getInstance().isPageNumberEnabled(this);
        if (result) {
            pageNumberButton.setAlpha(0.3f);
            display = "'none'";
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_page_number_off), Toast.LENGTH_SHORT).show();
        } else {
            pageNumberButton.setAlpha(0.8f);
            display = "'block'";
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_page_number_on), Toast.LENGTH_SHORT).show();
        }
        // The display value is quoted so it becomes a JavaScript string literal.
        webView.loadUrl("javascript:var arrPageNum = document.getElementsByClassName('pageNumber'); for(var i in arrPageNum){arrPageNum[i].style.display=" + display + ";}");
        AppHelper.getInstance().setPageNumber(this, !result);
    }

    /**
     * Rebuilds the page from the current image list; nothing is fetched again.
     */
    public void refreshData(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        Toast.makeText(this, AppHelper.getStringRes(R.string.reader_refreshing), Toast.LENGTH_SHORT).show();
        reloadPage();
    }

    /**
     * Called with null after each chapter switch, so the ad appears again even if the user closed
     * it.
     */
    public void showAdView(View view) {
        if (findViewById(R.id.adView) != null) {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
        }
    }
}
