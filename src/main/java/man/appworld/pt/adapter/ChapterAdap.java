/*
 * Shows a manga's chapters as a checkable list and keeps the ticked chapter names in a list shared
 * with the caller. The constructor seeds that list with every chapter whose downloadStatus is
 * above zero. Each bound row then reads the list for its checkbox state and adds or removes its
 * own name when tapped. Rows with downloadStatus 2 are dimmed and cannot be clicked, and the row
 * at selected_position gets a light grey background.
 */
package man.appworld.pt.adapter;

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

public class ChapterAdap extends RecyclerView.Adapter<ChapterHolder> {
    private int selected_position;
    private MangaInfo manga;
    /**
     * Holds the same list object the caller passed in, so ticks made here are visible to the
     * caller without copying anything back.
     */
    private List<String> listChecked;
    private Context context;

    public ChapterAdap(Context context, MangaInfo manga, List<String> checked, int selected_position) {
        this.context = context;
        this.selected_position = selected_position;
        this.manga = manga;
        this.listChecked = checked;

        // Pre-check every chapter that already has a download state
        for (ChapterInfo info : manga.chapterList) {
            // The caller's list is filled in place, so it already holds these names before the
            // first row is bound.
            if (info.downloadStatus > 0) {
                checked.add(info.name);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, final int position) {
        final ChapterInfo chapterInfo = manga.chapterList.get(position);
        // Strips the manga title, then the regex replaces everything up to the last occurrence of
        // the chapter label with the label itself. Example: "Naruto 12" for manga "Naruto" becomes
        // "12".
        String chapName = chapterInfo.name.replace(manga.name, "").trim()
                .replaceAll(".*" + context.getString(R.string.label_chapter), context.getString(R.string.label_chapter)).trim();

        // A result no longer than the label, such as "12", gets the label and a space put in front
        // of it.
        if (chapName.length() <= context.getString(R.string.label_chapter).length()) {
            chapName = context.getString(R.string.label_chapter) + " " + chapName;
        }

        holder.txtChapterName.setText(chapName);

        // The checked state comes from the shared list rather than the recycled view, so a reused
        // row shows the right tick.
        holder.cbxChapter.setChecked(listChecked.contains(chapterInfo.name));
        holder.cbxChapter.setTag(position);

        if (chapterInfo.isRead) {
            holder.txtChapterName.setAlpha(0.6f);
        } else {
            holder.txtChapterName.setAlpha(1.0f);
        }

        // Status 2 rows cannot be toggled, yet their name is already in the list from the
        // constructor because 2 is above zero.
        if (chapterInfo.downloadStatus == 2) {
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        } else {
            holder.itemView.setAlpha(1.0f);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);

            holder.itemView.setOnClickListener((view) -> {
                // Setting the box from code does not fire the box's own click listener, so the
                // list is updated here as well.
                holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());

                if (holder.cbxChapter.isChecked()) {
                    listChecked.add(chapterInfo.name);
                } else {
                    listChecked.remove(chapterInfo.name);
                }
            });

            holder.cbxChapter.setOnClickListener((view) -> {
                CheckBox chkView = (CheckBox) view;

                // A direct tap has already toggled the box when this runs, so isChecked reports
                // the new state.
                if (chkView.isChecked()) {
                    listChecked.add(chapterInfo.name);
                } else {
                    listChecked.remove(chapterInfo.name);
                }
            });
        }

        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            // Clears a highlight left on a recycled view.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (AppHelper.isTelevision()) {
            // Losing focus restores the row's own background: grey on the selected row, else clear.
            holder.itemView.setOnFocusChangeListener((view, isFocus) -> {
                if (isFocus) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    view.setBackgroundColor(position == selected_position ? Color.LTGRAY : 0);
                }
            });
        }
    }


    @Override
    public int getItemViewType(int position) {
        if (position >= manga.chapterList.size())
            return 0;
        else
            return 1;
    }

    @Override
    public ChapterHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_item, parent, false);
        return new ChapterHolder(context, view);
    }

    @Override
    public int getItemCount() {
        return manga.chapterList.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    /**
     * Only stores the index; rows already drawn keep their old background until they are bound
     * again.
     */
    public void setSelectedPos(int p) {
        selected_position = p;
    }

}
