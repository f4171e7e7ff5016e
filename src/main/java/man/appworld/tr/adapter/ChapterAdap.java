/*
 * Shows a manga's chapters as checkbox rows and keeps a caller-owned list of checked chapter names
 * in step with them. The constructor seeds that list from download status. Each bind reads the
 * list back to set the checkbox, because holders are recycled. Clicks on the row or on the box add
 * or remove the name. Rows whose download status is 2 are dimmed and disabled. The row at
 * selected_position gets a light gray background, which setSelectedPos moves and a television
 * focus listener restores.
 */
package man.appworld.tr.adapter;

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
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.R;

/**
 * Lists a manga's chapters with checkboxes. listChecked is the caller's list: checking a row adds
 * the chapter name and unchecking removes it, so the caller sees the selection directly.
 */
public class ChapterAdap extends RecyclerView.Adapter<ChapterHolder> {
    private MangaInfo manga;
    private int selected_position;
    private List<String> listChecked;
    private Context context;

    public ChapterAdap(@NonNull Context context, MangaInfo manga, @NonNull List<String> list_checked, int selected_position) {
        this.context = context;
        this.selected_position = selected_position;
        this.manga = manga;
        this.listChecked = list_checked;
        // Chapters with any download status above zero start out checked. The names go into the
        // caller's list without a duplicate check.
        for (ChapterInfo mChap : manga.chapterList)
            if (mChap.downloadStatus > 0) list_checked.add(mChap.name);
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, final int count) {
        final ChapterInfo Chapter = manga.chapterList.get(count);
        // The manga name is removed, then the greedy ".*" drops everything up to the last
        // occurrence of the chapter word. The chapter word is also read as a regex. For example,
        // with manga "Foo" and chapter word W, the name "Foo Vol 1 W 5" becomes "Vol 1 W 5", then
        // "W 5".
        String displayName = Chapter.name
                .replace(manga.name, "")
                .trim()
                .replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter))
                .trim()
        ;
        // A result no longer than the chapter word, such as "12" from "Foo 12" or an empty string,
        // gets the word put in front, giving "W 12".
        if (displayName.length() <= context.getString(R.string.chapter).length()) {
            displayName = context.getString(R.string.chapter) + " " + displayName;
        }
        holder.txtChapterName.setText(displayName);
        holder.cbxChapter.setChecked(listChecked.contains(Chapter.name));
        holder.cbxChapter.setTag(count);

        if (Chapter.isRead)
            holder.txtChapterName.setAlpha(0.6f);
        else
            holder.txtChapterName.setAlpha(1.0f);

        // Fully downloaded rows are shown faded and disabled so they cannot be toggled from the
        // row.
        if (Chapter.downloadStatus == 2) {
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        } else {
            holder.itemView.setAlpha(1.0f);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);
            holder.itemView.setOnClickListener(view -> {
                // The row click flips the box itself, then copies the new state into the shared
                // list.
                holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());
                if (holder.cbxChapter.isChecked()) {
                    listChecked.add(Chapter.name);
                } else {
                    listChecked.remove(Chapter.name);
                }
            });
            holder.cbxChapter.setOnClickListener(view -> {
                // By the time a CheckBox click listener runs, the box has already toggled, so
                // isChecked is the new state.
                boolean _Checked = ((CheckBox) view).isChecked();
                if (_Checked) {
                    listChecked.add(Chapter.name);
                } else {
                    listChecked.remove(Chapter.name);
                }
            });
        }

        if (count == selected_position) holder.itemView.setBackgroundColor(Color.LTGRAY);
        else holder.itemView.setBackgroundColor(Color.TRANSPARENT);

        if (AppHelper.isTelevision()) {
            // Losing focus restores the selected row's highlight, and clears other rows to
            // transparent.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                // getAdapterPosition is read at focus time rather than captured, so the check
                // follows the holder's current position.
                if (hasFocus) v.setBackgroundColor(Color.LTGRAY);
                else v.setBackgroundColor(holder.getAdapterPosition() == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
            });
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.manga_chapter, viewGroup, false);
        return new ChapterHolder(context, layoutView);
    }

    @Override
    public int getItemCount() {
        return manga.chapterList.size();
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Valid positions always get type 1. Type 0 is returned only for positions past the end.
        if (position >= manga.chapterList.size()) return 0;
        return 1;
    }

    /**
     * Only stores the index. Backgrounds are set during bind, so rows change only after the
     * adapter is notified.
     */
    public void setSelectedPos(int _pos) {
        selected_position = _pos;
    }
}
