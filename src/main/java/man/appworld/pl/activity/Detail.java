/*
 * Shows one manga's details screen: cover, metadata, the chapter list in a RecyclerView, stored
 * size, download controls and a web comments tab. onCreate fills the views from the shared manga.
 * A MangaLoader on a single-thread executor then loads fresh details into a copy and hands it back
 * on the UI thread to showData, which saves it and refreshes the adapter. The manga field is
 * shared state: most handlers replace it with mergeMangaInfo's result before reading it, and
 * adapter refreshes are deferred while the list scrolls. A Handler-posted runnable polls download
 * progress every 30 seconds while a download runs, and onPause removes it.
 */
package man.appworld.pl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.MangaDownloadTask;
import app.core.AdManager;
import app.core.MangaPolishSource;
import app.core.PolishCoverLoadTask;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import app.core.MangaJsonStore;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.TouchFeedbackListener;

import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;
import man.appworld.pl.adapter.DetailAdap;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.apache.commons.io.FileUtils;

/**
 * The suppression covers the touch listeners set on the storage and download buttons. The public
 * methods that take a View are not attached to any view in this class. Each of them animates the
 * view it receives; showChapter and showComment do so only when that view is non-null.
 */
@SuppressLint("ClickableViewAccessibility")
public class Detail extends AppCompatActivity
{
    /**
     * True while the chapter list is being dragged or settling, as set by the scroll listener. It
     * is reset in onResume and refreshData, and it is set after an automatic scroll to the last
     * read chapter, so that scroll runs at most once until the next reset.
     */
    private boolean isScroll = false;
    /**
     * Marks a pending notifyDataSetChanged. The scroll listener performs it on the next onScrolled
     * callback that arrives while isScroll is false, then clears it.
     */
    private boolean isNotifyData = false;

    /**
     * Read from the shared AppHelper.currentManga when the activity object is built; a null here
     * makes onCreate restore the manga from saved state.
     */
    private MangaInfo manga = AppHelper.currentManga;
    /**
     * Created during construction on the main thread, so loadDataInfo always repeats on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * True only until the first onResume finishes, so the storage refresh block in onResume runs
     * only on later resumes.
     */
    private boolean isInit = true;
    /**
     * A single thread, so MangaLoader runs one at a time; onDestroy shuts it down.
     */
    private Executor detailExecutor = Executors.newSingleThreadExecutor();

    /**
     * Passed to the adapter when it is created; showData and onResume compute their own local
     * positions and pass them through setSelectedPos instead.
     */
    private int selected_position = -1;

    private RecyclerView lstDetail;
    private ImageView imgManga, imgStatus;
    private TextView txtUpdate, txtManga, txtGenres, txtChapters, txtViews, txtAuthor, txtDesc, txtStorage, txtPercent;

    private ImageButton btnDownload, btnShowFullDesc, btnSearchByAuthor, btnStorage;
    private MyWebView webComment;
    private RelativeLayout webLayout;
    private TextView lblChapter, lblComment, lblCommentCount;
    private String htmlComment;

