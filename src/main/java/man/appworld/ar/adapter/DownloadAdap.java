/*
 * Shows the user's downloaded manga as swipeable list rows and handles the row actions: toggle
 * read state, delete downloads, start or stop a download, open details, and multi-select in edit
 * mode. When a bound manga has an empty link, DownloadCheckTask is queued in the background. It
 * syncs the manga with its stored JSON, marks chapters whose folders already exist as downloaded,
 * may start a DownloadJob, and then refreshes that row on the UI thread. editList holds the names
 * checked in edit mode. loadList holds the names already queued for that check, so a name is
 * queued at most once until cleanData runs. While isLoading is true, one extra progress row
 * follows the manga rows.
 */
package man.appworld.ar.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.ar.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;

import app.core.DownloadJob;
import app.core.ArabImageLoadTask;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<MangaInfo> mangaList;
    /**
     * Index of the row highlighted outside edit mode, compared with each bound position; a row tap
     * changes it through setSelectedPos.
     */
    private int selected_position;
    /**
     * Self reference captured by lambdas and handed to DownloadCheckTask, which keeps it only
     * weakly.
     */
    private DownloadAdap adapter = this;
    /**
     * Names checked in edit mode; onBindViewHolder reads it to restore each recycled checkbox.
     */
    public List<String> editList;
    /**
     * Names whose background check has been queued; onBindViewHolder tests it before queuing, so
     * rebinding the same row does not queue the check again.
     */
    public List<String> loadList;

    /**
     * In edit mode rows show a checkbox and a tap toggles selection instead of opening the detail
     * screen.
     */
    public boolean editMode = false;

    public DownloadAdap(Context context, ArrayList<MangaInfo> mangaList, int position) {
        this.context = context;
        this.mangaList = mangaList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = position;

        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }


    /**
     * After this, each row with an empty link queues a fresh check the next time it is bound.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    /**
     * Runs on AppHelper.highPriorityExecutor. Because the adapter is held weakly, a pending task
     * does not keep a discarded adapter alive, and it skips the refresh when the adapter is gone.
     */
    private class DownloadCheckTask implements Runnable {
        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public DownloadCheckTask(DownloadAdap adapter, MangaInfo manga, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // Sinkronkan data manga dengan yang tersimpan
                MangaInfo storedManga = MangaJsonStore.loadManga(manga.name);
                if (storedManga == null) {
                    // With nothing stored, the in-memory object stands in for the stored one, so
                    // the link test below runs on it.
                    storedManga = manga;
                }

                if (storedManga != null && !storedManga.link.isEmpty()) {
                    AppHelper.getInstance().copyMangaFields(manga, storedManga);

                    SharedPreferences preferences =
                            AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
                    // Remembers the update date under "DATE-" plus the manga name in the
                    // "MangaArabInfo" preferences.
                    preferences.edit().putString("DATE-" + manga.name, manga.updateDate).apply();

                    boolean needSave = false;
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {

                        // Only chapters not yet marked are probed; a chapter whose folder
                        // name/chapter exists under the storage root becomes status 1 and flags
                        // the manga as downloading. needSave turns true only if the manga was not
                        // downloading when the first such chapter was found. For example, two
                        // found chapters on an idle manga set needSave once, at the first one, and
                        // the manga is saved and its job started once. If the manga was already
                        // downloading, nothing is saved or started.
                        if (chapter.downloadStatus == 0) {

                            if (AppHelper.fileExistsInStorage(manga.name + "/" + chapter.name, AppHelper.storageRootPath)) {
                                chapter.downloadStatus = 1;

                                if (!manga.isDownloading)
                                    needSave = true;

                                manga.isDownloading = true;
                            }

                        }

                    }

                    if (needSave) {
                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name, new DownloadJob(manga.name));
                    }

                }
            } catch (Throwable t) {
                // A failure is only logged; the row is still refreshed below.
                t.printStackTrace();
            }

            if (adapterRef != null) {
                DownloadAdap adapter = adapterRef.get();

                if (adapter != null) {
                    // RecyclerView notifications must run on the main thread, so the refresh is
                    // posted to the current activity.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(adapter));
                }
            }
        }

        private void refreshItem(DownloadAdap adapter) {
            // Refreshes the row that now holds this manga, if it is still listed.
            int pos = adapter.mangaList.indexOf(manga);
            if (pos >= 0)
                adapter.notifyItemRangeChanged(pos, 1);
        }
    }

    /**
     * Fills one row and attaches its listeners on every bind. Holders are recycled, so every
     * visible state (alpha, icons, tags, colours, checkbox) is set explicitly in both branches.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int iPosition) {

        final MangaHolder mangaHolder = (MangaHolder) holder;

        // The trailing progress row has position mangaList.size(), so it returns here untouched.
        if (iPosition >= mangaList.size())
            return;

        mangaHolder.iPosition = iPosition;

        final int position = iPosition;
        final MangaInfo manga = mangaList.get(iPosition);

        if (manga == null)
            return;

        // swipe actions on the left and right
        mangaHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mangaHolder.swipeLayout.setClickToClose(true);

        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.frameleft));
        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mangaHolder.itemView.findViewById(R.id.frameright));

        final ImageButton btnDelete = mangaHolder.swipeLayout.findViewById(R.id.btnDelFEPS);
        final ImageButton btnRead = mangaHolder.swipeLayout.findViewById(R.id.btnReadFEPS);

        // Listeners are cleared first, because a recycled holder would otherwise collect one more
        // listener per bind and play the animations several times.
        mangaHolder.swipeLayout.removeAllSwipeListener();
        mangaHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelFEPS));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnReadFEPS));
            }
        });

        // check if all chapters are read
        boolean isRead = true;
        // isRead stays true for an empty chapter list, so the size check below keeps such a manga
        // shown as unread.
        for (MangaInfo.ChapterInfo chapter : manga.chapterList)
            if (!chapter.isRead)
                isRead = false;

        // read status
        if (isRead && manga.chapterList.size() > 0) {
            btnRead.setImageResource(R.drawable.casl_ic_unread_yes);
            // The tag records the state the click listener toggles on: 1 means all chapters read,
            // 0 otherwise.
            btnRead.setTag(1);
            mangaHolder.itemView.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.casl_ic_unread_no);
            btnRead.setTag(0);
            mangaHolder.itemView.setAlpha(1.0f);
        }

        // edit mode checkbox
        if (editMode) {
            mangaHolder.cbxManga.setVisibility(View.VISIBLE);
            // The checkbox state comes from editList, not from the recycled view.
            mangaHolder.cbxManga.setChecked(editList.contains(manga.name) ? true : false);
        } else {
            mangaHolder.cbxManga.setVisibility(View.GONE);
        }

        // info
        mangaHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            mangaHolder.txtUpdate.setVisibility(View.VISIBLE);
            mangaHolder.txtUpdate.setText(manga.updateDate);
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same with or without a date.
            mangaHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        // info not loaded yet: load it in the background once
        if (manga.link.isEmpty() && !loadList.contains(manga.name)) {
            // An empty link means the details are not loaded yet. Leftover texts and image from a
            // recycled holder are cleared before the check is queued.
            mangaHolder.imgManga.setImageDrawable(null);
            mangaHolder.txtChapters.setText("");
            mangaHolder.txtViews.setText("");
            // queued
            AppHelper.highPriorityExecutor.execute(new DownloadCheckTask(adapter, mangaList.get(position), position));
            // Once listed, a later bind of this name, including the refresh posted by the task,
            // takes the else branch even if the link is still empty.
            loadList.add(manga.name);
        } else {
            mangaHolder.txtChapters.setText(context.getString(R.string.chapters_count) + ": " + manga.chapterList.size());
            mangaHolder.txtViews.setText(manga.views);

            String img = manga.name + ".jpg";
            // The cover is looked up as "<name>.jpg" in the current download folder. If it is not
            // there, ArabImageLoadTask is given the image view, links, file name and folder to
            // load it.
            Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(img, AppHelper.currentDownloadPath);

            if (bitmap != null)
                mangaHolder.imgManga.setImageBitmap(bitmap);
            else {
                mangaHolder.imgManga.setImageDrawable(null);
                AppHelper.normalExecutor.execute(new ArabImageLoadTask(mangaHolder.imgManga, manga.link, manga.imgLink, img, AppHelper.currentDownloadPath));
            }

            // Queued on every bind to fill the download, percent and storage texts for this manga.
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(mangaHolder.txtDownload, mangaHolder.txtPercent, mangaHolder.txtStorage, manga.name));

            // btnDownload tag: 0 means paused (not downloading or no task for this name), 2 means
            // the task is pending, 1 means it is running. The download listener branches on 0
            // versus the rest.
            if (manga.isDownloading == false || AppHelper.getInstance().isTaskAbsent(manga.name) == true) {
                mangaHolder.btnDownload.setTag(0);
                mangaHolder.btnDownload.setImageResource(R.drawable.ic_paused);
            } else {
                if (AppHelper.getInstance().isTaskPending(manga.name)) {
                    mangaHolder.btnDownload.setTag(2);
                    mangaHolder.btnDownload.setImageResource(R.drawable.ic_waiting);
                } else {
                    mangaHolder.btnDownload.setTag(1);
                    mangaHolder.btnDownload.setImageResource(R.drawable.ic_download_cancel);
                }
            }
        }

        if (manga.isNew == true)
            mangaHolder.imgNew.setVisibility(View.VISIBLE);
        else
            mangaHolder.imgNew.setVisibility(View.INVISIBLE);

        // card colours from the theme
        Resources.Theme theme = context.getTheme();
        TypedValue tv = new TypedValue();
        TypedValue tv2 = new TypedValue();

        theme.resolveAttribute(R.attr.backgroundColor, tv, true);
        theme.resolveAttribute(R.attr.cardSelectedHighlight, tv2, true);

        // Both colours are resolved from theme attributes on every bind, so the listeners below
        // capture the current theme's values.
        final int colorDesel = tv.data;
        final int colorSelect = tv2.data;

        if (!editMode) {
            if (iPosition == selected_position)
                mangaHolder.contentLayout.setBackgroundColor(colorSelect);
            else
                mangaHolder.contentLayout.setBackgroundColor(colorDesel);
        } else {
            // In edit mode the checkbox colours its parent and keeps editList in step, using the
            // list entry present when clicked. The size check returns early when rows were removed
            // after this bind.
            mangaHolder.cbxManga.setOnClickListener(view -> {
                int iPosLocal = iPosition;
                if (iPosLocal >= mangaList.size())
                    return;

                MangaInfo mangaCheck = mangaList.get(iPosLocal);

                if (((CheckBox)view).isChecked()) {
                    editList.add(mangaCheck.name);
                    ((View)view.getParent()).setBackgroundColor(colorSelect);
                } else {
                    editList.remove(mangaCheck.name);
                    ((View)view.getParent()).setBackgroundColor(colorDesel);
                }
            });

            if (mangaHolder.cbxManga.isChecked()) {
                mangaHolder.contentLayout.setBackgroundColor(colorSelect);
            } else {
                mangaHolder.contentLayout.setBackgroundColor(colorDesel);
            }
        }

        // listeners

        btnRead.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            int iPosLocal = iPosition;
            if (iPosLocal >= mangaList.size())
                return;

            // The merged object is the one edited and saved; the row's tag decides the direction.
            // Tag 0 marks every chapter read, clears isNew and dims the row. Tag 1 does the
            // reverse and sets isNew.
            MangaInfo mangaStore = AppHelper.getInstance().mergeMangaInfo(mangaList.get(iPosLocal));

            ImageButton btn = (ImageButton) view;

            if ((int) btn.getTag() == 0) {
                // previously not marked as read

                btn.setImageResource(R.drawable.casl_ic_unread_yes);
                btn.setTag(1);

                mangaHolder.imgNew.setVisibility(View.INVISIBLE);
                mangaStore.isNew = false;

                for (MangaInfo.ChapterInfo chapter : mangaStore.chapterList)
                    chapter.isRead = true;

                MangaJsonStore.saveManga(mangaStore);

                mangaHolder.itemView.setAlpha(0.6f);
            } else {
                // previously marked as read

                btn.setImageResource(R.drawable.casl_ic_unread_no);
                btn.setTag(0);

                mangaHolder.imgNew.setVisibility(View.VISIBLE);
                mangaStore.isNew = true;

                for (MangaInfo.ChapterInfo chapter : mangaStore.chapterList)
                    chapter.isRead = false;

                MangaJsonStore.saveManga(mangaStore);

                mangaHolder.itemView.setAlpha(1.0f);
            }
        });

        // Resets the captured manga on a worker thread while the row is removed at once on the UI
        // thread. Because the thread uses the captured object and not the index, removing the row
        // does not disturb it.
        btnDelete.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            int iPosLocal = iPosition;
            if (iPosLocal >= mangaList.size())
                return;

            MangaInfo mangaDeleted = mangaList.get(iPosLocal);

            Thread thread = new Thread(() -> {

                if (mangaDeleted != null) {
                    AppHelper.getInstance().cancelTask(mangaDeleted.name);
                    mangaDeleted.isDownloading = false;

                    for (MangaInfo.ChapterInfo chapter : mangaDeleted.chapterList) {
                        chapter.downloadStatus = 0;
                        chapter.downloadNumber = 0;
                        chapter.imageList.clear();
                    }

                    mangaDeleted.storage = "";

                    // clean the manga's download directory
                    String path = AppHelper.storageRootPath + "/" + mangaDeleted.name;
                    // Drops each run of characters outside the allowed class, root part included.
                    // For example, a name "One: Piece" gives the folder ".../OnePiece", since the
                    // colon and space are removed.
                    path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                    File mangaDir = new File(path);

                    try {
                        // Empties the folder but keeps the folder itself. A missing folder or I/O
                        // error is only logged, and the chapter reset is still saved. A name that
                        // keeps nothing but / and . would point at the storage root or above it,
                        // so its folder is left alone, as is any folder outside the storage root.
                        if (!mangaDeleted.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty())
                            if (mangaDir.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath).getCanonicalPath() + File.separator)) FileUtils.cleanDirectory(mangaDir);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    // remove(Object) drops only the first occurrence of the name from the saved
                    // "DOWNLOAD" list.
                    ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");

                    downloadList.remove(mangaDeleted.name);

                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", downloadList);

                    AppHelper.getInstance().setKeepMenu(context, true);

                    MangaJsonStore.saveManga(mangaDeleted);
                }
            });

            thread.start();

            // remove manga from download adapter

            mangaList.remove(iPosLocal);
            // Every row is rebound so that the rows after the removed one capture their shifted
            // positions in new listeners.
            adapter.notifyDataSetChanged();
        });

        // download
        mangaHolder.btnDownload.setOnClickListener(view -> {
            YoYo.with(Techniques.Tada).duration(500).playOn(view);

            ImageButton btn2 = (ImageButton) view;

            if (iPosition >= mangaList.size())
                return;
            MangaInfo mangaDownload = mangaList.get(iPosition);
            // The stored copy is reloaded and edited; when starting, the in-memory entry is also
            // flagged so rebinds show it as downloading.
            mangaDownload = MangaJsonStore.loadManga(mangaDownload.name);

            if (mangaDownload == null)
                return;

            // previously NOT downloading:
            // click = mark for download & download

            if (btn2.getTag().equals(0)) {
                mangaDownload.isDownloading = true;
                mangaList.get(iPosition).isDownloading = true;
                MangaJsonStore.saveManga(mangaDownload);

                AppHelper.getInstance().startTask(mangaDownload.name, new DownloadJob(mangaDownload.name));

                // startTask may queue the job rather than run it, so the icon is chosen by asking
                // whether it is pending.
                if (AppHelper.getInstance().isTaskPending(mangaDownload.name)) {
                    btn2.setTag(2);
                    btn2.setImageResource(R.drawable.ic_waiting);
                } else {
                    btn2.setTag(1);
                    btn2.setImageResource(R.drawable.ic_download_cancel);
                }

            } else {
                // stop / cancel
                AppHelper.getInstance().cancelTask(mangaDownload.name);
                // After cancelling, the next queued task is started.
                AppHelper.getInstance().startPendingTask();

                mangaDownload.isDownloading = false;
                MangaJsonStore.saveManga(mangaDownload);

                btn2.setTag(0);
                btn2.setImageResource(R.drawable.ic_paused);
            }
        });

        mangaHolder.contentLayout.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(view);

            if (iPosition >= mangaList.size())
                return;
            MangaInfo pickedManga = mangaList.get(iPosition);

            // Outside edit mode a tap records the selection, publishes the manga through
            // AppHelper.currentManga for the detail screen and opens it. The previously
            // highlighted row is not notified, so it keeps its colour until it is rebound.
            if (editMode == false) {
                setSelectedPos(position);
                mangaHolder.contentLayout.setBackgroundColor(colorSelect);
                AppHelper.currentManga = pickedManga;

                Intent intent = new Intent(context, Detail.class);
                safeStartActivity(context, intent);
            } else {
                // In edit mode a tap toggles the checkbox and editList together and recolours the
                // row.
                mangaHolder.cbxManga.setChecked(!mangaHolder.cbxManga.isChecked());

                if (mangaHolder.cbxManga.isChecked()) {
                    editList.add(pickedManga.name);
                    mangaHolder.contentLayout.setBackgroundColor(colorSelect);
                } else {
                    editList.remove(pickedManga.name);
                    mangaHolder.contentLayout.setBackgroundColor(colorDesel);
                }
            }
        });

        // Only on television devices, focus is shown by swapping the same two colours.
        if (AppHelper.isTelevision())
        mangaHolder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                v.setBackgroundColor(colorSelect);
            } else {
                v.setBackgroundColor(colorDesel);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the manga list are type 0, the progress row, and the others are type 1.
        return position >= mangaList.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_download, parent, false);
            // Type 1 inflates the download row. Type 0 inflates the progress layout with a holder
            // built without a context.
            return new MangaHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_progress, parent, false);
            return new MangaHolder(null, view);
        }
    }

    // logs the call, then starts the activity if an intent is given
    public static void safeStartActivity(Context context, Intent intent) {
        // The call is logged before the null check, so it is logged even when no activity starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * While true, getItemCount reports one extra position for the progress row.
     */
    public boolean isLoading = true;

    @Override
    public int getItemCount() {
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    /**
     * Only stores the index; the highlight changes when rows are rebound or when the click handler
     * recolours its own row.
     */
    public void setSelectedPos(int position) {
        this.selected_position = position;
    }
}
