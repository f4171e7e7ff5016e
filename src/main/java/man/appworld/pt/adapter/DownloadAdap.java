/*
 * Binds a RecyclerView of downloaded manga, adding one trailing loading row while isLoading is
 * set. Each row has swipe buttons that toggle read state, delete the download, and start or pause
 * its download task. Rows whose link is still empty get a LoadTask on a background executor. The
 * task fills in details, marks chapters whose folders already exist on disk, may start a download
 * task, and then refreshes the row on the UI thread. In edit mode, rows show checkboxes, and the
 * names of checked rows are collected in editList.
 */
package man.appworld.pt.adapter;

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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.pt.activity.Detail;

import app.core.MangaBrasilSource;
import app.core.ChapterDownloadTask;
import app.core.BrasilCoverLoader;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

//Adapter
public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list shared with callers; the delete button removes from it directly, and
     * getItemCount and getItemViewType read its size.
     */
    private List<MangaInfo> mangaList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Row painted with the selected colour when not in edit mode; changing it does not notify, so
     * only rows bound afterwards reflect it.
     */
    private int selected_position;
    public boolean editMode = false;
    /**
     * While true, getItemCount reports one extra position, which getItemViewType maps to the
     * loading row.
     */
    public boolean isLoading = true;
    /**
     * Names of the rows checked in edit mode, added and removed by both the checkbox and the row
     * click.
     */
    public List<String> editList;
    /**
     * Names already handed to a LoadTask, so rebinding a row with an empty link does not schedule
     * a second task.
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

    /**
     * After clearing, rows with an empty link schedule a LoadTask again on their next bind.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    /**
     * The position is captured by every listener below, and each listener rechecks it against the
     * list size before use, because the list can shrink after binding.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, @SuppressLint("RecyclerView") int iPosition) {
        MangaHolder holder = (MangaHolder) h;

        // Positions past the list, such as the loading row, stop here, so that row gets no data or
        // listeners.
        if (iPosition >= mangaList.size()) return;
        holder.iPosition = iPosition;
        MangaInfo manga = mangaList.get(iPosition);

        if (manga == null) return;
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper1));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnCancel);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        // Holders are recycled, so old swipe listeners are dropped first; otherwise each rebind
        // would stack one more pair of Tada animations.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnCancel));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // An empty chapter list leaves allRead true, but the size check below still gives it the
        // unread icon. The tag on btnRead (1 read, 0 unread) is what the read button's click
        // handler switches on.
        boolean allRead = true;
        for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
            if (!chapter.isRead) {
                allRead = false;
                break;
            }
        }
        if (allRead && manga.chapterList.size() > 0) {
            btnRead.setImageResource(R.drawable.ic_read);
            btnRead.setTag(1);
            holder.itemView.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.ic_unread);
            btnRead.setTag(0);
            holder.itemView.setAlpha(1);
        }

        // The checkbox state comes from editList rather than from the holder, so a recycled row
        // does not keep another manga's tick.
        if (editMode) {
            holder.cbxManga.setVisibility(View.VISIBLE);
            holder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            holder.cbxManga.setVisibility(View.GONE);
        }

        // Names are stored HTML-escaped, so "&amp;" is shown as "&".
        holder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        // Drops a time of the form h:m:s together with its leading space, e.g. "Update 12:30:45"
        // becomes "Update".
        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            holder.txtUpdate.setVisibility(View.VISIBLE);
            holder.txtUpdate.setText(manga.updateDate.replaceAll(" \\d+:\\d+:\\d+", ""));
        } else {
            holder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        // An empty link marks a manga whose details are not loaded yet: the row is blanked and
        // filled later by LoadTask's refresh. Its name goes into loadList so the task runs once.
        if (manga.link.isEmpty() && !loadList.contains(manga.name)) {
            holder.imgManga.setImageDrawable(null);
            holder.txtChapters.setText("");
            holder.txtViews.setText("");
            AppHelper.highPriorityExecutor.execute(new LoadTask(this, mangaList.get(iPosition), iPosition));
            loadList.add(manga.name);
            holder.btnDownload.setTag(0);
            holder.btnDownload.setImageResource(R.drawable.ic_download);
        } else {
            holder.txtChapters.setText(context.getString(R.string.downloaded) + ": " + manga.chapterList.size());
            holder.txtViews.setText(manga.views);
            String path = manga.name + ".jpg";
            // The cover is looked up as "<name>.jpg" in the download path; if missing,
            // BrasilCoverLoader fetches it in the background into the same ImageView.
            Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(path, AppHelper.currentDownloadPath);

            if (bitmap != null) {
                holder.imgManga.setImageBitmap(bitmap);
            } else {
                holder.imgManga.setImageDrawable(null);
                AppHelper.normalExecutor.execute(new BrasilCoverLoader(holder.imgManga, manga.link, manga.imgLink, path, AppHelper.currentDownloadPath));
            }

            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(holder.txtDownload, holder.txtPercent, holder.txtStorage, manga.name));

            // Download button tag codes, read by its click handler: 0 idle, 1 running (suspend
            // icon), 2 pending (prepare icon). A manga flagged as downloading but with no task
            // registered is treated as idle.
            if (!manga.isDownloading || AppHelper.getInstance().isTaskAbsent(manga.name)) {
                holder.btnDownload.setTag(0);
                holder.btnDownload.setImageResource(R.drawable.ic_download);
            } else {
                //Nút tiếp tục chuẩn bị
                if (AppHelper.getInstance().isTaskPending(manga.name)) {
                    holder.btnDownload.setTag(2);
                    holder.btnDownload.setImageResource(R.drawable.ic_prepare);
                } else {//Nút tạm dừng
                    holder.btnDownload.setTag(1);
                    holder.btnDownload.setImageResource(R.drawable.ic_suspend);
                }
            }
        }

        if (manga.isNew) {
            holder.imgNew.setVisibility(View.VISIBLE);
        } else {
            holder.imgNew.setVisibility(View.INVISIBLE);
        }

        // Theme colours are resolved on each bind and captured by the listeners below as bg and
        // st.
        Resources.Theme theme = context.getTheme();
        TypedValue backgroundColor = new TypedValue();
        TypedValue selectedColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor,
                backgroundColor, true);
        theme.resolveAttribute(R.attr.selectedColor,
                selectedColor, true);
        int bg = backgroundColor.data;
        int st = selectedColor.data;

        if (!editMode) {
            if (iPosition == selected_position) {
                holder.contentLayout.setBackgroundColor(st);
            } else {
                holder.contentLayout.setBackgroundColor(bg);
            }
        } else {
            // In edit mode the checkbox updates editList and colours its parent view to match.
            holder.cbxManga.setOnClickListener((view) -> {
                if (iPosition >= mangaList.size()) return;
                MangaInfo manga1 = mangaList.get(iPosition);
                if (((CheckBox) view).isChecked()) {
                    editList.add(manga1.name);
                    ((View) view.getParent()).setBackgroundColor(st);
                } else {
                    editList.remove(manga1.name);
                    ((View) view.getParent()).setBackgroundColor(bg);
                }
            });

            // Runs after setChecked above, so the background matches the restored tick.
            if (holder.cbxManga.isChecked()) {
                holder.contentLayout.setBackgroundColor(st);
            } else {
                holder.contentLayout.setBackgroundColor(bg);
            }
        }

        //Nút đọc
        btnRead.setOnClickListener((view) -> {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(view);
            if (iPosition >= mangaList.size()) return;
            // Works on the merged record rather than the list entry; tag 0 means "currently
            // unread", so the click marks every chapter read, clears isNew, dims the row and saves
            // to JSON.
            MangaInfo manga1 = AppHelper.getInstance().mergeMangaInfo(mangaList.get(iPosition));
            if ((int) ((ImageButton) view).getTag() == 0) {
                //Đổi icon
                ((ImageButton) view).setImageResource(R.drawable.ic_read);
                ((ImageButton) view).setTag(1);
                holder.imgNew.setVisibility(View.INVISIBLE);
                manga1.isNew = false;
                //Đánh dấu tất cả các chap đã đọc
                for (MangaInfo.ChapterInfo chapter : manga1.chapterList) {
                    chapter.isRead = true;
                }
                MangaJsonStore.saveManga(manga1);
                holder.itemView.setAlpha(0.6f);
            } else {
                //Đổi icon
                ((ImageButton) view).setImageResource(R.drawable.ic_unread);
                ((ImageButton) view).setTag(0);
                // The reverse branch: every chapter unread, isNew set, full opacity restored.
                holder.imgNew.setVisibility(View.VISIBLE);
                manga1.isNew = true;
                //Đánh dấu tất cả các chap chưa đọc
                for (MangaInfo.ChapterInfo chapter : manga1.chapterList) {
                    chapter.isRead = false;
                }
                MangaJsonStore.saveManga(manga1);
                holder.itemView.setAlpha(1);
            }
        });

        //Nút xoá
        btnDelete.setOnClickListener(view -> {
            // Delete runs its storage and prefs work on a new thread while the UI thread drops the
            // row straight away.
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(view);

            if (iPosition >= mangaList.size()) return;
            MangaInfo manga1 = mangaList.get(iPosition);
            new Thread(() -> {
                if (manga1 != null) {
                    //Huỷ tải
                    AppHelper.getInstance().cancelTask(manga1.name);
                    //Cập nhật trạng thái
                    manga1.isDownloading = false;
                    //Cập nhật số chương đã tải
                    for (MangaInfo.ChapterInfo chapter : manga1.chapterList) {
                        // Resets every chapter's download progress and image list so the saved
                        // JSON no longer counts any chapter as downloaded.
                        chapter.downloadStatus = 0;
                        chapter.downloadNumber = 0;
                        chapter.imageList.clear();
                    }
                    //Xoá thông tin loại tải
                    manga1.storage = "";
                    //Xoá thư mục
                    String jsonPath = AppHelper.storageRootPath + "/" + manga1.name;
                    // Strips any character outside the allowed set, e.g. a name "A: B?" yields the
                    // folder root + "/AB".
                    jsonPath = jsonPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                    File deleteFolder = new File(jsonPath);
                    // A name that strips to nothing, such as "..", is skipped, so the storage root
                    // itself is never cleaned. The canonical-path check also requires a trailing
                    // separator, so only paths strictly below the root qualify.
                    if (!manga1.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                        // Empties the folder but keeps the folder itself; any failure is only
                        // logged so the prefs and JSON updates below still run.
                        // Only a folder inside the storage root is emptied.
                        if (deleteFolder.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                            FileUtils.cleanDirectory(deleteFolder);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    //Xoá tên truyện ra khỏi danh sách tải xuống
                    synchronized (DownloadAdap.class) {
                        // Read-modify-write of the DOWNLOAD list is done under a class-wide lock
                        // so two deletes on separate threads do not overwrite each other's
                        // removal.
                        ArrayList<String> mangaSetCopy = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        mangaSetCopy.remove(manga1.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", mangaSetCopy);
                    }
                    //Cập nhật menu
                    AppHelper.getInstance().setKeepMenu(context, true);
                    //Ghi thông tin truyện
                    MangaJsonStore.saveManga(manga1);
                }
            }).start();
            //Xoá khỏi danh sách
            mangaList.remove(iPosition);
            // A full refresh is used because every later position shifts by one and the captured
            // positions in bound rows are stale.
            notifyDataSetChanged();
        });

        //Nút tải hoặc tạm dừng
        holder.btnDownload.setOnClickListener((view) -> {
            YoYo.with(Techniques.Tada)
                    .duration(500)
                    .playOn(view);

            ImageButton btn = (ImageButton) view;
            if (iPosition >= mangaList.size()) return;
            // State is reloaded from the JSON store; if nothing is saved for this name, the click
            // does nothing.
            MangaInfo manga1 = MangaJsonStore.loadManga(mangaList.get(iPosition).name);
            if (manga1 == null) return;
            // Tag 0 starts a download: both the saved record and the list entry are flagged, then
            // the icon shows whether the task was queued as pending (tag 2) or is running (tag 1).
            if (btn.getTag().equals(0)) {
                manga1.isDownloading = true;
                mangaList.get(iPosition).isDownloading = true;
                MangaJsonStore.saveManga(manga1);
                AppHelper.getInstance().startTask(manga1.name, new ChapterDownloadTask(manga1.name));
                if (AppHelper.getInstance().isTaskPending(manga1.name)) {
                    btn.setTag(2);
                    btn.setImageResource(R.drawable.ic_prepare);
                } else {
                    btn.setTag(1);
                    btn.setImageResource(R.drawable.ic_suspend);
                }
            } else {
                // Tags 1 and 2 both cancel this task, then let a queued pending task start in its
                // place, and save the cleared flag.
                AppHelper.getInstance().cancelTask(manga1.name);
                AppHelper.getInstance().startPendingTask();
                manga1.isDownloading = false;
                MangaJsonStore.saveManga(manga1);

                btn.setTag(0);
                btn.setImageResource(R.drawable.ic_download);
            }
        });

        //Nút chọn
        holder.contentLayout.setOnClickListener((view) -> {
            YoYo.with(Techniques.Shake)
                    .duration(200)
                    .playOn(view);
            if (iPosition >= mangaList.size()) return;
            MangaInfo manga1 = mangaList.get(iPosition);
            // Outside edit mode, a click selects the row, hands the manga to Detail through
            // AppHelper.currentManga, and opens that activity.
            if (!editMode) {
                setSelectedPos(iPosition);
                holder.contentLayout.setBackgroundColor(st);
                AppHelper.currentManga = manga1;
                Intent detailIntent = new Intent(context, Detail.class);
                context.startActivity(detailIntent);
            } else {
                // In edit mode, the row click toggles the checkbox itself and keeps editList and
                // the background in step.
                holder.cbxManga.setChecked(!holder.cbxManga.isChecked());
                if (holder.cbxManga.isChecked()) {
                    editList.add(manga1.name);
                    holder.contentLayout.setBackgroundColor(st);
                } else {
                    editList.remove(manga1.name);
                    holder.contentLayout.setBackgroundColor(bg);
                }
            }
        });

        // On television, focus moves by d-pad, so the background follows focus instead of touch.
        if (AppHelper.isTelevision()) {
            holder.contentLayout.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(st);
                } else {
                    view.setBackgroundColor(bg);
                }
            });
        }
    }

    /**
     * Type 1 is a manga row; any other type is the loading row, whose holder gets no context.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {

        if (type == 1) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.manga_row1, viewGroup, false);
            return new MangaHolder(context, v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading_row2, viewGroup, false);
            return new MangaHolder(null, v);
        }
    }

    /**
     * E.g. 5 manga with isLoading true gives 6 positions, the last being the loading row.
     */
    @Override
    public int getItemCount() {
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Position 5 of a 5-item list gives type 0, the loading row; all real items give type 1.
     */
    @Override
    public int getItemViewType(int position) {
        return position >= mangaList.size() ? 0 : 1;
    }

    public void setSelectedPos(int pos) {
        selected_position = pos;
    }

    /**
     * Background job that completes a manga whose link is empty; it holds the adapter only weakly,
     * so a discarded adapter is not refreshed.
     */
    private class LoadTask implements Runnable {

        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int pos;

        public LoadTask(DownloadAdap adap, MangaInfo manga, int pos) {
            adapterRef = new WeakReference<>(adap);
            this.manga = manga;
            this.pos = pos;
        }

        @Override
        public void run() {
            try {
                // The saved JSON record is preferred; without one the listed object itself is
                // used.
                MangaInfo savedManga = MangaJsonStore.loadManga(manga.name);
                if (savedManga == null) {
                    savedManga = manga;
                }
                // Details are fetched from the source only when the cover link or description is
                // blank.
                if (savedManga != null && !savedManga.link.isEmpty()) {
                    if (AppHelper.isBlank(savedManga.imgLink) || AppHelper.isBlank(savedManga.desc)) {
                        MangaBrasilSource.getInstance().loadMangaDetails(manga.name, savedManga, savedManga.link);
                    }
                    // From here on, the listed manga object is what gets read and saved, so the
                    // row refresh shows it.
                    AppHelper.getInstance().copyMangaFields(manga, savedManga);
                    // Stores the update date under "DATE-<name>" in the MangaBrasilInfo
                    // preferences.
                    SharedPreferences preferences = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                    preferences.edit().putString("DATE-" + manga.name, manga.updateDate).apply();
                    // Chapters still at status 0 whose folder exists under the storage root are
                    // marked downloaded.
                    boolean downloading = false;
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        if (chapter.downloadStatus == 0 && AppHelper.fileExistsInStorage(manga.name + "/" + chapter.name, AppHelper.storageRootPath)) {
                            chapter.downloadStatus = 1;
                            // The flag only becomes true if the manga was not already downloading,
                            // so a manga already marked as downloading never gets a second task
                            // here.
                            if (!manga.isDownloading) downloading = true;
                            manga.isDownloading = true;
                        }
                    }
                    //Nếu tìm thấy tập đã tải khi chưa mở tải xuống, thì tiếp tục tải khi bỏ qua,
                    //hoặc chuẩn bị tải
                    if (downloading) {
                        // Saved before starting, since ChapterDownloadTask is given only the name.
                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name, new ChapterDownloadTask(manga.name));
                    }
                }
            } catch (Throwable e) {
                // Errors are only logged, so the row refresh below still happens.
                e.printStackTrace();
            }
            //Cập nhật dữ liệu
            if (adapterRef != null) {
                DownloadAdap adap = adapterRef.get();
                if (adap != null) {
                    //Dùng UI thread để refresh dữ liệu
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(adap));
                }
            }
        }

        /**
         * Looks the manga up by indexOf instead of the stored pos, so a row that moved is still
         * found, and a removed one is skipped.
         */
        private void refreshItem(DownloadAdap adap) {
            // Refreshes only the row currently holding this manga, if it is still listed.
            int current = adap.mangaList.indexOf(manga);
            if (current >= 0)
                adap.notifyItemRangeChanged(current, 1);
        }
    }
}
