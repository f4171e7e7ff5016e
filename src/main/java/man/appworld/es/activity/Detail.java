/*
 * Shows one manga's detail page: header fields, a chapter list drawn by DetailAdap, storage and
 * download controls, and a comments web view. onCreate starts from the manga in the static
 * AppHelper.currentManga (or the copy saved in the "CurrentManga" preferences), merges it with
 * stored data, fills the header and binds the adapter. It then hands a DataLoader to a
 * single-thread executor; the loader refreshes chapters from MangaSpanishSource and from files on
 * disk, and back on the UI thread showData applies the result. While a download is active,
 * loadDataInfo re-polls every 30 seconds from onResume until onPause. State is shared through
 * AppHelper statics, SharedPreferences lists and MangaJsonStore, so several handlers merge, reset
 * and save the same manga.
 */
package man.appworld.es.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import man.appworld.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AdManager;
import app.core.SpanishDownloadTask;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.ImageLoaderTask;
import app.core.MangaJsonStore;
import app.core.MangaSpanishSource;
import app.core.TouchFeedbackListener;
import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.es.adapter.DetailAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.apache.commons.io.FileUtils;

public class Detail extends AppCompatActivity
{
    /**
     * Read once, when the activity object is built. It can be null after the process is recreated;
     * onCreate then rebuilds it through onRestoreData. Several handlers later replace this
     * reference with the result of mergeMangaInfo.
     */
    private MangaInfo manga = AppHelper.currentManga;

    private ImageButton btnStorage;
    private TextView txtManga;
    private TextView txtGenres;
    private TextView txtAuthor;
    private TextView txtDesc;
    private TextView txtViews;

    private ImageButton btnSearchByAuthor;
    private ImageButton btnShowFullDesc;
    private ImageButton btnDownload;

    private ImageView imgManga;
    private ImageView imgStatus;

    private TextView txtChapters;
    private TextView txtPercent;
    private TextView txtStorage;
    private TextView txtUpdate;

    private RecyclerView lstDetail;

    private ToolTipRelativeLayout toolTipRelativeLayout;
    private DetailAdap detailAdapter;
    /**
     * Initial selected row given to DetailAdap when it is built. -1 means no row; the shown code
     * only reads it there.
     */
    private int selected_position = -1;
    /**
     * True while the user is scrolling the list, or just after an automatic scroll to the
     * last-read chapter. It blocks a second automatic scroll and postpones the deferred refresh in
     * onScrolled.
     */
    private boolean isScroll = false;
    /**
     * Marks a pending adapter refresh. showData, onResume and refreshData set it, and onScrolled
     * consumes it once the list is not scrolling.
     */
    private boolean isNotifyData = false;

    private ProgressDialog mProgress;
    private MyWebView webComment;
    private LinearLayout layoutChapter;
    private LinearLayout layoutComment;
    private TextView lblChapter;
    private TextView lblComment;
    private RelativeLayout webLayout;
    private String htmlComment;
    private TextView lblCommentCount;
    /**
     * Created along with the activity, so it posts to the main looper. It is used only to schedule
     * and cancel the loadDataInfo poll.
     */
    private Handler mHandler = new Handler();

    /**
     * True until the first onResume ends, so that first resume skips the extra storage-size
     * refresh; onCreate's data load covers it.
     */
    private boolean isInit = true;

    /**
     * Returns whether f resolves to a location under the storage root. Both paths are
     * canonicalized, so ".." segments and symlinks are resolved before the prefix test. An
     * IOException counts as outside, which makes callers skip the delete.
     */
    private static boolean isInsideStorage(File f)
    {
        try
        {
            // The root gets the same character filter the callers apply to their own paths, so
            // both sides of the comparison come from the same transformed form.
            final String root = (AppHelper.storageRootPath + "/").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            String base = new File(root).getCanonicalPath();
            // A canonical path has no trailing separator. Without the appended one, a root "/x/M"
            // would also match a sibling "/x/M2/..." by prefix.
            if (!base.endsWith(File.separator))
            {
                base += File.separator;
            }

            // Example: with base "/x/M/", the path "/x/M/A/../../y" canonicalizes to "/x/y" and
            // fails the test, while "/x/M/A/c1" passes.
            return f.getCanonicalPath().startsWith(base);
        }
        catch (IOException ex)
        {
            return false;
        }
    }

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

        btnStorage.setOnTouchListener(new TouchFeedbackListener());
        btnDownload.setOnTouchListener(new TouchFeedbackListener());

