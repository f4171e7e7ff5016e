/*
 * Binds a manga's chapter list to checkbox rows so the user can pick chapters. The listChecked
 * list passed in is the same object the adapter reads and changes: the constructor adds every
 * chapter whose download status is above zero, and row or checkbox clicks add or remove chapter
 * names. The caller can therefore read the selection from its own list. Chapters with download
 * status 2 are dimmed and disabled.
 */
package man.appworld.vi.adapter;

import man.appworld.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;

public class ChapterAdap extends RecyclerView.Adapter<ChapterHolder> {

    private Context context;
    private MangaInfo manga;
    private int selected_position;
    private List<String> listChecked;

    public ChapterAdap(Context context, MangaInfo manga, List<String> listChecked, int selected_position) {
        this.context = context;
        this.selected_position = selected_position;
        this.manga = manga;
        this.listChecked = listChecked;

        // Chapters already downloading or downloaded start out checked.
        for(MangaInfo.ChapterInfo item : manga.chapterList){
            if(item.downloadStatus>0){
                listChecked.add(item.name);
            }
        }
    }



    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {

        MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);

        String chapterName = chapter.name.replace(manga.name, "").trim();
        // The chapter string is used as a regex, and everything up to its last match is replaced
        // by it. For example, with "Chapter", "My Manga Chapter 12" becomes "Chapter 12". A
        // leftover no longer than that word, such as "12", is prefixed to give "Chapter 12".
        chapterName = chapterName.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        if (chapterName.length() <= context.getString(R.string.chapter).length()) {
            chapterName = context.getString(R.string.chapter) + " " + chapterName;
        }

        holder.txtChapterName.setText(chapterName);
        // The checked state is rebuilt from listChecked on every bind, because recycled rows keep
        // the previous row's state.
        holder.cbxChapter.setChecked(listChecked.contains(chapter.name));
        holder.cbxChapter.setTag(position);

        if (chapter.isRead) {
            holder.txtChapterName.setAlpha(0.6f);
        } else {
            holder.txtChapterName.setAlpha(1f);
        }

        if (chapter.downloadStatus==2){

            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);

        }else{
            holder.itemView.setAlpha(1f);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);

            holder.itemView.setOnClickListener(v -> {
                // A row click has to toggle the box itself. A click on the box has already toggled
                // it, so that listener only syncs the list.
                holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());

                if (holder.cbxChapter.isChecked()) {
                    listChecked.add(chapter.name);
                } else {
                    listChecked.remove(chapter.name);
                }
            });

            holder.cbxChapter.setOnClickListener(v -> {
                CheckBox checkBox = (CheckBox) v;

                if (checkBox.isChecked()) {
                    listChecked.add(chapter.name);
                } else {
                    listChecked.remove(chapter.name);
                }
            });

        }


        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (AppHelper.isTelevision()){
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus){
                    v.setBackgroundColor(Color.LTGRAY);
                }
                else{
                    // Uses the holder's current adapter position, so the highlight still follows
                    // selected_position after rows move.
                    v.setBackgroundColor(holder.getAdapterPosition() == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
    }


    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_item_chapter, parent, false);
        return new ChapterHolder(context, view);
    }


    @Override
    public int getItemCount() {
        return manga.chapterList.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= manga.chapterList.size()) {
            // Only positions past the end give type 0. Every bound row is type 1.
            return 0;
        }
        return 1;
    }

    /**
     * Does not notify the adapter, so the highlight changes only when rows are rebound.
     */
    public void setSelectedPos(int pos) {
        this.selected_position = pos;
    }
}
