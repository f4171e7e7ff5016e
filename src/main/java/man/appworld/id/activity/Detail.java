/*
 * Shows one manga's detail screen: header fields, a chapter list drawn by DetailAdap, and a
 * comment thread in a WebView behind a second tab. onCreate fills the views from the merged cached
 * manga, then a LoadDataTask on a single-thread executor refreshes a copy off the UI thread, and
 * showDetail copies that copy into the activity's manga and reruns showData. The manga field is
 * reassigned from mergeMangaInfo in most handlers, and the storage and download buttons change
 * both the stored JSON and the files under storageRootPath. While a download runs, loadDataInfo
 * reposts itself every 30 seconds until onPause removes it.
 */
package man.appworld.id.activity;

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
import android.view.LayoutInflater;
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
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import man.appworld.R;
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

import app.core.AdManager;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.CoverLoader;
import app.core.MangaJsonStore;
import app.core.MangaIndoSource;
import app.core.IndoDownloadTask;
import app.core.TouchFeedbackListener;

import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.id.adapter.DetailAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.apache.commons.io.FileUtils;

public class Detail extends AppCompatActivity {
    /**
     * COVER_PATH, STORE_PATH and DISABLE_ADS are bundle keys; CURR_MANGA is the key in the
     * "CurrentManga" preferences. onSaveInstanceState writes all four and onRestoreData reads them
     * back.
     */
    private static final String COVER_PATH = "COVER_PATH";
    private static final String STORE_PATH = "STORE_PATH";
    private static final String CURR_MANGA = "MangaInfo";
    private static final String DISABLE_ADS = "DisableAds";
    private RecyclerView lstDetail;
    private LinearLayout layoutChapter, layoutComment;
    private TextView lblChapter, lblComment, lblCommentCount;
    private ImageButton btnShowFullDesc, btnStorage, btnDownload, btnSearchByAuthor;
    private ImageView imgManga, imgStatus;
    private TextView txtManga, txtAuthor, txtGenres, txtChapters, txtStorage, txtPercent, txtViews, txtDesc, txtUpdate;
    private MyWebView webComment;
    private RelativeLayout webLayout;

    private DetailAdap detailAdapter;
    /**
     * Read from the static AppHelper.currentManga when the activity object is built; if it is null
     * then, onCreate tries to restore it from saved state.
     */
    private MangaInfo manga = AppHelper.currentManga;
    /**
     * Initial selected position handed to DetailAdap; showData and onResume later call
     * setSelectedPos with the index of the stored chapter.
     */
    private int selected_position = -1;
    /**
     * isScroll is true while the list is dragging or settling, or right after a programmatic
     * scroll. isNotifyData marks data changed during that time, so the scroll listener redraws the
     * list once it is idle again.
     */
    private boolean isScroll = false;
    private boolean isNotifyData = false;

    private Handler mHandler = new Handler();
    /**
     * Cleared at the end of the first onResume, so that call skips its storage refresh and later
     * resumes run it.
     */
    private boolean isInit = true;
    private ToolTipRelativeLayout toolTipRelativeLayout;
    private ProgressDialog mProgress;
    /**
     * One worker thread, so LoadDataTasks run one at a time in the order they are submitted;
     * onDestroy shuts it down.
     */
    private Executor detailExecutor = Executors.newSingleThreadExecutor();

