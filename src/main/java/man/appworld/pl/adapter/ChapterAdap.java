/*
 * Lists a manga's chapters as checkable rows for choosing downloads, and keeps the names of
 * checked chapters in a list shared with the caller. The constructor seeds that list with every
 * chapter whose downloadStatus is above zero. Each bind then sets the checkbox from list
 * membership, and tapping the row or its checkbox adds or removes the name. Chapters with
 * downloadStatus 2 are dimmed and disabled, and the row at selected_position gets a grey
 * background.
 */
package man.appworld.pl.adapter;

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
    private int selected_position;
    private MangaInfo manga;
    /**
     * Holds chapter names, not indices, and is the very list object the caller passed in, so every
     * add or remove here is visible to the caller.
     */
    private List<String> listChecked;

    public ChapterAdap(Context context, MangaInfo manga, List<String> listChecked, int selected_position) {
        this.context = context;
        this.selected_position = selected_position;
        this.manga = manga;
        this.listChecked = listChecked;

        // Mutates the caller's list, so chapters already queued or downloaded start out checked.
        for (MangaInfo.ChapterInfo ch : manga.chapterList) {
            if (ch.downloadStatus > 0) {
                listChecked.add(ch.name);
            }
        }

    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {
        MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
        // Strips the manga name, then the greedy .* drops everything before the last occurrence of
        // the chapter label and keeps the label itself. For example, with manga Foo and a label
        // such as Chapter, 'Foo Vol 2 Chapter 12' becomes 'Chapter 12'.
        String nameChapter = chapter.name.replace(manga.name, "").trim();
        nameChapter = nameChapter.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        // If no more than the label's length is left, such as '12', the label is put in front to
        // give 'Chapter 12'.
        if (nameChapter.length() <= context.getString(R.string.chapter).length())
            nameChapter = context.getString(R.string.chapter) + " " + nameChapter;
        holder.txtChapterName.setText(nameChapter);

        holder.cbxChapter.setChecked(listChecked.contains(chapter.name));
        holder.cbxChapter.setTag(position);

        // dim read chapters
        if (chapter.isRead)
            holder.txtChapterName.setAlpha(0.6F);
        else
            holder.txtChapterName.setAlpha(1);

        // Status 2 rows are greyed and disabled so they cannot be checked; other rows get new
        // listeners on each bind, each bound to this bind's chapter.
        if (chapter.downloadStatus == 2) {
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        } else {
            holder.itemView.setAlpha(1);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);
            holder.itemView.setOnClickListener(view -> {
                // A row tap flips the checkbox first, so isChecked then reports the new state that
                // decides between add and remove.
                holder.cbxChapter.setChecked(!(holder.cbxChapter.isChecked()));
                if (holder.cbxChapter.isChecked()) {
                    listChecked.add(chapter.name);
                } else {
                    listChecked.remove(chapter.name);
                }
            });

            // On a direct checkbox tap the box has already toggled when this runs, so its state is
            // read as it is; remove drops one matching name.
            holder.cbxChapter.setOnClickListener(view -> {
                CheckBox chk = (CheckBox) view;
                if (chk.isChecked()) {
                    listChecked.add(chapter.name);
                } else {
                    listChecked.remove(chapter.name);
                }
            });
        }

        // The highlight follows selected_position as of this bind; setSelectedPos only stores the
        // index, so rows repaint when they are rebound.
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (AppHelper.isTelevision()) {
            // On television, focus shows the same grey, and losing focus keeps the grey only if
            // this row is still the selected one, reading the field's current value.
            holder.itemView.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    view.setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter_download, parent, false);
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

    @Override
    public int getItemViewType(int position) {
        if (position >= manga.chapterList.size())
            return 0;
        else return 1;
    }

    public void setSelectedPos(int position) {
        this.selected_position = position;
    }
}
