/*
 * onCreate sets the theme and prefs names, then initViews wires the controls and loads an empty
 * page into the WebView. loadChapter then picks the stored page list, or queues a PageLoader on
 * the single-thread executor whose result comes back through onPagesLoaded. renderPages builds the
 * HTML for the current read mode and loadHtml hands it to the WebView. The page's script calls
 * JsBridge to report the current page, toggle the bars and change chapter. onPageFinished starts
 * auto scroll and the position restore. saveChapterState writes the position and read flag through
 * MangaJsonStore on pause and on every chapter change, and several AppHelper statics hold shared
 * state.
 */
package man.appworld.ar.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AdManager;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.MangaArabSource;
import app.core.MangaJsonStore;
import app.core.TextDrawableFactory;
import app.core.TouchFeedbackListener;
import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.R;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.ar.adapter.DetailAdap;
import man.appworld.module.MangaInfo;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;

/**
 * The reader: shows the pages of one chapter (extras "iPosChapter" and "MangaName", the manga in
 * AppHelper.currentManga) in a WebView, top to bottom or page by page in either direction, with
 * the next and previous chapter, auto scroll, page numbers and the orientation lock. Pages come
 * from the stored chapter, else from MangaArabSource.getPages. Opening a chapter marks it read.
 */
public class Chapter extends Activity {
    private LinearLayout topBar;
    private MyWebView webView;
    private ProgressBar loadingBar;
    /**
     * Read from the shared AppHelper.currentManga when the activity is constructed; if that is
     * null, onCreate and loadChapter load it from the store by the intent's "MangaName".
     */
    private MangaInfo currentManga = AppHelper.currentManga;
    /**
     * The page list of the chapter shown; 1-based page i is pages.get(i - 1), and the seek bar's
     * range is its size.
     */
    private List<MangaInfo.ImageInfo> pages = new ArrayList<>();
    private TextView pageCountText;
    private SeekBar pageSeekBar;
    private Button chapterTitleButton;
    private ImageButton modeButton, autoButton, refreshButton, gotoTopButton, lockButton, pageNumberButton, backButton;
    private RangeSliderView chapterSlider;

