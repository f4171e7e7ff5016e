/*
 * Shows saved download entries as swipeable rows, with one extra progress row at the end while
 * isLoading is set. A row whose link is still empty is first drawn blank, and a LoadTask is queued
 * for it. The task fills the shared MangaInfo object in place, may resume its download, then
 * refreshes that row on the UI thread. Swipe buttons mark every chapter read or unread, delete the
 * download, or start and stop it, and each change is saved through MangaJsonStore. In edit mode,
 * taps and checkboxes add manga names to editList. mangaList, editList, loadList and
 * selected_position are shared by bind, the click handlers and the background task.
 */
package man.appworld.it.adapter;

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
import man.appworld.R;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.it.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;

import app.core.ImageFetchTask;
import app.core.ItalianoDownloadTask;
import app.core.MangaJsonStore;
import app.core.MangaItalianoSource;

import org.apache.commons.io.FileUtils;

public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Row highlighted when not in edit mode; the constructor's deletedPosition seeds it and row
     * taps replace it.
     */
    private int selected_position;
    private List<MangaInfo> mangaList;
    /**
     * When true, rows show checkboxes and a tap toggles selection instead of opening the detail
     * screen.
     */
    public boolean editMode = false;
    /**
     * Adds one extra row after the last manga, which is inflated with the progress layout.
     */
    public boolean isLoading = true;
    /**
     * Names of the checked mangas, kept by name rather than by position.
     */
    public List<String> editList;
    /**
     * Names that already have a LoadTask queued, so binding the same unloaded row again does not
     * queue a second task.
     */
    public List<String> loadList;
    /**
     * Handed to LoadTask, which holds it only through a WeakReference.
     */
    private DownloadAdap adapter = this;

    public DownloadAdap(Context context, ArrayList<MangaInfo> mangaList, int deletedPosition) {
        this.context = context;
        this.mangaList = mangaList;
        inflater = LayoutInflater.from(context);
        this.selected_position = deletedPosition;
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    /**
     * After loadList is cleared, a row whose link is still empty queues a fresh LoadTask the next
     * time it is bound.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Every view type is built as a MangaHolder, including the progress row, so this cast
        // holds for all rows.
        MangaHolder itemHolder = (MangaHolder) holder;
        // The trailing progress row has position equal to mangaList.size(), so it returns here
        // with nothing bound.
        if (position >= mangaList.size()) {
            return;
        }
        itemHolder.iPosition=position;

        final MangaInfo manga = mangaList.get(position);
        if (manga == null)
            return;

        itemHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        itemHolder.swipeLayout.setClickToClose(true);
        itemHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, itemHolder.itemView.findViewById(R.id.bottom_wraper1));
        itemHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, itemHolder.itemView.findViewById(R.id.bottom_wraper));
        final ImageButton btnDelete = itemHolder.swipeLayout.findViewById(R.id.buttonDelete);
        final ImageButton btnRead = itemHolder.swipeLayout.findViewById(R.id.buttonRead);

        // Holders are recycled, so earlier listeners are removed first; otherwise each rebind
        // would add another animation listener.
        itemHolder.swipeLayout.removeAllSwipeListener();
        itemHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500L).playOn(layout.findViewById(R.id.buttonDelete));
                YoYo.with(Techniques.Tada).duration(500L).playOn(layout.findViewById(R.id.buttonRead));
            }
        });

        // Stays true only if no chapter is unread; an empty chapter list also leaves it true, so
        // the check below also requires at least one chapter.
        boolean isRead = true;
        for (MangaInfo.ChapterInfo item : manga.chapterList) {
            if (!item.isRead) {
                isRead = false;
            }
        }

        // Tag 1 means all chapters are read: the button offers "mark unread" and the row is dimmed
        // to 0.6. Tag 0 is the reverse. The read button's click handler switches on this tag.
        if (isRead && manga.chapterList.size() > 0) {
            btnRead.setImageResource(R.drawable.ic_swipe_mark_unread);
            btnRead.setTag(1);
            itemHolder.itemView.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.ic_swipe_mark_read);
            btnRead.setTag(0);
            itemHolder.itemView.setAlpha(1.0f);
        }

        if (editMode) {
            itemHolder.cbxManga.setVisibility(View.VISIBLE);
            // Checkbox state is rebuilt from editList because a recycled holder may still show
            // another row's check.
            itemHolder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            itemHolder.cbxManga.setVisibility(View.GONE);
        }

        // Names can contain the HTML entity "&amp;", so it is shown as a plain "&".
        itemHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            itemHolder.txtUpdate.setVisibility(View.VISIBLE);
            itemHolder.txtUpdate.setText(manga.updateDate);
        } else {
            // INVISIBLE rather than GONE, so the row keeps the same height whether or not a date
            // is present.
            itemHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }


        // An empty link means the details are not loaded yet, so the row is shown blank with the
        // idle download tag and a LoadTask is queued. If the row is bound again while its name is
        // in loadList, it goes to the else branch and shows the partly filled item.
        if (manga.link.isEmpty() && !loadList.contains(manga.name)) {
            itemHolder.imgManga.setImageDrawable(null);
            itemHolder.txtChapters.setText("");
            itemHolder.txtViews.setText("");
            itemHolder.btnDownload.setTag(0);
            itemHolder.btnDownload.setImageResource(R.drawable.ic_swipe_download);
            // The task gets the list's own object, which it fills in place and later finds again
            // by indexOf.
            AppHelper.highPriorityExecutor.execute(new LoadTask(adapter, mangaList.get(position), position));
            loadList.add(manga.name);
        } else {
            itemHolder.txtChapters.setText(context.getString(R.string.app_status) + ": " + manga.chapterList.size());
            itemHolder.txtViews.setText(manga.views);

            String imageFileName = manga.name + ".jpg";
            // The cover is cached as "<name>.jpg" in the current download path; on a miss,
            // ImageFetchTask fetches it into this image view in the background.
            Bitmap preloadedBitmap = AppHelper.getInstance().loadScaledBitmap(imageFileName, AppHelper.currentDownloadPath);

            if (preloadedBitmap != null) {
                itemHolder.imgManga.setImageBitmap(preloadedBitmap);
            } else {
                itemHolder.imgManga.setImageDrawable(null);
                AppHelper.normalExecutor.execute(new ImageFetchTask(itemHolder.imgManga, manga.link, manga.imgLink, imageFileName, AppHelper.currentDownloadPath));
            }

            // Fills the download, percent and storage texts for this manga from a background
            // executor.
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(itemHolder.txtDownload, itemHolder.txtPercent, itemHolder.txtStorage, manga.name));
            //reset image button
            if (!manga.isDownloading || AppHelper.getInstance().isTaskAbsent(manga.name)) {
                itemHolder.btnDownload.setTag(0);
                itemHolder.btnDownload.setImageResource(R.drawable.ic_swipe_download);
            } else if (AppHelper.getInstance().isTaskPending(manga.name)) {
                itemHolder.btnDownload.setTag(2);
                itemHolder.btnDownload.setImageResource(R.drawable.ic_swipe_pending);
            } else {
                itemHolder.btnDownload.setTag(1);
                itemHolder.btnDownload.setImageResource(R.drawable.ic_swipe_pause);
            }
        }

        if (manga.isNew) {
            itemHolder.imgNew.setVisibility(View.VISIBLE);
        } else {
            itemHolder.imgNew.setVisibility(View.INVISIBLE);
        }


        //Retrieve the color value of TypedValue
        Resources.Theme theme = context.getTheme();
        TypedValue colorNormal = new TypedValue();
        TypedValue colorSelected = new TypedValue();
        // Theme colours are resolved again on each bind; the listeners below capture both values.
        theme.resolveAttribute(R.attr.backgroundColor, colorNormal, true);
        theme.resolveAttribute(R.attr.itemSelectedBgColor, colorSelected, true);

        int normalBg = colorNormal.data;
        int selectedBg = colorSelected.data;
        // Outside edit mode the highlight follows selected_position; in edit mode it follows the
        // checkbox.
        if (!editMode) {
            if (position == selected_position) {
                itemHolder.contentLayout.setBackgroundColor(selectedBg);
            } else {
                itemHolder.contentLayout.setBackgroundColor(normalBg);
            }
        } else {
            itemHolder.cbxManga.setOnClickListener(v -> {
                // position is captured at bind time, so this guard skips clicks once the list has
                // shrunk below it.
                if (position >= mangaList.size()) {
                    return;
                }

                MangaInfo manga1 = mangaList.get(position);

                CheckBox cbxManga = (CheckBox) v;
                if (cbxManga.isChecked()) {
                    editList.add(manga1.name);
                    ((View) v.getParent()).setBackgroundColor(selectedBg);
                } else {
                    editList.remove(manga1.name);
                    ((View) v.getParent()).setBackgroundColor(normalBg);
                }
            });

            if (itemHolder.cbxManga.isChecked()) {
                itemHolder.contentLayout.setBackgroundColor(selectedBg);
            } else {
                itemHolder.contentLayout.setBackgroundColor(normalBg);
            }
        }

        btnRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500L).playOn(v);
            if (position >= mangaList.size())
                return;

            MangaInfo manga1 = mangaList.get(position);
            // The merged object returned here, not the list item, is the one changed and saved.
            manga1 = AppHelper.getInstance().mergeMangaInfo(manga1);

            ImageButton button = (ImageButton) v;
            // Tag 0: every chapter is marked read, the new flag is cleared and the result is
            // saved. Otherwise every chapter is marked unread and the manga is flagged new again.
            if ((int) button.getTag() == 0) {
                button.setImageResource(R.drawable.ic_swipe_mark_unread);
                button.setTag(1);
                itemHolder.imgNew.setVisibility(View.INVISIBLE);
                manga1.isNew = false;
                for (MangaInfo.ChapterInfo item : manga1.chapterList) {
                    item.isRead = true;
                }
                MangaJsonStore.saveManga(manga1);
                itemHolder.itemView.setAlpha(0.6f);
            } else {
                button.setImageResource(R.drawable.ic_swipe_mark_read);
                button.setTag(0);
                itemHolder.imgNew.setVisibility(View.VISIBLE);
                manga1.isNew = true;
                for (MangaInfo.ChapterInfo item : manga1.chapterList) {
                    item.isRead = false;
                }
                MangaJsonStore.saveManga(manga1);
                itemHolder.itemView.setAlpha(1.0f);
            }
        });


        btnDelete.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500L).playOn(v);
            if (position >= mangaList.size())
                return;

            // Read before the row is removed below, so the thread still works on the removed
            // object.
            MangaInfo manga1 = mangaList.get(position);

            // Cancelling the task, cleaning files, updating prefs and saving run off the UI
            // thread. The row removal below does not wait for them.
            new Thread(() -> {
                if (manga1 != null) {
                    AppHelper.getInstance().cancelTask(manga1.name);
                    manga1.isDownloading = false;
                    // Resets each chapter's download state so the saved JSON shows nothing
                    // downloaded.
                    for (MangaInfo.ChapterInfo chap : manga1.chapterList) {
                        chap.downloadStatus = 0;
                        chap.downloadNumber = 0;
                        chap.imageList.clear();
                    }
                    manga1.storage = "";

                    String manga_path = AppHelper.storageRootPath + "/" + manga1.name;
                    // Removes every character outside the allowed set; for example, a name "One
                    // Piece!" gives the root followed by "/OnePiece".
                    manga_path = manga_path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File file = new File(manga_path);
                    // A name that keeps nothing but / and . would clean the storage root or above.
                    if (!manga1.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                        // cleanDirectory empties the folder but leaves the folder itself.
                        // Failures, such as a missing folder, are only logged so the remaining
                        // cleanup still runs.
                        // Only a folder inside the storage root is emptied: a name such as "a/../../b" keeps its dots
                        // and slashes through the filter.
                        if (file.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                            FileUtils.cleanDirectory(file);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    // Locks on the class so two deletes running on separate threads cannot
                    // interleave this read, remove and write of the DOWNLOAD list, which could
                    // lose one removal.
                    synchronized (DownloadAdap.class) {
                        ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        downloadList.remove(manga1.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", downloadList);
                    }

                    AppHelper.getInstance().setKeepMenu(context, true);

                    MangaJsonStore.saveManga(manga1);
                }
            }).start();

            // A full refresh rebinds every row, so each click listener captures its new position
            // after the shift.
            mangaList.remove(position);
            notifyDataSetChanged();

        });

        itemHolder.btnDownload.setOnClickListener(v1 -> {
            YoYo.with(Techniques.Tada).duration(500L).playOn(v1);

            ImageButton button = (ImageButton) v1;
            if (position >= mangaList.size())
                return;
            // Works on the stored copy by name and does nothing if none exists. isDownloading is
            // set on both the stored copy and the list item so a rebind shows the same state.
            MangaInfo mangaInfo = MangaJsonStore.loadManga(mangaList.get(position).name);
            if (mangaInfo == null)
                return;
            if (button.getTag().equals(0)) {
                mangaInfo.isDownloading = true;
                MangaJsonStore.saveManga(mangaInfo);
                mangaList.get(position).isDownloading = true;
                AppHelper.getInstance().startTask(mangaInfo.name, new ItalianoDownloadTask(mangaInfo.name));
                // After startTask, the pending check tells whether the task was queued (tag 2) or
                // is running (tag 1).
                if (AppHelper.getInstance().isTaskPending(mangaInfo.name)) {
                    button.setTag(2);
                    button.setImageResource(R.drawable.ic_swipe_pending);
                } else {
                    button.setTag(1);
                    button.setImageResource(R.drawable.ic_swipe_pause);
                }
            } else {
                // Any non-zero tag, running or queued, cancels the task. startPendingTask is then
                // called so another queued task can proceed.
                AppHelper.getInstance().cancelTask(mangaInfo.name);
                AppHelper.getInstance().startPendingTask();
                mangaInfo.isDownloading = false;
                MangaJsonStore.saveManga(mangaInfo);
                button.setTag(0);
                button.setImageResource(R.drawable.ic_swipe_download);
            }
        });

        itemHolder.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(200L).playOn(v);
            if (position >= mangaList.size())
                return;
            MangaInfo manga1 = mangaList.get(position);
            if (!editMode) {
                setSelectedPos(position);
                itemHolder.contentLayout.setBackgroundColor(selectedBg);
                // The chosen manga is handed over through the static AppHelper.currentManga; the
                // intent carries no extras.
                AppHelper.currentManga = manga1;
                Intent intent = new Intent(context, Detail.class);
                startActivityLogged(context, intent);
            } else {
                // setChecked does not fire the checkbox's click listener, so editList and the
                // background are updated here directly.
                itemHolder.cbxManga.setChecked(!itemHolder.cbxManga.isChecked());
                if (itemHolder.cbxManga.isChecked()) {
                    editList.add(manga1.name);
                    itemHolder.contentLayout.setBackgroundColor(selectedBg);
                } else {
                    editList.remove(manga1.name);
                    itemHolder.contentLayout.setBackgroundColor(normalBg);
                }
            }
        });


        if (AppHelper.isTelevision()) {
            // On a television, focus from directional keys moves the selection colour, since there
            // is no touch.
            itemHolder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(selectedBg);
                } else {
                    v.setBackgroundColor(normalBg);
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 is a manga row; any other type gets the progress layout and a holder with a null
        // context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manga_download, parent, false);
            return new MangaHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_indeterminate, parent, false);
            return new MangaHolder(null, view);
        }

    }

    @Override
    public int getItemCount() {
        // For example, 5 mangas while loading gives 6 rows; position 5 is the progress row.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the list are the trailing progress row.
        if (position >= mangaList.size())
            return 0;
        return 1;
    }

    /**
     * Logs a fixed line, then starts the activity unless the intent is null.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Only stores the index; the highlight is applied the next time rows are bound.
     */
    public void setSelectedPos(int selected_position) {
        this.selected_position = selected_position;
    }

    /**
     * Runs on a background executor. It holds the adapter weakly so a queued task does not keep
     * the adapter alive.
     */
    private class LoadTask implements Runnable {
        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public LoadTask(DownloadAdap adapter, MangaInfo manga, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // The stored copy is preferred; the in-memory item is used only when nothing is
                // stored.
                MangaInfo newManga = MangaJsonStore.loadManga(manga.name);
                if (newManga == null) newManga = manga;

                // With no link, nothing is filled in, but the row is still refreshed below.
                if (newManga != null && !newManga.link.isEmpty()) {
                    // The source is asked to fill newManga only when its cover link or description
                    // is blank.
                    if (AppHelper.isBlank(newManga.imgLink) || AppHelper.isBlank(newManga.desc)) {
                        MangaItalianoSource.getInstance().updateMangaInfo(manga.name, newManga, newManga.link);
                    }

                    // Copy fields from the loaded data (newManga) into the current item (manga)
                    AppHelper.getInstance().copyMangaFields(manga, newManga);

                    // Stores the update date under "DATE-" plus the name.
                    AppHelper.getInstance()
                            .getCurrentActivity()
                            .getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE)
                            .edit()
                            .putString("DATE-" + manga.name, manga.updateDate)
                            .apply();

                    // Auto-resume any chapters that already exist on disk
                    boolean needSave = false;
                    // Each chapter with status 0 whose folder exists under the storage root is set
                    // to status 1, and the manga is flagged as downloading. For example, a manga
                    // not yet downloading with one such chapter sets needSave, so it is saved and
                    // a download task starts. A manga already downloading is changed only in
                    // memory.
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        if (chapter.downloadStatus == 0) {
                            String chapName = manga.name + "/" + chapter.name;
                            if (AppHelper.fileExistsInStorage(chapName, AppHelper.storageRootPath)) {
                                chapter.downloadStatus = 1;
                                if (!manga.isDownloading) needSave = true;
                                manga.isDownloading = true;
                            }
                        }
                    }
                    if (needSave) {
                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name, new ItalianoDownloadTask(manga.name));
                    }
                }
            } catch (Throwable e) {
                // Any failure is only logged, and the row is still refreshed afterwards.
                e.printStackTrace();
            }

            if (adapterRef != null) {
                DownloadAdap adapter = adapterRef.get();
                if (adapter != null) {
                    // Adapter changes must run on the UI thread, so the refresh is posted through
                    // the current activity.
                    AppHelper.getInstance().getCurrentActivity()
                            .runOnUiThread(() -> notifyItem(adapter));
                }
            }
        }

        private void notifyItem(DownloadAdap adapter) {
            // The row is looked up again, since rows may have moved since the task was scheduled.
            int index = adapter.mangaList.indexOf(manga);
            // The index is -1 if the manga has left the list, for example after a delete, and then
            // no row is refreshed.
            if (index >= 0) {
                adapter.notifyItemRangeChanged(index, 1);
            }
        }
    }

}
