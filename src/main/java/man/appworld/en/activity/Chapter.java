/*
 * Shows one chapter of the manga held in AppHelper.currentManga, or reloaded by name from
 * MangaJsonStore, as generated HTML in a WebView, in one of three read modes: top to bottom, left
 * to right or right to left. loadChapter picks the chapter by chapterIndex and checks its stored
 * image list. It then either renders the list at once or fetches it on a single background
 * executor through PageLoader, which hands it back through onPagesLoaded. Page script calls into
 * WebBridge, exposed as AndroidFunction, for taps, page progress and chapter changes, and the
 * bridge moves that work to the UI thread. The read flag, scroll position and read fraction go to
 * MangaJsonStore when a chapter is left or the activity pauses, and restoreTask scrolls back to
 * the saved position once a page finishes loading.
 */
package man.appworld.en.activity;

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
import man.appworld.en.adapter.DetailAdap;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.MangaJsonStore;
import app.core.MangaEnglishSource;
import app.core.TextDrawableFactory;
import app.core.TouchFeedbackListener;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;

/**
 * Fields here are shared by the UI thread, the page-script bridge and the background loader. The
 * loader copies manga and chapterIndex when it is built and checks chapterIndex again before it
 * delivers its result.
 */
public class Chapter extends Activity {

    /**
     * Counts chapter changes made from the list dialog and from goNextChapter, and is passed to
     * AdManager.showAd on each loadChapter. goPreviousChapter changes chapters without raising it.
     */
    private int navCount = 0;
    /**
     * Taken from the shared AppHelper.currentManga when the activity object is built, so it may be
     * null here. onCreate and loadChapter then reload it by name from MangaJsonStore, and
     * cleanCachedChapters replaces it with the merged copy from AppHelper.mergeMangaInfo.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private LinearLayout topBar;
    private ImageButton orientationButton;
    private ImageButton lockButton;
    private ImageButton refreshButton;
    private ImageButton pageNumberButton;
    private ImageButton gotoTopButton;
    private ImageButton autoScrollButton;
    private Button titleButton;
    private TextView pageCountView;
    private SeekBar pageSeekBar;
    private ProgressBar progressBar;
    private RangeSliderView rangeSlider;
    /**
     * Points at the imageList of the current chapter inside whichever MangaInfo copy was last
     * loaded. Clearing it in loadChapter or refilling it in onPagesLoaded therefore changes that
     * chapter object as well.
     */
    private List<MangaInfo.ImageInfo> pages;
    private ImageButton backButton;
    private MyWebView webView;
    /**
     * Milliseconds the controls stay shown before hideTask slides them away: 10000, which is ten
     * seconds.
     */
    private int hideDelay = 10000;
    /**
     * Created while the activity object is built on the main thread, so hideTask, autoScrollTask
     * and the bridge timers posted here all run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Rebuilt for manga.link on every loadChapter; shouldInterceptRequest uses it to fetch site id
     * 9 requests itself.
     */
    private OkHttpClient httpClient;
    /**
     * One worker thread, so PageLoader jobs from quick chapter changes run one after another and
     * never in parallel. It is shut down in onDestroy.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Set by showControls and hideControls, and read by hideTask and WebBridge.toggleControls to
     * decide whether a tap shows or hides the controls.
     */
    private boolean toolbarVisible = true;
    /**
     * Index into manga.chapterList. In this activity the next chapter is index minus one and the
     * previous chapter is index plus one, as goNextChapter and goPreviousChapter show.
     */
    private int chapterIndex = 0;
    /**
     * Lets onPageFinished ignore exactly one finished load, the blank page from initViews. After
     * that it stays true, so every later finished load, the blank pages between chapters included,
     * starts auto-scroll and restore.
     */
    private boolean skipFirstLoad = false;

    /**
     * Posted with hideDelay after the controls are shown. The check stops it from animating the
     * controls out again when a tap has already hidden them.
     */
    private Runnable hideTask = () -> {
        if(toolbarVisible) hideControls();
    };

    /**
     * Pixels moved per auto-scroll tick, equal to the slider index plus one. Index 0 gives 1 px
     * every 10 ms, about 100 px per second, and index 4 gives 5 px per tick.
     */
    private int scrollStep = 1;
    /**
     * Once posted, this task runs until it is removed: each run scrolls down by scrollStep and
     * schedules itself again 10 ms later. It stops only on
     * handler.removeCallbacks(autoScrollTask), as in onDestroy, autoAction, onPageFinished and the
     * switch to a horizontal mode.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if(webView!=null) webView.scrollBy(0, scrollStep);
            handler.postDelayed(this, 10);
        }
    };

    /**
     * The scroll offset restoreTask itself last set; -1 means no restore step has run yet for the
     * current page. onPageFinished resets it to -1.
     */
    private int restoredX = -1;
    private int restoredY = -1;
    /**
     * Scrolls to the saved position and retries every 500 ms while the page is still growing. A
     * scroll can be clamped while images load, so a single scrollTo may stop short.
     */
    private Runnable restoreTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Saved offsets are floats and are truncated to whole pixels here.
                int posX = (int) manga.chapterList.get(chapterIndex).posX;
                int posY = (int) manga.chapterList.get(chapterIndex).posY;
                // A saved position of 0,0 means the chapter starts at its beginning, so nothing is
                // restored and the page script's own start scroll applies.
                if(posX>0 || posY>0) {
                    // If the view has moved away from the offset this task last set, the user has
                    // scrolled, and the restore stops instead of pulling the view back.
                    if (restoredX >= 0 && (webView.getScrollX() != restoredX || webView.getScrollY() != restoredY)) return;
                    if (webView.getScrollX() != posX || webView.getScrollY() != posY) {
                        int lastX = restoredX, lastY = restoredY;
                        webView.scrollTo(posX, posY);
                        restoredX = webView.getScrollX();
                        restoredY = webView.getScrollY();
                        // Retries only while each attempt lands somewhere new. Example: saved posY
                        // 4000 while the page allows only 1200; scrollTo stops at 1200, restoredY
                        // changes from -1 to 1200, and a retry follows in 500 ms. Once two
                        // attempts land on the same offset, the retries end.
                        if (restoredX != lastX || restoredY != lastY) webView.postDelayed(this, 500);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme and requestWindowFeature must both come before setContentView. Android applies
        // window features only before content is set, and the inflated views take the theme in
        // force at inflation.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chapter);

        // After a process restart the shared source code can be null. It is then read back from
        // the RootInfo preferences, lowercased, used to set the app locale and stored back in
        // AppHelper.
        if(AppHelper.currentSourceCode==null) {
            SharedPreferences sharedPreferences = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String source = sharedPreferences.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }
        // Sets the shared static preference names in AppHelper to this reader's stores.
        AppHelper.prefsName = "MangaOnlineInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaOnline_preferences";
        // Slidr lets a swipe that starts in the left 10% edge close the activity. The swipe must
        // cover a quarter of the width or pass a velocity of 2400 to count, while the black scrim
        // fades from 0.8 alpha to 0.
        Slidr.attach(this, new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT)
                .sensitivity(1.0f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.80f)
                .scrimEndAlpha(0)
                .velocityThreshold(2400)
                .distanceThreshold(0.25f)
                .edge(true)
                .edgeSize(0.10f)
                .build());

        // initViews runs before manga is sure to be set. It only reads preferences and builds
        // views, then loads the blank page.
        initViews();

        // Only on a restart without the shared manga: restoreState reloads it by the saved name
        // and restores the static paths and the ads flag.
        if(manga==null) restoreState(savedInstanceState);

        Intent intent = getIntent();
        // A saved state wins over the intent, so after rotation or process death the reader
        // reopens the chapter being read rather than the one first opened.
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", 0) : intent.getIntExtra("iPosChapter", 0);
        String name = intent.getStringExtra("MangaName");
        // Last fallback: the manga name from the intent.
        if(manga==null) manga = MangaJsonStore.loadManga(name);

        webView.setBackgroundColor(Color.TRANSPARENT);

        // Read mode 0 is vertical, 1 is left to right and any other value is right to left. The
        // go-to button icon is set to match the mode.
        if(AppHelper.getInstance().getReadMode(this)==0) {
            orientationButton.setImageResource(R.drawable.vertical_icon);
            gotoTopButton.setImageResource(R.drawable.ic_up);
        } else if (AppHelper.getInstance().getReadMode(this)==1) {
            orientationButton.setImageResource(R.drawable.horizontal_icon);
            gotoTopButton.setImageResource(R.drawable.ic_left);
        } else {
            orientationButton.setImageResource(R.drawable.rh_icon);
            gotoTopButton.setImageResource(R.drawable.ic_right);
        }

        // First render of the chosen chapter. Its page replaces the blank page, whose finished
        // event skipFirstLoad has consumed.
        loadChapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The auto-scroll loop reposts itself without end, so it is removed here before the
        // WebView is released.
        handler.removeCallbacks(autoScrollTask);
        ((ExecutorService) executor).shutdown();
        AdManager.destroy(this);
        AppHelper.getInstance().releaseWebView(webView);
        // Also removes this activity's task from the recent tasks list.
        finishAndRemoveTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loads a fresh copy from the store so data saved elsewhere is kept, then writes only this
        // chapter's read flag, position and read fraction.
        try {
            MangaInfo m = MangaJsonStore.loadManga(manga.name);
            if(m==null) m = manga;
            // pages is repointed to the stored copy's list, so later clears and refills change
            // that copy.
            pages = m.chapterList.get(chapterIndex).imageList;
            m.chapterList.get(chapterIndex).isRead = true;
            // Positions are stored as the scroll offset divided by the view's scale factor; with a
            // scale of 1.0 they equal the raw offset.
            m.chapterList.get(chapterIndex).posX = webView.getScrollX()/webView.getScaleX();
            m.chapterList.get(chapterIndex).posY = webView.getScrollY()/webView.getScaleY();
            // Read fraction is the seek bar page over the page count. Example: page 12 of 40 gives
            // 0.3. This is float division, so an empty list gives Infinity or NaN rather than an
            // exception.
            m.chapterList.get(chapterIndex).fRead = (float)pageSeekBar.getProgress()/pages.size();
            MangaJsonStore.saveManga(m);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resume(this);
        AdManager.showAdOnResume(this, true);

        // Lays content out behind the system bars without hiding them; hideSystemBars adds the
        // hide flags later.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        try {
            // Reapplies the orientation stored in AppHelper each time the reader comes back to the
            // front, so a lock chosen with lockScreen survives a pause.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the manga name rather than the object. restoreState and onCreate reload the object
        // from MangaJsonStore by this name.
        outState.putString("MangaName",manga.name);
        outState.putString("COVER_PATH",AppHelper.currentDownloadPath);
        outState.putString("STORE_PATH",AppHelper.storageRootPath);
        outState.putBoolean("DisableAds",AdManager.adsRemoved);
        outState.putInt("iPosChapter",chapterIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills manga only when it is null, so a shared manga already present is kept. The static
     * paths are overwritten even with null when the bundle lacks them, and the ads flag can only
     * be switched on here, never off.
     */
    public void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            if(manga==null) manga = MangaJsonStore.loadManga(savedInstanceState.getString("MangaName"));
            AppHelper.currentDownloadPath = savedInstanceState.getString("COVER_PATH");
            AppHelper.storageRootPath = savedInstanceState.getString("STORE_PATH");
            if (savedInstanceState.getBoolean("DisableAds", false)) AdManager.adsRemoved = true;
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    /**
     * Builds a dialog listing every chapter, passes the current index to DetailAdap and scrolls to
     * it. A tap on a row goes to onChapterSelected with that row's position.
     */
    private void showChapterList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_chapter, null);
        builder.setView(dialogView);

        TextView titleView = dialogView.findViewById(R.id.txtManga);
        RecyclerView recyclerView = dialogView.findViewById(R.id.lstDetail);
        titleView.setText(manga.name);

        // The stored copy is used in preference to memory, so read flags and download state saved
        // since the reader opened show in the list.
        MangaInfo m = MangaJsonStore.loadManga(manga.name);
        if(m==null) m = manga;

        DetailAdap adapter = new DetailAdap(Chapter.this, m, chapterIndex);
        adapter.isLoading = false;
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        recyclerView.smoothScrollToPosition(chapterIndex);

        // The dialog is created before the touch listener is added, so the lambda can capture it
        // and dismiss it after a pick.
        AlertDialog alertDialog = builder.create();

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> onChapterSelected(alertDialog, view, position)));
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Opens the chapter at chapterIndex. It sets the title, marks the chapter read and saves it,
     * checks the stored image list, and then either renders at once or hands the fetch to
     * PageLoader. It also shows the controls and starts their hide countdown.
     */
    private void loadChapter() {
        AdManager.showAd(this, navCount);

        progressBar.setVisibility(View.VISIBLE);

        // Another null fallback by the intent's manga name.
        if(manga==null) manga = MangaJsonStore.loadManga(getIntent().getStringExtra("MangaName"));
        // Built per load for the manga's site link; shouldInterceptRequest uses it.
        httpClient = AppHelper.getInstance().createHttpClient(manga.link);

        // Strips the manga name, then drops everything before the localized word for chapter; that
        // word is used as a regular expression. Example with the word Chapter: 'Foo Vol 2 Chapter
        // 15' becomes 'Vol 2 Chapter 15' and then 'Chapter 15'.
        String title = manga.chapterList.get(chapterIndex).name.replace(manga.name, "").trim().replaceAll(".*" + AppHelper.getStringRes(R.string.chapter), AppHelper.getStringRes(R.string.chapter)).trim();
        // A title of five characters or fewer, such as a bare '15', gets the localized word put in
        // front: 'Chapter 15'.
        if(title.length()<=5) title = AppHelper.getStringRes(R.string.chapter) + " " + title;
        titleButton.setText(title);
        // The stored copy supplies the image list and takes the read flag, so both reflect what is
        // on disk rather than an older in-memory manga.
        MangaInfo m = MangaJsonStore.loadManga(manga.name);
        if(m==null) m = manga;
        pages = m.chapterList.get(chapterIndex).imageList;

        // The chapter counts as read as soon as it opens, before any page is shown.
        m.chapterList.get(chapterIndex).isRead = true;
        MangaJsonStore.saveManga(m);

        // Auto delete runs on its own thread because it deletes folders and measures the manga
        // folder on disk.
        if(AppHelper.getInstance().isAutoDelete(this)) {
            new Thread(() -> cleanCachedChapters()).start();
        }

        // Remembers, keyed by manga name, the name of the last chapter opened.
        SharedPreferences.Editor editor = getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE).edit();
        editor.putString(manga.name, manga.chapterList.get(chapterIndex).name).apply();
        pageCountView.setText(String.valueOf(pages.size()));

