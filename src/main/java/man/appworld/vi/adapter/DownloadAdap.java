/*
 * Shows the downloaded manga list in a RecyclerView, with one swipeable row per manga and an
 * optional loading footer at the end. onBindViewHolder fills each row and attaches click handlers
 * for toggling read state, deleting, starting or cancelling a download, opening the detail screen,
 * and selecting rows in edit mode. The handlers share mangaList, editList and selected_position
 * with the adapter, and each one looks its manga up again by the position captured at bind time. A
 * row whose link is empty queues a MangaRefreshTask once. That task fills the manga in the
 * background, may restart its download, and then asks the adapter on the UI thread to rebind that
 * row.
 */
package man.appworld.vi.adapter;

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
import man.appworld.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.vi.activity.Detail;

import app.core.MangaVietSource;
import app.core.ChapterTask;
import app.core.VietImageLoadTask;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

/**
 * Positions below mangaList.size() are manga rows and the one extra position is the loading
 * footer. Both use MangaHolder.
 */
public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private List<MangaInfo> mangaList;
    /**
     * Index of the highlighted row outside edit mode. A content click sets it, and
     * onBindViewHolder compares it with each bound position.
     */
    private int selected_position;
    /**
     * When true, rows show checkboxes and a content click toggles the check instead of opening the
     * detail screen.
     */
    public boolean editMode = false;
    /**
     * Names of the checked manga, so selection is tracked by name rather than by position and
     * survives rebinding.
     */
    public List<String> editList;
    /**
     * Names whose background refresh has already been queued. It is cleared only by cleanData,
     * after which an empty-link row queues a refresh again on its next bind.
     */
    public List<String> loadList;
    private DownloadAdap adapter = this;
    /**
     * While true, getItemCount adds one footer row after the manga rows.
     */
    public boolean isLoading = true;


    public DownloadAdap(Context context, ArrayList<MangaInfo> mangaList,
                        int selected_position)
    {
        this.context = context;
        this.mangaList = mangaList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
        this.editList = new ArrayList<>();
        this.loadList = new ArrayList<>();
    }

    public void cleanData()
    {
        editList.clear();
        loadList.clear();
    }
    @Override
    public int getItemViewType(int position) {
        // Example: with 3 manga and isLoading true there are 4 items, and position 3 gets type 0,
        // which onCreateViewHolder inflates as the loading footer.
        return position < mangaList.size() ? 1 : 0;
    }
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    @Override
    public int getItemCount()
    {
        // The footer adds one to the count only while isLoading is set.
        return mangaList.size() + (isLoading ? 1 : 0);
    }
    //main task of this class
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 @SuppressLint("RecyclerView") final int iPosition)
    {
        // The footer holder is also a MangaHolder, so this cast holds for it too, and the next
        // line returns before any row views are touched.
        final MangaHolder mangaHolder = (MangaHolder) holder;
        if(iPosition >= mangaList.size()) return;
        mangaHolder.iPosition = iPosition;
        final int position = iPosition;
        final MangaInfo manga = mangaList.get(iPosition);
        if(manga == null) return;
        mangaHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mangaHolder.swipeLayout.setClickToClose(true);

        // Drags
        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left,
                mangaHolder.itemView.findViewById(R.id.layout_download));
        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right,
                mangaHolder.itemView.findViewById(R.id.layout_delete));

        final ImageButton deleteButton = mangaHolder.swipeLayout.findViewById(R.id.btn_delete);
        final ImageButton readButton = mangaHolder.swipeLayout.findViewById(R.id.btn_read);

        // A recycled holder keeps the listeners from earlier binds, so they are removed first or
        // the open animation would run once per past bind.
        mangaHolder.swipeLayout.removeAllSwipeListener();
        mangaHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_delete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_read));
            }
        });

        // The flag starts true, so a manga with no chapters would count as read. The size check
        // below shows such a manga as unread instead.
        boolean is_read = true;
		for(MangaInfo.ChapterInfo chapter : manga.chapterList) {
            if (!chapter.isRead) is_read = false;
        }
        if(is_read && manga.chapterList.size() > 0)
        {
            readButton.setImageResource(R.drawable.ic_check_circle_24dp);
            // The read button's tag carries its state (1 read, 0 unread), and its click handler
            // uses the tag to choose which way to toggle.
            readButton.setTag(1);
            mangaHolder.itemView.setAlpha(0.6f);
        }
        else
        {
            readButton.setImageResource(R.drawable.ic_check_circle_outline_24dp);
            readButton.setTag(0);
            mangaHolder.itemView.setAlpha(1f);
        }
        if(editMode) {
            mangaHolder.cbxManga.setVisibility(View.VISIBLE);
            // Checkbox state comes from editList by name, so a recycled row never shows the
            // previous manga's check.
            mangaHolder.cbxManga.setChecked(editList.contains(manga.name));
        } else mangaHolder.cbxManga.setVisibility(View.GONE);
        // Only the &amp; entity is decoded. Other entities stay as they are.
        mangaHolder.txtManga.setText(manga.name.replaceAll("&amp;","&"));

        if(manga.updateDate != null && !manga.updateDate.isEmpty())
        {
            mangaHolder.txtUpdate.setVisibility(View.VISIBLE);
            // Only the text before the first space is kept, so "a b" is shown as "a".
            mangaHolder.txtUpdate.setText(manga.updateDate.replaceAll(" .*",""));
        }
        else
        {
            mangaHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        // A row with an empty link is refreshed once in the background, and loadList keyed by name
        // stops rebinds from queuing the same task again. Until then the chapter count, views and
        // image are cleared, so a recycled row drops the previous manga's, and the download button
        // shows idle.
        if(manga.link.isEmpty() && !loadList.contains(manga.name))
        {
            mangaHolder.imgManga.setImageDrawable(null);
            mangaHolder.txtChapters.setText("");
            mangaHolder.txtViews.setText("");
            AppHelper.highPriorityExecutor.execute(new MangaRefreshTask(this, mangaList.get(iPosition), iPosition));
            loadList.add(manga.name);
            mangaHolder.btnDownload.setTag(0);
            mangaHolder.btnDownload.setImageResource(R.drawable.ic_save_rounded_24dp);
        }
        else
        {
            mangaHolder.txtChapters.setText(context.getString(R.string.chapter_count)+": "+manga.chapterList.size());
            mangaHolder.txtViews.setText(manga.views);

            //use HighQuality image from local storage if available
            String imgLocalFile = manga.name + ".jpg";
            // A cover saved as "<name>.jpg" in the current download path is used if present.
            // Otherwise the image view is cleared and VietImageLoadTask loads it in the
            // background.
            Bitmap highQualityBitmap = AppHelper.getInstance().loadScaledBitmap(imgLocalFile, AppHelper.currentDownloadPath);
            if (highQualityBitmap != null) {
                mangaHolder.imgManga.setImageBitmap(highQualityBitmap);
            } else {
                mangaHolder.imgManga.setImageDrawable(null);
                AppHelper.normalExecutor.execute(new VietImageLoadTask(mangaHolder.imgManga,
                        manga.link, manga.imgLink, imgLocalFile, AppHelper.currentDownloadPath));
            }
            // The download, percent and storage texts are filled by a background updater keyed by
            // manga name.
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(mangaHolder.txtDownload, mangaHolder.txtPercent, mangaHolder.txtStorage, manga.name));

            // Button tag states: 0 is idle with the save icon, 1 is running with the cancel icon,
            // 2 is a task isTaskPending reports with the hourglass. The click handler treats any
            // non-zero tag as cancel.
            if(manga.isDownloading && !AppHelper.getInstance().isTaskAbsent(manga.name))
            {
                if(AppHelper.getInstance().isTaskPending(manga.name)) {
                    mangaHolder.btnDownload.setTag(2);
                    mangaHolder.btnDownload.setImageResource(R.drawable.ic_hourglass_full_24dp);
                }
                else {
                    mangaHolder.btnDownload.setTag(1);
                    mangaHolder.btnDownload.setImageResource(R.drawable.ic_cancel_24dp);
                }
            }
            else
            {
                mangaHolder.btnDownload.setTag(0);
                mangaHolder.btnDownload.setImageResource(R.drawable.ic_save_rounded_24dp);
            }
        }
        if(manga.isNew)
        {
            mangaHolder.imgNew.setVisibility(View.VISIBLE);
        } else mangaHolder.imgNew.setVisibility(View.INVISIBLE);
        
        // Both colours are resolved from the current theme on every bind and captured by the
        // listeners below for selection and focus highlighting.
        Resources.Theme theme = context.getTheme();
        TypedValue backgroundColorValue = new TypedValue();
        TypedValue selectedColorValue = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColorValue, true);
        theme.resolveAttribute(R.attr.selectedColor, selectedColorValue, true);

        // Lấy giá trị màu sắc
        int backgroundColor = backgroundColorValue.data;
        int selectedColor = selectedColorValue.data;
        if(!editMode) {
            // Only the row at selected_position is highlighted. A content click colours the new
            // row directly, and other rows pick up the change when next bound.
            if (position == selected_position) {
                mangaHolder.contentLayout.setBackgroundColor(selectedColor);
            } else {
                mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }
        else
        {
            // The bounds check guards against a list that has shrunk since this row was bound, for
            // example after a delete.
            mangaHolder.cbxManga.setOnClickListener(v -> {
                if(iPosition >= mangaList.size()) return;
                MangaInfo checkedManga = mangaList.get(iPosition);
                if (((CheckBox) v).isChecked()) {
                    editList.add(checkedManga.name);
                    ((View)v.getParent()).setBackgroundColor(selectedColor);
                }
                else
                {
                    editList.remove(checkedManga.name);
                    ((View)v.getParent()).setBackgroundColor(backgroundColor);
                }
            });
            // The checkbox was set from editList a few lines above, so the background matches the
            // stored selection.
            if(mangaHolder.cbxManga.isChecked()) {
                mangaHolder.contentLayout.setBackgroundColor(selectedColor);
            }
            else
            {
                mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }

        readButton.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            if(iPosition >= mangaList.size()) return;
            MangaInfo mergedManga = mangaList.get(iPosition);
            // The toggle is applied to the result of mergeMangaInfo for the listed manga, and that
            // object is saved. It marks every chapter read or unread and sets isNew the opposite
            // way.
            mergedManga = AppHelper.getInstance().mergeMangaInfo(mergedManga);
            if((Integer) ((ImageButton)v).getTag() == 0)
            {
                ((ImageButton)v).setImageResource(R.drawable.ic_check_circle_24dp);
                ((ImageButton)v).setTag(1);
                mangaHolder.imgNew.setVisibility(View.INVISIBLE);
                mergedManga.isNew = false;
                for(MangaInfo.ChapterInfo chap : mergedManga.chapterList)
                    chap.isRead = true;
                MangaJsonStore.saveManga(mergedManga);
                mangaHolder.itemView.setAlpha(0.6f);
            }
            else
            {
                ((ImageButton)v).setImageResource(R.drawable.ic_check_circle_outline_24dp);
                ((ImageButton)v).setTag(0);
                mangaHolder.imgNew.setVisibility(View.VISIBLE);
                mergedManga.isNew = true;
                for(MangaInfo.ChapterInfo chap : mergedManga.chapterList)
                    chap.isRead = false;
                MangaJsonStore.saveManga(mergedManga);
                mangaHolder.itemView.setAlpha(1.0f);
            }
        });

        // The row is removed from the list at once on the UI thread, while task cancelling, file
        // cleanup and preference updates run on a separate thread using the manga object captured
        // here.
        deleteButton.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            if(iPosition >= mangaList.size()) return;
            MangaInfo mangaToDelete = mangaList.get(iPosition);
            new Thread(() -> {
                if(mangaToDelete != null)
                {
                    AppHelper.getInstance().cancelTask(mangaToDelete.name);
                    mangaToDelete.isDownloading = false;
                    // Every chapter's download progress and image list are reset so the saved JSON
                    // shows nothing as downloaded.
                    for(MangaInfo.ChapterInfo chapter : mangaToDelete.chapterList)
                    {
                        chapter.downloadStatus = 0;
                        chapter.downloadNumber = 0;
                        chapter.imageList.clear();
                    }
                    mangaToDelete.storage = "";
                    // Characters other than word characters, Cyrillic letters, digits, _, /, . and
                    // - are stripped from the path. Example: a manga named "One Piece!" maps to
                    // the storage root plus "/OnePiece".
                    File mediaStorageDir = new File((AppHelper.storageRootPath + "/" + mangaToDelete.name).
                            replaceAll("[^\\wа-яА-Я0-9_/.-]+", ""));
                    // A name that keeps nothing but / and . would point at the storage root or
                    // above it, so its folder is left alone.
                    if (!mangaToDelete.name.replaceAll("[^\\wа-яА-Я0-9_-]+", "").isEmpty()) try
                    {
                        // The directory is emptied but kept. A failure here is logged and the rest
                        // of the cleanup still runs.
                        // Only a folder inside the storage root is emptied.
                        if (mediaStorageDir.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                            FileUtils.cleanDirectory(mediaStorageDir);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Drops the manga from the stored "DOWNLOAD" name list.
                    // Two deletions in quick succession must not both read the old list.
                    synchronized (DownloadAdap.class) {
                        ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        downloadList.remove(mangaToDelete.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", downloadList);
                    }
                    AppHelper.getInstance().setKeepMenu(context, true);
                    // The reset manga, with isDownloading false and empty storage, is written back
                    // so it is not reported as downloading later.
                    MangaJsonStore.saveManga(mangaToDelete);
                }
            }).start();
            mangaList.remove(iPosition);
            // A full refresh rebinds every row, so each row's handlers capture its new position
            // after the removal.
            notifyDataSetChanged();
        });

        mangaHolder.btnDownload.setOnClickListener(v -> {
            YoYo.with(Techniques.Tada).duration(500).playOn(v);
            ImageButton btnDownload = (ImageButton) v;
            if(iPosition >= mangaList.size()) return;
            // The stored JSON copy is the one changed and saved. If nothing is stored under the
            // name, the click does nothing.
            MangaInfo mangaInfo = MangaJsonStore.loadManga(mangaList.get(iPosition).name);
            if(mangaInfo == null) return;
            // Tag 0 starts a download. A tag of 1 or 2 means running or pending, and either one
            // cancels.
            if(btnDownload.getTag().equals(0)) {
                mangaInfo.isDownloading = true;
                mangaList.get(iPosition).isDownloading = true;
                MangaJsonStore.saveManga(mangaInfo);
                AppHelper.getInstance().startTask(mangaInfo.name,
                        new ChapterTask(mangaInfo.name));

                // After startTask, isTaskPending decides between the hourglass (tag 2) and the
                // cancel icon (tag 1), the same choice onBindViewHolder makes.
                if(AppHelper.getInstance().isTaskPending(mangaInfo.name))
                {
                    btnDownload.setTag(2);
                    btnDownload.setImageResource(R.drawable.ic_hourglass_full_24dp);
                }
                else
                {
                    btnDownload.setTag(1);
                    btnDownload.setImageResource(R.drawable.ic_cancel_24dp);
                }

            }
            else {
                AppHelper.getInstance().cancelTask(mangaInfo.name);
                // After cancelling, startPendingTask is called. The button is reset to idle and
                // isDownloading false is saved.
                AppHelper.getInstance().startPendingTask();
                btnDownload.setTag(0);
                btnDownload.setImageResource(R.drawable.ic_save_rounded_24dp);
                mangaInfo.isDownloading = false;
                MangaJsonStore.saveManga(mangaInfo);

            }
        });

        mangaHolder.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(v);
            if(iPosition >= mangaList.size()) return;
            MangaInfo clickedManga = mangaList.get(iPosition);
            if(!editMode) {
                setSelectedPos(iPosition);
                mangaHolder.contentLayout.setBackgroundColor(selectedColor);
                // The detail screen reads the chosen manga from the static AppHelper.currentManga.
                // The intent carries no extras.
                AppHelper.currentManga = clickedManga;
                Intent intent = new Intent(context, Detail.class);
                context.startActivity(intent);
            }
            else
            {
                // Clicking the row body in edit mode flips the checkbox and keeps editList and the
                // background in step with it, as the checkbox's own listener does.
                mangaHolder.cbxManga.setChecked(!mangaHolder.cbxManga.isChecked());
                if(mangaHolder.cbxManga.isChecked()) {
                    editList.add(clickedManga.name);
                    mangaHolder.contentLayout.setBackgroundColor(selectedColor);
                }
                else
                {
                    editList.remove(clickedManga.name);
                    mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
                }
            }
        });

        if(AppHelper.isTelevision())
        {
            // On television, focus moves with a remote rather than a touch, so the row is
            // highlighted while it has focus.
            mangaHolder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus) v.setBackgroundColor(selectedColor);
                else v.setBackgroundColor(backgroundColor);
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        // Type 1 inflates a manga row. Any other type inflates the loading footer, whose holder is
        // built with a null context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_download, parent, false);
            return new MangaHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_more, parent, false);
            return new MangaHolder(null, view);
        }
    }

    /**
     * Only the index is stored. No change is notified, so rows repaint their highlight when next
     * bound.
     */
    public void setSelectedPos(int pos)
    {
        selected_position = pos;
    }

    private class MangaRefreshTask implements Runnable
    {
        /**
         * A weak reference lets the adapter be collected while the task is still queued or
         * running, and the UI refresh at the end is skipped in that case.
         */
        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int position;
        public MangaRefreshTask(DownloadAdap adapter, MangaInfo mangaRead, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = mangaRead;
            this.position = position;
        }

        @Override
        public void run() {
            try
            {
                // The stored JSON copy is preferred. When none exists, the listed object itself is
                // used.
                MangaInfo mangaBackup = MangaJsonStore.loadManga(manga.name);
                if(mangaBackup == null) mangaBackup = manga;
                if (mangaBackup != null && !mangaBackup.link.isEmpty())
                {
                    // Remote details are fetched only when the cover link or the description is
                    // blank, and they are written into mangaBackup.
                    if(AppHelper.isBlank(mangaBackup.imgLink) || AppHelper.isBlank(mangaBackup.desc)) {
                        MangaVietSource.getInstance().fetchMangaInfo(manga.name, mangaBackup, mangaBackup.link);
                    }
                    // copyMangaFields is given the listed object and the stored copy. Everything
                    // after this reads and changes the listed object.
                    AppHelper.getInstance().copyMangaFields(manga, mangaBackup);

                    SharedPreferences pref = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                    // The update date is kept in the "MangaVietInfo" preferences under "DATE-"
                    // plus the manga name.
                    pref.edit().putString("DATE-" + manga.name, manga.updateDate).apply();

                    // chapters already present in storage are marked as downloaded and the download task is restarted
                    boolean startDownload = false;
                    // Example: isDownloading is false and two chapters with status 0 exist in
                    // storage. The first sets startDownload true and isDownloading true, and the
                    // second keeps startDownload true. If isDownloading was already true,
                    // startDownload stays false and nothing is saved or started.
                    for(MangaInfo.ChapterInfo c : manga.chapterList) {
                        if(c.downloadStatus == 0 &&
                                AppHelper.fileExistsInStorage(manga.name + "/" + c.name, AppHelper.storageRootPath)) {
                            c.downloadStatus = 1;
                            startDownload = !manga.isDownloading || startDownload;
                            manga.isDownloading = true;
                        }
                    }
                    // The manga is saved before startTask, so the ChapterTask created with its
                    // name starts from the updated chapter statuses.
                    if(startDownload)
                    {
                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name,
                                new ChapterTask(manga.name));
                    }
                }
            }
            catch (Throwable e) //catch all type exception
            {
                e.printStackTrace();
            }
            if(adapterRef != null)
            {
                final DownloadAdap adapter = adapterRef.get();
                // notifyItemRangeChanged must run on the main thread, so the refresh is posted
                // through the current activity.
                if(adapter != null) AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshRow(adapter));
            }
        }

        private void refreshRow(DownloadAdap adapter) {
            // Refresh the row currently holding this manga, if it is still listed
            int pos = adapter.mangaList.indexOf(manga);
            if (pos >= 0)
                adapter.notifyItemRangeChanged(pos, 1);
        }
    }
}