        btnStorage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);

                // Three choices: the positive button wipes all downloaded files of this manga, the
                // neutral one deletes only chapters marked read, and the negative one closes the
                // dialog.
                final AlertDialog dialog = new AlertDialog.Builder(Detail.this).create();
                dialog.setMessage(AppHelper.getStringRes(R.string.storage_dialog_message));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.storage_delete_all), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel all download task first
                        AppHelper.getInstance().cancelTask(manga.name);
                        // The manga's task is cancelled before anything is deleted, so the
                        // download task is not writing into the folder while it is emptied.
                        // startPendingTask follows the cancel, as in the download button's cancel
                        // branch.
                        AppHelper.getInstance().startPendingTask();

                        // Resets the stored copy: every chapter goes back to status 0 with no
                        // counted images and an empty image list, and the storage text and
                        // loadTime are cleared. When nothing is stored (null), this step is
                        // skipped.
                        MangaInfo m = MangaJsonStore.loadManga(manga.name);
                        if (m != null)
                        {
                            m.isDownloading = false;
                            for (MangaInfo.ChapterInfo chap : m.chapterList)
                            {
                                chap.downloadStatus = 0;
                                chap.downloadNumber = 0;
                                chap.imageList.clear();
                            }

                            m.storage = "";
                            m.loadTime = 0;
                            MangaJsonStore.saveManga(m);
                        }

                        final String path = AppHelper.storageRootPath + "/" + manga.name;
                        // Removes every run of characters outside word characters, the listed
                        // letter ranges, digits, underscore, slash, dot and hyphen. For example
                        // "root/One Piece!" becomes "root/OnePiece", so the folder used here is
                        // the filtered name.
                        final String clean = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File f = new File(clean);

                        try
                        {
                            // cleanDirectory empties the folder but keeps it. Any failure, such as
                            // a missing folder, is only logged, and the bookkeeping below still
                            // runs.
                            if (isInsideStorage(f))
                            {
                                FileUtils.cleanDirectory(f);
                            }
                        }
                        catch (Throwable ex)
                        {
                            Log.e("cleanDirectory", ex.getMessage());
                            ex.printStackTrace();
                        }

                        // Drops the manga from the DOWNLOAD list kept in preferences, which
                        // loadChapters checks before it inspects files on disk.
                        ArrayList<String> list = AppHelper.getInstance().getPrefs(Detail.this).getStringList("DOWNLOAD");
                        list.remove(manga.name);
                        AppHelper.getInstance().getPrefs(Detail.this).putStringList("DOWNLOAD", list);
                        AppHelper.getInstance().setKeepMenu(getApplicationContext(), true);

                        // Recomputes the shown size in the background from the same filtered path
                        // that was just cleaned.
                        AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, clean));

                        // Dialog clicks arrive on the UI thread, so this block runs at once.
                        // Merging again picks up the reset stored state before the list is
                        // redrawn.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                manga = AppHelper.getInstance().mergeMangaInfo(manga);
                                detailAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, AppHelper.getStringRes(R.string.storage_delete_read), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Delete only chapters already read
                        for (MangaInfo.ChapterInfo chap : manga.chapterList)
                        {
                            if (chap.isRead)
                            {
                                final String path = AppHelper.storageRootPath + "/" + manga.name + "/" + chap.name;
                                // Dots and slashes survive the filter, so a name containing ".."
                                // can still point upward. The canonical checks below reject any
                                // path that resolves outside the storage root or the manga's folder.
                                final String clean = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File f = new File(clean);

                                try
                                {
                                    // Both checks must pass: inside the storage root, and strictly
                                    // below this manga's folder. The appended separator means a
                                    // chapter with an empty name, whose path equals the manga
                                    // folder itself, is never deleted.
                                    if (isInsideStorage(f) && f.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                                    {
                                        FileUtils.deleteDirectory(f);
                                    }
                                }
                                catch (Throwable ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // Stays empty if measuring throws; an empty storage text later makes
                        // loadDataInfo compute the size again.
                        String size = "";
                        final String path = AppHelper.storageRootPath + "/" + manga.name;

                        try
                        {
                            final String clean = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File f = new File(clean);
                            // A missing folder is measured as 0 bytes, which
                            // byteCountToDisplaySize shows as "0 bytes". loadDataInfo and onResume
                            // treat that text as unknown and recompute.
                            size = FileUtils.byteCountToDisplaySize(f.exists() ? FileUtils.sizeOfDirectory(f) : 0);
                        }
                        catch (Throwable ex)
                        {
                            ex.printStackTrace();
                        }

                        // The deletion loop above used the list as it was before this merge. Read
                        // chapters of the merged copy are then reset and saved with the new size
                        // and a zero loadTime.
                        manga = AppHelper.getInstance().mergeMangaInfo(manga);
                        for (MangaInfo.ChapterInfo chap : manga.chapterList)
                        {
                            if (chap.isRead)
                            {
                                chap.downloadStatus = 0;
                                chap.downloadNumber = 0;
                                chap.imageList.clear();
                            }
                        }

                        manga.storage = size;
                        manga.loadTime = 0;
                        MangaJsonStore.saveManga(manga);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                txtStorage.setText(manga.storage);
                                detailAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);

                // Tag 0 means no active download, so the tap opens AddDownload. Any other tag (1
                // or 2) cancels. onCreate, onActivityResult and loadDataInfo set the tag.
                if ((int) btnDownload.getTag() == 0)
                {
                    AdManager.showAd(Detail.this);

                    // AddDownload receives the merged manga through the static field, not the
                    // intent. Its result comes back in onActivityResult with request code 0.
                    AppHelper.currentManga = AppHelper.getInstance().mergeMangaInfo(manga);
                    startActivityForResult(new Intent(Detail.this, AddDownload.class), 0);
                }
                else
                {
                    // The icon and tag are reset before the task is cancelled. Then only the
                    // stored copy's isDownloading is cleared and saved.
                    btnDownload.setImageResource(R.drawable.download_empty_icon);
                    btnDownload.setTag(0);

                    // Cancel task
                    AppHelper.getInstance().cancelTask(manga.name);
                    AppHelper.getInstance().startPendingTask();

                    MangaInfo m = MangaJsonStore.loadManga(manga.name);
                    if (m != null)
                    {
                        m.isDownloading = false;
                        MangaJsonStore.saveManga(m);
                    }
                }
            }
        });
    }

    /**
     * Applies freshly loaded data to the page. It runs on the UI thread from
     * DataLoader.onDataReady after the loaded fields have been copied into manga.
     */
    private void showData()
    {
        manga = AppHelper.getInstance().mergeMangaInfo(manga);
        // Opening the detail page clears the "new" flag and persists it, before the filter below
        // can empty the shown chapter list.
        manga.isNew = false;
        MangaJsonStore.saveManga(manga);

        //region Filter
        if (!AppHelper.isBlank(manga.genres) && !AppHelper.getInstance().isAdultContentEnabled(AppHelper.getInstance().getCurrentActivity()))
        {
            boolean isBlock = false;
            for (String name : MangaSpanishSource.adultGenres)
            {
                if (AppHelper.containsIgnoreCase(manga.genres, name))
                {
                    isBlock = true;
                }
            }

            if (isBlock)
            {
                Toast.makeText(AppHelper.getInstance().getCurrentActivity(), AppHelper.getStringRes(R.string.adult_content_blocked), Toast.LENGTH_LONG).show();
                manga.chapterList.clear();
            }
        }
        //endregion

        // Update adapter data
        detailAdapter.notifyDataSetChanged();

        // The cover is reloaded on the normal executor, keyed by the manga name plus ".jpg" under
        // the current download path.
        AppHelper.normalExecutor.execute(new ImageLoaderTask(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
        // Compares with the localized "completed" string, ignoring case. Any other status,
        // including null, shows the ongoing icon.
        if (AppHelper.getStringRes(R.string.status_completed).equalsIgnoreCase(manga.status))
        {
            // Completed status
            imgStatus.setImageResource(R.drawable.completed_icon);
        }
        else
        {
            // Ongoing status
            imgStatus.setImageResource(R.drawable.ongoing_icon);
        }

        if (manga.updateDate != null && !manga.updateDate.isEmpty())
        {
            txtUpdate.setVisibility(View.VISIBLE);
            // Drops a space followed by a time of the form H:MM:SS, so "updated 1:02:03" is shown
            // as "updated".
            txtUpdate.setText(manga.updateDate.replaceAll(" \\d+:\\d+:\\d+", ""));
        }
        else
        {
            txtUpdate.setVisibility(View.INVISIBLE);
        }

        // Counted after the adult filter, so a blocked manga shows 0 chapters.
        txtChapters.setText(manga.chapterList.size() + " " + AppHelper.getStringRes(R.string.chapters).toLowerCase());
        txtGenres.setText(manga.genres);
        txtAuthor.setText(manga.author);
        txtViews.setText(manga.views);

        // Nonblank views are shown as a grouped number. Blank views fall back to rating stars when
        // a rate is present; otherwise the raw text set just above stays.
        if (!AppHelper.isBlank(manga.views))
        {
            if (AppHelper.isBlank(manga.views))
            {
                if (!AppHelper.isBlank(manga.rate))
                {
                    txtViews.setText(AppHelper.formatRatingStars(manga.rate));
                }
            }
            else
            {
                try
                {
                    // Keeps only digits, so "12345 reads" becomes "12345" and is shown as "12,345
                    // views" (the grouping character follows the default locale). With no digits,
                    // or more than Long can hold, Long.valueOf throws, the exception is printed,
                    // and the raw views text stays.
                    String number = manga.views.replaceAll("[^\\d]", "");
                    DecimalFormat formatter = new DecimalFormat("#,###,###");

                    txtViews.setText(formatter.format(Long.valueOf(number)) + " views");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            if (!AppHelper.isBlank(manga.rate))
            {
                txtViews.setText(AppHelper.formatRatingStars(manga.rate));
            }
        }

        txtDesc.setText(manga.desc);
        txtDesc.setMovementMethod(new ScrollingMovementMethod());

        // Descriptions under 100 characters fit the text view, so the full-description button is
        // hidden but keeps its space (INVISIBLE). The author button uses GONE and frees its space.
        if (manga.desc.length() < 100)
        {
            btnShowFullDesc.setVisibility(Button.INVISIBLE);
        }
        else
        {
            btnShowFullDesc.setVisibility(Button.VISIBLE);
        }

        if (manga.author.isEmpty())
        {
            btnSearchByAuthor.setVisibility(Button.GONE);
        }
        else
        {
            btnSearchByAuthor.setVisibility(Button.VISIBLE);
        }

        // Enable auto Marquee
        txtGenres.setSingleLine();
        // A single-line TextView scrolls as a marquee only while selected, so both fields are
        // marked selected here.
        txtGenres.setSelected(true);
        txtAuthor.setSingleLine();
        txtAuthor.setSelected(true);

        SharedPreferences prefs = getSharedPreferences("MangaSpanishInfo", MODE_PRIVATE);
        // Saves the update date under "DATE-" plus the manga name. The same preference file holds
        // the last-read chapter name under the bare manga name, which is read below.
        prefs.edit().putString("DATE-" + manga.name, manga.updateDate).apply();


        //region Scroll to last chapter read
        String currChapter = prefs.getString(manga.name, "");
        // Finds the index of the last-read chapter by a case-insensitive name match. Example: for
        // chapters [c10, c9, c8] and a saved "C9", pos is 1. With no match, pos ends equal to the
        // list size, no scroll happens, and that size is still passed to setSelectedPos.
        if (!currChapter.isEmpty())
        {
            int pos = 0;
            for (MangaInfo.ChapterInfo chap : manga.chapterList)
            {
                if (chap.name.equalsIgnoreCase(currChapter))
                {
                    break;
                }

                pos++;
            }

            // Scroll list
            if (pos < manga.chapterList.size() && !isScroll)
            {
                lstDetail.smoothScrollToPosition(pos);
                isScroll = true;
            }

            detailAdapter.setSelectedPos(pos);
        }
        //endregion

        detailAdapter.isLoading = false;
        // Asks onScrolled to refresh the adapter once more after this update.
        isNotifyData = true;
    }

    /**
     * Loads chapters off the UI thread and then runs showData on the UI thread. The activity is
     * held through a WeakReference, and UI work is only posted if it is still reachable and open.
     */
    private class DataLoader implements Runnable
    {
        /**
         * Weak, so a loader still running after the page closes does not keep the activity alive.
         */
        private WeakReference<Detail> activityRef;
        private String[] params;
        /**
         * Private copy that the background thread fills. The activity sees its fields only in
         * onDataReady.
         */
        private MangaInfo manga;

        public DataLoader(Detail activity, String... params)
        {
            if (activity != null)
            {
                activityRef = new WeakReference<>(activity);
            }

            // This copies the manga at construction time. The loader changes only the copy, so
            // the list the adapter reads is left alone until onDataReady hands the result over on
            // the UI thread.
            manga = MangaJsonStore.parseManga(MangaJsonStore.serializeManga(activityRef.get().manga));
            this.params = params;
        }

        @Override
        public void run()
        {
            Detail activity = null;
            if (activityRef != null)
            {
                // Chapters load even if the activity is already gone; only the UI callback depends
                // on it, so the activity is read after the load and skipped if closed meanwhile.
                loadChapters(params);
                activity = activityRef.get();

                // The activity is checked on the worker thread for being finishing or destroyed
                // before UI work is posted.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                {
                    final Detail finalActivity = activity;
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onDataReady(finalActivity);
                        }
                    });
                }
            }
        }

        /**
         * Fills the private copy from the source and then reconciles each chapter's download
         * status with files on disk. The result is always the copy's chapter list. If any step
         * throws, the exception is printed and the list keeps whatever was filled before the
         * failure.
         */
        private List<MangaInfo.ChapterInfo> loadChapters(String... params)
        {
            try
            {
                // Load chapters from source
                MangaSpanishSource.getInstance().updateMangaInfo(manga.name, manga, manga.link);

                //region Check if chapters already exists on storage
                List<String> dl = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                // Disk checks run only for mangas in the DOWNLOAD list. Other mangas get an empty
                // storage text, which makes loadDataInfo measure the folder later.
                if (dl.contains(manga.name))
                {
                    for (MangaInfo.ChapterInfo chap : manga.chapterList)
                    {
                        if (chap.downloadStatus == 2)
                        {
                            // A complete chapter (2) is first lowered to 1. It gets 2 back below
                            // only if every image is found again.
                            chap.downloadStatus = 1;
                        }

                        // Check for existing files
                        int number = 0;
                        for (MangaInfo.ImageInfo img : chap.imageList)
                        {
                            // Check if this file existed
                            String path = AppHelper.findLocalFile(img.name, AppHelper.storageRootPath);
                            // Each image counts when findLocalFile locates its name under the
                            // storage root.
                            if (path != null)
                            {
                                number++;
                            }
                        }

                        // Update download status
                        chap.downloadNumber = number;
                        if (chap.downloadNumber > 0)
                        {
                            // Example: with 20 images and all 20 found, the status becomes 2; with
                            // 19 found it stays 1, or stays 0 if it was 0. A chapter with no
                            // images has a count of 0 and is never marked complete.
                            if (chap.downloadNumber == chap.imageList.size())
                            {
                                chap.downloadStatus = 2;
                            }
                        }

                        // Check again if this directory exists
                        if (chap.downloadStatus == 0 && AppHelper.fileExistsInStorage(manga.name + "/" + chap.name, AppHelper.storageRootPath))
                        {
                            chap.downloadStatus = 1;
                            manga.isDownloading = true;
                        }
                    }
                    String fileSize = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + manga.name);
                    manga.storage = fileSize;
                }
                else
                {
                    manga.storage = "";
                }
                //endregion

                return manga.chapterList;
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }

            return manga.chapterList;
        }

        private void onDataReady(final Detail activity)
        {
            if (!manga.copyright.isEmpty())
            {
                final String sFormat = "Obra bloqueada debido a derecho de autor o copyright (DMCA) por %s\n" + "\u00danicamente estar\u00e1n disponibles las \u00faltimas traducciones realizadas por fans antes de que sean licenciadas.\n" + "No olvides apoyar al autor de la mejor manera que puedas, visitando su web y comprando sus obras en tu pa\u00eds si es posible.";
                String srcName = manga.copyright;

                Toast.makeText(AppHelper.getInstance().getCurrentActivity(), String.format(new Locale("en"), sFormat, srcName), Toast.LENGTH_LONG).show();
            }

            // Show data
            activity.manga.chapterList.clear();
            AppHelper.getInstance().copyMangaFields(activity.manga, manga);
            activity.showData();
        }
    }

    /**
     * A single worker, so DataLoaders run one at a time in the order submitted. onDestroy shuts it
     * down.
     */
    private Executor detailExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread, either directly or through mHandler. It first removes any queued copy
     * of itself, so at most one poll is pending.
     */
    private Runnable loadDataInfo = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.removeCallbacks(loadDataInfo);

            // While downloading, the manga is re-merged, the percent text updates in the
            // background, and the next poll is set for 30 * 1000 ms, which is 30 seconds. When not
            // downloading, the percent text clears and the button goes back to tag 0, which breaks
            // the polling chain.
            if (manga.isDownloading)
            {
                manga = AppHelper.getInstance().mergeMangaInfo(manga);

                AppHelper.lowPriorityExecutor.execute(new AppHelper.PercentTextUpdater(txtPercent, manga));
                mHandler.postDelayed(loadDataInfo, 30 * 1000);
            }
            else
            {
                txtPercent.setText("");
                btnDownload.setImageResource(R.drawable.download_empty_icon);
                btnDownload.setTag(0);
            }

            // "0 bytes" counts as unknown, the same as an empty text, so the folder size is
            // computed again instead of showing zero.
            if (!manga.storage.isEmpty() && !manga.storage.contentEquals("0 bytes"))
            {
                txtStorage.setText(manga.storage);
            }
            else
            {
                AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
            }
        }
    };

    /**
     * RESULT_OK comes from AddDownload and starts a SpanishDownloadTask keyed by the manga name. The
     * request code is not checked. The button tag then becomes 2 if isTaskNew is true, otherwise
     * 1, and polling starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            // The task is keyed by the manga name, the same key cancelTask and isTaskPending use
            // elsewhere in this class.
            manga.isDownloading = true;
            AppHelper.getInstance().startTask(manga.name, new SpanishDownloadTask(manga.name));

            AdManager.showAd(Detail.this);
        }

        // This runs for any result code, so coming back from AddDownload without confirming still
        // refreshes the button for a download already in progress.
        if (manga.isDownloading)
        {
            // When isTaskPending is true, the button gets tag 2 and the pending icon. Otherwise it
            // gets tag 1 and the progress icon. Both nonzero tags make a later tap cancel.
            if (AppHelper.getInstance().isTaskPending(manga.name))
            {
                btnDownload.setTag(2); // Downloading
                btnDownload.setImageResource(R.drawable.pending_icon);
            }
            else
            {
                btnDownload.setImageResource(R.drawable.download_progress_icon);
                btnDownload.setTag(1); // Pending
            }

            // Runs the poll at once instead of waiting for the next resume. This refreshes the
            // percent text and starts the 30-second cycle.
            loadDataInfo.run();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views resolve the theme's
        // attributes, including backgroundDark and backgroundColor used by showChapter and
        // showComment.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // Set the content view
        setContentView(R.layout.main_detail);

        // currentSourceCode doubles as the language code. initDataComment dereferences it, so this
        // fills it from MANGA-SOURCE in RootInfo when unset.
        if (AppHelper.currentSourceCode == null)
        {
            final SharedPreferences prefs = getSharedPreferences("RootInfo", MODE_PRIVATE);
            final String source = prefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }

        // Switches the global preference names to this source's files, so later AppHelper
        // preference reads in this process use them.
        AppHelper.prefsName = "MangaSpanishInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaSpanish_preferences";

        // Lets a swipe from the left edge close the page. The touch zone is the leftmost tenth of
        // the width, and a swipe closes past a quarter of the width or above the velocity
        // threshold.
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

        initPage();

        lblChapter.setText(AppHelper.getStringRes(R.string.chapters));
        lblComment.setText(AppHelper.getStringRes(R.string.drawer_comment));

        // A null manga means the static field was lost. It is rebuilt from the "CurrentManga"
        // preference only when a saved state bundle exists.
        if (manga == null)
        {
            onRestoreData(savedInstanceState);
        }

        manga = AppHelper.getInstance().mergeMangaInfo(manga);

        // Show data
        txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        txtGenres.setText(manga.genres);
        txtAuthor.setText(manga.author);
        txtChapters.setText(manga.chapterList.size() + " " + AppHelper.getStringRes(R.string.chapters).toLowerCase());
        txtViews.setText(manga.views);

        if (!AppHelper.isBlank(manga.views))
        {
            if (AppHelper.isBlank(manga.views))
            {
                if (!AppHelper.isBlank(manga.rate))
                {
                    txtViews.setText(AppHelper.formatRatingStars(manga.rate));
                }
            }
            else
            {
                try
                {
                    String number = manga.views.replaceAll("[^\\d]", "");
                    DecimalFormat formatter = new DecimalFormat("#,###,###");

                    txtViews.setText(formatter.format(Long.valueOf(number)) + " views");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            if (!AppHelper.isBlank(manga.rate))
            {
                txtViews.setText(AppHelper.formatRatingStars(manga.rate));
            }
        }

        txtDesc.setText(manga.desc);

        // Placeholder until loadDataInfo or StorageSizeLoader writes the real size.
        txtStorage.setText("...KB");
        if (manga.updateDate != null && !manga.updateDate.isEmpty())
        {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(manga.updateDate.replaceAll(" \\d+:\\d+:\\d+", ""));
        }
        else
        {
            txtUpdate.setVisibility(View.INVISIBLE);
        }

        if (manga.desc.length() < 100)
        {
            btnShowFullDesc.setVisibility(Button.INVISIBLE);
        }
        else
        {
            btnShowFullDesc.setVisibility(Button.VISIBLE);
        }

        if (manga.author.isEmpty())
        {
            btnSearchByAuthor.setVisibility(Button.GONE);
        }
        else
        {
            btnSearchByAuthor.setVisibility(Button.VISIBLE);
        }

        // Show manga image
        if (!AppHelper.isBlank(manga.imgLink))
        {
            AppHelper.normalExecutor.execute(new ImageLoaderTask(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
        }

        // Set manga status
        if (AppHelper.getStringRes(R.string.status_completed).equalsIgnoreCase(manga.status))
        {
            // Completed status
            imgStatus.setImageResource(R.drawable.completed_icon);
        }
        else
        {
            // Ongoing status
            imgStatus.setImageResource(R.drawable.ongoing_icon);
        }

        // Bind adapter
        detailAdapter = new DetailAdap(this, manga, selected_position);
        lstDetail.setAdapter(detailAdapter);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));

        lstDetail.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Detect scrolling
        lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                if (isNotifyData && !isScroll)
                {
                    detailAdapter.notifyDataSetChanged();
                    isNotifyData = false;
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                // Any state other than idle counts as scrolling; returning to idle clears isScroll
                // and allows the next automatic scroll.
                isScroll = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });

        // Set ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(manga.name);

        // Load data
        if (AppHelper.isNetworkAvailable(this))
        {
            detailExecutor.execute(new DataLoader(this, manga.link));
        }

        txtDesc.setMovementMethod(new ScrollingMovementMethod());

        //region Check downloading status
        if (manga.isDownloading)
        {
            if (AppHelper.getInstance().isTaskPending(manga.name))
            {
                btnDownload.setTag(2); // Downloading
                btnDownload.setImageResource(R.drawable.pending_icon);
            }
            else
            {
                // Pending status
                btnDownload.setImageResource(R.drawable.download_progress_icon);
                btnDownload.setTag(1);
            }
        }
        else
        {
            btnDownload.setImageResource(R.drawable.download_empty_icon);
            btnDownload.setTag(0);
        }
        //endregion

        final String link = AppHelper.HTTP_HOME_URL + "MangaSpanish/" + manga.name.replaceAll(" ", "-");
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(link, new AppHelper.LoadCallback()
        {
            public void onResult(final String count)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        lblCommentCount.setVisibility(View.VISIBLE);
                        lblCommentCount.setText(count);
                    }
                });
            }
        }));
    }

    public void gotoBottom(View view)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        try
        {
            if (lstDetail != null)
            {
                // With an empty list the target is -1. Any exception from the scroll is caught and
                // printed.
                lstDetail.smoothScrollToPosition(manga.chapterList.size() - 1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void gotoTop(View view)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        if (lstDetail != null)
        {
            lstDetail.smoothScrollToPosition(0);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initDataComment()
    {
        WebSettings webSettings = webComment.getSettings();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Third-party cookies are enabled per view, an API that exists from Lollipop on; on
            // older versions only the global cookie setting above applies.
            cookieManager.setAcceptThirdPartyCookies(webComment, true);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support routes pop-up requests to onCreateWindow below instead of
        // loading them in this view.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webComment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }

        webComment.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webComment.setWebViewClient(new MyWebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                try
                {
                    // Each page start replaces the progress dialog and shows a new cancelable one.
                    // onProgressChanged dismisses it when progress reaches 100.
                    if (mProgress != null)
                    {
                        mProgress.dismiss();
                    }

                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        webComment.setWebChromeClient(new WebChromeClient()
        {
            // Closes a pop-up made by onCreateWindow. The pop-up view is removed, the keyboard is
            // hidden, the view is destroyed, and the main comment view is shown again.
            @Override
            public void onCloseWindow(WebView window)
            {
                // Remove the closing view
                webLayout.removeView(window);

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) AppHelper.getInstance().getCurrentActivity().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(window.getWindowToken(), 0);
                window.destroy();

                // Show main view
                webComment.setVisibility(View.VISIBLE);
                webComment.requestFocus();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                WebView vidYoutube = new MyWebView(AppHelper.getInstance().getCurrentActivity());

                vidYoutube.getSettings().setJavaScriptEnabled(true);
                vidYoutube.getSettings().setSupportZoom(true);
                vidYoutube.getSettings().setBuiltInZoomControls(true);
                vidYoutube.getSettings().setDomStorageEnabled(true);
                vidYoutube.getSettings().setLoadWithOverviewMode(true);
                vidYoutube.getSettings().setUseWideViewPort(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    vidYoutube.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
                }

                vidYoutube.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                vidYoutube.setWebViewClient(new MyWebViewClient()
                {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon)
                    {
                        try
                        {
                            if (mProgress != null)
                            {
                                mProgress.dismiss();
                            }

                            mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                // The pop-up reuses this chrome client, so its own pop-ups and its close request
                // follow the same path.
                vidYoutube.setWebChromeClient(this);
                vidYoutube.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                webLayout.addView(vidYoutube, 0);
                vidYoutube.requestFocus();

                webComment.setVisibility(View.GONE);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(vidYoutube);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                if (progress == 100)
                {
                    if (mProgress != null)
                    {
                        mProgress.dismiss();
                    }
                }
            }
        });

        //region Set CC and hl
        String sHL = AppHelper.currentSourceCode.toUpperCase();
        if (sHL.equalsIgnoreCase("AR")) sHL = "AR";
        if (sHL.equalsIgnoreCase("VI")) sHL = "VN";
        if (sHL.equalsIgnoreCase("ZH")) sHL = "CN";

        final String myLang = AppHelper.currentSourceCode.toLowerCase() + "_" + sHL;
        //endregion

        String url = AppHelper.HTTP_HOME_URL + "MangaSpanish/" + manga.name.replaceAll(" ", "-");
        try
        {
            // The whole page link is percent-encoded so it can sit inside another URL. On failure,
            // the link stays unencoded.
            url = URLEncoder.encode(url, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // The comments URL template receives the encoded link twice and then the locale.
        String strReturn = String.format(AppHelper.FB_COMMENTS_URL, url, url, myLang);
        webComment.loadUrl(strReturn);
    }

    public void showChapter(View v)
    {
        // The active tab gets backgroundDark and the other tab gets backgroundColor; showComment
        // applies the same two colors the other way round.
        int colorLayoutMain;
        int colorLayoutChapter;

        Resources.Theme theme = this.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValue2 = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundDark, typedValue, true);
        theme.resolveAttribute(R.attr.backgroundColor, typedValue2, true);
        colorLayoutMain = typedValue.data;
        colorLayoutChapter = typedValue2.data;

        // v is null when called from code, and then the shake animation is skipped.
        if (v != null)
        {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
        }

        layoutChapter.setBackgroundColor(colorLayoutMain);
        layoutComment.setBackgroundColor(colorLayoutChapter);

        webComment.setVisibility(View.INVISIBLE);
        lstDetail.setVisibility(View.VISIBLE);

        // Switching back to chapters hides any keyboard opened while typing in the comment view.
        View focusedView = this.getCurrentFocus();
        if (focusedView != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    public void showComment(View v)
    {
        int colorLayoutMain;
        int colorLayoutChapter;

        Resources.Theme theme = this.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValue2 = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundDark, typedValue, true);
        theme.resolveAttribute(R.attr.backgroundColor, typedValue2, true);
        colorLayoutMain = typedValue.data;
        colorLayoutChapter = typedValue2.data;

        if (v != null)
        {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
        }

        layoutChapter.setBackgroundColor(colorLayoutChapter);
        layoutComment.setBackgroundColor(colorLayoutMain);

        webComment.setVisibility(View.VISIBLE);
        lstDetail.setVisibility(View.INVISIBLE);

        // The comment page is rebuilt and reloaded on every switch to this tab.
        initDataComment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        //region Save data
        // Create data json
        final String json = MangaJsonStore.serializeManga(manga);

        SharedPreferences p = getSharedPreferences("CurrentManga", MODE_PRIVATE);
        p.edit().putString("MangaInfo", json).apply();

        outState.putString("COVER_PATH", AppHelper.currentDownloadPath);
        outState.putString("STORE_PATH", AppHelper.storageRootPath);
        outState.putBoolean("DisableAds", AdManager.adsRemoved);
        //endregion

        super.onSaveInstanceState(outState);
    }

    /**
     * Only acts when a saved bundle exists. The manga is parsed from preferences only if it is
     * still null. The paths always overwrite the statics. The ads flag can only switch ad removal
     * on, never off.
     */
    public void onRestoreData(Bundle savedInstanceState)
    {
        //region Load data
        if (savedInstanceState != null)
        {
            if (manga == null)
            {
                SharedPreferences p = getSharedPreferences("CurrentManga", MODE_PRIVATE);
                String json = p.getString("MangaInfo", "");

                manga = MangaJsonStore.parseManga(json);
            }

            AppHelper.currentDownloadPath = savedInstanceState.getString("COVER_PATH");
            AppHelper.storageRootPath = savedInstanceState.getString("STORE_PATH");

            if (savedInstanceState.getBoolean("DisableAds", false))
            {
                AdManager.adsRemoved = true;
            }
        }
        //endregion
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stop current task job
        mHandler.removeCallbacks(loadDataInfo);
    }

    /**
     * Forces a full refresh: the scroll guard is cleared and a deferred notify is requested, the
     * manga is re-merged, and the folder size is measured again.
     */
    public void refreshData()
    {
        isScroll = false;
        isNotifyData = true;

        // Refresh data
        manga = AppHelper.getInstance().mergeMangaInfo(manga);

        AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
        detailAdapter.notifyDataSetChanged();
    }

    public void showImageFull(View v)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);

        final View vPopup = getLayoutInflater().inflate(R.layout.custom_image, null);
        // Any earlier tooltip is removed before a new one is shown, so only one popup is visible
        // at a time.
        if (toolTipRelativeLayout != null)
        {
            toolTipRelativeLayout.removeAllViews();
        }

        toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        final ToolTip toolTip = new ToolTip()
                .withContentView(vPopup)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        final ImageView imageView = vPopup.findViewById(R.id.img2Manga);
        // The popup image is sized at least to the chapter list's current width and height, and
        // the cover is loaded into it in the background.
        imageView.setMinimumWidth(lstDetail.getWidth());
        imageView.setMinimumHeight(lstDetail.getHeight());

        AppHelper.normalExecutor.execute(new ImageLoaderTask(imageView, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
        toolTipRelativeLayout.showToolTipForView(toolTip, v);
    }

    public void showDescription(View v)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);

        if (toolTipRelativeLayout != null)
        {
            toolTipRelativeLayout.removeAllViews();
        }

        toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        final ToolTip toolTip = new ToolTip()
                .withText(manga.desc).
                withColor(Color.DKGRAY).
                withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        toolTipRelativeLayout.showToolTipForView(toolTip, v);
    }

    public void searchByAuthor(View v)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);

        // The author is passed to SearchByAuthor through a static field, not the intent.
        AppHelper.lastAuthor = manga.author;
        startActivity(new Intent(Detail.this, SearchByAuthor.class));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Destroy ad
        AdManager.destroy(this);

        // shutdown lets a DataLoader that was already submitted finish. Its UI callback is skipped
        // by the destroyed check in DataLoader.run.
        AppHelper.getInstance().releaseWebView(webComment);
        ((ExecutorService) detailExecutor).shutdown();
        finishAndRemoveTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.customdetailmenu, menu);

        // The favorite and follow icons start out checked when the manga name is in the FAVORITES
        // or FOLLOW preference list.
        List<String> favList = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
        if (favList.contains(manga.name))
        {
            MenuItem item = menu.findItem(R.id.action_favorite);

            item.setIcon(R.drawable.is_favorites);
            item.setChecked(true);
        }

        List<String> lstFollows = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
        if (lstFollows.contains(manga.name))
        {
            MenuItem item2 = menu.findItem(R.id.action_follow);

            item2.setIcon(R.drawable.manga_follow_on);
            item2.setChecked(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // An IllegalStateException from the back handling falls back to a plain finish.
                try
                {
                    super.onBackPressed();
                }
                catch (IllegalStateException e)
                {
                    finish();
                }

                return true;
            case R.id.action_favorite:
                if (item.isChecked())
                {
                    item.setIcon(R.drawable.not_favorites);
                    item.setChecked(false);

                    // Add/remove items
                    ArrayList<String> list = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
                    list.remove(manga.name);
                    AppHelper.getInstance().getPrefs(this).putStringList("FAVORITES", list);
                    AppHelper.getInstance().setKeepMenu(this, true);
                }
                else
                {
                    item.setIcon(R.drawable.is_favorites);
                    item.setChecked(true);

                    // Add/remove items
                    ArrayList<String> list = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
                    // Removing before inserting at the front keeps the name once and moves it to
                    // the top. For example [A, B] with B added becomes [B, A].
                    list.remove(manga.name);
                    list.add(0, manga.name);
                    AppHelper.getInstance().getPrefs(this).putStringList("FAVORITES", list);

                    // A chapter list the adult filter emptied is not saved over the stored one.
                    if (!manga.chapterList.isEmpty() || !MangaJsonStore.hasManga(manga.name))
                        MangaJsonStore.saveManga(manga);
                }

                return true;
            case R.id.action_follow:
                if (item.isChecked())
                {
                    item.setIcon(R.drawable.manga_follow_off);
                    item.setChecked(false);

                    // Add/remove items
                    ArrayList<String> list = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
                    list.remove(manga.name);
                    AppHelper.getInstance().getPrefs(this).putStringList("FOLLOW", list);
                    AppHelper.getInstance().setKeepMenu(this, true);
                }
                else
                {
                    item.setIcon(R.drawable.manga_follow_on);
                    item.setChecked(true);

                    // Add/remove items
                    ArrayList<String> list = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
                    // The same move-to-front as for favorites: remove, then insert at index 0.
                    list.remove(manga.name);
                    list.add(0, manga.name);
                    AppHelper.getInstance().getPrefs(this).putStringList("FOLLOW", list);

                    // A chapter list the adult filter emptied is not saved over the stored one.
                    if (!manga.chapterList.isEmpty() || !MangaJsonStore.hasManga(manga.name))
                        MangaJsonStore.saveManga(manga);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The ad variant follows the current orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            AdManager.showPortraitAd(this);
        }
        else
        {
            AdManager.showLandscapeAd(this);
        }

        // Each resume clears the scroll guard, redraws the list and restarts the download poll.
        // That poll may show a cached storage size or start measuring it.
        isScroll = false;
        detailAdapter.notifyDataSetChanged();
        loadDataInfo.run();

        // Skipped on the first resume after onCreate. Later resumes re-merge the manga, since
        // another page may have changed its stored state.
        if (!isInit)
        {
            manga = AppHelper.getInstance().mergeMangaInfo(manga);

            if (!manga.storage.isEmpty() && !manga.storage.contentEquals("0 bytes"))
            {
                txtStorage.setText(manga.storage);
            }
            else
            {
                AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
            }
        }
        isInit = false;

        //region Apply orientation
        try
        {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        //endregion

        // Skip if there is no chapter available
        int cCount = manga.chapterList.size();
        // An empty list, for example one cleared by the adult filter, skips the scroll to the
        // last-read chapter.
        if (cCount == 0)
        {
            return;
        }

        //region Scroll to last chapter read
        SharedPreferences prefs = getSharedPreferences("MangaSpanishInfo", MODE_PRIVATE);
        String currChapter = prefs.getString(manga.name, "");
        // The same last-read search as in showData: a case-insensitive name match gives the index,
        // and no match gives the list size, so nothing scrolls. Here any exception from scrolling
        // or selection is caught and printed.
        if (!currChapter.isEmpty())
        {
            int pos = 0;
            for (MangaInfo.ChapterInfo chap : manga.chapterList)
            {
                if (chap.name.equalsIgnoreCase(currChapter))
                {
                    break;
                }

                pos++;
            }

            try
            {
                // Scroll list
                if (pos < manga.chapterList.size() && !isScroll)
                {
                    lstDetail.smoothScrollToPosition(pos);
                    isScroll = true;
                }

                detailAdapter.setSelectedPos(pos);
                isNotifyData = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        //endregion
    }
}
