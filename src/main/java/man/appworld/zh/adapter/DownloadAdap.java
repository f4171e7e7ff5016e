/*
 * Backs a RecyclerView that lists downloaded manga, adding one loading row at the end while
 * isLoading is true. Each bind fills a swipeable row with read state, edit checkbox, title, date,
 * cover, progress text and download button, and attaches click handlers. Those handlers change
 * MangaInfo objects, save them through MangaJsonStore, and start or cancel download tasks through
 * AppHelper. A row whose link is empty queues a ChapterLoader on a background executor; the loader
 * merges the stored info, may start a download, and then refreshes that row on the UI thread.
 * editList and loadList hold manga names and persist across binds until cleanData clears them.
 */
package man.appworld.zh.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import man.appworld.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.zh.activity.Detail;

import app.core.ChineseImageLoadTask;
import app.core.MangaChineseSource;
import app.core.ChineseDownloadTask;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private List<MangaInfo> mangaList;
    private Context context;
    /**
     * Read on every bind. When true, rows show a checkbox and a row tap toggles selection instead
     * of opening the details screen.
     */
    public boolean editMode = false;
    /**
     * Index of the row highlighted outside edit mode. A row tap and setSelectedPos update it.
     */
    private int selected_position;
    /**
     * When true, getItemCount reports one extra row, which is bound with the loading layout.
     */
    public boolean isLoading = true;
    /**
     * Names of manga checked in edit mode. Binds use it to restore checkbox state on recycled
     * rows.
     */
    public List<String> editList;
    /**
     * Names whose ChapterLoader has been queued. Binding checks it so a row is not loaded twice.
     */
    public List<String> loadList;
    private DownloadAdap adapter = this;

    public DownloadAdap(Context context, ArrayList<MangaInfo> mangaList, int selected_position) {
        this.context = context;
        this.mangaList = mangaList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;

        this.editList = new ArrayList<>();
        this.loadList = new ArrayList<>();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Example: 5 manga with isLoading true gives 6 rows, and index 5 is the loading row.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the loading row, meaning any position at or past the list size. Type 1 is a
        // manga row. With 5 manga, position 5 gives 0 and position 4 gives 1.
        return (position >= mangaList.size()) ? 0 : 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts are wrapped in MangaHolder, and only the manga row gets a context.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item, parent, false);
            return new MangaHolder(context, v);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
        return new MangaHolder(null, v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int iPosition) {
        // The cast holds because onCreateViewHolder creates only MangaHolder instances.
        MangaHolder mangaHolder = (MangaHolder) holder;
        // The loading row has nothing to bind.
        if (iPosition >= mangaList.size()) {
            return;
        }
        mangaHolder.iPosition = iPosition;
        MangaInfo manga = mangaList.get(iPosition);
        if (manga == null) {
            return;
        }

        // Pulling from the left reveals bottom_wrapper and pulling from the right reveals
        // bottom_wrapper_2. Both wrappers contain the clear and read buttons animated below.
        mangaHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mangaHolder.swipeLayout.setClickToClose(true);
        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.bottom_wrapper));
        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mangaHolder.itemView.findViewById(R.id.bottom_wrapper_2));

        ImageButton delButton = mangaHolder.swipeLayout.findViewById(R.id.btnClear);
        ImageButton markButton = mangaHolder.swipeLayout.findViewById(R.id.btnRead);

        // Holders are reused, so old listeners are dropped first. Otherwise every bind would add
        // another listener and the animations would play once per earlier bind.
        mangaHolder.swipeLayout.removeAllSwipeListener();
        mangaHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                View noteButton = layout.findViewById(R.id.btnClear);
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(noteButton);
                View markButton = layout.findViewById(R.id.btnRead);
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(markButton);
            }
        });


        // allRead stays true for an empty chapter list. The size check below therefore shows a
        // manga with 0 chapters as unread.
        boolean allRead = true;
        for (MangaInfo.ChapterInfo ch : manga.chapterList) {
            if (ch.isRead == false) {
                allRead = false;
            }
        }
        if (allRead && manga.chapterList.size() > 0) {
            markButton.setImageResource(R.drawable.manga_read);
            // The mark button's click listener reads this tag: 0 means unread, so the next tap
            // marks all read, and 1 means read.
            markButton.setTag(1);
            // Dim the row to indicate that it's fully read
            mangaHolder.itemView.setAlpha(0.6f);
        } else {
            markButton.setImageResource(R.drawable.manga_unread);
            markButton.setTag(0);
            // Restore the default opacity
            mangaHolder.itemView.setAlpha(1f);
        }

        if (editMode) {
            mangaHolder.cbxManga.setVisibility(View.VISIBLE);
            // Checkbox state comes from editList by name, not from the recycled view.
            mangaHolder.cbxManga.setChecked(editList.contains(manga.name) ? true : false);
        } else {
            mangaHolder.cbxManga.setVisibility(View.GONE);
        }

        // "&amp;" is turned back into "&" for display only. The stored name is unchanged.
        mangaHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        if (manga.updateDate == null || manga.updateDate.isEmpty()) {
            mangaHolder.txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            mangaHolder.txtUpdate.setVisibility(View.VISIBLE);
            // Everything from the first space on is removed, so a value such as "A B" shows only
            // "A".
            mangaHolder.txtUpdate.setText(manga.updateDate.replaceAll(" .*", ""));
        }

        // An empty link means details are not loaded yet. loadList keeps repeated binds of the
        // same row from queuing a second loader. Until the loader refreshes the row, the chapter
        // count, views and cover are cleared and the download button shows idle, so a recycled
        // row drops the previous manga's.
        if (manga.link.isEmpty() && !loadList.contains(manga.name)) {
            mangaHolder.imgManga.setImageDrawable(null);
            mangaHolder.txtChapters.setText("");
            mangaHolder.txtViews.setText("");
            // The loader receives the list element itself and finds its row again with indexOf, so
            // a shifted position does not matter.
            AppHelper.highPriorityExecutor.execute(new ChapterLoader(this, mangaList.get(iPosition), iPosition));
            mangaHolder.btnDownload.setTag(0);
            mangaHolder.btnDownload.setImageResource(R.drawable.ic_download);
            loadList.add(manga.name);
        } else {
            // Details are known here: the row shows the chapter count, the genres text in the
            // views field, and the cover.
            mangaHolder.txtChapters.setText(context.getString(R.string.chapters) + ": " + manga.chapterList.size());
            mangaHolder.txtViews.setText(manga.genres);
            // Covers are cached under the manga name plus ".jpg" in currentDownloadPath. On a miss
            // the view is cleared and ChineseImageLoadTask is handed the ImageView to fill.
            String pKeyURL = manga.name + ".jpg";
            Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(pKeyURL, AppHelper.currentDownloadPath);
            if (bitmap != null) {
                mangaHolder.imgManga.setImageBitmap(bitmap);
            } else {
                mangaHolder.imgManga.setImageDrawable(null);
                ChineseImageLoadTask imageTask = new ChineseImageLoadTask(mangaHolder.imgManga, manga.link, manga.imgLink, pKeyURL, AppHelper.currentDownloadPath);
                AppHelper.normalExecutor.execute(imageTask);
            }

            // Progress, percent and storage text are filled off the UI thread for this name on
            // every bind, including rows where no download is running.
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(mangaHolder.txtDownload, mangaHolder.txtPercent, mangaHolder.txtStorage, manga.name));

            // Button tags are 0 idle, 1 running and 2 when isTaskPending reports true. The click
            // listener starts a task only on tag 0 and cancels on any other value.
            if (manga.isDownloading && !AppHelper.getInstance().isTaskAbsent(manga.name)) {
                if (AppHelper.getInstance().isTaskPending(manga.name)) {
                    mangaHolder.btnDownload.setTag(2);
                    mangaHolder.btnDownload.setImageResource(R.drawable.pending_icon);
                } else {
                    mangaHolder.btnDownload.setTag(1);
                    mangaHolder.btnDownload.setImageResource(R.drawable.download_progress_icon);
                }
            } else {
                mangaHolder.btnDownload.setTag(0);
                mangaHolder.btnDownload.setImageResource(R.drawable.ic_download);
            }
        }

        // The "new" badge uses INVISIBLE rather than GONE, so the row layout keeps its space.
        if (manga.isNew) {
            mangaHolder.imgNew.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.imgNew.setVisibility(View.INVISIBLE);
        }

        // extract themed colors
        Resources.Theme theme = context.getTheme();
        // Both theme colors are resolved on each bind and captured by the listeners below for
        // repainting the row.
        TypedValue bgValue = new TypedValue();
        TypedValue fgValue = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgValue, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, fgValue, true);
        int backgroundColor = bgValue.data;
        int selectedColor = fgValue.data;

        if (editMode == false) {
            // Only the row at selected_position is highlighted. All other rows are repainted with
            // the default color, which clears any highlight a recycled row carried over.
            if (iPosition == selected_position) {
                mangaHolder.contentLayout.setBackgroundColor(selectedColor);
            } else {
                mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        } else {
            // iPosition is captured at bind time. The guard covers a list that has shrunk since
            // then.
            mangaHolder.cbxManga.setOnClickListener(view -> {
                if (iPosition >= mangaList.size()) {
                    return;
                }
                MangaInfo manga1 = mangaList.get(iPosition);

                CheckBox cbxManga = (CheckBox) view;
                // The checkbox has already toggled when onClick runs, so isChecked reports the new
                // state.
                if (cbxManga.isChecked()) {
                    editList.add(manga1.name);
                    ((View) view.getParent()).setBackgroundColor(selectedColor);
                } else {
                    editList.remove(manga1.name);
                    ((View) view.getParent()).setBackgroundColor(backgroundColor);
                }
            });

            // The background follows the checkbox state set a few lines above from editList.
            if (mangaHolder.cbxManga.isChecked()) {
                mangaHolder.contentLayout.setBackgroundColor(selectedColor);
            } else {
                mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }


        // Toggles the manga between all chapters read and all unread, based on the button tag set
        // at bind time.
        markButton.setOnClickListener(view->{
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(view);

            if (iPosition >= mangaList.size()) {
                return;
            }

            // The merged object is the one changed and saved. Only the button, badge and alpha of
            // this row are updated in place.
            MangaInfo manga1 = AppHelper.getInstance().mergeMangaInfo(mangaList.get(iPosition));
            ImageButton markButton1 = (ImageButton) view;
            // Tag 0 means unread, so this tap marks everything read and clears the new flag. The
            // else branch does the reverse and sets the new flag again.
            if (((Integer) markButton1.getTag()) == 0) {
                markButton1.setImageResource(R.drawable.manga_read);
                markButton1.setTag(1);
                mangaHolder.imgNew.setVisibility(View.INVISIBLE);
                manga1.isNew = false;
                // Mark all as read
                for (MangaInfo.ChapterInfo chapter : manga1.chapterList) {
                    chapter.isRead = true;
                }
                MangaJsonStore.saveManga(manga1);
                // Dim the row to indicate that it's fully read
                mangaHolder.itemView.setAlpha(0.6f);
            } else {
                markButton1.setImageResource(R.drawable.manga_unread);
                markButton1.setTag(0);
                mangaHolder.imgNew.setVisibility(View.VISIBLE);
                manga1.isNew = true;
                // Mark all as unread
                for (MangaInfo.ChapterInfo chapter : manga1.chapterList) {
                    chapter.isRead = false;
                }
                MangaJsonStore.saveManga(manga1);
                // Restore the default opacity
                mangaHolder.itemView.setAlpha(1f);
            }
        });

        // Removes the manga from the downloads. Cancelling, resetting, file cleanup, prefs and
        // saving run on a new thread, while the row is removed at once on the UI thread.
        delButton.setOnClickListener(view->{
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(view);

            if (iPosition >= mangaList.size()) {
                return;
            }

            // The entry is read before the list removal below, so the thread keeps a reference
            // after the row is gone.
            MangaInfo manga1 = mangaList.get(iPosition);
            new Thread(() ->
            {
                if (manga1 != null) {
                    // remove from download list
                    AppHelper.getInstance().cancelTask(manga1.name);
                    // Each chapter's download state is reset to status 0, count 0 and an empty
                    // image list. Saving the JSON afterwards keeps the manga entry but without
                    // downloaded content.
                    manga1.isDownloading = false;
                    for (MangaInfo.ChapterInfo ch : manga1.chapterList) {
                        ch.downloadStatus = 0;
                        ch.downloadNumber = 0;
                        ch.imageList.clear();
                    }

                    // delete files
                    manga1.storage = "";
                    // Only word characters, Cyrillic letters, digits, underscore, slash, dot and
                    // hyphen are kept in the path. Everything else is stripped from both the root
                    // and the name.
                    String pathFile = (AppHelper.storageRootPath + "/" + manga1.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File dir = new File(pathFile);
                    // This filter also drops dots and slashes. A name such as ".." becomes empty,
                    // so no folder is touched for it.
                    if (!manga1.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                        // cleanDirectory empties the folder but keeps the folder itself. Any
                        // failure is only printed, and the remaining steps still run.
                        // Only a folder inside the storage root is emptied.
                        if (dir.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                            FileUtils.cleanDirectory(dir);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // remove from shared prefs; two deletions in quick succession must not both read the old list
                    synchronized (DownloadAdap.class) {
                    // The download list is read, changed and written back inside the lock. A
                    // second deletion therefore reads the list only after the first one has
                    // written it.
                    ArrayList<String> downList = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    downList.remove(manga1.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", downList);
                    }

                    // notify menu changed
                    AppHelper.getInstance().setKeepMenu(context, true);

                    // save json
                    MangaJsonStore.saveManga(manga1);
                }
            }).start();

            // The row goes away before the background work finishes. notifyDataSetChanged rebinds
            // every row, so listeners capture up-to-date positions.
            mangaList.remove(iPosition);
            DownloadAdap.this.notifyDataSetChanged();
        });

        // Starts the download on tag 0 and cancels on any other tag. It works on the stored copy
        // loaded by name.
        mangaHolder.btnDownload.setOnClickListener(view->{
            YoYo.with(Techniques.Tada)
                    .duration(500)
                    .playOn(view);


            ImageButton btnDownload = (ImageButton) view;
            if (iPosition >= mangaList.size()) {
                return;
            }
            // If nothing is stored for the name, the tap only plays the animation.
            MangaInfo manga1 = MangaJsonStore.loadManga(mangaList.get(iPosition).name);
            if (manga1 == null) {
                return;
            }

            if (btnDownload.getTag().equals(0)) {
                manga1.isDownloading = true;
                // The list entry is flagged as well, so the next bind of this row shows it as
                // downloading without reloading.
                mangaList.get(iPosition).isDownloading = true;

                MangaJsonStore.saveManga(manga1);
                AppHelper.getInstance().startTask(manga1.name, new ChineseDownloadTask(manga1.name));

                // The icon follows the task state right after startTask. The task may be queued
                // (tag 2) or running (tag 1).
                if (AppHelper.getInstance().isTaskPending(manga1.name)) {
                    btnDownload.setTag(2);
                    btnDownload.setImageResource(R.drawable.pending_icon);
                } else {
                    btnDownload.setTag(1);
                    btnDownload.setImageResource(R.drawable.download_progress_icon);
                }
            } else {
                // After cancelling, startPendingTask is called so a queued task can be started.
                AppHelper.getInstance().cancelTask(manga1.name);
                AppHelper.getInstance().startPendingTask();
                manga1.isDownloading = false;

                MangaJsonStore.saveManga(manga1);

                // The list entry's isDownloading is left as it was. Only the stored copy and the
                // button are reset here.
                btnDownload.setTag(0);
                btnDownload.setImageResource(R.drawable.ic_download);
            }
        });

        mangaHolder.contentLayout.setOnClickListener(view->{
            YoYo.with(Techniques.Shake)
                    .duration(200)
                    .playOn(view);

            if (iPosition >= mangaList.size()) {
                return;
            }
            // Get the clicked manga
            MangaInfo manga1 = mangaList.get(iPosition);
            // Outside edit mode a tap selects the row and opens the details screen. In edit mode
            // it toggles selection.
            if(editMode == false) {
                // Only this row is repainted here. The row highlighted before keeps its color
                // until it is bound again.
                DownloadAdap.this.setSelectedPos(iPosition);

                // change background color
                mangaHolder.contentLayout.setBackgroundColor(selectedColor);
                // The intent carries no extras. The chosen manga is passed through
                // AppHelper.currentManga.
                AppHelper.currentManga = manga1;
                Intent myIntent = new Intent(context, Detail.class);
                startActivityLogged(context, myIntent);
            } else {
                // setChecked does not fire the checkbox's OnClickListener, so editList and the
                // color are updated here directly.
                mangaHolder.cbxManga.setChecked(!mangaHolder.cbxManga.isChecked());
                if (mangaHolder.cbxManga.isChecked()) {
                    editList.add(manga1.name);
                    mangaHolder.contentLayout.setBackgroundColor(selectedColor);
                } else {
                    editList.remove(manga1.name);
                    mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
                }
            }
        });

        // Check for TV
        if (AppHelper.isTelevision()) {
            // On TV the highlight follows focus. Losing focus always restores the default color,
            // including on the selected row.
            mangaHolder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(selectedColor); // Highlight color
                } else {
                    v.setBackgroundColor(backgroundColor); // Default color
                }
            });
        }
    }

    /**
     * Logs a fixed message and then starts the activity. A null intent is logged but nothing is
     * started.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Clearing loadList lets rows with an empty link queue a loader again on their next bind.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    /**
     * Loads details for one manga off the UI thread. When done it asks the adapter to redraw that
     * manga's row if the adapter is still reachable.
     */
    private class ChapterLoader implements Runnable {
        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public ChapterLoader(DownloadAdap adapter, MangaInfo manga, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // extract external info
                MangaInfo impManga = MangaJsonStore.loadManga(manga.name);
                if (impManga == null) {
                    impManga = manga;
                }

                // extract info
                if ((impManga != null) && (impManga.link.isEmpty() == false)) {
                    // The source is queried only when the cover link or the description is blank.
                    if (AppHelper.isBlank(impManga.imgLink) || AppHelper.isBlank(impManga.desc)) {
                        MangaChineseSource.getInstance().refreshMangaInfo(manga.name, impManga, impManga.link);
                    }

                    // copy manga fields
                    AppHelper.getInstance().copyMangaFields(manga, impManga);

                    // store temp date
                    Activity context3 = AppHelper.getInstance().getCurrentActivity();
                    // Stores the update date under "DATE-" plus the name in the "MangaChineseInfo"
                    // preferences.
                    context3.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE).edit()
                            .putString("DATE-" + manga.name, manga.updateDate).apply();

                    // download mode check
                    boolean needDwnld = false;
                    // A chapter with status 0 whose folder exists in storage is set to status 1,
                    // and the manga is flagged as downloading. A new task is wanted only if the
                    // manga was not downloading before the first match. Example: not downloading,
                    // two matches; the first sets needDwnld, and the second changes nothing more.
                    for (MangaInfo.ChapterInfo ch : manga.chapterList) {
                        if (ch.downloadStatus == 0 && AppHelper.fileExistsInStorage(manga.name + "/" + ch.name, AppHelper.storageRootPath)) {
                            ch.downloadStatus = 1;
                            if (manga.isDownloading == false) {
                                needDwnld = true;
                            }
                            manga.isDownloading = true;
                        }
                    }

                    // The manga is saved only when a new task starts. If it was already
                    // downloading, the status changes stay in memory only.
                    if (needDwnld) {
                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name, new ChineseDownloadTask(manga.name));
                    }
                }
            } catch (Throwable t) {
                // Failures are printed, and the refresh below still runs so the row is redrawn.
                t.printStackTrace();
            }

            if (adapterRef != null) {
                DownloadAdap adapter = adapterRef.get();
                if (adapter != null) {
                    // Adapter updates must happen on the UI thread, so the refresh is posted to
                    // the current activity.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> this.refreshItem(adapter));
                }
            }
        }

        private void refreshItem(DownloadAdap adapter) {
            // Refreshes only the row currently holding this manga, if it is still listed.
            int pos = adapter.mangaList.indexOf(manga);
            if (pos >= 0)
                adapter.notifyItemRangeChanged(pos, 1);
        }
    }

    /**
     * Only the field changes. Callers or later binds decide which rows get repainted.
     */
    public void setSelectedPos(int selected_position) {
        this.selected_position = selected_position;
    }
}
