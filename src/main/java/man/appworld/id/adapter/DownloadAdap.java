/*
 * Binds a list of downloaded manga entries to swipeable RecyclerView rows, with a trailing
 * progress row while more entries are loading. Each bind fills a row from its MangaInfo. An entry
 * with no link that has not yet been queued is handed to a background MangaLoader, which later
 * refreshes that row on the UI thread. Row buttons toggle read state, delete downloaded files and
 * records, and start or stop download tasks through the AppHelper singleton and MangaJsonStore.
 * editList and loadList hold manga names and are shared by binding, the click handlers and
 * cleanData. Edit mode turns row clicks from opening the detail screen into toggling selection.
 */
package man.appworld.id.adapter;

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
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.id.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;

import app.core.CoverLoader;
import app.core.MangaIndoSource;
import app.core.MangaJsonStore;
import app.core.IndoDownloadTask;

import org.apache.commons.io.FileUtils;

public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * This is the list object the caller passed in, not a copy, so the delete handler's removals
     * are seen by the caller too.
     */
    private List<MangaInfo> mangaList;
    /**
     * Index of the row highlighted outside edit mode; after construction only setSelectedPos
     * changes it.
     */
    private int selected_position;

    private LayoutInflater inflater;
    private Context context;

    /**
     * When true, rows show checkboxes and a row click toggles selection instead of opening the
     * detail screen.
     */
    public boolean editMode = false;
    /**
     * Names of checked rows in edit mode; rows are matched by name, so entries with equal names
     * share one check state.
     */
    public List<String> editList;
    /**
     * While true, the item count includes one trailing progress row.
     */
    public boolean isLoading = true;
    /**
     * Names whose MangaLoader has already been queued; a name here makes the row bind as loaded
     * even if its link is still empty, so the loader is not queued again on every rebind.
     */
    public List<String> loadList;

    private DownloadAdap adapter = this;

    public DownloadAdap(Context context, ArrayList<MangaInfo> mangaList, int selected_position)
    {
        this.context = context;
        this.mangaList = mangaList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;

        editList = new ArrayList<>();
        loadList =  new ArrayList<>();
    }

    /**
     * Empties both name lists, so no row stays checked and the next bind of an entry with an empty
     * link queues a new MangaLoader.
     */
    public void cleanData()
    {
        editList.clear();
        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int iPosition)
    {
        final MangaHolder Holder = (MangaHolder) holder;
        // A position past the list end is the progress footer row, which has nothing to bind.
        if (iPosition >= mangaList.size()) return;
        Holder.iPosition = iPosition;

        final MangaInfo mangaInfo = mangaList.get(iPosition);
        if (mangaInfo == null) return;

        Holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        Holder.swipeLayout.setClickToClose(true);
        Holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, Holder.itemView.findViewById(R.id.bottom_wraper1));
        Holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, Holder.itemView.findViewById(R.id.bottom_wraper));

        // Click Delete
        ImageButton btnDel = Holder.swipeLayout.findViewById(R.id.imgDel);
        ImageButton btnRevert = Holder.swipeLayout.findViewById(R.id.imgRevert);

        // Handling different events when swiping
        Holder.swipeLayout.removeAllSwipeListener();
        // Old listeners are removed first, since a recycled holder would otherwise gain one more
        // listener on every bind.
        Holder.swipeLayout.addSwipeListener(new SimpleSwipeListener()
        {
            @Override
            public void onOpen(SwipeLayout swipeLayout)
            {
                //when the BottomView totally show.
                YoYo.with(Techniques.Tada).duration(500).playOn(swipeLayout.findViewById(R.id.imgDel));
                YoYo.with(Techniques.Tada).duration(500).playOn(swipeLayout.findViewById(R.id.imgRevert));
            }
        });

        // A manga counts as finished only when every chapter is read; an empty chapter list passes
        // this loop but is treated as unfinished by the size check below.
        boolean isFinished = true;
        for (MangaInfo.ChapterInfo ch : mangaInfo.chapterList) {
            if (!ch.isRead) isFinished = false;
        }

        if (isFinished && mangaInfo.chapterList.size() > 0) {
            btnRevert.setImageResource(R.drawable.ic_book_open);
            // The revert button's tag records the state shown, 1 for finished and 0 otherwise, and
            // its click handler toggles on it.
            btnRevert.setTag(1);
            Holder.itemView.setAlpha(0.6f);
        } else {
            btnRevert.setImageResource(R.drawable.ic_book);
            btnRevert.setTag(0);
            Holder.itemView.setAlpha(1.0f);
        }

        if (editMode)
        {
            Holder.cbxManga.setVisibility(View.VISIBLE);
            Holder.cbxManga.setChecked(editList.contains(mangaInfo.name));
        }
        else Holder.cbxManga.setVisibility(View.GONE);

        // Only "&amp;" is decoded. Other entities stay as they are.
        Holder.txtManga.setText(mangaInfo.name.replaceAll("&amp;", "&"));

        String updateDate = mangaInfo.updateDate;
        if ((updateDate == null) || updateDate.isEmpty()) Holder.txtUpdate.setVisibility(View.INVISIBLE);
        else
        {
            Holder.txtUpdate.setVisibility(View.VISIBLE);
            // Keeps only the text before the first space, so "abc def" shows as "abc".
            Holder.txtUpdate.setText(mangaInfo.updateDate.replaceAll(" .*", ""));
        }

        // An entry counts as loaded when it has a link or its loader was already queued; otherwise
        // the row is blanked and a loader fills it in later.
        if (!mangaInfo.link.isEmpty() || loadList.contains(mangaInfo.name))
        {
            Holder.txtChapters.setText(context.getString(R.string.title_chapters) + ": " + mangaInfo.chapterList.size());
            Holder.txtViews.setText(mangaInfo.views);

            String sImage = mangaInfo.name + ".jpg";
            // The cover is read from the download folder as the name plus ".jpg"; when it is
            // missing, the image is cleared so a recycled row shows no stale cover, and
            // CoverLoader fetches it in the background.
            Bitmap bmCover = AppHelper.getInstance().loadScaledBitmap(sImage, AppHelper.currentDownloadPath);

            if (bmCover != null) Holder.imgManga.setImageBitmap(bmCover);
            else { Holder.imgManga.setImageDrawable(null); AppHelper.normalExecutor.execute(new CoverLoader(Holder.imgManga, mangaInfo.link, mangaInfo.imgLink, sImage, AppHelper.currentDownloadPath)); }

            // Progress, percentage and storage texts for this name are filled off the UI thread.
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(Holder.txtDownload, Holder.txtPercent, Holder.txtStorage, mangaInfo.name));

            // Download button tag: 0 means no running task (play icon), 1 a running task (pause
            // icon), and 2 a queued task (download icon). A set isDownloading flag with no
            // registered task falls back to 0.
            if (mangaInfo.isDownloading && !AppHelper.getInstance().isTaskAbsent(mangaInfo.name)) {
                if (AppHelper.getInstance().isTaskPending(mangaInfo.name)) {
                    Holder.btnDownload.setTag(2);
                    Holder.btnDownload.setImageResource(R.drawable.ic_download);
                } else {
                    Holder.btnDownload.setTag(1);
                    Holder.btnDownload.setImageResource(R.drawable.ic_pause);
                }
            } else {
                Holder.btnDownload.setTag(0);
                Holder.btnDownload.setImageResource(R.drawable.ic_play);
            }
        }
        else
        {
            Holder.imgManga.setImageDrawable(null);
            Holder.txtChapters.setText("");
            Holder.txtViews.setText("");
            Holder.btnDownload.setTag(0);
            Holder.btnDownload.setImageResource(R.drawable.ic_play);
            // Loading is queued at high priority; when done, the loader finds this entry's row
            // again and refreshes it.
            AppHelper.highPriorityExecutor.execute(new MangaLoader(this, mangaList.get(iPosition), iPosition));
            // The name is added after queuing, so the next bind of this name takes the loaded
            // branch instead of queuing again.
            loadList.add(mangaInfo.name); // Marker
        }


        if (mangaInfo.isNew) Holder.imgNew.setVisibility(View.VISIBLE);
        else Holder.imgNew.setVisibility(View.INVISIBLE);

        // Theme colors are resolved on every bind and captured by the click and focus handlers
        // below.
        Resources.Theme theme = context.getTheme();
        TypedValue bgValue = new TypedValue();
        TypedValue highlightValue = new TypedValue();
        // The highlight marks the selected row outside edit mode and checked rows inside it.
        theme.resolveAttribute(R.attr.backgroundColor, bgValue, true);
        theme.resolveAttribute(R.attr.colorControlHighlight, highlightValue, true);
        final int bgColor = bgValue.data;
        final int highlightColor = highlightValue.data;

        if (!editMode)
        {
            if (iPosition == selected_position) Holder.contentLayout.setBackgroundColor(highlightColor);
            else Holder.contentLayout.setBackgroundColor(bgColor);
        }
        else
        {
            // This listener is set only in edit mode. It recolors the checkbox's parent view, and
            // it reads the list entry again at click time in case the list has shrunk.
            Holder.cbxManga.setOnClickListener(v -> {
                if (iPosition >= mangaList.size()) return;
                MangaInfo mi = mangaList.get(iPosition);
                if (((CheckBox) v).isChecked())
                {
                    editList.add(mi.name);
                    ((View) v.getParent()).setBackgroundColor(highlightColor);
                }
                else
                {
                    editList.remove(mi.name);
                    ((View) v.getParent()).setBackgroundColor(bgColor);
                }
            });

            // The checkbox state was set from editList above, so this colors the row to match the
            // stored selection.
            if (Holder.cbxManga.isChecked()) Holder.contentLayout.setBackgroundColor(highlightColor);
            else Holder.contentLayout.setBackgroundColor(bgColor);
        }

        // Update Status ...
        btnRevert.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);

            if (iPosition >= mangaList.size()) return;
            // Changes go to the merged MangaInfo returned by AppHelper, which is the object that
            // gets saved.
            MangaInfo mi = AppHelper.getInstance().mergeMangaInfo(mangaList.get(iPosition));

            ImageButton btn = (ImageButton) v;
            // Tag 0 means not all read: every chapter is marked read, the new flag is cleared and
            // the row is dimmed. Tag 1 reverses all three.
            if ((int) btn.getTag() == 0) {
                btn.setImageResource(R.drawable.ic_book_open);
                btn.setTag(1);

                Holder.imgNew.setVisibility(View.INVISIBLE);
                mi.isNew = false;

                // Set All Chapters to read ...
                for (MangaInfo.ChapterInfo ch : mi.chapterList) ch.isRead = true;

                // DB: Update this MangaInfo.
                MangaJsonStore.saveManga(mi);
                Holder.itemView.setAlpha(0.6f);
            }
            else {
                btn.setImageResource(R.drawable.ic_book);
                btn.setTag(0);

                Holder.imgNew.setVisibility(View.VISIBLE);
                mi.isNew = true;

                // Set All Chapters to not read.
                for (MangaInfo.ChapterInfo ch : mi.chapterList) ch.isRead = false;

                // DB: Update this MangaInfo.
                MangaJsonStore.saveManga(mi);
                Holder.itemView.setAlpha(1.0f);
            }
        });

        // Drop Download ...
        btnDel.setOnClickListener(v -> {
            // The row leaves the list at once on the UI thread. A worker thread then cancels the
            // task, resets chapter download state, cleans the manga folder, drops the name from
            // the DOWNLOAD preference list and saves the record. updManga is captured before
            // removal, so the worker still holds the entry.
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            if (iPosition >= mangaList.size()) return;

            final MangaInfo updManga = mangaList.get(iPosition);
            new Thread(() -> {
                if (updManga != null) {
                    // Cancel Manga Task ...
                    AppHelper.getInstance().cancelTask(updManga.name);
                    updManga.isDownloading = false;

                    // Delete Chapters ...
                    for (MangaInfo.ChapterInfo chp : updManga.chapterList)
                    {
                        chp.downloadStatus = 0;
                        chp.downloadNumber = 0;
                        chp.imageList.clear();
                    }   updManga.storage = "";

                    // Clean Directory ...
                    String sPath = AppHelper.storageRootPath + "/" + updManga.name;
                    // Removes every run of characters outside word characters, the escaped letter
                    // ranges, digits, underscore, slash, dot and hyphen, so a name such as "My
                    // Manga: 1!" becomes "MyManga1". The root prefix goes through the same filter.
                    sPath = sPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""); // Tricky filter ...
                    File fDir = new File(sPath);
                    try {
                        // Cleaning runs only when the filtered path resolves strictly below the
                        // storage root, so a name that filters down to nothing never empties the
                        // root itself. A failure is printed, and the record is still cleared.
                        if (isInsideDirectory(new File(AppHelper.storageRootPath + "/"), fDir)) FileUtils.cleanDirectory(fDir);
                    }
                    catch (Throwable ignore) { ignore.printStackTrace(); }

                    // Delete Record ...
                    synchronized (DownloadAdap.class) {
                        // The DOWNLOAD list is read, edited and written back; the class lock keeps
                        // two deletes running at once from overwriting each other's removal.
                        ArrayList<String> listDown = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        listDown.remove(updManga.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", listDown);
                    }
                    AppHelper.getInstance().setKeepMenu(context, true);

                    // Save Manga ...
                    MangaJsonStore.saveManga(updManga);
                }
            }).start();

            // Removal uses the position captured at bind time. The whole list is then rebound, so
            // every visible row's handlers capture fresh positions.
            mangaList.remove(iPosition);
            this.notifyDataSetChanged();
        });

        // Start Download ...
        Holder.btnDownload.setOnClickListener((View v) -> {
            YoYo.with(Techniques.Tada).duration(500).playOn(v);
            ImageButton btn = (ImageButton) v;

            if (iPosition >= mangaList.size()) return;
            final MangaInfo updManga = mangaList.get(iPosition);
            // The stored copy is flagged and saved, and a start flags the list entry too. Nothing happens
            // if the name has no stored record.
            final MangaInfo downloadManga = MangaJsonStore.loadManga(updManga.name); // Load from DB !!!
            if (downloadManga == null) return;

            // Tag 0 starts a task. Tag 1 or 2 cancels the task, whether it is running or queued,
            // calls startPendingTask and saves the stopped flag.
            if (btn.getTag().equals(0))
            {
                // Save Manga ...
                downloadManga.isDownloading = true;
                MangaJsonStore.saveManga(downloadManga);
                updManga.isDownloading = true;

                AppHelper.getInstance().startTask(downloadManga.name, new IndoDownloadTask(downloadManga.name));
                // startTask may queue the task rather than run it, so the icon is chosen by asking
                // whether the task ended up pending.
                if (AppHelper.getInstance().isTaskPending(downloadManga.name)) {
                    btn.setTag(2); // New Task ...
                    btn.setImageResource(R.drawable.ic_download);
                }
                else {
                    btn.setTag(1); // Pause Task ...
                    btn.setImageResource(R.drawable.ic_pause);
                }
            }
            else
            {
                // Release Current Task ...
                AppHelper.getInstance().cancelTask(downloadManga.name);
                AppHelper.getInstance().startPendingTask();

                // Save Manga ...
                downloadManga.isDownloading = false;
                MangaJsonStore.saveManga(downloadManga);

                btn.setTag(0); // Paused Task ...
                btn.setImageResource(R.drawable.ic_play);
            }
        });

        // Pass current information to details ...
        Holder.contentLayout.setOnClickListener(v -> {
        YoYo.with(Techniques.Shake).duration(200).playOn(v);
        if (iPosition >= mangaList.size()) return;
        final MangaInfo mi = mangaList.get(iPosition);
        // Outside edit mode, a click highlights this row and stores the entry in
        // AppHelper.currentManga before the detail screen is opened.
        if (!editMode)
        {
            setSelectedPos(iPosition); // Send old and new
            Holder.contentLayout.setBackgroundColor(highlightColor);
            AppHelper.currentManga = mi;
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, new Intent(context, Detail.class));
        }
        else
        {
            // In edit mode, the row click flips the checkbox and keeps editList and the row color
            // in step with it.
            Holder.cbxManga.setChecked(!Holder.cbxManga.isChecked());
            if (Holder.cbxManga.isChecked())
            {
                editList.add(mi.name);
                Holder.contentLayout.setBackgroundColor(highlightColor);
            }
            else
            {
                editList.remove(mi.name);
                Holder.contentLayout.setBackgroundColor(bgColor);
            }
        }
        });

        // TV: Focus Changed -- Detect...
        if (AppHelper.isTelevision())
        {
            // On television devices, focus changes repaint the row with the highlight or
            // background color.
            Holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) v.setBackgroundColor(highlightColor);
                else v.setBackgroundColor(bgColor);
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 is a manga row; any other type is the loading footer, whose holder gets a null
        // context.
        if (viewType == 1) {
            View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.manga_row_local, parent, false);
            return new MangaHolder(context, listItem);
        } else {
            View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_layout_view, parent, false);
            return new MangaHolder(null, listItem);
        }
    }

    /**
     * Logs a fixed message, then starts the activity from the given context; a null intent starts
     * nothing.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // For 5 entries with isLoading true this returns 6, and position 5 is the footer.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the list end map to type 0, the footer; every other position is
        // type 1.
        if (position >= mangaList.size()) return 0;
        return 1;
    }

    /**
     * Only stores the index and notifies nothing, so rows pick up the new highlight when they are
     * next bound.
     */
    public void setSelectedPos(int position){
        selected_position = position;
    }

    /**
     * Compares canonical paths, so symbolic links and ".." are resolved first. The separator is
     * appended to the base, so with base "/data/root" the sibling "/data/rootX" fails and
     * "/data/root" itself fails too, while "/data/root/Foo" passes.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Runs off the UI thread to fill in one list entry from its stored record and, when needed,
     * from the remote source. It then asks the adapter to refresh that entry's row.
     */
    private class MangaLoader implements Runnable
    {
        /**
         * The weak reference lets a discarded adapter be collected while this loader waits in the
         * executor.
         */
        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public MangaLoader(DownloadAdap adapter, MangaInfo manga, int position)
        {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run()
        {
            try {
                MangaInfo currentManga = MangaJsonStore.loadManga(manga.name); // Load from DB first ...
                // When no stored record exists, the list entry itself is refreshed and then copied
                // onto itself.
                if (currentManga == null) currentManga = manga;

                // Entries that still have no link are skipped, but their row is still notified
                // below.
                if (currentManga != null && !currentManga.link.isEmpty())
                {
                    // Fetch details when image link or description is missing ...
                    if (AppHelper.isBlank(currentManga.imgLink) || AppHelper.isBlank(currentManga.desc))
                    {
                        MangaIndoSource.getInstance().refreshManga(manga.name, currentManga, currentManga.link);
                    }

                    // Copy the loaded fields into the list entry ...
                    AppHelper.getInstance().copyMangaFields(manga, currentManga);

                    // Save back update on local prefs ...
                    Activity nowActivity = AppHelper.getInstance().getCurrentActivity();
                    // This needs a current activity. If getCurrentActivity returns null, the
                    // resulting exception is caught below and the chapter scan for this entry is
                    // skipped.
                    nowActivity.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + manga.name, manga.updateDate).apply();

                    // Mark chapters whose files already exist ...
                    boolean hasAddedTask = false;
                    // Chapters with status 0 are checked against storage, and a found folder sets
                    // status 1 and the downloading flag. hasAddedTask is set only when the manga
                    // was not downloading before the first find, so saving and startTask happen
                    // only when this scan turned the flag on.
                    for (MangaInfo.ChapterInfo chp : manga.chapterList) {
                        if (chp.downloadStatus == 0) {
                            if (AppHelper.fileExistsInStorage(manga.name + "/" + chp.name, AppHelper.storageRootPath)) {
                                chp.downloadStatus = 1;
                                if (!manga.isDownloading) hasAddedTask = true;
                                manga.isDownloading = true;
                            }
                        }
                    }

                    // Add Task ...
                    if (hasAddedTask) {
                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name, new IndoDownloadTask(manga.name));
                    }
                }
            } catch (Throwable t) {
                // Any failure is printed, and the row notification below still runs.
                t.printStackTrace();
            }

            if (adapterRef != null) {
                DownloadAdap adapter = adapterRef.get();
                if (adapter != null) {
                    MangaLoader task = this;
                    // The notification is posted to the current activity's UI thread, because
                    // RecyclerView adapter changes must be made there.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> task.notifyRowChanged(adapter));
                }
            }
        }

        private void notifyRowChanged(DownloadAdap adapter) {
            // The row is looked up again, since rows may have moved since the loader was queued.
            int index = adapter.mangaList.indexOf(manga);
            if (index >= 0) {
                // Refreshes the single row at index; an entry no longer in the list is ignored.
                adapter.notifyItemRangeChanged(index, 1);
            }
        }
    }
}
