/*
 * Shows a list of manga as swipeable rows with a download button, read toggle, delete action and
 * an optional multi-select mode. Rows whose manga has no link yet are bound blank, and a
 * background DownloadTask is queued once per name to fill in the details and then refresh that row
 * on the UI thread. Rows with details show the cover from a cached file or a queued loader, along
 * with chapter count, views and download state. Click handlers capture the bound position and
 * check it against the list again before acting, and they persist their changes through
 * MangaJsonStore and AppHelper's task queue.
 */
package man.appworld.de.adapter;

import android.annotation.SuppressLint;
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
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.de.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;

import app.core.ImageLoaderTask;
import app.core.MangaDeutschSource;
import app.core.DeutschDownloadTask;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private List<MangaInfo> mangaList;
    private DownloadAdap adapter;
    /**
     * When true, the adapter reports one extra row past the end of mangaList, and that row is
     * inflated as a loading cell.
     */
    public boolean isLoading;
    /**
     * Index of the row painted with the selected color outside edit mode. It is set by the
     * constructor and by row clicks.
     */
    private int selected_position;
    /**
     * In edit mode every row shows a checkbox, and clicks toggle selection instead of opening the
     * detail screen.
     */
    public boolean editMode;
    /**
     * Names of the manga checked in edit mode. Rebinding a row sets its checkbox from this list.
     */
    public List<String> editList;
    /**
     * Names whose detail refresh has already been queued, so a rebind of the same row does not
     * start a second DownloadTask.
     */
    public List<String> loadList;

    public DownloadAdap(Context context, ArrayList<MangaInfo> mangaList, int selected_position) {
        this.adapter = this;
        this.editMode = false;
        this.isLoading = true;
        this.context = context;
        this.mangaList = mangaList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    /**
     * Empties both name lists, so no row stays checked and every manga without a link queues a
     * fresh refresh the next time it is bound.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        MangaHolder myHolder = (MangaHolder) holder;
        // The loading row has position equal to mangaList.size(). It and any position left over
        // after removals are skipped here.
        if (position >= mangaList.size()) // RecyclerView kann aktuelle Liste nicht mehr handeln
            return;
        myHolder.iPosition = position;

        final MangaInfo manga = mangaList.get(position); // Manga holen
        if (manga == null) { // Manga Info fehlt noch
            return; // Abbrechen
        }

        // The swipe setup is repeated on each bind because RecyclerView reuses holders for other
        // rows.
        myHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        myHolder.swipeLayout.setClickToClose(true);
        myHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, myHolder.itemView.findViewById(R.id.left_wrapper));
        myHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, myHolder.itemView.findViewById(R.id.right_wrapper));

        ImageButton imgDelete = myHolder.swipeLayout.findViewById(R.id.btnDelete1);
        ImageButton imgReaded = myHolder.swipeLayout.findViewById(R.id.btnReaded1);

        // Clearing the old listeners first stops a reused holder from playing the animation once
        // for each earlier bind.
        myHolder.swipeLayout.removeAllSwipeListener();
        myHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete1));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnReaded1));
            }
        });

        // A row counts as read only if every chapter is read. An empty chapter list leaves this
        // true, so the size check below shows such a manga as unread.
        boolean isReaded = true;

        // Check if Readed
        for (MangaInfo.ChapterInfo chapterInfo: manga.chapterList) {
            if (!chapterInfo.isRead)
                isReaded = false;
        }

        // Is never readed if no chapter
        if (isReaded && manga.chapterList.size() > 0) {
            imgReaded.setImageResource(R.drawable.ic_check_box);
            imgReaded.setTag(1);
            myHolder.itemView.setAlpha(0.6f);
        } else {
            imgReaded.setImageResource(R.drawable.ic_check_box_outline_blank);
            imgReaded.setTag(0);
            myHolder.itemView.setAlpha(1f);
        }

        if (editMode) {
            // Show Checkbox
            myHolder.cbxManga.setVisibility(View.VISIBLE);
            // Checked state comes from editList by name rather than from the recycled checkbox, so
            // a reused view does not carry another row's tick.
            myHolder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            // Hide Checkbox
            myHolder.cbxManga.setVisibility(View.GONE);
        }

        // Bind UI value
        String name = manga.name.replaceAll("&amp;", "&");
        // Only the HTML entity for ampersand is decoded for display. The stored name is left
        // unchanged.
        myHolder.txtManga.setText(name);

        // Update date
        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            myHolder.txtUpdate.setVisibility(View.VISIBLE);
            myHolder.txtUpdate.setText(manga.updateDate);
        } else {
            // INVISIBLE keeps the date's space in the layout, whereas the checkbox above uses GONE
            // and gives its space up.
            myHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        // Check if we already refreshed this manga
        if (manga.link.isEmpty() && !loadList.contains(manga.name)) {
            // An empty link means the details are not loaded, so the cover and counters are
            // cleared to avoid showing a recycled row's data.
            myHolder.imgManga.setImageDrawable(null);
            myHolder.txtChapters.setText("");
            myHolder.txtViews.setText("");
            // Refresh Manga Info
            DownloadTask task = new DownloadTask(this, mangaList.get(position), position);
            // The task runs off the UI thread and, when it finishes, refreshes only this manga's
            // row.
            AppHelper.highPriorityExecutor.execute(task);
            // Until the details load the row shows idle, so a recycled row drops its old state.
            myHolder.btnDownload.setTag(0);
            myHolder.btnDownload.setImageResource(R.drawable.ic_download);
            // Add to list
            loadList.add(manga.name);
        } else {
            // From here on the manga has a link, so its chapter list and views are treated as
            // filled in.
            myHolder.txtChapters.setText(context.getString(R.string.chapters) + ": " + manga.chapterList.size());
            myHolder.txtViews.setText(manga.views);

            String imgUrl = null;
            if (manga.imgLink != null)
                imgUrl = manga.imgLink;
            String fileName = manga.name + ".jpg";

            // Try to load from Bitmap Cache
            Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(fileName, AppHelper.currentDownloadPath);
            // The cover is looked up as "<name>.jpg" under the current download path. On a miss,
            // the loader gets the manga link, the image URL (which may be null) and the same file
            // name.
            if (bitmap != null) {
                myHolder.imgManga.setImageBitmap(bitmap);
            } else {
                myHolder.imgManga.setImageDrawable(null);
                // Füge CoverLoad Task hinzu
                AppHelper.normalExecutor.execute(new ImageLoaderTask(myHolder.imgManga, manga.link, imgUrl, fileName, AppHelper.currentDownloadPath));
            }

            // Queued on every bind of a loaded row; it receives the download, percent and storage
            // text views for this manga name.
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(myHolder.txtDownload, myHolder.txtPercent, myHolder.txtStorage, manga.name));

            // Button tag states: 0 means idle with the download icon, 1 means running with the
            // stop icon, and 2 means queued with the hourglass. A manga marked as downloading but
            // with no task in AppHelper falls back to 0.
            if (manga.isDownloading && !AppHelper.getInstance().isTaskAbsent(manga.name)) {
                if (AppHelper.getInstance().isTaskPending(manga.name)) {
                    myHolder.btnDownload.setTag(2);
                    myHolder.btnDownload.setImageResource(R.drawable.ic_hourglass);
                } else {
                    myHolder.btnDownload.setTag(1);
                    myHolder.btnDownload.setImageResource(R.drawable.ic_stop);
                }
            } else {
                myHolder.btnDownload.setTag(0);
                myHolder.btnDownload.setImageResource(R.drawable.ic_download);
            }
        }

        if (manga.isNew) {
            myHolder.imgNew.setVisibility(View.VISIBLE);
        } else {
            myHolder.imgNew.setVisibility(View.INVISIBLE);
        }

        Resources.Theme theme = context.getTheme();

        TypedValue typedValue = new TypedValue();
        TypedValue typedValue2 = new TypedValue();

        // The theme's backgroundColor is the normal row color and colorOnPrimary serves as the
        // highlight. Both are resolved with references followed, so data holds the final color.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
        theme.resolveAttribute(R.attr.colorOnPrimary, typedValue2, true);

        int backgroundColor = typedValue.data;
        int selectedItemBackgroundColor = typedValue2.data;

        if (!editMode) {
            // highlight the selected item
            if (position == this.selected_position) {
                myHolder.contentLayout.setBackgroundColor(selectedItemBackgroundColor);
            } else {
                myHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        } else {
            // The handler uses the position captured at bind time and re-checks it against the
            // list size, since the list can shrink after binding.
            myHolder.cbxManga.setOnClickListener((View view) -> {
                if (position >= mangaList.size()) // RecyclerView kann aktuelle Liste nicht mehr handeln
                    return;
                MangaInfo checkedManga = mangaList.get(position);
                CheckBox cbxManga = (CheckBox) view;
                if (cbxManga.isChecked()) {
                    // Add
                    editList.add(checkedManga.name);
                    // Set Color
                    ((View) view.getParent()).setBackgroundColor(selectedItemBackgroundColor);
                } else {
                    // Remove
                    editList.remove(checkedManga.name);
                    ((View) view.getParent()).setBackgroundColor(backgroundColor);
                }
            });
            // The row color follows the checkbox state that was just restored from editList.
            if (myHolder.cbxManga.isChecked()) {
                myHolder.contentLayout.setBackgroundColor(selectedItemBackgroundColor);
            } else {
                myHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }

        // Mark read
        imgReaded.setOnClickListener((View t) -> {
            // Tag 0 marks every chapter read, clears the new flag and dims the row. Any other tag
            // reverses all three. Each branch saves the merged copy from AppHelper, not the list
            // entry itself.
            YoYo.with(Techniques.Shake).duration(500).playOn(t);
            if (position >= mangaList.size()) // RecyclerView kann aktuelle Liste nicht mehr handeln
                return;
            MangaInfo manga1 = AppHelper.getInstance().mergeMangaInfo(mangaList.get(position));
            ImageButton button = (ImageButton) t;
            if ((Integer) button.getTag() == 0) {
                button.setImageResource(R.drawable.ic_check_box);
                button.setTag(1);

                myHolder.imgNew.setVisibility(View.INVISIBLE);
                manga1.isNew = false;
                // Set ALl readed
                for (MangaInfo.ChapterInfo chap : manga1.chapterList) {
                    chap.isRead = true;
                }
                MangaJsonStore.saveManga(manga1);
                myHolder.itemView.setAlpha(0.6f);
            } else {
                button.setImageResource(R.drawable.ic_check_box_outline_blank);
                button.setTag(0);

                myHolder.imgNew.setVisibility(View.VISIBLE);
                manga1.isNew = true;
                // Set All as unread
                for (MangaInfo.ChapterInfo chap : manga1.chapterList) {
                    chap.isRead = false;
                }
                MangaJsonStore.saveManga(manga1);
                myHolder.itemView.setAlpha(1f);
            }
        });

        // Delete
        imgDelete.setOnClickListener((View t) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(t);
            // Prevent removing not existing dataset
            if (position >= mangaList.size()) // RecyclerView kann aktuelle Liste nicht mehr handeln
                return;
            // The list entry is captured before the row is removed, so the background thread still
            // has the manga after the list has shifted.
            final MangaInfo deleted = mangaList.get(position);
            // Do
            Thread thread = new Thread(() -> {
                // Resetting each chapter's status, count and image list, together with
                // isDownloading, makes the manga appear never downloaded once it is saved.
                if (deleted != null) {
                    AppHelper.getInstance().cancelTask(deleted.name);
                    deleted.isDownloading = false;
                    for (MangaInfo.ChapterInfo chapter : deleted.chapterList) {
                        chapter.downloadStatus = 0;
                        chapter.downloadNumber = 0;
                        chapter.imageList.clear();
                    }
                    deleted.storage = "";

                    // Try to clear local Directory
                    String rootPath = AppHelper.storageRootPath + "/";
                    String path = rootPath + deleted.name;
                    // The same character filter is applied to both the root and the manga path, so
                    // they stay comparable. It keeps word characters, the Cyrillic letters in the
                    // given ranges, digits, underscore, slash, dot and hyphen.
                    path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    rootPath = rootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File mangDir = new File(path);
                    try {
                        // If the filtered name is empty, the path resolves to the root itself, and
                        // isInsideDirectory returns false, so the root is never cleaned. Any
                        // exception here is printed, and the preference and store updates still
                        // run.
                        if (isInsideDirectory(new File(rootPath), mangDir))
                            FileUtils.cleanDirectory(mangDir);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Two deletions in quick succession must not both read the old list.
                    synchronized (DownloadAdap.class) {
                    // Holding the class lock makes this read-modify-write of the "DOWNLOAD" list
                    // atomic across delete threads from every adapter instance.
                    ArrayList<String> tmpNameList = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    tmpNameList.remove(deleted.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", tmpNameList);
                    }
                    AppHelper.getInstance().setKeepMenu(context, true);

                    MangaJsonStore.saveManga(deleted);
                }
            });
            thread.start();
            // The row is removed on the UI thread right away, without waiting for the background
            // cleanup to finish.
            this.mangaList.remove(position);
            this.notifyDataSetChanged();
        });

        // Download
        myHolder.btnDownload.setOnClickListener((View t) -> {
            YoYo.with(Techniques.Tada).duration(500).playOn(t);
            ImageButton button = (ImageButton) t;
            if (position >= mangaList.size()) // RecyclerView kann aktuelle Liste nicht mehr handeln
                return;
            // Download state is read from and written to the stored copy. If the manga was never
            // stored, the click does nothing.
            MangaInfo localManga = MangaJsonStore.loadManga(mangaList.get(position).name);
            if (localManga == null)
                return;
            // Only tag 0 starts a download. Tags 1 and 2 both mean a task exists, so either one
            // cancels it.
            if (button.getTag().equals(0)) {
                localManga.isDownloading = true;
                mangaList.get(position).isDownloading = true;
                MangaJsonStore.saveManga(localManga);
                // Set new task
                AppHelper.getInstance().startTask(localManga.name, new DeutschDownloadTask(localManga.name));
                // Change UI
                if (AppHelper.getInstance().isTaskPending(localManga.name)) {
                    // startTask may queue instead of run, so the pending check picks the hourglass
                    // or the stop icon.
                    button.setTag(2);
                    button.setImageResource(R.drawable.ic_hourglass);
                } else {
                    button.setTag(1);
                    button.setImageResource(R.drawable.ic_stop);
                }
            } else {
                // cancel current task
                AppHelper.getInstance().cancelTask(localManga.name);
                // Cancelling frees a slot, so the next queued task is started.
                AppHelper.getInstance().startPendingTask();
                // Save Data
                localManga.isDownloading = false;
                MangaJsonStore.saveManga(localManga);
                // change UI
                button.setTag(0);
                button.setImageResource(R.drawable.ic_download);
            }
        });

        // Start Detail
        myHolder.contentLayout.setOnClickListener((View t) -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(t);
            if (position >= mangaList.size()) // RecyclerView kann aktuelle Liste nicht mehr handeln
                return;
            final MangaInfo selected = mangaList.get(position);
            // Outside edit mode, the chosen manga goes into the static AppHelper.currentManga
            // before Detail starts.
            if (!editMode) {
                // Set focused (selected) color
                setSelectedPos(position);
                myHolder.contentLayout.setBackgroundColor(selectedItemBackgroundColor);
                // Start Detail
                AppHelper.currentManga = selected;
                Intent smangaIntent = new Intent(context, Detail.class);
                startActivityLogged(context, smangaIntent);
            } else {
                // A click on the row body flips the checkbox by hand, because setChecked does not
                // run the checkbox's own click listener, and then updates editList itself.
                CheckBox cbxManga = myHolder.cbxManga;
                cbxManga.setChecked(!cbxManga.isChecked());
                if (cbxManga.isChecked()) {
                    // Add
                    editList.add(selected.name);
                    // Set Color
                    myHolder.contentLayout.setBackgroundColor(selectedItemBackgroundColor);
                } else {
                    // Remove
                    editList.remove(selected.name);
                    myHolder.contentLayout.setBackgroundColor(backgroundColor);
                }
            }
        });

        // set listener for selected item
        if (AppHelper.isTelevision()) {
            // On television builds, the highlight follows focus, which allows D-pad navigation to
            // show the current row.
            myHolder.contentLayout.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                if (hasFocus) {
                    // Colored when we got the focus
                    v.setBackgroundColor(selectedItemBackgroundColor);
                } else {
                    v.setBackgroundColor(backgroundColor);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType returns 1 for manga rows and 0 for the trailing loading row. The loading
        // cell's holder gets a null context.
        if (viewType == 1) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.manga_list_cell, parent, false);
            return new MangaHolder(context, convertView);
        } else {// Loading cell
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_cell, parent, false);
            return new MangaHolder(null, convertView);
        }
    }

    // Logs the call and starts the activity if an intent is given
    public static void startActivityLogged(Context context, Intent intent) {
        // The log line is written before the null check, so it appears even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // For example, with 5 manga and isLoading true, the count is 6, and position 5 becomes the
        // loading cell.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= mangaList.size())
            return 0;
        else
            return 1;
    }

    public void setSelectedPos(int selected_position) {
        this.selected_position = selected_position;
    }

    /**
     * Compares canonical paths with a trailing separator on the base. For base "/data/m" and
     * target "/data/m2/x", the prefix "/data/m/" does not match, so the result is false. A target
     * equal to the base also returns false.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Loads or refreshes one manga's details off the UI thread and copies them into the list's own
     * MangaInfo object. It then asks the adapter, if it still exists, to redraw that row.
     */
    private class DownloadTask implements Runnable {

        /**
         * The queued task holds the adapter only weakly. If the adapter has been collected, the UI
         * refresh is skipped.
         */
        private WeakReference<DownloadAdap> adapterRef;
        private int position;
        private MangaInfo manga;

        public DownloadTask(DownloadAdap adapter, MangaInfo manga, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // LOAD
                MangaInfo tmp = MangaJsonStore.loadManga(manga.name);
                // Falls back to the list's own object when nothing is stored, so a manga that has
                // a link but was never saved can still be refreshed.
                if (tmp == null)
                    tmp = manga;

                // Set Values
                if (tmp != null && !tmp.link.isEmpty()) {

                    // Image link or description missing
                    if (AppHelper.isBlank(tmp.imgLink) || AppHelper.isBlank(tmp.desc)) {
                        // Refresh manga info
                        MangaDeutschSource.getInstance().refreshMangaInfo(manga.name, tmp, tmp.link);
                    }

                    // Merge from store
                    AppHelper.getInstance().copyMangaFields(manga, tmp);

                    // Save Date
                    AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + manga.name, manga.updateDate).apply();

                    // Check if we already have downoaded this Manga
                    boolean isDownloaded = false;
                    // A chapter still at status 0 whose folder exists in storage is marked 1. For
                    // example, if a manga is not downloading and chapters A and B both exist, A
                    // sets isDownloaded and isDownloading, and B leaves them as they are.
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        // See if this chapter is already downloaded
                        if (chapter.downloadStatus == 0 && AppHelper.fileExistsInStorage(manga.name + "/" + chapter.name, AppHelper.storageRootPath)) {
                            chapter.downloadStatus = 1;
                            if (!manga.isDownloading)
                                isDownloaded = true;
                            manga.isDownloading = true;
                        }
                    }
                    // A new task is started only if the manga was not already downloading before
                    // the scan. If it was, the found chapters are marked but not saved here.
                    if (isDownloaded) {
                        // Save Manga Change
                        MangaJsonStore.saveManga(manga);
                        // Start Download
                        AppHelper.getInstance().startTask(manga.name, new DeutschDownloadTask(manga.name));
                    }
                }
            } catch (Throwable ignored) {ignored.printStackTrace();}

            // Refresh
            if (adapterRef != null) {
                // Any failure above is printed and the refresh still runs, so the row leaves its
                // blank state even when loading fails.
                final DownloadAdap adapter = adapterRef.get();
                if (adapter != null) {
                    final DownloadTask task = this;
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> task.refreshRange(adapter));
                }
            }
        }

        /**
         * Only the manga's own row is refreshed, looked up again since rows above may have been
         * deleted after the task was scheduled.
         */
        private void refreshRange(DownloadAdap adapter){
            // update list
            int current = adapter.mangaList.indexOf(manga);
            // If the manga is no longer in the list, for example after it was deleted, no
            // notification is sent.
            if (current >= 0)
                adapter.notifyItemRangeChanged(current,1);
        }
    }
}