    /**
     * Must run after setContentView and before any other method reads these view fields; it also
     * wires the storage and download buttons.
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
        webComment = findViewById(R.id.webComment);
        webLayout = findViewById(R.id.webLayout);
        webComment.setBackgroundColor(Color.TRANSPARENT);

        btnStorage.setOnTouchListener(new TouchFeedbackListener());
        btnDownload.setOnTouchListener(new TouchFeedbackListener());

        btnStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);

                // The dialog offers three choices: delete everything downloaded for this title,
                // delete only read chapters, or cancel.
                AlertDialog alertDialog = new AlertDialog.Builder(Detail.this).create();
                alertDialog.setMessage(AppHelper.getStringRes(R.string.storage_dialog_message));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.storage_delete_all),
                        (dialog, which) -> {
                            // The title's download task is cancelled first, and the next pending
                            // task is started in its place.
                            AppHelper.getInstance().cancelTask(manga.name);
                            AppHelper.getInstance().startPendingTask();

                            // The stored copy is loaded, not the in-memory manga, and every
                            // chapter's download counters and image list are reset; when nothing
                            // is stored (null), this step is skipped.
                            MangaInfo mangaInfo = MangaJsonStore.loadManga(manga.name);
                            if(mangaInfo != null) {
                                mangaInfo.isDownloading = false;
                                for (MangaInfo.ChapterInfo chapterInfo : mangaInfo.chapterList) {
                                    chapterInfo.downloadStatus = 0;
                                    chapterInfo.downloadNumber = 0;
                                    chapterInfo.imageList.clear();
                                }
                                mangaInfo.storage = "";
                                mangaInfo.loadTime = 0;
                                MangaJsonStore.saveManga(mangaInfo);
                            }

                            String path = AppHelper.storageRootPath + "/" + manga.name;
                            // Strip characters that are not allowed in storage paths
                            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            // Only word characters, Cyrillic letters, digits, "_", "/", "." and
                            // "-" survive, so a title "One Piece!" under root "/sd/m" gives
                            // "/sd/m/OnePiece".
                            File dir = new File(path);
                            // The root is sanitized with the same pattern, so both strings are
                            // compared in the same form inside isWithin.
                            String root = (AppHelper.storageRootPath + "/").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            try {
                                // The folder is emptied only when it lies strictly below the root.
                                // With an empty name the path is the root itself, isWithin returns
                                // false, and nothing is cleaned. cleanDirectory keeps the folder
                                // itself.
                                if (isWithin(path, root)) {
                                    FileUtils.cleanDirectory(dir);
                                }
                            }catch (Throwable e) {
                                Log.e("cleanDirectory", e.getMessage());
                                e.printStackTrace();
                            }

                            // The title leaves the DOWNLOAD list; removing a name that is not
                            // there leaves the list unchanged.
                            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(Detail.this).getStringList("DOWNLOAD");
                            downloadList.remove(manga.name);
                            AppHelper.getInstance().getPrefs(Detail.this).putStringList("DOWNLOAD", downloadList);
                            AppHelper.getInstance().setKeepMenu(getApplicationContext(), true);

                            // The size is recomputed on the low-priority executor and written into
                            // txtStorage.
                            AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, path));
                            // manga is replaced with mergeMangaInfo's result before the list is
                            // redrawn, so the redraw runs after the reset counters were saved
                            // above.
                            runOnUiThread(() -> {
                                manga = AppHelper.getInstance().mergeMangaInfo(manga);
                                detailAdapter.notifyDataSetChanged();
                            });
                        });

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, AppHelper.getStringRes(R.string.storage_delete_read),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only chapters marked read are removed; unread chapter folders
                                // and their counters stay as they are.
                                for (MangaInfo.ChapterInfo chapterInfo :  manga.chapterList) {
                                    if (!chapterInfo.isRead) {
                                        continue;
                                    }
                                    File dir;
                                    String path = AppHelper.storageRootPath + "/" + manga.name + "/" + chapterInfo.name;
                                    path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                    String root = (AppHelper.storageRootPath + "/").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                    // mangaPath ends with "/", so a chapter folder must lie
                                    // strictly below it to pass the check below.
                                    String mangaPath = (AppHelper.storageRootPath + "/" + manga.name + "/").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                    dir = new File(path);
                                    try {
                                        // Both checks must pass. A chapter named "../x" keeps its
                                        // dots and slash after sanitizing, resolves to root + "x",
                                        // and is skipped. An empty chapter name resolves to the
                                        // manga folder itself, which also fails, so the whole
                                        // title folder is never deleted here.
                                        if (isWithin(mangaPath, root) && isWithin(path, mangaPath)) {
                                            FileUtils.deleteDirectory(dir);
                                        }
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The size is measured after the deletions; a missing folder
                                // counts as 0, which byteCountToDisplaySize shows as "0 bytes".
                                // Both onResume and loadDataInfo treat that text as unknown and
                                // recompute it.
                                String szStorage = "";
                                try {
                                    String path = AppHelper.storageRootPath + "/" + manga.name;
                                    path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                    File dir = new File(path);
                                    szStorage = FileUtils.byteCountToDisplaySize(dir.exists() ? FileUtils.sizeOfDirectory(dir) : 0);
                                }catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // The reset runs on the merged object, so isRead is taken from
                                // that copy before it is saved with the new storage text.
                                manga = AppHelper.getInstance().mergeMangaInfo(manga);
                                for(MangaInfo.ChapterInfo chapterInfo : manga.chapterList) {
                                    if (!chapterInfo.isRead) {
                                        continue;
                                    }
                                    chapterInfo.downloadStatus = 0;
                                    chapterInfo.downloadNumber = 0;
                                    chapterInfo.imageList.clear();
                                }
                                manga.storage = szStorage;
                                manga.loadTime = 0;
                                MangaJsonStore.saveManga(manga);
                                runOnUiThread(() -> {
                                    txtStorage.setText(manga.storage);
                                    detailAdapter.notifyDataSetChanged();
                                });
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel),
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            }
        });

        // The button's Integer tag holds its state: 0 means no download, 1 a running one, 2 a
        // pending one. onCreate sets it before any click can arrive. Tag 0 opens AddDownload; any
        // other tag cancels the download.
        btnDownload.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);

            if (((Integer) btnDownload.getTag()) == 0) {
                AdManager.showAd(Detail.this);
                // The merged manga is published to the static currentManga before AddDownload
                // starts; the result comes back in onActivityResult under request code 0.
                AppHelper.currentManga = AppHelper.getInstance().mergeMangaInfo(manga);
                Intent i = new Intent(Detail.this, AddDownload.class);
                safeStartActivityForResult(Detail.this, i, 0);
            } else {
                btnDownload.setImageResource(R.drawable.download_empty_icon);
                btnDownload.setTag(0);
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();

                // Cancelling only clears isDownloading in the stored copy; files and per-chapter
                // counters stay, unlike with delete-all.
                MangaInfo mangaInfo = MangaJsonStore.loadManga(manga.name);
                if(mangaInfo != null) {
                    mangaInfo.isDownloading = false;
                    MangaJsonStore.saveManga(mangaInfo);
                }
            }
        });
    }

    /**
     * Runs on the UI thread from showDetail after a load, and redraws every header field from the
     * merged manga.
     */
    private void showData() {
        manga = AppHelper.getInstance().mergeMangaInfo(manga);
        // Saved before the filter below can empty the shown chapter list.
        manga.isNew = false;
        MangaJsonStore.saveManga(manga);
        // The filter applies only when genres is non-blank and adult content is off. Each
        // adultGenres entry is tested case-insensitively as a substring of genres, and one match
        // is enough.
        if (!AppHelper.isBlank(manga.genres) && !AppHelper.getInstance().isAdultContentEnabled(AppHelper.getInstance().getCurrentActivity())) {
            boolean hasAdultGenre = false;
            for(String s : MangaIndoSource.adultGenres) {
                if (AppHelper.containsIgnoreCase(manga.genres, s)) {
                    hasAdultGenre = true;
                }
            }
            if (hasAdultGenre) {
                Toast.makeText(AppHelper.getInstance().getCurrentActivity(), AppHelper.getStringRes(R.string.adult_content_blocked),Toast.LENGTH_LONG).show();
                // Only the shown list is cleared; the stored copy was saved above.
                manga.chapterList.clear();
            }
        }
        detailAdapter.notifyDataSetChanged();
        // Unlike onCreate, this call does not check imgLink for blank before loading the cover.
        AppHelper.normalExecutor.execute(new CoverLoader(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));

        String status = AppHelper.getStringRes(R.string.status_completed);
        // The status is compared with the localized "completed" string; any other value, null
        // included, shows the ongoing icon.
        if (status.equalsIgnoreCase(manga.status)) {
            imgStatus.setImageResource(R.drawable.completed_icon);
        } else {
            imgStatus.setImageResource(R.drawable.ongoing_icon);
        }

        String szUpdate = manga.updateDate;
        // INVISIBLE rather than GONE keeps the date's layout space when there is no date.
        if (szUpdate != null && !szUpdate.isEmpty()) {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(manga.updateDate);
        } else {
            txtUpdate.setVisibility(View.INVISIBLE);
        }

        // The count is taken after the adult filter, so a blocked title reads as "0 " plus the
        // lowercased chapters label.
        txtChapters.setText(manga.chapterList.size() + " " + AppHelper.getStringRes(R.string.chapters).toLowerCase());
        txtViews.setText(manga.views);
        if (!AppHelper.isBlank(manga.views)) {
            try {
                // Only digits are kept. For example, "1.234.567 dilihat" becomes "1234567", shown as
                // "1,234,567 views" in an English locale. With no digits at all, Long.valueOf("")
                // throws, and the raw text set above stays.
                String rateVal = manga.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                txtViews.setText(formatter.format(Long.valueOf(rateVal)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The rating is shown only when views is blank; when views is present, the rating is
            // not used.
            if (!AppHelper.isBlank(manga.rate)) {
                txtViews.setText(AppHelper.formatRatingStars(manga.rate));
            }
        }
        txtGenres.setText(manga.genres);
        txtAuthor.setText(manga.author);
        txtDesc.setText(manga.desc);
        txtDesc.setMovementMethod(new ScrollingMovementMethod());

        // Descriptions under 100 characters hide the full-description button but keep its space;
        // an empty author removes the search button entirely.
        if (manga.desc.length() < 100) {
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        } else {
            btnShowFullDesc.setVisibility(View.VISIBLE);
        }
        if (manga.author.isEmpty()) {
            btnSearchByAuthor.setVisibility(View.GONE);
        } else {
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        }

        txtGenres.setSingleLine();
        txtGenres.setSelected(true);
        txtAuthor.setSingleLine();
        txtAuthor.setSelected(true);

        // The update date is stored under "DATE-" plus the title name in the MangaIndoInfo
        // preferences.
        SharedPreferences prefs = getSharedPreferences("MangaIndoInfo", MODE_PRIVATE);
        prefs.edit().putString("DATE-" + manga.name, manga.updateDate).apply();

        // The last chosen chapter's name is stored under the title name itself; an empty string
        // means none was stored.
        String szSelectedChapter = prefs.getString(manga.name, "");

        if (!szSelectedChapter.isEmpty()) {
            // i ends as the first index whose name matches case-insensitively, or as the list size
            // when nothing matches. For chapters [A, B, C], a stored "b" gives 1; a stored "Z"
            // gives 3, which skips the scroll but still goes to setSelectedPos, past the last
            // index 2.
            int i = 0;
            for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                if (chapter.name.equalsIgnoreCase(szSelectedChapter)) {
                    break;
                }
                i++;
            }
            if (i < manga.chapterList.size()) {
                // Scrolls at most once until the list goes idle, because onScrollStateChanged
                // resets isScroll only on the idle state.
                if (!isScroll) {
                    lstDetail.smoothScrollToPosition(i);
                    isScroll = true;
                }
            }
            detailAdapter.setSelectedPos(i);
        }
        detailAdapter.isLoading = false;
        // Marks pending data so the scroll listener redraws the list once, after the scroll
        // started above has settled.
        isNotifyData = true;
    }

    public void gotoBottom(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        try {
            if (lstDetail != null) {
                // An empty list gives position -1; any exception it causes is caught and logged.
                lstDetail.smoothScrollToPosition(manga.chapterList.size() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (lstDetail != null) {
            lstDetail.smoothScrollToPosition(0);
        }
    }

    /**
     * Called on every switch to the comment tab: it reconfigures webComment and loads the thread
     * page again each time.
     */
    public  void initDataComment()  {
        WebSettings webSettings = webComment.getSettings();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are accepted, third-party ones included, for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(webComment, true);

        webSettings.setJavaScriptEnabled(true);
        // With multiple windows supported, a page's window.open goes to onCreateWindow below
        // instead of loading in place.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webComment.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // http resources do not load inside https pages.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the renderer is held at bound priority, and that priority is
            // waived while the view is not visible.
            webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }
        webComment.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Each page start dismisses any dialog still showing before opening a new one, so at most
        // one is kept in mProgress; onProgressChanged dismisses it at 100.
        webComment.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webComment.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // The closing popup itself is removed. The comment view is shown again only after
                // that.
                webLayout.removeView(window);
                InputMethodManager imm = (InputMethodManager) AppHelper.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(window.getWindowToken(), 0);
                window.destroy();
                webComment.setVisibility(View.VISIBLE);
                webComment.requestFocus();
            }
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new MyWebView(AppHelper.getInstance().getCurrentActivity());
                WebSettings webSettings = newWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    newWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
                }
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                newWebView.setWebViewClient(new MyWebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        try {
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                            mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.please_wait), false, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The popup shares this chrome client, so its own window.close reaches
                // onCloseWindow above and any nested popup goes through this method again.
                newWebView.setWebChromeClient(this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(WebView.LayoutParams.MATCH_PARENT, WebView.LayoutParams.MATCH_PARENT);
                newWebView.setLayoutParams(layoutParams);
                // Added as the first child of webLayout; because webComment is set GONE just
                // below, the popup is what the user sees.
                webLayout.addView(newWebView, 0);
                newWebView.requestFocus();
                webComment.setVisibility(View.GONE);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                // Sending the message completes the window creation; without it the opener's
                // window.open gets no window.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The dialog is dismissed only at 100; a load that never reaches it leaves the
                // dialog up until the next page start replaces it.
                if (newProgress == 100 && mProgress != null) {
                    mProgress.dismiss();
                }
            }
        });

        // currentSourceCode holds the lowercased source code stored under MANGA-SOURCE in
        // onCreate. For example, "vi" gives "vi_VN", "zh" gives "zh_CN", and "id" gives "id_ID".
        // "ar" gives "ar_AR".
        String lang = AppHelper.currentSourceCode.toUpperCase();
        if (lang.equalsIgnoreCase("AR"))
            lang = "AR";
        if (lang.equalsIgnoreCase("VI"))
            lang = "VN";
        if (lang.equalsIgnoreCase("ZH"))
            lang = "CN";
        // A code outside ar, vi and zh keeps its own upper case, for example "fr" gives "fr_FR".
        lang = AppHelper.currentSourceCode.toLowerCase() + "_" + lang;

        // This page URL must match the one built in onCreate for the comment counter, so that the
        // count and the thread refer to the same page. Spaces become "-", so "One Piece" gives
        // ".../MangaIndo/One-Piece".
        String url = AppHelper.HTTP_HOME_URL + "MangaIndo/" + manga.name.replaceAll(" ", "-");
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // FB_COMMENTS_URL is filled with the encoded page URL twice, then the locale string.
        String szUrl = String.format(AppHelper.FB_COMMENTS_URL, url, url, lang);
        webComment.loadUrl(szUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            manga.isDownloading = true;
            AppHelper.getInstance().startTask(manga.name, new IndoDownloadTask(manga.name));
            AdManager.showAd(Detail.this);
        }
        if (manga.isDownloading) {
            // A pending task gets tag 2 and the pending icon; a running one gets tag 1. The click
            // handler relies on these tags.
            if (AppHelper.getInstance().isTaskPending(manga.name)) {
                btnDownload.setTag(2);
                btnDownload.setImageResource(R.drawable.pending_icon);
            } else {
               btnDownload.setImageResource(R.drawable.download_progress_icon);
                btnDownload.setTag(1);
            }

            // Starts the 30-second polling of progress and storage that loadDataInfo keeps
            // reposting.
            loadDataInfo.run();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape pick an ad variant; any other orientation value shows none.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            AdManager.showLandscapeAd(Detail.this);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AdManager.showPortraitAd(Detail.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so inflated views and later resolveAttribute
        // calls see its attributes.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        setContentView(R.layout.main_detail);

        // The source code is read once while the static field is null, lowercased, and applied as
        // the locale; a missing preference reads as an empty string.
        if(AppHelper.currentSourceCode == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", MODE_PRIVATE);
            final String szSource = prefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), szSource);
            AppHelper.currentSourceCode = szSource;
        }

        // These static names are switched to this source's preferences and stay in effect for
        // every later AppHelper user until something changes them.
        AppHelper.prefsName = "MangaIndoInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaIndo_preferences";

        // A swipe from the left 10% of the screen edge closes the screen once it passes a quarter
        // of the width or flings faster than 2400; the black scrim fades from 0.8 alpha to 0.
        SlidrConfig config = new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT)
                .sensitivity(1f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(.8f)
                .scrimEndAlpha(0f)
                .velocityThreshold(2400f)
                .distanceThreshold(.25f)
                .edge(true)
                .edgeSize(.1f)
                .build();
        Slidr.attach(this, config);
        initPage();
        lblChapter.setText(AppHelper.getStringRes(R.string.chapters));
        lblComment.setText(AppHelper.getStringRes(R.string.drawer_comment));

        // Restoring runs only when manga is null, and onRestoreData acts only if a saved bundle
        // exists.
        if (manga == null) {
            onRestoreData(savedInstanceState);
        }
        manga = AppHelper.getInstance().mergeMangaInfo(manga);

        // The "&amp;" entity is unescaped only for this label. The action bar title below uses the
        // raw name.
        txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        txtGenres.setText(manga.genres);
        txtAuthor.setText(manga.author);
        txtChapters.setText(manga.chapterList.size() + " " + AppHelper.getStringRes(R.string.chapters).toLowerCase());
        txtViews.setText(manga.views);
        // Same digit-only view count formatting as in showData, for example "12.345" becomes
        // "12,345 views".
        if (!AppHelper.isBlank(manga.views)) {
            if (!AppHelper.isBlank(manga.views)) {
                try {
                    String rateVal = manga.views.replaceAll("[^\\d]", "");
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    txtViews.setText(formatter.format(Long.valueOf(rateVal)) + " views");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (!AppHelper.isBlank(manga.rate)) {
                    txtViews.setText(AppHelper.formatRatingStars(manga.rate));
                }
            }
        } else {
            if (!AppHelper.isBlank(manga.rate)) {
                txtViews.setText(AppHelper.formatRatingStars(manga.rate));
            }
        }
        txtDesc.setText(manga.desc);
        // This placeholder stays until loadDataInfo, run from onResume, or a StorageSizeLoader replaces
        // it.
        txtStorage.setText("...KB");
        String szUpdate = manga.updateDate;
        if (szUpdate != null && !szUpdate.isEmpty()) {
            txtUpdate.setVisibility(View.VISIBLE);
            txtUpdate.setText(manga.updateDate);
        } else {
            txtUpdate.setVisibility(View.INVISIBLE);
        }
        if (manga.desc.length() < 100) {
            btnShowFullDesc.setVisibility(View.INVISIBLE);
        } else {
            btnShowFullDesc.setVisibility(View.VISIBLE);
        }
        if (manga.author.isEmpty()) {
            btnSearchByAuthor.setVisibility(View.GONE);
        } else {
            btnSearchByAuthor.setVisibility(View.VISIBLE);
        }

        // The cover is fetched only when an image link exists, so a fresh title without one keeps
        // the layout's placeholder.
        if(!AppHelper.isBlank(manga.imgLink)) {
            AppHelper.normalExecutor.execute(new CoverLoader(imgManga, manga.link, manga.imgLink,  manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
        }
        String status = AppHelper.getStringRes(R.string.status_completed);
        if (status.equalsIgnoreCase(manga.status)) {
            imgStatus.setImageResource(R.drawable.completed_icon);
        } else {
            imgStatus.setImageResource(R.drawable.ongoing_icon);
        }
        // The adapter receives the manga object as it is now; lstDetail gets the adapter first,
        // then a vertical linear layout.
        detailAdapter = new DetailAdap(this, manga, selected_position);
        lstDetail.setAdapter(detailAdapter);
        lstDetail.setLayoutManager(new LinearLayoutManager(this));

        // The shadow decoration is added before the 2-unit vertical spacing, and decorations apply
        // in the order they are added.
        RecyclerView.ItemDecoration shadowDecoration = new ShadowVerticalSpaceItemDecorator(this, 0);
        lstDetail.addItemDecoration(shadowDecoration);
        lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));

        lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // A redraw waits until the list is not scrolling. onScrolled also fires with zero
                // offsets after a layout pass, which is when a pending redraw usually runs.
                if (isNotifyData && !isScroll) {
                    detailAdapter.notifyDataSetChanged();
                    isNotifyData = false;
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Any non-idle state counts as scrolling; reaching idle clears the flag and allows
                // the next programmatic scroll in showData or onResume.
                isScroll = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(manga.name);
        // Without a network the cached data shown above stays and no refresh is queued.
        if (AppHelper.isNetworkAvailable(this)) {
            detailExecutor.execute(new LoadDataTask(Detail.this, manga.link));
        }

        txtDesc.setMovementMethod(new ScrollingMovementMethod());
        // Sets the initial download tag and icon that the click handler and loadDataInfo read: 2
        // for pending, 1 for running, 0 for none.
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

        // The count is requested for the same unencoded page URL that initDataComment encodes, so
        // both refer to one page; the callback updates the label on the UI thread.
        String url =  AppHelper.HTTP_HOME_URL + "MangaIndo/" + manga.name.replaceAll(" ", "-");
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(url, commentCount -> runOnUiThread(() -> {
            lblCommentCount.setVisibility(View.VISIBLE);
            lblCommentCount.setText(commentCount);
        })));
    }

    /**
     * Refreshes the title from the network on detailExecutor. The result is written into its own
     * copy, and the activity's data changes only in showDetail, on the UI thread.
     */
    private class LoadDataTask implements Runnable {

        /**
         * The activity is held weakly; run checks that it still exists and is not finishing or
         * destroyed before posting the result.
         */
        private WeakReference<Detail> activityRef;
        private MangaInfo mangaInfo;
        private String[] chapterUrls;

        /**
         * activity must be non-null, because the manga is read through activityRef right away.
         * mangaInfo is a copy of activity.manga at that moment. The load changes the copy on the
         * worker thread, so the list the adapter reads is left alone until showDetail hands the
         * result over on the UI thread.
         */
        public LoadDataTask(Detail activity, String... urls) {
            if (activity != null) {
                activityRef = new WeakReference<>(activity);
            }
            mangaInfo = MangaJsonStore.parseManga(MangaJsonStore.serializeManga(activityRef.get().manga));
            this.chapterUrls = urls;
        }

        /**
         * refreshManga fills mangaInfo from the first URL. For titles in the DOWNLOAD list, each
         * chapter's download state is rebuilt from the files on disk. The return value is not used
         * by run, which reads the mangaInfo field; if an error is thrown, it is logged and the
         * partly refreshed data stays.
         */
        private List<MangaInfo.ChapterInfo> loadChapters(String... urls) {
            try {
                String url = urls[0];
                MangaIndoSource.getInstance().refreshManga(mangaInfo.name, mangaInfo, url);
                ArrayList<String> downloadList = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                if (downloadList.contains(mangaInfo.name)) {
                    for (MangaInfo.ChapterInfo chapter : mangaInfo.chapterList) {
                        // A complete status 2 is first lowered to 1, so completion must be proven
                        // again by the file count below.
                        if(chapter.downloadStatus == 2)
                            chapter.downloadStatus = 1;
                        int count = 0;
                        for(MangaInfo.ImageInfo img : chapter.imageList) {
                            String localFile = AppHelper.findLocalFile(img.name, AppHelper.storageRootPath);
                            if(localFile != null) {
                                count++;
                            }
                        }
                        chapter.downloadNumber = count;
                        // Example: 20 images with 20 files found gives status 2 and downloadNumber
                        // 20; 5 found gives downloadNumber 5 and leaves the status at 1 or 0. A
                        // chapter with no images is never marked complete.
                        if (count > 0 && count == chapter.imageList.size()) {
                            chapter.downloadStatus = 2;
                        }
                        // A chapter still at status 0 whose folder exists counts as started, and
                        // the title is flagged as downloading.
                        if(chapter.downloadStatus == 0 && AppHelper.fileExistsInStorage(mangaInfo.name + "/" + chapter.name, AppHelper.storageRootPath)) {
                            chapter.downloadStatus = 1;
                            mangaInfo.isDownloading = true;
                        }
                    }
                    mangaInfo.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + mangaInfo.name);
                } else {
                    // A title that is not downloaded gets an empty storage string, which makes
                    // loadDataInfo and onResume start a StorageSizeLoader.
                    mangaInfo.storage = "";
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return mangaInfo.chapterList;
        }

        @Override
        public void run() {
            if (activityRef != null) {
                // The activity reference is read after loading, so a screen closed during the
                // load is not touched afterwards.
                loadChapters(chapterUrls);
                Detail activity = activityRef.get();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.runOnUiThread(() -> showDetail(activity, mangaInfo));
                }
            }
        }

        /**
         * The activity's own list is emptied before the loaded fields are copied over; showData
         * then merges, saves and redraws.
         */
        private static void showDetail(Detail activity, MangaInfo loaded) {
            activity.manga.chapterList.clear();
            AppHelper.getInstance().copyMangaFields(activity.manga, loaded);
            activity.showData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customdetailmenu, menu);
        // The icons and checked states follow the title's membership in the FAVORITES and FOLLOW
        // lists at the time the menu is built.
        if (AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES").contains(manga.name)) {
            MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
            favoriteItem.setIcon(R.drawable.is_favorites);
            favoriteItem.setChecked(true);
        }
        if (AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW").contains(manga.name)) {
            MenuItem followItem = menu.findItem(R.id.action_follow);
            followItem.setIcon(R.drawable.manga_follow_on);
            followItem.setChecked(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Executor shutdown lets a queued LoadDataTask finish but accepts no new ones; that task
        // sees isDestroyed and posts nothing.
        AdManager.destroy(Detail.this);
        AppHelper.getInstance().releaseWebView(webComment);
        ((ExecutorService) detailExecutor).shutdown();
        finishAndRemoveTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mnuItem) {
        switch (mnuItem.getItemId()) {
            case android.R.id.home:
                try {
                    // If super.onBackPressed throws IllegalStateException, the screen is closed
                    // with finish instead.
                    super.onBackPressed();
                } catch (IllegalStateException e) {
                    finish();
                }
                return true;
                case R.id.action_favorite:
                    // The item's checked state decides the direction. Adding removes the name
                    // before inserting it at index 0, so there are no duplicates and it moves to
                    // the front: ["A","B","C"] with "C" added becomes ["C","A","B"].
                    if (mnuItem.isChecked()) {
                        mnuItem.setIcon(R.drawable.not_favorites);
                        mnuItem.setChecked(false);
                        ArrayList<String> favouriteList = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
                        favouriteList.remove(manga.name);
                        AppHelper.getInstance().getPrefs(Detail.this).putStringList("FAVORITES", favouriteList);
                        AppHelper.getInstance().setKeepMenu(this, true);
                    } else {
                        mnuItem.setIcon(R.drawable.is_favorites);
                        mnuItem.setChecked(true);
                        ArrayList<String> favouriteList = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
                        favouriteList.remove(manga.name);
                        favouriteList.add(0, manga.name);
                        AppHelper.getInstance().getPrefs(Detail.this).putStringList("FAVORITES", favouriteList);
                        // A chapter list the adult filter emptied is not saved over the stored one.
                        if (!manga.chapterList.isEmpty() || !MangaJsonStore.hasManga(manga.name))
                            MangaJsonStore.saveManga(manga);
                    }
                    return true;

                // The follow list uses the same toggle as favorites; unfollowing only removes the
                // name and does not touch the stored manga.
                case R.id.action_follow:
                    if (mnuItem.isChecked()) {
                        mnuItem.setIcon(R.drawable.manga_follow_off);
                        mnuItem.setChecked(false);
                        ArrayList<String> autoUpdate = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
                        autoUpdate.remove(manga.name);
                        AppHelper.getInstance().getPrefs(Detail.this).putStringList("FOLLOW", autoUpdate);
                        AppHelper.getInstance().setKeepMenu(this, true);
                    } else {
                        mnuItem.setIcon(R.drawable.manga_follow_on);
                        mnuItem.setChecked(true);
                        ArrayList<String> autoUpdate = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
                        autoUpdate.remove(manga.name);
                        autoUpdate.add(0, manga.name);
                        AppHelper.getInstance().getPrefs(Detail.this).putStringList("FOLLOW", autoUpdate);
                        // Same move-to-front rule as the favorites list.
                        // A chapter list the adult filter emptied is not saved over the stored one.
                        if (!manga.chapterList.isEmpty() || !MangaJsonStore.hasManga(manga.name))
                            MangaJsonStore.saveManga(manga);
                    }
                    return true;

        }
        return super.onOptionsItemSelected(mnuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the progress polling; onResume restarts it by calling loadDataInfo.run.
        mHandler.removeCallbacks(loadDataInfo);
    }

    /**
     * Acts only with a saved bundle. The manga comes back from the JSON in the "CurrentManga"
     * preferences, while the paths come from the bundle. The ads flag is only ever set to true
     * here, never cleared.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (manga == null) {
                SharedPreferences sharedPrefs = getSharedPreferences("CurrentManga", MODE_PRIVATE);
                String jsonManga = sharedPrefs.getString(CURR_MANGA, "");
                manga = MangaJsonStore.parseManga(jsonManga);
            }
            AppHelper.currentDownloadPath = savedInstanceState.getString(COVER_PATH);
            AppHelper.storageRootPath = savedInstanceState.getString(STORE_PATH);
            if (savedInstanceState.getBoolean(DISABLE_ADS, false)) {
                AdManager.adsRemoved = true;
            }
        }
    }

    @Override
    protected void onResume() {
        // The current orientation picks the ad variant; any orientation other than portrait gets
        // the landscape one.
        super.onResume();
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AdManager.showPortraitAd(Detail.this);
        }
        else {
            AdManager.showLandscapeAd(Detail.this);
        }

        isScroll = false;
        detailAdapter.notifyDataSetChanged();
        // Called directly, so the first progress and storage refresh happens now, and later ones
        // every 30 seconds while downloading.
        loadDataInfo.run();
        if (!isInit) {
            manga = AppHelper.getInstance().mergeMangaInfo(manga);
            // "0 bytes" is treated like an empty value and recomputed in the background instead of
            // being shown.
            if (!manga.storage.isEmpty() && !manga.storage.contentEquals("0 bytes")) {
                txtStorage.setText(manga.storage);
            } else {
                AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
            }
        }
        isInit = false;
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // An empty list, for example one cleared by the adult filter, skips the chapter restore
        // below.
        if (manga.chapterList.size() == 0) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("MangaIndoInfo", MODE_PRIVATE);
        final String szSelectedChapter = prefs.getString(manga.name, "");

        // Same lookup as in showData: a name that is not found gives the list size as the selected
        // position, with no scroll. isNotifyData then lets the scroll listener redraw once.
        if (!szSelectedChapter.isEmpty()) {
            int i = 0;
            for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                if (chapter.name.equalsIgnoreCase(szSelectedChapter)) {
                    break;
                }
                i++;
            }
            try {
                if (i < manga.chapterList.size()) {
                    if (!isScroll) {
                        lstDetail.smoothScrollToPosition(i);
                        isScroll = true;
                    }
                }
                detailAdapter.setSelectedPos(i);
                isNotifyData = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        String jsManga = MangaJsonStore.serializeManga(manga);
        SharedPreferences sharedPrefs = getSharedPreferences("CurrentManga", MODE_PRIVATE);
        sharedPrefs.edit().putString(CURR_MANGA, jsManga).apply();
        savedInstanceState.putString(COVER_PATH, AppHelper.currentDownloadPath);
        savedInstanceState.putString(STORE_PATH, AppHelper.storageRootPath);
        savedInstanceState.putBoolean(DISABLE_ADS, AdManager.adsRemoved);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs on the main thread, from onResume, from onActivityResult, and from mHandler's delayed
     * posts. Removing its own callback first keeps at most one repost pending.
     */
    private Runnable loadDataInfo = new Runnable() {
        @Override
        public void run() {

            mHandler.removeCallbacks(loadDataInfo);
            if(manga.isDownloading) {
                manga = AppHelper.getInstance().mergeMangaInfo(manga);
                AppHelper.lowPriorityExecutor.execute(new AppHelper.PercentTextUpdater(txtPercent, manga));
                // Reposts every 30 × 1000 = 30,000 ms while the merged manga is still downloading.
                mHandler.postDelayed(loadDataInfo, 30 * 1000);
            } else {
                // When not downloading, the percentage is cleared and the button returns to tag 0,
                // and no repost is made.
                txtPercent.setText("");
                btnDownload.setImageResource(R.drawable.download_empty_icon);
                btnDownload.setTag(0);
            }
            if(manga.storage.isEmpty() || manga.storage.contentEquals("0 bytes")) {
                AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage,  manga.name,  AppHelper.storageRootPath + "/" + manga.name));
            } else {
                txtStorage.setText(manga.storage);
            }
        }
    };

    /**
     * Sets isNotifyData with isScroll cleared, so the next onScrolled redraws the list; the
     * storage size is always recomputed.
     */
    public void refreshData() {
        isScroll = false;
        isNotifyData = true;
        manga = AppHelper.getInstance().mergeMangaInfo(manga);
        AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
        detailAdapter.notifyDataSetChanged();
    }

    public void searchByAuthor(final View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        // The author is passed through the static AppHelper.lastAuthor rather than through the
        // intent.
        AppHelper.lastAuthor = manga.author;
        safeStartActivity(Detail.this, new Intent(Detail.this, SearchByAuthor.class));
    }

    /**
     * The chosen tab gets the backgroundDark colour and the other one the plain background. v may
     * be null, which only skips the shake animation. The soft keyboard is hidden when any view has
     * focus.
     */
    public void showChapter(View v) {
        Resources.Theme theme = getTheme();
        TypedValue typedValueColorAccent = new TypedValue();
        TypedValue typedValuecolorBackground = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundDark, typedValueColorAccent, true);
        theme.resolveAttribute(R.attr.backgroundColor, typedValuecolorBackground, true);
        @ColorInt int colorAccent = typedValueColorAccent.data;
        @ColorInt int backgroundColor = typedValuecolorBackground.data;
        if (v != null) {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
        }
        layoutChapter.setBackgroundColor(colorAccent);
        layoutComment.setBackgroundColor(backgroundColor);
        webComment.setVisibility(View.INVISIBLE);
        lstDetail.setVisibility(View.VISIBLE);
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Switches tabs the other way round and reloads the comment page on every call, through
     * initDataComment.
     */
    public void showComment(View v) {
        Resources.Theme theme = getTheme();
        TypedValue typedValueColorAccent = new TypedValue();
        TypedValue typedValuecolorBackground = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundDark, typedValueColorAccent, true);
        theme.resolveAttribute(R.attr.backgroundColor, typedValuecolorBackground, true);
        @ColorInt int colorAccent = typedValueColorAccent.data;
        @ColorInt int backgroundColor = typedValuecolorBackground.data;
        if (v != null) {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
        }
        layoutChapter.setBackgroundColor(backgroundColor);
        layoutComment.setBackgroundColor(colorAccent);
        webComment.setVisibility(View.VISIBLE);
        lstDetail.setVisibility(View.INVISIBLE);
        initDataComment();
    }

    public void showDescription(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        // Any earlier tooltip is removed first, so only one is shown at a time; the tooltip
        // carries the full description text.
        if (toolTipRelativeLayout != null) {
            toolTipRelativeLayout.removeAllViews();
        }
        toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip()
                .withText(manga.desc)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        toolTipRelativeLayout.showToolTipForView(toolTip, v);
    }

    public void showImageFull(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);

        LayoutInflater inflater = getLayoutInflater();
        View toolTipView = inflater.inflate(R.layout.custom_image, null);
        if (toolTipRelativeLayout != null) {
            toolTipRelativeLayout.removeAllViews();
        }
        toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip()
                .withContentView(toolTipView)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        ImageView imgView = toolTipView.findViewById(R.id.img2Manga);
        // The image's minimum size is set to the list's current size, which is 0 before the list
        // has been laid out.
        imgView.setMinimumWidth(lstDetail.getWidth());
        imgView.setMinimumHeight(lstDetail.getHeight());

        AppHelper.normalExecutor.execute(new CoverLoader(imgView, manga.link, manga.imgLink,  manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
        toolTipRelativeLayout.showToolTipForView(toolTip, v);
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test, and the base gets a trailing
     * separator. So "/r/m" is within "/r", but "/r" itself and "/rx" are not. An IOException
     * returns false, so nothing is deleted.
     */
    private static boolean isWithin(String path, String basePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null intent is ignored; a fixed trace line is logged before the check.
     */
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }

    /**
     * Same null guard as safeStartActivity, using the given request code for the result.
     */
    public static void safeStartActivityForResult(ComponentActivity componentActivity, Intent intent, int code) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        componentActivity.startActivityForResult(intent, code);
    }
}
