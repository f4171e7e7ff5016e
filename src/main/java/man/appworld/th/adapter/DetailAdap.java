/*
 * Binds a manga's chapters into swipeable rows for the Detail screen. While isLoading is set, a
 * loading row sits at position 0. Each row shows a trimmed chapter title, a date or description,
 * download progress and a read bar sized by fRead. Swiping reveals a read toggle and a delete
 * button: the toggle saves the new read state through MangaJsonStore. Delete clears the chapter's
 * download state and files, drops the manga from DOWNLOAD when nothing downloaded remains, saves,
 * and refreshes Detail. Tapping a row moves the manga to the front of RECENT, saves it, sets
 * currentManga and opens Chapter at that index.
 */
package man.appworld.th.adapter;

import static man.appworld.AppHelper.currentManga;
import static man.appworld.AppHelper.getInstance;
import static man.appworld.AppHelper.isTelevision;
import static man.appworld.AppHelper.storageRootPath;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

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
import java.util.ArrayList;

import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;
import man.appworld.th.activity.Chapter;
import man.appworld.th.activity.Detail;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {

    /**
     * While true, every chapter row sits one position lower. getItemCount, getItemViewType,
     * binding and the notify call in the read toggle all account for this shift.
     */
    public boolean isLoading = true;
    private Context context;
    private MangaInfo manga;
    private int selected_position;

    public DetailAdap(Context context, MangaInfo manga, int position) {
        this.context = context;
        this.manga = manga;
        this.selected_position = position;
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {
        // Turns an adapter position into a chapter index: with the loading row, position 3 maps to
        // chapter 2. The loading row itself (0 becomes -1) and out-of-range positions bind
        // nothing.
        if(isLoading) position -= 1;
        if(position >= manga.chapterList.size()) return;
        if(position < 0) return;

        final MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
        if(chapter == null) return;

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);

        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));
        final ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnClear);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);

        // Holders are recycled, so earlier swipe listeners are removed before a new one is added.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnClear));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        if(chapter.isRead){
            btnRead.setImageResource(R.drawable.manga_read);
            btnRead.setTag(1);
        } else{
            btnRead.setImageResource(R.drawable.manga_unread);
            btnRead.setTag(0);
        }

        // A read chapter with no recorded progress shows a full bar, and progress above 1 is
        // capped at 1.
        if(chapter.fRead == 0f && chapter.isRead || chapter.fRead > 1f) chapter.fRead = 1f;
        // Posted so readOffView has been measured first. For example, a height of 200 with fRead
        // 0.25 gives a 50 px bar.
        holder.readView.post(() -> {
            int val = (int) (holder.readOffView.getMeasuredHeight() * chapter.fRead);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            params.height = val;
            holder.readView.setLayoutParams(params);
        });

        String strName = chapter.name.replace(manga.name,"").trim();
        strName = strName.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        // Unlike the chapter picker, a fixed length of 5 decides when the chapter string is
        // prefixed.
        if(strName.length() <= 5) strName = context.getString(R.string.chapter) + " " + strName;
        holder.txtChapterName.setText(strName);

        // updateDate wins over desc. With neither set, the detail line is hidden.
        if(chapter.updateDate != null && !chapter.updateDate.isEmpty()){
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.updateDate);
        } else if(chapter.desc != null && !chapter.desc.isEmpty()){
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.desc);
        } else{
            holder.txtChapterDetail.setVisibility(View.GONE);
        }

        // Shows progress as downloaded count over image count, such as "12/30". The text is dark
        // blue when downloadStatus is 2 and gray otherwise.
        if(chapter.downloadNumber > 0){
            if(chapter.downloadStatus == 2)
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            else holder.txtDownload.setTextColor(Color.GRAY);
            holder.txtDownload.setText(chapter.downloadNumber + "/" + chapter.imageList.size());
        } else{
            holder.txtDownload.setText("");
        }

        if(chapter.isRead){
            holder.txtChapterName.setTypeface(null, Typeface.NORMAL);
            holder.txtChapterDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);
            holder.txtChapterName.setAlpha(0.5f);
            holder.txtChapterDetail.setAlpha(0.5f);
            holder.txtDownload.setAlpha(0.5f);
        } else{
            holder.txtChapterName.setTypeface(null, Typeface.BOLD);
            holder.txtChapterDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);
            holder.txtChapterName.setAlpha(1f);
            holder.txtChapterDetail.setAlpha(1f);
            holder.txtDownload.setAlpha(1f);
        }

        // The normal and selected background colours come from the current theme's attributes.
        Resources.Theme theme = context.getTheme();
        TypedValue background = new TypedValue();
        TypedValue selectedBackground = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, background, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, selectedBackground, true);
        int backgroundColor = background.data;
        int selectColor = selectedBackground.data;

        if (position == selected_position)
            holder.contentLayout.setBackgroundColor(selectColor);
        else
            holder.contentLayout.setBackgroundColor(backgroundColor);

        // iPos is the chapter index after the loading-row shift, and the listeners below capture
        // it.
        final int iPos = position;

        // The button tag records the icon shown, 0 for unread and 1 for read. Marking read sets
        // the flag on this adapter's manga and calls updateManga. Marking unread clears it on the
        // object returned by mergeMangaInfo and saves that object.
        btnRead.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            ImageButton imgBtn = (ImageButton) view;
            if((int)imgBtn.getTag() == 0){
                imgBtn.setImageResource(R.drawable.manga_read);
                imgBtn.setTag(1);
                manga.chapterList.get(iPos).isRead = true;
                MangaJsonStore.updateManga(manga);
            } else{
                imgBtn.setImageResource(R.drawable.manga_unread);
                imgBtn.setTag(0);
                MangaInfo mangaInfo = getInstance().mergeMangaInfo(manga);
                mangaInfo.chapterList.get(iPos).isRead = false;
                MangaJsonStore.saveManga(mangaInfo);
            }
            // Adds 1 back when the loading row is present, turning the chapter index into an
            // adapter position.
            notifyItemRangeChanged(iPos + (isLoading ? 1 : 0), 1);
        });
        
        btnDelete.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            try {
                // The stored copy of the manga is edited when one exists. Otherwise the in-memory
                // manga is used.
                MangaInfo newManga = MangaJsonStore.loadManga(manga.name);
                if (newManga == null) newManga = manga;
                MangaInfo.ChapterInfo newChapter = newManga.chapterList.get(iPos);
                newChapter.downloadStatus = 0;
                newChapter.downloadNumber = 0;
                newChapter.imageList.clear();
                String strPath = storageRootPath + "/" + newManga.name + "/" + newChapter.name;
                // Every run of characters other than ASCII word characters, the Cyrillic ranges
                // shown, "/", "." and "-" is removed. For example, "My Manga!" becomes "MyManga".
                // The manga directory and root path go through the same filter, so all three paths
                // match.
                strPath = strPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                String strRootPath = storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                String strMangaPath = (storageRootPath + "/" + newManga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File chapterDir = new File(strPath);
                File mangaDir = new File(strMangaPath);
                try {
                    // Cleaning happens only if the manga directory is under the root and the
                    // chapter directory is under the manga directory. cleanDirectory empties the
                    // folder but keeps it.
                    if (isInsideDir(new File(strRootPath + "/"), mangaDir) && isInsideDir(mangaDir, chapterDir))
                        FileUtils.cleanDirectory(chapterDir);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // Once no chapter has downloadStatus > 0, the manga's task is cancelled and its
                // name is removed from the DOWNLOAD list.
                boolean isNoDownload = true;
                for (MangaInfo.ChapterInfo chapterInfo : newManga.chapterList) {
                    if (chapterInfo.downloadStatus > 0) {
                        isNoDownload = false;
                        break;
                    }
                }
                if (isNoDownload) {
                    getInstance().cancelTask(newManga.name);
                    ArrayList<String> downList = getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    downList.remove(newManga.name);
                    getInstance().getPrefs(context).putStringList("DOWNLOAD", downList);
                }

                MangaJsonStore.saveManga(newManga);

                ((Detail) context).refreshData(); //everything is done, now refresh and show the layout of the manga's detail
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        });

        // Rows open a chapter only when this adapter is hosted by Detail.
        if(context instanceof Detail) {
            holder.contentLayout.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                setSelectedPos(iPos);
                view.setBackgroundColor(selectColor);
                // Removing the name first and then inserting it at index 0 keeps it once, at the
                // head of RECENT.
                ArrayList<String> listRecent = getInstance().getPrefs(context).getStringList("RECENT");
                listRecent.remove(manga.name);
                listRecent.add(0, manga.name);
                getInstance().getPrefs(context).putStringList("RECENT", listRecent);

                MangaJsonStore.saveManga(manga);
                // currentManga is set and the manga saved before Chapter starts. The chapter index
                // and manga name go in as extras.
                currentManga = manga;

                Intent intent = new Intent(context, Chapter.class);
                intent.putExtra("iPosChapter", iPos);
                intent.putExtra("MangaName", manga.name);
                startContextActivity(context, intent);
            });
        }

        if(isTelevision())
            holder.contentLayout.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus)
                    view.setBackgroundColor(selectColor);
                else
                    view.setBackgroundColor(iPos == selected_position ? selectColor : backgroundColor);
            });
    }

    @NonNull
    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 0 is the loading row, which gets a holder with a null context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chapter_detail, parent, false);
            return new ChapterHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false);
            return new ChapterHolder(null, view);
        }
    }

    /**
     * Canonical paths resolve ".." and links before the prefix check.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator stops "/root/ab" from counting as inside "/root/a".
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    public static void startContextActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // The loading row adds one item while isLoading is set.
        return manga.chapterList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoading && position == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Only stores the index. Rows are not redrawn until the caller refreshes them.
     */
    public void setSelectedPos(int position) {
        selected_position = position;
    }

}
