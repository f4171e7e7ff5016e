/*
 * Lists a manga's chapters with checkboxes for choosing chapters, recording each choice by chapter
 * name in the caller's listChecked list. The constructor pre-checks every chapter whose
 * downloadStatus is above 0. Binding then keeps each box in step with that list whether the row or
 * the box is tapped. Chapters with downloadStatus 2 are faded and cannot be toggled, read chapters
 * get dimmed titles, and the row at selected_position is shaded grey.
 */
package man.appworld.en.adapter;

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
import man.appworld.R;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;

public class ChapterAdap extends RecyclerView.Adapter<ChapterHolder> {

    private Context context;
    private MangaInfo manga;
    /**
     * Names of the checked chapters. The list belongs to the caller and is changed in place.
     */
    private List<String> listChecked;
    private int selected_position ;

    public ChapterAdap(Context context, MangaInfo manga, List<String> listChecked, int selected_position) {
        this.context = context;
        this.selected_position = selected_position;
        this.manga = manga;
        this.listChecked = listChecked;

        // Every chapter with downloadStatus above 0 starts checked.
        for (MangaInfo.ChapterInfo chapter : manga.chapterList)
        {
            if (chapter.downloadStatus > 0)
            {
                listChecked.add(chapter.name);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {
        MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);

        // The manga name is removed, then replaceAll's greedy ".*" cuts everything before the last
        // chapter_s_ text. If chapter_s_ were "Chapter", "Foo Vol 1 Chapter 12" would become
        // "Chapter 12". A result no longer than chapter_s_ gets it added in front.
        String strChapName = chapter.name.replace(manga.name, "").trim();
        strChapName = strChapName.replaceAll(".*" + context.getString(R.string.chapter_s_), context.getString(R.string.chapter_s_)).trim();
        if (strChapName.length() <= context.getString(R.string.chapter_s_).length()) strChapName = context.getString(R.string.chapter_s_) + " " + strChapName;

        holder.txtChapterName.setText(strChapName);
        // Holders are recycled, so the check state, enabled state and alpha are set in both
        // branches on every bind.
        holder.cbxChapter.setChecked(listChecked.contains(chapter.name));
        holder.cbxChapter.setTag(position);

        if (chapter.isRead) {
            holder.txtChapterName.setAlpha(0.6f);
        } else {
            holder.txtChapterName.setAlpha(1f);
        }

        if (chapter.downloadStatus == 2)
        {
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        } else {
            holder.itemView.setAlpha(1f);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);
            // Tapping the row flips the box in code, which does not fire the box's own click
            // listener, so the list is updated here as well.
            holder.itemView.setOnClickListener(v -> {
                holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());
                if (holder.cbxChapter.isChecked())
                {
                    listChecked.add(chapter.name);
                } else {
                    listChecked.remove(chapter.name);
                }
            });

            // The box has already toggled itself when the click arrives.
            holder.cbxChapter.setOnClickListener(v -> {
                CheckBox cbxButton = (CheckBox) v;
                if (cbxButton.isChecked())
                {
                    listChecked.add(chapter.name);
                } else {
                    listChecked.remove(chapter.name);
                }
            });
        }

        // setSelectedPos only stores the index, so the highlight moves when rows are next bound.
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (AppHelper.isTelevision()) {
            // On TV a focused row turns grey. When focus leaves, the row stays grey only if
            // getAdapterPosition at that moment equals selected_position.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(holder.getAdapterPosition() == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_chapter_download, parent, false);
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

    /**
     * Every position within the list returns 1, and onCreateViewHolder inflates the same layout
     * for any type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= manga.chapterList.size()) return 0;
        return 1;
    }

    public void setSelectedPos(int iPosChapter) {
        selected_position = iPosChapter;
    }
}
