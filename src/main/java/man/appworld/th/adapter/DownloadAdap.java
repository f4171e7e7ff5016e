/*
 * Shows the downloaded manga list in a RecyclerView, binding each row's title, cover, progress and
 * button state, and appending one footer row while isLoading is true. Rows whose manga has no link
 * yet queue a MangaInfoLoader on a background executor; the loader fills in the info and posts a
 * refresh of that row on the UI thread. Row buttons mark chapters read or unread, start or stop
 * download tasks through AppHelper, and delete a manga's files and saved state. editList and
 * loadList are shared between binding, the click handlers and cleanData, and are keyed by manga
 * name.
 */
package man.appworld.th.adapter;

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
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.th.activity.Detail;

import app.core.ThaiDownloadTask;
import app.core.ImageLoadTask;
import app.core.MangaJsonStore;
import app.core.MangaThaiSite;

import org.apache.commons.io.FileUtils;

public class DownloadAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is kept as is, not copied, so deleting a row here also removes it from the
     * caller's list.
     */
    private List<MangaInfo> mangaList;
    /**
     * When true, each row shows a checkbox and row clicks toggle selection instead of opening the
     * detail screen.
     */
    public boolean editMode = false;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Index of the highlighted row outside edit mode; set by the constructor and by setSelectedPos
     * when a row is opened.
     */
    private int selected_position;
    /**
     * editList holds the names of rows checked in edit mode; loadList holds the names whose info
     * load has already been queued, so rebinding a row does not queue another load.
     */
    public List<String> editList, loadList;
    /**
     * While true, getItemCount adds one footer row after the last manga.
     */
    public boolean isLoading=true;
    /**
     * Self reference handed to MangaInfoLoader, which keeps it only weakly.
     */
    private DownloadAdap adapter;

    public DownloadAdap(Context ctx, ArrayList<MangaInfo> newslist,int selected_position) {
        adapter=this;
        this.context = ctx;
        this.mangaList = newslist;
        inflater = LayoutInflater.from(ctx);
        this.selected_position = selected_position;
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    /**
     * Clearing loadList lets the next bind of a row without a link queue its info load again.
     */
    public void cleanData(){
        editList.clear();
        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, @SuppressLint("RecyclerView") final int position) {
        MangaHolder holder = (MangaHolder) vh;
        // The footer row has position == mangaList.size(), so binding stops here and leaves that
        // view as inflated.
        if (position >= mangaList.size()) {
            return;
        }
        holder.iPosition = position;
        final MangaInfo manga = mangaList.get(position);
        if (manga == null) {
            return;
        }
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));

        final ImageButton btnDel = holder.swipeLayout.findViewById(R.id.btnClear);
        final ImageButton btnCheck = holder.swipeLayout.findViewById(R.id.btnRead);

        // Holders are reused, so the old listener is removed first; otherwise each bind would add
        // one more and the animation would play several times.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnClear));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // A manga counts as read only when every chapter is read and it has at least one chapter.
        // With an empty chapter list the loop leaves isRead true, but the size check still shows
        // the plain check icon.
        boolean isRead=true;
        for (MangaInfo.ChapterInfo ci:manga.chapterList){
            if (!ci.isRead){
                isRead=false;
            }
        }
        if (isRead && manga.chapterList.size()>0) {
            btnCheck.setImageResource(R.drawable.ic_undo_check);
            // The tag records the current state (1 means all read, 0 not) and is what the click
            // handler below toggles on.
            btnCheck.setTag(1);
            holder.itemView.setAlpha(0.6f);
        } else {
            btnCheck.setImageResource(R.drawable.ic_check);
            btnCheck.setTag(0);
            holder.itemView.setAlpha(1.0f);
        }

        if (editMode) {
            holder.cbxManga.setVisibility(View.VISIBLE);
            holder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            holder.cbxManga.setVisibility(View.GONE);
        }

        // Only the "&amp;" entity is decoded for display. The stored name keeps it.
        holder.txtManga.setText(manga.name.replaceAll("&amp;","&"));

        if(manga.updateDate==null || manga.updateDate.isEmpty()) {
            holder.txtUpdate.setVisibility(View.INVISIBLE);
        }else{
            holder.txtUpdate.setVisibility(View.VISIBLE);
            holder.txtUpdate.setText(manga.updateDate);
        }

        // With no link and no queued load, the row is blanked and a loader is queued once for this
        // name. The download button starts in its idle state with tag 0.
        if(manga.link.isEmpty() && !loadList.contains(manga.name)) {
            holder.imgManga.setImageDrawable(null);
            holder.txtChapters.setText("");
            holder.txtViews.setText("");
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(adapter,mangaList.get(position), position));
            loadList.add(manga.name);
            holder.btnDownload.setTag(0);
            holder.btnDownload.setImageResource(R.drawable.ic_download);
        }else{
            holder.txtChapters.setText(context.getString(R.string.txt_chapters) + ": " + manga.chapterList.size());
            holder.txtViews.setText(manga.views);
            String filename=manga.name+".jpg";
            // The cover is read from the current download path as "<name>.jpg"; if it is not
            // there, ImageLoadTask is queued with the same file name and path.
            Bitmap bitmap=AppHelper.getInstance().loadScaledBitmap(filename, AppHelper.currentDownloadPath);
            if(bitmap!=null){
                holder.imgManga.setImageBitmap(bitmap);
            }else{
                holder.imgManga.setImageDrawable(null);
                AppHelper.normalExecutor.execute(new ImageLoadTask(holder.imgManga,manga.link,manga.imgLink,filename, AppHelper.currentDownloadPath));
            }
            AppHelper.normalExecutor.execute(new AppHelper.ProgressTextUpdater(holder.txtDownload, holder.txtPercent, holder.txtStorage, manga.name));
            // Download button tags: 0 idle (no task or not flagged as downloading), 2 task waiting
            // in the queue, 1 task running. The click handler reads these tags to choose between
            // start and cancel.
            if (!manga.isDownloading || AppHelper.getInstance().isTaskAbsent(manga.name)) {
                holder.btnDownload.setTag(0);
                holder.btnDownload.setImageResource(R.drawable.ic_download);
            }else{
                if(AppHelper.getInstance().isTaskPending(manga.name)) {
                    holder.btnDownload.setTag(2);
                    holder.btnDownload.setImageResource(R.drawable.ic_waiting);
                }else {
                    holder.btnDownload.setTag(1);
                    holder.btnDownload.setImageResource(R.drawable.ic_download_stop);
                }
            }
        }

        if (manga.isNew){
            holder.imgNew.setVisibility(View.VISIBLE);
        }else{
            holder.imgNew.setVisibility(View.INVISIBLE);
        }

        // Colors come from theme attributes, so they follow the current theme. Both are resolved
        // on every bind because the listeners below capture them.
        Resources.Theme theme = context.getTheme();
        TypedValue typedValueBackground = new TypedValue();
        TypedValue typedValuePrimary = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, typedValueBackground, true);
        theme.resolveAttribute(R.attr.itemBackgroundColor, typedValuePrimary, true);
        int backgroundColor = typedValueBackground.data;
        int primaryColor = typedValuePrimary.data;

        if(!editMode) {
            if (position == selected_position) {
                holder.contentLayout.setBackgroundColor(primaryColor);
            } else {
                holder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }else{
            // The listener reads mangaList at the bound position when clicked and sets the color
            // on the checkbox's parent view.
            holder.cbxManga.setOnClickListener(v->{
                if (position >= mangaList.size()) {
                    return;
                }
                final MangaInfo clickedManga = mangaList.get(position);
                CheckBox cb=(CheckBox)v;
                if(cb.isChecked()) {
                    editList.add(clickedManga.name);
                    ((View)v.getParent()).setBackgroundColor(primaryColor);
                }else{
                    editList.remove(clickedManga.name);
                    ((View)v.getParent()).setBackgroundColor(backgroundColor);
                }
            });
            // Restores the highlight of a recycled row from the checked state set earlier in this
            // bind.
            if(holder.cbxManga.isChecked()){
                holder.contentLayout.setBackgroundColor(primaryColor);
            }else{
                holder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }

        btnCheck.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            if(position>= mangaList.size()){
                return;
            }
            // Reads the tag to decide the direction. The merged copy gets every chapter marked
            // read and isNew cleared (or the reverse), then it is saved.
            MangaInfo mergedManga = AppHelper.getInstance().mergeMangaInfo(mangaList.get(position));
            ImageButton btn = (ImageButton) v;
            if ((int) btn.getTag() == 0) {
                btn.setImageResource(R.drawable.ic_undo_check);
                btn.setTag(1);
                holder.imgNew.setVisibility(View.INVISIBLE);
                mergedManga.isNew=false;
                for(MangaInfo.ChapterInfo ci:mergedManga.chapterList){
                    ci.isRead=true;
                }
                MangaJsonStore.saveManga(mergedManga);
                holder.itemView.setAlpha(0.6f);
            } else {
                btn.setImageResource(R.drawable.ic_check);
                btn.setTag(0);
                holder.imgNew.setVisibility(View.VISIBLE);
                mergedManga.isNew=true;
                for(MangaInfo.ChapterInfo ci:mergedManga.chapterList){
                    ci.isRead=false;
                }
                MangaJsonStore.saveManga(mergedManga);
                holder.itemView.setAlpha(1.0f);
            }
        });
        btnDel.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            if(position>= mangaList.size()){
                return;
            }
            // The manga is captured before the row is removed below, so the background thread
            // still works on the right object after the list changes.
            final MangaInfo deletedManga = mangaList.get(position);
            // File and preference work runs off the UI thread. The UI list update below runs at
            // once and does not wait for it.
            new Thread(() -> {
                if (deletedManga != null) {
                    AppHelper.getInstance().cancelTask(deletedManga.name);
                    deletedManga.isDownloading = false;
                    for(MangaInfo.ChapterInfo ci:deletedManga.chapterList){
                        // Every chapter is reset to not downloaded, with a zero count and no image
                        // list, so a later download starts from nothing.
                        ci.downloadStatus=0;
                        ci.downloadNumber=0;
                        ci.imageList.clear();
                    }
                    deletedManga.storage="";
                    // Strip characters that are not allowed in the manga folder path
                    String folderPath = (AppHelper.storageRootPath + "/" + deletedManga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    // cleanDirectory throws if the folder does not exist. The error is logged and
                    // the rest of the reset still runs. A name stripped to nothing (or to only / and
                    // .) would point at the storage root or above it, so no folder is cleaned; nor is one
                    // a "../" leads outside the root.
                    File folder = new File(folderPath);
                    // The name is stripped again without / and . characters; if nothing remains,
                    // the folder would resolve to the storage root itself, so cleaning is skipped.
                    if (!deletedManga.name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                        if (folder.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                            FileUtils.cleanDirectory(folder);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Read, remove, write on the DOWNLOAD list is locked on the class, so two
                    // deletes running at once cannot each write back a list that still holds the
                    // other's name.
                    synchronized (DownloadAdap.class) {
                        ArrayList<String> arrDownload = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        arrDownload.remove(deletedManga.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", arrDownload);
                    }
                    AppHelper.getInstance().setKeepMenu(context, true);
                    MangaJsonStore.saveManga(deletedManga);
                }
            }).start();
            // The row goes away right after the thread starts; notifyDataSetChanged rebinds every
            // row, so later rows pick up their new positions.
            mangaList.remove(position);
            notifyDataSetChanged();
        });
        holder.btnDownload.setOnClickListener(v -> {
            YoYo.with(Techniques.Tada).duration(500).playOn(v);
            ImageButton btn = (ImageButton) v;
            if (position >= mangaList.size()) {
                return;
            }
            // The download state is changed on the stored copy, not on the list object, and
            // nothing happens if no stored copy exists.
            MangaInfo storedManga = MangaJsonStore.loadManga(mangaList.get(position).name);
            if (storedManga == null) {
                return;
            }
            if (btn.getTag().equals(0)) {
                // Both the stored copy and the listed object are flagged before the task starts,
                // so a rebind shows the right icon. The copy is saved first so the task finds
                // isDownloading set.
                storedManga.isDownloading=true;
                mangaList.get(position).isDownloading=true;
                MangaJsonStore.saveManga(storedManga);
                AppHelper.getInstance().startTask(storedManga.name,new ThaiDownloadTask(storedManga.name));
                // startTask may queue the task instead of running it; the icon shows which one
                // happened.
                if(AppHelper.getInstance().isTaskPending(storedManga.name)) {
                    btn.setTag(2);
                    btn.setImageResource(R.drawable.ic_waiting);
                }else{
                    btn.setTag(1);
                    btn.setImageResource(R.drawable.ic_download_stop);
                }
            } else {
                // After the cancel, startPendingTask is called so a queued task can take the freed
                // slot.
                AppHelper.getInstance().cancelTask(storedManga.name);
                AppHelper.getInstance().startPendingTask();
                storedManga.isDownloading=false;
                MangaJsonStore.saveManga(storedManga);
                btn.setTag(0);
                btn.setImageResource(R.drawable.ic_download);
            }
        });

        holder.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(v);
            if (position >= mangaList.size()) {
                return;
            }
            final MangaInfo clickedManga = mangaList.get(position);
            if(!editMode) {
                setSelectedPos(position);
                holder.contentLayout.setBackgroundColor(primaryColor);
                // The detail screen gets its manga from the shared AppHelper.currentManga, so it
                // is set before the activity starts.
                AppHelper.currentManga = clickedManga;
                Intent i;
                i = new Intent(context, Detail.class);
                safedkStartActivity(context, i);
            }else{
                // In edit mode a click on the row toggles the checkbox in code, and editList and
                // the highlight follow the new state.
                holder.cbxManga.setChecked(!holder.cbxManga.isChecked());
                if(holder.cbxManga.isChecked()) {
                    editList.add(clickedManga.name);
                    holder.contentLayout.setBackgroundColor(primaryColor);
                }else{
                    editList.remove(clickedManga.name);
                    holder.contentLayout.setBackgroundColor(backgroundColor);
                }
            }
        });

        // On a television, focus moves by remote instead of touch, so the focused row gets the
        // highlight color.
        if(AppHelper.isTelevision()){
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus) {
                    v.setBackgroundColor(primaryColor);
                }else{
                    v.setBackgroundColor(backgroundColor);
                }
            });
        }
    }

    /**
     * Logs a fixed message, then starts the activity from the given context; a null intent does
     * nothing after the log.
     */
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Runs on a background executor. It refreshes one manga's info and download state, then asks
     * the adapter to redraw that row if the adapter is still around.
     */
    private class MangaInfoLoader implements Runnable {
        private MangaInfo manga;
        private int position;
        /**
         * Held weakly so a queued or running loader does not keep the adapter alive.
         */
        private WeakReference<DownloadAdap> adapterRef;

        public MangaInfoLoader(DownloadAdap adapter, MangaInfo manga, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // Falls back to the listed object when nothing is stored.
                MangaInfo savedManga = MangaJsonStore.loadManga(manga.name);
                if (savedManga == null) {
                    savedManga = manga;
                }
                if (savedManga != null && !savedManga.link.isEmpty()) {
                    // Do a full fetch if fields are missing
                    if (AppHelper.isBlank(savedManga.imgLink) || AppHelper.isBlank(savedManga.desc)) {
                        MangaThaiSite.getInstance().updateMangaInfo(manga.name, savedManga, savedManga.link);
                    }
                    // The listed object is passed with the stored copy, and the steps below read
                    // only the listed object.
                    AppHelper.getInstance().copyMangaFields(manga, savedManga);
                    SharedPreferences prefs = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stores the update date under "DATE-" plus the name in the "MangaThaiInfo"
                    // preferences of the current activity.
                    editor.putString("DATE-" + manga.name, manga.updateDate);
                    editor.apply();
                    boolean bChanged=false;
                    // Chapters marked not downloaded whose folder already exists under the storage
                    // root are marked downloaded. Example: chapters A and B both at status 0, only
                    // A's folder exists, and the manga is not downloading: A becomes 1,
                    // isDownloading becomes true, bChanged is set, and the manga is saved and a
                    // task started. If the manga was already downloading, statuses change but
                    // nothing is saved or started.
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        if (chapter.downloadStatus == 0) {
                            if (AppHelper.fileExistsInStorage(manga.name+"/"+chapter.name,AppHelper.storageRootPath)) {
                                chapter.downloadStatus = 1;
                                if(!manga.isDownloading) {
                                    bChanged=true;
                                }
                                manga.isDownloading=true;
                            }
                        }
                    }
                    if(bChanged) {
                        MangaJsonStore.saveManga(manga);
                        AppHelper.getInstance().startTask(manga.name,new ThaiDownloadTask(manga.name));
                    }
                }
            } catch (Throwable e) {
                // Any failure is only logged; the row refresh below still runs.
                e.printStackTrace();
            }

            if (adapterRef != null) {
                DownloadAdap adapter = adapterRef.get();
                if (adapter != null) {
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(adapter));
                }
            }
        }

        /**
         * Positions shift after deletes, so the row is found again by the manga object instead of
         * by the index captured when the loader was made.
         */
        private void refreshItem(DownloadAdap adapter) {
            // Refreshes the row that now holds this manga, if it is still listed.
            int pos = adapter.mangaList.indexOf(manga);
            if (pos >= 0)
                adapter.notifyItemRangeChanged(pos, 1);
        }
    }

    @Override
    public int getItemViewType(int position) { return (position >= mangaList.size()) ? 0 : 1; }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item, parent, false);
            return new MangaHolder(context,itemView);
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_load_item, parent, false);
        // The footer uses the loading layout and a holder built without a context.
        return new MangaHolder(null,itemView);
    }

    @Override
    public int getItemCount() { return mangaList.size() + (isLoading ? 1 : 0); }

    @Override
    public long getItemId(int position) { return 0L; }

    public void setSelectedPos(int position) { this.selected_position = position; }
}
