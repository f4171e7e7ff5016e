/*
 * Shows one manga chapter at a time in a WebView, building a full HTML page in Java for one of
 * three reading layouts (top to bottom, left to right, right to left) chosen by the stored read
 * mode. loadChapter takes the chapter's cached image list from MangaJsonStore. When that list
 * holds fewer than two usable links, a ChapterLoader on the single-thread executor fetches the
 * images from MangaRussianSource, saves them and hands them back through setPages, and reloadPages
 * then renders the layout. Script in the generated page calls ScriptBridge, registered as
 * AndroidFunction, for taps, chapter moves and the current page; these drive the toolbar slide
 * animations, the zoom toggle and the page seek bar. Each chapter change, list pick and onPause
 * writes the read flag and scroll position back to the store, and after each later page load
 * restoreScrollTask scrolls back to the saved spot.
 */
package man.appworld.ru.activity;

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
import android.util.TypedValue;
import android.view.View;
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
import man.appworld.module.MangaInfo;
import man.appworld.ru.adapter.DetailAdap;

import app.core.AdManager;
import app.core.MangaRussianSource;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.MangaJsonStore;
import app.core.TextDrawableFactory;
import app.core.TouchFeedbackListener;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;

/**
 * Shared state lives in the fields below and is read from UI callbacks, from ScriptBridge and from
 * ChapterLoader. chapterIndex and manga together name the chapter on screen. Each of the three
 * chapter-switch paths saves the old chapter's position, blanks the WebView with loadEmptyPage,
 * then calls loadChapter.
 */
public class Chapter extends Activity {

    public class ScriptBridge {
        /**
         * Used only as the context for the chapter-name toasts.
         */
        private Context context = null;
        /**
         * Own handler for the 200 ms tap window. It is separate from Chapter.handler, so onStop
         * clearing that handler does not cancel a pending hideToolbarTask.
         */
        private Handler handler = null;
        /**
         * TRUE between a first tap and either a second tap or the end of the 200 ms window; it is
         * read and written only on the UI thread.
         */
        private Boolean toolbarShown = Boolean.FALSE;

        /**
         * new Handler() binds to the Looper of the constructing thread; initViews builds the
         * bridge during onCreate, so hideToolbarTask runs on the UI thread.
         */
        ScriptBridge(Context context) {
            this.handler = new Handler();
            this.context = context;
        }

        /**
         * Fires when the 200 ms after a single tap pass without a second tap.
         */
        Runnable hideToolbarTask = () -> onToolbarTimeout();

        /**
         * Flips the bars. Removing restoreScrollTask first stops a pending position restore from
         * jumping the view after the reader has tapped. Showing restarts the auto-hide timer at
         * scrollDelay (10000 ms). Hiding cancels that timer so no second hide follows.
         */
        private void toggleBars() {
            Chapter.this.webView.removeCallbacks(Chapter.this.restoreScrollTask);
            if (!Chapter.this.toolbarVisible) {
                Chapter.this.showBars();
                Chapter.this.handler.removeCallbacks(Chapter.this.toolbarTask);
                Chapter.this.handler.postDelayed(Chapter.this.toolbarTask, (long) Chapter.this.scrollDelay);
                return;
            }
            Chapter.this.hideBars();
            Chapter.this.handler.removeCallbacks(Chapter.this.toolbarTask);
        }

        /**
         * Ends the tap window: clearing the flag makes the next tap start a fresh window, and
         * toggleBars is queued on the UI thread.
         */
        private void onToolbarTimeout() {
            this.toolbarShown = Boolean.FALSE;
            Chapter.this.runOnUiThread(() -> toggleBars());
        }