    /**
     * The theme is applied before setContentView so the layout inflates with it. Order matters in
     * the rest of the method: initPage must bind the views before the labels are set, and manga
     * must be restored and merged before any of its fields are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(Detail.this, AppHelper.getInstance().getThemeIndex(Detail.this));
        setContentView(R.layout.main_detail);

        // check manga source
        if(AppHelper.currentSourceCode == null)
        {
            // Runs only while currentSourceCode is still null. It takes the source code from
            // "RootInfo", lowercased, and uses it both for the app locale and as the override that
            // initDataComment later reads.
            SharedPreferences prefs = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String source = prefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(this.getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }

        // Sets the global preference-file names on AppHelper before the helper calls that follow.
        AppHelper.prefsName = "MangaPolishInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaPolish_preferences";

        // install drawer
        Slidr.attach(this, new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT)
                .sensitivity(1)
                .scrimColor(0xff000000)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0)
                .velocityThreshold(2400)
                .distanceThreshold(0.25f)
                .edge(true)
                .edgeSize(0.1f)
                .build());

        // Binds every view and listener; everything below uses the fields it sets.
        initPage();
        // set label
        lblChapter.setText(AppHelper.getStringRes(R.string.all_chapter));
        lblComment.setText(AppHelper.getStringRes(R.string.all_comment));

        // get data
        if (manga == null) {
            // Only reached when AppHelper.currentManga was null; with no saved state either, manga
            // stays null.
            onRestoreData(savedInstanceState);
        }

        // From here on manga holds the merged result, and every field below is read from it.
        manga = AppHelper.getInstance().mergeMangaInfo(manga);

        // Turns the HTML entity back into a plain ampersand, so "A &amp; B" shows as "A & B".
        txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        txtGenres.setText(manga.genres);
        txtAuthor.setText(manga.author);
        // Example: 12 chapters gives "12 " followed by the lowercased all_chapter string.
        txtChapters.setText(manga.chapterList.size() + " " + AppHelper.getStringRes(R.string.all_chapter).toLowerCase());
        // check text
        txtViews.setText(manga.views);
        // The views count takes priority over the rating. The raw text is shown first and is
        // replaced by a formatted count when its digits parse; a blank views string falls back to
        // formatRatingStars of rate.
        if(!AppHelper.isBlank(manga.views))
        {
            if(!AppHelper.isBlank(manga.views))
            {
                try
                {
                    // Strips every non-digit, so "1.234.567 views" becomes "1234567", which the
                    // pattern formats as "1,234,567" using the default locale's grouping symbol. A
                    // string with no digits leaves "", Long.valueOf throws, and the raw text set
                    // above stays.
                    final String views = manga.views.replaceAll("[^\\d]","");
                    final DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
                    final long viewNumber = Long.valueOf(views);
                    txtViews.setText(decimalFormat.format(viewNumber) + " views");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(!AppHelper.isBlank(manga.rate))
            {
                txtViews.setText(AppHelper.formatRatingStars(manga.rate));
            }
        }
        else if(!AppHelper.isBlank(manga.rate))
        {
            txtViews.setText(AppHelper.formatRatingStars(manga.rate));
        }

        txtDesc.setText(manga.desc);
        // A placeholder until a StorageSizeLoader or loadDataInfo writes the real size.
        txtStorage.setText("...KB");

        // check update date
        if(manga.updateDate != null && !manga.updateDate.isEmpty())
        {
            txtUpdate.setVisibility(View.VISIBLE);
            // Keeps only the text before the first comma-space, so "A, B, C" becomes "A".
            txtUpdate.setText(manga.updateDate.replaceAll(", .*", ""));
        }
        else
        {
            txtUpdate.setVisibility(View.INVISIBLE);
        }

        // check desc length
        if(manga.desc.length() < 100)
        {
            // INVISIBLE rather than GONE keeps the button's space in the layout; descriptions of
            // 100 characters or more show the button.
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        }
        else
        {
            btnShowFullDesc.setVisibility(View.VISIBLE);
        }

        // check author
        if(manga.author.isEmpty())
        {
            // GONE removes the author search button entirely when there is no author name to
            // search for.
            btnSearchByAuthor.setVisibility(View.GONE);
        }
        else
        {
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        }

        // image
        if(!AppHelper.isBlank(manga.imgLink))
        {
            // The cover loads off the UI thread only when an image link exists; showData starts
            // the same load again later without this check.
            AppHelper.normalExecutor.execute(new PolishCoverLoadTask(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
        }

        // The status is compared, ignoring case, with the localized all_completed string; any
        // other value, including null, shows the ongoing icon.
        if(AppHelper.getStringRes(R.string.all_completed).equalsIgnoreCase(manga.status)) { imgStatus.setImageResource(R.drawable.completed_icon); } else { imgStatus.setImageResource(R.drawable.ongoing_icon); }

        detailAdapter = new DetailAdap(this, manga, selected_position);
        lstDetail.setAdapter(detailAdapter);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));
        // Two decorations are stacked: a shadow decorator and a vertical spacer of 2.
        lstDetail.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // add scroll listener
        lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                // The deferred refresh runs only when the list is not scrolling, so rows are not
                // rebound mid-scroll; clearing the flag makes it run once.
                if (isNotifyData && !isScroll)
                {
                    detailAdapter.notifyDataSetChanged();
                    isNotifyData = false;
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                // Any state other than 0 (RecyclerView.SCROLL_STATE_IDLE) counts as scrolling,
                // which covers both dragging and settling.
                isScroll = newState != 0;
            }
        });

        // The up arrow enabled here is handled in onOptionsItemSelected under android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(manga.name);

        // Fresh details are requested only when a network is available; offline, the screen keeps
        // the merged stored data.
        if(AppHelper.isNetworkAvailable(this))
        {
            detailExecutor.execute(new MangaLoader(Detail.this, new String[] {manga.link}));
        }
        // check desc view
        txtDesc.setMovementMethod(new ScrollingMovementMethod());
        // check render text
        if(manga.isDownloading == true)
        {
            // The tag drives the download button: 0 means no download, so a click opens
            // AddDownload; 1 means running; 2 means queued behind another task. Any non-zero tag
            // makes a click cancel the download.
            if(AppHelper.getInstance().isTaskPending(manga.name))
            {
                btnDownload.setTag(2); btnDownload.setImageResource(R.drawable.pending_icon);
            }
            else
            {
                btnDownload.setImageResource(R.drawable.download_progress_icon); btnDownload.setTag(1);
            }
        }
        else
        {
            btnDownload.setImageResource(R.drawable.download_empty_icon); btnDownload.setTag(0);
        }

        // build comment
        final String domain = AppHelper.HTTP_HOME_URL + "MangaPolish/" + manga.name.replaceAll(" ", "-");
        // The loader's result is posted to the UI thread because onCreateLoaded touches views. The
        // page address is the home URL plus the name with spaces turned into hyphens, the same
        // base that initDataComment encodes.
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(domain, (finished) -> Detail.this.runOnUiThread(() -> Detail.this.onCreateLoaded(finished))));
    }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed before the
     * comparison. The root gets the same character filter as the callers' paths, so both sides are
     * cleaned alike. A null storageRootPath becomes the text "null" through String.valueOf.
     */
    private static boolean isInStorageRoot(File dir) throws IOException
    {
        final String root = String.valueOf(AppHelper.storageRootPath).replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
        final String base = new File(root).getCanonicalPath();
        // Appending the separator stops sibling folders that share the prefix from passing: with
        // root /data/x, /data/x2/a fails while /data/x/a passes.
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The root itself fails this test, because its canonical path lacks the trailing
        // separator.
        return dir.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Runs on the UI thread through the loader's callback and shows whatever text it receives in
     * the comment-count label.
     */
    private void onCreateLoaded(String baseHtml)
    {
        lblCommentCount.setVisibility(View.VISIBLE);
        lblCommentCount.setText(baseHtml);
    }

    /**
     * One progress dialog is shared by the main comment WebView and any popup WebView, and each
     * page start dismisses the previous dialog first.
     */
    private ProgressDialog mProgress;

    /**
     * Binds every view field by id and attaches the storage and download handlers. onCreate calls
     * it before using any of those fields, and the ids resolve against the main_detail layout.
     */
    @SuppressLint("SetTextI18n")
    private void initPage()
    {
        imgManga = findViewById(R.id.imgManga);
        imgStatus = findViewById(R.id.imgStatus);

        txtUpdate = findViewById(R.id.txtUpdate);
        txtManga = findViewById(R.id.txtManga);
        txtGenres = findViewById(R.id.txtGenres);
        txtChapters = findViewById(R.id.txtChapters);
        txtAuthor = findViewById(R.id.txtAuthor);
        txtViews = findViewById(R.id.txtViews);
        txtDesc = findViewById(R.id.txtDesc);
        txtStorage = findViewById(R.id.txtStorage);
        txtPercent = findViewById(R.id.txtPercent);

        lstDetail = findViewById(R.id.lstDetail);
        btnStorage = findViewById(R.id.btnStorage);
        btnDownload = findViewById(R.id.btnDownload);
        btnShowFullDesc = findViewById(R.id.btnShowFullDesc);
        btnSearchByAuthor = findViewById(R.id.btnSearchByAuthor);
        layoutChapter = findViewById(R.id.layoutChapter);
        layoutComment = findViewById(R.id.layoutComment);

        lblChapter = findViewById(R.id.lblChapter);
        lblComment = findViewById(R.id.lblComment);
        lblCommentCount = findViewById(R.id.lblCommentCount);

        webLayout = findViewById(R.id.webLayout);
        webComment = findViewById(R.id.webComment);
        webComment.setBackgroundColor(Color.TRANSPARENT);

        // TouchFeedbackListener handles the touch feedback, while the click listeners below
        // perform the actions.
        btnStorage.setOnTouchListener(new TouchFeedbackListener());
        btnDownload.setOnTouchListener(new TouchFeedbackListener());

        // Opens a three-way dialog. The positive button removes every download of this manga, the
        // neutral button removes only the read chapters, and the negative button just closes.
        btnStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                final AlertDialog dialog = new AlertDialog.Builder (Detail.this).create ();
                dialog.setMessage(AppHelper.getStringRes(R.string.detail_confirm_remove));
                // Remove-all path: the task is cancelled before the stored record and folder are
                // reset, and startPendingTask lets the next queued download begin.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.detail_1_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // cancel
                        AppHelper.getInstance().cancelTask(manga.name);
                        AppHelper.getInstance().startPendingTask();
                        // notify
                        final MangaInfo update = MangaJsonStore.loadManga(manga.name);
                        // Resets the stored copy rather than manga itself: every chapter is marked
                        // undownloaded and storage is cleared so a later load re-measures it. A
                        // missing stored copy is skipped.
                        if (update != null) {
                            update.isDownloading = false;
                            for (MangaInfo.ChapterInfo chapter : update.chapterList)
                            {
                                chapter.downloadStatus = 0;
                                chapter.downloadNumber = 0;
                            }
                            update.storage = "";
                            update.loadTime = 0;
                            MangaJsonStore.saveManga(update);
                        }
                        // remove storage
                        final String updatePath = AppHelper.storageRootPath + "/" + manga.name;
                        // Drops any run of characters outside word characters, digits, '_', '/',
                        // '.', '-' and the two listed Unicode ranges, so "root/Name: Part?"
                        // becomes "root/NamePart".
                        final String cleanPath = updatePath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                        final File updateDir = new File(cleanPath);
                        try
                        {
                            // cleanDirectory deletes the contents but keeps the manga folder, and
                            // only for folders inside the storage root. Any failure is logged and
                            // ignored, so the list and preference updates still happen.
                            if (isInStorageRoot(updateDir))
                            {
                                FileUtils.cleanDirectory(updateDir);
                            }
                        }
                        catch (Throwable ex) {
                            Log.e("cleanDirectory", ex.getMessage());
                            ex.printStackTrace();
                        }
                        // remove item
                        final ArrayList<String> inputs = AppHelper.getInstance().getPrefs(Detail.this).getStringList("DOWNLOAD");
                        // ArrayList.remove(Object) removes only the first match; a name absent
                        // from DOWNLOAD leaves the list unchanged.
                        inputs.remove(manga.name);
                        AppHelper.getInstance().getPrefs(Detail.this).putStringList("DOWNLOAD", inputs);
                        AppHelper.getInstance().setKeepMenu(getApplicationContext(), true);
                        // compute storage size
                        AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, cleanPath));
                        // A dialog click already runs on the UI thread, so the merge and refresh
                        // run at once. The storage label is updated separately by the
                        // StorageSizeLoader.
                        Detail.this.runOnUiThread (new Runnable() {
                            public void run()
                            {
                                manga = AppHelper.getInstance().mergeMangaInfo(manga);
                                detailAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                // Remove-read path: only chapters with isRead set lose their folders, and unread
                // downloads stay.
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, AppHelper.getStringRes(R.string.detail_3_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        for (MangaInfo.ChapterInfo chapter : manga.chapterList)
                        {
                            if(!chapter.isRead)
                                continue;
                            // remove storage
                            final String updatePath = AppHelper.storageRootPath + "/" + manga.name + "/" + chapter.name;
                            // The chapter path gets the same character filter, so root/Name/Ch 1
                            // becomes root/Name/Ch1.
                            final String cleanPath = updatePath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                            final File updateDir = new File(cleanPath);
                            try
                            {
                                // A chapter name with "../" would point at another manga's folder.
                                if (isInStorageRoot(updateDir) && updateDir.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                                {
                                    // deleteDirectory removes the chapter folder itself; a failure
                                    // on one chapter is printed and the loop moves on.
                                    FileUtils.deleteDirectory(updateDir);
                                }
                            }
                            catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                        // refresh
                        String storageValue = "";
                        Throwable throwable = null;
                        // remove storage
                        final String updatePath = AppHelper.storageRootPath + "/" + manga.name;
                        try
                        {
                            final String cleanPath = updatePath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                            // The size is measured synchronously, after the deletions. An absent
                            // folder gives byteCountToDisplaySize(0), "0 bytes", which
                            // loadDataInfo and onResume treat like an empty size and re-measure. A
                            // sizing failure leaves storageValue empty.
                            final File updateDir = new File(cleanPath); if(updateDir.exists() == true) { final long sizeInBytes_ = FileUtils.sizeOfDirectory(updateDir); storageValue = FileUtils.byteCountToDisplaySize(sizeInBytes_); } else { storageValue = FileUtils.byteCountToDisplaySize(0); }
                        }
                        catch (final Throwable ignored) {
                            throwable = ignored;
                            throwable.printStackTrace();
                        }
                        // refresh manga
                        manga = AppHelper.getInstance().mergeMangaInfo(manga);
                        // Unlike the remove-all path, this edits manga after a merge, and only
                        // read chapters have their status and count reset before it is saved.
                        for (MangaInfo.ChapterInfo chapter : manga.chapterList)
                        {
                            if(!chapter.isRead)
                                continue;
                            chapter.downloadStatus = 0;
                            chapter.downloadNumber = 0;
                        }
                        manga.storage = storageValue;
                        manga.loadTime = 0;
                        MangaJsonStore.saveManga(manga);

                        // event on main ui thread
                        Detail.this.runOnUiThread(() -> {
                            // The new size comes from manga.storage, matching the value just
                            // saved.
                            txtStorage.setText(manga.storage);
                            detailAdapter.notifyDataSetChanged();
                        });
                    }
                });
                // The negative button only dismisses the dialog; nothing is changed.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.detail_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        btnDownload.setOnClickListener((view) -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            // Tag 0 means no download yet, so the add-download screen opens, and onActivityResult
            // handles its result.
            if((int) btnDownload.getTag() == 0)
            {
                // Ads are paused while AddDownload is open; onActivityResult resumes them whatever
                // the result.
                AdManager.pause(Detail.this);
                // The merged manga is handed over through the shared currentManga field before the
                // next screen starts.
                AppHelper.currentManga = AppHelper.getInstance().mergeMangaInfo(manga);
                // Request code 0; onActivityResult does not check it.
                Detail.this.safedk_ComponentActivity_startActivityForResult_400537aeb948a6492f65a13e4d0b0824(this, new Intent(Detail.this, AddDownload.class), 0);
            }
            else
            {
                // Any non-zero tag, running or pending, cancels the download. The button resets at
                // once, the task is cancelled, the next pending task is started and the stored
                // copy is marked not downloading. Chapter statuses and files are left as they are.
                btnDownload.setImageResource(R.drawable.download_empty_icon); btnDownload.setTag(0);
                // cancel
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
                // notify
                final MangaInfo update = MangaJsonStore.loadManga(manga.name);
                if (update != null) {
                    update.isDownloading = false;
                    MangaJsonStore.saveManga(update);
                }
            }
        });
    }

