/*
 * Shows downloaded manga in a RecyclerView. Each manga gets a swipeable row, and an extra loading
 * row follows the list while isLoading is true. A row whose manga has an empty link is shown blank
 * and queued once on the high-priority executor. There MangaInfoLoader fills in the details off
 * the UI thread, then rebinds just that row through a weak reference to the adapter. mangaList,
 * editList and loadList are shared by binding, the click handlers and the loaders. Row buttons
 * toggle read state, wipe a manga's downloads, or start and cancel its download task, and every
 * change is saved through MangaJsonStore.
 */
package man.appworld.es.adapter;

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
import man.appworld.es.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;

import app.core.ImageLoaderTask;
import app.core.MangaJsonStore;
import app.core.MangaSpanishSource;
import app.core.SpanishDownloadTask;

import org.apache.commons.io.FileUtils;

public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor assigns the caller's list directly, so deleting a row here also removes it
     * from the caller's list, and refreshItem looks items up in this same list.
     */
    private List<MangaInfo> mangaList;
    private Context context;
    /**
     * editList holds the names ticked while editMode is true. loadList holds the names whose
     * details are already queued, so rebinding a row before its loader finishes doesn't queue it
     * again. Both are keyed by name, so two manga with the same name share one entry.
     */
    public List<String> editList, loadList;
    /**
     * isLoading starts true, which adds one trailing loading row to getItemCount until a caller
     * turns it off.
     */
    public boolean editMode = false, isLoading = true;
    private LayoutInflater inflater;
    /**
     * This is the index of the row highlighted outside edit mode. It is set by the constructor and
     * setSelectedPos, and onBindViewHolder compares it with each bound position.
     */
    private int selected_position;
    private DownloadAdap adapter = this;

    public DownloadAdap(Context context, ArrayList<MangaInfo> mangaList, int position) {
        this.context = context;
        this.mangaList = mangaList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = position;
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    /**
     * Clearing loadList lets each row with an empty link queue its loader again the next time it
     * is bound.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 is a manga row and any other type is the loading row. The loading holder gets a
        // null context because onBindViewHolder returns before using it.
        if (viewType == 1) {
            View root = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.download_item,
                            parent, false);
            return new MangaHolder(context, root);
        } else {
            View root = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.item_loading,
                            parent, false);
            return new MangaHolder(null, root);
        }
    }

    // logs the call, then starts the activity unless the intent is null
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        context.startActivity(intent);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the list size are the loading row. For example, 3 manga with
        // isLoading true give a count of 4, and position 3 gets type 0.
        if (position >= mangaList.size())
            return 0;
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int i) {
        MangaHolder mangaHolder = (MangaHolder) holder;
        final int k = i;
        // The loading row has no data, so binding stops here.
        if (k >= mangaList.size())
            return;

        mangaHolder.iPosition = i;
        final MangaInfo manga = mangaList.get(i);
        if (manga == null)
            return;

        // Holders are recycled, so the existing swipe listeners are removed before adding a new
        // one. Otherwise each bind would stack another listener and replay the animation once per
        // bind.
        mangaHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mangaHolder.swipeLayout.setClickToClose(true);
        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.bottom_wrapper));
        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mangaHolder.itemView.findViewById(R.id.bottom_wrapper_2));

        ImageButton btnDel = mangaHolder.swipeLayout.findViewById(R.id.btnClear);
        ImageButton btnNew = mangaHolder.swipeLayout.findViewById(R.id.btnRead);


        mangaHolder.swipeLayout.removeAllSwipeListener();
        mangaHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnClear));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // allRead stays true only if no chapter is unread. The size check below keeps a manga with
        // no chapters unread, so it shows the unread icon at full opacity.
        boolean allRead = true;
        for (MangaInfo.ChapterInfo ci : manga.chapterList)
            if (!ci.isRead)
                allRead = false;

        if (allRead && manga.chapterList.size() > 0) {
            btnNew.setImageResource(R.drawable.manga_read);
            // The tag records the state for the click handler: 1 means read and 0 means unread,
            // and a click toggles to the other state.
            btnNew.setTag(Integer.valueOf(1));
            mangaHolder.itemView.setAlpha(0.6f);
        } else {
            btnNew.setImageResource(R.drawable.manga_unread);
            btnNew.setTag(Integer.valueOf(0));
            mangaHolder.itemView.setAlpha(1.0f);
        }

        if (editMode) {
            mangaHolder.cbxManga.setVisibility(View.VISIBLE);
            // The checkbox state comes from editList by name, because a recycled view may still
            // carry another row's tick.
            mangaHolder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            mangaHolder.cbxManga.setVisibility(View.GONE);
        }

        mangaHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            mangaHolder.txtUpdate.setVisibility(View.VISIBLE);
            // A space followed by a time of day such as " 10:30:15" is removed, leaving only the
            // date part.
            mangaHolder.txtUpdate.setText(manga.updateDate.replaceAll(" \\d+:\\d+:\\d+", ""));
        } else {
            mangaHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        // details not loaded yet: fetch them in the background
        if (manga.link.isEmpty() && !loadList.contains(manga.name)) {
            // Clearing the cover and texts stops a recycled row from showing the previous manga's
            // data while the loader runs.
            mangaHolder.imgManga.setImageDrawable(null);
            mangaHolder.txtChapters.setText("");
            mangaHolder.txtViews.setText("");
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, mangaList.get(i), i));
            // The name is recorded right after queuing, so a second bind during loading takes
            // neither branch's loader path again.
            loadList.add(manga.name);
            // Download button tags are 0 for idle, 1 for running and 2 for pending. The click
            // handler starts a task only when the tag is 0.
            mangaHolder.btnDownload.setTag(Integer.valueOf(0));
            mangaHolder.btnDownload.setImageResource(R.drawable.ic_download);
        } else {
            mangaHolder.txtChapters.setText(context.getString(R.string.chapters) + ": " + manga.chapterList.size());
            mangaHolder.txtViews.setText(manga.views);
            String imgIconName = manga.name + ".jpg";
            // The cover is cached as the manga name plus ".jpg" in the current download path. On a
            // miss, ImageLoaderTask fetches it on the normal executor under that same file name.
            Bitmap bmp = AppHelper.getInstance().loadScaledBitmap(imgIconName, AppHelper.currentDownloadPath);
            if (bmp != null)
                mangaHolder.imgManga.setImageBitmap(bmp);
            else {
                mangaHolder.imgManga.setImageDrawable(null);
                AppHelper.normalExecutor.execute(new ImageLoaderTask(mangaHolder.imgManga, manga.link, manga.imgLink, imgIconName, AppHelper.currentDownloadPath));
            }

            // A progress updater is queued on every bind, so each rebind of a row adds one more.
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(mangaHolder.txtDownload, mangaHolder.txtPercent, mangaHolder.txtStorage, manga.name));

            // The running or pending icon needs both the isDownloading flag and a task that
            // AppHelper still holds. A flag left set with no task falls through to the idle icon.
            if (manga.isDownloading && !AppHelper.getInstance().isTaskAbsent(manga.name)) {
                if (AppHelper.getInstance().isTaskPending(manga.name)) {
                    mangaHolder.btnDownload.setTag(Integer.valueOf(2));
                    mangaHolder.btnDownload.setImageResource(R.drawable.pending_icon);
                } else {
                    mangaHolder.btnDownload.setTag(Integer.valueOf(1));
                    mangaHolder.btnDownload.setImageResource(R.drawable.download_progress_icon);
                }
            } else {
                mangaHolder.btnDownload.setTag(Integer.valueOf(0));
                mangaHolder.btnDownload.setImageResource(R.drawable.ic_download);
            }
        }

        if (manga.isNew) {
            mangaHolder.imgNew.setVisibility(View.VISIBLE);
        } else
            mangaHolder.imgNew.setVisibility(View.INVISIBLE);

        // The theme colors are resolved on each bind and captured as finals, so every listener
        // below paints with the same pair.
        Resources.Theme theme = context.getTheme();
        TypedValue backgroundValue = new TypedValue();
        TypedValue selectedBackgroundValue = new TypedValue();

        theme.resolveAttribute(R.attr.backgroundColor, backgroundValue, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, selectedBackgroundValue, true);

        final int backgroundColor = backgroundValue.data;
        final int selectedBackgroundColor = selectedBackgroundValue.data;

        if(!editMode){
            if (k == selected_position) {
                mangaHolder.contentLayout.setBackgroundColor(selectedBackgroundColor);
            } else {
                mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        } else {
            // The checkbox toggles itself before onClick runs, so isChecked already gives the new
            // state. Its parent view is repainted to match.
            mangaHolder.cbxManga.setOnClickListener(v -> {
                if(k >= mangaList.size())
                    return;
                MangaInfo m = mangaList.get(k);
                if (((CheckBox)v).isChecked()) {
                    editList.add(m.name);
                    ((View)v.getParent()).setBackgroundColor(selectedBackgroundColor);
                } else {
                    editList.remove(m.name);
                    ((View)v.getParent()).setBackgroundColor(backgroundColor);
                }
            });
            // The background follows the checkbox state that was just restored from editList.
            if (mangaHolder.cbxManga.isChecked())
                mangaHolder.contentLayout.setBackgroundColor(selectedBackgroundColor);
            else
                mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
        }

        btnNew.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            // A row's old listener can outlive a deletion that shrank the list, so the position is
            // checked again before use.
            if(k >= mangaList.size())
                return;
            // The merged info gets isNew and every chapter's isRead set together, matching the
            // allRead test used when binding.
            MangaInfo m = AppHelper.getInstance().mergeMangaInfo(mangaList.get(i));
            ImageButton imgButton = (ImageButton) v;
            if (((int) imgButton.getTag()) == 0) {
                imgButton.setImageResource(R.drawable.manga_read);
                imgButton.setTag(Integer.valueOf(1));
                mangaHolder.imgNew.setVisibility(View.INVISIBLE);
                m.isNew = false;
                for (MangaInfo.ChapterInfo ci : m.chapterList)
                    ci.isRead = true;
                MangaJsonStore.saveManga(m);

                mangaHolder.itemView.setAlpha(0.6f);
            } else {
                imgButton.setImageResource(R.drawable.manga_unread);
                imgButton.setTag(Integer.valueOf(0));
                mangaHolder.imgNew.setVisibility(View.VISIBLE);
                m.isNew = true;
                for (MangaInfo.ChapterInfo ci : m.chapterList)
                    ci.isRead = false;
                MangaJsonStore.saveManga(m);

                mangaHolder.itemView.setAlpha(1f);
            }
        });

        // The row leaves the list and the adapter is notified at once on the UI thread.
        // Cancelling, resetting chapters, emptying the folder and updating prefs run on a new
        // thread against the captured MangaInfo, so they don't depend on the shifted positions.
        btnDel.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            if(k >= mangaList.size())
                return;
            final MangaInfo mangaInfo = mangaList.get(i);
            new Thread(() -> {
                final MangaInfo manga1 = mangaInfo;
                if(manga1 != null){
                    AppHelper.getInstance().cancelTask(manga1.name);
                    manga1.isDownloading = false;
                    for(MangaInfo.ChapterInfo chapter : manga1.chapterList) {
                        chapter.downloadStatus = 0;
                        chapter.downloadNumber = 0;
                        chapter.imageList.clear();
                    }
                    manga1.storage = "";

                    // empty the manga download folder
                    String path = AppHelper.storageRootPath + "/" + manga1.name;
                    // Each run of characters outside the class is dropped: word characters, the
                    // two listed letter ranges, digits, underscore, slash, dot and hyphen.
                    path = path.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                    File mangaFile = new File(path);
                    // If the filtered name is empty, the path would be the storage root itself, so
                    // no cleaning is attempted.
                    if (!manga1.name.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "").isEmpty()) try {
                        // cleanDirectory throws when the folder is missing. The catch lets the
                        // prefs and store updates below still run.
                        // Only a folder inside the storage root is emptied, so a name with ".." leads nowhere else.
                        if (mangaFile.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath).getCanonicalPath() + File.separator))
                            FileUtils.cleanDirectory(mangaFile);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // The name is dropped from the "DOWNLOAD" string list in prefs, setKeepMenu is
                    // set to true, and the reset MangaInfo is saved.
                    ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    list.remove(manga1.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", list);
                    AppHelper.getInstance().setKeepMenu(context, true);
                    MangaJsonStore.saveManga(manga1);
                }
            }).start();
            // After removal every later row shifts up by one. notifyDataSetChanged rebinds all
            // rows so each listener captures its new index.
            mangaList.remove(i);
            notifyDataSetChanged();
        });

        mangaHolder.btnDownload.setOnClickListener(v -> {
            YoYo.with(Techniques.Tada).duration(500).playOn(v);
            ImageButton imgButton = (ImageButton) v;
            if(k >= mangaList.size())
                return;
            // The handler works on the stored copy loaded by name. If nothing is stored, it
            // returns and leaves the button unchanged.
            final MangaInfo m = MangaJsonStore.loadManga(mangaList.get(i).name);
            if (m == null)
                return;
            // equals(0) autoboxes 0 to an Integer, so only an Integer tag of 0 matches and 1 or 2
            // fall to cancelling.
            if (imgButton.getTag().equals(0)) {
                m.isDownloading = true;
                mangaList.get(i).isDownloading = true;
                MangaJsonStore.saveManga(m);
                // Once startTask returns, isTaskPending picks the icon: tag 2 if the task is
                // queued, tag 1 if it runs.
                AppHelper.getInstance().startTask(m.name, new SpanishDownloadTask(m.name));
                if (AppHelper.getInstance().isTaskPending(m.name)) {
                    imgButton.setTag(Integer.valueOf(2));
                    imgButton.setImageResource(R.drawable.pending_icon);
                } else {
                    imgButton.setTag(Integer.valueOf(1));
                    imgButton.setImageResource(R.drawable.download_progress_icon);
                }
            } else {
                // Any nonzero tag cancels. startPendingTask runs after the cancel, then the stored
                // copy is saved as not downloading and the button returns to tag 0.
                AppHelper.getInstance().cancelTask(m.name);
                AppHelper.getInstance().startPendingTask();
                m.isDownloading = false;
                MangaJsonStore.saveManga(m);
                imgButton.setTag(Integer.valueOf(0));
                imgButton.setImageResource(R.drawable.ic_download);
            }
        });

        mangaHolder.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(v);
            if(k >= mangaList.size())
                return;
            MangaInfo m = mangaList.get(i);
            // Outside edit mode, the tapped manga is handed to the Detail screen through the
            // static AppHelper.currentManga before the activity starts.
            if (!editMode) {
                setSelectedPos(k);
                mangaHolder.contentLayout.setBackgroundColor(selectedBackgroundColor);

                AppHelper.currentManga = m;
                Intent mIntent = new Intent(context, Detail.class);
                startActivityLogged(context, mIntent);
            } else {
                // setChecked doesn't fire the checkbox's click listener, so editList and the
                // background are updated here as well.
                mangaHolder.cbxManga.setChecked(!mangaHolder.cbxManga.isChecked());
                if (mangaHolder.cbxManga.isChecked()) {
                    editList.add(m.name);
                    mangaHolder.contentLayout.setBackgroundColor(selectedBackgroundColor);
                } else {
                    editList.remove(m.name);
                    mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
                }

            }

        });

        // On television devices, focus rather than touch marks the current row, so the highlight
        // follows focus changes.
        if (AppHelper.isTelevision()) {
            mangaHolder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(selectedBackgroundColor);
                } else {
                    v.setBackgroundColor(backgroundColor);
                }
            });
        }

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // For example, 5 manga give 6 while isLoading is true and 5 once it is false.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    public void setSelectedPos(int position) {
        selected_position = position;
    }

    /**
     * Loads or refreshes one manga's details on an executor thread, then rebinds that manga's row
     * on the UI thread.
     */
    private class MangaInfoLoader implements Runnable {

        /**
         * The queued runnable holds the adapter only weakly, so a pending load doesn't keep it
         * reachable.
         */
        private WeakReference<DownloadAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public MangaInfoLoader(DownloadAdap adapter, MangaInfo manga, int iPosition) {
            this.adapterRef = new WeakReference<DownloadAdap>(adapter);
            this.manga = manga;
            this.position = iPosition;
        }

        @Override
        public void run() {
            try {
                // The stored copy is preferred, with the list entry as the fallback. The null
                // check below therefore passes whenever the list entry is non-null.
                MangaInfo minfo = MangaJsonStore.loadManga(manga.name);
                if (minfo == null)
                    minfo = manga;
                if (minfo != null && !minfo.link.isEmpty()) {
                    // fetch the details when image link or description is missing
                    if (AppHelper.isBlank(minfo.imgLink) || AppHelper.isBlank(minfo.desc)) {
                        // updateMangaInfo fills minfo from its link. The copy into manga below
                        // then updates the object held in mangaList.
                        MangaSpanishSource.getInstance().updateMangaInfo(manga.name, minfo, minfo.link);
                    }
                    AppHelper.getInstance().copyMangaFields(manga, minfo);

                    // The update date is stored under "DATE-" plus the name in the
                    // "MangaSpanishInfo" preferences of the current activity.
                    AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE)
                            .edit().putString("DATE-" + manga.name, manga.updateDate).apply();
                    boolean bShouldDownload = false;
                    // Any chapter with status 0 whose folder exists in storage is marked 1, and
                    // the manga is flagged as downloading. bShouldDownload is set only on the
                    // first such chapter and only if the manga wasn't downloading before. For
                    // example, two found chapters on an idle manga give one save and one
                    // startTask.
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        if (chapter.downloadStatus == 0) {
                            if (AppHelper.fileExistsInStorage(manga.name + "/" + chapter.name, AppHelper.storageRootPath)) {
                                chapter.downloadStatus = 1;
                                if (!manga.isDownloading)
                                    bShouldDownload = true;
                                manga.isDownloading = true;
                            }
                        }
                    }

                    if (bShouldDownload) {
                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name, new SpanishDownloadTask(manga.name));
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            WeakReference<DownloadAdap> ref = adapterRef;
            if (ref != null) {
                DownloadAdap adap = ref.get();
                if (adap != null) {
                    // notifyItemRangeChanged must run on the UI thread. The callback goes through
                    // the current activity and is skipped if the adapter has been collected.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                        refreshItem(adap);
                    });
                }
            }
        }

        private void refreshItem(DownloadAdap adap) {
            // Refreshes only the row currently holding this manga, if it is still listed.
            int pos = adap.mangaList.indexOf(manga);
            // indexOf returns -1 when the manga was deleted while loading, and then nothing is
            // refreshed.
            if (pos >= 0)
                adap.notifyItemRangeChanged(pos, 1);
        }
    }
}
