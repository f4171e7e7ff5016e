/*
 * Shows a list of downloaded manga as swipeable RecyclerView rows, plus one trailing loading row
 * while isLoading is true. Each bind fills a row's text, cover, read state and download button.
 * Entries with an empty link get a background DetailLoadTask, and loadList stops it being queued
 * twice. Swipe buttons mark every chapter read or unread, or wipe the manga's storage and its
 * DOWNLOAD entry, and the download button starts or cancels a task keyed by manga name. In
 * editMode a row click toggles the name in editList instead of opening Detail. Listeners capture
 * the bound position and check it against the current list size, because deletes shrink the list.
 */
package man.appworld.pl.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.core.PolishCoverLoadTask;
import app.core.MangaDownloadTask;
import app.core.MangaJsonStore;
import app.core.MangaPolishSource;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.pl.activity.Detail;

import org.apache.commons.io.FileUtils;

public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied: removals made by the delete button also change the caller's
     * list, and DetailLoadTask searches it again to refresh a row.
     */
    private List<MangaInfo> mangaList;
    private LayoutInflater inflater;
    /**
     * Row highlighted outside edit mode. Taps change it, but other rows only lose their highlight
     * once they are rebound.
     */
    private int selected_position;
    private Context context;
    /**
     * Read on every bind, so the checkboxes appear or disappear only after the adapter rebinds.
     */
    public boolean editMode = false;
    /**
     * When true, getItemCount adds one row of view type 0 after the data.
     */
    public boolean isLoading = true;
    /**
     * Raw names of checked manga, toggled by both the checkbox and the row click.
     */
    public List<String> editList;
    /**
     * Raw names whose DetailLoadTask is already queued, so rebinding a row with an empty link does
     * not queue it again.
     */
    public List<String> loadList;

    private DownloadAdap adapter = this;

    /**
     * position is the row highlighted at first.
     */
    public DownloadAdap(Context context, ArrayList<MangaInfo> data, int position) {
        this.context = context;
        this.mangaList = data;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = position;
        this.editList = new ArrayList<>();
        this.loadList = new ArrayList<>();
    }

    /**
     * Clearing loadList lets the next bind queue detail loads again for entries that still have an
     * empty link.
     */
    public void cleanData() {
        this.editList.clear();
        this.loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int i) {
        final MangaHolder vh = (MangaHolder) holder;
        // The position equal to the list size is the loading row, so it gets no data.
        if (i >= this.mangaList.size()) return;

        vh.iPosition = i;
        final MangaInfo manga = mangaList.get(i);
        if (null == manga) return;

        // Holders are recycled, so the swipe setup is applied again on every bind.
        vh.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        vh.swipeLayout.setClickToClose(true);
        vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, vh.itemView.findViewById(R.id.bottom_wrapper));
        vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vh.itemView.findViewById(R.id.bottom_wrapper_2));

        final ImageButton delete_button = vh.swipeLayout.findViewById(R.id.btnClear);
        final ImageButton read_button = vh.swipeLayout.findViewById(R.id.btnRead);

        // Without this, each rebind of a recycled holder would add one more Tada listener.
        vh.swipeLayout.removeAllSwipeListener();
        vh.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnClear));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // Stays true for an empty chapter list, which is why the next check also requires at least
        // one chapter.
        Boolean allRead = true;
        for (MangaInfo.ChapterInfo chapterInfo : manga.chapterList) {
            if (!chapterInfo.isRead) allRead = false;
        }

        // The read button's tag is the toggle state: 1 means every chapter is read, so the button
        // offers to clear; 0 offers to mark read. For example, 3 chapters with 1 unread give tag 0
        // and full opacity.
        if (allRead && (manga.chapterList.size() > 0)) {
            read_button.setImageResource(R.drawable.swipe_clear);
            read_button.setTag(1);
            vh.itemView.setAlpha(0.6f);
        } else {
            read_button.setImageResource(R.drawable.swipe_read);
            read_button.setTag(0);
            vh.itemView.setAlpha(1.0f);
        }

        if (editMode) {
            vh.cbxManga.setVisibility(View.VISIBLE);
            // The check state is restored from editList because a recycled checkbox would
            // otherwise keep the previous row's state.
            vh.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            vh.cbxManga.setVisibility(View.GONE);
        }

        // "&amp;" is unescaped for display only; the raw name stays the key for files, prefs and
        // lists.
        vh.txtManga.setText(manga.name.replaceAll("&amp;","&"));
        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            vh.txtUpdate.setVisibility(View.VISIBLE);
            // Cuts everything from the first ", " on, so "X, Y" shows as "X".
            vh.txtUpdate.setText(manga.updateDate.replaceAll(", .*",""));
        } else {
            // INVISIBLE rather than GONE keeps the row's layout height fixed.
            vh.txtUpdate.setVisibility(View.INVISIBLE);
        }

        // An empty link means the details are not loaded yet. The fields are blanked so a recycled
        // holder does not show another manga. If the name is already in loadList, the else branch
        // shows whatever the entry currently holds.
        if (manga.link.isEmpty() && !loadList.contains(manga.name)) {
            vh.imgManga.setImageDrawable(null);
            vh.txtChapters.setText("");
            vh.txtViews.setText("");
            AppHelper.highPriorityExecutor.execute(new DetailLoadTask(this, mangaList.get(i), i));
            loadList.add(manga.name);
            vh.btnDownload.setTag(0);
            vh.btnDownload.setImageResource(R.drawable.ic_download_selector);
        } else {
            vh.txtChapters.setText(context.getString(R.string.txt_chapters) + ": " + manga.chapterList.size());
            vh.txtViews.setText(manga.views);

            final String cover_name = manga.name + ".jpg";
            // The cover is looked up as "<name>.jpg" in the current download path. If it is
            // missing, the view is cleared and the image is loaded asynchronously straight into
            // it.
            final Bitmap cover = AppHelper.getInstance().loadScaledBitmap(cover_name, AppHelper.currentDownloadPath);
            if (cover != null) {
                vh.imgManga.setImageBitmap(cover);
            } else {
                vh.imgManga.setImageDrawable(null);
                AppHelper.normalExecutor.execute(new PolishCoverLoadTask(vh.imgManga, manga.link, manga.imgLink, cover_name,    AppHelper.currentDownloadPath));
            }

            // Queues a background updater that fills the row's download, percent and storage text
            // for this name.
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(vh.txtDownload, vh.txtPercent, vh.txtStorage, manga.name));

            // Download tag: 0 idle, 1 running (offers cancel), 2 queued (wait icon). isDownloading
            // alone is not enough, a task must also be registered for the name.
            if (manga.isDownloading && !AppHelper.getInstance().isTaskAbsent(manga.name)) {
                if (AppHelper.getInstance().isTaskPending(manga.name)){
                    vh.btnDownload.setTag(2);
                    vh.btnDownload.setImageResource(R.drawable.ic_download_wait);
                } else {
                    vh.btnDownload.setTag(1);
                    vh.btnDownload.setImageResource(R.drawable.ic_download_cancel);
                }
            } else {
                vh.btnDownload.setTag(0);
                vh.btnDownload.setImageResource(R.drawable.ic_download_selector);
            }
        }

        if (manga.isNew) {
            vh.imgNew.setVisibility(View.VISIBLE);
        } else {
            vh.imgNew.setVisibility(View.INVISIBLE);
        }

        // Theme colours are resolved on every bind and captured by the listeners below.
        final android.content.res.Resources.Theme theme = context.getTheme();
        TypedValue resolvedAttr = new TypedValue();
        TypedValue resolvedAttr2 = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, resolvedAttr, true);
        theme.resolveAttribute(R.attr.selectedBackgroundColor, resolvedAttr2, true);
        final int normalColor = resolvedAttr.data;
        final int selectedColor = resolvedAttr2.data;

        // Highlight the selected item.
        if (!editMode) {
            if (i == selected_position) {
                vh.contentLayout.setBackgroundColor(selectedColor);
            } else {
                vh.contentLayout.setBackgroundColor(normalColor);
            }
        } else {
            // The listener colours the checkbox's parent view and edits editList for the entry
            // currently at the captured position.
            vh.cbxManga.setOnClickListener(v -> {
                if (i >= mangaList.size()) return;
                MangaInfo manga1 = mangaList.get(i);

                CheckBox cbxManga = (CheckBox) v;
                if (cbxManga.isChecked()) {
                    editList.add(manga1.name);
                    ((View) cbxManga.getParent()).setBackgroundColor(selectedColor);
                } else {
                    editList.remove(manga1.name);
                    ((View) cbxManga.getParent()).setBackgroundColor(normalColor);
                }
            });

            // After the check state is restored above, it decides the background in edit mode.
            if (vh.cbxManga.isChecked()) {
                vh.contentLayout.setBackgroundColor(selectedColor);
            } else {
                vh.contentLayout.setBackgroundColor(normalColor);
            }
        }

        // Assign OnClickListener to read button.
        read_button.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);

            if (i >= mangaList.size()) return;
            // Changes go to the object returned by mergeMangaInfo and are saved through saveManga.
            // The tag decides the direction: 0 marks every chapter read, clears isNew and dims the
            // row, and 1 does the reverse.
            final MangaInfo readManga = AppHelper.getInstance().mergeMangaInfo(mangaList.get(i));
            final ImageButton read_button2 = (ImageButton) v;
            if ((int) read_button2.getTag() == 0) {
                read_button2.setImageResource(R.drawable.swipe_clear);
                read_button2.setTag(1);
                vh.imgNew.setVisibility(View.INVISIBLE);
                readManga.isNew = false;
                for (MangaInfo.ChapterInfo chapterInfo : readManga.chapterList) {
                    chapterInfo.isRead = true;
                }
                MangaJsonStore.saveManga(readManga);
                vh.itemView.setAlpha(0.6f);
            } else {
                read_button2.setImageResource(R.drawable.swipe_read);
                read_button2.setTag(0);
                vh.imgNew.setVisibility(View.VISIBLE);
                readManga.isNew = true;
                for (MangaInfo.ChapterInfo chaperInfo : readManga.chapterList) {
                    chaperInfo.isRead = false;
                }
                MangaJsonStore.saveManga(readManga);
                vh.itemView.setAlpha(1.0f);
            }
        });

        // Assign OnClickListener to delete button.
        delete_button.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);

            // The position is captured at bind time. Once a delete shrinks the list, a stale
            // position is dropped here.
            if (i >= mangaList.size()) return;
            final MangaInfo delManga = mangaList.get(i);

            // File and preference work runs on a new thread. The row itself is removed right away
            // on the UI thread, and the thread keeps the delManga reference it captured.
            new Thread(() -> {
                if (null != delManga) {
                    // The task for this name is cancelled before its files are cleared and its
                    // chapter download state is reset.
                    AppHelper.getInstance().cancelTask(delManga.name);

                    delManga.isDownloading = false;
                    for (MangaInfo.ChapterInfo chInfo : delManga.chapterList) {
                        chInfo.downloadStatus = 0;
                        chInfo.downloadNumber = 0;
                        chInfo.imageList.clear();
                    }
                    delManga.storage = "";

                    String dirToDelete = AppHelper.storageRootPath + "/" + delManga.name;
                    // Removes every run of characters that are not ASCII word characters, Cyrillic
                    // letters, '/', '.' or '-'. For example, "root/One Piece!" becomes
                    // "root/OnePiece". The root is cleaned by the same rule so the two paths
                    // compare alike.
                    dirToDelete = dirToDelete.replaceAll("[^\\wа-яА-Я0-9_/.-]+","");
                    String rootDir = (AppHelper.storageRootPath + "/").replaceAll("[^\\wа-яА-Я0-9_/.-]+","");
                    File mangaDir = new File(dirToDelete);
                    try {
                        // The directory is emptied but kept. Failures, such as a missing
                        // directory, are printed and the rest of the cleanup still runs.
                        if (isInsideFolder(mangaDir, rootDir)) {
                            FileUtils.cleanDirectory(mangaDir);
                        }
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }

                    // Locks on the class so two deletes cannot interleave the read-modify-write of
                    // the DOWNLOAD list and lose a removal.
                    synchronized (DownloadAdap.class) {
                        ArrayList<String> dl_mangas = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        dl_mangas.remove(delManga.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", dl_mangas);
                    }

                    AppHelper.getInstance().setKeepMenu(context, true);

                    // Saves the reset chapter state so a later load does not show it as
                    // downloaded.
                    MangaJsonStore.saveManga(delManga);
                }
            }).start();

            // A full rebind refreshes every captured position after the shift, for example
            // deleting row 2 moves row 3's entry to 2.
            mangaList.remove(i);
            notifyDataSetChanged();
        });

        // Assign OnClickListener to download button.
        vh.btnDownload.setOnClickListener(v -> {
            YoYo.with(Techniques.Tada).duration(500).playOn(v);

            final ImageButton downloadButton = (ImageButton) v;
            if (i >= mangaList.size()) return;
            // Works on the stored copy found by name. If there is none, the click does nothing.
            final MangaInfo download_manga = MangaJsonStore.loadManga(mangaList.get(i).name);
            if (null == download_manga) return;

            // Tag 0 starts a download. isDownloading is set on both the stored copy and the list
            // entry, and after startTask the pending check picks the wait (2) or cancel (1) icon.
            if (downloadButton.getTag().equals(0)) {
                download_manga.isDownloading = true;
                mangaList.get(i).isDownloading = true;
                MangaJsonStore.saveManga(download_manga);
                AppHelper.getInstance().startTask(download_manga.name, new MangaDownloadTask(download_manga.name));
                if (AppHelper.getInstance().isTaskPending(download_manga.name)) {
                    downloadButton.setTag(2);
                    downloadButton.setImageResource(R.drawable.ic_download_wait);
                } else {
                    downloadButton.setTag(1);
                    downloadButton.setImageResource(R.drawable.ic_download_cancel);
                }
            } else {
                // Tags 1 and 2 both cancel. startPendingTask is then called so another queued task
                // can run.
                AppHelper.getInstance().cancelTask(download_manga.name);
                AppHelper.getInstance().startPendingTask();

                download_manga.isDownloading = false;
                MangaJsonStore.saveManga(download_manga);

                downloadButton.setTag(0);
                downloadButton.setImageResource(R.drawable.ic_download_selector);
            }
        });

        // Assign OnClickListener to the item content.
        vh.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(v);

            // Outside edit mode, a tap selects the row and opens Detail. The manga reaches it
            // through the static AppHelper.currentManga, not through the intent.
            if (i >= mangaList.size()) return;
            MangaInfo detail_manga = mangaList.get(i);
            if (!editMode) {
                setSelectedPos(i);
                vh.contentLayout.setBackgroundColor(selectedColor); /* Or use setActivated */

                AppHelper.currentManga = detail_manga;
                final Intent detail_intent = new Intent(context, Detail.class);
                context.startActivity(detail_intent);
            } else {
                final CheckBox cbxManga = vh.cbxManga;
                // In edit mode a tap flips the checkbox and updates editList and the background
                // the same way a checkbox tap does.
                cbxManga.setChecked(!cbxManga.isChecked());

                if (cbxManga.isChecked()) {
                    editList.add(detail_manga.name);
                    vh.contentLayout.setBackgroundColor(selectedColor);
                } else {
                    editList.remove(detail_manga.name);
                    vh.contentLayout.setBackgroundColor(normalColor);
                }
            }
        });

        // On television devices, focus takes the place of touch selection for the highlight.
        if (AppHelper.isTelevision()) {
            vh.contentLayout.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) view.setBackgroundColor(selectedColor);
                else view.setBackgroundColor(normalColor);
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 is a download row. Any other type inflates the loading row, whose holder gets a
        // null context.
        if(viewType == 1) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.download_item, parent, false);
            return new MangaHolder(this.context, view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.append_item, parent, false);
            return new MangaHolder(null, view);
        }
    }

    @Override
    public int getItemCount() {
        // For example, 10 entries while loading give 11 rows.
        return this.mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {return 0;}

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the data, the loading row, returns type 0.
        if (position >= mangaList.size()) return 0;
        return 1;
    }

    public void setSelectedPos(int position) {
        this.selected_position = position;
    }

    /**
     * Canonical paths resolve "..". The file must start with the base plus a separator and be
     * longer than that prefix, so the base itself and a sibling like "/a/bc" against "/a/b" are
     * both rejected, while "/a/b/c" passes.
     */
    private static boolean isInsideFolder(File file, String base) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix) && filePath.length() > prefix.length();
    }

    /**
     * Loads details for one entry off the UI thread and then asks the adapter to refresh its row.
     * The adapter is held weakly so a queued task does not keep it alive.
     */
    private class DetailLoadTask implements Runnable {
        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public DetailLoadTask(DownloadAdap adapter, MangaInfo manga, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // Prefers the stored copy and falls back to the list object if nothing is stored.
                MangaInfo manga2 = MangaJsonStore.loadManga(manga.name);
                if (null == manga2) manga2 = manga;

                if (null != manga2 && !manga2.link.isEmpty()) {

                    // The network fetch runs only when the cover link or the description is blank.
                    if (AppHelper.isBlank(manga2.imgLink) || AppHelper.isBlank(manga2.desc)) {
                        MangaPolishSource.getInstance().loadMangaDetails(manga.name, manga2, manga2.link);
                    }

                    // The results are copied into the list object, so the next bind sees a
                    // non-empty link and takes the normal branch.
                    AppHelper.getInstance().copyMangaFields(manga, manga2);

                    final Activity currentActivity = AppHelper.getInstance().getCurrentActivity();
                    final SharedPreferences preferences = currentActivity.getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
                    // Stores the update date under "DATE-<name>" in the "MangaPolishInfo"
                    // preferences.
                    preferences.edit().putString("DATE-"+manga.name, manga.updateDate).apply();

                    // Mark chapters already present in storage as downloaded.
                    boolean startDownloader = false;
                    // Chapters at status 0 whose folder already exists in storage are set to 1. If
                    // the manga was not downloading, it is marked downloading, saved and given a
                    // task. For example, 2 found chapters start only one task, because the second
                    // chapter sees isDownloading already true.
                    for (MangaInfo.ChapterInfo chInfo2 : manga.chapterList ) {
                        if (chInfo2.downloadStatus == 0) {
                            if (AppHelper.fileExistsInStorage(manga.name+"/"+chInfo2.name, AppHelper.storageRootPath)) {
                                chInfo2.downloadStatus = 1;
                                if (!manga.isDownloading) startDownloader = true;
                                manga.isDownloading = true;
                            }
                        }
                    } if (startDownloader) {
                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name, new MangaDownloadTask(manga.name));
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The refresh is posted even if loading failed, so the row leaves its blank state.
            if (null != this.adapterRef) {
                final DownloadAdap adapter = this.adapterRef.get();
                if (null != adapter) {
                    final DetailLoadTask task = this;
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> task.refreshItem(adapter));
                }
            }
        }

        private void refreshItem(DownloadAdap adapter) {
            // Refreshes only the row currently holding this manga, if it is still listed.
            int pos = adapter.mangaList.indexOf(manga);
            // indexOf returns -1 if the entry was removed meanwhile, for example by a delete, and
            // then nothing is refreshed.
            if (pos >= 0)
                adapter.notifyItemRangeChanged(pos, 1);
        }
    }
}