    /**
     * On RESULT_OK the download task starts and manga is flagged as downloading; other results
     * only resume ads. While manga is downloading, the button shows pending or running and
     * loadDataInfo restarts polling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            manga.isDownloading = true;
            AppHelper.getInstance().startTask(manga.name, new MangaDownloadTask(manga.name));
        }
        AdManager.resume(Detail.this);

        if(manga.isDownloading)
        {
            if(AppHelper.getInstance().isTaskPending(manga.name))
            {
                btnDownload.setTag(2);
                btnDownload.setImageResource(R.drawable.pending_icon);
            }
            else
            {
                btnDownload.setImageResource(R.drawable.download_progress_icon);
                btnDownload.setTag(1);
            }
            // loadDataInfo removes any queued run first, so calling it here does not double the
            // 30-second polling.
            loadDataInfo.run();
        }
    }


    /**
     * Shows the ad layout that matches the new orientation; other orientation values do nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            AdManager.showLandscapeAd(Detail.this);
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            AdManager.showPortraitAd(Detail.this);
        }
    }

    /**
     * MangaLoader calls this on the UI thread after copying the fresh fields into manga. It saves
     * the record, may empty the chapter list under the adult filter, and refreshes every header
     * view and the adapter. It also records the update date and scrolls to the last read chapter.
     */
    private void showData()
    {
        manga = AppHelper.getInstance().mergeMangaInfo(manga);
        // Opening the details clears the new flag, and the stored copy is saved with it, before
        // the filter below can empty the shown chapter list.
        manga.isNew = false;
        MangaJsonStore.saveManga(manga);
        // The filter runs only when genres are present and adult content is off, as checked for
        // the activity AppHelper reports as current.
        if (!AppHelper.isBlank(manga.genres) && !AppHelper.getInstance().isAdultContentEnabled(AppHelper.getInstance().getCurrentActivity())) {
            boolean show = false;
            // Matches are substring tests that ignore case, so any listed adult genre found
            // anywhere in the genres text triggers the filter; the loop keeps going after a match,
            // with the same result.
            for (String adultGenre : MangaPolishSource.adultGenres) {
                if (AppHelper.containsIgnoreCase(manga.genres, adultGenre)) {
                    show = true;
                }
            }
            if (show) {
                Toast.makeText(AppHelper.getInstance().getCurrentActivity(), AppHelper.getStringRes(R.string.all_disable_18_message), Toast.LENGTH_LONG).show();
                // Clears only the in-memory list, after the save above; the menu handlers avoid
                // saving this emptied list over the stored one.
                manga.chapterList.clear();
            }
        }
        detailAdapter.notifyDataSetChanged();

        // Unlike onCreate, this cover load runs even when imgLink is blank.
        AppHelper.normalExecutor.execute(new PolishCoverLoadTask(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));

        // update status
        if(AppHelper.getStringRes(R.string.all_completed).equalsIgnoreCase(manga.status)) { imgStatus.setImageResource(R.drawable.completed_icon); } else {imgStatus.setImageResource(R.drawable.ongoing_icon); }

        // update date
        if(manga.updateDate != null && !manga.updateDate.isEmpty())
        {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(manga.updateDate.replaceAll(", .*", ""));
        }
        else
        {
            txtUpdate.setVisibility(View.INVISIBLE);
        }

        // The count is taken after the filter, so a filtered manga shows 0 chapters.
        txtChapters.setText(manga.chapterList.size() + " " + AppHelper.getStringRes(R.string.all_chapter).toLowerCase());

        // check text
        txtViews.setText(manga.views);
        // Follows the same views-over-rating rule as onCreate, so "45k" becomes "45 views".
        if(!AppHelper.isBlank(manga.views))
        {
            try
            {
                final String views = manga.views.replaceAll("[^\\d]","");
                final DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
                final long viewNumber = Long.valueOf(views);
                txtViews.setText(decimalFormat.format(viewNumber) + " " + "views");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(!AppHelper.isBlank(manga.rate))
        {
            txtViews.setText(AppHelper.formatRatingStars(manga.rate));
        }

        txtGenres.setText(manga.genres);
        txtAuthor.setText(manga.author);
        txtDesc.setText(manga.desc);
        txtDesc.setMovementMethod(new ScrollingMovementMethod());

        // check desc length
        if(manga.desc.length() < 100)
        {
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        }
        else
        {
            btnShowFullDesc.setVisibility(View.VISIBLE);
        }

        // check author
        if(manga.author.isEmpty())
        {
            btnSearchByAuthor.setVisibility(View.GONE);
        }
        else
        {
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        }

        // Single-line mode plus the selected state is what a marquee needs to scroll long text;
        // whether it scrolls depends on the layout's ellipsize setting.
        txtGenres.setSingleLine(); txtGenres.setSelected(true);
        txtAuthor.setSingleLine(); txtAuthor.setSelected(true);

        // save update date
        final SharedPreferences preferences = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        // Stores the update date under "DATE-" plus the name in the MangaPolishInfo preferences,
        // and apply writes it asynchronously. The last read chapter is read from the same file
        // under the bare manga name.
        editor.putString("DATE-" + manga.name, manga.updateDate).apply();
        // auto scroll details
        String lastChapter = preferences.getString(manga.name, "");

        if(!lastChapter.isEmpty())
        {
            // A linear search by name that ignores case. For chapters [C3, C2, C1] with "c2" last
            // read, the search stops at 1. With no match the index equals the list size, so no
            // scroll happens, but the adapter still receives that out-of-range index.
            int selected_position = 0;
            for(MangaInfo.ChapterInfo chapter : manga.chapterList)
            {
                if(chapter.name.equalsIgnoreCase(lastChapter))
                    break;
                selected_position++;
            }
            // check pos
            if(selected_position < manga.chapterList.size() && !isScroll)
            {
                // Setting isScroll limits this to the first auto-scroll until onResume or
                // refreshData clears it.
                lstDetail.smoothScrollToPosition(selected_position); isScroll = true;
            }
            detailAdapter.setSelectedPos(selected_position);
        }
        // Marks loading as done and queues a refresh for the scroll listener's next callback.
        detailAdapter.isLoading = false;
        isNotifyData = true;
    }

    /**
     * Looked up again on each tooltip call, and its old views are removed first so only one
     * tooltip shows.
     */
    private ToolTipRelativeLayout toolTipRelativeLayout;
    private LinearLayout layoutChapter, layoutComment;

    private DetailAdap detailAdapter;

    /**
     * Runs on the main Handler. While manga is downloading, it merges, starts a PercentTextUpdater
     * and reschedules itself 30000 ms later; otherwise it clears the percent text and resets the
     * button to tag 0. In both cases it then shows manga.storage, or measures the folder when that
     * value is empty or "0 bytes".
     */
    private Runnable loadDataInfo = new Runnable() {
        @Override
        public void run() {
            // Dropping the queued run first keeps a single pending repeat, even when onResume or
            // onActivityResult also calls this directly.
            mHandler.removeCallbacks(loadDataInfo);
            if (manga.isDownloading) {
                manga = AppHelper.getInstance().mergeMangaInfo(manga);
                // compute percent
                AppHelper.lowPriorityExecutor.execute(new AppHelper.PercentTextUpdater(txtPercent, manga));
                mHandler.postDelayed(loadDataInfo, 30000);
            }
            else
            {
                txtPercent.setText("");
                btnDownload.setImageResource(R.drawable.download_empty_icon);
                btnDownload.setTag(0);
            }
            // A size saved as "" or "0 bytes" is re-measured in the background by
            // StorageSizeLoader; any other size is shown as stored.
            if (manga.storage.isEmpty() || manga.storage.contentEquals("0 bytes")) {
                AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
            } else {
                txtStorage.setText(manga.storage);
            }
        }
    };

    /**
     * Shows the full description in a tooltip anchored to the tapped view.
     */
    public void showDescription(final View v)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);

        if(toolTipRelativeLayout != null)
        {
            toolTipRelativeLayout.removeAllViews();
        }
        toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        final ToolTip toolTip = new ToolTip()
                .withText(manga.desc)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        toolTipRelativeLayout.showToolTipForView(toolTip, v);
    }