        progressBar.setVisibility(View.VISIBLE);

        // Checks the stored list. A disallowed URL, or two neighbouring pages with the same
        // escaped link, empties it so the chapter is fetched again. Example: links a, b, b; the
        // third equals the second, so the list is cleared.
        if(pages.size() > 0) {
            try {
                String imageTemp = "";
                for (MangaInfo.ImageInfo image : pages) {
                    String link = AppHelper.escapeUrlChars(image.link);
                    if(!AppHelper.isAllowedUrl(image.link)) {
                        // The break right after clear stops the for-each from touching the list
                        // once it has changed.
                        pages.clear();
                        break;
                    }
                    if(imageTemp.equalsIgnoreCase(link)) {
                        pages.clear();
                        break;
                    }
                    imageTemp = link;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                pages.clear();
            }
        }

        // Two or more pages render from the stored list. Zero or one page, a list just cleared
        // included, goes to PageLoader on the executor.
        if(pages.size() > 1) {
            renderPages();
        } else {
            executor.execute(new PageLoader(Chapter.this));
        }

        // Each chapter load shows the controls and posts a new hide countdown; hideTask posts
        // already pending stay queued.
        showControls();
        handler.postDelayed(hideTask, hideDelay);
    }

    /**
     * Runs off the UI thread. Deletes the on-disk folders of every read chapter except the current
     * one and measures what is left of the manga folder. Then, on the UI thread, it clears those
     * chapters' image lists and download fields and saves the manga with the new size.
     */
    private void cleanCachedChapters() {
        try {
            for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                if(!chapter.isRead) continue;
                // Compared by name, ignoring case, so a chapter with the same name as the current
                // one is kept too.
                if(chapter.name.equalsIgnoreCase(manga.chapterList.get(chapterIndex).name)) continue;
                // A chapter name with no letter or digit left would point at the manga folder.
                if(chapter.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) continue;
                // The path is built from the storage root, manga name and chapter name, then
                // stripped of every character other than word characters, the two Cyrillic letter
                // ranges, digits, underscore, slash, dot and hyphen. Example: root '/x', manga 'A
                // B', chapter 'Ch 1!' gives '/x/A B/Ch 1!' and then '/x/AB/Ch1'.
                String string = AppHelper.storageRootPath + "/" + manga.name +  "/" + chapter.name;
                String filepath = string.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                // The folder is deleted only when its canonical path lies inside the cleaned manga
                // folder. Canonicalizing resolves '..' and links, and the trailing separator keeps
                // out the manga folder itself and sibling folders that share its name as a prefix.
                File f = new File(filepath);
                // A chapter name with "../" would point at another manga's folder or above the storage root.
                try { if (f.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator)) FileUtils.deleteDirectory(f); } catch (Throwable e) { e.printStackTrace(); }
            }

            // Size of the manga folder after the deletions, formatted by commons-io, for example
            // as '12 MB'. A missing folder counts as 0 bytes, and any error leaves the empty
            // string.
            String string = AppHelper.storageRootPath + "/" + manga.name;
            String storage = "";
            try {
                String filepath = string.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File f = new File(filepath);
                storage = FileUtils.byteCountToDisplaySize(f.exists() ? FileUtils.sizeOfDirectory(f) : 0);
            } catch (Throwable e) { e.printStackTrace(); }