        /**
         * Saves the chapter being left, then opens the one at chapterIndex - 1 when there is one.
         * Reached from page script through nextChapter. The save step and the switch step each
         * have their own try block, so a failed save does not block the move.
         */
        private void stepBackChapter() {
            try {
                // The stored copy is updated and written back; when the store has nothing under
                // this name, the in-memory manga is updated and saved instead.
                MangaInfo manga = MangaJsonStore.loadManga(Chapter.this.manga.name);
                if (manga == null) {
                    manga = Chapter.this.manga;
                }
                // pageList is re-pointed at the stored copy's image list for the chapter being
                // left; loadChapter re-points it again for the new chapter.
                Chapter.this.pageList = manga.chapterList.get(Chapter.this.chapterIndex).imageList;
                manga.chapterList.get(Chapter.this.chapterIndex).isRead = true;
                // Scroll offsets are divided by the view's scale factor before saving, e.g.
                // scrollY 3000 at scale 1.0 stores 3000.0; restoreScrollTask casts them back to
                // int.
                manga.chapterList.get(Chapter.this.chapterIndex).posX = Chapter.this.webView.getScrollX() / Chapter.this.webView.getScaleX();
                manga.chapterList.get(Chapter.this.chapterIndex).posY = Chapter.this.webView.getScrollY() / Chapter.this.webView.getScaleY();
                // The same values go into the in-memory manga, which restoreScrollTask and the
                // page builders read, so coming back to this chapter in the same session lands on
                // this spot.
                Chapter.this.manga.chapterList.get(Chapter.this.chapterIndex).posX = manga.chapterList.get(Chapter.this.chapterIndex).posX;
                Chapter.this.manga.chapterList.get(Chapter.this.chapterIndex).posY = manga.chapterList.get(Chapter.this.chapterIndex).posY;
                MangaJsonStore.saveManga(manga);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // At index 0 nothing moves; the current chapter is only saved.
            if (Chapter.this.chapterIndex > 0) {
                try {
                    // loadCount is handed to AdManager.showAd at the start of the following
                    // loadChapter.
                    Chapter.this.loadCount++;
                    Chapter.this.chapterIndex--;
                    // The WebView is blanked first so the old chapter's pages are not left on
                    // screen while the new one loads or is fetched.
                    Chapter.this.loadEmptyPage();
                    Toast.makeText(this.context, Chapter.this.manga.chapterList.get(Chapter.this.chapterIndex).name, Toast.LENGTH_SHORT).show();
                    Chapter.this.loadChapter();
                    // Reset to the origin; when the new chapter has a saved position,
                    // restoreScrollTask moves there after onPageFinished.
                    Chapter.this.webView.scrollTo(0, 0);
                    // The ad view is made visible again on each chapter change.
                    Chapter.this.showAdView(null);
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
            }
        }

        /**
         * The six setters below pick the gotoTop icon and its tag together; gotoTop reads the tag
         * to choose the direction of the next press. In top-to-bottom and left-to-right modes, tag
         * 1 means the next press goes to the end and tag 0 means back to the start. This one sets
         * the right arrow with tag 0, which in right-to-left mode makes the next press scroll to
         * the right edge.
         */
        private void setIconForwardDim() {
            Chapter.this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
            Chapter.this.gotoTopButton.setTag(0);
        }

        /**
         * Left arrow with tag 1; in right-to-left mode the next press animates to scrollX 0.
         */
        private void setIconBackDim() {
            Chapter.this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
            Chapter.this.gotoTopButton.setTag(1);
        }

        /**
         * Up arrow with tag 0; in top-to-bottom mode the next press animates back to the top.
         */
        private void setIconForwardLit() {
            Chapter.this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
            Chapter.this.gotoTopButton.setTag(0);
        }

        /**
         * Down arrow with tag 1; in top-to-bottom mode the next press scrolls to the bottom.
         */
        private void setIconBackLit() {
            Chapter.this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
            Chapter.this.gotoTopButton.setTag(1);
        }

        /**
         * Left arrow with tag 0; in left-to-right mode the next press animates back to scrollX 0.
         */
        private void setIconVerticalDim() {
            Chapter.this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
            Chapter.this.gotoTopButton.setTag(0);
        }

        /**
         * Right arrow with tag 1; in left-to-right mode the next press scrolls to the full page
         * width.
         */
        private void setIconVerticalLit() {
            Chapter.this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
            Chapter.this.gotoTopButton.setTag(1);
        }

        /**
         * Mirror of stepBackChapter: saves the chapter being left, then opens chapterIndex + 1
         * when it exists. Reached from page script through previousChapter. loadCount is not
         * incremented on this path.
         */
        private void stepForwardChapter() {
            try {
                MangaInfo manga = MangaJsonStore.loadManga(Chapter.this.manga.name);
                if (manga == null) {
                    manga = Chapter.this.manga;
                }
                Chapter.this.pageList = manga.chapterList.get(Chapter.this.chapterIndex).imageList;
                manga.chapterList.get(Chapter.this.chapterIndex).isRead = true;
                manga.chapterList.get(Chapter.this.chapterIndex).posX = Chapter.this.webView.getScrollX() / Chapter.this.webView.getScaleX();
                manga.chapterList.get(Chapter.this.chapterIndex).posY = Chapter.this.webView.getScrollY() / Chapter.this.webView.getScaleY();
                Chapter.this.manga.chapterList.get(Chapter.this.chapterIndex).posX = manga.chapterList.get(Chapter.this.chapterIndex).posX;
                Chapter.this.manga.chapterList.get(Chapter.this.chapterIndex).posY = manga.chapterList.get(Chapter.this.chapterIndex).posY;
                MangaJsonStore.saveManga(manga);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // At the last index nothing moves; only the save happens.
            if (Chapter.this.chapterIndex < Chapter.this.manga.chapterList.size() - 1) {
                try {
                    Chapter.this.chapterIndex++;
                    Chapter.this.loadEmptyPage();
                    Toast.makeText(this.context, Chapter.this.manga.chapterList.get(Chapter.this.chapterIndex).name, Toast.LENGTH_SHORT).show();
                    Chapter.this.loadChapter();
                    Chapter.this.webView.scrollTo(0, 0);
                    Chapter.this.showAdView(null);
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
            }
        }

        /**
         * Updates the seek bar only when the reported page differs; a change fires
         * onProgressChanged, which rebuilds the numbered thumb drawable.
         */
        private void syncSeekBar(int p) {
            if (Chapter.this.pageSeekBar.getProgress() != p) {
                Chapter.this.pageSeekBar.setProgress(p);
            }
        }

        /**
         * Double-tap zoom toggle. WebView.zoomOut returns whether the zoom changed. If one step
         * out worked, five more steps push toward the minimum zoom; if the view was already fully
         * out, two zoomIn steps move it closer.
         */
        private void adjustZoom() {
            if (Chapter.this.webView.zoomOut()) {
                Chapter.this.webView.zoomOut();
                Chapter.this.webView.zoomOut();
                Chapter.this.webView.zoomOut();
                Chapter.this.webView.zoomOut();
                Chapter.this.webView.zoomOut();
            } else {
                Chapter.this.webView.zoomIn();
                Chapter.this.webView.zoomIn();
            }
        }

        /**
         * Chooses the gotoTop icon from the scroll position for the current read mode; the icon
         * change runs on the UI thread. Past the halfway mark with tag 1 it shows the
         * back-to-start icon, otherwise the to-the-end icon. Top-to-bottom example: contentHeight
         * 4000, scrollY 2500 and tag 1 give setIconForwardLit; scrollY 1500 gives setIconBackLit.
         */
        @JavascriptInterface
        public void onScroll() {
            if (AppHelper.getInstance().getReadMode(Chapter.this.getApplicationContext()) == 0) {
                // A missing tag counts as not 1, so the icon falls back to the down arrow with tag
                // 1.
                if (Chapter.this.gotoTopButton.getTag() == null || Integer.parseInt(Chapter.this.gotoTopButton.getTag().toString()) != 1 || Chapter.this.webView.getScrollY() <= 0 || ((float) Chapter.this.webView.getScrollY()) <= ((float) Chapter.this.webView.getContentHeight()) / 2.0f) {
                    Chapter.this.runOnUiThread(() -> setIconBackLit());
                    return;
                }
                Chapter.this.runOnUiThread(() -> setIconForwardLit());
            } else if (AppHelper.getInstance().getReadMode(Chapter.this.getApplicationContext()) == 1) {
                // Left-to-right mode: beyond half of getContentHeight with tag 1 the left arrow
                // with tag 0 appears, otherwise the right arrow with tag 1.
                if (Integer.parseInt(Chapter.this.gotoTopButton.getTag().toString()) != 1 || Chapter.this.webView.getScrollX() <= 0 || ((float) Chapter.this.webView.getScrollX()) <= ((float) Chapter.this.webView.getContentHeight()) / 2.0f) {
                    Chapter.this.runOnUiThread(() -> setIconVerticalLit());
                    return;
                }
                Chapter.this.runOnUiThread(() -> setIconVerticalDim());
            } else if (Integer.parseInt(Chapter.this.gotoTopButton.getTag().toString()) != 1 || Chapter.this.webView.getScrollX() <= 0 || ((float) Chapter.this.webView.getScrollX()) <= ((float) Chapter.this.webView.getContentHeight()) / 2.0f) {
                Chapter.this.runOnUiThread(() -> setIconBackDim());
            } else {
                Chapter.this.runOnUiThread(() -> setIconForwardDim());
            }
        }

        // A second tap within 200 ms toggles the zoom; a single tap toggles the bars.
        @JavascriptInterface
        public void showToolbar() {
            // Runs on the UI thread so the flag and the bridge handler are only touched there.
            Chapter.this.runOnUiThread(() -> {
                // Second tap inside the window: the pending single-tap task is dropped, so the
                // bars stay as they are and only the zoom changes.
                if (this.toolbarShown.booleanValue()) {
                    this.handler.removeCallbacks(this.hideToolbarTask);
                    this.toolbarShown = Boolean.FALSE;
                    adjustZoom();
                    return;
                }
                // First tap arms the window; if no second tap arrives within 200 ms,
                // hideToolbarTask toggles the bars.
                this.toolbarShown = Boolean.TRUE;
                this.handler.postDelayed(this.hideToolbarTask, 200);
            });
        }

        /**
         * Called by the page's nextChap buttons and moves to chapterIndex - 1 through
         * stepBackChapter. The generated layouts add those buttons only when chapterIndex > 0.
         */
        @JavascriptInterface
        public void nextChapter() {
            Chapter.this.runOnUiThread(() -> stepBackChapter());
        }

        /**
         * Called by the page's previousChap buttons and moves to chapterIndex + 1 through
         * stepForwardChapter. The layouts offer those buttons only when a higher index exists.
         */
        @JavascriptInterface
        public void previousChapter() {
            Chapter.this.runOnUiThread(() -> stepForwardChapter());
        }

        /**
         * Scrolls to absolute view pixel offsets; the call goes straight to the WebView from the
         * bridge thread.
         */
        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            Chapter.this.webView.scrollTo(x, y);
        }

        /**
         * p is the 1-based page number that scrollPage finds first in view; in right-to-left mode
         * it is already counted from the right.
         */
        @JavascriptInterface
        public void setProgressPage(int p) {
            Chapter.this.runOnUiThread(() -> syncSeekBar(p));
        }
    }

    /**
     * Background job that fetches a chapter's image list and hands it to the activity. manga and
     * chapterIndex are copied at construction, so a later chapter switch does not change what this
     * job fetches. The activity is held through a WeakReference so the job does not keep it
     * reachable.
     */
    private static class ChapterLoader implements Runnable {
        private int chapterIndex;
        private WeakReference<Chapter> activityRef;
        private MangaInfo manga;

        /**
         * Must be built with a live activity: both copies are read through activityRef.get() right
         * away.
         */
        public ChapterLoader(Chapter activity) {
            this.activityRef = new WeakReference<>(activity);
            this.manga = this.activityRef.get().manga;
            this.chapterIndex = this.activityRef.get().chapterIndex;
        }

        /**
         * Fetches, sorts and stores on the executor thread, then delivers the list on the UI
         * thread.
         */
        @Override
        public void run() {
            MangaRussianSource source = MangaRussianSource.getInstance();
            MangaInfo mangaInfo = this.manga;
            List<MangaInfo.ImageInfo> pages = source.getChapterImages(mangaInfo.name, mangaInfo.chapterList.get(this.chapterIndex).name, this.manga.chapterList.get(this.chapterIndex).link);
            try {
                // Pages are ordered by iNum ascending; if sorting throws, the source's order is
                // kept.
                Collections.sort(pages, (x, y) -> sortImagePages(x, y));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // An empty result is not written to the store, but it is still delivered, and setPages
            // then empties pageList.
            if (pages.size() > 0) {
                // The list goes into the stored copy when there is one, otherwise into the
                // snapshot manga. The bound check covers a stored copy with fewer chapters than
                // the snapshot.
                MangaInfo manga = MangaJsonStore.loadManga(this.manga.name);
                if (manga == null) {
                    manga = this.manga;
                }
                if (this.chapterIndex < manga.chapterList.size()) {
                    manga.chapterList.get(this.chapterIndex).imageList = pages;
                    MangaJsonStore.saveManga(manga);
                }
            }
            // Delivery is skipped once the activity has been collected. The pages are posted
            // through the activity AppHelper reports as current. They are applied only if the
            // reader is still on the fetched chapter: a job started for index 3 is dropped once
            // the reader has moved to index 4.
            Chapter activity = this.activityRef.get();
            if (activity != null) {
                AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                    if (activity.chapterIndex == this.chapterIndex) addPagesOnUi(activity, pages);
                });
            }
        }

        /**
         * Forwards the delivered pages to setPages, which refills pageList and rerenders.
         */
        private static void addPagesOnUi(Chapter activity, List<MangaInfo.ImageInfo> pages) {
            activity.setPages(pages);
        }

        /**
         * Comparator for the sort: Integer.compare is negative when a comes first, e.g. iNum 2
         * against 10 places page 2 ahead. If the comparison throws, the pair counts as equal.
         */
        private static int sortImagePages(MangaInfo.ImageInfo a, MangaInfo.ImageInfo b) {
            try {
                return Integer.compare(a.iNum, b.iNum);
            } catch (Throwable e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    private Button chapterButton;
    /**
     * Index into manga.chapterList of the chapter on screen. Each save, render and fetch path
     * reads it, and ChapterLoader results are dropped when it no longer matches.
     */
    private int chapterIndex = 0;
    /**
     * Refers to the same List object as the current chapter's imageList in whichever manga copy
     * was last loaded, so clear and addAll on it change that list too.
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
     * UI-thread handler for toolbarTask and autoScrollTask; onStop removes everything posted to
     * it.
     */
    private Handler handler = new Handler();
    /**
     * Counter passed to AdManager.showAd at the start of each loadChapter; onChapterSelected and
     * stepBackChapter increase it.
     */
    private int loadCount = 0;
    /**
     * Taken from AppHelper.currentManga when the activity object is built; when that is null,
     * onCreate and loadChapter load the manga from the store by name.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private TextView pageCountText;
    /**
     * Built for each chapter load in loadChapter from the manga's link and used by
     * shouldInterceptRequest.
     */
    private OkHttpClient httpClient;
    private SeekBar pageSeekBar;
    private RangeSliderView rangeSlider;
    /**
     * Milliseconds the bars stay up before toolbarTask hides them.
     */
    private int scrollDelay = 10000;
    /**
     * Pixels moved per auto-scroll tick, equal to the slider index plus one.
     */
    private int scrollStep = 1;
    private LinearLayout topBar;
    /**
     * Set by hideBars and showBars; toggleBars and runToolbarTask read it to decide what to do.
     */
    private boolean toolbarVisible = true;
    /**
     * Lets onPageFinished ignore the first load, which is the blank page from initViews.
     */
    private boolean firstPageLoaded = false;
    /**
     * Hides the bars if they are up; posted with scrollDelay after the bars appear or the reader
     * uses a control.
     */
    private Runnable toolbarTask = () -> runToolbarTask();
    private MyWebView webView;
    /**
     * Auto-scroll loop: it moves scrollStep pixels down, then posts itself again 10 ms later, so
     * it keeps running until removed from the handler. Step 3 gives roughly 300 pixels per second.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (Chapter.this.webView != null) {
                Chapter.this.webView.scrollBy(0, Chapter.this.scrollStep);
            }
            Chapter.this.handler.postDelayed(this, 10);
        }
    };
    /**
     * Position restoreScrollTask set on its last run, or -1 before its first run after a page
     * load; onPageFinished resets restoredX.
     */
    private int restoredX = -1;
    private int restoredY = -1;
    /**
     * Moves the view back to the chapter's saved position after a load. Image loading keeps
     * changing the page size, so one scrollTo may be clamped; the task retries every 500 ms while
     * the position it reaches keeps changing. It stops once the view is at the saved spot, when
     * the saved spot is the origin, or when the reader has scrolled away from where the task last
     * put the view.
     */
    private Runnable restoreScrollTask = new Runnable() {
        @Override
        public void run() {
            try {
                int posX = (int) Chapter.this.manga.chapterList.get(Chapter.this.chapterIndex).posX;
                int posY = (int) Chapter.this.manga.chapterList.get(Chapter.this.chapterIndex).posY;
                // Acts only for a saved position other than the origin that the view is not
                // already at.
                if ((posX > 0 || posY > 0) && (Chapter.this.webView.getScrollX() != posX || Chapter.this.webView.getScrollY() != posY)) {
                    // The reader moved the view since the last restore, so the task gives up
                    // rather than pull the view back.
                    if (Chapter.this.restoredX >= 0 && (Chapter.this.webView.getScrollX() != Chapter.this.restoredX || Chapter.this.webView.getScrollY() != Chapter.this.restoredY)) return;
                    // Example: saved posY 5000 on a page only 2000 tall so far. scrollTo stops
                    // near 2000, which differs from the previous -1, so the task runs again. Once
                    // more images load, a later run reaches 5000, and the run after that finds
                    // nothing to do.
                    int lastX = Chapter.this.restoredX, lastY = Chapter.this.restoredY;
                    Chapter.this.webView.scrollTo(posX, posY);
                    Chapter.this.restoredX = Chapter.this.webView.getScrollX();
                    Chapter.this.restoredY = Chapter.this.webView.getScrollY();
                    if (Chapter.this.restoredX != lastX || Chapter.this.restoredY != lastY) Chapter.this.webView.postDelayed(this, 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Keeps scraped image links from breaking out of the HTML attribute they are written into.
    private static String escapeAttribute(String value) {
        // Double quotes become &quot;, e.g. a"b becomes a&quot;b; null passes through as null.
        return value == null ? null : value.replace("\"", "&quot;");
    }

    /**
     * Builds the left-to-right layout and loads it into the WebView: one table row with a
     * full-width cell per page, a cell calling previousChap at the left end when a higher index
     * exists, and one calling nextChap at the right end when chapterIndex > 0. Reads manga,
     * chapterIndex and pageList, so it must run after loadChapter has set them.
     */
    private void loadPagedHtml() {
        String pageNumberHtml;
        SharedPreferences prefs = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE);
        // The guide overlay appears once, on the first horizontal render; the GUIDE flag in the
        // MangaRussianInfo preferences keeps it from showing again.
        if (!prefs.getBoolean("GUIDE", false)) {
            showGuide();
            prefs.edit().putBoolean("GUIDE", true).apply();
        }
        String html = "<html><head>\n";
        String html2 = html + "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        // lozad does the lazy loading; the onerror handler writes a second script tag that loads a
        // fallback copy when the first source fails.
        String html3 = html2 + "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://static.example/lozad.min.js><\\/script>')\"></script>\n";
        String html4 = html3 + "<style>\n";
        String html5 = html4 + " .image {\n";
        String html6 = html5 + "    position: relative;\n";
        String html7 = html6 + "    width: 100vw;\n";
        String html8 = html7 + " }\n";
        String html9 = html8 + " h6 {\n";
        String html10 = html9 + "    position: absolute;\n";
        String html11 = html10 + "    bottom: -15px;\n";
        String html12 = html11 + "    right: 5px;\n";
        String html13 = html12 + "    padding: 3px;\n";
        String html14 = html13 + "    background-color:#F5DEB3;\n";
        String html15 = html14 + "    color:#8B5F65;\n";
        String html16 = html15 + " }\n";
        String html17 = html16 + " body {\n";
        String html18 = html17 + "    background-color:transparent;\n";
        String html19 = html18 + "    margin: 0;\n";
        String html20 = html19 + "    padding: 0;\n";
        String html21 = html20 + " }\n";
        String html22 = html21 + " table {\n";
        String html23 = html22 + "    border: none;\n";
        String html24 = html23 + "    margin: 0;\n";
        String html25 = html24 + "    padding: 0;\n";
        String html26 = html25 + " }\n";
        String html27 = html26 + " td {\n";
        String html28 = html27 + "    valign: middle;\n";
        String html29 = html28 + "    white-space: nowrap;\n";
        String html30 = html29 + "    height: 100vh;\n";
        String html31 = html30 + " }\n";
        String html32 = html31 + " img {\n";
        // Each img shows the bundled loading animation as its background and keeps a 150px minimum
        // height until its onload handler sets the minimum to 0px, so pages still loading take up
        // space.
        String html33 = html32 + "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n";
        String html34 = html33 + "    background-size: contain;\n";
        String html35 = html34 + "    min-width: 200px;\n";
        String html36 = html35 + "    min-height: 150px;\n";
        String html37 = html36 + "    margin-right: 5px;\n";
        String html38 = html37 + "    border: none;\n";
        String html39 = html38 + "    max-width: 100vw;\n";
        String html40 = html39 + "    max-height: 100vh;\n";
        String html41 = html40 + " }\n";
        String html42 = html41 + " button {\n";
        String html43 = html42 + "    background-color: #808080;\n";
        String html44 = html43 + "    height: 100%;\n";
        String html45 = html44 + "    width: 100%;\n";
        String html46 = html45 + "    border: none;\n";
        String html47 = html46 + "    border-radius: 4px;\n";
        String html48 = html47 + "    font-size:26sp;\n";
        String html49 = html48 + "    color: #FFFFFF;\n";
        String html50 = html49 + " }\n";
        String html51 = html50 + "</style>\n";
        String html52 = html51 + "<script type=\"text/javascript\">\n";
        String html53 = html52 + "    function previousChap() {\n";
        String html54 = html53 + "        window.AndroidFunction.previousChapter();\n";
        String html55 = html54 + "    }\n";
        String html56 = html55 + "    function nextChap() {\n";
        String html57 = html56 + "        window.AndroidFunction.nextChapter();\n";
        String html58 = html57 + "    }\n";
        // Page-turn taps: the loop finds the first cell whose left edge lies more than 10px right
        // of the current scroll offset, i.e. the next cell. A tap in the right third scrolls to
        // it; a tap in the left third scrolls back one cell, or two when the view already sits at
        // the start of the previous one. Any other tap reaches showToolbar. In a 900px wide view,
        // clientX 700 turns forward and clientX 200 turns back.
        String html59 = html58 + "    function showTool() {\n";
        String html60 = html59 + "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        String html61 = html60 + "        var imgs = document.getElementsByTagName('td');\n";
        String html62 = html61 + "        for (var i = 0; i < imgs.length; i++) {\n";
        String html63 = html62 + "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        String html64 = html63 + "                if (event.clientX > width*2/3) {\n";
        String html65 = html64 + "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        String html66 = html65 + "                    return;\n";
        String html67 = html66 + "                } else if (event.clientX < width/3) {\n";
        String html68 = html67 + "                    if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        String html69 = html68 + "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        String html70 = html69 + "                    } else {\n";
        String html71 = html70 + "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        String html72 = html71 + "                    }\n";
        String html73 = html72 + "                    return;\n";
        String html74 = html73 + "                }\n";
        String html75 = html74 + "            }\n";
        String html76 = html75 + "        }\n";
        String html77 = html76 + "        window.AndroidFunction.showToolbar();\n";
        String html78 = html77 + "    }\n";
        String html79 = html78 + "    function showBottom() {\n";
        String html80 = html79 + "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        String html81 = html80 + "    }\n";
        // A page counts as in view once its bottom edge is below one fifth of the viewport height
        // and its right edge past one fifth of the width. scrollPage reports the first such page,
        // 1-based, to setProgressPage. In a 1000px wide view, a page whose right edge is at 150 is
        // skipped and the next one is reported.
        String html82 = html81 + "    function isElementInViewport (el) {\n";
        String html83 = html82 + "        var rect = el.getBoundingClientRect();\n";
        String html84 = html83 + "        return (\n";
        String html85 = html84 + "            rect.bottom > (window.innerHeight/5) &&\n";
        String html86 = html85 + "            rect.right > (window.innerWidth/5)\n";
        String html87 = html86 + "        );\n";
        String html88 = html87 + "    }\n";
        String html89 = html88 + "    function scrollPage() {\n";
        String html90 = html89 + "        var arrNode = document.getElementsByClassName('image');\n";
        String html91 = html90 + "        for(var i = 0; i < arrNode.length; i++) {\n";
        String html92 = html91 + "            if (isElementInViewport(arrNode[i])) {\n";
        String html93 = html92 + "                window.AndroidFunction.setProgressPage(i+1);\n";
        String html94 = html93 + "                break;\n";
        String html95 = html94 + "            }\n";
        String html96 = html95 + "        }\n";
        String html97 = html96 + "    }\n";
        // scrollPage runs on scroll, on DOMContentLoaded and on load, so the seek bar is updated
        // even before the reader scrolls; attachEvent is the fallback for engines without
        // addEventListener.
        String html98 = html97 + " if (window.addEventListener) {\n";
        String html99 = html98 + "    window.addEventListener('scroll', scrollPage, false);\n";
        String html100 = html99 + "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        String html101 = html100 + "    window.addEventListener('load', scrollPage, false);\n";
        String html102 = html101 + " } else if (window.attachEvent) {\n";
        String html103 = html102 + "    window.attachEvent('onScroll', scrollPage, false);\n";
        String html104 = html103 + "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        String html105 = html104 + "    window.attachEvent('onLoad', scrollPage, false);\n";
        String html106 = html105 + " }\n";
        String html107 = html106 + "</script>\n";
        String html108 = html107 + "</head>\n";
        // Every tap goes to showTool; showBottom, run on load, makes the bottomChap button
        // visible.
        String html109 = html108 + "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        String html110 = html109 + "<table><tr>\n";
        // The previousChap cell, which moves to chapterIndex + 1, is added only when such an index
        // exists.
        if (this.chapterIndex < this.manga.chapterList.size() - 1) {
            html110 += "<td style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }
        // index is 1-based and becomes part of the img id, so the seek bar's scroll to img-p finds
        // page p.
        int index = 0;
        for (MangaInfo.ImageInfo page : this.pageList) {
            index++;
            // Link choice: a file found under storageRootPath by the page's name wins. Otherwise,
            // for source type 1 on devices below sdkThreshold, the image is routed through
            // IMAGE_PROXY_URL, with the image link and the chapter link as its two format values
            // and their spaces encoded.
            String link = AppHelper.escapeUrlChars(page.link);
            String localPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
            if (localPath != null) {
                link = "file:///" + localPath;
            } else if (MangaRussianSource.getSourceType(this.manga.link) == 1 && Build.VERSION.SDK_INT < MangaRussianSource.sdkThreshold) {
                link = String.format(AppHelper.IMAGE_PROXY_URL, new Object[]{AppHelper.urlEncodeSpaces(link), AppHelper.urlEncodeSpaces(this.manga.chapterList.get(this.chapterIndex).link)});
            }
            // Escaping happens after the final link is chosen, so local paths and proxy URLs are
            // covered as well.
            link = escapeAttribute(link);
            String html111 = html110 + "<td>\n";
            String html112 = html111 + "<div class='image'>\n";
            String html113;
            // Local files load at once through src; remote images get the lozad class and
            // data-src, so they are fetched only as they come near the viewport.
            if (localPath != null) {
                html113 = html112 + "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' src=\"" + link + "\">\n";
            } else {
                html113 = html112 + "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' class='lozad' data-src=\"" + link + "\">\n";
            }
            // The number tag is written either way and only hidden when numbers are off, so
            // pageNumber can flip them by script without a reload. Numbers below 10 are padded:
            // page 7 shows 07, page 12 shows 12.
            if (AppHelper.getInstance().isPageNumberEnabled(this)) {
                pageNumberHtml = "<h6 class='pageNumber'>" + (index > 9 ? Integer.valueOf(index) : "0" + index) + "</h6>\n";
            } else {
                pageNumberHtml = "<h6 class='pageNumber' style='display:none'>" + (index > 9 ? Integer.valueOf(index) : "0" + index) + "</h6>\n";
            }
            String html114 = html113 + pageNumberHtml + "</div>\n";
            html110 = html114 + "</td>\n";
        }
        // The nextChap cell, which moves to chapterIndex - 1, is added only when chapterIndex > 0.
        if (this.chapterIndex > 0) {
            html110 += "<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        String html117 = html110 + "</tr></table>\n";
        String html118 = html117 + "<script type=\"text/javascript\">\n";
        // A chapter with no saved position is scrolled to the start 100 ms after parsing; a saved
        // one is left to restoreScrollTask.
        if (this.manga.chapterList.get(this.chapterIndex).posX == 0.0f && this.manga.chapterList.get(this.chapterIndex).posY == 0.0f) {
            html118 += " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n";
        }
        String html119 = html118 + "</script>\n";
        String html120 = html119 + "<script>\n";
        String html121 = html120 + "const observer = lozad('.lozad', {\n";
        // In CSS margin order this widens the watched area by 500px at the bottom and at the left,
        // so images start loading a little before they scroll into view.
        String html122 = html121 + "    rootMargin: '0px 0px 500px 500px'\n";
        String html123 = html122 + "});\n";
        String html124 = html123 + "observer.observe();\n";
        String html125 = html124 + "</script>\n";
        String html126 = html125 + "<br><br><br></body></html>";
        // The manga link's scheme decides the scheme of the chapter link, which is written back
        // into the in-memory chapter, and of the whole generated HTML.
        Boolean isHttps = Boolean.valueOf(this.manga.link.contains("https://"));
        this.manga.chapterList.get(this.chapterIndex).link = AppHelper.toggleHttps(this.manga.chapterList.get(this.chapterIndex).link, isHttps.booleanValue());
        // The base URL is the chapter link when there are no pages or the first link starts with
        // imageBaseUrl; otherwise it is left empty.
        webView.loadDataWithBaseURL(((this.pageList.size() <= 0 || this.pageList.get(0).link.startsWith(MangaRussianSource.imageBaseUrl)) ? this.manga.chapterList.get(this.chapterIndex).link : ""), AppHelper.toggleHttps(html126, isHttps.booleanValue()), "text/html", "UTF-8", "");
    }

    /**
     * Builds the right-to-left layout: the same cells as loadPagedHtml with the pages in reverse
     * order, so page 1 is the rightmost cell. The nextChap cell sits at the left end and the
     * previousChap cell at the right end, and the reader starts at the right edge and moves left.
     */
    private void loadRtlHtml() {
        String pageNumberHtml;
        SharedPreferences prefs = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE);
        if (!prefs.getBoolean("GUIDE", false)) {
            showGuide();
            prefs.edit().putBoolean("GUIDE", true).apply();
        }
        String html = "<html><head>\n";
        String html2 = html + "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        String html3 = html2 + "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://static.example/lozad.min.js><\\/script>')\"></script>\n";
        String html4 = html3 + "<style>\n";
        String html5 = html4 + " .image {\n";
        String html6 = html5 + "    position: relative;\n";
        String html7 = html6 + "    width: 100vw;\n";
        String html8 = html7 + " }\n";
        String html9 = html8 + " h6 {\n";
        String html10 = html9 + "    position: absolute;\n";
        String html11 = html10 + "    bottom: -15px;\n";
        String html12 = html11 + "    right: 5px;\n";
        String html13 = html12 + "    padding: 3px;\n";
        String html14 = html13 + "    background-color:#F5DEB3;\n";
        String html15 = html14 + "    color:#8B5F65;\n";
        String html16 = html15 + " }\n";
        String html17 = html16 + " body {\n";
        String html18 = html17 + "    background-color:transparent;\n";
        String html19 = html18 + "    margin: 0;\n";
        String html20 = html19 + "    padding: 0;\n";
        String html21 = html20 + " }\n";
        String html22 = html21 + " table {\n";
        String html23 = html22 + "    border: none;\n";
        String html24 = html23 + "    margin: 0;\n";
        String html25 = html24 + "    padding: 0;\n";
        String html26 = html25 + " }\n";
        String html27 = html26 + " td {\n";
        String html28 = html27 + "    valign: middle;\n";
        String html29 = html28 + "    white-space: nowrap;\n";
        String html30 = html29 + "    height: 100vh;\n";
        String html31 = html30 + " }\n";
        String html32 = html31 + " img {\n";
        String html33 = html32 + "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n";
        String html34 = html33 + "    background-size: contain;\n";
        String html35 = html34 + "    min-width: 200px;\n";
        String html36 = html35 + "    min-height: 150px;\n";
        String html37 = html36 + "    margin-right: 5px;\n";
        String html38 = html37 + "    border: none;\n";
        String html39 = html38 + "    max-width: 100vw;\n";
        String html40 = html39 + "    max-height: 100vh;\n";
        String html41 = html40 + " }\n";
        String html42 = html41 + " button {\n";
        String html43 = html42 + "    background-color: #808080;\n";
        String html44 = html43 + "    height: 100%;\n";
        String html45 = html44 + "    width: 100%;\n";
        String html46 = html45 + "    border: none;\n";
        String html47 = html46 + "    border-radius: 4px;\n";
        String html48 = html47 + "    font-size:26sp;\n";
        String html49 = html48 + "    color: #FFFFFF;\n";
        String html50 = html49 + " }\n";
        String html51 = html50 + "</style>\n";
        String html52 = html51 + "<script type=\"text/javascript\">\n";
        String html53 = html52 + "    function previousChap() {\n";
        String html54 = html53 + "        window.AndroidFunction.previousChapter();\n";
        String html55 = html54 + "    }\n";
        String html56 = html55 + "    function nextChap() {\n";
        String html57 = html56 + "        window.AndroidFunction.nextChapter();\n";
        String html58 = html57 + "    }\n";
        String html59 = html58 + "    function showTool() {\n";
        String html60 = html59 + "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        String html61 = html60 + "        var imgs = document.getElementsByTagName('td');\n";
        String html62 = html61 + "        for (var i = 0; i < imgs.length; i++) {\n";
        String html63 = html62 + "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        String html64 = html63 + "                if (event.clientX > width*2/3) {\n";
        String html65 = html64 + "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        String html66 = html65 + "                    return;\n";
        String html67 = html66 + "                } else if (event.clientX < width/3) {\n";
        String html68 = html67 + "                    if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        String html69 = html68 + "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        String html70 = html69 + "                    } else {\n";
        String html71 = html70 + "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        String html72 = html71 + "                    }\n";
        String html73 = html72 + "                    return;\n";
        String html74 = html73 + "                }\n";
        String html75 = html74 + "            }\n";
        String html76 = html75 + "        }\n";
        String html77 = html76 + "        window.AndroidFunction.showToolbar();\n";
        String html78 = html77 + "    }\n";
        String html79 = html78 + "    function isElementInViewport (el) {\n";
        String html80 = html79 + "        var rect = el.getBoundingClientRect();\n";
        String html81 = html80 + "        return (\n";
        String html82 = html81 + "            rect.bottom > (window.innerHeight/5) &&\n";
        String html83 = html82 + "            rect.right > (window.innerWidth/5)\n";
        String html84 = html83 + "        );\n";
        String html85 = html84 + "    }\n";
        String html86 = html85 + "    function scrollPage() {\n";
        String html87 = html86 + "        var arrNode = document.getElementsByClassName('image');\n";
        String html88 = html87 + "        for(var i = 0; i < arrNode.length; i++) {\n";
        String html89 = html88 + "            if (isElementInViewport(arrNode[i])) {\n";
        // Cells run from the last page at the left, so the i-th .image from the left is page
        // length - i; with 20 pages the leftmost one reports 20.
        String html90 = html89 + "                window.AndroidFunction.setProgressPage(arrNode.length-i);\n";
        String html91 = html90 + "                break;\n";
        String html92 = html91 + "            }\n";
        String html93 = html92 + "        }\n";
        String html94 = html93 + "    }\n";
        String html95 = html94 + " if (window.addEventListener) {\n";
        String html96 = html95 + "    window.addEventListener('scroll', scrollPage, false);\n";
        String html97 = html96 + "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        String html98 = html97 + "    window.addEventListener('load', scrollPage, false);\n";
        String html99 = html98 + " } else if (window.attachEvent) {\n";
        String html100 = html99 + "    window.attachEvent('onScroll', scrollPage, false);\n";
        String html101 = html100 + "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        String html102 = html101 + "    window.attachEvent('onLoad', scrollPage, false);\n";
        String html103 = html102 + " }\n";
        String html104 = html103 + "</script>\n";
        String html105 = html104 + "</head>\n";
        String html106 = html105 + "<body onClick=\"showTool()\">\n";
        String html107 = html106 + "<table><tr>\n";
        // nextChap cell at the left end, present only when chapterIndex > 0.
        if (this.chapterIndex > 0) {
            html107 += "<td id='img-0' style='width:8vw'><button type=\"button\" onClick=\"nextChap()\">&#8678;</button></td>\n";
        }
        // Walks the list backwards but keeps index = i + 1, so each img id and page number still
        // matches the page's place in the chapter and the seek bar's img-p lookup works unchanged.
        for (int i = this.pageList.size() - 1; i >= 0; i--) {
            MangaInfo.ImageInfo page = this.pageList.get(i);
            int index = i + 1;
            String link = AppHelper.escapeUrlChars(page.link);
            String localPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
            if (localPath != null) {
                link = "file:///" + localPath;
            } else if (MangaRussianSource.getSourceType(this.manga.link) == 1 && Build.VERSION.SDK_INT < MangaRussianSource.sdkThreshold) {
                link = String.format(AppHelper.IMAGE_PROXY_URL, new Object[]{AppHelper.urlEncodeSpaces(link), AppHelper.urlEncodeSpaces(this.manga.chapterList.get(this.chapterIndex).link)});
            }
            link = escapeAttribute(link);
            String html109 = html107 + "<td>\n";
            String html110 = html109 + "<div class='image'>\n";
            String html111;
            if (localPath != null) {
                html111 = html110 + "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' src=\"" + link + "\">\n";
            } else {
                html111 = html110 + "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' class='lozad' data-src=\"" + link + "\">\n";
            }
            if (AppHelper.getInstance().isPageNumberEnabled(this)) {
                pageNumberHtml = "<h6 class='pageNumber'>" + (index > 9 ? Integer.valueOf(index) : "0" + index) + "</h6>\n";
            } else {
                pageNumberHtml = "<h6 class='pageNumber' style='display:none'>" + (index > 9 ? Integer.valueOf(index) : "0" + index) + "</h6>\n";
            }
            String html112 = html111 + pageNumberHtml + "</div>\n";
            html107 = html112 + "</td>\n";
        }
        // previousChap cell at the right end, present only when a higher index exists.
        if (this.chapterIndex < this.manga.chapterList.size() - 1) {
            html107 += "<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"previousChap()\">&#8680;</button></td>\n";
        }
        String html115 = html107 + "</tr></table>\n";
        String html116 = html115 + "<script type=\"text/javascript\">\n";
        // With no saved position the view jumps to scrollWidth, the right edge where page 1 sits.
        if (this.manga.chapterList.get(this.chapterIndex).posX == 0.0f && this.manga.chapterList.get(this.chapterIndex).posY == 0.0f) {
            html116 += " setTimeout(function () { window.scrollTo(document.body.scrollWidth, 0); }, 100);\n";
        }
        String html117 = html116 + "</script>\n";
        String html118 = html117 + "<script>\n";
        String html119 = html118 + "const observer = lozad('.lozad', {\n";
        String html120 = html119 + "    rootMargin: '0px 0px 500px 500px'\n";
        String html121 = html120 + "});\n";
        String html122 = html121 + "observer.observe();\n";
        String html123 = html122 + "</script>\n";
        String html124 = html123 + "<br><br><br></body></html>";
        // Same scheme and base URL handling as the left-to-right layout.
        Boolean isHttps = Boolean.valueOf(this.manga.link.contains("https://"));
        this.manga.chapterList.get(this.chapterIndex).link = AppHelper.toggleHttps(this.manga.chapterList.get(this.chapterIndex).link, isHttps.booleanValue());
        webView.loadDataWithBaseURL(((this.pageList.size() <= 0 || this.pageList.get(0).link.startsWith(MangaRussianSource.imageBaseUrl)) ? this.manga.chapterList.get(this.chapterIndex).link : ""), AppHelper.toggleHttps(html124, isHttps.booleanValue()), "text/html", "UTF-8", "");
    }

    /**
     * Builds the top-to-bottom layout: full-width images stacked in one column, an up-arrow
     * previousChap button above and a down-arrow nextChap button below, plus touch handlers for
     * press-and-hold scrolling. It has no tap zones, so each tap goes to showToolbar, and it does
     * not show the guide.
     */
    private void loadVerticalHtml() {
        String pageNumberHtml;
        String html = "<html><head>\n";
        String html2 = html + "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        String html3 = html2 + "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://static.example/lozad.min.js><\\/script>')\"></script>\n";
        String html4 = html3 + "<style>\n";
        String html5 = html4 + " .image {\n";
        String html6 = html5 + "    position: relative;\n";
        String html7 = html6 + " }\n";
        String html8 = html7 + " h6 {\n";
        String html9 = html8 + "    position: absolute;\n";
        String html10 = html9 + "    bottom: -15px;\n";
        String html11 = html10 + "    right: 5px;\n";
        String html12 = html11 + "    padding: 3px;\n";
        String html13 = html12 + "    background-color:#F5DEB3;\n";
        String html14 = html13 + "    color:#8B5F65;\n";
        String html15 = html14 + " }\n";
        String html16 = html15 + " body {\n";
        String html17 = html16 + "    background-color:transparent;\n";
        String html18 = html17 + "    margin: 0;\n";
        String html19 = html18 + "    padding: 0;\n";
        String html20 = html19 + " }\n";
        String html21 = html20 + " img {\n";
        String html22 = html21 + "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n";
        String html23 = html22 + "    background-size: contain;\n";
        String html24 = html23 + "    min-width: 200px;\n";
        String html25 = html24 + "    min-height: 150px;\n";
        String html26 = html25 + "    display: block;\n";
        String html27 = html26 + "    width: 100%;\n";
        String html28 = html27 + "    margin-bottom: 1px;\n";
        String html29 = html28 + "    border: none;\n";
        String html30 = html29 + " }\n";
        String html31 = html30 + " button {\n";
        String html32 = html31 + "    background-color: #808080;\n";
        String html33 = html32 + "    display: block;\n";
        String html34 = html33 + "    width: 100%;\n";
        String html35 = html34 + "    min-height: 8%;\n";
        String html36 = html35 + "    border: none;\n";
        String html37 = html36 + "    border-radius: 4px;\n";
        String html38 = html37 + "    font-size:26sp;\n";
        String html39 = html38 + "    color: #FFFFFF;\n";
        String html40 = html39 + " }\n";
        String html41 = html40 + "</style>\n";
        String html42 = html41 + "<script type=\"text/javascript\">\n";
        // timer holds the hold delay and interval the scroll loop; touchstart clears both before
        // arming a new delay, so loops from earlier touches do not stack.
        String html43 = html42 + " var timer = null;\n";
        String html44 = html43 + " var interval = null;\n";
        String html45 = html44 + "    function previousChap() {\n";
        String html46 = html45 + "        window.AndroidFunction.previousChapter();\n";
        String html47 = html46 + "    }\n";
        String html48 = html47 + "    function nextChap() {\n";
        String html49 = html48 + "        window.AndroidFunction.nextChapter();\n";
        String html50 = html49 + "    }\n";
        String html51 = html50 + "    function showTool() {\n";
        String html52 = html51 + "        window.AndroidFunction.showToolbar();\n";
        String html53 = html52 + "    }\n";
        String html54 = html53 + "    function showBottom() {\n";
        String html55 = html54 + "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        String html56 = html55 + "    }\n";
        // Holding a finger still for 500 ms starts scrolling 1px every 10 ms, about 100px per
        // second. The timer handle is not reset when it fires, so touchend, touchmove or
        // touchcancel still finds it set and stops the loop; moving within the first 500 ms
        // cancels the hold.
        String html57 = html56 + "    function touchstart() {\n";
        String html58 = html57 + "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        String html59 = html58 + "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        String html60 = html59 + "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        String html61 = html60 + "    }\n";
        String html62 = html61 + "    function touchend() {\n";
        String html63 = html62 + "        if (timer != null) {\n";
        String html64 = html63 + "            clearTimeout(timer); timer = null;\n";
        String html65 = html64 + "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        String html66 = html65 + "        }\n";
        String html67 = html66 + "    }\n";
        String html68 = html67 + "    function isElementInViewport (el) {\n";
        String html69 = html68 + "        var rect = el.getBoundingClientRect();\n";
        String html70 = html69 + "        return (\n";
        String html71 = html70 + "            rect.bottom > (window.innerHeight/5) &&\n";
        String html72 = html71 + "            rect.right > (window.innerWidth/5)\n";
        String html73 = html72 + "        );\n";
        String html74 = html73 + "    }\n";
        String html75 = html74 + "    function scrollPage() {\n";
        String html76 = html75 + "        var arrNode = document.getElementsByClassName('image');\n";
        String html77 = html76 + "        for(var i = 0; i < arrNode.length; i++) {\n";
        String html78 = html77 + "            if (isElementInViewport(arrNode[i])) {\n";
        String html79 = html78 + "                window.AndroidFunction.setProgressPage(i+1);\n";
        String html80 = html79 + "                break;\n";
        String html81 = html80 + "            }\n";
        String html82 = html81 + "        }\n";
        String html83 = html82 + "    }\n";
        String html84 = html83 + " if (window.addEventListener) {\n";
        String html85 = html84 + "    window.addEventListener('scroll', scrollPage, false);\n";
        String html86 = html85 + "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        String html87 = html86 + "    window.addEventListener('load', scrollPage, false);\n";
        String html88 = html87 + "    window.addEventListener('touchstart', touchstart, false);\n";
        String html89 = html88 + "    window.addEventListener('touchend', touchend, false);\n";
        String html90 = html89 + "    window.addEventListener('touchmove', touchend, false);\n";
        String html91 = html90 + "    window.addEventListener('touchcancel', touchend, false);\n";
        String html92 = html91 + " } else if (window.attachEvent) {\n";
        String html93 = html92 + "    window.attachEvent('onScroll', scrollPage, false);\n";
        String html94 = html93 + "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        String html95 = html94 + "    window.attachEvent('onLoad', scrollPage, false);\n";
        String html96 = html95 + "    window.attachEvent('onTouchstart', touchstart, false);\n";
        String html97 = html96 + "    window.attachEvent('onTouchend', touchend, false);\n";
        String html98 = html97 + "    window.attachEvent('onTouchmove', touchend, false);\n";
        String html99 = html98 + "    window.attachEvent('onTouchcancel', touchend, false);\n";
        String html100 = html99 + " }\n";
        String html101 = html100 + "</script>\n";
        String html102 = html101 + "</head>\n";
        String html103 = html102 + "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // Up-arrow previousChap button at the top, only when a higher index exists.
        if (this.chapterIndex < this.manga.chapterList.size() - 1) {
            html103 += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }
        int index = 0;
        for (MangaInfo.ImageInfo page : this.pageList) {
            index++;
            String link = AppHelper.escapeUrlChars(page.link);
            String localPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
            if (localPath != null) {
                link = "file:///" + localPath;
            } else if (MangaRussianSource.getSourceType(this.manga.link) == 1 && Build.VERSION.SDK_INT < MangaRussianSource.sdkThreshold) {
                link = String.format(AppHelper.IMAGE_PROXY_URL, new Object[]{AppHelper.urlEncodeSpaces(link), AppHelper.urlEncodeSpaces(this.manga.chapterList.get(this.chapterIndex).link)});
            }
            link = escapeAttribute(link);
            String html104 = html103 + "<div class='image'>\n";
            String html105;
            if (localPath != null) {
                html105 = html104 + "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' src=\"" + link + "\">\n";
            } else {
                html105 = html104 + "<img onload=\"this.style.minHeight='0px'\" id='img-" + index + "' class='lozad' data-src=\"" + link + "\">\n";
            }
            if (AppHelper.getInstance().isPageNumberEnabled(this)) {
                pageNumberHtml = "<h6 class='pageNumber'>" + (index > 9 ? Integer.valueOf(index) : "0" + index) + "</h6>\n";
            } else {
                pageNumberHtml = "<h6 class='pageNumber' style='display:none'>" + (index > 9 ? Integer.valueOf(index) : "0" + index) + "</h6>\n";
            }
            html103 = html105 + pageNumberHtml + "</div>\n";
        }
        // Down-arrow nextChap button at the bottom, with id bottomChap, only when chapterIndex >
        // 0.
        if (this.chapterIndex > 0) {
            html103 += "<button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }
        String html108 = html103 + "<script type=\"text/javascript\">\n";
        // With no saved position the page resets to the top after 100 ms.
        if (this.manga.chapterList.get(this.chapterIndex).posX == 0.0f && this.manga.chapterList.get(this.chapterIndex).posY == 0.0f) {
            html108 += " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n";
        }
        String html109 = html108 + "</script>\n";
        String html110 = html109 + "<script>\n";
        String html111 = html110 + "const observer = lozad('.lozad', {\n";
        String html112 = html111 + "    rootMargin: '0px 0px 500px 500px'\n";
        String html113 = html112 + "});\n";
        String html114 = html113 + "observer.observe();\n";
        String html115 = html114 + "</script>\n";
        // A 90px spacer on large screens, 50px otherwise, follows the last page before the closing
        // breaks.
        String html116 = AppHelper.isLargeScreen(this) ? html115 + "<div style='display:block;height:90px'></div><br><br><br></body></html>" : html115 + "<div style='display:block;height:50px'></div><br><br><br></body></html>";
        Boolean isHttps = Boolean.valueOf(this.manga.link.contains("https://"));
        this.manga.chapterList.get(this.chapterIndex).link = AppHelper.toggleHttps(this.manga.chapterList.get(this.chapterIndex).link, isHttps.booleanValue());
        webView.loadDataWithBaseURL(((this.pageList.size() <= 0 || this.pageList.get(0).link.startsWith(MangaRussianSource.imageBaseUrl)) ? this.manga.chapterList.get(this.chapterIndex).link : ""), AppHelper.toggleHttps(html116, isHttps.booleanValue()), "text/html", "UTF-8", "");
    }

    /**
     * Slides the bars out over 500 ms and enters immersive mode. The top bar moves up by its
     * height plus the status bar, the seek bar down to the bottom edge of the WebView, and each
     * side control right by its own width. If any animation call throws, toolbarVisible stays
     * true.
     */
    private void hideBars() {
        hideSystemBars();
        try {
            ObjectAnimator.ofFloat(this.topBar, "translationY", new float[]{-this.topBar.getHeight() - AppHelper.getStatusBarSize(this)}).setDuration(500).start();
            // Example: a WebView 1800px tall with the seek bar at y 1700 shifts the seek bar 100px
            // down.
            ObjectAnimator.ofFloat(this.pageSeekBar, "translationY", new float[]{this.webView.getHeight() - this.pageSeekBar.getY()}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.orientationButton, "translationX", new float[]{this.orientationButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.modeButton, "translationX", new float[]{this.modeButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.refreshButton, "translationX", new float[]{this.refreshButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.pageNumberButton, "translationX", new float[]{this.pageNumberButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.autoScrollButton, "translationX", new float[]{this.autoScrollButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.gotoTopButton, "translationX", new float[]{this.gotoTopButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.rangeSlider, "translationX", new float[]{this.rangeSlider.getWidth()}).setDuration(500).start();
            this.toolbarVisible = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the views, wires the controls and listeners, sets up the WebView and its bridge, and
     * ends by loading the blank page. It must run after setContentView, and the bridge's handler
     * is created here on the UI thread.
     */
    private void initViews() {
        this.webView = (MyWebView) findViewById(R.id.webView);
        this.topBar = findViewById(R.id.topBar);
        this.orientationButton = findViewById(R.id.btnLock);
        this.modeButton = findViewById(R.id.btnMode);
        this.refreshButton = findViewById(R.id.btnRefresh);
        this.pageNumberButton = findViewById(R.id.btnPageNumber);
        this.autoScrollButton = findViewById(R.id.btnAutoScroll);
        this.gotoTopButton = findViewById(R.id.btnGotoTop);
        this.chapterButton = findViewById(R.id.btnChapter);
        // gotoTop stays hidden, though its icon and tag are still kept up to date.
        this.gotoTopButton.setVisibility(View.GONE);
        this.chapterButton.setOnTouchListener(new TouchFeedbackListener());
        this.chapterButton.setOnClickListener((view) -> onChapterButtonClick(view));
        this.pageCountText = findViewById(R.id.txtPageCount);
        this.pageSeekBar = findViewById(R.id.seekBar);
        this.backButton = findViewById(R.id.btnBack);
        this.progressBar = findViewById(R.id.progressBar);
        this.rangeSlider = findViewById(R.id.speedSeekBar);
        // The stored speed is 0-based: a stored 2 gives scrollStep 3 and slider index 2.
        this.scrollStep = AppHelper.getInstance().getAutoSpeed(this) + 1;
        this.rangeSlider.setInitialIndex(this.scrollStep - 1);
        this.rangeSlider.setOnSlideListener((x) -> onPageSlide(x));
        // The back arrow is tinted with the theme's white attribute.
        Drawable arrow = getResources().getDrawable(R.drawable.ic_back);
        Resources.Theme curTheme = getTheme();
        TypedValue arrowColor = new TypedValue();
        curTheme.resolveAttribute(R.attr.white, arrowColor, true);
        arrow.setColorFilter(arrowColor.data, PorterDuff.Mode.SRC_IN);
        this.backButton.setImageDrawable(arrow);
        this.backButton.setOnTouchListener(new TouchFeedbackListener());
        this.backButton.setOnClickListener((view) -> onBackClick(view));
        TypedValue thumbValue = new TypedValue();
        TypedValue labelValue = new TypedValue();
        curTheme.resolveAttribute(R.attr.colorSeekThumb, thumbValue, true);
        curTheme.resolveAttribute(R.attr.colorSecondary, labelValue, true);
        int thumbColor = thumbValue.data;
        int labelColor = labelValue.data;
        // With ads still on, the seek bar gets a margin of 10 through AppHelper.
        if (!AdManager.adsRemoved) {
            AppHelper.setSeekBarMargin(this, this.pageSeekBar, 10);
        }
        this.pageSeekBar.setVisibility(View.INVISIBLE);
        // The thumb is redrawn as a 50x50 rounded label showing the current page number, in the
        // theme's seek-thumb and secondary colours.
        this.pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                String text = String.valueOf(p);
                seekBar.setThumb(TextDrawableFactory.builder().beginConfig().textColor(labelColor).width(50).height(50).endConfig().buildRoundRect(text, thumbColor, 50));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // On release the page scrolls element img-p into view; progress 0 is mapped to 1
            // because the ids start at img-1.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int p = seekBar.getProgress();
                if (p == 0) {
                    p = 1;
                }
                Chapter.this.webView.loadUrl("javascript:document.getElementById('img-" + p + "').scrollIntoView();");
            }
        });
        // The lock icon shows for the two sensor-locked orientations and the unlock icon for any
        // other value.
        int iOrient = AppHelper.getInstance().getScreenOrientation(this);
        if (iOrient == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            this.orientationButton.setImageResource(R.drawable.ic_lock);
        } else if (iOrient != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            this.orientationButton.setImageResource(R.drawable.ic_unlock);
        } else {
            this.orientationButton.setImageResource(R.drawable.ic_lock);
        }
        // The auto-scroll icon and the speed slider follow the stored setting.
        if (AppHelper.getInstance().isAutoScroll(this)) {
            this.autoScrollButton.setImageResource(R.drawable.ic_auto_mode_on);
            this.rangeSlider.setVisibility(View.VISIBLE);
        } else {
            this.autoScrollButton.setImageResource(R.drawable.ic_auto_mode_off);
            this.rangeSlider.setVisibility(View.INVISIBLE);
        }
        if (AppHelper.getInstance().isPageNumberEnabled(this)) {
            this.pageNumberButton.setAlpha(0.8f);
        } else {
            this.pageNumberButton.setAlpha(0.3f);
        }
        // Auto-scroll is offered only in top-to-bottom mode, so both controls are hidden in the
        // horizontal modes.
        if (AppHelper.getInstance().getReadMode(this) != 0) {
            this.autoScrollButton.setVisibility(View.INVISIBLE);
            this.rangeSlider.setVisibility(View.INVISIBLE);
        }
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        // Mixed content is allowed, so http images can load into a page whose base URL is https.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setUseWideViewPort(true);
        // The user agent comes from AppHelper for the source's base URL.
        settings.setUserAgentString(AppHelper.getUserAgentFor(MangaRussianSource.baseUrl));
        settings.setSupportZoom(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setBlockNetworkImage(false);
        ScriptBridge scriptBridge = new ScriptBridge(this);
        // The name must match window.AndroidFunction in each generated page.
        this.webView.addJavascriptInterface(scriptBridge, "AndroidFunction");
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.setWebViewClient(new MyWebViewClient() {
            // Returning true keeps the WebView from following link navigations out of the
            // generated page.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            // The first finish is the blank page from initViews and is ignored. After later loads,
            // auto-scroll restarts in top-to-bottom mode when it is on. restoreScrollTask is
            // scheduled 500 ms later, with restoredX reset so it treats this load as fresh.
            public void onPageFinished(WebView view, String url) {
                if (!Chapter.this.firstPageLoaded) {
                    Chapter.this.firstPageLoaded = true;
                } else {
                    if (AppHelper.getInstance().getReadMode(Chapter.this.getApplicationContext()) == 0 && AppHelper.getInstance().isAutoScroll(Chapter.this.getApplicationContext())) {
                        try {
                            // Removing before posting keeps a single auto-scroll loop running.
                            Chapter.this.handler.removeCallbacks(Chapter.this.autoScrollTask);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        Chapter.this.handler.postDelayed(Chapter.this.autoScrollTask, 100);
                    }
                    Chapter.this.restoredX = -1;
                    if (Chapter.this.webView != null) {
                        Chapter.this.webView.postDelayed(Chapter.this.restoreScrollTask, 500);
                    }
                }
            }

            // API 21 overload; it forwards the request URL to the string version.
            @TargetApi(21)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            // For source type 9 on devices at or above sdkThreshold with AppHelper.useIntercept
            // set, each http(s) request except the loading animation is fetched through
            // HtmlSource. The fetch uses this activity's client with the chapter link as referer
            // and is returned as text/html. Any other request, or any failure, goes to the default
            // handling.
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    String referer = Chapter.this.manga.chapterList.get(Chapter.this.chapterIndex).link;
                    if (MangaRussianSource.getSourceType(Chapter.this.manga.link) == 9 && Build.VERSION.SDK_INT >= MangaRussianSource.sdkThreshold && AppHelper.useIntercept && url.startsWith("http") && !url.endsWith("loading2.gif")) {
                        return new WebResourceResponse("text/html", "UTF-8", new HtmlSource(url, referer).openStreamWithClient(Chapter.this.httpClient));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        loadEmptyPage();
    }

    /**
     * Loads a blank page that still routes taps to showToolbar, so the bars can be toggled while a
     * chapter is fetched; it needs no manga or page list.
     */
    private void loadEmptyPage() {
        String html = "<html><head>\n";
        String html2 = html + "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        String html3 = html2 + "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://static.example/lozad.min.js><\\/script>')\"></script>\n";
        String html4 = html3 + "<style>\n";
        String html5 = html4 + " .image {\n";
        String html6 = html5 + "    position: relative;\n";
        String html7 = html6 + " }\n";
        String html8 = html7 + " h6 {\n";
        String html9 = html8 + "    position: absolute;\n";
        String html10 = html9 + "    bottom: -15px;\n";
        String html11 = html10 + "    right: 5px;\n";
        String html12 = html11 + "    padding: 3px;\n";
        String html13 = html12 + "    background-color:#F5DEB3;\n";
        String html14 = html13 + "    color:#8B5F65;\n";
        String html15 = html14 + " }\n";
        String html16 = html15 + " body {\n";
        String html17 = html16 + "    background-color:transparent;\n";
        String html18 = html17 + "    margin: 0;\n";
        String html19 = html18 + "    padding: 0;\n";
        String html20 = html19 + "    width: 100%;\n";
        String html21 = html20 + "    height: 100%;\n";
        String html22 = html21 + " }\n";
        String html23 = html22 + "</style>\n";
        String html24 = html23 + "<script type=\"text/javascript\">\n";
        String html25 = html24 + "    function showTool() {\n";
        String html26 = html25 + "        window.AndroidFunction.showToolbar();\n";
        String html27 = html26 + "    }\n";
        String html28 = html27 + "</script>\n";
        String html29 = html28 + "</head>\n";
        String html30 = html29 + "<body onClick=\"showTool()\">\n";
        String html31 = html30 + "<br><br><br></body></html>";
        webView.loadDataWithBaseURL("", html31, "text/html", "UTF-8", "");
    }

    /**
     * mode is the position picked in changeMode's list: 0 top to bottom, 1 left to right, 2 right
     * to left. Each branch stores the mode, swaps the mode icon, sets the gotoTop icon and tag
     * from the scroll position, and rerenders. The horizontal modes also stop auto-scroll and hide
     * its controls; any other position does nothing.
     */
    private void onModeSelected(DialogInterface dialog, int mode) {
        if (mode == 0) {
            AppHelper.getInstance().setReadMode(this, 0);
            this.modeButton.setImageResource(R.drawable.vertical_icon);
            this.autoScrollButton.setVisibility(View.VISIBLE);
            // Example: scrollY 100 with contentHeight 3000 is under the 1500 halfway mark, so the
            // down arrow with tag 1 is set.
            if (webView.getScrollY() <= 0 || Float.valueOf((float) webView.getScrollY()).floatValue() <= Float.valueOf((float) webView.getContentHeight()).floatValue() / 2.0f) {
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                this.gotoTopButton.setTag(1);
            } else {
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                this.gotoTopButton.setTag(0);
            }
            reloadPages();
        } else if (mode == 1) {
            AppHelper.getInstance().setReadMode(this, 1);
            this.modeButton.setImageResource(R.drawable.horizontal_icon);
            this.handler.removeCallbacks(this.autoScrollTask);
            this.autoScrollButton.setVisibility(View.INVISIBLE);
            this.rangeSlider.setVisibility(View.INVISIBLE);
            if (webView.getScrollX() <= 0 || Float.valueOf((float) webView.getScrollX()).floatValue() <= Float.valueOf((float) webView.getContentHeight()).floatValue() / 2.0f) {
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                this.gotoTopButton.setTag(1);
            } else {
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                this.gotoTopButton.setTag(0);
            }
            reloadPages();
        } else if (mode == 2) {
            AppHelper.getInstance().setReadMode(this, 2);
            this.modeButton.setImageResource(R.drawable.rh_icon);
            this.handler.removeCallbacks(this.autoScrollTask);
            this.autoScrollButton.setVisibility(View.INVISIBLE);
            this.rangeSlider.setVisibility(View.INVISIBLE);
            if (webView.getScrollX() <= 0 || Float.valueOf((float) webView.getScrollX()).floatValue() <= Float.valueOf((float) webView.getContentHeight()).floatValue() / 2.0f) {
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                this.gotoTopButton.setTag(1);
            } else {
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                this.gotoTopButton.setTag(0);
            }
            reloadPages();
        }
    }

    /**
     * x is the slider's 0-based index: index 4 gives 5 pixels per tick. The choice is stored, and
     * the hide timer restarts so the bars stay up while the reader adjusts.
     */
    private void onPageSlide(int x) {
        this.scrollStep = x + 1;
        AppHelper.getInstance().setAutoSpeed(getBaseContext(), x);
        this.handler.removeCallbacks(this.toolbarTask);
        this.handler.postDelayed(this.toolbarTask, (long) this.scrollDelay);
    }

    /**
     * Handles a pick in the chapter list. It saves the chapter being left the same way
     * stepBackChapter does, jumps straight to position, and loads it. The dialog is dismissed at
     * the end whether or not the load threw.
     */
    private void onChapterSelected(AlertDialog chapterDialog, View view, int position) {
        try {
            MangaInfo manga = MangaJsonStore.loadManga(this.manga.name);
            if (manga == null) {
                manga = this.manga;
            }
            this.pageList = manga.chapterList.get(this.chapterIndex).imageList;
            manga.chapterList.get(this.chapterIndex).isRead = true;
            manga.chapterList.get(this.chapterIndex).posX = ((float) webView.getScrollX()) / webView.getScaleX();
            manga.chapterList.get(this.chapterIndex).posY = ((float) webView.getScrollY()) / webView.getScaleY();
            this.manga.chapterList.get(this.chapterIndex).posX = manga.chapterList.get(this.chapterIndex).posX;
            this.manga.chapterList.get(this.chapterIndex).posY = manga.chapterList.get(this.chapterIndex).posY;
            MangaJsonStore.saveManga(manga);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.chapterIndex = position;
        try {
            this.loadCount++;
            loadEmptyPage();
            Toast.makeText(getBaseContext(), this.manga.chapterList.get(this.chapterIndex).name, Toast.LENGTH_SHORT).show();
            loadChapter();
            webView.scrollTo(0, 0);
            showAdView(null);
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
        chapterDialog.dismiss();
    }

    /**
     * Runs on its own thread from loadChapter when auto-delete is on. It deletes the local folders
     * of read chapters other than the current one and measures what is left of the manga's folder.
     * Then, on the UI thread, it resets those chapters' download state and image lists and saves
     * the manga with the new size.
     */
    private void cleanOldCache() {
        try {
            for (MangaInfo.ChapterInfo chap : this.manga.chapterList) {
                // A manga or chapter name the filter empties would point at the storage root or the manga's folder.
                if (chap.isRead && !chap.name.equalsIgnoreCase(this.manga.chapterList.get(this.chapterIndex).name)
                        && !this.manga.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty() && !chap.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) {
                    // Each character outside word characters, the listed Cyrillic ranges, digits
                    // and _ / . - is stripped from the whole path, root included. Java's \w covers
                    // only ASCII letters by default, hence the explicit ranges. A chapter named
                    // "Vol 1: Ch 2" maps to the folder name "Vol1Ch2".
                    String dirPath = (AppHelper.storageRootPath + "/" + this.manga.name + "/" + chap.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File dirFile = new File(dirPath);
                    try {
                        // Only a chapter folder inside the manga's own folder is removed.
                        if (dirFile.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + this.manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                            FileUtils.deleteDirectory(dirFile);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // The size text comes from byteCountToDisplaySize, e.g. "12 MB"; a missing folder
            // counts as 0 bytes, and a failure leaves the text empty.
            String size = "";
            try {
                String dirPath2 = (AppHelper.storageRootPath + "/" + this.manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File dirFile2 = new File(dirPath2);
                size = FileUtils.byteCountToDisplaySize(dirFile2.exists() ? FileUtils.sizeOfDirectory(dirFile2) : 0L);
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
            final String storageSize = size;
            // Chapter state changes run on the UI thread. The manga is merged through AppHelper
            // first. Then the same read, non-current chapters get status 0, count 0 and an empty
            // image list, so a later visit to one of them fetches its pages again.
            runOnUiThread(() -> {
                try {
                    this.manga = AppHelper.getInstance().mergeMangaInfo(this.manga);
                    for (MangaInfo.ChapterInfo chap2 : this.manga.chapterList) {
                        if (chap2.isRead && !chap2.name.equalsIgnoreCase(this.manga.chapterList.get(this.chapterIndex).name)) {
                            chap2.downloadStatus = 0;
                            chap2.downloadNumber = 0;
                            chap2.imageList.clear();
                        }
                    }
                    this.manga.storage = storageSize;
                    MangaJsonStore.saveManga(this.manga);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        } catch (Throwable e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Opens a dialog listing the chapters of the stored manga, or of the in-memory one when none
     * is stored. The current index is passed to the adapter and scrolled to, and tapping an item
     * goes to onChapterSelected.
     */
    private void showChapterList() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_chapter, null);
        dialogBuilder.setView(dialogLayout);
        TextView mangaTitle = dialogLayout.findViewById(R.id.txtManga);
        RecyclerView chapterRecyclerView = dialogLayout.findViewById(R.id.lstDetail);
        mangaTitle.setText(this.manga.name);
        MangaInfo savedManga = MangaJsonStore.loadManga(this.manga.name);
        if (savedManga == null) {
            savedManga = this.manga;
        }
        DetailAdap adapter = new DetailAdap(this, savedManga, this.chapterIndex);
        adapter.isLoading = false;
        chapterRecyclerView.setAdapter(adapter);
        chapterRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        chapterRecyclerView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        chapterRecyclerView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        chapterRecyclerView.smoothScrollToPosition(this.chapterIndex);
        // The dialog is created before the touch listener is added because the listener's lambda
        // needs it for dismissing.
        AlertDialog chapterDialog = dialogBuilder.create();
        chapterRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> onChapterSelected(chapterDialog, view, position)));
        chapterDialog.setCanceledOnTouchOutside(true);
        chapterDialog.show();
    }

    /**
     * Opens the chapter at chapterIndex. It hands loadCount to AdManager.showAd, builds the HTTP
     * client, sets the chapter button title, and marks the chapter read in the store. It then
     * checks the cached image list and either renders at once or queues a ChapterLoader. manga
     * must be set or loadable from the intent's MangaName.
     */
    private void loadChapter() {
        AdManager.showAd(this, this.loadCount);
        this.progressBar.setVisibility(View.VISIBLE);
        // manga is loaded from the intent's MangaName when it is still null.
        if (this.manga == null) {
            this.manga = MangaJsonStore.loadManga(getIntent().getStringExtra("MangaName"));
        }
        // A new client is built for each chapter load from the manga link; shouldInterceptRequest
        // uses it.
        this.httpClient = AppHelper.getInstance().createHttpClient(this.manga.link);
        // Button title: the manga name is removed, then everything up to the last occurrence of
        // the localized chapter word is dropped, keeping the word itself. With the word W, "Title
        // Vol 2 W 15" becomes "W 15". A result of five characters or fewer, such as a bare "15",
        // gets W and a space put in front.
        String chapName = this.manga.chapterList.get(this.chapterIndex).name.replace(this.manga.name, "").trim();
        String chapName2 = chapName.replaceAll(".*" + AppHelper.getStringRes(R.string.chapter), AppHelper.getStringRes(R.string.chapter)).trim();
        if (chapName2.length() <= 5) {
            chapName2 = AppHelper.getStringRes(R.string.chapter) + " " + chapName2;
        }
        this.chapterButton.setText(chapName2);
        // The stored copy is marked read and saved immediately, and pageList comes from it,
        // falling back to the in-memory manga.
        MangaInfo manga = MangaJsonStore.loadManga(this.manga.name);
        if (manga == null) {
            manga = this.manga;
        }
        this.pageList = manga.chapterList.get(this.chapterIndex).imageList;
        manga.chapterList.get(this.chapterIndex).isRead = true;
        MangaJsonStore.saveManga(manga);
        if (AppHelper.getInstance().isAutoDelete(this)) {
            new Thread(() -> cleanOldCache()).start();
        }
        // The chapter name is saved under the manga's name in the MangaRussianInfo preferences.
        SharedPreferences.Editor editor = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).edit();
        editor.putString(this.manga.name, this.manga.chapterList.get(this.chapterIndex).name);
        editor.apply();
        this.pageCountText.setText(String.valueOf(this.pageList.size()));
        this.progressBar.setVisibility(View.VISIBLE);
        // The cached list is dropped whole when any link fails AppHelper.isAllowedUrl or matches
        // the one before it ignoring case; for links a, b, b it is cleared at the third. A throw
        // also clears it. Because pageList shares the chapter's list object, that list is emptied
        // too.
        if (this.pageList.size() > 0) {
            try {
                String lastLink = "";
                for (MangaInfo.ImageInfo link2 : this.pageList) {
                    String thisLink = AppHelper.escapeUrlChars(link2.link);
                    if (!AppHelper.isAllowedUrl(link2.link)) {
                        this.pageList.clear();
                        break;
                    } else if (lastLink.equalsIgnoreCase(thisLink)) {
                        this.pageList.clear();
                        break;
                    } else {
                        lastLink = thisLink;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                this.pageList.clear();
            }
        }
        // Two or more pages render straight from the cache. Zero or one goes to a ChapterLoader on
        // the single-thread executor, which fetches the images and then calls setPages.
        if (this.pageList.size() > 1) {
            reloadPages();
        } else {
            this.executor.execute(new ChapterLoader(this));
        }
        // The bars come up for each new chapter and hide after scrollDelay.
        showBars();
        this.handler.postDelayed(this.toolbarTask, (long) this.scrollDelay);
    }

    /**
     * Renders pageList in the stored read mode: 0 vertical, 1 left to right, anything else right
     * to left. It then hides the spinner, sets the seek bar's maximum to the page count and its
     * progress to 1. An exception is printed and leaves the spinner showing.
     */
    private void reloadPages() {
        try {
            int iRead = AppHelper.getInstance().getReadMode(this);
            if (iRead == 0) {
                loadVerticalHtml();
            } else if (iRead == 1) {
                loadPagedHtml();
            } else {
                loadRtlHtml();
            }
            this.progressBar.setVisibility(View.INVISIBLE);
            this.pageSeekBar.setVisibility(View.VISIBLE);
            this.pageSeekBar.setMax(this.pageList.size());
            this.pageSeekBar.setProgress(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces pageList's contents in place rather than the reference, so the list it shares with
     * the chapter is updated too, then updates the count and rerenders. pageList must already be
     * set, which loadChapter does before queuing the loader.
     */
    private void setPages(List<MangaInfo.ImageInfo> pages) {
        this.pageList.clear();
        this.pageList.addAll(pages);
        this.pageCountText.setText(String.valueOf(this.pageList.size()));
        reloadPages();
    }

    /**
     * Slides each bar back to its resting position over 500 ms and shows the system bars; the top
     * bar rests one status-bar height down. It then refreshes the gotoTop icon and tag from the
     * scroll position with the same rules onModeSelected uses.
     */
    private void showBars() {
        showSystemBars();
        try {
            ObjectAnimator.ofFloat(this.topBar, "translationY", new float[]{AppHelper.getStatusBarSize(this)}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.pageSeekBar, "translationY", new float[]{0.0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.orientationButton, "translationX", new float[]{0.0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.modeButton, "translationX", new float[]{0.0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.refreshButton, "translationX", new float[]{0.0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.pageNumberButton, "translationX", new float[]{0.0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.autoScrollButton, "translationX", new float[]{0.0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.gotoTopButton, "translationX", new float[]{0.0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(this.rangeSlider, "translationX", new float[]{0.0f}).setDuration(500).start();
            this.toolbarVisible = true;
            if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                if (webView.getScrollY() <= 0 || Float.valueOf((float) webView.getScrollY()).floatValue() <= Float.valueOf((float) webView.getContentHeight()).floatValue() / 2.0f) {
                    this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                    this.gotoTopButton.setTag(1);
                    return;
                }
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
                this.gotoTopButton.setTag(0);
            } else if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 1) {
                if (webView.getScrollX() <= 0 || Float.valueOf((float) webView.getScrollX()).floatValue() <= Float.valueOf((float) webView.getContentHeight()).floatValue() / 2.0f) {
                    this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                    this.gotoTopButton.setTag(1);
                    return;
                }
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                this.gotoTopButton.setTag(0);
            } else if (webView.getScrollX() <= 0 || Float.valueOf((float) webView.getScrollX()).floatValue() <= Float.valueOf((float) webView.getContentHeight()).floatValue() / 2.0f) {
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
                this.gotoTopButton.setTag(1);
            } else {
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                this.gotoTopButton.setTag(0);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Reads back what onSaveInstanceState wrote. It restores the two global storage paths and can
     * turn ad removal on but never off; manga is loaded only when still null. A null bundle
     * changes nothing.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (this.manga == null) {
                this.manga = MangaJsonStore.loadManga(savedInstanceState.getString("MangaName"));
            }
            AppHelper.currentDownloadPath = savedInstanceState.getString("COVER_PATH");
            AppHelper.storageRootPath = savedInstanceState.getString("STORE_PATH");
            if (savedInstanceState.getBoolean("DisableAds", false)) {
                AdManager.adsRemoved = true;
            }
            this.chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    /**
     * Reveals the guide overlay; hideGuide closes it again.
     */
    public void showGuide() {
        ((LinearLayout) findViewById(R.id.guideLayout)).setVisibility(View.VISIBLE);
    }

    /**
     * Immersive full screen: status and navigation bars stay hidden until the reader swipes from
     * an edge. The ad view and its close button return to translation 0 when present.
     */
    public void hideSystemBars() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            if (findViewById(R.id.adView) != null) {
                ObjectAnimator.ofFloat(findViewById(R.id.adView), "translationY", new float[]{0.0f}).setDuration(500).start();
                ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", new float[]{0.0f}).setDuration(500).start();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Bars visible while content stays laid out full screen; the ad view and close button move up
     * by the navigation bar height.
     */
    public void showSystemBars() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (findViewById(R.id.adView) != null) {
                ObjectAnimator.ofFloat(findViewById(R.id.adView), "translationY", new float[]{-AppHelper.getNavigationBarSize(this)}).setDuration(500).start();
                ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", new float[]{-AppHelper.getNavigationBarSize(this)}).setDuration(500).start();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Toggles auto-scroll and its stored setting. Turning it off removes autoScrollTask. Turning
     * it on starts the loop after 100 ms and restarts the hide timer; the button is visible only
     * in top-to-bottom mode.
     */
    public void autoAction(View myView) {
        YoYo.with(Techniques.Wave).duration(500).playOn(myView);
        if (AppHelper.getInstance().isAutoScroll(this)) {
            AppHelper.getInstance().setAutoScroll(this, false);
            this.autoScrollButton.setImageResource(R.drawable.ic_auto_mode_off);
            this.rangeSlider.setVisibility(View.INVISIBLE);
            try {
                this.handler.removeCallbacks(this.autoScrollTask);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_auto_scroll_off), Toast.LENGTH_SHORT).show();
            return;
        }
        AppHelper.getInstance().setAutoScroll(this, true);
        this.autoScrollButton.setImageResource(R.drawable.ic_auto_mode_on);
        this.rangeSlider.setVisibility(View.VISIBLE);
        this.handler.postDelayed(this.autoScrollTask, 100);
        this.handler.removeCallbacks(this.toolbarTask);
        this.handler.postDelayed(this.toolbarTask, (long) this.scrollDelay);
        Toast.makeText(this, AppHelper.getStringRes(R.string.reader_auto_scroll_on), Toast.LENGTH_SHORT).show();
    }

    /**
     * The item order sets the mode numbers onModeSelected receives: 0, 1 and 2.
     */
    public void changeMode(View myView) {
        YoYo.with(Techniques.Wave).duration(500).playOn(myView);
        CharSequence[] items = {"Top to Bottom", "Left to Right", "Right to Left"};
        AlertDialog.Builder chooseDialog = new AlertDialog.Builder(this);
        chooseDialog.setTitle("Change screen orientation");
        chooseDialog.setItems(items, (dialog, position) -> onModeSelected(dialog, position));
        chooseDialog.show();
    }

    /**
     * Jumps to one end of the chapter according to the read mode and the button's tag, then flips
     * icon and tag for the next press. Going to the start animates over 400 ms; going to the end
     * runs a script scrollTo the page's full height or width. Right-to-left mode reverses the tag:
     * tag 1 animates to scrollX 0 and tag 0 scrolls to the right edge.
     */
    public void gotoTop(View myView) {
        YoYo.with(Techniques.Wave).duration(500).playOn(myView);
        int iRead = AppHelper.getInstance().getReadMode(this);
        // computeScroll lets a running fling update the scroll position before it is read as the
        // animation's start value.
        this.webView.computeScroll();
        if (iRead == 0) {
            if (this.gotoTopButton.getTag() == null || Integer.parseInt(this.gotoTopButton.getTag().toString()) != 1) {
                WebView webView = this.webView;
                ObjectAnimator animator = ObjectAnimator.ofInt(webView, "scrollY", new int[]{webView.getScrollY(), 0});
                animator.setDuration(400);
                animator.start();
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
                this.gotoTopButton.setTag(1);
                return;
            }
            this.webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
            this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_top);
            this.gotoTopButton.setTag(0);
        } else if (iRead == 1) {
            if (this.gotoTopButton.getTag() == null || Integer.parseInt(this.gotoTopButton.getTag().toString()) != 1) {
                WebView webView2 = this.webView;
                ObjectAnimator animator2 = ObjectAnimator.ofInt(webView2, "scrollX", new int[]{webView2.getScrollX(), 0});
                animator2.setDuration(400);
                animator2.start();
                this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
                this.gotoTopButton.setTag(1);
                return;
            }
            this.webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
            this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
            this.gotoTopButton.setTag(0);
        } else if (this.gotoTopButton.getTag() != null && Integer.parseInt(this.gotoTopButton.getTag().toString()) == 1) {
            WebView webView3 = this.webView;
            ObjectAnimator animator3 = ObjectAnimator.ofInt(webView3, "scrollX", new int[]{webView3.getScrollX(), 0});
            animator3.setDuration(400);
            animator3.start();
            this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
            this.gotoTopButton.setTag(0);
        } else {
            this.webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
            this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
            this.gotoTopButton.setTag(1);
        }
    }

    /**
     * Hides the ad and its close button when the layout has them; the View argument is not used.
     */
    public void hideAdView(View myView) {
        if (findViewById(R.id.adView) != null) {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }
    }

    public void hideGuide(View v) {
        ((LinearLayout) findViewById(R.id.guideLayout)).setVisibility(View.GONE);
    }

    /**
     * Toggles the rotation lock. When the stored orientation is one of the sensor-locked values,
     * it switches to free sensor rotation. Otherwise it locks to whichever of portrait or
     * landscape the screen shows now. The new value is applied at once and the hide timer
     * restarts.
     */
    public void lockScreen(View myView) {
        YoYo.with(Techniques.Wave).duration(500).playOn(myView);
        int iOrient = AppHelper.getInstance().getScreenOrientation(this);
        if (iOrient == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || iOrient == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            this.orientationButton.setImageResource(R.drawable.ic_unlock);
            AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_rotation_unlocked), Toast.LENGTH_SHORT).show();
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            this.orientationButton.setImageResource(R.drawable.ic_lock);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_rotation_locked), Toast.LENGTH_SHORT).show();
        }
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        this.handler.removeCallbacks(this.toolbarTask);
        this.handler.postDelayed(this.toolbarTask, (long) this.scrollDelay);
    }

    /**
     * One worker thread, so chapter fetches run one at a time in the order queued; onDestroy shuts
     * it down.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Setup order matters: the theme is applied before setContentView, the views exist before
     * initViews, and initViews runs before loadChapter, which needs the views, manga and
     * chapterIndex.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent myIntent;
        String mangaName;
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        requestWindowFeature(1);
        setContentView(R.layout.activity_chapter);
        // When no source code is set yet, it is read from the RootInfo preferences, lowercased and
        // used for the app locale.
        if (AppHelper.currentSourceCode == null) {
            String mangaSource = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "");
            mangaSource = mangaSource.toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mangaSource);
            AppHelper.currentSourceCode = mangaSource;
        }
        // Points the shared preference names at this reader's files.
        AppHelper.prefsName = "MangaRussianInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaRussian_preferences";
        // Slidr lets a swipe from the left edge close the activity; edgeSize limits where the
        // swipe may start to the left tenth of the width.
        Slidr.attach(this,
                new SlidrConfig.Builder()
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
        initViews();
        // restoreState runs only when the manga was not handed over through
        // AppHelper.currentManga.
        if (this.manga == null) {
            restoreState(savedInstanceState);
        }
        myIntent = getIntent();
        // A saved bundle's chapter index wins over the intent's.
        this.chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", 0) : myIntent.getIntExtra("iPosChapter", 0);
        mangaName = myIntent.getStringExtra("MangaName");
        if (this.manga == null) {
            this.manga = MangaJsonStore.loadManga(mangaName);
        }
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        // The mode icon and gotoTop icon follow the stored mode; any value other than 0 or 1 uses
        // the right-to-left icons.
        if (AppHelper.getInstance().getReadMode(this) == 0) {
            this.modeButton.setImageResource(R.drawable.vertical_icon);
            this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_bottom);
        } else if (AppHelper.getInstance().getReadMode(this) == 1) {
            this.modeButton.setImageResource(R.drawable.horizontal_icon);
            this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_right);
        } else {
            this.modeButton.setImageResource(R.drawable.rh_icon);
            this.gotoTopButton.setImageResource(R.drawable.ic_action_go_to_left);
        }

        loadChapter();
    }

    /**
     * Shuts the executor to new jobs; a job already running still finishes and delivers only while
     * the activity is reachable and on the same chapter. The WebView is then released and the task
     * removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((ExecutorService) this.executor).shutdown();
        AdManager.destroy(this);
        AppHelper.getInstance().releaseWebView(this.webView);
        finishAndRemoveTask();
    }

    /**
     * Saves the current chapter's reading state: read flag, scroll position divided by the view
     * scale, and fRead, the seek bar page over the page count; page 5 of 20 stores 0.25. pageList
     * is re-pointed at the stored copy first, so the count comes from it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            MangaInfo manga = MangaJsonStore.loadManga(this.manga.name);
            if (manga == null) {
                manga = this.manga;
            }
            this.pageList = manga.chapterList.get(this.chapterIndex).imageList;
            manga.chapterList.get(this.chapterIndex).isRead = true;
            manga.chapterList.get(this.chapterIndex).posX = ((float) this.webView.getScrollX()) / this.webView.getScaleX();
            manga.chapterList.get(this.chapterIndex).posY = ((float) this.webView.getScrollY()) / this.webView.getScaleY();
            manga.chapterList.get(this.chapterIndex).fRead = ((float) this.pageSeekBar.getProgress()) / ((float) this.pageList.size());
            MangaJsonStore.saveManga(manga);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes ads, restarts auto-scroll when wanted, sets the layout flags with system bars
     * visible, and reapplies the stored orientation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resume(this);
        AdManager.loadAds(this);
        // onStop removes the auto scroll; it runs again while the setting is on.
        if (AppHelper.getInstance().getReadMode(this) == 0 && AppHelper.getInstance().isAutoScroll(this)) {
            this.handler.removeCallbacks(this.autoScrollTask);
            this.handler.postDelayed(this.autoScrollTask, 100);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The keys written here are read back by restoreState and, for iPosChapter, by onCreate
     * directly.
     */
    @Override
    public void onSaveInstanceState(Bundle info) {
        info.putString("MangaName", this.manga.name);
        info.putString("COVER_PATH", AppHelper.currentDownloadPath);
        info.putString("STORE_PATH", AppHelper.storageRootPath);
        info.putBoolean("DisableAds", AdManager.adsRemoved);
        info.putInt("iPosChapter", this.chapterIndex);
        super.onSaveInstanceState(info);
    }

    /**
     * Clears each callback on the activity handler, stopping auto-scroll and the hide timer.
     * restoreScrollTask is posted on the WebView and the tap window on the bridge's own handler,
     * so neither is removed here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Handler handler2 = this.handler;
        if (handler2 != null) {
            handler2.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Toggles page numbers in the live page by script and stores the choice, so the next generated
     * page starts in the same state.
     */
    public void pageNumber(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        if (AppHelper.getInstance().isPageNumberEnabled(this)) {
            this.pageNumberButton.setAlpha(0.3f);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_page_number_off), Toast.LENGTH_SHORT).show();
            webView.loadUrl("javascript:var arrPageNum = document.getElementsByClassName('pageNumber'); for(var i in arrPageNum){arrPageNum[i].style.display='none';}");
            AppHelper.getInstance().setPageNumber(this, false);
            return;
        }
        this.pageNumberButton.setAlpha(0.8f);
        Toast.makeText(this, AppHelper.getStringRes(R.string.reader_page_number_on), Toast.LENGTH_SHORT).show();
        webView.loadUrl("javascript:var arrPageNum = document.getElementsByClassName('pageNumber'); for(var i in arrPageNum){arrPageNum[i].style.display='block';}");
        AppHelper.getInstance().setPageNumber(this, true);
    }

    /**
     * Rebuilds the page from the current pageList; nothing is fetched again.
     */
    public void refreshData(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        Toast.makeText(this, AppHelper.getStringRes(R.string.reader_refreshing), Toast.LENGTH_SHORT).show();
        reloadPages();
    }

    /**
     * Shows the ad and its close button when the layout has them; the chapter switches call it
     * with null.
     */
    public void showAdView(View v) {
        if (findViewById(R.id.adView) != null) {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
        }
    }

    private void onChapterButtonClick(View view) {
        showChapterList();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Body of toolbarTask: hides the bars only when they are up, so a timer firing after a manual
     * hide does nothing.
     */
    private void runToolbarTask() {
        if (this.toolbarVisible) {
            hideBars();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }
}
