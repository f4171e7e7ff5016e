/*
 * Shows a manga's chapters as a checkable list and keeps the names of checked chapters in the
 * caller's listChecked, which the adapter changes in place. The constructor pre-checks every
 * chapter with downloadStatus > 0. Binding sets each checkbox from membership in that list, and a
 * tap on the row or on the checkbox adds or removes the chapter's name. Rows with downloadStatus 2
 * are dimmed and disabled, and the row at selected_position gets a light-gray background.
 */
package man.appworld.th.adapter;

import static man.appworld.AppHelper.isTelevision;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import man.appworld.R;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;

public class ChapterAdap extends RecyclerView.Adapter<ChapterHolder> {

    private Context context;
    private MangaInfo manga;
    private int selected_position;

    private List<String> listChecked;

    public ChapterAdap(Context context, MangaInfo manga, List<String> listChecked, int position) {
        this.context = context;
        this.selected_position = position;
        this.manga = manga;
        this.listChecked = listChecked;
        // Names are added without checking whether listChecked already holds them.
        for (MangaInfo.ChapterInfo chapter : manga.chapterList) if(chapter.downloadStatus > 0) listChecked.add(chapter.name);
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {
        MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);

        // The manga name is removed first. The regex then drops everything before the last
        // occurrence of the chapter string C, so "Vol 2 C 12" becomes "C 12".
        String strName = chapter.name.replace(manga.name, "").trim();
        strName = strName.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        String temp = context.getString(R.string.chapter);
        // If what is left is no longer than C itself, as with a bare "12", it is prefixed to give
        // "C 12".
        if (strName.length() <= temp.length()) strName = context.getString(R.string.chapter) + " " + strName;
        holder.txtChapterName.setText(strName);


        // The checkbox state comes only from listChecked, so a recycled holder shows the right
        // state for its new chapter.
        holder.cbxChapter.setChecked(listChecked.contains(chapter.name));
        holder.cbxChapter.setTag(position);

        if(chapter.isRead)
            holder.txtChapterName.setAlpha(0.6f);
        else
            holder.txtChapterName.setAlpha(1f);

        // For status 2 the checkbox and row are disabled, and no new listeners are attached in
        // this branch.
        if(chapter.downloadStatus == 2){
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        } else{
            holder.itemView.setAlpha(1f);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);
            // A row tap flips the checkbox in code and then syncs the list with the new state.
            // remove drops a single occurrence of the name.
            holder.itemView.setOnClickListener(v -> {
                holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());
                if(holder.cbxChapter.isChecked()){
                    listChecked.add(chapter.name);
                } else{
                    listChecked.remove(chapter.name);
                }
            });
            // By the time onClick runs, a direct checkbox tap has already toggled the box, so the
            // list follows isChecked.
            holder.cbxChapter.setOnClickListener(v -> {
                if(holder.cbxChapter.isChecked()){
                    listChecked.add(chapter.name);
                } else{
                    listChecked.remove(chapter.name);
                }
            });
        }

        if (position == selected_position)
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        else
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);

        // On a television the focused row is highlighted. On losing focus, the row returns to gray
        // only if it is the selected position.
        if(isTelevision())
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus)
                    view.setBackgroundColor(Color.LTGRAY);
                else
                    view.setBackgroundColor(holder.getAdapterPosition() == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
            });
    }

    @NonNull
    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chapter_item, parent, false);
        return new ChapterHolder(context, view);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return manga.chapterList.size();
    }

    @Override
    public int getItemViewType(int position) {
        if(position >= manga.chapterList.size()) return 0;
        return 1;
    }

    /**
     * Only stores the index. The caller must refresh rows for the background to change.
     */
    public void setSelectedPos(int position) {
        selected_position = position;
    }

}