            final String storageSize = storage;
            // Model changes go to the UI thread, where manga is also read and replaced.
            runOnUiThread(() -> {
                try {
                    // mergeMangaInfo returns the object that is used from here on; the clearing
                    // below works on it.
                    manga = AppHelper.getInstance().mergeMangaInfo(manga);
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        if(!chapter.isRead) continue;
                        if(chapter.name.equalsIgnoreCase(manga.chapterList.get(chapterIndex).name)) continue;
                        // A cleared chapter has an empty image list, so reopening it sends
                        // loadChapter to PageLoader for a fresh fetch.
                        chapter.downloadStatus = 0;
                        chapter.downloadNumber = 0;
                        chapter.imageList.clear();
                    }
                    manga.storage = storageSize;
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
     * which is the row tapped in the changeMode dialog: 0 top to bottom, 1 left to right, 2 right
     * to left. Each case stores the mode, swaps icons, sets the go-to button's tag and re-renders
     * the pages already in memory.
     */
    private void onOrientationSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                AppHelper.getInstance().setReadMode(this, 0);
                orientationButton.setImageResource(R.drawable.vertical_icon);
                autoScrollButton.setVisibility(View.VISIBLE);
                // Past half the content height the button shows the intro icon with tag 0, so the
                // next press goes back to the start. Otherwise it shows tag 1, so the next press
                // jumps to the end; gotoTop reads this tag.
                if(webView.getScrollY()>0 && webView.getScrollY()>(webView.getContentHeight()/2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_intro);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_up);
                    gotoTopButton.setTag(1);
                }
                // Switching back to vertical only shows the auto-scroll button. The loop starts
                // again in onPageFinished if auto-scroll is on.
                renderPages();
                break;
            case 1:
                AppHelper.getInstance().setReadMode(this, 1);
                orientationButton.setImageResource(R.drawable.horizontal_icon);
                // autoScrollTask scrolls only along y, so it is stopped and its controls hidden in
                // the horizontal modes.
                handler.removeCallbacks(autoScrollTask);
                autoScrollButton.setVisibility(View.INVISIBLE);
                rangeSlider.setVisibility(View.INVISIBLE);
                if(webView.getScrollX()>0 && webView.getScrollX()>(webView.getContentHeight()/2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_right);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_left);
                    gotoTopButton.setTag(1);
                }
                renderPages();
                break;
            case 2:
                AppHelper.getInstance().setReadMode(this, 2);
                orientationButton.setImageResource(R.drawable.rh_icon);
                handler.removeCallbacks(autoScrollTask);
                autoScrollButton.setVisibility(View.INVISIBLE);
                rangeSlider.setVisibility(View.INVISIBLE);
                if(webView.getScrollX()>0 && webView.getScrollX()>(webView.getContentHeight()/2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_left);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_right);
                    gotoTopButton.setTag(1);
                }
                renderPages();
                break;
        }
    }

    /**
     * volume is the slider index. scrollStep becomes the index plus one, so index 3 gives 4 px per
     * 10 ms tick. Moving the slider also restarts the hide countdown, so the controls stay up
     * while the speed is adjusted.
     */
    private void onSliderChanged(int volume) {
        scrollStep = volume+1;
        AppHelper.getInstance().setAutoSpeed(getBaseContext(), volume);
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, hideDelay);
    }

    /**
     * Saves the outgoing chapter's position in both the stored copy and the in-memory manga, then
     * switches to the tapped chapter and closes the dialog.
     */
    private void onChapterSelected(AlertDialog dialog, View view, int position) {
        try {
            MangaInfo m = MangaJsonStore.loadManga(manga.name);
            if(m==null) m = manga;
            pages = m.chapterList.get(chapterIndex).imageList;
            m.chapterList.get(chapterIndex).isRead = true;
            m.chapterList.get(chapterIndex).posX = webView.getScrollX()/webView.getScaleX();
            m.chapterList.get(chapterIndex).posY = webView.getScrollY()/webView.getScaleY();
            // Copied into the in-memory manga as well, because the render methods and restoreTask
            // read positions from manga and not from the store.
            manga.chapterList.get(chapterIndex).posX = m.chapterList.get(chapterIndex).posX;
            manga.chapterList.get(chapterIndex).posY = m.chapterList.get(chapterIndex).posY;
            MangaJsonStore.saveManga(m);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // chapterIndex changes before loading, so loadChapter, the renderers and the index check
        // in PageLoader all see the new chapter.
        chapterIndex = position;
        try {
            navCount++;
            // The blank page clears the old chapter's images at once while the new one loads.
            loadBlankPage();
            Toast.makeText(getBaseContext(), manga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
            loadChapter();
            // Clears the old offset; restoreTask later moves to the new chapter's saved position,
            // if it has one.
            webView.scrollTo(0, 0);
            showAdView(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Dismissed even when loading failed, because the errors above are only printed.
        dialog.dismiss();
    }

    /**
     * Builds the page for the stored read mode, then shows the seek bar with its maximum set to
     * the page count and starts it at page 1. The page script moves it as pages scroll into view.
     */
    private void renderPages() {
        try {
            int mode = AppHelper.getInstance().getReadMode(this);
            if(mode==0) {
                loadTopToBottomPages();
            } else if (mode==1) {
                loadLeftToRightPages();
            } else {
                loadRightToLeftPages();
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
     * Called on the UI thread by PageLoader only while the chapter index still matches. It copies
     * the result into pages instead of replacing the reference, so the chapter object that pages
     * points at receives the images too.
     */
    private void onPagesLoaded(List<MangaInfo.ImageInfo> result) {
        pages.clear();
        pages.addAll(result);
        pageCountView.setText(String.valueOf(pages.size()));
        renderPages();
    }

    private void onTitleClicked(View v) {
        showChapterList();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Looks up views, wires listeners and configures the WebView once per activity. It touches
     * only preferences and views because manga may still be null, and it ends by loading the blank
     * page whose finished event skipFirstLoad swallows.
     */
    private void initViews() {
        webView = findViewById(R.id.webView);

        topBar = findViewById(R.id.topBar);
        lockButton = findViewById(R.id.btnLock);
        orientationButton = findViewById(R.id.btnOrientation);
        refreshButton = findViewById(R.id.btnRefresh);
        pageNumberButton = findViewById(R.id.btnPageNumber);
        autoScrollButton = findViewById(R.id.btnAutoScroll);
        gotoTopButton = findViewById(R.id.btnGotoTop);
        titleButton = findViewById(R.id.btnChapter);
        gotoTopButton.setVisibility(View.GONE);
        titleButton.setOnTouchListener(new TouchFeedbackListener());
        titleButton.setOnClickListener(this::onTitleClicked);
        pageCountView = findViewById(R.id.pageCountText);
        pageSeekBar = findViewById(R.id.pageSlider);
        backButton = findViewById(R.id.btnBackToList);
        progressBar = findViewById(R.id.progressBar);
        rangeSlider = findViewById(R.id.rsv_range_slider);
        // The stored speed is an index from 0. scrollStep is one more than it, and the slider is
        // set back to the index.
        scrollStep = AppHelper.getInstance().getAutoSpeed(this)+1;
        rangeSlider.setInitialIndex(scrollStep-1);
        rangeSlider.setOnSlideListener(this::onSliderChanged);

        // The back arrow is tinted with the theme's colorControlNormal so it follows the current
        // theme.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back);
        Resources.Theme theme = getTheme();

        TypedValue colorForeground = new TypedValue();
        theme.resolveAttribute(R.attr.colorControlNormal, colorForeground, true);
        upArrow.setColorFilter(colorForeground.data, PorterDuff.Mode.SRC_IN);
        backButton.setImageDrawable(upArrow);
        backButton.setOnTouchListener(new TouchFeedbackListener());
        backButton.setOnClickListener(this::onBackClicked);

        TypedValue thumbTextColor = new TypedValue();
        TypedValue thumbColor = new TypedValue();
        theme.resolveAttribute(R.attr.colorAccent, thumbColor, true);
        theme.resolveAttribute(R.attr.colorSecondary, thumbTextColor, true);

        // The accent color fills the seek bar thumb and colorSecondary colors the number drawn on
        // it.
        final int primaryColor = thumbColor.data;
        final int secondaryColor = thumbTextColor.data;
        // While ads are shown, the seek bar gets a margin of 10 through
        // AppHelper.setSeekBarMargin.
        if(!AdManager.adsRemoved) AppHelper.setSeekBarMargin(this, pageSeekBar, 10);
        pageSeekBar.setVisibility(View.INVISIBLE);
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String counter = String.valueOf(progress);
                Drawable thumb = TextDrawableFactory.builder().beginConfig()
                        .textColor(secondaryColor)
                        .fontSize(50)
                        .width(50)
                        .endConfig()
                        .buildRoundRect(counter, primaryColor, 50);
                seekBar.setThumb(thumb);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // On release the page script scrolls element img-N into view. Progress 0 maps to
                // img-1 because the ids start at 1. Example: releasing at 7 scrolls to img-7.
                String link = "javascript:document.getElementById('img-" + ((progress==0) ? 1 : progress) + "').scrollIntoView();";
                webView.loadUrl(link);
            }
        });

        // Locked means the stored orientation is sensor portrait or sensor landscape; any other
        // value shows the unlocked icon.
        if (AppHelper.getInstance().getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            lockButton.setImageResource(R.drawable.ic_lock);
        } else if (AppHelper.getInstance().getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            lockButton.setImageResource(R.drawable.ic_lock);
        } else {
            lockButton.setImageResource(R.drawable.ic_unlock);
        }

        // The button shows pause when the auto-scroll preference is on, but the loop itself starts
        // in onPageFinished.
        if(AppHelper.getInstance().isAutoScroll(this)) {
            autoScrollButton.setImageResource(R.drawable.ic_pause);
            rangeSlider.setVisibility(View.VISIBLE);
        } else {
            autoScrollButton.setImageResource(R.drawable.ic_play);
            rangeSlider.setVisibility(View.INVISIBLE);
        }

        // The button's alpha shows the page-number setting: 0.8 on, 0.3 off.
        if(AppHelper.getInstance().isPageNumberEnabled(this)) {
            pageNumberButton.setAlpha(0.8f);
        } else {
            pageNumberButton.setAlpha(0.3f);
        }

        // The auto-scroll controls stay hidden in the horizontal modes.
        if(AppHelper.getInstance().getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            rangeSlider.setVisibility(View.INVISIBLE);
        }

        WebSettings webSettings = webView.getSettings();
        // Every generated page needs JavaScript for lazy loading, page tracking and the
        // AndroidFunction callbacks.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        // Mixed content is always allowed, so http resources load under an https base URL.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString(AppHelper.getUserAgentFor(MangaEnglishSource.userAgentType));
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Cache first: cached resources are used even when stale, and the network is used only on
        // a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setBlockNetworkImage(false);

        // Each public @JavascriptInterface method of WebBridge becomes window.AndroidFunction.* in
        // page script. Those calls arrive on a WebView background thread, which is why the bridge
        // posts its UI work with runOnUiThread.
        webView.addJavascriptInterface(new WebBridge(this), "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finish after creation is the blank page from initViews. It is skipped
                // so that restore and auto-scroll start only once a chapter page has loaded.
                if(!skipFirstLoad) {
                    skipFirstLoad = true;
                    return;
                }

                if (AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                    if (AppHelper.getInstance().isAutoScroll(getApplicationContext())) {
                        try {
                            // Removing first keeps a second loop from starting when pages finish
                            // loading more than once.
                            handler.removeCallbacks(autoScrollTask);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        handler.postDelayed(autoScrollTask, 100);
                    }
                }

                // A new page has loaded, so the last restore offset is forgotten and restoreTask
                // starts a fresh attempt after 500 ms.
                restoredX = -1;
                if(webView!=null) webView.postDelayed(restoreTask, 500);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The newer request form hands off to the string form, so both follow the same
                // rule.
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    String link = manga.chapterList.get(chapterIndex).link;
                    int host = MangaEnglishSource.getSiteId(link);
                    // Only for chapters whose link maps to site id 9, on SDKs at or above
                    // MangaEnglishSource.sdkThreshold, with AppHelper.useIntercept set, and for
                    // URLs starting with http other than the loading image. Such a request is
                    // fetched through HtmlSource with this activity's OkHttp client and handed
                    // back labeled as UTF-8 text/html.
                    if (host == 9 && Build.VERSION.SDK_INT >= MangaEnglishSource.sdkThreshold && AppHelper.useIntercept && url.startsWith("http") && !url.endsWith("loading2.gif")) {
                        HtmlSource source = new HtmlSource(url, link);
                        return new WebResourceResponse("text/html","UTF-8", source.openStreamWithClient(httpClient));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return super.shouldInterceptRequest(view, url);
            }
        });

        loadBlankPage();
    }

    /**
     * A near-empty page with the shared styles and a tap handler, loaded with an empty base URL.
     * It is used at start and between chapters so the old images vanish at once, and taps on it
     * still reach showToolbar.
     */
    private void loadBlankPage() {
        String webContent = "<html><head>\n";
        webContent += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        webContent += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://mirror.example/lozad.min.js><\\/script>')\"></script>\n";
        webContent += "<style>\n";
        webContent += " .image {\n";
        webContent += "    position: relative;\n";
        webContent += " }\n";
        webContent += " h6 {\n";
        webContent += "    position: absolute;\n";
        webContent += "    bottom: -15px;\n";
        webContent += "    right: 5px;\n";
        webContent += "    padding: 3px;\n";
        webContent += "    background-color:#F5DEB3;\n";
        webContent += "    color:#8B5F65;\n";
        webContent += " }\n";
        webContent += " body {\n";
        webContent += "    background-color:transparent;\n";
        webContent += "    margin: 0;\n";
        webContent += "    padding: 0;\n";
        webContent += "    width: 100%;\n";
        webContent += "    height: 100%;\n";
        webContent += " }\n";
        webContent += "</style>\n";
        webContent += "<script type=\"text/javascript\">\n";
        webContent += "    function showTool() {\n";
        webContent += "        window.AndroidFunction.showToolbar();\n";
        webContent += "    }\n";
        webContent += "</script>\n";
        webContent += "</head>\n";
        webContent += "<body onClick=\"showTool()\">\n";
        webContent += "<br><br><br></body></html>";
        webView.loadDataWithBaseURL("", webContent, "text/html", "UTF-8", "");
    }

    /**
     * Builds the vertical reader: an optional previous-chapter button, one div per page holding an
     * image with id img-N and a page label, an optional next-chapter button, and then lozad lazy
     * loading. While the page scrolls, its script reports the first visible page to
     * setProgressPage.
     */
    private void loadTopToBottomPages() {
        String webContent = "<html><head>\n";
        webContent += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        webContent += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://mirror.example/lozad.min.js><\\/script>')\"></script>\n";
        webContent += "<style>\n";
        webContent += " .image {\n";
        webContent += "    position: relative;\n";
        webContent += " }\n";
        webContent += " h6 {\n";
        webContent += "    position: absolute;\n";
        webContent += "    bottom: -15px;\n";
        webContent += "    right: 5px;\n";
        webContent += "    padding: 3px;\n";
        webContent += "    background-color:#F5DEB3;\n";
        webContent += "    color:#8B5F65;\n";
        webContent += " }\n";
        webContent += " body {\n";
        webContent += "    background-color:transparent;\n";
        webContent += "    margin: 0;\n";
        webContent += "    padding: 0;\n";
        webContent += " }\n";
        webContent += " img {\n";
        webContent += "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n";
        webContent += "    background-size: contain;\n";
        webContent += "    min-width: 200px;\n";
        webContent += "    min-height: 150px;\n";
        webContent += "    display: block;\n";
        webContent += "    width: 100%;\n";
        webContent += "    margin-bottom: 1px;\n";
        webContent += "    border: none;\n";
        webContent += " }\n";
        webContent += " button {\n";
        webContent += "    background-color: #808080;\n";
        webContent += "    display: block;\n";
        webContent += "    width: 100%;\n";
        webContent += "    min-height: 8%;\n";
        webContent += "    border: none;\n";
        webContent += "    border-radius: 4px;\n";
        webContent += "    font-size:26sp;\n";
        webContent += "    color: #FFFFFF;\n";
        webContent += " }\n";
        webContent += "</style>\n";
        webContent += "<script type=\"text/javascript\">\n";
        webContent += " var timer = null;\n";
        webContent += " var interval = null;\n";
        webContent += "    function previousChap() {\n";
        webContent += "        window.AndroidFunction.previousChapter();\n";
        webContent += "    }\n";
        webContent += "    function nextChap() {\n";
        webContent += "        window.AndroidFunction.nextChapter();\n";
        webContent += "    }\n";
        webContent += "    function showTool() {\n";
        webContent += "        window.AndroidFunction.showToolbar();\n";
        webContent += "    }\n";
        webContent += "    function showBottom() {\n";
        webContent += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        webContent += "    }\n";
        webContent += "    function touchstart() {\n";
        webContent += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        webContent += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        // Holding a finger still for 500 ms starts a script scroll of 1 px every 10 ms. Lifting,
        // moving or a cancelled touch all run touchend, so a drag stops the hold scroll or keeps
        // it from starting.
        webContent += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        webContent += "    }\n";
        webContent += "    function touchend() {\n";
        webContent += "        if (timer != null) {\n";
        webContent += "            clearTimeout(timer); timer = null;\n";
        webContent += "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        webContent += "        }\n";
        webContent += "    }\n";
        webContent += "    function isElementInViewport (el) {\n";
        webContent += "        var rect = el.getBoundingClientRect();\n";
        webContent += "        return (\n";
        // An element counts as current when its bottom is below the top fifth of the window and
        // its right edge is past the left fifth. Example: window height 1000, page 2's bottom at
        // 150 and page 3's at 250, so scrollPage reports page 3.
        webContent += "            rect.bottom > (window.innerHeight/5) &&\n";
        webContent += "            rect.right > (window.innerWidth/5)\n";
        webContent += "        );\n";
        webContent += "    }\n";
        webContent += "    function scrollPage() {\n";
        webContent += "        var arrNode = document.getElementsByClassName('image');\n";
        webContent += "        for(var i = 0; i < arrNode.length; i++) {\n";
        webContent += "            if (isElementInViewport(arrNode[i])) {\n";
        webContent += "                window.AndroidFunction.setProgressPage(i+1);\n";
        webContent += "                break;\n";
        webContent += "            }\n";
        webContent += "        }\n";
        webContent += "    }\n";
        webContent += " if (window.addEventListener) {\n";
        webContent += "    window.addEventListener('scroll', scrollPage, false);\n";
        webContent += "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        webContent += "    window.addEventListener('load', scrollPage, false);\n";
        webContent += "    window.addEventListener('touchstart', touchstart, false);\n";
        webContent += "    window.addEventListener('touchend', touchend, false);\n";
        webContent += "    window.addEventListener('touchmove', touchend, false);\n";
        webContent += "    window.addEventListener('touchcancel', touchend, false);\n";
        webContent += " } else if (window.attachEvent) {\n";
        webContent += "    window.attachEvent('onScroll', scrollPage, false);\n";
        webContent += "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        webContent += "    window.attachEvent('onLoad', scrollPage, false);\n";
        webContent += "    window.attachEvent('onTouchstart', touchstart, false);\n";
        webContent += "    window.attachEvent('onTouchend', touchend, false);\n";
        webContent += "    window.attachEvent('onTouchmove', touchend, false);\n";
        webContent += "    window.attachEvent('onTouchcancel', touchend, false);\n";
        webContent += " }\n";
        webContent += "</script>\n";
        webContent += "</head>\n";
        webContent += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // A previous chapter is a higher index, so the button appears only below the last index.
        if (chapterIndex < (manga.chapterList.size()-1)) {
            webContent += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }

        int counter = 0;
        // Each image found on disk by findLocalFile, using the page name under the storage root,
        // loads at once through src. Otherwise the escaped web link goes into data-src for lozad
        // to load near the viewport.
        for(MangaInfo.ImageInfo page : pages) {
            counter++;
            String link = AppHelper.escapeUrlChars(page.link);
            String totalPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
            if(totalPath != null) {
                link = "file:///" + totalPath;
            } else if(MangaEnglishSource.getSiteId(manga.link) == 1 && Build.VERSION.SDK_INT < MangaEnglishSource.sdkThreshold) {
                link = String.format(AppHelper.IMAGE_PROXY_URL, AppHelper.urlEncodeSpaces(link), AppHelper.urlEncodeSpaces(manga.chapterList.get(chapterIndex).link));
            }

            webContent += "<div class='image'>\n";
            if(totalPath != null) {
                // onload drops the 150px minimum height, so a loaded image shows at its own size
                // while an unloaded one keeps room for the loading gif.
                webContent += "<img onload=\"this.style.minHeight='0px'\" id='img-" + counter + "' src=\"" + TextUtils.htmlEncode(link) + "\">\n";
            } else {
                webContent += "<img onload=\"this.style.minHeight='0px'\" id='img-" + counter + "' class='lozad' data-src=\"" + TextUtils.htmlEncode(link) + "\">\n";
            }
            if(AppHelper.getInstance().isPageNumberEnabled(this)) {
                // Page labels have at least two digits: 7 becomes '07' and 12 stays '12'. Hidden
                // labels are still written, so pageNumber can show them without a reload.
                webContent += "<h6 class='pageNumber'>" + (counter>9 ? counter : "0"+counter) + "</h6>\n";
            } else {
                webContent += "<h6 class='pageNumber' style='display:none'>" + (counter>9 ? counter : "0"+counter) + "</h6>\n";
            }
            webContent += "</div>\n";
        }
        if(chapterIndex>0) {
            webContent += "<button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }
        webContent += "<script type=\"text/javascript\">\n";
        // Only a chapter with no saved position is forced to the top after 100 ms; otherwise
        // restoreTask moves to the saved offset.
        if(manga.chapterList.get(chapterIndex).posX == 0 && manga.chapterList.get(chapterIndex).posY == 0) {
            webContent += " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n";
        }
        webContent += "</script>\n";
        webContent += "<script>\n";
        // lozad loads each .lozad image once it comes within the root margin, which extends the
        // viewport 500px at the bottom and 500px on the left.
        webContent += "const observer = lozad('.lozad', {\n";
        webContent += "    rootMargin: '0px 0px 500px 500px'\n";
        webContent += "});\n";
        webContent += "observer.observe();\n";
        webContent += "</script>\n";
        // The bottom spacer is taller on large screens: 90px against 50px.
        if(AppHelper.isLargeScreen(this)) {
            webContent += "<div style='display:block;height:90px'></div><br><br><br></body></html>";
        } else {
            webContent += "<div style='display:block;height:50px'></div><br><br><br></body></html>";
        }
        Boolean isHttps = manga.link.contains("https://");
        manga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(manga.chapterList.get(chapterIndex).link, isHttps);
        webContent = AppHelper.toggleHttps(webContent, isHttps);
        webView.loadDataWithBaseURL(manga.chapterList.get(chapterIndex).link, webContent, "text/html", "UTF-8", "");
    }

    /**
     * Horizontal reader: one table row with a cell per page in reading order, an optional
     * previous-chapter button first and an optional next-chapter button last. The first time any
     * horizontal mode renders, the help overlay is shown and the GUIDE flag is saved.
     */
    private void loadLeftToRightPages() {
        SharedPreferences prefs = getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
        if(!prefs.getBoolean("GUIDE", false)) {
            showGuide();
            prefs.edit().putBoolean("GUIDE", true).apply();
        }

        String webContent = "<html><head>\n";
        webContent += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        webContent += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://mirror.example/lozad.min.js><\\/script>')\"></script>\n";
        webContent += "<style>\n";
        webContent += " .image {\n";
        webContent += "    position: relative;\n";
        webContent += "    width: 100vw;\n";
        webContent += " }\n";
        webContent += " h6 {\n";
        webContent += "    position: absolute;\n";
        webContent += "    bottom: -15px;\n";
        webContent += "    right: 5px;\n";
        webContent += "    padding: 3px;\n";
        webContent += "    background-color:#F5DEB3;\n";
        webContent += "    color:#8B5F65;\n";
        webContent += " }\n";
        webContent += " body {\n";
        webContent += "    background-color:transparent;\n";
        webContent += "    margin: 0;\n";
        webContent += "    padding: 0;\n";
        webContent += " }\n";
        webContent += " table {\n";
        webContent += "    border: none;\n";
        webContent += "    margin: 0;\n";
        webContent += "    padding: 0;\n";
        webContent += " }\n";
        webContent += " td {\n";
        webContent += "    valign: middle;\n";
        webContent += "    white-space: nowrap;\n";
        webContent += "    height: 100vh;\n";
        webContent += " }\n";
        webContent += " img {\n";
        webContent += "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n";
        webContent += "    background-size: contain;\n";
        webContent += "    min-width: 200px;\n";
        webContent += "    min-height: 150px;\n";
        webContent += "    margin-right: 5px;\n";
        webContent += "    border: none;\n";
        webContent += "    max-width: 100vw;\n";
        webContent += "    max-height: 100vh;\n";
        webContent += " }\n";
        webContent += " button {\n";
        webContent += "    background-color: #808080;\n";
        webContent += "    height: 100%;\n";
        webContent += "    width: 100%;\n";
        webContent += "    border: none;\n";
        webContent += "    border-radius: 4px;\n";
        webContent += "    font-size:26sp;\n";
        webContent += "    color: #FFFFFF;\n";
        webContent += " }\n";
        webContent += "</style>\n";
        webContent += "<script type=\"text/javascript\">\n";
        webContent += "    function previousChap() {\n";
        webContent += "        window.AndroidFunction.previousChapter();\n";
        webContent += "    }\n";
        webContent += "    function nextChap() {\n";
        webContent += "        window.AndroidFunction.nextChapter();\n";
        webContent += "    }\n";
        webContent += "    function showTool() {\n";
        // A tap in the right third jumps to the first cell starting more than 10px past the
        // current scroll, and a tap in the left third goes back one or two cells. A tap in the
        // middle third, or one with no cell ahead, reaches showToolbar. Example: width 900, a tap
        // at x 700 turns the page and a tap at x 450 toggles the controls.
        webContent += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        webContent += "        var imgs = document.getElementsByTagName('td');\n";
        webContent += "        for (var i = 0; i < imgs.length; i++) {\n";
        webContent += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        webContent += "                if (event.clientX > width*2/3) {\n";
        webContent += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        webContent += "                    return;\n";
        webContent += "                } else if (event.clientX < width/3) {\n";
        webContent += "                    if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        webContent += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        webContent += "                    } else {\n";
        webContent += "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        webContent += "                    }\n";
        webContent += "                    return;\n";
        webContent += "                }\n";
        webContent += "            }\n";
        webContent += "        }\n";
        webContent += "        window.AndroidFunction.showToolbar();\n";
        webContent += "    }\n";
        webContent += "    function showBottom() {\n";
        webContent += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        webContent += "    }\n";
        webContent += "    function isElementInViewport (el) {\n";
        webContent += "        var rect = el.getBoundingClientRect();\n";
        webContent += "        return (\n";
        webContent += "            rect.bottom > (window.innerHeight/5) &&\n";
        webContent += "            rect.right > (window.innerWidth/5)\n";
        webContent += "        );\n";
        webContent += "    }\n";
        webContent += "    function scrollPage() {\n";
        webContent += "        var arrNode = document.getElementsByClassName('image');\n";
        webContent += "        for(var i = 0; i < arrNode.length; i++) {\n";
        webContent += "            if (isElementInViewport(arrNode[i])) {\n";
        webContent += "                window.AndroidFunction.setProgressPage(i+1);\n";
        webContent += "                break;\n";
        webContent += "            }\n";
        webContent += "        }\n";
        webContent += "    }\n";
        webContent += " if (window.addEventListener) {\n";
        webContent += "    window.addEventListener('scroll', scrollPage, false);\n";
        webContent += "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        webContent += "    window.addEventListener('load', scrollPage, false);\n";
        webContent += " } else if (window.attachEvent) {\n";
        webContent += "    window.attachEvent('onScroll', scrollPage, false);\n";
        webContent += "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        webContent += "    window.attachEvent('onLoad', scrollPage, false);\n";
        webContent += " }\n";
        webContent += "</script>\n";
        webContent += "</head>\n";
        webContent += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        webContent += "<table><tr>\n";
        if (chapterIndex < (manga.chapterList.size()-1)) {
            webContent += "<td style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }

        int counter = 0;
        for(MangaInfo.ImageInfo page : pages) {
            counter++;
            String link = AppHelper.escapeUrlChars(page.link);
            String totalPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
            if(totalPath != null) {
                link = "file:///" + totalPath;
            } else if(MangaEnglishSource.getSiteId(manga.link) == 1 && Build.VERSION.SDK_INT < MangaEnglishSource.sdkThreshold) {
                link = String.format(AppHelper.IMAGE_PROXY_URL, AppHelper.urlEncodeSpaces(link), AppHelper.urlEncodeSpaces(manga.chapterList.get(chapterIndex).link));
            }

            webContent += "<td>\n";
            webContent += "<div class='image'>\n";
            if(totalPath != null) {
                webContent += "<img onload=\"this.style.minHeight='0px'\" id='img-" + counter + "' src=\"" + TextUtils.htmlEncode(link) + "\">\n";
            } else {
                webContent += "<img onload=\"this.style.minHeight='0px'\" id='img-" + counter + "' class='lozad' data-src=\"" + TextUtils.htmlEncode(link) + "\">\n";
            }
            if(AppHelper.getInstance().isPageNumberEnabled(this)) {
                webContent += "<h6 class='pageNumber'>" + (counter>9 ? counter : "0"+counter) + "</h6>\n";
            } else {
                webContent += "<h6 class='pageNumber' style='display:none'>" + (counter>9 ? counter : "0"+counter) + "</h6>\n";
            }
            webContent += "</div>\n";
            webContent += "</td>\n";
        }
        if(chapterIndex>0) {
            webContent += "<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        webContent += "</tr></table>\n";
        webContent += "<script type=\"text/javascript\">\n";
        if(manga.chapterList.get(chapterIndex).posX == 0 && manga.chapterList.get(chapterIndex).posY == 0) {
            webContent += " setTimeout(function () { window.scrollTo(0, 0); }, 100);\n";
        }
        webContent += "</script>\n";
        webContent += "<script>\n";
        webContent += "const observer = lozad('.lozad', {\n";
        webContent += "    rootMargin: '0px 0px 500px 500px'\n";
        webContent += "});\n";
        webContent += "observer.observe();\n";
        webContent += "</script>\n";
        webContent += "<br><br><br></body></html>";
        // Same scheme switch and base URL as the vertical reader.
        Boolean isHttps = manga.link.contains("https://");
        manga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(manga.chapterList.get(chapterIndex).link, isHttps);
        webContent = AppHelper.toggleHttps(webContent, isHttps);
        webView.loadDataWithBaseURL(manga.chapterList.get(chapterIndex).link, webContent, "text/html", "UTF-8", "");
    }

    /**
     * Mirror of the left-to-right page. Cells are written last page first, the first cell holds
     * the next-chapter button and the last holds the previous-chapter button, and a chapter with
     * no saved position starts scrolled to the far right, where page 1 sits.
     */
    private void loadRightToLeftPages() {
        SharedPreferences prefs = getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
        if(!prefs.getBoolean("GUIDE", false)) {
            showGuide();
            prefs.edit().putBoolean("GUIDE", true).apply();
        }

        String webContent = "<html><head>\n";
        webContent += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        webContent += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/lozad/dist/lozad.min.js\" onerror=\"document.write('<script type=text/javascript src=https://mirror.example/lozad.min.js><\\/script>')\"></script>\n";
        webContent += "<style>\n";
        webContent += " .image {\n";
        webContent += "    position: relative;\n";
        webContent += "    width: 100vw;\n";
        webContent += " }\n";
        webContent += " h6 {\n";
        webContent += "    position: absolute;\n";
        webContent += "    bottom: -15px;\n";
        webContent += "    right: 5px;\n";
        webContent += "    padding: 3px;\n";
        webContent += "    background-color:#F5DEB3;\n";
        webContent += "    color:#8B5F65;\n";
        webContent += " }\n";
        webContent += " body {\n";
        webContent += "    background-color:transparent;\n";
        webContent += "    margin: 0;\n";
        webContent += "    padding: 0;\n";
        webContent += " }\n";
        webContent += " table {\n";
        webContent += "    border: none;\n";
        webContent += "    margin: 0;\n";
        webContent += "    padding: 0;\n";
        webContent += " }\n";
        webContent += " td {\n";
        webContent += "    valign: middle;\n";
        webContent += "    white-space: nowrap;\n";
        webContent += "    height: 100vh;\n";
        webContent += " }\n";
        webContent += " img {\n";
        webContent += "    background: url(file:///android_asset/loading2.gif) no-repeat center center transparent;\n";
        webContent += "    background-size: contain;\n";
        webContent += "    min-width: 200px;\n";
        webContent += "    min-height: 150px;\n";
        webContent += "    margin-right: 5px;\n";
        webContent += "    border: none;\n";
        webContent += "    max-width: 100vw;\n";
        webContent += "    max-height: 100vh;\n";
        webContent += " }\n";
        webContent += " button {\n";
        webContent += "    background-color: #808080;\n";
        webContent += "    height: 100%;\n";
        webContent += "    width: 100%;\n";
        webContent += "    border: none;\n";
        webContent += "    border-radius: 4px;\n";
        webContent += "    font-size:26sp;\n";
        webContent += "    color: #FFFFFF;\n";
        webContent += " }\n";
        webContent += "</style>\n";
        webContent += "<script type=\"text/javascript\">\n";
        webContent += "    function previousChap() {\n";
        webContent += "        window.AndroidFunction.previousChapter();\n";
        webContent += "    }\n";
        webContent += "    function nextChap() {\n";
        webContent += "        window.AndroidFunction.nextChapter();\n";
        webContent += "    }\n";
        webContent += "    function showTool() {\n";
        webContent += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        webContent += "        var imgs = document.getElementsByTagName('td');\n";
        webContent += "        for (var i = 0; i < imgs.length; i++) {\n";
        webContent += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        webContent += "                if (event.clientX > width*2/3) {\n";
        webContent += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        webContent += "                    return;\n";
        webContent += "                } else if (event.clientX < width/3) {\n";
        webContent += "                    if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        webContent += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        webContent += "                    } else {\n";
        webContent += "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        webContent += "                    }\n";
        webContent += "                    return;\n";
        webContent += "                }\n";
        webContent += "            }\n";
        webContent += "        }\n";
        webContent += "        window.AndroidFunction.showToolbar();\n";
        webContent += "    }\n";
        webContent += "    function isElementInViewport (el) {\n";
        webContent += "        var rect = el.getBoundingClientRect();\n";
        webContent += "        return (\n";
        webContent += "            rect.bottom > (window.innerHeight/5) &&\n";
        webContent += "            rect.right > (window.innerWidth/5)\n";
        webContent += "        );\n";
        webContent += "    }\n";
        webContent += "    function scrollPage() {\n";
        webContent += "        var arrNode = document.getElementsByClassName('image');\n";
        webContent += "        for(var i = 0; i < arrNode.length; i++) {\n";
        webContent += "            if (isElementInViewport(arrNode[i])) {\n";
        // Cells run in reverse, so the i-th image from the left is page length minus i. Example:
        // with 20 pages, the leftmost visible image at i=0 is page 20.
        webContent += "                window.AndroidFunction.setProgressPage(arrNode.length-i);\n";
        webContent += "                break;\n";
        webContent += "            }\n";
        webContent += "        }\n";
        webContent += "    }\n";
        webContent += " if (window.addEventListener) {\n";
        webContent += "    window.addEventListener('scroll', scrollPage, false);\n";
        webContent += "    window.addEventListener('DOMContentLoaded', scrollPage, false);\n";
        webContent += "    window.addEventListener('load', scrollPage, false);\n";
        webContent += " } else if (window.attachEvent) {\n";
        webContent += "    window.attachEvent('onScroll', scrollPage, false);\n";
        webContent += "    window.attachEvent('onDOMContentLoaded', scrollPage, false);\n";
        webContent += "    window.attachEvent('onLoad', scrollPage, false);\n";
        webContent += " }\n";
        webContent += "</script>\n";
        webContent += "</head>\n";
        webContent += "<body onClick=\"showTool()\">\n";
        webContent += "<table><tr>\n";
        if (chapterIndex > 0) {
            webContent += "<td style='width:8vw'><button type=\"button\" onClick=\"nextChap()\">&#8678;</button></td>\n";
        }

        // Pages are laid out in reverse order for right-to-left reading
        for (int i = pages.size()-1 ; i >= 0 ;i--) {
            MangaInfo.ImageInfo page = pages.get(i);
            // counter is the real page number, so the ids stay img-1 to img-N as in the other
            // modes and the seek bar's scrollIntoView finds the right page.
            int counter = i + 1;
            String link = AppHelper.escapeUrlChars(page.link);
            String totalPath = AppHelper.findLocalFile(page.name, AppHelper.storageRootPath);
            if(totalPath != null) {
                link = "file:///" + totalPath;
            } else if(MangaEnglishSource.getSiteId(manga.link) == 1 && Build.VERSION.SDK_INT < MangaEnglishSource.sdkThreshold) {
                link = String.format(AppHelper.IMAGE_PROXY_URL, AppHelper.urlEncodeSpaces(link), AppHelper.urlEncodeSpaces(manga.chapterList.get(chapterIndex).link));
            }

            webContent += "<td>\n";
            webContent += "<div class='image'>\n";
            if(totalPath != null) {
                webContent += "<img onload=\"this.style.minHeight='0px'\" id='img-" + counter + "' src=\"" + TextUtils.htmlEncode(link) + "\">\n";
            } else {
                webContent += "<img onload=\"this.style.minHeight='0px'\" id='img-" + counter + "' class='lozad' data-src=\"" + TextUtils.htmlEncode(link) + "\">\n";
            }
            if(AppHelper.getInstance().isPageNumberEnabled(this)) {
                webContent += "<h6 class='pageNumber'>" + (counter>9 ? counter : "0"+counter) + "</h6>\n";
            } else {
                webContent += "<h6 class='pageNumber' style='display:none'>" + (counter>9 ? counter : "0"+counter) + "</h6>\n";
            }
            webContent += "</div>\n";
            webContent += "</td>\n";
        }
        if (chapterIndex < (manga.chapterList.size()-1)) {
            webContent += "<td style='width:8vw'><button id='bottomChap' type=\"button\" onClick=\"previousChap()\">&#8680;</button></td>\n";
        }
        webContent += "</tr></table>\n";
        webContent += "<script type=\"text/javascript\">\n";
        if(manga.chapterList.get(chapterIndex).posX == 0 && manga.chapterList.get(chapterIndex).posY == 0) {
            // Starts at the right end, where page 1 is placed.
            webContent += " setTimeout(function () { window.scrollTo(document.body.scrollWidth, 0); }, 100);\n";
        }
        webContent += "</script>\n";
        webContent += "<script>\n";
        webContent += "const observer = lozad('.lozad', {\n";
        webContent += "    rootMargin: '0px 0px 500px 500px'\n";
        webContent += "});\n";
        webContent += "observer.observe();\n";
        webContent += "</script>\n";
        webContent += "<br><br><br></body></html>";
        Boolean isHttps = manga.link.contains("https://");
        manga.chapterList.get(chapterIndex).link = AppHelper.toggleHttps(manga.chapterList.get(chapterIndex).link, isHttps);
        webContent = AppHelper.toggleHttps(webContent, isHttps);
        webView.loadDataWithBaseURL(manga.chapterList.get(chapterIndex).link, webContent, "text/html", "UTF-8", "");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void showGuide() {
        findViewById(R.id.helpLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View so it can act as a click handler.
     */
    public void hideGuide(View v) {
        findViewById(R.id.helpLayout).setVisibility(View.GONE);
    }

    public void hideSystemBars() {
        try {
            // Immersive fullscreen: status and navigation bars hidden
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            // With the bars hidden, the banner and its close button go back to translation 0;
            // showSystemBars lifts them by the navigation bar height.
            if (findViewById(R.id.bannerAd) != null) {
                ObjectAnimator.ofFloat(findViewById(R.id.bannerAd), "translationY", new float[]{0.0f}).setDuration(500).start();
                ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", new float[]{0.0f}).setDuration(500).start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void showSystemBars() {
        try {
            // Stable fullscreen layout with the system bars shown
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (findViewById(R.id.bannerAd) != null) {
                // Lifted by the navigation bar size so they sit above the bar, which is drawn over
                // the layout.
                ObjectAnimator.ofFloat(findViewById(R.id.bannerAd), "translationY", new float[]{-AppHelper.getNavigationBarSize(this)}).setDuration(500).start();
                ObjectAnimator.ofFloat(findViewById(R.id.btnClose), "translationY", new float[]{-AppHelper.getNavigationBarSize(this)}).setDuration(500).start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the top bar up by its height plus the status bar, the seek bar down by the gap from
     * its top to the WebView's bottom, and each side control right by its own width, over 500 ms.
     * toolbarVisible turns false only if every animation starts without error.
     */
    private void hideControls() {
        hideSystemBars();
        try {
            // Example: a top bar of 120 px and a status bar of 60 px give translationY -180.
            ObjectAnimator.ofFloat(topBar, "translationY", new float[]{-topBar.getHeight() - AppHelper.getStatusBarSize(this)}).setDuration(500).start();
            ObjectAnimator.ofFloat(pageSeekBar, "translationY", new float[]{webView.getHeight() - pageSeekBar.getY()}).setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", new float[]{lockButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(orientationButton, "translationX", new float[]{orientationButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(refreshButton, "translationX", new float[]{refreshButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(pageNumberButton, "translationX", new float[]{pageNumberButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(autoScrollButton, "translationX", new float[]{autoScrollButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(gotoTopButton, "translationX", new float[]{gotoTopButton.getWidth()}).setDuration(500).start();
            ObjectAnimator.ofFloat(rangeSlider, "translationX", new float[]{rangeSlider.getWidth()}).setDuration(500).start();

            toolbarVisible = false;

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses hideControls. The top bar rests at the status bar height rather than 0, because the
     * window is laid out under the status bar.
     */
    private void showControls() {
        showSystemBars();
        try {
            ObjectAnimator.ofFloat(topBar, "translationY", new float[]{0f + AppHelper.getStatusBarSize(this)}).setDuration(500).start();
            ObjectAnimator.ofFloat(pageSeekBar, "translationY", new float[]{0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", new float[]{0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(orientationButton, "translationX", new float[]{0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(refreshButton, "translationX", new float[]{0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(pageNumberButton, "translationX", new float[]{0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(autoScrollButton, "translationX", new float[]{0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(gotoTopButton, "translationX", new float[]{0f}).setDuration(500).start();
            ObjectAnimator.ofFloat(rangeSlider, "translationX", new float[]{0f}).setDuration(500).start();
            toolbarVisible = true;

            // Also refreshes the go-to button's icon and tag for the current scroll, using the
            // same half-content rule as onOrientationSelected.
            if(AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                if(webView.getScrollY()>0 && webView.getScrollY()>(webView.getContentHeight()/2)) {
                    gotoTopButton.setImageResource(R.drawable.ic_intro);
                    gotoTopButton.setTag(0);
                } else {
                    gotoTopButton.setImageResource(R.drawable.ic_up);
                    gotoTopButton.setTag(1);
                }
            } else {
                if(AppHelper.getInstance().getReadMode(getApplicationContext()) == 1) {
                    if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                        gotoTopButton.setImageResource(R.drawable.ic_right);
                        gotoTopButton.setTag(0);
                    } else {
                        gotoTopButton.setImageResource(R.drawable.ic_left);
                        gotoTopButton.setTag(1);
                    }
                } else {
                    if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                        gotoTopButton.setImageResource(R.drawable.ic_left);
                        gotoTopButton.setTag(0);
                    } else {
                        gotoTopButton.setImageResource(R.drawable.ic_right);
                        gotoTopButton.setTag(1);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles between a locked and a free orientation. When not locked, it locks to the sensor
     * variant of the current orientation; held in portrait, for example, that is SENSOR_PORTRAIT,
     * which still allows upside-down portrait. When locked, it returns to
     * SCREEN_ORIENTATION_SENSOR.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (AppHelper.getInstance().getScreenOrientation(this) != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && AppHelper.getInstance().getScreenOrientation(this) != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            lockButton.setImageResource(R.drawable.ic_lock);
            Toast.makeText(this, AppHelper.getStringRes(R.string.screen_auto), Toast.LENGTH_SHORT).show();
        } else {
            lockButton.setImageResource(R.drawable.ic_unlock);
            AppHelper.getInstance().setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            Toast.makeText(this, AppHelper.getStringRes(R.string.screen_unlock), Toast.LENGTH_SHORT).show();
        }
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Restarts the hide countdown, so the controls stay up after the press.
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, hideDelay);
    }

    /**
     * Re-renders with the pages already in memory; it does not fetch the image list again.
     */
    public void refreshData(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        Toast.makeText(this, AppHelper.getStringRes(R.string.refresh_data), Toast.LENGTH_SHORT).show();
        renderPages();
    }

    /**
     * Flips the page-number setting and applies it in the live page by script instead of
     * re-rendering, so the scroll position is kept. Example: when enabled, every .pageNumber
     * element gets display 'none'.
     */
    public void pageNumber(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        Boolean isEnabled = AppHelper.getInstance().isPageNumberEnabled(this);
        String display = "'block'";
        if(isEnabled) {
            display = "'none'";
            pageNumberButton.setAlpha(0.3f);
            Toast.makeText(this, AppHelper.getStringRes(R.string.disable_page_number), Toast.LENGTH_SHORT).show();
        } else {
            display = "'block'";
            pageNumberButton.setAlpha(0.8f);
            Toast.makeText(this, AppHelper.getStringRes(R.string.enable_page_number), Toast.LENGTH_SHORT).show();
        }

        // The quoted display value is spliced into the script as it stands.
        String link = "javascript:var arrPageNum = document.getElementsByClassName('pageNumber'); for(var i in arrPageNum){arrPageNum[i].style.display="+display+";}";
        webView.loadUrl(link);

        AppHelper.getInstance().setPageNumber(this, !isEnabled);
    }

    /**
     * Turning off removes the loop. Turning on posts it after 100 ms and restarts the hide
     * countdown so the controls can slide away.
     */
    public void autoAction(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if(AppHelper.getInstance().isAutoScroll(this)) {
            AppHelper.getInstance().setAutoScroll(this, false);
            autoScrollButton.setImageResource(R.drawable.ic_play);
            rangeSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollTask);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Toast.makeText(this, AppHelper.getStringRes(R.string.scroll_off), Toast.LENGTH_SHORT).show();
        } else {
            AppHelper.getInstance().setAutoScroll(this, true);
            autoScrollButton.setImageResource(R.drawable.ic_pause);
            rangeSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollTask, 100);
            handler.removeCallbacks(hideTask);
            handler.postDelayed(hideTask, hideDelay);
            Toast.makeText(this, AppHelper.getStringRes(R.string.scroll_on), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists the three modes in the order onOrientationSelected expects for which: 0 top to bottom,
     * 1 left to right, 2 right to left.
     */
    public void changeMode(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        CharSequence[] items = new CharSequence[]{"Top to Bottom", "Left to Right", "Right to Left"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change screen orientation");
        builder.setItems(items, (dialog, which) -> onOrientationSelected(dialog, which));
        builder.show();
    }

    /**
     * Shows the banner and its close button only if the layout contains the banner; chapter
     * changes call it with null.
     */
    public void showAdView(View view) {
        if(findViewById(R.id.bannerAd)!=null) {
            findViewById(R.id.bannerAd).setVisibility(View.VISIBLE);
            findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
        }
    }

    public void hideAdView(View view) {
        if(findViewById(R.id.bannerAd)!=null) {
            findViewById(R.id.bannerAd).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }
    }

    /**
     * In the vertical and left-to-right modes, tag 1 means the press jumps to the end through page
     * script and tag 0 means it animates back to offset 0 over 400 ms; each press flips the tag.
     * In right-to-left mode the roles swap: tag 1 animates to x 0, where the last page sits, and
     * tag 0 jumps to the right end, where page 1 sits.
     */
    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int readMode = AppHelper.getInstance().getReadMode(this);
        // Brings any running fling's scroll values up to date before they are read.
        webView.computeScroll();
        if(readMode==0) {
            // A null tag, set before any icon update, takes the tag 0 path.
            if(gotoTopButton.getTag()!=null && Integer.parseInt(gotoTopButton.getTag().toString())==1) {
                webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                gotoTopButton.setImageResource(R.drawable.ic_intro);
                gotoTopButton.setTag(0);
            } else {
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollY", new int[]{webView.getScrollY(), 0});
                animation.setDuration(400);
                animation.start();
                gotoTopButton.setImageResource(R.drawable.ic_up);
                gotoTopButton.setTag(1);
            }
        } else if(readMode==1) {
            if(gotoTopButton.getTag()!=null && Integer.parseInt(gotoTopButton.getTag().toString())==1) {
                webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                gotoTopButton.setImageResource(R.drawable.ic_right);
                gotoTopButton.setTag(0);
            } else {
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollX", new int[]{webView.getScrollX(), 0});
                animation.setDuration(400);
                animation.start();
                gotoTopButton.setImageResource(R.drawable.ic_left);
                gotoTopButton.setTag(1);
            }
        } else {
            if(gotoTopButton.getTag()!=null && Integer.parseInt(gotoTopButton.getTag().toString())==1) {
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollX", new int[]{webView.getScrollX(), 0});
                animation.setDuration(400);
                animation.start();
                gotoTopButton.setImageResource(R.drawable.ic_left);
                gotoTopButton.setTag(0);
            } else {
                webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                gotoTopButton.setImageResource(R.drawable.ic_right);
                gotoTopButton.setTag(1);
            }
        }
    }

    public class WebBridge {

        /**
         * Used for the chapter-name toasts when moving between chapters.
         */
        private Context context;
        private Handler handler;
        /**
         * True from a first tap until its 200 ms window ends or a second tap arrives; it is read
         * and written only on the UI thread.
         */
        private Boolean toolbarPending = false;
        WebBridge(Context context) {
            handler = new Handler();
            this.context = context;
        }

        /**
         * Fires when no second tap came within 200 ms, so the tap counts as a single tap.
         */
        Runnable hideTask2 = () -> {
            onToolbarTimeout();
        };

        /**
         * Updates the go-to button's icon and tag from the current scroll with the half-content
         * rule. View state is read on the calling thread, and only the icon change is posted to
         * the UI thread.
         */
        @JavascriptInterface
        public void onScroll() {
            if(AppHelper.getInstance().getReadMode(getApplicationContext()) == 0) {
                if(gotoTopButton.getTag()!=null && Integer.parseInt(gotoTopButton.getTag().toString())==1 && webView.getScrollY()>0 && webView.getScrollY()>(webView.getContentHeight()/2)) {
                    runOnUiThread(this::setUpArrowOff);
                } else {
                    runOnUiThread(this::setUpArrowOn);
                }
            } else {
                if(AppHelper.getInstance().getReadMode(getApplicationContext()) == 1) {
                    if(Integer.parseInt(gotoTopButton.getTag().toString())==1 && webView.getScrollX()>0 && webView.getScrollX()>(webView.getContentHeight()/2)) {
                        runOnUiThread(this::setLeftArrowOff);
                    } else {
                        runOnUiThread(this::setLeftArrowOn);
                    }
                } else {
                    if(Integer.parseInt(gotoTopButton.getTag().toString())==1 && webView.getScrollX()>0 && webView.getScrollX()>(webView.getContentHeight()/2)) {
                        runOnUiThread(this::setRightArrowOff);
                    } else {
                        runOnUiThread(this::setRightArrowOn);
                    }
                }
            }
        }

        /**
         * zoomOut returns whether it could zoom out. If it could, five more steps push toward the
         * minimum scale; if the view was already fully out, two zoomIn steps enlarge it. A double
         * tap therefore swaps between fully out and a fixed zoom-in.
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

        private void setUpArrowOff() {
            gotoTopButton.setImageResource(R.drawable.ic_intro);
            gotoTopButton.setTag(0);
        }

        private void setUpArrowOn() {
            gotoTopButton.setImageResource(R.drawable.ic_up);
            gotoTopButton.setTag(1);
        }

        private void setLeftArrowOff() {
            gotoTopButton.setImageResource(R.drawable.ic_right);
            gotoTopButton.setTag(0);
        }

        private void setLeftArrowOn() {
            gotoTopButton.setImageResource(R.drawable.ic_left);
            gotoTopButton.setTag(1);
        }

        private void setRightArrowOff() {
            gotoTopButton.setImageResource(R.drawable.ic_left);
            gotoTopButton.setTag(0);
        }

        private void setRightArrowOn() {
            gotoTopButton.setImageResource(R.drawable.ic_right);
            gotoTopButton.setTag(1);
        }

        /**
         * Sets the bar only when the page differs. setProgress fires onProgressChanged, which
         * redraws the thumb.
         */
        private void syncSeekBar(int progress) {
            if(pageSeekBar.getProgress()!=progress) {
                pageSeekBar.setProgress(progress);
            }
        }

        private void onToolbarTimeout() {
            toolbarPending = false;
            runOnUiThread(this::toggleControls);
        }

        /**
         * A tap cancels any pending restore so the view stays where the user is. Showing restarts
         * the hide countdown, and hiding cancels it.
         */
        private void toggleControls() {
            webView.removeCallbacks(restoreTask);
            if(!toolbarVisible) {
                showControls();
                Chapter.this.handler.removeCallbacks(hideTask);
                Chapter.this.handler.postDelayed(hideTask, hideDelay);
            } else {
                hideControls();
                Chapter.this.handler.removeCallbacks(hideTask);
            }
        }

        /**
         * Saves the current position as onChapterSelected does, then, if a higher index exists,
         * moves chapterIndex up by one and loads that chapter. At the last index only the save
         * happens.
         */
        private void goPreviousChapter() {
            try {
                MangaInfo m = MangaJsonStore.loadManga(manga.name);
                if(m==null) m = manga;
                pages = m.chapterList.get(chapterIndex).imageList;
                m.chapterList.get(chapterIndex).isRead = true;
                m.chapterList.get(chapterIndex).posX = webView.getScrollX()/webView.getScaleX();
                m.chapterList.get(chapterIndex).posY = webView.getScrollY()/webView.getScaleY();
                manga.chapterList.get(chapterIndex).posX = m.chapterList.get(chapterIndex).posX;
                manga.chapterList.get(chapterIndex).posY = m.chapterList.get(chapterIndex).posY;
                MangaJsonStore.saveManga(m);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (chapterIndex < (manga.chapterList.size()-1)) {
                try {
                    chapterIndex++;
                    loadBlankPage();
                    Toast.makeText(context, manga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                    loadChapter();
                    webView.scrollTo(0, 0);
                    showAdView(null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The same save, then a move to index minus one; at index 0 nothing loads. This path also
         * counts a navigation for the ad logic.
         */
        private void goNextChapter() {
            try {
                MangaInfo m = MangaJsonStore.loadManga(manga.name);
                if(m==null) m = manga;
                pages = m.chapterList.get(chapterIndex).imageList;
                m.chapterList.get(chapterIndex).isRead = true;
                m.chapterList.get(chapterIndex).posX = webView.getScrollX()/webView.getScaleX();
                m.chapterList.get(chapterIndex).posY = webView.getScrollY()/webView.getScaleY();
                manga.chapterList.get(chapterIndex).posX = m.chapterList.get(chapterIndex).posX;
                manga.chapterList.get(chapterIndex).posY = m.chapterList.get(chapterIndex).posY;
                MangaJsonStore.saveManga(m);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (chapterIndex > 0) {
                try {
                    navCount++;
                    chapterIndex--;
                    loadBlankPage();
                    Toast.makeText(context, manga.chapterList.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                    loadChapter();
                    webView.scrollTo(0, 0);
                    showAdView(null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Called by page script with a 1-based page number and posted to the UI thread, where the
         * SeekBar has to be changed.
         */
        @JavascriptInterface
        public void setProgressPage(int volume) {
            runOnUiThread(()-> syncSeekBar(volume));
        }

        // A second tap within 200 ms toggles zoom, a single tap toggles the controls
        @JavascriptInterface
        public void showToolbar() {
            // The flag and the handler are used only on the UI thread, so two quick taps are
            // handled in order. Example: taps at 0 ms and 150 ms; the second finds toolbarPending
            // true, cancels the pending toggle and zooms. Taps 300 ms apart each toggle the
            // controls.
            runOnUiThread(() -> {
                if(toolbarPending) {
                    handler.removeCallbacks(hideTask2);
                    toolbarPending = false;
                    toggleZoom();
                } else {
                    toolbarPending = true;
                    handler.postDelayed(hideTask2, 200);
                }
            });
        }

        /**
         * Called by the button wired to nextChap: the bottom or right-end button in the first two
         * modes and the left-end button in right-to-left mode.
         */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(this::goNextChapter);
        }

        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(this::goPreviousChapter);
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x,y);
        }
    }

    /**
     * Background job that fetches the image list for the chapter current when it was built, then
     * sorts, stores and hands it back. The activity is held weakly, so a finished activity can be
     * collected while the fetch runs.
     */
    private class PageLoader implements Runnable {
        private int chapterIndex;
        private MangaInfo manga;
        private WeakReference<Chapter> chapterRef;

        public PageLoader(Chapter chapterActivity) {
            chapterRef = new WeakReference<>(chapterActivity);
            // manga and chapterIndex are copied on the UI thread when the job is built, so the
            // fetch targets that chapter even if the user moves on.
            manga = chapterRef.get().manga;
            chapterIndex = chapterRef.get().chapterIndex;
        }

        @Override
        public void run() {
            // A blocking fetch through MangaEnglishSource using the manga name, chapter name and
            // chapter link.
            List<MangaInfo.ImageInfo> images = MangaEnglishSource.getInstance().loadChapterImages(manga.name, manga.chapterList.get(chapterIndex).name, manga.chapterList.get(chapterIndex).link);
            try {
                // Sorted by iNum in ascending order, so 3, 1, 2 becomes 1, 2, 3. A failed
                // comparison counts as equal, and a failed sort leaves the fetched order.
                Collections.sort(images, (b1, b2) -> {
                    try {
                        return Integer.compare(b1.iNum, b2.iNum);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        return 0;
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Only a non-empty result is stored, and only when the stored chapter list is long
            // enough to hold the index.
            if(images.size()>0) {
                MangaInfo m = MangaJsonStore.loadManga(manga.name);
                if(m==null) m = manga;
                if(chapterIndex<m.chapterList.size()) {
                    m.chapterList.get(chapterIndex).imageList = images;
                    MangaJsonStore.saveManga(m);
                }
            }

            // Delivered on the UI thread of AppHelper's current activity. The index check drops
            // results for a chapter the user has already left.
            final Chapter activity = chapterRef.get();
            if(activity!=null) {
                AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                    if(activity.chapterIndex == chapterIndex) activity.onPagesLoaded(images);
                });
            }
        }
    }

}