    /**
     * Inflates custom_image and shows the cover in a tooltip that is at least as large as the
     * chapter list's current width and height.
     */
    public void showImageFull(final View v)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        View view = getLayoutInflater().inflate(R.layout.custom_image, null);

        if(toolTipRelativeLayout != null)
        {
            toolTipRelativeLayout.removeAllViews();
        }
        toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        final ToolTip toolTip = new ToolTip()
                .withContentView(view)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        final ImageView captureImageView = view.findViewById(R.id.img2Manga);
        captureImageView.setMinimumWidth(lstDetail.getWidth());
        captureImageView.setMinimumHeight(lstDetail.getHeight());
        // Loads the cover into the tooltip's own ImageView with the same arguments as the header
        // cover.
        AppHelper.normalExecutor.execute(new PolishCoverLoadTask(captureImageView, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
        toolTipRelativeLayout.showToolTipForView(toolTip, v);
    }

    /**
     * Scrolls to the last chapter. An empty list asks for position -1, and any exception from the
     * scroll is printed and ignored.
     */
    public void gotoBottom(View v)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        try
        {
            if(lstDetail != null)
            {
                lstDetail.smoothScrollToPosition(manga.chapterList.size() - 1);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public void gotoTop(View v)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);

        if(lstDetail != null)
        {
            lstDetail.smoothScrollToPosition(0);
        }
    }

    public void searchByAuthor(View v)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        // The author name is passed to SearchByAuthor through the shared lastAuthor field.
        AppHelper.lastAuthor = manga.author;
        Detail.this.safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(this, new Intent(Detail.this, SearchByAuthor.class));
    }

