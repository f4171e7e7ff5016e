/*
 * Shows one manga's details, its chapter list and a comments web page, and lets the user manage
 * its downloads, storage, favorite and follow state. onCreate fills the views from
 * AppHelper.currentManga merged with stored data. MangaLoader then refreshes a copy on
 * detailExecutor and hands it back on the UI thread to showData, which saves it, applies the
 * adult-genre filter and restores the last-read position. While a download runs, loadDataInfo
 * reposts itself on mHandler every 30 seconds to refresh the percentage and storage size, and
 * onPause stops it. The download button's tag holds its state: 0 idle, 1 downloading, 2 pending.
 */
package man.appworld.zh.activity;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import man.appworld.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.zh.adapter.DetailAdap;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaChineseSource;
import app.core.ChineseDownloadTask;
import app.core.ChineseImageLoadTask;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.MangaJsonStore;
import app.core.TouchFeedbackListener;

import org.apache.commons.io.FileUtils;

public class Detail extends AppCompatActivity {
    /**
     * Read from the shared AppHelper.currentManga when the activity is constructed. If that is
     * null after the process was restarted, onCreate calls onRestoreData, which rebuilds the manga
     * from the CurrentManga preferences.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private ImageView imgManga;
    private ImageView imgStatus;

    private TextView txtManga;
    private TextView txtChapters;
    private TextView txtUpdate;
    private TextView txtGenres;
    private TextView txtAuthor;
    private TextView txtViews;
    private TextView txtDesc;
    private TextView txtStorage;
    private TextView txtPercent;
    private RecyclerView lstDetail;
    private ImageButton btnStorage;
    private ImageButton btnDownload;
    private ImageButton btnShowFullDesc;
    private ImageButton btnSearchByAuthor;
    private DetailAdap detailAdapter;
    /**
     * Passed to DetailAdap when the adapter is created. The highlighted row is later moved through
     * setSelectedPos.
     */
    private int selected_position = -1;
    private ToolTipRelativeLayout toolTipRelativeLayout;
    /**
     * True while the list is moving, or after a programmatic scroll to the last-read chapter. It
     * blocks further automatic scrolls and the redraw in onScrolled.
     */
    private boolean isScroll = false;
    /**
     * Set when new data has arrived. The next onScrolled call made while isScroll is false redraws
     * the list once and clears the flag.
     */
    private boolean isNotifyData = false;
    private ProgressDialog mProgress;
    private MyWebView webComment;
    private RelativeLayout webLayout;
    private LinearLayout layoutChapter;
    private LinearLayout layoutComment;
    private TextView lblChapter;
    private TextView lblComment;
    private TextView lblCommentCount;
    private String htmlComment;

    private Handler mHandler = new Handler();
    /**
     * True until the end of the first onResume, so the storage refresh in onResume is skipped
     * right after onCreate.
     */
    private boolean isInit = true;
    /**
     * A single worker thread, so MangaLoader runs execute one after another. onDestroy shuts it
     * down.
     */
    private Executor detailExecutor = Executors.newSingleThreadExecutor();

    private Runnable loadDataInfo = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first means a direct run() call from onResume or
            // onActivityResult still leaves at most one queued repost.
            mHandler.removeCallbacks(loadDataInfo);

            if (manga.isDownloading) {
                // Merging with the stored record picks up the progress the download task has saved
                // since the last run.
                manga = AppHelper.getInstance().mergeMangaInfo(manga);
                AppHelper.lowPriorityExecutor.execute(new AppHelper.PercentTextUpdater(txtPercent, manga));
                // Reposts in 30,000 ms, which is 30 s. This happens only while the manga is
                // downloading, so the loop stops by itself once the download ends.
                mHandler.postDelayed(loadDataInfo, 30000);
            } else {
                txtPercent.setText("");
                btnDownload.setImageResource(R.drawable.download_empty_icon);
                btnDownload.setTag(0);
            }

