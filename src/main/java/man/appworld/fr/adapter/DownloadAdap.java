/*
 * Shows a list of downloaded manga as RecyclerView rows, each with swipe-revealed delete and
 * read/unread buttons, a download start/stop button and, in edit mode, a checkbox that adds names
 * to editList. onBindViewHolder fills a row from mangaList. For a manga with an empty link that is
 * not yet in loadList, it queues a MangaLoader, which fetches details, marks chapters already on
 * disk, may start a download, and then asks the UI thread to rebind the row. While isLoading is
 * true, one extra position past the list uses the loading layout. Click handlers keep the
 * bind-time position and re-read mangaList, doing nothing once that position is past the end.
 */
package man.appworld.fr.adapter;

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
import man.appworld.fr.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;

import app.core.FrenchDownloadTask;
import app.core.FrenchImageLoadTask;
import app.core.MangaSiteScraper;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * editMode shows the checkboxes and turns row taps into selection toggles; isLoading adds one
     * footer row to the item count.
     */
    public boolean editMode = false, isLoading = true;
    /**
     * Names of checked manga, matched by name, so the checkbox state survives holder recycling.
     */
    public List<String> editList;
    /**
     * Names whose details were queued for loading. Once a name is here, its row binds through the
     * detail branch even with an empty link, and no second loader is queued.
     */
    public List<String> loadList;
    private List<MangaInfo> mangaList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Row highlighted outside edit mode; changed by setSelectedPos when a row is tapped.
     */
    private int selected_position;
    private DownloadAdap adapter = this;

    /**
     * The list is kept by reference, not copied, so the delete handler's removals also change the
     * caller's list.
     */
    public DownloadAdap(Context context, ArrayList<MangaInfo> data, int position) {
        this.context = context;
        this.mangaList = data;
        this.inflater = android.view.LayoutInflater.from(context);
        selected_position = position;
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    /**
     * After this, rows with an empty link queue a new loader the next time they bind.
     */
    public void cleanData() {

        editList.clear();
        loadList.clear();

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int iPosition) {
        MangaHolder g = (MangaHolder) holder;

        // The loading footer also gets a MangaHolder (see onCreateViewHolder), so the cast above
        // holds and the footer stops here.
        if (iPosition >= mangaList.size()) {
            return;
        }

        g.iPosition = iPosition;

        final MangaInfo m = mangaList.get(iPosition);
        if (m == null) {
            return;
        }

        // Drag edges and the listeners below are set again on every bind, because the holder may
        // be recycled from another row.
        g.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        g.swipeLayout.setClickToClose(true);
        g.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, g.itemView.findViewById(R.id.bottom_wrapper));
        g.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, g.itemView.findViewById(R.id.bottom_wrapper_right));

        final ImageButton imgDel = g.swipeLayout.findViewById(R.id.img_del);
        final ImageButton imgMark = g.swipeLayout.findViewById(R.id.img_mark);

        // Handling different events when swiping
        g.swipeLayout.removeAllSwipeListener();
        // Listeners are removed first so that a recycled holder does not collect one more listener
        // per bind.
        g.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                //when the SurfaceView totally cover the BottomView.
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.img_del));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.img_mark));
            }
        });

        // The manga counts as read only when every chapter is read
        boolean done = true;

        for (MangaInfo.ChapterInfo c : m.chapterList) {
            if (!c.isRead) {
                done = false;
                break;
            }
        }

        // An empty chapter list leaves done true but is still shown as unread because of the size
        // check.
        if (done && m.chapterList.size() > 0) {

            imgMark.setImageResource(R.drawable.ic_read1);
            // The tag is the state the imgMark click handler reads back: 1 means read, 0 unread.
            imgMark.setTag(1);
            g.itemView.setAlpha(0.6f);

        } else {

            imgMark.setImageResource(R.drawable.ic_unread);
            imgMark.setTag(0);
            g.itemView.setAlpha(1);

        }

        if (editMode) {

            g.cbxManga.setVisibility(View.VISIBLE);

            if (editList.contains(m.name)) {
                g.cbxManga.setChecked(true);
            } else {
                g.cbxManga.setChecked(false);
            }

        } else {

            g.cbxManga.setVisibility(View.GONE);

        }

        // The "&amp;" entity is turned back into "&" for display only; the stored name is
        // unchanged.
        g.txtManga.setText(m.name.replaceAll("&amp;", "&"));

        if (null != m.updateDate && !m.updateDate.isEmpty()) {

            g.txtUpdate.setVisibility(View.VISIBLE);
            // Everything from the first ", " on is dropped, so "abc, def" is shown as "abc".
            g.txtUpdate.setText(m.updateDate
                    .replaceAll(", .*", ""));

        } else {

            // INVISIBLE, unlike GONE, keeps the row height the same whether or not a date is
            // present.
            g.txtUpdate.setVisibility(View.INVISIBLE);

        }

        if (!m.link.isEmpty() || loadList.contains(m.name)) {

            g.txtChapters.setText(context.getString(R.string.txt_total_chap) + ": " + m.chapterList.size());
            g.txtViews.setText(m.views);

            // The cover is cached under the manga name plus ".jpg". On a miss, the old image is
            // cleared so a recycled row does not show another manga's cover while the load task
            // runs.
            String fileName = m.name + ".jpg";
            Bitmap b = AppHelper.getInstance().loadScaledBitmap(fileName, AppHelper.currentDownloadPath);
            if (b != null) {
                g.imgManga.setImageBitmap(b);
            } else {

                g.imgManga.setImageDrawable(null);
                FrenchImageLoadTask task = new FrenchImageLoadTask(g.imgManga, m.link, m.imgLink, fileName, AppHelper.currentDownloadPath);
                AppHelper.normalExecutor.execute(task);

            }

            // A background updater fills the progress, percent and storage texts for this manga's
            // row.
            AppHelper.ProgressTextUpdater updater = new AppHelper.ProgressTextUpdater(g.txtDownload, g.txtPercent, g.txtStorage, m.name);
            AppHelper.normalExecutor.execute(updater);

            // chỉ khi đang được tải thì mới hiệp nút tải lại
            if (m.isDownloading && !AppHelper.getInstance().isTaskAbsent(m.name)) {

                // Button tag states: 0 idle, 1 running, 2 pending. The btnDownload handler starts
                // a download only on tag 0 and stops it on any other tag.
                if (AppHelper.getInstance().isTaskPending(m.name)) {

                    g.btnDownload.setTag(2);
                    g.btnDownload.setImageResource(R.drawable.ic_wait);

                } else {

                    g.btnDownload.setTag(1);
                    g.btnDownload.setImageResource(R.drawable.ic_download_stop);

                }

            } else {

                g.btnDownload.setTag(0);
                g.btnDownload.setImageResource(R.drawable.ic_download4);

            }


        } else if (!loadList.contains(m.name)) {

            // This branch is reached only for an empty link not yet in loadList. Placeholders are
            // shown until the loader's refresh rebinds the row.
            g.imgManga.setImageDrawable(null);
            g.txtChapters.setText("");
            g.txtViews.setText("");
            AppHelper.highPriorityExecutor.execute(new MangaLoader(this, mangaList.get(iPosition), iPosition));
            loadList.add(m.name);

            g.btnDownload.setTag(0);
            g.btnDownload.setImageResource(R.drawable.ic_download4);

        }

        // new comic
        if (m.isNew) {
            g.imgNew.setVisibility(View.VISIBLE);
        } else {
            g.imgNew.setVisibility(View.INVISIBLE);
        }

        // Theme colours are resolved on each bind and captured by the listeners below.
        Resources.Theme theme = context.getTheme();
        TypedValue typedValueBackground = new TypedValue();
        TypedValue typedValueSelected = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, typedValueBackground, true);
        theme.resolveAttribute(R.attr.colorOnSecondary, typedValueSelected, true);
        final int colorBackground = typedValueBackground.data;
        final int colorSelected = typedValueSelected.data;

        if (!editMode) {

            // The stored selection matters only outside edit mode; in edit mode, the checkbox
            // state picks the colour.
            if (iPosition == selected_position) {

                g.contentLayout.setBackgroundColor(colorSelected);

            } else {

                g.contentLayout.setBackgroundColor(colorBackground);

            }

        } else {

            // The checkbox's parent view is recoloured at once, so the row reflects the change
            // without a rebind.
            g.cbxManga.setOnClickListener(v -> {

                if (iPosition >= mangaList.size()) {
                    return;
                }

                MangaInfo m2 = mangaList.get(iPosition);

                if (((CheckBox) v).isChecked()) {
                    editList.add(m2.name);
                    ((View) v.getParent()).setBackgroundColor(colorSelected);
                } else {
                    editList.remove(m2.name);
                    ((View) v.getParent()).setBackgroundColor(colorBackground);
                }
            });

            if (g.cbxManga.isChecked()) {
                g.contentLayout.setBackgroundColor(colorSelected);
            } else {
                g.contentLayout.setBackgroundColor(colorBackground);
            }

        }

        // The change is made on the copy returned by mergeMangaInfo and saved, not on the list
        // entry directly.
        imgMark.setOnClickListener(v -> {

            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);

            if (iPosition >= mangaList.size()) {
                return;
            }

            final MangaInfo m2 = mangaList.get(iPosition);
            MangaInfo m3 = AppHelper.getInstance().mergeMangaInfo(m2);
            ImageButton button = (ImageButton) v;

            // Tag 0 (unread) marks every chapter read and clears the new flag; tag 1 does the
            // reverse.
            if ((Integer) button.getTag() == 0) {

                button.setImageResource(R.drawable.ic_read1);
                button.setTag(1);

                g.imgNew.setVisibility(View.INVISIBLE);

                m3.isNew = false;
                for (MangaInfo.ChapterInfo chapter : m3.chapterList)
                    chapter.isRead = true;

                MangaJsonStore.saveManga(m3);
                g.itemView.setAlpha(0.6f);

            } else {

                button.setImageResource(R.drawable.ic_unread);
                button.setTag(0);

                g.imgNew.setVisibility(View.VISIBLE);

                m3.isNew = true;
                for (MangaInfo.ChapterInfo chapter : m3.chapterList)
                    chapter.isRead = false;

                MangaJsonStore.saveManga(m3);
                g.itemView.setAlpha(1);

            }

        });

        // xoa hinh anh va duong dan di
        imgDel.setOnClickListener(v -> {

            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);

            if (iPosition >= mangaList.size()) {
                return;
            }

            // The entry is taken before removal, so the thread below still works on it after it
            // leaves the list.
            final MangaInfo m2 = mangaList.get(iPosition);

            // Cancelling, resetting chapter state, file cleanup and preference updates run off the
            // UI thread, while the row is removed at once below.
            Thread thread = new Thread(() -> {

                if (m2 == null) {
                    return;
                }

                AppHelper.getInstance().cancelTask(m2.name);

                m2.isDownloading = false;
                for (MangaInfo.ChapterInfo chapter : m2.chapterList) {
                    chapter.downloadStatus = 0;
                    chapter.downloadNumber = 0;
                    chapter.imageList.clear();
                }
                m2.storage = "";

                String vPath = AppHelper.storageRootPath + "/" + m2.name;
                // The filter keeps word characters, the Cyrillic ranges, digits, "_", "/", "." and
                // "-", so a name "One Piece!" maps to the folder "OnePiece".
                vPath = vPath.replaceAll("[^\\w" + "а-я" + "А-Я" + "0-9_/.-" + "]+", "");
                File file = new File(vPath);

                // A name with no letter or digit left would reach the storage root (or above), so
                // it is not cleaned.
                if (!m2.name.replaceAll("[^\\w" + "а-я" + "А-Я" + "0-9_-" + "]+", "").isEmpty()) try {
                    // cleanDirectory empties the folder but keeps it. A failure is printed and
                    // ignored, so the preference and store updates below still run.
                    // Only a folder inside the storage root is emptied: a name such as "a/../../b" keeps its dots
                    // and slashes through the filter.
                    if (file.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w" + "а-я" + "А-Я" + "0-9_/.-" + "]+", "")).getCanonicalPath() + File.separator))
                        FileUtils.cleanDirectory(file);
                } catch (Throwable ignored) {

                    ignored.printStackTrace();

                }

                // xóa cái cũ trong pref
                synchronized (DownloadAdap.class) {
                    // This read-modify-write of the "DOWNLOAD" list runs under a class-wide lock,
                    // so two deletes at once cannot lose each other's removal.
                    ArrayList<String> list_menu = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    list_menu.remove(m2.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", list_menu);
                }

                AppHelper.getInstance().setKeepMenu(context, true);
                MangaJsonStore.saveManga(m2);
            });

            thread.start();

            // Removal is not synchronised with the thread started above. notifyDataSetChanged then
            // rebinds every row, so the positions captured by listeners are refreshed.
            mangaList.remove(iPosition);

            notifyDataSetChanged();

        });

        // The saved copy is loaded by name, and the handler does nothing if the store has no entry
        // for it.
        g.btnDownload.setOnClickListener(v -> {

            YoYo.with(Techniques.Tada)
                    .duration(500)
                    .playOn(v);
            final ImageButton imgDownload = (ImageButton) v;

            if (iPosition >= mangaList.size()) {
                return;
            }

            // Luu lai thong tin
            MangaInfo m2 = MangaJsonStore.loadManga(mangaList.get(iPosition).name);
            if (m2 == null) {
                return;
            }

            // The tag is compared with the boxed Integer 0 set during binding.
            if (imgDownload.getTag().equals(0)) {

                // The flag is set on both the stored copy and the list entry, so a later rebind
                // shows the stop or wait icon.
                m2.isDownloading = true;
                mangaList.get(iPosition).isDownloading = true;
                MangaJsonStore.saveManga(m2);
                AppHelper.getInstance().startTask(m2.name, new FrenchDownloadTask(m2.name));

                if (AppHelper.getInstance().isTaskPending(m2.name)) {
                    imgDownload.setTag(2);
                    imgDownload.setImageResource(R.drawable.ic_wait);
                } else {
                    imgDownload.setTag(1);
                    imgDownload.setImageResource(R.drawable.ic_download_stop);
                }

            } else {

                // Stopping this task also lets the next pending task start.
                AppHelper.getInstance().cancelTask(m2.name);
                AppHelper.getInstance().startPendingTask();

                m2.isDownloading = false;
                MangaJsonStore.saveManga(m2);

                imgDownload.setTag(0);
                imgDownload.setImageResource(R.drawable.ic_download4);

            }

        });

        // bấm vô sẽ move qua detail activity
        // 2 btn kia delete, readed
        g.contentLayout.setOnClickListener(v -> {

            YoYo.with(Techniques.Shake)
                    .duration(200)
                    .playOn(v);

            if (iPosition >= mangaList.size()) {
                return;
            }

            MangaInfo m2 = mangaList.get(iPosition);

            // Outside edit mode, the tapped manga is put in the shared currentManga field before
            // the Detail screen starts.
            if (!editMode) {

                setSelectedPos(iPosition);
                g.contentLayout.setBackgroundColor(colorSelected);

                AppHelper.currentManga = m2;

                Intent deltail = new Intent(context, Detail.class);
                startActivityChecked(context, deltail);
            } else {

                // setChecked does not fire the checkbox's click listener, so editList and the
                // colour are updated here as well.
                g.cbxManga.setChecked(!g.cbxManga.isChecked());

                if (g.cbxManga.isChecked()) {
                    editList.add(m2.name);
                    g.contentLayout.setBackgroundColor(colorSelected);
                } else {
                    editList.remove(m2.name);
                    g.contentLayout.setBackgroundColor(colorBackground);
                }

            }

        });

        // cho nay phai focus de android tv
        if (AppHelper.isTelevision()) {

            // On TV, focus rather than touch marks the current row, so the background follows
            // focus.
            g.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {

                if (hasFocus) {
                    v.setBackgroundColor(colorSelected);
                } else {
                    v.setBackgroundColor(colorBackground);
                }

            });

        }

    }

    /**
     * View type 1 inflates a manga row; any other type inflates the loading footer, whose holder
     * gets no context.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        MangaHolder v;

        if (viewType == 1) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.manga_item_download, parent, false);

            v = new MangaHolder(context, itemView);

        } else {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.manga_item_load, parent, false);

            v = new MangaHolder(null, itemView);

        }

        return v;

    }

    /**
     * A null intent is ignored; otherwise the activity starts from the given context.
     */
    public static void startActivityChecked(Context context, Intent detail) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (detail == null) {
            return;
        }

        context.startActivity(detail);
    }

    @Override
    public int getItemCount() {
        // For example, 10 manga with isLoading set give 11 items, the last one being the loading
        // footer.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the list show the loading item
        if (position >= mangaList.size()) {
            return 0;
        }
        return 1;
    }

    /**
     * Every item reports the same id, 0.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Only stores the position; rows are not redrawn, so the old highlight stays until that row is
     * rebound.
     */
    public void setSelectedPos(int selected_position) {
        this.selected_position = selected_position;
    }

    // Loads the manga details in the background, then refreshes its item
    private class MangaLoader implements Runnable {

        /**
         * The adapter is reached through a WeakReference and may be gone when run finishes, in
         * which case no refresh is posted.
         */
        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public MangaLoader(DownloadAdap adapter, MangaInfo manga, int position) {

            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;

        }

        /**
         * The saved copy is preferred, with the list entry as fallback. Nothing is loaded or saved
         * unless the link is non-empty.
         */
        @Override
        public void run() {
            try {
                // Sync data with the saved (manga name at least)
                MangaInfo m2 = MangaJsonStore.loadManga(manga.name);
                if (m2 == null) {
                    m2 = manga;
                }

                if (m2 != null && !m2.link.isEmpty()) {

                    if (AppHelper.isBlank(m2.imgLink) || AppHelper.isBlank(m2.desc)) {
                        // Site details are fetched only when the cover link or the description is
                        // blank.
                        MangaSiteScraper.getInstance().loadMangaDetails(manga.name, m2, m2.link);
                    }

                    // The steps after this call read and change only the list entry.
                    AppHelper.getInstance().copyMangaFields(manga, m2);

                    boolean found = false;
                    Activity activity = AppHelper.getInstance().getCurrentActivity();

                    // The update date is stored under the key "DATE-" plus the manga name.
                    activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + manga.name, manga.updateDate).apply();

                    // A chapter with status 0 whose folder exists in storage becomes status 1.
                    // found turns true only if the manga was not downloading before the first such
                    // chapter. Example: not downloading, with two chapters on disk: the first sets
                    // found and isDownloading, and the second changes nothing more. A manga
                    // already downloading never sets found.
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {

                        if (chapter.downloadStatus == 0 && AppHelper.fileExistsInStorage(manga.name + "/" + chapter.name, AppHelper.storageRootPath)) {

                            chapter.downloadStatus = 1;

                            if (!manga.isDownloading) {
                                found = true;
                            }

                            manga.isDownloading = true;

                        }

                    }

                    // Only a newly found download is saved and started, so a manga already
                    // downloading gets no second task.
                    if (found) {

                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name, new FrenchDownloadTask(manga.name));

                    }

                }
            } catch (Throwable e) {

                // Any failure is printed and swallowed, so the row is still refreshed below.
                e.printStackTrace();

            }

            if (adapterRef != null) {
                DownloadAdap adapter = adapterRef.get();
                if (adapter != null) {

                    MangaLoader loader = this;
                    // The refresh is posted to the current activity's UI thread, since adapter
                    // notifications belong there.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> loader.refreshItem(adapter));

                }
            }
        }

        private void refreshItem(DownloadAdap adapter) {

            // The item is looked up again, since rows may have moved since the loader was queued.
            int index = adapter.mangaList.indexOf(manga);
            // A manga no longer in the list gives -1 and is skipped.
            if (index >= 0) {
                adapter.notifyItemChanged(index);
            }

        }

    }

}
