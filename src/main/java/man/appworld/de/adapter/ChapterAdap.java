/*
 * Binds a manga's chapters to rows with a check box and keeps listChecked, a list shared with the
 * caller, in step with the boxes. The constructor adds each chapter whose downloadStatus is above
 * 0, and each row's box is drawn checked when its chapter name is in that list. Fully downloaded
 * chapters (status 2) are shown disabled, and the row at selected_position is shaded.
 */
package man.appworld.de.adapter;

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
    private int selected_position;
    /**
     * The caller's list itself, holding chapter names; checking a box adds the name and unchecking
     * removes it.
     */
    private List<String> listChecked;

    public ChapterAdap(Context _context, MangaInfo manga, List<String> list, int iPosChapter) {
        super();
        context = _context;
        selected_position = iPosChapter;
        this.manga = manga;
        listChecked = list;
        for (MangaInfo.ChapterInfo chapterinfo : manga.chapterList) {
            // Chapters already downloaded or in progress start out checked.
            if (chapterinfo.downloadStatus > 0) list.add(chapterinfo.name);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ChapterHolder holder, final int pos) {
        final MangaInfo.ChapterInfo chapterInfo = manga.chapterList.get(pos);
        // Strips the manga name, then everything up to the localized chapter word. E.g. 'X Vol.1
        // Chapter 5' for manga 'X' with the word 'Chapter' gives 'Chapter 5'.
        String sChapterName = chapterInfo.name.replace(manga.name, "").trim();
        sChapterName = sChapterName.replaceAll(".*" + context.getString(R.string.chapter), context.getString((R.string.chapter))).trim();

        // A name no longer than the chapter word, e.g. a bare '5', gets the word prefixed, giving
        // 'Chapter 5'.
        if (sChapterName.length() <= context.getString(R.string.chapter).length())
            sChapterName = context.getString(R.string.chapter) + " " + sChapterName;

        holder.txtChapterName.setText(sChapterName);
        holder.cbxChapter.setChecked(listChecked.contains(chapterInfo.name));
        holder.cbxChapter.setTag(pos);
        if (chapterInfo.isRead) {
            holder.txtChapterName.setAlpha(0.6f);
        } else holder.txtChapterName.setAlpha(1f);

        // Status 2: chapter fully downloaded
        if (chapterInfo.downloadStatus == 2) {
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        } else {
            holder.itemView.setAlpha(1);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);
            // A row click flips the box in code, so the list is updated here; the box's own
            // listener fires only when the box itself is tapped.
            holder.itemView.setOnClickListener(v -> {
                holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());
                if (holder.cbxChapter.isChecked()) {
                    listChecked.add(chapterInfo.name);
                } else {
                    listChecked.remove(chapterInfo.name);
                }
            });

            // The box has already toggled itself when the click arrives.
            holder.cbxChapter.setOnClickListener(v -> {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    listChecked.add(chapterInfo.name);
                } else {
                    listChecked.remove(chapterInfo.name);
                }
            });
        }

        if (pos == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else holder.itemView.setBackgroundColor(Color.TRANSPARENT);

        if (AppHelper.isTelevision()) {
            // On a television, focus shades the row and losing focus restores either the selected
            // shade or a clear background.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) v.setBackgroundColor(Color.LTGRAY);
                else v.setBackgroundColor(pos == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
            });
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chapter_item, parent, false);
        return new ChapterHolder(context, itemView);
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
        // Every position inside the chapter list is type 1.
        if (position >= manga.chapterList.size()) return 0;
        return 1;
    }

    public void setSelectedPos(int mPos) {
        selected_position = mPos;
    }

}