    /**
     * Chapter tab: the chapter label gets the theme's colorPrimary and the comment label gets
     * backgroundColor. The list is shown, the comment WebView is hidden, and the keyboard closes
     * if a view holds focus; showComment does the reverse.
     */
    public void showChapter(View v)
    {
        Resources.Theme theme_ = getTheme();

        // try to find the color associated with the provided attribute
        TypedValue typedValue = new TypedValue();
        TypedValue typedValue2 = new TypedValue();

        // With resolveRefs true, resolveAttribute follows references, so data holds the final
        // value when the attribute is a color.
        theme_.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        theme_.resolveAttribute(R.attr.backgroundColor, typedValue2, true);

        // typedValue.resourceId holds the resource ID of the color if provided in the form of a resource.
        // for simplicity let's just use typedValue.data
        final int colorPrimary = typedValue.data;
        int colorBackground = typedValue2.data;

        if (v != null)
        {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
        }

        layoutChapter.setBackgroundColor(colorPrimary);
        layoutComment.setBackgroundColor(colorBackground);

        webComment.setVisibility(View.INVISIBLE);
        lstDetail.setVisibility(View.VISIBLE);
        // hide keyboard
        View view = Detail.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) Detail.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Comment tab: swaps the two colors, shows the WebView over the hidden list and calls
     * initDataComment, so each visit reconfigures the WebView and reloads the comments page.
     */
    public void showComment(View v)
    {
        Resources.Theme theme_ = getTheme();

        // try to find the color associated with the provided attribute
        TypedValue typedValue = new TypedValue();
        TypedValue typedValue2 = new TypedValue();

        theme_.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        theme_.resolveAttribute(R.attr.backgroundColor, typedValue2, true);

        // typedValue.resourceId holds the resource ID of the color if provided in the form of a resource.
        // for simplicity let's just use typedValue.data
        final int colorPrimary = typedValue.data;
        int colorBackground = typedValue2.data;
        if (v != null)
        {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
        }

        layoutChapter.setBackgroundColor(colorBackground);
        layoutComment.setBackgroundColor(colorPrimary);

        webComment.setVisibility(View.VISIBLE);
        lstDetail.setVisibility(View.INVISIBLE);
        // start load comment
        initDataComment();
    }

