/*
 * Feeds a RecyclerView with manga rows, plus one trailing loading row while isLoading is set. Each
 * row shows the title, update date, chapter count, cover, progress text and swipe buttons for
 * marking as read and deleting. A manga with an empty link that is not yet in loadList gets a
 * blank placeholder on first bind. It is handed to a background MangaInfoLoader, which fills it
 * from the JSON cache or the source, may start a download task, and then posts a rebind of that
 * row on the UI thread. In editMode, rows show checkboxes whose checked names collect in editList;
 * otherwise selected_position marks the highlighted row. Button handlers save changes through
 * MangaJsonStore and start or cancel download tasks keyed by the manga name.
 */
package man.appworld.ru.adapter;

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
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.ru.activity.Detail;

import app.core.MangaRussianSource;
import app.core.RussianDownloadTask;
import app.core.ImageLoaderTask;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

/**
 * Positions 0 to mangaList.size()-1 are manga rows (view type 1); position mangaList.size() is the
 * loading row (view type 0) and exists only while isLoading is true.
 */
public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference from the constructor, so the delete handler's removals change the caller's
     * list too.
     */
    private List<MangaInfo> mangaList;
    private Context context;
    /**
     * Index of the highlighted row outside edit mode; it is compared with the bound position, not
     * with a manga name, so it follows the slot rather than the item.
     */
    private int selected_position = 0;
    private LayoutInflater inflater;
    private DownloadAdap adapter = this;

    /**
     * When true, rows show checkboxes and clicks toggle selection instead of opening the detail
     * screen.
     */
    public boolean editMode = false;
    /**
     * Names of the manga checked in edit mode, matched by name in onBindViewHolder to restore each
     * checkbox state.
     */
    public List<String> editList;
    /**
     * Names already handed to a MangaInfoLoader; binding schedules a loader only for names not in
     * this list, so each name is scheduled once until cleanData runs.
     */
    public List<String> loadList;


    /**
     * Adds one extra item to getItemCount for the loading row at the end.
     */
    public boolean isLoading = true;

    public DownloadAdap(Context context, ArrayList<MangaInfo> listdata, int position) {
        this.context = context;
        this.mangaList = listdata;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = position;

        editList = new ArrayList<String>();
        loadList = new ArrayList<String>();
    }


    /**
     * Clearing loadList means any row whose link is still empty will be shown as a placeholder and
     * scheduled for loading again on its next bind.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    /**
     * Runs on AppHelper.highPriorityExecutor, filling one manga object in place and then
     * refreshing its row.
     */
    private class MangaInfoLoader implements Runnable {
        /**
         * A weak reference, so the refresh is skipped if the adapter has been collected by the
         * time the task finishes.
         */
        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public MangaInfoLoader(DownloadAdap downloadAdap, MangaInfo mangaInfo, int position) {
            this.adapterRef = new WeakReference<>(downloadAdap);
            this.manga = mangaInfo;
            this.position = position;
        }

        @Override
        public void run() {
            // Catching Throwable lets the row refresh below still run after any failure in the
            // cache or source calls.
            try {
                // LOAD-MANGA: по умолчанию берем объект из списка...
                MangaInfo loadedManga = manga;

                // LOAD-MANGA: проверяем возможность получить данные из кеша...
                MangaInfo cachedManga = MangaJsonStore.loadManga(manga.name);

                // LOAD-MANGA: если данные в кеше найдены, используем их...
                if (cachedManga != null) loadedManga = (cachedManga);

                // LOAD-MANGA: если ссылка на мангу на сайт все же существует...
                if (loadedManga != null && !loadedManga.link.isEmpty()) {
                    // The source is asked for details only when the cover link or the description
                    // is blank, so a fully cached entry needs no network work.
                    if (AppHelper.isBlank(loadedManga.imgLink) || AppHelper.isBlank(loadedManga.desc)) {
                        // The cached or list object is passed as the target, together with its own
                        // link.
                        MangaRussianSource.getInstance().loadMangaInfo(manga.name, loadedManga, loadedManga.link);
                    }

                    // LOAD-MANGA: все данные по манге должны загружаться в один источник...
                    AppHelper.getInstance().copyMangaFields(manga, loadedManga);

                    // LOAD-MANGA: сохраняем дату обновления манги...
                    AppHelper.getInstance().getCurrentActivity()
                            .getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE)
                            .edit().putString("DATE-" + manga.name, manga.updateDate).apply();

                    // Worked case: three chapters all at status 0, with only the second one's
                    // folder present in storage. That chapter becomes status 1, and if the manga
                    // was not downloading, needSave turns true and isDownloading is set. If
                    // isDownloading was already true, nothing is saved and no task is started
                    // here.
                    boolean needSave = false;
                    for (MangaInfo.ChapterInfo c : manga.chapterList) {
                        boolean downloaded = c.downloadStatus == 0
                                && AppHelper.fileExistsInStorage(manga.name + "/" + c.name, AppHelper.storageRootPath);

                        if (downloaded) {
                            c.downloadStatus = 1;
                            if (!manga.isDownloading) needSave = true;
                            manga.isDownloading = true;
                        }
                    }

                    // The task is keyed by the manga name, the same key the download button and
                    // delete handlers use to cancel it or check whether it is pending.
                    if (needSave) {
                        MangaJsonStore.saveManga(manga);
                        // START-DOWNLOAD: Start downloading with the task key which is manga.name
                        AppHelper.getInstance().startTask(manga.name, new RussianDownloadTask(manga.name));
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Получаем адаптер и обновляем itemView...
            if (adapterRef != null) {
                // Reached whether or not loading succeeded, so the placeholder row is always
                // rebound.
                final DownloadAdap adapter = adapterRef.get();

                if (adapter != null) {
                    // notifyItemRangeChanged must run on the UI thread, so it is posted through
                    // the current activity.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(()->notifyChanged(adapter));
                }
            }
        }

        private void notifyChanged(DownloadAdap adapter) {
            // Rebinding this manga's current row after loading shows the full row, since its name
            // is now in loadList and the loader is not scheduled again.
            int pos = adapter.mangaList.indexOf(manga);
            // The index is looked up again rather than using the captured position, because rows
            // may have moved or been deleted while the task ran; -1 means the manga is gone and
            // nothing is refreshed.
            if (pos >= 0)
                adapter.notifyItemRangeChanged(pos, 1);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int iPosition) {
        MangaHolder myHolder = (MangaHolder)holder;
        // Guards the loading row, whose position equals mangaList.size() and has no manga behind
        // it.
        if (iPosition >= mangaList.size()) return;

        myHolder.iPosition = iPosition;
        final MangaInfo manga = mangaList.get(iPosition);
        if (manga == null) return;

        // Swipe setup is repeated on every bind because holders are recycled between rows.
        myHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        myHolder.swipeLayout.setClickToClose(true);
        myHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, myHolder.itemView.findViewById(R.id.llLeft));
        myHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, myHolder.itemView.findViewById(R.id.llRight));

        ImageButton delete = myHolder.swipeLayout.findViewById(R.id.removeButton);
        ImageButton readState = myHolder.swipeLayout.findViewById(R.id.readButton);

        // Removing the old listeners first stops recycled holders from piling up one more listener
        // per bind.
        myHolder.swipeLayout.removeAllSwipeListener();
        myHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.removeButton));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.readButton));
            }
        });

        // An empty chapter list leaves allRead true, so the size check below keeps such a manga
        // shown as unread.
        boolean allRead = true;
        for (MangaInfo.ChapterInfo c : manga.chapterList) {
            if (!c.isRead) allRead = false;
        }

        if (allRead && manga.chapterList.size() > 0) {
            readState.setImageResource(R.drawable.baseline_local_library_white_24);
            // The tag records the state for the click handler: 1 means all read, 0 means not.
            readState.setTag(1);
            myHolder.itemView.setAlpha(0.6f);
        } else {
            readState.setImageResource(R.drawable.baseline_library_books_white_24);
            readState.setTag(0);
            myHolder.itemView.setAlpha(1f);
        }

        if (editMode) {
            myHolder.cbxManga.setVisibility(View.VISIBLE);
            myHolder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            myHolder.cbxManga.setVisibility(View.GONE);
        }

        // Turns the HTML entity "&amp;" into "&" for display; the stored name is not changed.
        myHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            myHolder.txtUpdate.setVisibility(View.VISIBLE);
            // Drops a time part such as " 12:30:45", keeping only the text before it.
            myHolder.txtUpdate.setText(manga.updateDate.replaceAll(" \\d+:\\d+:\\d+", ""));
        } else {
            myHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        // A manga with no link has not been filled yet; it is scheduled only once thanks to
        // loadList, and later binds fall through to the full row even if loading left the link
        // empty.
        if (manga.link.isEmpty() && !loadList.contains(manga.name)) {
            myHolder.imgManga.setImageDrawable(null);
            myHolder.txtChapters.setText("");
            myHolder.txtViews.setText("");
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, mangaList.get(iPosition), iPosition));

            loadList.add(manga.name);
            // Download button tag values: 0 means not downloading, 1 means the task is running and
            // 2 means it is pending.
            myHolder.btnDownload.setTag(0);
            myHolder.btnDownload.setImageResource(R.drawable.download_white_24);
        } else {
            myHolder.txtChapters.setText(context.getString(R.string.chapter_count) + ": " + manga.chapterList.size());
            myHolder.txtViews.setText(manga.views);

            String fileName = manga.name + ".jpg";
            // The cover is looked up as "<name>.jpg" in the current download path; on a miss the
            // row is cleared and ImageLoaderTask fetches it in the background.
            Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(fileName, AppHelper.currentDownloadPath);
            if (bitmap != null) {
                myHolder.imgManga.setImageBitmap(bitmap);
            } else {
                myHolder.imgManga.setImageDrawable(null);
                AppHelper.normalExecutor.execute(new ImageLoaderTask(myHolder.imgManga, manga.link, manga.imgLink, fileName, AppHelper.currentDownloadPath));
            }

            // A fresh progress updater is queued for this row's text views on every bind.
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(myHolder.txtDownload, myHolder.txtPercent, myHolder.txtStorage, manga.name));

            // check state and set downloading or waiting_download
            if (!manga.isDownloading || AppHelper.getInstance().isTaskAbsent(manga.name)) {
                // Taken when the manga is not flagged as downloading or no task exists for its
                // name, so a stale flag still shows the start icon.
                myHolder.btnDownload.setTag(0);
                myHolder.btnDownload.setImageResource(R.drawable.download_white_24);
            } else {
                if (AppHelper.getInstance().isTaskPending(manga.name)) {
                    myHolder.btnDownload.setTag(2);
                    myHolder.btnDownload.setImageResource(R.drawable.ic_signal_wifi_1_bar_white_24dp);
                } else {
                    myHolder.btnDownload.setTag(1);
                    myHolder.btnDownload.setImageResource(R.drawable.push_white_24);
                }
            }
        }

        if (manga.isNew) {
            myHolder.imgNew.setVisibility(View.VISIBLE);
        } else {
            myHolder.imgNew.setVisibility(View.INVISIBLE);
        }

        // Theme colours are resolved on every bind and captured by the click and focus listeners
        // below.
        Resources.Theme theme = context.getTheme();
        TypedValue background = new TypedValue();
        TypedValue highlight = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, background, true);
        theme.resolveAttribute(R.attr.colorHighlight, highlight, true);
        int backgroundColor = background.data;
        int highlightColor = highlight.data;

        if (!editMode) {
            if (iPosition == selected_position) {
                myHolder.contentLayout.setBackgroundColor(highlightColor);
            } else {
                myHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        } else {
            // Checking a box adds the name and highlights the checkbox's parent view; unchecking
            // removes it.
            myHolder.cbxManga.setOnClickListener(view -> {

                if (iPosition >= mangaList.size()) return;
                final MangaInfo clickedManga = mangaList.get(iPosition);
                if (((CheckBox) view).isChecked()) {
                    editList.add(clickedManga.name);
                    ((View) (view.getParent())).setBackgroundColor(highlightColor);
                } else {
                    editList.remove(clickedManga.name);
                    ((View) (view.getParent())).setBackgroundColor(backgroundColor);
                }
            });

            // The checkbox state was set from editList just above, so the background matches the
            // saved selection.
            if (myHolder.cbxManga.isChecked()) {
                myHolder.contentLayout.setBackgroundColor(highlightColor);
            } else {
                myHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }

        // Toggles every chapter between read and unread on the merged manga and saves it; the tag
        // set during binding decides the direction.
        readState.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            if (iPosition >= mangaList.size()) return;
            MangaInfo mergedManga = AppHelper.getInstance().mergeMangaInfo(mangaList.get(iPosition));
            ImageButton b = (ImageButton) view;

            if ((int) b.getTag() == 0) {
                b.setImageResource(R.drawable.baseline_local_library_white_24);
                b.setTag(1);
                myHolder.imgNew.setVisibility(View.INVISIBLE);
                mergedManga.isNew = false;
                for (MangaInfo.ChapterInfo c : mergedManga.chapterList) {
                    c.isRead = true;
                }

                MangaJsonStore.saveManga(mergedManga);
                myHolder.itemView.setAlpha(0.6f);
            } else {
                b.setImageResource(R.drawable.baseline_library_books_white_24);
                b.setTag(0);
                myHolder.imgNew.setVisibility(View.VISIBLE);
                mergedManga.isNew = true;
                for (MangaInfo.ChapterInfo c : mergedManga.chapterList) {
                    c.isRead = false;
                }
                MangaJsonStore.saveManga(mergedManga);
                myHolder.itemView.setAlpha(1f);
            }
        });

        // File and preference cleanup runs on a new thread, while the row is removed from the list
        // and the adapter refreshed at once on the UI thread.
        delete.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            if (iPosition >= mangaList.size()) return;
            final MangaInfo clickedManga = mangaList.get(iPosition);

            new Thread(() -> {
                if (clickedManga != null) {
                    // START-DOWNLOAD: cancelTask() if any task running...
                    // Task name/key is store as manga.name
                    AppHelper.getInstance().cancelTask(clickedManga.name);
                    // Clearing the flag and every chapter's download state before saving makes the
                    // stored entry show as never downloaded.
                    clickedManga.isDownloading = false;

                    for (MangaInfo.ChapterInfo c : clickedManga.chapterList) {
                        c.downloadStatus = 0;
                        c.downloadNumber = 0;
                        c.imageList.clear();
                    }

                    clickedManga.storage = "";

                    // Both paths are filtered with the same pattern, which keeps word characters,
                    // the listed letter ranges, digits, underscore, slash, dot and hyphen. This
                    // keeps the containment check below comparing like with like.
                    String finalPath = (AppHelper.storageRootPath + "/" + clickedManga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String rootPath = String.valueOf(AppHelper.storageRootPath).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File mangaDir = new File(finalPath);

                    try {
                        // The folder is cleaned only when it lies strictly below the storage root,
                        // never the root itself.
                        if (isInsideDirectory(new File(rootPath), mangaDir)) {
                            FileUtils.cleanDirectory(mangaDir);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // The DOWNLOAD list is read, changed and written back, so the class-wide lock
                    // stops two concurrent deletes from overwriting each other's removal.
                    synchronized (DownloadAdap.class) {
                        ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        downloadList.remove(clickedManga.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", downloadList);
                    }

                    AppHelper.getInstance().setKeepMenu(context, true);
                    MangaJsonStore.saveManga(clickedManga);
                }
            }).start();
            mangaList.remove(iPosition);
            notifyDataSetChanged();
        });

        // Works on the copy loaded from MangaJsonStore; if no stored entry exists for the name,
        // the click does nothing.
        myHolder.btnDownload.setOnClickListener(view -> {
            YoYo.with(Techniques.Tada).duration(500).playOn(view);
            ImageButton b = (ImageButton) view;

            if (iPosition >= mangaList.size()) return;
            MangaInfo storedManga = MangaJsonStore.loadManga(mangaList.get(iPosition).name);
            if (storedManga == null) return;

            // Tag 0 starts downloading, and the icon then shows pending or running depending on
            // whether the new task is waiting.
            if (b.getTag().equals(0)) {
                // enabled auto-download
                storedManga.isDownloading = true;
                // The list object is flagged too, so a later rebind reads isDownloading as true.
                mangaList.get(iPosition).isDownloading = true;
                MangaJsonStore.saveManga(storedManga);
                // START-DOWNLOAD: Start downloading with the task key which is manga.name
                AppHelper.getInstance().startTask(storedManga.name, new RussianDownloadTask(storedManga.name));

                if (AppHelper.getInstance().isTaskPending(storedManga.name)) {
                    b.setTag(2);
                    b.setImageResource(R.drawable.ic_signal_wifi_1_bar_white_24dp);
                } else {
                    b.setTag(1);
                    b.setImageResource(R.drawable.push_white_24);
                }
            } else {
                // disable auto-download
                // START-DOWNLOAD: cancelTask() if any task running...
                // Task name/key is store as manga.name
                AppHelper.getInstance().cancelTask(storedManga.name);
                // START-DOWNLOAD: start pending task
                AppHelper.getInstance().startPendingTask();
                // After the task is cancelled and any pending task is started, the stored entry is
                // marked not downloading and the button returns to tag 0.
                storedManga.isDownloading = false;
                MangaJsonStore.saveManga(storedManga);

                b.setTag(0);
                b.setImageResource(R.drawable.download_white_24);
            }
        });

        // Outside edit mode, a tap records the selection, publishes the manga through
        // AppHelper.currentManga and opens the detail screen; in edit mode it toggles the
        // checkbox.
        myHolder.contentLayout.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(view);
            if (iPosition >= mangaList.size()) return;
            final MangaInfo clickedManga = mangaList.get(iPosition);

            if (!editMode) {
                // Only the stored index and the tapped row change; the previously highlighted row
                // keeps its colour until it is rebound.
                setSelectedPos(iPosition);
                myHolder.contentLayout.setBackgroundColor(highlightColor);
                AppHelper.currentManga = clickedManga;
                Intent i = new Intent(context, Detail.class);
                startActivitySafely(context, i);
            } else {
                // setChecked here does not fire the checkbox's click listener, so editList is
                // updated in this handler instead.
                myHolder.cbxManga.setChecked(!myHolder.cbxManga.isChecked());
                if (myHolder.cbxManga.isChecked()) {
                    editList.add(clickedManga.name);
                    myHolder.contentLayout.setBackgroundColor(highlightColor);
                } else {
                    editList.remove(clickedManga.name);
                    myHolder.contentLayout.setBackgroundColor(backgroundColor);                }
            }
        });

        // On television devices, focus rather than touch drives the row highlight.
        if (AppHelper.isTelevision()) {
            myHolder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(highlightColor);
                } else {
                    v.setBackgroundColor(backgroundColor);
                }
            });
        }
    }

    /**
     * Example: base "/a/b" and target "/a/b/c" give prefix "/a/b/" and true, while a target of
     * "/a/b" or "/a/bc" gives false. Canonical paths resolve ".." segments before the comparison.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
    }

    /**
     * Logs the call and then starts the activity from the given context; a null intent is ignored.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates a manga row; any other type inflates the loading row, whose holder gets
        // a null context.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.manga_row, parent, false);
            return new MangaHolder(context, itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_row, parent, false);
            return new MangaHolder(null, itemView);
        }
    }

    @Override
    public int getItemCount() {
        // Example: ten manga while loading gives 11 items, the last being the loading row.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports the same id, 0.
        return 0L;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the end of mangaList is the loading row.
        return mangaList.size() <= position ? 0 : 1;
    }

    /**
     * Only stores the index; no rows are notified, so callers must refresh any row whose highlight
     * should change.
     */
    public void setSelectedPos(int position) {
        selected_position = position;
    }

}
