/*
 * Shows a manga's chapters on the detail screen, with an optional loading row at adapter position
 * 0 while isLoading is true. Each chapter row shows a trimmed name, the update date or
 * description, a downloaded/total image count, and a bar whose height shows reading progress.
 * Swiping a row reveals a read/unread toggle and a clear button; both write the manga back through
 * MangaJsonStore. Clearing also empties the chapter's folder and may cancel the manga's task and
 * drop it from the "DOWNLOAD" prefs list. Tapping a row, only inside Detail, records the manga in
 * "RECENT", sets AppHelper.currentManga and opens the Chapter activity.
 */
package man.appworld.id.adapter;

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

import java.io.File;
import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.id.activity.Chapter;
import man.appworld.id.activity.Detail;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {

    private MangaInfo manga;
    private int selected_position; // Here we keep the selected position of the item
    private Context context;
    /**
     * While true every adapter position is one past its chapter index; whoever changes it must
     * notify the adapter, since the row count and view types shift.
     */
    public boolean isLoading = true;


    public DetailAdap(Context context, MangaInfo manga, int selected_position) {
        this.context = context;
        this.manga = manga;
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {

        // With the loading row present, adapter position 3 binds chapter index 2, and position 0
        // becomes -1 and returns below.
        if(isLoading)
            position = position - 1;

        if(position >= manga.chapterList.size())
            return;

        if(position < 0)
            return;

        MangaInfo.ChapterInfo ch = manga.chapterList.get(position);
        if (ch == null) {
            return;
        }


        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);

        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));

        final ImageButton btnDelChap = holder.swipeLayout.findViewById(R.id.btnClear);
        final ImageButton btnBookmark = holder.swipeLayout.findViewById(R.id.btnRead);
        // Listeners are cleared before one is added, so a recycled holder does not collect one per
        // bind.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnClear));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // bookmark
        if (ch.isRead) {
            btnBookmark.setImageResource(R.drawable.manga_read);
            btnBookmark.setTag(1);
        } else {
            btnBookmark.setImageResource(R.drawable.manga_unread);
            btnBookmark.setTag(0);
        }

        // fRead scales the bar height and is capped at 1; a read chapter with fRead 0 shows a full
        // bar. The change is written into the chapter object itself.
        if ((ch.fRead == 0 && ch.isRead) || ch.fRead > 1) {
            ch.fRead = 1;
        }

        // Posted so readOffView has been measured. With a measured height of 80 and fRead 0.25,
        // the bar is 20 high.
        holder.readView.post(() -> {
            int MAX_HEIGHT = (int) (holder.readOffView.getMeasuredHeight() * ch.fRead);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            params.height = MAX_HEIGHT;

            holder.readView.setLayoutParams(params);
        });

        String txtName = ch.name.replace( manga.name,"").trim();

        String numbers = txtName.replaceAll(".*"+context.getString(R.string.chapter),context.getString(R.string.chapter)).trim();

        // Uses a fixed limit of 5 characters: "12" becomes the chapter string plus " 12", while
        // "123456" is shown alone.
        if(numbers.length() <= 5){
            txtName = context.getString(R.string.chapter)+" "+numbers;
        }else {
            txtName = numbers;
        }

        holder.txtChapterName.setText(txtName);


        // The update date wins over the description; with neither, the detail line is hidden.
        if (ch.updateDate != null && !ch.updateDate.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(ch.updateDate);
        }
        else if(ch.desc != null && !ch.desc.isEmpty())
        {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(ch.desc);
        }
        else
            holder.txtChapterDetail.setVisibility(View.GONE);

        if (ch.downloadNumber > 0) {

            if (ch.downloadStatus == 2) {

                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));

            } else {
                holder.txtDownload.setTextColor(Color.GRAY);
            }

            // For example, 5 downloaded images out of a 20-entry imageList shows "5/20", blue when
            // downloadStatus is 2 and gray otherwise.
            holder.txtDownload.setText(ch.downloadNumber + "/" + ch.imageList.size());
        }
        else
        {
            holder.txtDownload.setText("");
        }

        if (ch.isRead) {
            holder.txtChapterName.setTypeface(null, Typeface.NORMAL);
            holder.txtChapterDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);

            holder.txtChapterName.setAlpha(0.5f);
            holder.txtChapterDetail.setAlpha(0.5f);
            holder.txtDownload.setAlpha(0.5f);
        } else {
            holder.txtChapterName.setTypeface(null, Typeface.BOLD);
            holder.txtChapterDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);

            holder.txtChapterName.setAlpha(1f);
            holder.txtChapterDetail.setAlpha(1f);
            holder.txtDownload.setAlpha(1f);
        }

        // Both colors are looked up from the theme on each bind and captured by the click and
        // focus listeners below.
        Resources.Theme theme = context.getTheme();

        TypedValue tv = new TypedValue();
        TypedValue selectedColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, tv, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, selectedColor, true);
        int backgroundColor = tv.data;
        int mSelectedColor = selectedColor.data;

        //change colorGray for recyclerView
        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(mSelectedColor);
        } else {
            holder.contentLayout.setBackgroundColor(backgroundColor);
        }

        final int chapterIndex = position;

        btnBookmark.setOnClickListener(view -> {

            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            ImageButton btn = (ImageButton) view;
            int tag = (Integer) btn.getTag();

            // The tag mirrors isRead as set at bind time: 0 means unread, so the click marks the
            // chapter read.
            if (tag == 0) {

                btn.setImageResource(R.drawable.manga_read);
                btn.setTag(1);
                manga.chapterList.get(chapterIndex).isRead = true;

                MangaJsonStore.updateManga(manga);

            } else {

                btn.setImageResource(R.drawable.manga_unread);
                btn.setTag(0);

                // Unmarking clears the flag on the copy returned by mergeMangaInfo and saves that
                // copy with saveManga, unlike marking, which sets the flag on manga and calls
                // updateManga.
                MangaInfo tmp = AppHelper.getInstance().mergeMangaInfo(manga);
                tmp.chapterList.get(chapterIndex).isRead = false;

                MangaJsonStore.saveManga(tmp);

            }

            // Rebinds this one row so the bookmark icon, fonts and bar follow the new state.
            notifyItemRangeChanged(chapterIndex + (isLoading ? 1 : 0), 1);

        });

        btnDelChap.setOnClickListener(view -> {

            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            try
            {
                    // The stored copy is reset when there is one; otherwise the in-memory manga is
                    // changed.
                    MangaInfo tmp = MangaJsonStore.loadManga(manga.name);
                    if (tmp == null)
                        tmp = manga;

                    tmp.chapterList.get(chapterIndex).downloadStatus = 0;
                    tmp.chapterList.get(chapterIndex).downloadNumber = 0;
                    tmp.chapterList.get(chapterIndex).imageList.clear();

                    String chapPath = AppHelper.storageRootPath + "/" + tmp.name + "/" + tmp.chapterList.get(chapterIndex).name;
                    // The same character filter is applied to the root, manga and chapter paths so
                    // the prefix checks below compare strings built alike.
                    chapPath = chapPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+","");
                    String mangaPath = (AppHelper.storageRootPath + "/" + tmp.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+","");
                    String rootPath = AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+","");

                    File chapFolder = new File(chapPath);

                    try
                    {
                        // Only the folder's contents are removed. A failure here is logged so the
                        // reset status is still saved. Only a directory inside the manga's folder
                        // under the storage root is cleaned.
                        String rootDir = new File(rootPath).getCanonicalPath() + File.separator;
                        // The trailing separator stops a sibling such as ".../Foo2" from passing
                        // as inside ".../Foo".
                        String mangaDir = new File(mangaPath).getCanonicalPath() + File.separator;
                        if (mangaDir.startsWith(rootDir) && chapFolder.getCanonicalPath().startsWith(mangaDir))
                            FileUtils.cleanDirectory(chapFolder);
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }

                    // The task is cancelled only when no chapter of the manga has downloadStatus
                    // above zero after this reset.
                    boolean isCancel = true;
                    for (MangaInfo.ChapterInfo item : tmp.chapterList) {
                        if (item.downloadStatus > 0) {
                            isCancel = false;
                            break;
                        }
                    }

                    if (isCancel) {
                        AppHelper.getInstance().cancelTask(tmp.name);
                        ArrayList<String> mListRecent = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        mListRecent.remove(tmp.name);

                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", mListRecent);
                    }

                    MangaJsonStore.saveManga(tmp);



                    ((Detail)context).refreshData();
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
        });

        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener(v -> {

                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

                setSelectedPos(chapterIndex);
                v.setBackgroundColor(mSelectedColor);

                // Removing before inserting at 0 keeps each name once, with the most recently
                // opened manga first.
                ArrayList<String> mListRecent = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                mListRecent.remove(manga.name);
                mListRecent.add(0, manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", mListRecent);

                MangaJsonStore.saveManga(manga);

                // The Chapter activity gets the name and index as extras; the manga object itself
                // is shared through this static field.
                AppHelper.currentManga = manga;

                Intent mIntent = new Intent(context, Chapter.class);
                mIntent.putExtra("iPosChapter", chapterIndex); // position of the chapter to open
                mIntent.putExtra("MangaName", manga.name);
                context.startActivity(mIntent);
            });
        }


        if(AppHelper.isTelevision()) {
            holder.contentLayout.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(mSelectedColor);
                } else {
                    view.setBackgroundColor(chapterIndex == selected_position ? mSelectedColor : backgroundColor);
                }
            });
        }

    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        // Type 1 is a chapter row. Any other type gets the loading layout, and its holder gets a
        // null context.
        if(viewType == 1){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter_detail, parent, false);
            return new ChapterHolder(context,view);
        }else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new ChapterHolder(null,view);
        }

    }

    @Override
    public int getItemCount() {
        // One extra row is counted for the loading indicator while isLoading is true.
        return manga.chapterList.size() + (isLoading ? 1: 0);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        int VIEW_TYPE_LOADING = 0;
        int VIEW_TYPE_ITEM = 1;
        // Only position 0 is the loading row, and only while isLoading is true; every other
        // position is a chapter.
        if (isLoading && position == 0) {
            return VIEW_TYPE_LOADING;
        }

        return VIEW_TYPE_ITEM;
    }

    /**
     * Only stores the index. The tap handler paints its own row at once, but other rows change
     * background only when rebound.
     */
    public void setSelectedPos(int pos){
        this.selected_position = pos;
    }

}