    /**
     * Configures the comment WebView and loads the page built from FB_COMMENTS_URL. The setup
     * enables cookies, including third-party cookies from Lollipop on, JavaScript, popups, DOM
     * storage and zoom, and blocks mixed content.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initDataComment()
    {
        WebSettings settings = webComment.getSettings();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webComment, true);
        }
        settings.setJavaScriptEnabled(true);
        // Popup windows are allowed here and are served by onCreateWindow below, which opens each
        // one in a child WebView.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        webComment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // MIXED_CONTENT_NEVER_ALLOW blocks http resources inside https pages, and the popup
        // WebView uses the same mode.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // A bound priority with waivedWhenNotVisible set to true lets the renderer drop its
            // priority while the view is hidden, such as on the chapter tab.
            webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }
        webComment.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webComment.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    // The dialog is shown on the activity AppHelper reports as current, is not
                    // indeterminate and can be cancelled. It closes in onProgressChanged at 100 or
                    // at the next page start, and any exception while showing it is printed and
                    // ignored.
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.detail_2_button), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webComment.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Each popup gets its own WebView, with settings that mirror most of the main
                // view's.
                WebView newWebView = new MyWebView(AppHelper.getInstance().getCurrentActivity());
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setSupportZoom(true);
                newWebView.getSettings().setBuiltInZoomControls(true);
                newWebView.getSettings().setDomStorageEnabled(true);
                newWebView.getSettings().setLoadWithOverviewMode(true);
                newWebView.getSettings().setUseWideViewPort(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    newWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
                }
                newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                newWebView.setWebViewClient(new MyWebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        try {
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                            mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.detail_2_button), false, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Reusing this chrome client lets a popup open further popups, and lets its close
                // request reach onCloseWindow.
                newWebView.setWebChromeClient(this);
                newWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                // Index 0 puts the popup at the bottom of webLayout's children; the main WebView
                // is hidden so the popup is what shows.
                webLayout.addView(newWebView, 0);
                newWebView.requestFocus();
                // Hide main and show child
                webComment.setVisibility(View.GONE);
                // Configure dialog for the child view
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // The popup is handed back through the transport message; sendToTarget completes
                // the window creation, and returning true tells WebView that the window exists.
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            // Runs when a popup closes itself. The keyboard is hidden with the popup's window
            // token before destroy, since the view is not used after that, and the main comment
            // view is then shown and focused again.
            @Override
            public void onCloseWindow(final WebView window) {
                // Removes the closing popup itself.
                webLayout.removeView(window);
                // hide keyboard
                View view = window;
                InputMethodManager imm = (InputMethodManager) AppHelper.getInstance().getCurrentActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                window.destroy();
                // update view
                webComment.setVisibility(View.VISIBLE);
                webComment.requestFocus();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a finished load at 100 dismisses the dialog; it stays up through partial
                // progress.
                if (newProgress == 100 && mProgress != null) {
                    mProgress.dismiss();
                }
            }
        });
        String countryCode;
        // Builds the comments locale from the source code. "vi" becomes "vi_VN", and "zh" becomes
        // "zh_CN". "ar" gives "ar_AR".
        if (AppHelper.currentSourceCode.toUpperCase().equalsIgnoreCase("AR")) {
            countryCode = "AR";
        } else {
            countryCode = AppHelper.currentSourceCode.toUpperCase();
        }

        if (countryCode.equalsIgnoreCase("VI")) {
            countryCode = "VN";
        }
        if (countryCode.equalsIgnoreCase("ZH")) {
            countryCode = "CN";
        }
        // Example: source "pl" gives countryCode "PL" and locale "pl_PL".
        final String locale = AppHelper.currentSourceCode.toLowerCase() + "_" + countryCode;
        // load url
        String finalURL = AppHelper.HTTP_HOME_URL + "MangaPolish/" + manga.name.replaceAll(" ", "-");
        // The whole URL is percent-encoded, with ':' becoming %3A, '/' becoming %2F and '-' kept,
        // so it can be placed into the template. Java always supports UTF-8, so the catch is not
        // expected to run.
        try {
            finalURL = URLEncoder.encode(finalURL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // set html comment
        final String htmlComment = String.format(AppHelper.FB_COMMENTS_URL, finalURL, finalURL, locale);
        // String.format fills the template with the encoded URL twice and the locale, and the
        // result is loaded directly as a URL.
        webComment.loadUrl(htmlComment);
    }

    /**
     * Runs after onCreate and on every return to the screen. It refreshes the adapter, restarts
     * download polling and re-measures storage on later resumes. It also reapplies the preferred
     * orientation, then selects and scrolls to the last read chapter.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // check orientation
        final Configuration configuration = this.getResources().getConfiguration();
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            AdManager.showPortraitAd(Detail.this);
        else
            AdManager.showLandscapeAd(Detail.this);
        // flag
        isScroll = false;
        // Because isScroll was just reset, the auto-scroll below can run again.
        detailAdapter.notifyDataSetChanged();
        loadDataInfo.run();
        // refresh storage
        if (!isInit) {
            manga = AppHelper.getInstance().mergeMangaInfo(manga);
            // compute storage size
            if (manga.storage.isEmpty() || manga.storage.contentEquals("0 bytes")) {
                AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
            } else {
                txtStorage.setText(manga.storage);
            }
        }
        // Cleared after the first resume, so the block above is skipped right after onCreate.
        isInit = false;
        try
        {
            // The orientation preference comes from AppHelper; any failure is printed and ignored.
            this.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        // check adapter
        if(manga.chapterList.size() == 0) return;
        // last read chapter
        final SharedPreferences preferences = Detail.this.getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
        // Reads the last read chapter stored under the manga name itself; the search and the
        // out-of-range handling match showData.
        final String lastChapter = preferences.getString(manga.name, "");
        if(!lastChapter.isEmpty())
        {
            int selected_position = 0;
            for(MangaInfo.ChapterInfo chapter : manga.chapterList)
            {
                if(chapter.name.equalsIgnoreCase(lastChapter))
                    break;
                selected_position++;
            }

            try
            {
                if(selected_position < manga.chapterList.size() && !isScroll)
                {
                    lstDetail.smoothScrollToPosition(selected_position); isScroll = true;
                }
                // isNotifyData makes the scroll listener refresh the rows once scrolling stops, so
                // the selection shows.
                detailAdapter.setSelectedPos(selected_position); isNotifyData = true;
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reloads manga, starts a background storage measurement and refreshes the list. Clearing
     * isScroll allows the next auto-scroll, and isNotifyData queues a second refresh for after
     * scrolling.
     */
    public void refreshData()
    {
        isScroll = false;
        isNotifyData = true;
        manga = AppHelper.getInstance().mergeMangaInfo(manga);
        AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
        detailAdapter.notifyDataSetChanged();
    }

