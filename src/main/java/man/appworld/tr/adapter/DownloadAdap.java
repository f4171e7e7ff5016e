/*
 * Feeds a RecyclerView with the manga in mangaList, one swipeable card per title, plus one
 * trailing loading card while isLoading is true. onBindViewHolder fills each card and wires its
 * buttons: swipe actions mark every chapter read or unread or delete the downloads, and a button
 * starts or cancels a download task run by AppHelper. Cards whose manga has an empty link get a
 * background MangaInfoLoader that fills in the details and then refreshes that card on the UI
 * thread. The download button's tag (0 idle, 1 running, 2 pending) and the read button's tag (0
 * unread, 1 read) carry each card's state between bind and click. Listeners capture the bound
 * position, so each one re-checks it against the current list size first.
 */
package man.appworld.tr.adapter;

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
import man.appworld.tr.activity.Detail;

import app.core.TurkishDownloadTask;
import app.core.TurkishImageLoadTask;
import app.core.MangaSource;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

/**
 * Needed because deleting a card rebuilds the whole list with notifyDataSetChanged.
 */
@SuppressLint("NotifyDataSetChanged")
public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private DownloadAdap adapter = this;
    private Context context;
    private LayoutInflater inflater;
    /**
     * editList holds the names of cards checked in edit mode; loadList holds the names a
     * MangaInfoLoader was already queued for, so rebinding the same card does not queue a second
     * load.
     */
    public List<String> editList, loadList;
    /**
     * In edit mode cards show a checkbox, and a tap toggles the check instead of opening the
     * detail screen.
     */
    public boolean editMode = false;
    /**
     * While true the list gets one extra position after the last manga, which is drawn as the
     * loading card.
     */
    public boolean isLoading = true;
    /**
     * Index of the card painted with the selected background outside edit mode.
     */
    private int selected_position;
    private List<MangaInfo> mangaList;

    public DownloadAdap(Context context, ArrayList<MangaInfo> mangaList, int selected_position) {
        this.context = context;
        this.mangaList = mangaList;
        inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    /**
     * After this, cards whose manga still has an empty link will queue a fresh loader on their
     * next bind.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int iPosition) {
        MangaHolder vholder = (MangaHolder) holder;

        // Position mangaList.size() is the trailing loading card, which carries no manga.
        if (iPosition >= mangaList.size()) return;

        vholder.iPosition = iPosition;
        MangaInfo manga = mangaList.get(iPosition);

        if (manga == null) return;

        // bottom views are pulled out together with the surface
        vholder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Click on the surface closes the open layout
        vholder.swipeLayout.setClickToClose(true);
        // to set a Drag edge
        vholder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, vholder.itemView.findViewById(R.id.searchTxtResults));
        vholder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vholder.itemView.findViewById(R.id.rootController));

        //obtain id's
        ImageButton btnBookMarkDelete = vholder.swipeLayout.findViewById(R.id.btnBookMarkDelete);
        ImageButton btnBookMarkRead = vholder.swipeLayout.findViewById(R.id.btnBookMarkRead);

        // Holders are recycled, so without clearing, every bind would stack one more listener and
        // the open animation would play several times.
        vholder.swipeLayout.removeAllSwipeListener();
        vholder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBookMarkDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBookMarkRead));
            }
        });

        // show the manga as read when every chapter is read
        boolean allRead = true;
        // A single unread chapter makes the manga count as unread.
        for (MangaInfo.ChapterInfo ch : manga.chapterList) {
            if (!ch.isRead) allRead = false;
        }
        // An empty chapter list leaves allRead true, so the size check keeps a manga with no
        // chapters shown as unread.
        if (allRead && manga.chapterList.size() > 0) {
            btnBookMarkRead.setImageResource(R.drawable.ic_green_book_read);
            // The read button's click handler decides which way to toggle from this tag.
            btnBookMarkRead.setTag(1);
            vholder.itemView.setAlpha((float) 0.6);
        } else {
            btnBookMarkRead.setImageResource(R.drawable.ic_green_book_unread);
            btnBookMarkRead.setTag(0);
            vholder.itemView.setAlpha(1);
        }
        if (editMode) {
            vholder.cbxManga.setVisibility(View.VISIBLE);
            // The check is restored from editList by name, since a recycled checkbox still holds
            // the state of its previous card.
            vholder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            vholder.cbxManga.setVisibility(View.GONE);
        }
        vholder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        // set update
        String date = manga.updateDate;
        if (date == null || date.isEmpty()) {
            vholder.txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            vholder.txtUpdate.setVisibility(View.VISIBLE);
            // Keeps only the text before the first ", ", so "abc, def" shows as "abc".
            vholder.txtUpdate.setText(date.replaceAll(", .*", ""));
        }

        // Restore full manga info if it didn't have before
        if (manga.link.isEmpty() && !loadList.contains(manga.name)) {
            vholder.imgManga.setImageDrawable(null);
            vholder.txtChapters.setText("");
            vholder.txtViews.setText("");
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, mangaList.get(iPosition), iPosition));
            loadList.add(manga.name);
            // Until the details load the row shows idle, so a recycled row drops its old state.
            vholder.btnDownload.setTag(0);
            vholder.btnDownload.setImageResource(R.drawable.ic_start);
        } else {
            vholder.txtChapters.setText(context.getString(R.string.chapter) + ": " + manga.chapterList.size());
            vholder.txtViews.setText((manga.views));
            //load images
            final String savePath = AppHelper.currentDownloadPath;
            String imgFileName = manga.name + ".jpg";
            Bitmap bmp = AppHelper.getInstance().loadScaledBitmap(imgFileName, savePath);
            //set image if it exists
            if (bmp != null) {
                vholder.imgManga.setImageBitmap(bmp);
            } else {//else start a task to load it
                vholder.imgManga.setImageDrawable(null);
                AppHelper.normalExecutor.execute(new TurkishImageLoadTask(vholder.imgManga, manga.link, manga.imgLink, imgFileName, savePath));
            }

            //keep the download progress texts updated
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(vholder.txtDownload, vholder.txtPercent, vholder.txtStorage,
                    manga.name));

            //initialize download button
            if (manga.isDownloading && (!(AppHelper.getInstance().isTaskAbsent(manga.name)))) {
                if (AppHelper.getInstance().isTaskPending(manga.name)) {
                    vholder.btnDownload.setTag(2);
                    vholder.btnDownload.setImageResource(R.drawable.ic_download_clock);
                } else {
                    vholder.btnDownload.setTag(1);
                    vholder.btnDownload.setImageResource(R.drawable.ic_pause);
                }
            } else {
                vholder.btnDownload.setTag(0);
                vholder.btnDownload.setImageResource(R.drawable.ic_start);
            }
        }
        //set isNew
        if (manga.isNew) {
            vholder.imgNew.setVisibility(View.VISIBLE);
        } else {
            vholder.imgNew.setVisibility(View.INVISIBLE);
        }
        //style items
        Resources.Theme theme = context.getTheme();
        TypedValue backgroundColor = new TypedValue();
        TypedValue selectedBackground = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColor, true);
        theme.resolveAttribute(R.attr.selectedBackground, selectedBackground, true);
        // TypedValue.data holds the resolved colour as an int, reused below by the click and focus
        // listeners.
        int backgroundColorInt = backgroundColor.data;
        int selectedBackgroundInt = selectedBackground.data;
        if (!editMode) {
            if (iPosition == selected_position) {
                vholder.contentLayout.setBackgroundColor(selectedBackgroundInt);
            } else
                vholder.contentLayout.setBackgroundColor(backgroundColorInt);
        } else {
            // Set only in edit mode; it runs when the user taps the checkbox itself, keeping
            // editList and the card background in step with the check.
            vholder.cbxManga.setOnClickListener(v -> {
                if (iPosition >= mangaList.size()) return;
                MangaInfo checkedManga = mangaList.get(iPosition);
                if (((CheckBox) v).isChecked()) {
                    editList.add(checkedManga.name);
                    ((View) v.getParent()).setBackgroundColor(selectedBackgroundInt);
                } else {
                    editList.remove(checkedManga.name);
                    ((View) v.getParent()).setBackgroundColor(backgroundColorInt);
                }
            });
            // The checkbox was already restored from editList above, so its state decides the
            // background.
            if (vholder.cbxManga.isChecked()) {
                vholder.contentLayout.setBackgroundColor(selectedBackgroundInt);
            } else
                vholder.contentLayout.setBackgroundColor(backgroundColorInt);
        }

        //Read button
        btnBookMarkRead.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            if (iPosition >= mangaList.size()) return;
            // All chapters and the new flag are toggled on the merged copy and written back
            // through MangaJsonStore.
            MangaInfo storedManga = AppHelper.getInstance().mergeMangaInfo(mangaList.get(iPosition));
            ImageButton v = (ImageButton) view;
            // The tag was set during bind or by the previous click; 0 means the manga is currently
            // shown as unread.
            int tag = (int) v.getTag();
            if (tag == 0) {
                v.setImageResource(R.drawable.ic_green_book_read);
                v.setTag(1);
                vholder.imgNew.setVisibility(View.INVISIBLE);
                storedManga.isNew = false;

                for (MangaInfo.ChapterInfo chapter : storedManga.chapterList) {
                    chapter.isRead = true;
                }
                MangaJsonStore.saveManga(storedManga);
                vholder.itemView.setAlpha((float) 0.6);
            } else {
                v.setImageResource(R.drawable.ic_green_book_unread);
                v.setTag(0);
                vholder.imgNew.setVisibility(View.VISIBLE);
                storedManga.isNew = true;
                for (MangaInfo.ChapterInfo chapter : storedManga.chapterList) {
                    chapter.isRead = false;
                }
                MangaJsonStore.saveManga(storedManga);
                vholder.itemView.setAlpha(1);
            }
        });

        //delete button
        btnBookMarkDelete.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            if (iPosition >= mangaList.size()) return;
            // The entry is read before the thread starts, because the card is removed from
            // mangaList right after the thread is launched, on the UI thread.
            MangaInfo deletedManga = mangaList.get(iPosition);
            new Thread(() -> {
                if (deletedManga != null) {
                    AppHelper.getInstance().cancelTask(deletedManga.name);
                    deletedManga.isDownloading = false;
                    // Resets every chapter to not downloaded so the saved record matches the
                    // emptied folder.
                    for (MangaInfo.ChapterInfo chapterInfo : deletedManga.chapterList) {
                        chapterInfo.downloadStatus = 0;
                        chapterInfo.downloadNumber = 0;
                        chapterInfo.imageList.clear();
                    }
                    deletedManga.storage = "";
                    String deletePath = AppHelper.storageRootPath + "/" + deletedManga.name;
                    // The filter runs over the whole path, root included, and drops every
                    // character that is not a word character, Cyrillic letter, digit, "_", "/",
                    // "." or "-"; a name "One Piece!" ends as the folder "OnePiece".
                    deletePath = deletePath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                    File dir = new File(deletePath);
                    // A name that keeps nothing but / and . would point at the storage root or
                    // above it, so its folder is left alone.
                    if (!deletedManga.name.replaceAll("[^\\wа-яА-Я0-9_-]+", "").isEmpty()) try {
                        // Removes the directory's contents but keeps the directory. A missing
                        // directory throws and is only logged.
                        // Only a folder inside the storage root is emptied, so a name with ".." leads nowhere else.
                        if (dir.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath).getCanonicalPath() + File.separator))
                            FileUtils.cleanDirectory(dir);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Two deletions in quick succession must not both read the old list.
                    synchronized (DownloadAdap.class) {
                        // Read, modify and write of the stored "DOWNLOAD" name list happen as one
                        // step under the class lock.
                        ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        downloadList.remove(deletedManga.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", downloadList);
                    }
                    AppHelper.getInstance().setKeepMenu(context, true);
                    MangaJsonStore.saveManga(deletedManga);
                }
            }).start();
            // Rebinding every card after the removal gives all listeners fresh captured positions;
            // the removed index would otherwise shift every later card.
            mangaList.remove(iPosition);
            notifyDataSetChanged();
        });

        //download button
        vholder.btnDownload.setOnClickListener(view -> {
            YoYo.with(Techniques.Tada).duration(500).playOn(view);
            ImageButton v = (ImageButton) view;
            if (iPosition >= mangaList.size()) return;
            // The stored record is the one updated and saved; a manga with no stored record makes
            // the click do nothing.
            MangaInfo storedManga = MangaJsonStore.loadManga(mangaList.get(iPosition).name);
            if (storedManga == null) return;
            // Tag 0 (idle) starts a download; the list copy is flagged too so a rebind shows it as
            // active.
            if (v.getTag().equals(0)) {
                storedManga.isDownloading = true;
                mangaList.get(iPosition).isDownloading = true;
                MangaJsonStore.saveManga(storedManga);
                AppHelper.getInstance().startTask(storedManga.name, new TurkishDownloadTask(storedManga.name));
                // AppHelper may queue the new task instead of running it, in which case the card
                // shows the clock icon.
                if (AppHelper.getInstance().isTaskPending(storedManga.name)) {
                    v.setTag(2);
                    v.setImageResource(R.drawable.ic_download_clock);
                } else {
                    v.setTag(1);
                    v.setImageResource(R.drawable.ic_pause);
                }
            } else {
                // Tags 1 and 2 both cancel; startPendingTask then gives AppHelper the chance to
                // start a task that was waiting.
                AppHelper.getInstance().cancelTask(storedManga.name);
                AppHelper.getInstance().startPendingTask();
                storedManga.isDownloading = false;
                MangaJsonStore.saveManga(storedManga);
                v.setTag(0);
                v.setImageResource(R.drawable.ic_start);
            }
        });

        //onclick listener
        vholder.contentLayout.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(view);
            if (iPosition >= mangaList.size()) return;
            MangaInfo clickedManga = mangaList.get(iPosition);
            // Outside edit mode the tapped manga is published through AppHelper.currentManga
            // before Detail is started.
            if (!(editMode)) {
                setSelectedPos(iPosition);
                vholder.contentLayout.setBackgroundColor(selectedBackgroundInt);
                AppHelper.currentManga = clickedManga;
                Intent intent = new Intent(context, Detail.class);
                context.startActivity(intent);
            } else {
                // setChecked does not fire the checkbox's OnClickListener, so editList and the
                // background are updated here as well.
                vholder.cbxManga.setChecked(!vholder.cbxManga.isChecked());
                if (vholder.cbxManga.isChecked()) {
                    editList.add(clickedManga.name);
                    vholder.contentLayout.setBackgroundColor(selectedBackgroundInt);
                } else {
                    editList.remove(clickedManga.name);
                    vholder.contentLayout.setBackgroundColor(backgroundColorInt);
                }
            }
        });
        // On a television the card gets the selected background while it holds focus.
        if (AppHelper.isTelevision()) {
            vholder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(selectedBackgroundInt);
                } else v.setBackgroundColor(backgroundColorInt);
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 is a manga card; type 0 is the loading card, whose holder gets no context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_card, parent, false);
            return new MangaHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_loading, parent, false);
            return new MangaHolder(null, view);
        }
    }

    @Override
    public int getItemCount() {
        // One extra position is counted for the loading card while isLoading is true.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // Every card reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or after the last manga is the loading card.
        if (position >= mangaList.size()) {
            return 0;
        }
        return 1;
    }

    /**
     * Fills in a partially known manga in the background and then refreshes its card; it is queued
     * from onBindViewHolder for manga with an empty link.
     */
    private class MangaInfoLoader implements Runnable {
        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public MangaInfoLoader(DownloadAdap adapter, MangaInfo manga, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            MangaInfo mainManga;
            boolean startService = false;
            try {
                // The stored record is preferred; the list's own object is the fallback when
                // nothing is stored.
                mainManga = MangaJsonStore.loadManga(manga.name);
                if (mainManga == null) {
                    mainManga = manga;
                }
                if (mainManga != null && !mainManga.link.isEmpty()) {
                    // Info is fetched from the source only when the image link or the description
                    // is blank.
                    if (AppHelper.isBlank(mainManga.imgLink) || AppHelper.isBlank(mainManga.desc))
                        MangaSource.getInstance().refreshMangaInfo(manga.name, mainManga, mainManga.link, true);
                    // The fields are copied into the list's object, which is what the card binds
                    // from.
                    AppHelper.getInstance().copyMangaFields(manga, mainManga);
                    SharedPreferences preferences = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
                    preferences.edit().putString("DATE-" + manga.name, manga.updateDate).apply();

                    // A chapter still marked 0 whose folder already exists in storage is marked 1;
                    // for example two of three chapters found on disk both become 1, and if the
                    // manga was not downloading, one task is started after the loop.
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        //mark chapters already found in storage as downloaded
                        if ((chapter.downloadStatus == 0) && AppHelper.fileExistsInStorage(manga.name + "/" + chapter.name, AppHelper.storageRootPath)) {
                            chapter.downloadStatus = 1;
                            if (!manga.isDownloading) startService = true;
                            manga.isDownloading = true;
                        }
                    }
                    if (startService) {
                        // The updated record is saved before the download task is started.
                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name, new TurkishDownloadTask(manga.name));
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The card is refreshed even when loading failed, so it redraws from whatever the
            // object now holds.
            if (adapterRef != null) {
                DownloadAdap adapter = adapterRef.get();
                if (adapter != null)
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> notifyAdapter(adapter));
            }
        }

        private void notifyAdapter(DownloadAdap adapter) {
            // Refreshes only the row currently holding this manga, if it is still listed.
            int pos = adapter.mangaList.indexOf(manga);
            if (pos >= 0)
                adapter.notifyItemRangeChanged(pos, 1);
        }
    }

    /**
     * Only stores the index; the caller paints the tapped card itself, and other cards change
     * colour on their next bind.
     */
    public void setSelectedPos(int selected_position) {
        this.selected_position = selected_position;
    }
}