    /**
     * Milliseconds the bars stay visible before hideBarsRunnable hides them; each control that is
     * touched restarts this timer.
     */
    private int autoDelay = 10000;
    /**
     * Created with the activity on the main thread; runs the hide timer and the auto scroll loop,
     * and onStop clears both.
     */
    private Handler handler = new Handler();
    private boolean toolbarVisible = true;
    /**
     * Index into currentManga.chapterList, where 0 is the newest chapter.
     */
    private int chapterIndex = 0;
    /**
     * False until the first onPageFinished, which is the empty page loaded by initViews.
     */
    private boolean skipFirstLoad = false;
    private Runnable hideBarsRunnable = () -> {
        if (toolbarVisible) hideBars();
    };
    /**
     * Pixels scrolled per 10 ms tick, equal to the slider index plus one. For example, index 2
     * gives 3 px per tick, about 300 px per second.
     */
    private int autoSpeed = 1;
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (webView != null) webView.scrollBy(0, autoSpeed);
            // Reposts itself every 10 ms for as long as it is queued, so a second post would
            // double the speed; each starter removes it first.
            handler.postDelayed(this, 10);
        }
    };
    /**
     * One thread, so PageLoader jobs run one at a time in the order chapters were opened.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Rebuilt for each chapter in loadChapter from the manga link and used only by
     * shouldInterceptRequest.
     */
    private OkHttpClient httpClient;

    /** The page head every mode shares: viewport, lazy loading, styles and the bridge calls. */
    private static String pageHead(String extraStyle, String extraScript) {
        // scrollPage reports the first element of class 'image' whose bottom lies below a fifth of
        // the viewport height and whose right edge lies past a fifth of its width. It passes that
        // element's 1-based index to setProgressPage. For example, with a 1000 px tall viewport
        // where page 2 ends at 150 and page 3 at 900, it reports 3.
        return "<html><head>\n"
                + "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n"
                + "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\"></script>\n"
                + "<style>\n"
                + " h6 { position: absolute; bottom: -15px; right: 5px; padding: 3px; background-color:#F5DEB3; color:#8B5F65; }\n"
                + " body { background-color:transparent; margin: 0; padding: 0; }\n"
                + " button { background-color: #808080; border: none; border-radius: 4px; font-size:26sp; color: #FFFFFF; }\n"
                + extraStyle
                + "</style>\n<script type=\"text/javascript\">\n"
                + " function previousChap() { window.AndroidFunction.previousChapter(); }\n"
                + " function nextChap() { window.AndroidFunction.nextChapter(); }\n"
                + " function showBottom() { var b = document.getElementById('bottomChap'); if (b) b.style.visibility = 'visible'; }\n"
                + " function isElementInViewport(el) { var rect = el.getBoundingClientRect();"
                + " return rect.bottom > (window.innerHeight/5) && rect.right > (window.innerWidth/5); }\n"
                + " function scrollPage() { var arrNode = document.getElementsByClassName('image');"
                + " for (var i = 0; i < arrNode.length; i++) { if (isElementInViewport(arrNode[i])) { window.AndroidFunction.setProgressPage(i+1); break; } } }\n"
                + " window.addEventListener('scroll', scrollPage, false);\n"
                + " window.addEventListener('DOMContentLoaded', scrollPage, false);\n"
                + " window.addEventListener('load', scrollPage, false);\n"
                + extraScript
                + "</script>\n</head>\n";
    }

    /** A tap on the right or left third turns the page, elsewhere it shows the bars. */
    private static final String TURN_PAGE_SCRIPT = " function showTool() {\n"
            + "  var width = window.innerWidth || document.documentElement.clientWidth;\n"
            + "  var imgs = document.getElementsByTagName('td');\n"
            + "  for (var i = 0; i < imgs.length; i++) {\n"
            + "   if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n"
            + "    if (event.clientX > width*2/3) { window.scrollTo(imgs[i].offsetLeft,0); return; }\n"
            + "    else if (event.clientX < width/3) {\n"
            + "     if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) window.scrollTo(imgs[i-1].offsetLeft,0);\n"
            + "     else window.scrollTo(imgs[i-2].offsetLeft,0);\n"
            + "     return; } } }\n"
            + "  window.AndroidFunction.showToolbar(); }\n";

    /**
     * Each cell is the full viewport height and each image is capped to the screen, so the row
     * modes show one page per screen. The loading gif is the background until the image arrives,
     * and onload drops the minimum height of the placeholder box.
     */
    private static final String ROW_STYLE = " .image { position: relative; width: 100vw; }\n"
            + " table { border: none; margin: 0; padding: 0; }\n"
            + " td { valign: middle; white-space: nowrap; height: 100vh; }\n"
            + " img { background: url(file:///android_asset/loading2.gif) no-repeat center center transparent; background-size: contain;"
            + " min-width: 200px; min-height: 150px; margin-right: 5px; border: none; max-width: 100vw; max-height: 100vh; }\n"
            + " button { height: 100%; width: 100%; }\n";

    /** One page: the stored file when it was downloaded, else the page address loaded lazily. */
    private String pageHtml(MangaInfo.ImageInfo page, int i) {
        // The link is escaped first and then replaced by the local file when
        // AppHelper.findLocalFile finds the page name under the storage root.
        String imageUrl = AppHelper.escapeUrlChars(page.link);
        String localPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
        if (localPath != null) imageUrl = "file:///" + localPath;
        // Encoded because the address goes inside a double-quoted HTML attribute.
        imageUrl = TextUtils.htmlEncode(imageUrl);
        // Pads to two digits, so page 7 shows "07" and page 12 shows "12".
        String number = (i > 9) ? String.valueOf(i) : "0" + i;
        // Local files load at once through src; remote pages get only data-src, which lozad turns
        // into src near the viewport. The id img-i is what the seek bar scrolls to, and i stays
        // the page's own number in right-to-left order.
        return "<div class='image'>\n"
                + (localPath != null ? "<img onload=\"this.style.minHeight='0px'\" id='img-" + i + "' src=\"" + imageUrl + "\">\n"
                : "<img onload=\"this.style.minHeight='0px'\" id='img-" + i + "' class='lozad' data-src=\"" + imageUrl + "\">\n")
                + "<h6 class='pageNumber'" + (AppHelper.getInstance().isPageNumberEnabled(this) ? "" : " style='display:none'") + ">" + number + "</h6>\n"
                + "</div>\n";
    }

    private String pageTail(String initialScroll) {
        // Reads the chapter at the current chapterIndex, so this must run after chapterIndex is
        // set for the chapter being rendered.
        MangaInfo.ChapterInfo chapter = currentManga.chapterList.get(chapterIndex);
        String html = "<script type=\"text/javascript\">\n";
        // A chapter opened before keeps its position (restorePositionRunnable); a new one starts at the beginning.
        if (chapter.posX == 0 && chapter.posY == 0) html += " setTimeout(function () { " + initialScroll + " }, 100);\n";
        // The lozad rootMargin (top, right, bottom, left) widens the watched area by 500 px below
        // and to the left of the viewport, so those images start loading before they are reached.
        return html + "</script>\n<script>\nconst observer = lozad('.lozad', { rootMargin: '0px 0px 500px 500px' });\nobserver.observe();\n</script>\n";
    }

    /** The chapter list holds the newest chapter first, so the previous chapter has the next index. */
    private boolean hasPrevious() {
        // A list of one chapter has no previous chapter.
        return chapterIndex < currentManga.chapterList.size() - 1;
    }

    private void loadPagesHtmlVertical() {
        // Pages are stacked as full-width blocks with 1 px between them, and any tap goes straight
        // to showToolbar.
        String html = pageHead(" .image { position: relative; }\n"
                        + " img { background: url(file:///android_asset/loading2.gif) no-repeat center center transparent; background-size: contain;"
                        + " min-width: 200px; min-height: 150px; display: block; width: 100%; margin-bottom: 1px; border: none; }\n"
                        + " button { display: block; width: 100%; min-height: 8%; }\n",
                " function showTool() { window.AndroidFunction.showToolbar(); }\n")
                + "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // The previous chapter button sits above the first page, and the next chapter button below
        // the last page only when a newer chapter exists.
        if (hasPrevious()) html += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        for (int i = 1; i <= pages.size(); i++) html += pageHtml(pages.get(i - 1), i);
        if (chapterIndex > 0) html += "<button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        html += pageTail("window.scrollTo(0, 0);");
        // Leaves blank space below the content: 90 px on large screens, else 50 px.
        html += "<div style='display:block;height:" + (AppHelper.isLargeScreen(this) ? 90 : 50) + "px'></div><br><br><br></body></html>";
        loadHtml(html);
    }

    private void loadPagesHtmlHorizontal() {
        // The first row layout shown on a device displays the guide once.
        showGuideOnce();
        String html = pageHead(ROW_STYLE, TURN_PAGE_SCRIPT) + "<body onClick=\"showTool()\" onload=\"showBottom()\">\n<table><tr>\n";
        // Left to right: the previous chapter cell comes first and the next chapter cell last,
        // each 8% of the viewport width.
        if (hasPrevious()) html += "<td style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        for (int i = 1; i <= pages.size(); i++) html += "<td>\n" + pageHtml(pages.get(i - 1), i) + "</td>\n";
        if (chapterIndex > 0) html += "<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        html += "</tr></table>\n" + pageTail("window.scrollTo(0, 0);") + "<br><br><br></body></html>";
        loadHtml(html);
    }

    /** Right to left: the pages in reverse order, the reader starting at the right end. */
    private void loadPagesHtmlRtl() {
        showGuideOnce();
        // The cells are reversed, so scrollPage's count is rewritten. With 10 pages, the first
        // image in the document is page 10 and reports 10 - 0 = 10.
        String html = pageHead(ROW_STYLE, TURN_PAGE_SCRIPT).replace("setProgressPage(i+1)", "setProgressPage(arrNode.length-i)") + "<body onClick=\"showTool()\">\n<table><tr>\n";
        // Mirrors the left-to-right row: the next chapter sits at the left end and the previous
        // chapter at the right end.
        if (chapterIndex > 0) html += "<td style='width:8vw'><button type=\"button\" onClick=\"nextChap()\">&#8678;</button></td>\n";
        for (int i = pages.size(); i >= 1; i--) html += "<td>\n" + pageHtml(pages.get(i - 1), i) + "</td>\n";
        if (hasPrevious()) html += "<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"previousChap()\">&#8680;</button></td>\n";
        // A chapter with no saved position opens at the right end, where page 1 is.
        html += "</tr></table>\n" + pageTail("window.scrollTo(document.body.scrollWidth, 0);") + "<br><br><br></body></html>";
        loadHtml(html);
    }

    private void loadHtml(String html) {
        MangaInfo.ChapterInfo chapter = currentManga.chapterList.get(chapterIndex);
        // The https flag comes from the manga link; the chapter link is toggled and stored back on
        // the chapter before being used as the base URL.
        boolean useHttps = currentManga.link.contains("https://");
        chapter.link = AppHelper.toggleHttps(chapter.link, useHttps);
        // The chapter link is the base URL, so any relative address and the page origin resolve
        // against the chapter; the same toggle is applied to the whole HTML.
        webView.loadDataWithBaseURL(chapter.link, AppHelper.toggleHttps(html, useHttps), "text/html", "UTF-8", "");
    }

    private void showGuideOnce() {
        // The GUIDE flag in the MangaArabInfo prefs is set right after showing, so later calls do
        // nothing while the prefs are kept.
        SharedPreferences prefs = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("GUIDE", false)) {
            showGuide();
            prefs.edit().putBoolean("GUIDE", true).apply();
        }
    }

    /**
     * Keeps scrolling back to the saved reading position until the page has laid out far enough,
     * or until the reader has scrolled away from where the last try left the view.
     */
    private int restoredX = -1, restoredY = -1;
    /**
     * Started 500 ms after each finished page load. scrollTo is clamped to the content laid out so
     * far, so each try records where the view really landed and retries 500 ms later. For example,
     * with a target y of 4000 and only 2500 px of content, it lands short, tries again, and stops
     * once at 4000.
     */
    private Runnable restorePositionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The saved float position is truncated to whole pixels.
                int targetX = (int) currentManga.chapterList.get(chapterIndex).posX;
                int targetY = (int) currentManga.chapterList.get(chapterIndex).posY;
                // If the view no longer sits where the last try left it, the reader has scrolled,
                // so the restore stops.
                if (restoredX >= 0 && (webView.getScrollX() != restoredX || webView.getScrollY() != restoredY)) return;
                // A saved 0,0 means no position; pageTail's initial scroll handles that case.
                if ((targetX > 0 || targetY > 0) && (webView.getScrollX() != targetX || webView.getScrollY() != targetY)) {
                    webView.scrollTo(targetX, targetY);
                    restoredX = webView.getScrollX();
                    restoredY = webView.getScrollY();
                    webView.postDelayed(this, 500);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    };

    /**
     * The controls that slide off to the right when the bars hide; chapterSlider here is the auto
     * scroll speed slider.
     */
    private View[] sideButtons() {
        return new View[]{lockButton, modeButton, refreshButton, pageNumberButton, autoButton, gotoTopButton, chapterSlider};
    }

    private void hideBars() {
        hideSystemUi();
        try {
            // Moves the top bar up by its own height plus the status bar, so it ends fully off
            // screen.
            ObjectAnimator.ofFloat(topBar, "translationY", -topBar.getHeight() - AppHelper.getStatusBarSize(this)).setDuration(500).start();
            // Moves the seek bar down until its top reaches the WebView's bottom: with a WebView
            // 2000 tall and the bar at y 1900, the shift is 100.
            ObjectAnimator.ofFloat(pageSeekBar, "translationY", webView.getHeight() - pageSeekBar.getY()).setDuration(500).start();
            for (View v : sideButtons()) ObjectAnimator.ofFloat(v, "translationX", v.getWidth()).setDuration(500).start();
            // Set only if every animation started without throwing, so a failure leaves the bars
            // counted as visible.
            toolbarVisible = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the top bar just under the status bar and the other controls back at their layout
     * positions.
     */
    private void showBars() {
        showSystemUi();
        try {
            ObjectAnimator.ofFloat(topBar, "translationY", AppHelper.getStatusBarSize(this)).setDuration(500).start();
            ObjectAnimator.ofFloat(pageSeekBar, "translationY", 0.0f).setDuration(500).start();
            for (View v : sideButtons()) ObjectAnimator.ofFloat(v, "translationX", 0.0f).setDuration(500).start();
            toolbarVisible = true;
            // Rechecks the go-to direction each time the bars appear, because the reader may have
            // scrolled while they were hidden.
            updateGotoButton();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The go-to button points to the start when the reader is past half of the page, else to
     * the end (tag 1 = to the end).
     */
    private void updateGotoButton() {
        int readMode = AppHelper.getInstance().getReadMode(this);
        // Past half is measured on Y in mode 0 and on X in the row modes.
        boolean pastHalf = readMode == 0 ? webView.getScrollY() > webView.getContentHeight() / 2
                : webView.getScrollX() > webView.getContentHeight() / 2;
        // In mode 2 the start is the right end, so its icons are the reverse of mode 1.
        if (readMode == 0) gotoTopButton.setImageResource(pastHalf ? R.drawable.ic_action_go_to_top : R.drawable.ic_action_go_to_bottom);
        else if (readMode == 1) gotoTopButton.setImageResource(pastHalf ? R.drawable.ic_action_go_to_left : R.drawable.ic_action_go_to_right);
        else gotoTopButton.setImageResource(pastHalf ? R.drawable.ic_action_go_to_right : R.drawable.ic_action_go_to_left);
        // gotoTop reads this tag to choose which way to jump.
        gotoTopButton.setTag(pastHalf ? 0 : 1);
    }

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
        chapterTitleButton.setOnTouchListener(new TouchFeedbackListener());
        chapterTitleButton.setOnClickListener(view -> showChapterList());
        pageCountText = findViewById(R.id.txtPageCount);
        pageSeekBar = findViewById(R.id.seekBar);
        backButton = findViewById(R.id.btnBack);
        loadingBar = findViewById(R.id.progressBar);
        chapterSlider = findViewById(R.id.speedSeekBar);
        // The speed is stored as the 0-based slider index, so adding 1 keeps the speed at least 1
        // px per tick.
        autoSpeed = AppHelper.getInstance().getAutoSpeed(this) + 1;
        chapterSlider.setInitialIndex(autoSpeed - 1);
        // Moving the slider saves the new index and restarts the hide timer, so the bars stay
        // while the speed is adjusted.
        chapterSlider.setOnSlideListener(i -> {
            autoSpeed = i + 1;
            AppHelper.getInstance().setAutoSpeed(Chapter.this, i);
            handler.removeCallbacks(hideBarsRunnable);
            handler.postDelayed(hideBarsRunnable, autoDelay);
        });
        // Mutated so the color filter tints only this copy and not other users of the same
        // drawable.
        Drawable backIcon = getResources().getDrawable(R.drawable.ic_back).mutate();
        TypedValue backColorValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.white, backColorValue, true);
        backIcon.setColorFilter(backColorValue.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(backIcon);
        backButton.setOnTouchListener(new TouchFeedbackListener());
        backButton.setOnClickListener(view -> onBackPressed());
        // Thumb colors come from the theme attributes colorSeekThumb (background) and
        // colorSecondary (text).
        TypedValue thumbBgValue = new TypedValue();
        TypedValue thumbTextValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorSeekThumb, thumbBgValue, true);
        getTheme().resolveAttribute(R.attr.colorSecondary, thumbTextValue, true);
        int thumbBg = thumbBgValue.data;
        int thumbText = thumbTextValue.data;
        // Room for the banner under the seek bar while ads show.
        if (!AdManager.adsRemoved) AppHelper.setSeekBarMargin(this, pageSeekBar, 10);
        // Stays hidden until renderPages knows the page count.
        pageSeekBar.setVisibility(View.INVISIBLE);
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The thumb shows the page number.
                seekBar.setThumb(TextDrawableFactory.builder().beginConfig().textColor(thumbText).width(50).height(50).endConfig()
                        .buildRoundRect(String.valueOf(progress), thumbBg, 50));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Page ids start at img-1, so progress 0 is treated as page 1.
                int page = seekBar.getProgress() == 0 ? 1 : seekBar.getProgress();
                webView.loadUrl("javascript:document.getElementById('img-" + page + "').scrollIntoView();");
            }
        });
        int orientation = AppHelper.getInstance().getScreenOrientation(this);
        // Only the two locked values, 6 and 7, show the closed lock.
        lockButton.setImageResource(orientation == 6 || orientation == 7 ? R.drawable.ic_lock : R.drawable.ic_unlock);
        boolean auto = AppHelper.getInstance().isAutoScroll(this);
        autoButton.setImageResource(auto ? R.drawable.ic_auto_mode_on : R.drawable.ic_auto_mode_off);
        chapterSlider.setVisibility(auto ? View.VISIBLE : View.INVISIBLE);
        pageNumberButton.setAlpha(AppHelper.getInstance().isPageNumberEnabled(this) ? 0.8f : 0.3f);
        // Auto scroll works only top to bottom.
        if (AppHelper.getInstance().getReadMode(this) != 0) {
            autoButton.setVisibility(View.INVISIBLE);
            chapterSlider.setVisibility(View.INVISIBLE);
        }
        // JavaScript is needed for lozad and the bridge, file access for local page files, and
        // mixed content lets http images load under an https base URL.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setUseWideViewPort(true);
        // The user agent is the one AppHelper gives for the Arabic source's host.
        webSettings.setUserAgentString(AppHelper.getUserAgentFor(MangaArabSource.hostUrl));
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBlockNetworkImage(false);
        // The name must match window.AndroidFunction in every script that pageHead builds.
        webView.addJavascriptInterface(new JsBridge(this), "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first load is the empty page.
                if (!skipFirstLoad) {
                    // skipFirstLoad is set only here and never cleared, so only the very first
                    // page load skips auto scroll and restore.
                    skipFirstLoad = true;
                    return;
                }
                if (AppHelper.getInstance().getReadMode(Chapter.this) == 0 && AppHelper.getInstance().isAutoScroll(Chapter.this)) {
                    handler.removeCallbacks(autoScrollRunnable);
                    handler.postDelayed(autoScrollRunnable, 100L);
                }
                // Resets the restore so it starts fresh for the newly loaded page.
                restoredX = -1;
                webView.postDelayed(restorePositionRunnable, 500L);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // With the config's USE_INTERCEPT the pages are fetched by the app, with the
                // chapter as referer and the site's cookies.
                try {
                    String url = request.getUrl().toString();
                    // Applies only from the source's apiGetImage API level, with
                    // AppHelper.useIntercept on, to http(s) requests other than the loading gif.
                    if (Build.VERSION.SDK_INT >= MangaArabSource.apiGetImage && AppHelper.useIntercept
                            && url.startsWith("http") && !url.endsWith("loading2.gif")) {
                        String chapterUrl = currentManga.chapterList.get(chapterIndex).link;
                        // Each matching request is fetched through HtmlSource with the current
                        // chapter's link and answered with the MIME type image/jpeg.
                        return new WebResourceResponse("image/jpeg", "UTF-8", new HtmlSource(url, chapterUrl).openStreamWithClient(httpClient));
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                // Any other request, or a fetch that threw, is left to the WebView's own loading.
                return super.shouldInterceptRequest(view, request);
            }
        });
        loadEmptyHtml();
    }

    private void loadEmptyHtml() {
        // An empty page that only wires a tap to showToolbar, shown while a chapter's pages are
        // not yet loaded.
        webView.loadDataWithBaseURL("", pageHead("", " function showTool() { window.AndroidFunction.showToolbar(); }\n")
                + "<body onClick=\"showTool()\">\n<br><br><br></body></html>", "text/html", "UTF-8", "");
    }

    /** Keeps the reading position of the chapter being left and marks it read. */
    private void saveChapterState() {
        try {
            // The stored copy is edited and saved when one exists; otherwise currentManga itself
            // is.
            MangaInfo mangaInfo = MangaJsonStore.loadManga(currentManga.name);
            if (mangaInfo == null) mangaInfo = currentManga;
            MangaInfo.ChapterInfo chapter = mangaInfo.chapterList.get(chapterIndex);
            chapter.isRead = true;
            // Divided by the view's scale factors, so with a scale of 1 a scroll of 3000 is saved
            // as 3000.
            chapter.posX = webView.getScrollX() / webView.getScaleX();
            chapter.posY = webView.getScrollY() / webView.getScaleY();
            // Also copied to the in-memory chapter, because restorePositionRunnable reads its
            // target from currentManga.
            currentManga.chapterList.get(chapterIndex).posX = chapter.posX;
            currentManga.chapterList.get(chapterIndex).posY = chapter.posY;
            // The fraction of pages reached: progress 15 of 20 pages gives 0.75. It is skipped
            // with no pages to avoid dividing by zero.
            if (pages.size() > 0) chapter.fRead = ((float) pageSeekBar.getProgress()) / pages.size();
            MangaJsonStore.saveManga(mangaInfo);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /** Leaves the current chapter for the one at the given index. */
    private void openChapter(int index) {
        // Must run before chapterIndex changes, so the position is saved to the chapter being
        // left.
        saveChapterState();
        chapterIndex = index;
        try {
            // The empty page replaces the old chapter's pages at once while the new ones load.
            loadEmptyHtml();
            Toast.makeText(this, currentManga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
            loadChapter();
            webView.scrollTo(0, 0);
            // A chapter change shows the banner again if it was closed.
            showAdView(null);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /** With auto delete on, the downloaded pages of the other chapters already read are deleted. */
    private void clearOldChapters() {
        // Runs on its own thread started by loadChapter; both the file deletes and the size count
        // stay off the UI thread.
        try {
            String currentName = currentManga.chapterList.get(chapterIndex).name;
            for (MangaInfo.ChapterInfo chapter : currentManga.chapterList) {
                // A chapter name that keeps nothing but / and . would point at the manga's folder
                // or the storage root, so its folder is left alone.
                if (chapter.isRead && !chapter.name.equalsIgnoreCase(currentName) && !chapter.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) {
                    try {
                        // Only a chapter folder inside the manga's own folder is removed.
                        File file = new File((AppHelper.storageRootPath + "/" + currentManga.name + "/" + chapter.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
                        // The canonical path must start with the manga folder plus a separator, so
                        // neither the manga folder itself nor anything outside it is deleted.
                        if (file.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + currentManga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                            FileUtils.deleteDirectory(file);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
            // Measured after the deletes, so the saved size reflects what is left.
            String storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + currentManga.name);
            // The merge changes currentManga, which the UI thread reads, so it runs there.
            runOnUiThread(() -> {
                try {
                    MangaInfo merged = AppHelper.getInstance().mergeMangaInfo(currentManga);
                    for (MangaInfo.ChapterInfo chapter : merged.chapterList) {
                        if (chapter.isRead && !chapter.name.equalsIgnoreCase(currentName)) {
                            // In the merged info, those read chapters lose their download state
                            // and page list, so loadChapter will fetch their pages again from the
                            // source.
                            chapter.downloadStatus = 0;
                            chapter.downloadNumber = 0;
                            chapter.imageList.clear();
                        }
                    }
                    merged.storage = storage;
                    MangaJsonStore.saveManga(merged);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Lists the chapters of the stored copy, falling back to currentManga, in a dialog. A tap
     * opens that chapter in this activity.
     */
    private void showChapterList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_chapter, null);
        builder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.txtManga)).setText(currentManga.name);
        RecyclerView recyclerView = dialogView.findViewById(R.id.lstDetail);
        MangaInfo mangaInfo = MangaJsonStore.loadManga(currentManga.name);
        if (mangaInfo == null) mangaInfo = currentManga;
        // The adapter is given the current index and scrolled to it, and isLoading is cleared
        // before it is attached.
        DetailAdap adapter = new DetailAdap(this, mangaInfo, chapterIndex);
        adapter.isLoading = false;
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        recyclerView.smoothScrollToPosition(chapterIndex);
        AlertDialog dialog = builder.create();
        // The dialog is created before the listener so the lambda can dismiss it; the row's
        // adapter position is used directly as the chapter index.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, i) -> {
            openChapter(i);
            dialog.dismiss();
        }));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void loadChapter() {
        loadingBar.setVisibility(View.VISIBLE);
        // Covers a process restart, where the shared manga is gone and only the intent's name
        // remains.
        if (currentManga == null) currentManga = MangaJsonStore.loadManga(getIntent().getStringExtra("MangaName"));
        httpClient = AppHelper.getInstance().createHttpClient(currentManga.link);
        // The button shows "Chapter N": the manga name and anything before the chapter word go.
        String word = AppHelper.getStringRes(R.string.chapter);
        // For example, manga "One" with chapter "One Vol 2 Chapter 15" and the word "Chapter"
        // gives "Vol 2 Chapter 15", then "Chapter 15".
        String chapterTitle = currentManga.chapterList.get(chapterIndex).name.replace(currentManga.name, "").trim().replaceAll(".*" + word, word).trim();
        // A short result such as "15", from a name without the chapter word, becomes "Chapter 15".
        if (chapterTitle.length() <= 5) chapterTitle = word + " " + chapterTitle;
        chapterTitleButton.setText(chapterTitle);

        MangaInfo mangaInfo = MangaJsonStore.loadManga(currentManga.name);
        if (mangaInfo == null) mangaInfo = currentManga;
        // A copy of the stored page list; the chapter is marked read and saved before any page is
        // shown.
        pages = new ArrayList<>(mangaInfo.chapterList.get(chapterIndex).imageList);
        mangaInfo.chapterList.get(chapterIndex).isRead = true;
        MangaJsonStore.saveManga(mangaInfo);
        if (AppHelper.getInstance().isAutoDelete(this)) new Thread(this::clearOldChapters).start();
        // The last chapter read, which Detail scrolls to and highlights.
        getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).edit().putString(currentManga.name, currentManga.chapterList.get(chapterIndex).name).apply();
        // Shows the stored count, which onPagesLoaded replaces if the pages are fetched again.
        pageCountText.setText(String.valueOf(pages.size()));

        // A stored page list is dropped when its host is not allowed or two pages in a row share
        // an address.
        String link = "";
        for (MangaInfo.ImageInfo page : pages) {
            String encUrl = AppHelper.escapeUrlChars(page.link);
            // The host check uses the raw link, while the duplicate check compares escaped links.
            if (!AppHelper.isAllowedUrl(page.link) || link.equalsIgnoreCase(encUrl)) {
                pages.clear();
                break;
            }
            link = encUrl;
        }
        // Zero or one page is treated as not loaded, and the source is asked instead.
        if (pages.size() <= 1) executor.execute(new PageLoader(this));
        else renderPages();
        // Shows the bars for each new chapter; hideBarsRunnable hides them again after autoDelay.
        showBars();
        handler.postDelayed(hideBarsRunnable, autoDelay);
    }

    private void renderPages() {
        try {
            // The read mode picks the layout: 0 top to bottom, 1 left to right, anything else
            // right to left.
            int readMode = AppHelper.getInstance().getReadMode(this);
            if (readMode == 0) loadPagesHtmlVertical();
            else if (readMode == 1) loadPagesHtmlHorizontal();
            else loadPagesHtmlRtl();
            loadingBar.setVisibility(View.INVISIBLE);
            pageSeekBar.setVisibility(View.VISIBLE);
            // The seek bar range is 0 to the page count and starts on page 1; scrollPage then
            // keeps it in step.
            pageSeekBar.setMax(pages.size());
            pageSeekBar.setProgress(1);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /** Loads the chapter's pages from the source off the UI thread and keeps them in the store. */
    private static class PageLoader implements Runnable {
        /**
         * A weak reference, so a queued or running job does not keep a closed reader in memory.
         */
        private final WeakReference<Chapter> chapterRef;
        private final MangaInfo manga;
        private final int chapterIndex;

        PageLoader(Chapter chapter) {
            chapterRef = new WeakReference<>(chapter);
            // The manga and index are captured now, so a later chapter change does not change
            // which chapter this job loads.
            manga = chapter.currentManga;
            chapterIndex = chapter.chapterIndex;
        }

        @Override
        public void run() {
            MangaInfo.ChapterInfo chapter = manga.chapterList.get(chapterIndex);
            List<MangaInfo.ImageInfo> imageList = MangaArabSource.getInstance().getPages(manga.name, chapter.name, chapter.link);
            // An empty result is not stored but is still delivered, and renders a chapter with no
            // pages.
            if (imageList.size() > 0) {
                MangaInfo stored = MangaJsonStore.loadManga(manga.name);
                if (stored == null) stored = manga;
                // Guards against a stored list that is shorter than the one the index came from.
                if (chapterIndex < stored.chapterList.size()) {
                    stored.chapterList.get(chapterIndex).imageList = imageList;
                    MangaJsonStore.saveManga(stored);
                }
            }
            Chapter ch = chapterRef.get();
            // A result for a chapter the reader already left is dropped.
            if (ch != null) ch.runOnUiThread(() -> {
                // Checked on the UI thread, where chapterIndex changes, so the comparison sees the
                // current chapter.
                if (ch.chapterIndex == chapterIndex) ch.onPagesLoaded(imageList);
            });
        }
    }

    private void onPagesLoaded(List<MangaInfo.ImageInfo> imageList) {
        pages = new ArrayList<>(imageList);
        pageCountText.setText(String.valueOf(pages.size()));
        renderPages();
    }

    /**
     * Reads the keys that onSaveInstanceState writes, and puts the two storage paths back into the
     * AppHelper statics.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            if (currentManga == null) currentManga = MangaJsonStore.loadManga(bundle.getString("MangaName"));
            AppHelper.currentDownloadPath = bundle.getString("COVER_PATH");
            AppHelper.storageRootPath = bundle.getString("STORE_PATH");
            chapterIndex = bundle.getInt("iPosChapter", 0);
        }
    }

    /** What the page's script calls (window.AndroidFunction). */
    public class JsBridge {
        /**
         * Runs 200 ms after a single tap unless a second tap cancels it; the flag is reset first,
         * so the next tap starts a new pair.
         */
        private final Runnable hideRunnable = () -> {
            toolbarToggled = false;
            runOnUiThread(this::toggleBars);
        };
        private boolean toolbarToggled = false;
        /**
         * Created when initViews builds the bridge on the main thread, so its posts run there.
         */
        private final Handler bridgeHandler = new Handler();
        private final Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        private void toggleBars() {
            // Any tap ends a pending position restore and the hide timer before the bars change.
            webView.removeCallbacks(restorePositionRunnable);
            handler.removeCallbacks(hideBarsRunnable);
            if (!toolbarVisible) {
                showBars();
                handler.postDelayed(hideBarsRunnable, autoDelay);
            } else {
                hideBars();
            }
        }

        private void toggleZoom() {
            // zoomOut returns whether it could zoom out. If it could, five more steps go toward
            // the minimum; if it was already at the minimum, two steps zoom in.
            if (webView.zoomOut()) {
                for (int i = 0; i < 5; i++) webView.zoomOut();
            } else {
                webView.zoomIn();
                webView.zoomIn();
            }
        }

        /** A second tap within 200 ms toggles the zoom; a single tap toggles the bars. */
        @JavascriptInterface
        public void showToolbar() {
            // Bridge methods are called on a WebView thread, not the UI thread, so each one hops
            // to the UI thread. A tap at 0 ms posts the hide at 200 ms; a second tap at 150 ms
            // cancels it and toggles the zoom instead.
            runOnUiThread(() -> {
                if (toolbarToggled) {
                    bridgeHandler.removeCallbacks(hideRunnable);
                    toolbarToggled = false;
                    toggleZoom();
                } else {
                    toolbarToggled = true;
                    bridgeHandler.postDelayed(hideRunnable, 200L);
                }
            });
        }

        /** The newer chapter, which sits before this one in the list. */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(() -> {
                // No newer chapter exists at index 0, so the call does nothing there.
                if (chapterIndex > 0) openChapter(chapterIndex - 1);
            });
        }

        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(() -> {
                if (hasPrevious()) openChapter(chapterIndex + 1);
            });
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            runOnUiThread(() -> webView.scrollTo(x, y));
        }

        @JavascriptInterface
        public void setProgressPage(int progress) {
            runOnUiThread(() -> {
                // Skips equal values so the thumb drawable is not rebuilt on every scroll event.
                if (pageSeekBar.getProgress() != progress) pageSeekBar.setProgress(progress);
            });
        }
    }

    public void hideSystemUi() {
        // The immersive flags hide the status and navigation bars, and the banner and its close
        // button drop back to their layout positions.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        ObjectAnimator.ofFloat(findViewById(R.id.adView), "translationY", 0.0f).setDuration(500).start();
        ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", 0.0f).setDuration(500).start();
    }

    public void showSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // With the navigation bar shown, the banner and its close button are lifted by its height
        // so they sit above it.
        ObjectAnimator.ofFloat(findViewById(R.id.adView), "translationY", -AppHelper.getNavigationBarSize(this)).setDuration(500).start();
        ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", -AppHelper.getNavigationBarSize(this)).setDuration(500).start();
    }

    public void autoAction(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // Flips the stored setting instead of reading the button, so the button and the preference
        // stay in step.
        boolean auto = !AppHelper.getInstance().isAutoScroll(this);
        AppHelper.getInstance().setAutoScroll(this, auto);
        autoButton.setImageResource(auto ? R.drawable.ic_auto_mode_on : R.drawable.ic_auto_mode_off);
        chapterSlider.setVisibility(auto ? View.VISIBLE : View.INVISIBLE);
        // Removed before any repost, so only one scrolling loop ever runs.
        handler.removeCallbacks(autoScrollRunnable);
        if (auto) {
            handler.postDelayed(autoScrollRunnable, 100L);
            handler.removeCallbacks(hideBarsRunnable);
            handler.postDelayed(hideBarsRunnable, autoDelay);
        }
        Toast.makeText(this, AppHelper.getStringRes(auto ? R.string.reader_auto_scroll_on : R.string.reader_auto_scroll_off), Toast.LENGTH_SHORT).show();
    }

    public void changeMode(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        new AlertDialog.Builder(this).setTitle("Change screen orientation")
                .setItems(new CharSequence[]{"Top to Bottom", "Left to Right", "Right to Left"}, (dialog, which) -> setReadMode(which)).show();
    }

    private void setReadMode(int mode) {
        AppHelper.getInstance().setReadMode(this, mode);
        modeButton.setImageResource(mode == 0 ? R.drawable.vertical_icon : mode == 1 ? R.drawable.horizontal_icon : R.drawable.rh_icon);
        if (mode == 0) {
            // Mode 0 shows only the button; the speed slider appears once auto scroll is turned
            // on.
            autoButton.setVisibility(View.VISIBLE);
        } else {
            handler.removeCallbacks(autoScrollRunnable);
            autoButton.setVisibility(View.INVISIBLE);
            chapterSlider.setVisibility(View.INVISIBLE);
        }
        updateGotoButton();
        // Re-renders the current pages in the new layout without fetching them again.
        renderPages();
    }

    /** Jumps to the end of the chapter, or back to its start (tag 0). */
    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int readMode = AppHelper.getInstance().getReadMode(this);
        // A missing tag counts as "to the start".
        boolean toEnd = gotoTopButton.getTag() != null && Integer.parseInt(gotoTopButton.getTag().toString()) == 1;
        if (readMode == 0) {
            if (toEnd) webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
            else ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0).setDuration(400).start();
        } else if (toEnd == (readMode == 1)) {
            webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
        } else {
            ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0).setDuration(400).start();
        }
        // After the jump the icon and tag point the other way, so the next tap returns.
        if (readMode == 0) gotoTopButton.setImageResource(toEnd ? R.drawable.ic_action_go_to_top : R.drawable.ic_action_go_to_bottom);
        else if (readMode == 1) gotoTopButton.setImageResource(toEnd ? R.drawable.ic_action_go_to_left : R.drawable.ic_action_go_to_right);
        else gotoTopButton.setImageResource(toEnd ? R.drawable.ic_action_go_to_right : R.drawable.ic_action_go_to_left);
        gotoTopButton.setTag(toEnd ? 0 : 1);
    }

    public void hideAdView(View view) {
        // Hidden until the next showAdView, which openChapter calls on every chapter change.
        findViewById(R.id.adView).setVisibility(View.GONE);
        findViewById(R.id.btnClose).setVisibility(View.GONE);
    }

    /** The banner shows only while ads are on. */
    public void showAdView(View view) {
        if (AdManager.adsRemoved) return;
        findViewById(R.id.adView).setVisibility(View.VISIBLE);
        findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
    }

    public void hideGuide(View view) {
        findViewById(R.id.guideLayout).setVisibility(View.GONE);
    }

    public void showGuide() {
        findViewById(R.id.guideLayout).setVisibility(View.VISIBLE);
    }

    /** Locks the screen in its current orientation (6 landscape, 7 portrait) or frees it (4). */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int orientation = AppHelper.getInstance().getScreenOrientation(this);
        if (orientation == 6 || orientation == 7) {
            lockButton.setImageResource(R.drawable.ic_unlock);
            AppHelper.getInstance().setScreenOrientation(this, 4);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_rotation_unlocked), Toast.LENGTH_SHORT).show();
        } else {
            // Locks to the orientation the screen has now: 7 when portrait, otherwise 6.
            AppHelper.getInstance().setScreenOrientation(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 7 : 6);
            lockButton.setImageResource(R.drawable.ic_lock);
            Toast.makeText(this, AppHelper.getStringRes(R.string.reader_rotation_locked), Toast.LENGTH_SHORT).show();
        }
        try {
            // Applies whatever the setting now holds, in both branches.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable th) {
            th.printStackTrace();
        }
        handler.removeCallbacks(hideBarsRunnable);
        handler.postDelayed(hideBarsRunnable, autoDelay);
    }

    public void pageNumber(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        boolean show = !AppHelper.getInstance().isPageNumberEnabled(this);
        pageNumberButton.setAlpha(show ? 0.8f : 0.3f);
        Toast.makeText(this, AppHelper.getStringRes(show ? R.string.reader_page_number_on : R.string.reader_page_number_off), Toast.LENGTH_SHORT).show();
        // Switches the page numbers already on the page without reloading it; the saved setting
        // makes pageHtml follow it for later renders.
        webView.loadUrl("javascript:var arrPageNum = document.getElementsByClassName('pageNumber'); for(var i in arrPageNum){arrPageNum[i].style.display='"
                + (show ? "block" : "none") + "';}");
        AppHelper.getInstance().setPageNumber(this, show);
    }

    public void refreshData(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        Toast.makeText(this, AppHelper.getStringRes(R.string.reader_refreshing), Toast.LENGTH_SHORT).show();
        // Rebuilds the HTML from the current pages list only; the source is not asked again.
        renderPages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views use it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chapter);
        // Without a current source code, such as after a process restart, the language saved under
        // MANGA-SOURCE in RootInfo sets the locale.
        if (AppHelper.currentSourceCode == null) {
            String lang = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), lang);
            AppHelper.currentSourceCode = lang;
        }
        // Global prefs names that later AppHelper calls use for this source.
        AppHelper.prefsName = "MangaArabInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaArab_preferences";
        // Attaches Slidr for a swipe from the left edge of the screen.
        Slidr.attach(this, new SlidrConfig.Builder().position(SlidrPosition.LEFT).sensitivity(1.0f)
                .scrimColor(Color.BLACK).scrimStartAlpha(0.8f).scrimEndAlpha(0.0f).velocityThreshold(2400.0f)
                .distanceThreshold(0.25f).edge(true).edgeSize(0.1f).build());
        // Must come before loadChapter, which uses the views and the WebView.
        initViews();
        if (currentManga == null) restoreState(savedInstanceState);
        // Takes the index from the saved state, else from the intent extra, else keeps the current
        // value.
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", chapterIndex) : getIntent().getIntExtra("iPosChapter", chapterIndex);
        if (currentManga == null) currentManga = MangaJsonStore.loadManga(getIntent().getStringExtra("MangaName"));
        webView.setBackgroundColor(Color.TRANSPARENT);
        int readMode = AppHelper.getInstance().getReadMode(this);
        modeButton.setImageResource(readMode == 0 ? R.drawable.vertical_icon : readMode == 1 ? R.drawable.horizontal_icon : R.drawable.rh_icon);
        loadChapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After shutdown a job that is already queued still runs, and its weak reference finds the
        // reader gone.
        AdManager.detach(this);
        AppHelper.getInstance().releaseWebView(webView);
        ((ExecutorService) executor).shutdown();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that restoreState and onCreate read back.
        outState.putString("MangaName", currentManga.name);
        outState.putString("COVER_PATH", AppHelper.currentDownloadPath);
        outState.putString("STORE_PATH", AppHelper.storageRootPath);
        outState.putInt("iPosChapter", chapterIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause saves the reading position, so leaving the reader keeps it.
        saveChapterState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resume(this);
        // Only the layout flags are set here, so the system bars show until hideBars hides them.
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

    @Override
    protected void onStop() {
        super.onStop();
        // Clears every pending post on the handler, both the auto scroll loop and the hide timer.
        handler.removeCallbacksAndMessages(null);
    }
}