    /**
     * The full manga goes to SharedPreferences as serialized text, while the Bundle keeps only the
     * two paths and the ads flag; onRestoreData reads both back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        final String state = MangaJsonStore.serializeManga(manga);
        final SharedPreferences preferences = Detail.this.getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
        preferences.edit().putString("MangaInfo", state).apply();

        savedState.putString("COVER_PATH", AppHelper.currentDownloadPath);
        savedState.putString("STORE_PATH", AppHelper.storageRootPath);

        savedState.putBoolean("DisableAds", AdManager.adsRemoved);
        super.onSaveInstanceState(savedState);
    }

    /**
     * Acts only when savedInstanceState exists. It parses manga from the CurrentManga preferences
     * if manga is still null, then restores the global paths and the ads flag. The flag is only
     * ever set to true here, never cleared.
     */
    public void onRestoreData(Bundle savedInstanceState)
    {
        if(savedInstanceState != null)
        {
            if(manga == null)
            {
                final SharedPreferences preferences = Detail.this.getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
                final String state = preferences.getString("MangaInfo", "");
                manga = MangaJsonStore.parseManga(state);
            }
            // Bundle.getString returns null for a missing key, and that null then replaces the
            // global path.
            AppHelper.currentDownloadPath = savedInstanceState.getString("COVER_PATH");
            AppHelper.storageRootPath = savedInstanceState.getString("STORE_PATH");
            if(savedInstanceState.getBoolean("DisableAds", false) == true)
            {
                AdManager.adsRemoved = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is hidden; onResume starts it again through loadDataInfo.
        mHandler.removeCallbacks(loadDataInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.destroy(this);
        // Releases the comment WebView and shuts down the loader thread. A MangaLoader already
        // running still finishes, and its run checks isDestroyed before touching the activity.
        AppHelper.getInstance().releaseWebView(webComment);
        ((ExecutorService) detailExecutor).shutdown();
        // finishAndRemoveTask also removes the activity's task from the recents list.
        finishAndRemoveTask();
    }

    /**
     * Icons start as defined in the menu resource and switch to the filled ones when the name is
     * in FAVORITES or FOLLOW; onOptionsItemSelected toggles on the checked state set here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customdetailmenu, menu);
        // Check favorite manga
        ArrayList<String> inputs = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
        if (inputs.contains(manga.name)) {
            MenuItem item = menu.findItem(R.id.action_favorite);
            item.setIcon(R.drawable.favorite_icon);
            item.setChecked(true);
        }
        // Check follow manga
        inputs = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
        if (inputs.contains(manga.name)) {
            MenuItem item = menu.findItem(R.id.action_follow);
            item.setIcon(R.drawable.follow_icon);
            item.setChecked(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // If going back throws IllegalStateException, the activity just finishes.
                try {
                    super.onBackPressed(); // go back
                } catch (final IllegalStateException e) {
                    this.finish();
                }
                return true;
            case R.id.action_favorite: {
                // Checked means the manga is currently a favorite, so this branch removes it.
                if (item.isChecked()) {
                    item.setIcon(R.drawable.notfavorite_icon);
                    item.setChecked(false);
                    // remove
                    final ArrayList<String> inputs = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
                    inputs.remove(manga.name);
                    // save list
                    AppHelper.getInstance().getPrefs(this).putStringList("FAVORITES", inputs);
                    AppHelper.getInstance().setKeepMenu(this, true);
                } else {
                    item.setIcon(R.drawable.favorite_icon);
                    item.setChecked(true);
                    // add new
                    final ArrayList<String> inputs = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
                    // Removing before inserting at 0 moves an existing entry to the front instead
                    // of duplicating it: [B, A] plus A becomes [A, B].
                    inputs.remove(manga.name);
                    inputs.add(0, manga.name);
                    AppHelper.getInstance().getPrefs(this).putStringList("FAVORITES", inputs);
                    // A chapter list the adult filter emptied is not saved over the stored one.
                    if (!manga.chapterList.isEmpty() || !MangaJsonStore.hasManga(manga.name)) MangaJsonStore.saveManga(manga);
                }
                return true;
            }
            // Toggles the same way as the favorite item, using the FOLLOW list.
            case R.id.action_follow: {
                if (item.isChecked()) {
                    item.setIcon(R.drawable.notfollow_icon);
                    item.setChecked(false);
                    // remove
                    final ArrayList<String> inputs = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
                    inputs.remove(manga.name);
                    // save list
                    AppHelper.getInstance().getPrefs(this).putStringList("FOLLOW", inputs);
                    AppHelper.getInstance().setKeepMenu(this, true);
                } else {
                    item.setIcon(R.drawable.follow_icon);
                    item.setChecked(true);
                    // add new
                    final ArrayList<String> inputs = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
                    inputs.remove(manga.name);
                    inputs.add(0, manga.name);
                    AppHelper.getInstance().getPrefs(this).putStringList("FOLLOW", inputs);
                    // A chapter list the adult filter emptied is not saved over the stored one.
                    if (!manga.chapterList.isEmpty() || !MangaJsonStore.hasManga(manga.name)) MangaJsonStore.saveManga(manga);
                }

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads fresh details for one manga on detailExecutor and hands them to the activity on the UI
     * thread. It holds only a weak reference to the activity and works on its own copy of the
     * manga.
     */
    private class MangaLoader implements Runnable {
        private WeakReference<Detail> activityRef;
        private MangaInfo manga;
        private String[] urls;

        /**
         * The copy is made at construction, on the calling thread, through a serialize-and-parse
         * round trip of the activity's manga.
         */
        public MangaLoader(Detail activity, String... urls) {
            if (activity != null) {
                activityRef = new WeakReference<>(activity);
            }
            // Takes a copy of the activity's manga when the loader is created. The details load
            // into the copy, so the list the adapter reads is left alone until run hands the
            // result over on the UI thread.
            manga = MangaJsonStore.parseManga(MangaJsonStore.serializeManga(activityRef.get().manga));
            this.urls = urls;
        }

        @Override
        public void run() {
            if (activityRef != null) {
                // The activity reference is read after loading, so a screen closed during the
                // load is not touched afterwards.
                loadMangaState(urls);
                final Detail activity = activityRef.get();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.runOnUiThread(() -> {
                        // The list is cleared before copyMangaFields copies in the loaded fields,
                        // and showData then saves and displays the result.
                        activity.manga.chapterList.clear();
                        AppHelper.getInstance().copyMangaFields(activity.manga, manga);
                        activity.showData();
                    });
                }
            }
        }

        /**
         * Fills the copy from MangaPolishSource using urls[0]. For a manga in the DOWNLOAD list,
         * it recomputes each chapter's download state from the files on disk and measures storage;
         * for any other manga, storage becomes "". Any Throwable is printed, and the list is
         * returned as far as it was filled.
         */
        private List<MangaInfo.ChapterInfo> loadMangaState(String... urls)
        {
            try
            {
                final String mangaURL = urls[0];

                MangaPolishSource.getInstance().loadMangaDetails(manga.name, manga, mangaURL);
                // check downloaded
                final ArrayList<String> inputs = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                if (inputs.contains(manga.name)) {
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        // A status of 2 drops to 1 and must be earned again below: it returns to 2
                        // only when every image of the chapter is found locally.
                        if (chapter.downloadStatus == 2) {
                            chapter.downloadStatus = 1;
                        }
                        // loop image
                        int downloadCount = 0;
                        for (final MangaInfo.ImageInfo image : chapter.imageList)
                        {
                            if (AppHelper.findLocalFile(image.name, AppHelper.storageRootPath) != null)
                            {
                                downloadCount++;
                            }
                        }
                        chapter.downloadNumber = downloadCount;
                        // Example: 20 images with 20 found gives 2, while 12 found leaves the
                        // status as it was and records 12. An empty image list never reaches 2.
                        if(downloadCount > 0 && downloadCount == chapter.imageList.size()) chapter.downloadStatus = 2;
                        // check download and count
                        if (chapter.downloadStatus == 0 && AppHelper.fileExistsInStorage(manga.name + "/" + chapter.name, AppHelper.storageRootPath)) {
                            // A chapter with status 0 whose folder exists counts as started, which
                            // also marks the whole manga as downloading.
                            chapter.downloadStatus = 1;
                            manga.isDownloading = true;
                        }
                    }
                    // Measured synchronously on the loader thread.
                    manga.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + manga.name);
                } else {
                    manga.storage = "";
                }

                return manga.chapterList;
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            return manga.chapterList;
        }
    }

    /**
     * Logs the call with Logger.d, then starts the activity; a null intent is ignored without
     * starting anything.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * The same wrapper for startActivityForResult, passing the request code unchanged.
     */
    public static void safedk_ComponentActivity_startActivityForResult_400537aeb948a6492f65a13e4d0b0824(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
