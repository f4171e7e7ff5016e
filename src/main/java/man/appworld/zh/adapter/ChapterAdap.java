/*
 * Binds a manga's chapter list to checkbox rows and keeps a caller-supplied list of checked
 * chapter names in step with the user's taps. The constructor first adds every chapter whose
 * downloadStatus is above zero to that list. onBindViewHolder then reads the list to set each
 * checkbox and updates it on row or checkbox clicks. Rows with downloadStatus 2 are dimmed and
 * disabled, and the row at selected_position, set by the constructor or setSelectedPos, gets a
 * light gray background.
 */
package man.appworld.zh.adapter;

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

    private List<String> listChecked;
    private Context context;
    private int selected_position; // Position of the highlighted item in the list
    private MangaInfo manga;

    public ChapterAdap(Context context, MangaInfo manga, List<String> listChecked, int position) {
        this.context = context;
        this.selected_position = position;
        this.manga = manga;
        this.listChecked = listChecked;

        // Pre-check every chapter that has a status set
        for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
            if (chapter.downloadStatus > 0) {
                listChecked.add(chapter.name);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {

        final MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
        // The manga's name is removed, then the greedy pattern replaces everything up to the last
        // occurrence of the chapter label with the label itself. For example, with manga "Foo" and
        // label "Ch", "Foo Vol 2 Ch 12" becomes "Ch 12".
        String chapterName = chapter.name.replace(manga.name, "").trim().replaceAll(".*" + context.getString(R.string.MANGA_CHAPTER_TEXT), context.getString(R.string.MANGA_CHAPTER_TEXT)).trim();
        // A result no longer than the label gets the label and a space in front. With label "Ch",
        // "12" (length 2) becomes "Ch 12", while "123" is left as it is.
        if(chapterName.length() <= context.getString(R.string.MANGA_CHAPTER_TEXT).length()) chapterName = context.getString(R.string.MANGA_CHAPTER_TEXT) + " " + chapterName;

        holder.txtChapterName.setText(chapterName);
        holder.cbxChapter.setChecked(listChecked.contains(chapter.name));
        holder.cbxChapter.setTag(position);
        if(chapter.isRead){
            holder.txtChapterName.setAlpha((float)0.6);
        }else {
            holder.txtChapterName.setAlpha(1);
        }
        if(chapter.downloadStatus == 2){ // chapter cannot be selected
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        }else {
            holder.itemView.setAlpha(1.0f);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);
            holder.itemView.setOnClickListener(view -> {
                // setChecked does not fire the checkbox's own click listener, so a row tap must
                // update listChecked here.
                holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());
                if (holder.cbxChapter.isChecked()) {
                    listChecked.add(chapter.name);
                } else {
                    listChecked.remove(chapter.name);
                }
            });

            holder.cbxChapter.setOnClickListener(view -> {
                CheckBox ckb = (CheckBox) view;
                // A checkbox tap has already flipped the box before this runs, so isChecked gives
                // the new state.
                if (ckb.isChecked()) {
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

        if (AppHelper.isTelevision()) {
            // On TV devices the focus state sets the background. Losing focus restores the
            // selected row's highlight, else transparent.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    // The position is read at focus time rather than taken from bind time, so it
                    // follows later moves of the row and changes made by setSelectedPos.
                    v.setBackgroundColor(holder.getAdapterPosition() == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_item, parent, false);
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
        // onCreateViewHolder ignores viewType, so types 0 and 1 both inflate the same chapter_item
        // layout.
        if (position >= manga.chapterList.size()) {
            return 0;
        } else {
            return 1; // list item
        }
    }

    /**
     * No notify call is made here, so the new highlight shows only after the affected rows are
     * bound again.
     */
    public void setSelectedPos(int position) {
        selected_position = position;
    }
}
