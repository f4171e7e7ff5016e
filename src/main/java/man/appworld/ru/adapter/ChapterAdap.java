/*
 * Shows a manga's chapters as a checklist and records the picked chapters by name in the caller's
 * listChecked list. The constructor adds every chapter whose downloadStatus is above zero to that
 * list, so those rows start checked. Taps on a row or its checkbox then add or remove the name in
 * the same shared list, which the caller reads back. Rows with downloadStatus 2 are greyed and
 * disabled. selected_position marks one row with a grey background.
 */
package man.appworld.ru.adapter;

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
import man.appworld.R;

public class ChapterAdap extends RecyclerView.Adapter<ChapterHolder> {
    private Context context;
    private MangaInfo manga;
    /**
     * The caller's list, changed in place by the constructor and by the click listeners; it holds
     * chapter names, not positions.
     */
    private List<String> listChecked;
    private int selected_position;

    public ChapterAdap(Context context, MangaInfo manga, List<String> listChecked, int selected_position) {
        this.context = context;
        this.selected_position = selected_position;
        this.manga = manga;
        this.listChecked = listChecked;
        for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
            if (chapter.downloadStatus > 0) {
                listChecked.add(chapter.name);
            }
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_item, parent, false);
        return new ChapterHolder(this.context, itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {
        final MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);

        // The manga name is stripped first, then everything up to the localized chapter word is
        // cut away; e.g. "Foo Vol 1 Chapter 12" with manga "Foo" becomes "Vol 1 Chapter 12" and
        // then "Chapter 12". The chapter word is used as a regex pattern.
        String s = chapter.name.replace(manga.name, "").trim();
        s = s.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        // A leftover no longer than the chapter word gets it as a prefix: with "Chapter" (7
        // chars), "12" becomes "Chapter 12", but a 9-character remainder stays as it is.
        if (s.length() <= context.getString(R.string.chapter).length()) {
            s = context.getString(R.string.chapter) + " " + s;
        }
        holder.txtChapterName.setText(s);
        // The checked state is restored from listChecked on every bind because holders are
        // recycled between rows.
        holder.cbxChapter.setChecked(listChecked.contains(chapter.name));
        holder.cbxChapter.setTag(position);
        if (chapter.isRead) {
            holder.txtChapterName.setAlpha(0.6f);
        } else {
            holder.txtChapterName.setAlpha(1f);
        }

        // Both views are disabled here because listeners set by an earlier bind of this recycled
        // holder are not removed.
        if (chapter.downloadStatus == 2) {
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        } else {
            holder.itemView.setAlpha(1f);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);
            // A row tap has to flip the checkbox itself; a tap on the checkbox is toggled by the
            // widget, so its listener only mirrors the new state.
            holder.itemView.setOnClickListener(view -> {
                holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());
                if (holder.cbxChapter.isChecked()) {
                    listChecked.add(chapter.name);
                } else {
                    listChecked.remove(chapter.name);
                }
            });
            holder.cbxChapter.setOnClickListener(view -> {
                CheckBox cbxChapter = (CheckBox) view;
                if (cbxChapter.isChecked()) {
                    listChecked.add(chapter.name);
                } else {
                    listChecked.remove(chapter.name);
                }
            });
        }

        // Both branches set a colour so a recycled holder does not keep an old highlight.
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (AppHelper.isTelevision()) {
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    // On focus loss the row goes back to grey only if it is still the selected
                    // one.
                    view.setBackgroundColor(holder.getAdapterPosition() == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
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
        // getItemCount equals the chapter count, so every bound position gets type 1.
        if (position >= manga.chapterList.size()) {
            return 0;
        }
        return 1;
    }

    /**
     * Only stores the index; rows change colour when they are next bound.
     */
    public void setSelectedPos(int selectedPost) {
        this.selected_position = selectedPost;
    }
}