            // An empty value or "0 bytes" means the size is not known. The size is then measured
            // off the UI thread from storageRootPath/name. Otherwise the stored text is shown as
            // it is.
            if (manga.storage.isEmpty() || manga.storage.contentEquals("0 bytes"))
                AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
            else
                txtStorage.setText(manga.storage);
        }
    };

    /**
     * Binds every view field and wires the storage and download buttons. It must run after
     * setContentView and before any other method touches these fields.
     */
    private void initPage() {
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
        btnStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The storage dialog offers three choices: delete all files, delete only read
                // chapters, or cancel.
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                AlertDialog alertDialog = new AlertDialog.Builder(Detail.this).create();
                alertDialog.setMessage(AppHelper.getStringRes(R.string.storage_dialog_message));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.storage_delete_all),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The task is cancelled before the next pending task starts, so
                                // the queue moves on without this manga.
                                AppHelper.getInstance().cancelTask(manga.name);
                                AppHelper.getInstance().startPendingTask();

                                // Resets the stored record: every chapter's download status and
                                // count go to 0, image lists are cleared, and storage and loadTime
                                // are reset. A manga with no stored record skips this part.
                                MangaInfo mangaDb = MangaJsonStore.loadManga(manga.name);
                                if (mangaDb != null) {
                                    mangaDb.isDownloading = false;

                                    for (MangaInfo.ChapterInfo chapter : mangaDb.chapterList) {
                                        chapter.downloadStatus = 0;
                                        chapter.downloadNumber = 0;
                                        chapter.imageList.clear();
                                    }
                                    mangaDb.storage = "";
                                    mangaDb.loadTime = 0;

                                    MangaJsonStore.saveManga(mangaDb);
                                }

                                // The filter drops every character except word characters, digits,
                                // the two listed Unicode ranges, "_", "/", "." and "-". For
                                // example, "/sdcard/Manga" + "/" + "One Piece!" gives
                                // "/sdcard/Manga/OnePiece".
                                String dir = (AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File fileDir = new File(dir);
                                try {
                                    // Empties the folder but keeps it. A failure such as a missing
                                    // folder is logged, and the rest of the reset still runs.
                                    // A name the filter empties would name the storage root, and one
                                    // with "../" a folder outside it.
                                    if (!manga.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty() && fileDir.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                                        FileUtils.cleanDirectory(fileDir);
                                } catch (Throwable e) {
                                    Log.e("cleanDirectory", e.getMessage());
                                    e.printStackTrace();
                                }
                                // Removing the name from DOWNLOAD makes MangaLoader stop
                                // recounting local files for this manga.
                                ArrayList<String> downloads = AppHelper.getInstance().getPrefs(Detail.this).getStringList("DOWNLOAD");
                                downloads.remove(manga.name);
                                AppHelper.getInstance().getPrefs(Detail.this).putStringList("DOWNLOAD", downloads);

                                AppHelper.getInstance().setKeepMenu(getApplicationContext(), true);
                                // Measures the size again from the filtered folder, which is now
                                // empty.
                                AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, dir));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Merges the reset record back into manga so the list
                                        // shows every chapter as not downloaded.
                                        manga = AppHelper.getInstance().mergeMangaInfo(manga);
                                        detailAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, AppHelper.getStringRes(R.string.storage_delete_read),
                        new DialogInterface.OnClickListener() {
                            // Deletes only the folders of chapters marked read. Unread chapters
                            // and their files are kept.
                            public void onClick(DialogInterface dialog, int which) {
                                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                                    // A manga or chapter name the filter empties would point at the storage root or the manga's folder.
                                    if (chapter.isRead && !manga.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty() && !chapter.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) {
                                        // For example, root "/sdcard/Manga", manga "A B" and
                                        // chapter "Ch 1" give "/sdcard/Manga/AB/Ch1".
                                        String dir = ((AppHelper.storageRootPath + "/" + manga.name) + "/" + chapter.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                        File fileDir = new File(dir);
                                        try {
                                            // A chapter name with "../" would point at another manga's folder or above the storage root.
                                            if (fileDir.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                                                FileUtils.deleteDirectory(fileDir);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Measures what is left. A missing folder gives 0, which
                                // commons-io displays as "0 bytes". An error leaves an empty
                                // string. loadDataInfo and onResume treat both values as "not
                                // measured".
                                String dirParent = (AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                long size = 0;
                                try {
                                    File fileDirParent = new File(dirParent);
                                    if (fileDirParent.exists())
                                        size = FileUtils.sizeOfDirectory(fileDirParent);
                                    dirParent = FileUtils.byteCountToDisplaySize(size);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    dirParent = "";
                                }
                                // The merged copy is reset for read chapters only, so the stored
                                // download state of unread chapters is kept when it is saved.
                                manga = AppHelper.getInstance().mergeMangaInfo(manga);

                                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                                    if (chapter.isRead) {
                                        chapter.downloadStatus = 0;
                                        chapter.downloadNumber = 0;
                                        chapter.imageList.clear();
                                    }
                                }
                                manga.storage = dirParent;
                                manga.loadTime = 0;
                                MangaJsonStore.saveManga(manga);

                                // The lambda needs an effectively final copy, because dirParent is
                                // reassigned above.
                                String finalDirParent = dirParent;
                                runOnUiThread(() -> {
                                    txtStorage.setText(finalDirParent);
                                    detailAdapter.notifyDataSetChanged();
                                });
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel),
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            }
        });
        btnDownload.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            // onCreate and onActivityResult set the tag before any click can arrive, so the
            // unboxing always sees a value.
            Integer status = (Integer) btnDownload.getTag();
            if (status == 0) {
                AdManager.showAd(this);

                // Publishes the merged manga in AppHelper.currentManga before AddDownload opens.
                // Its result returns to onActivityResult with request code 0.
                AppHelper.currentManga = AppHelper.getInstance().mergeMangaInfo(manga);
                startActivityForResult(new Intent(this, AddDownload.class), 0);
            } else {
                // Tags 1 and 2 both cancel. The button goes back to idle, and the stored record is
                // marked not downloading. Files already downloaded are kept.
                btnDownload.setImageResource(R.drawable.download_empty_icon);
                btnDownload.setTag(0);

                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();

                MangaInfo mangaDb = MangaJsonStore.loadManga(manga.name);
                if (mangaDb != null) {
                    mangaDb.isDownloading = false;
                    MangaJsonStore.saveManga(mangaDb);
                }
            }
        });
    }

    private void onLoadComment(String html) {
        lblCommentCount.setVisibility(View.VISIBLE);
        // Shows the text passed in by the comments loader that onCreate starts.
        lblCommentCount.setText(html);
    }

    /**
     * Runs on the UI thread once MangaLoader has copied fresh data into manga. It redraws every
     * field, because the loaded values may differ from those onCreate showed.
     */
    private void showData() {
        // Hide content when it is adult
        manga = AppHelper.getInstance().mergeMangaInfo(manga);
        // Opening the detail page clears the new flag in storage. This is saved before the adult
        // filter, so the cleared chapter list is never stored.
        manga.isNew = false;
        MangaJsonStore.saveManga(manga);
        if (!AppHelper.isBlank(manga.genres) && !AppHelper.getInstance().isAdultContentEnabled(AppHelper.getInstance().getCurrentActivity())) {
            boolean isAdult = false;
            // One matching adult genre is enough to block the chapter list.
            for (String adultGenre : MangaChineseSource.adultGenres) {
                if (AppHelper.containsIgnoreCase(manga.genres, adultGenre))
                    isAdult = true;
            }
            if (isAdult) {
                Toast.makeText(AppHelper.getInstance().getCurrentActivity(), AppHelper.getStringRes(R.string.adult_content_blocked), Toast.LENGTH_LONG).show();
                manga.chapterList.clear();
            }
        }

        detailAdapter.notifyDataSetChanged();

        // The cover is loaded on AppHelper.normalExecutor, so decoding the image does not block
        // the UI thread.
        AppHelper.normalExecutor.execute(new ChineseImageLoadTask(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));

        if (AppHelper.getStringRes(R.string.status_completed).equalsIgnoreCase(manga.status))
            imgStatus.setImageResource(R.drawable.completed_icon);
        else
            imgStatus.setImageResource(R.drawable.ongoing_icon);
        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            txtUpdate.setVisibility(View.VISIBLE);
            // Removes a trailing " h:m:s" time. For example, "Updated 10:05:33" becomes "Updated".
            txtUpdate.setText(manga.updateDate.replaceAll(" \\d+:\\d+:\\d+", ""));
        } else
            txtUpdate.setVisibility(View.INVISIBLE);
        txtChapters.setText(manga.chapterList.size() + " " + AppHelper.getStringRes(R.string.chapters).toLowerCase());
        txtGenres.setText(manga.genres);
        txtAuthor.setText(manga.author);
        txtDesc.setText(manga.desc);
        txtViews.setText(manga.views);
        if (!AppHelper.isBlank(manga.views))
            try {
                // Keeps only the digits, then groups them. For example, "12345 views" becomes
                // "12345" and then "12,345 views". If no digits remain, Long.valueOf throws and
                // the raw text set above stays.
                String views = manga.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                txtViews.setText(formatter.format(Long.valueOf(views)) + " views");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        else if (!AppHelper.isBlank(manga.rate))
            txtViews.setText(AppHelper.formatRatingStars(manga.rate));
        txtDesc.setMovementMethod(new ScrollingMovementMethod());
        // Descriptions shorter than 100 characters need no full-text button.
        if (manga.desc.length() < 100)
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        else
            btnShowFullDesc.setVisibility(View.VISIBLE);
        if (manga.author.isEmpty())
            btnSearchByAuthor.setVisibility(View.GONE);
        else
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        txtGenres.setSingleLine();
        txtGenres.setSelected(true);
        txtAuthor.setSingleLine();
        txtAuthor.setSelected(true);
        AppHelper.normalExecutor.execute(new ChineseImageLoadTask(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));

        // Records the update date under "DATE-<name>". The plain <name> key holds the name of a
        // chapter, which is read next to find the row to restore.
        SharedPreferences prefs = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
        prefs.edit().putString("DATE-" + manga.name, manga.updateDate).apply();
        String last = prefs.getString(manga.name, "");
        if (!last.isEmpty()) {
            // pos ends at the index of the matching chapter, or at the list size when no name
            // matches. With "Ch 3" in [Ch 5, Ch 4, Ch 3], pos is 2. An unknown name gives 3, which
            // skips the scroll but is still passed to setSelectedPos.
            int pos = 0;
            for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                if (chapter.name.equalsIgnoreCase(last))
                    break;
                pos += 1;
            }
            if (pos < manga.chapterList.size()) {
                if (!isScroll) {
                    lstDetail.smoothScrollToPosition(pos);
                    isScroll = true;
                }
            }
            detailAdapter.setSelectedPos(pos);
        }
        // Together with isNotifyData, this lets the next onScrolled redraw the rows with the
        // loaded data.
        detailAdapter.isLoading = false;
        isNotifyData = true;
    }

    public void gotoBottom(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        try {
            // With an empty list the target position is -1. Any exception from the scroll is
            // printed, and the list stays where it is.
            if (lstDetail != null)
                lstDetail.smoothScrollToPosition(manga.chapterList.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (lstDetail != null)
            lstDetail.smoothScrollToPosition(0);
    }

    /**
     * Configures webComment and loads the comments page. showComment calls it each time the
     * comments tab opens, so the settings and clients are applied again and the page reloads.
     */
    public void initDataComment() {
        WebSettings webSettings = webComment.getSettings();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webComment, true);
        }

        webSettings.setJavaScriptEnabled(true);
        // Together with multiple-window support, this routes a page's window.open calls to
        // onCreateWindow below instead of replacing the current page.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webComment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        webComment.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Each page start replaces any open progress dialog with a new one. onProgressChanged
        // closes it at 100.
        webComment.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (mProgress != null)
                        mProgress.dismiss();
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webComment.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // The closing popup is removed from webLayout.
                webLayout.removeView(window);

                InputMethodManager imm = (InputMethodManager) AppHelper.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(window.getWindowToken(), 0);
                window.destroy();

                webComment.setVisibility(View.VISIBLE);
                webComment.requestFocus();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // A new view is built with the same main settings as webComment, so the popup page
                // behaves like the parent.
                WebView newWebView = new MyWebView(AppHelper.getInstance().getCurrentActivity());
                WebSettings webSettings = newWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    newWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

                newWebView.setWebViewClient(new MyWebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        try {
                            if (mProgress != null)
                                mProgress.dismiss();
                            mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Sharing this chrome client lets the popup open further popups and be closed
                // through onCloseWindow.
                newWebView.setWebChromeClient(this);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1,-1);
                // Index 0 with MATCH_PARENT (-1) parameters makes the popup fill webLayout, and
                // webComment is hidden behind it.
                webLayout.addView(newWebView, 0, lp);
                newWebView.requestFocus();

                webComment.setVisibility(View.GONE);

                // The transport returns the new view to the WebView that asked for it. Returning
                // true tells that WebView the window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Also closes the dialog that a popup's client opened, because both clients write
                // to the same mProgress field.
                if (progress == 100 && mProgress != null)
                    mProgress.dismiss();
            }
        });

        // Maps the source code to a country-style suffix: "vi" gives "VN", "zh" gives "CN", "ar"
        // stays "AR", and other codes are only upper-cased. For example, "zh" makes connect
        // "zh_CN".
        String lang = AppHelper.currentSourceCode.toUpperCase();
        if (lang.equalsIgnoreCase("AR"))
            lang = "AR";
        if (lang.equalsIgnoreCase("VI"))
            lang = "VN";
        else if (lang.equalsIgnoreCase("ZH"))
            lang = "CN";
        String connect = AppHelper.currentSourceCode.toLowerCase() + "_" + lang;

        // Spaces become hyphens: "One Piece" gives ".../MangaChinese/One-Piece".
        String url = AppHelper.HTTP_HOME_URL + "MangaChinese/" + manga.name.replaceAll(" ", "-");
        try {
            // Percent-encodes the whole URL, so characters such as ":" and "/" become %3A and %2F.
            // If encoding fails, the raw URL is used.
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The encoded URL fills the first two format arguments and connect fills the third.
        String data = String.format(AppHelper.FB_COMMENTS_URL, url, url, connect);
        webComment.loadUrl(data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from AddDownload marks the manga as downloading and queues its task. Any other
        // result leaves the state as it was.
        if (resultCode == RESULT_OK) {
            manga.isDownloading = true;
            AppHelper.getInstance().startTask(manga.name, new ChineseDownloadTask(manga.name));

            AdManager.loadAds(this);
        }

        // Whatever the result, a manga that is downloading gets the matching button tag, and the
        // 30-second refresh restarts.
        if (manga.isDownloading) {
            if (AppHelper.getInstance().isTaskPending(manga.name)) {
                btnDownload.setTag(2);
                btnDownload.setImageResource(R.drawable.pending_icon);
            } else {
                btnDownload.setImageResource(R.drawable.download_progress_icon);
                btnDownload.setTag(1);
            }
            loadDataInfo.run();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Chooses the ad layout for the new orientation without recreating the activity.
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            AdManager.showLandscapeAd(this);
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            AdManager.showPortraitAd(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the layout is inflated with the chosen
        // theme.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        setContentView(R.layout.main_detail);

        // After a process restart the static source code can be null. It is then read back from
        // RootInfo's MANGA-SOURCE key, and the locale is set to match.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String source = prefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }
        // Switches the preference names held in AppHelper to this source's files, so later
        // getPrefs calls read this source's lists.
        AppHelper.prefsName = "MangaChineseInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaChinese_preferences";

        // Attaches a swipe-from-left gesture that starts within the left 10% of the screen. It
        // closes the activity after a drag of a quarter of the width or a fling faster than 2400.
        SlidrConfig config = new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT).sensitivity(1).scrimColor(Color.BLACK).scrimStartAlpha(0.8f).scrimEndAlpha(0).velocityThreshold(2400).distanceThreshold(0.25f).edge(true).edgeSize(0.1f).build();
        Slidr.attach(this, config);

        initPage();
        lblChapter.setText(AppHelper.getStringRes(R.string.chapters));
        lblComment.setText(AppHelper.getStringRes(R.string.drawer_comment));

        // A null manga means currentManga was lost, so the saved JSON copy is used instead.
        if (manga == null)
            onRestoreData(savedInstanceState);

        manga = AppHelper.getInstance().mergeMangaInfo(manga);
        // Decodes the HTML ampersand entity left in some names, so "A &amp; B" shows as "A & B".
        txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        txtGenres.setText(manga.genres);
        txtAuthor.setText(manga.author);
        txtChapters.setText(manga.chapterList.size() + " " + AppHelper.getStringRes(R.string.chapters).toLowerCase());
        txtViews.setText(manga.views);
        // Uses the same rule as showData: grouped digits when views has text, or rating stars when
        // views is blank and a rate exists.
        if (!AppHelper.isBlank(manga.views)) {
            if (!AppHelper.isBlank(manga.views))
                try {
                    String views = manga.views.replaceAll("[^\\d]", "");
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    txtViews.setText(formatter.format(Long.valueOf(views)) + " views");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            else if (!AppHelper.isBlank(manga.rate))
                txtViews.setText(AppHelper.formatRatingStars(manga.rate));
        } else if (!AppHelper.isBlank(manga.rate)) {
            txtViews.setText(AppHelper.formatRatingStars(manga.rate));
        }
        // A description that contains the listed host name is dropped and shown as empty. Its
        // length of 0 then hides the full-description button.
        if (manga.desc.contains("niadd.com"))
            manga.desc = "";
        txtDesc.setText(manga.desc);
        // Placeholder until loadDataInfo or StorageSizeLoader sets the real size.
        txtStorage.setText("...KB");
        // Update date
        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(manga.updateDate.replaceAll(" \\d+:\\d+:\\d+", ""));
        } else
            txtUpdate.setVisibility(View.INVISIBLE);
        if (manga.desc.length() < 100)
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        else
            btnShowFullDesc.setVisibility(View.VISIBLE);
        if (manga.author.isEmpty())
            btnSearchByAuthor.setVisibility(View.GONE);
        else
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        // The cover is fetched only when an image link exists. showData fetches it again after
        // MangaLoader returns.
        if (!AppHelper.isBlank(manga.imgLink))
            AppHelper.normalExecutor.execute(new ChineseImageLoadTask(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
        // Status
        if (AppHelper.getStringRes(R.string.status_completed).equalsIgnoreCase(manga.status))
            imgStatus.setImageResource(R.drawable.completed_icon);
        else
            imgStatus.setImageResource(R.drawable.ongoing_icon);

        // The adapter receives the manga object as it is now. Later changes reach the rows through
        // notifyDataSetChanged.
        detailAdapter = new DetailAdap(this, manga, selected_position);
        lstDetail.setAdapter(detailAdapter);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));
        lstDetail.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));
        lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (isNotifyData && !isScroll) {
                    detailAdapter.notifyDataSetChanged();
                    isNotifyData = false;
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Any non-idle state, whether dragging or settling, counts as scrolling.
                isScroll = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(manga.name);

        // Offline, only the stored data shown above is used, and no refresh runs.
        if (AppHelper.isNetworkAvailable(this))
            detailExecutor.execute(new MangaLoader(this, manga.link));

        txtDesc.setMovementMethod(new ScrollingMovementMethod());
        if (manga.isDownloading) {
            if (AppHelper.getInstance().isTaskPending(manga.name)) {
                btnDownload.setTag(2);
                btnDownload.setImageResource(R.drawable.pending_icon);
            } else {
                btnDownload.setImageResource(R.drawable.download_progress_icon);
                btnDownload.setTag(1);
            }
        } else {
            btnDownload.setImageResource(R.drawable.download_empty_icon);
            btnDownload.setTag(0);
        }

        // The comment count is fetched in the background. The callback switches to the UI thread
        // before it touches the label.
        String url = AppHelper.HTTP_HOME_URL + "MangaChinese/" + manga.name.replaceAll(" ", "-");
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(url, html -> runOnUiThread(() -> onLoadComment(html))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customdetailmenu, menu);

        // The icons and checked states reflect the stored lists, and onOptionsItemSelected toggles
        // them from there.
        if (AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES").contains(manga.name)) {
            MenuItem item = menu.findItem(R.id.action_favorite);
            item.setIcon(R.drawable.is_favorites);
            item.setChecked(true);
        }

        if (AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW").contains(manga.name)) {
            MenuItem item = menu.findItem(R.id.action_follow);
            item.setIcon(R.drawable.manga_follow_on);
            item.setChecked(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.destroy(this);
        // Shutting down lets a MangaLoader that is already running finish. That loader posts
        // nothing, because run() checks isDestroyed before posting.
        AppHelper.getInstance().releaseWebView(webComment);
        ((ExecutorService) detailExecutor).shutdown();
        finishAndRemoveTask();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_favorite:
                if (item.isChecked()) {
                    item.setIcon(R.drawable.not_favorites);
                    item.setChecked(false);

                    // Removing the name saves the list without it. The stored manga record is
                    // kept.
                    ArrayList<String> arr = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
                    arr.remove(manga.name);
                    AppHelper.getInstance().getPrefs(this).putStringList("FAVORITES", arr);
                    AppHelper.getInstance().setKeepMenu(this, true);
                } else {
                    item.setIcon(R.drawable.is_favorites);
                    item.setChecked(true);

                    ArrayList<String> arr = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
                    // The name is removed before it is inserted at the front, so it appears once
                    // and first. For example, adding A to [B, A] gives [A, B].
                    arr.remove(manga.name);
                    arr.add(0, manga.name);
                    AppHelper.getInstance().getPrefs(this).putStringList("FAVORITES", arr);

                    // A chapter list the adult filter emptied is not saved over the stored one.
                    if (!manga.chapterList.isEmpty() || !MangaJsonStore.hasManga(manga.name))
                        MangaJsonStore.saveManga(manga);
                }
                return true;
            case R.id.action_follow:
                if (item.isChecked()) {
                    item.setIcon(R.drawable.manga_follow_off);
                    item.setChecked(false);

                    ArrayList<String> arr = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
                    arr.remove(manga.name);
                    AppHelper.getInstance().getPrefs(this).putStringList("FOLLOW", arr);
                    AppHelper.getInstance().setKeepMenu(this, true);
                } else {
                    item.setIcon(R.drawable.manga_follow_on);
                    item.setChecked(true);

                    // Uses the same rule as favorites: the name moves to the front of FOLLOW
                    // without repeats.
                    ArrayList<String> arr = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
                    arr.remove(manga.name);
                    arr.add(0, manga.name);
                    AppHelper.getInstance().getPrefs(this).putStringList("FOLLOW", arr);

                    // A chapter list the adult filter emptied is not saved over the stored one.
                    if (!manga.chapterList.isEmpty() || !MangaJsonStore.hasManga(manga.name))
                        MangaJsonStore.saveManga(manga);
                }
                return true;
            case android.R.id.home:
                try {
                    // If the back press throws IllegalStateException, finish() closes the activity
                    // instead.
                    super.onBackPressed();
                } catch (IllegalStateException ignored) {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the 30-second reposts while the activity is not visible. onResume starts them
        // again.
        mHandler.removeCallbacks(loadDataInfo);
    }

    public void onRestoreData(Bundle savedInstanceState) {
        // Does nothing on a fresh start. After a restore, the manga comes from the JSON that
        // onSaveInstanceState wrote to the CurrentManga preferences.
        if (savedInstanceState != null) {
            if (manga == null) {
                SharedPreferences prefs = getSharedPreferences("CurrentManga", MODE_PRIVATE);
                String json = prefs.getString("MangaInfo", "");
                manga = MangaJsonStore.parseManga(json);
            }
            // Restores the static paths that the image and storage loaders read.
            AppHelper.currentDownloadPath = savedInstanceState.getString("COVER_PATH");
            AppHelper.storageRootPath = savedInstanceState.getString("STORE_PATH");

            if (savedInstanceState.getBoolean("DisableAds", false))
                AdManager.adsRemoved = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            AdManager.showPortraitAd(this);
        else
            AdManager.showLandscapeAd(this);

        // Clears isScroll so the last-read row can be scrolled to again after the activity
        // returns.
        isScroll = false;
        detailAdapter.notifyDataSetChanged();

        // Restarts the refresh that onPause stopped. The first run updates the button and
        // percentage at once.
        loadDataInfo.run();
        // Skipped on the first resume, because onCreate has just loaded the same data.
        if (!isInit) {
            manga = AppHelper.getInstance().mergeMangaInfo(manga);

            if (manga.storage.isEmpty() || manga.storage.contentEquals("0 bytes"))
                AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
            else
                txtStorage.setText(manga.storage);
        }
        isInit = false;

        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // An empty chapter list, including one cleared by the adult filter, leaves no row to
        // restore.
        if (manga.chapterList.size() == 0) return;

        // Uses the same search as showData. pos equals the list size when no chapter name matches,
        // which skips the scroll.
        int pos = 0;
        SharedPreferences prefs = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
        String last = prefs.getString(manga.name, "");
        if (!last.isEmpty()) {
            for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                if (chapter.name.equalsIgnoreCase(last))
                    break;
                pos += 1;
            }
            try {
                if (pos < manga.chapterList.size()) {
                    if (!isScroll) {
                        lstDetail.smoothScrollToPosition(pos);
                        isScroll = true;
                    }
                }
                detailAdapter.setSelectedPos(pos);
                isNotifyData = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The manga is written as JSON to SharedPreferences instead of the bundle. apply() writes
        // it in the background.
        String json = MangaJsonStore.serializeManga(manga);
        SharedPreferences prefs = getSharedPreferences("CurrentManga", MODE_PRIVATE);
        prefs.edit().putString("MangaInfo", json).apply();
        savedInstanceState.putString("COVER_PATH", AppHelper.currentDownloadPath);
        savedInstanceState.putString("STORE_PATH", AppHelper.storageRootPath);
        // The paths and the ad flag go into the bundle, and onRestoreData reads them back.
        savedInstanceState.putBoolean("DisableAds", AdManager.adsRemoved);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reloads the stored state, measures the storage size again and redraws the list. isNotifyData
     * allows one more redraw on the next scroll.
     */
    public void refreshData() {
        isScroll = false;
        isNotifyData = true;
        manga = AppHelper.getInstance().mergeMangaInfo(manga);
        AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
        detailAdapter.notifyDataSetChanged();
    }

    public void searchByAuthor(View view) {
        // SearchByAuthor searches the site for the author held in AppHelper.lastAuthor.
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // Passes the author through a static field, not an intent extra.
        AppHelper.lastAuthor = manga.author;
        startActivity(new Intent(this, SearchByAuthor.class));
    }

    /**
     * Marks the chapter tab as selected with the dark background and shows the list. Hiding the
     * keyboard closes any input left open in the comments page.
     */
    public void showChapter(View view) {
        Resources.Theme theme = this.getTheme();
        TypedValue colorBackgroundDark = new TypedValue();
        TypedValue colorBackgroundLight = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundDark, colorBackgroundDark, true);
        theme.resolveAttribute(R.attr.backgroundColor, colorBackgroundLight, true);

        int dark = colorBackgroundDark.data;
        int light = colorBackgroundLight.data;
        if (view != null)
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
        layoutChapter.setBackgroundColor(dark);
        layoutComment.setBackgroundColor(light);

        webComment.setVisibility(View.INVISIBLE);
        lstDetail.setVisibility(View.VISIBLE);
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Reverses the tab colors and shows the web view. It loads the comments page again on each
     * call through initDataComment.
     */
    public void showComment(View view) {
        Resources.Theme theme = this.getTheme();
        TypedValue colorBackgroundDark = new TypedValue();
        TypedValue colorBackgroundLight = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundDark, colorBackgroundDark, true);
        theme.resolveAttribute(R.attr.backgroundColor, colorBackgroundLight, true);

        int dark = colorBackgroundDark.data;
        int light = colorBackgroundLight.data;
        if (view != null)
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
        layoutChapter.setBackgroundColor(light);
        layoutComment.setBackgroundColor(dark);

        webComment.setVisibility(View.VISIBLE);
        lstDetail.setVisibility(View.INVISIBLE);
        initDataComment();
    }

    public void showDescription(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        // Clears any earlier tooltip first, so at most one description or image tooltip is shown.
        if (toolTipRelativeLayout != null)
            toolTipRelativeLayout.removeAllViews();
        toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);

        ToolTip builder = new ToolTip()
                .withText(manga.desc)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        toolTipRelativeLayout.showToolTipForView(builder, view);
    }

    public void showImageFull(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        ImageView imageView;
        View layout = getLayoutInflater().inflate(R.layout.custom_image, null);

        if (toolTipRelativeLayout != null)
            toolTipRelativeLayout.removeAllViews();
        toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);

        ToolTip builder = new ToolTip()
                .withContentView(layout)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        imageView = (ImageView) layout.findViewById(R.id.img2Manga);
        // The image is made at least as large as the chapter list, so the cover fills the area the
        // list takes.
        imageView.setMinimumWidth(lstDetail.getWidth());
        imageView.setMinimumHeight(lstDetail.getHeight());
        AppHelper.normalExecutor.execute(new ChineseImageLoadTask(imageView, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));

        toolTipRelativeLayout.showToolTipForView(builder, view);
    }

    /**
     * Runs on detailExecutor and reaches the activity through a WeakReference, so a closed
     * activity does not receive results.
     */
    private class MangaLoader implements Runnable {
        private WeakReference<Detail> activityRef;
        private MangaInfo manga;
        private String[] urls;

        public MangaLoader(Detail activity, String... urls) {
            if (activity != null)
                this.activityRef = new WeakReference<>(activity);

            // Keeps a copy of the manga the activity holds at creation time. loadChapters changes
            // the copy on the worker thread, so the list the adapter reads is left alone until
            // showDetailData hands the result over on the UI thread.
            this.manga = MangaJsonStore.parseManga(MangaJsonStore.serializeManga(this.activityRef.get().manga));
            this.urls = urls;
        }

        private List<MangaInfo.ChapterInfo> loadChapters(String... params) {
            try {
                // Refreshes the copy in place from the site's data at manga.link. Any failure is
                // printed, and the copy keeps what it had.
                MangaChineseSource.getInstance().refreshMangaInfo(manga.name, manga, manga.link);

                // Only manga in the DOWNLOAD list get their chapter state checked again against
                // the files in storage.
                ArrayList<String> downloads = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                if (downloads.contains(manga.name)) {
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        // A complete chapter (2) is first demoted to 1, and becomes 2 again only
                        // if every image is found. With 20 images and 20 found, it gets 2. With 18
                        // found, it gets 1 and downloadNumber 18. An empty image list never
                        // reaches 2.
                        if (chapter.downloadStatus == 2)
                            chapter.downloadStatus = 1;
                        int downloadNumber = 0;
                        for (MangaInfo.ImageInfo imgLink : chapter.imageList) {
                            String locFile = AppHelper.findLocalFile(imgLink.name, AppHelper.storageRootPath);
                            if (locFile != null)
                                downloadNumber += 1;
                        }
                        chapter.downloadNumber = downloadNumber;
                        if (downloadNumber > 0 && downloadNumber == chapter.imageList.size())
                            chapter.downloadStatus = 2;
                        // A folder on disk for a chapter marked 0 means a partial download. The
                        // chapter becomes 1 and the manga is marked as downloading.
                        if (chapter.downloadStatus == 0 && AppHelper.fileExistsInStorage(manga.name + "/" + chapter.name, AppHelper.storageRootPath)) {
                            chapter.downloadStatus = 1;
                            manga.isDownloading = true;
                        }
                    }
                    // A manga not in DOWNLOAD gets an empty storage value, which later callers
                    // read as "not measured".
                    manga.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + manga.name);
                } else
                    manga.storage = "";
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Returns the list even after a failure, holding whatever the refresh had filled in.
            return manga.chapterList;
        }

        @Override
        public void run() {
            // Loading runs even if the activity is gone. The reference is read after loading, so
            // results are posted only to an activity that is still open.
            if (activityRef != null) {
                // The urls field is passed along, but loadChapters reads only the copy's own name
                // and link.
                loadChapters(urls);
                final Detail activity = activityRef.get();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                    activity.runOnUiThread(() -> showDetailData(activity, manga));
            }
        }

        /**
         * Runs on the UI thread. The activity's list is cleared before the fields are copied from
         * the loaded copy, and showData then redraws everything.
         */
        private static void showDetailData(Detail activity, MangaInfo loaded) {
            activity.manga.chapterList.clear();
            AppHelper.getInstance().copyMangaFields(activity.manga, loaded);
            activity.showData();
        }
    }
}
