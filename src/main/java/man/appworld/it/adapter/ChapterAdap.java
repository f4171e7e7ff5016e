/*
 * Binds a manga's chapters to a checkbox list where the user picks chapters, recording each choice
 * by chapter name in the caller's listChecked list, which the adapter fills and changes in place.
 * The constructor pre-checks every chapter whose downloadStatus is above zero. Each bind then
 * shortens the chapter title, sets the checkbox from the list, dims read titles and locks rows
 * with downloadStatus 2. selected_position marks one row grey and is changed through
 * setSelectedPos.
 */
package man.appworld.it.adapter;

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
     * The list is shared with the caller, not copied: the constructor and both click handlers add
     * and remove chapter names here, so the caller reads the selection from the same list. add
     * does no duplicate check, so a name that was already passed in and is also downloaded appears
     * twice.
     */
    private List<String> listChecked;
    private int selected_position;

    public ChapterAdap(Context context, MangaInfo manga, List<String> listChecked, int selected_position) {
        this.context = context;
        this.selected_position = selected_position;
        this.manga = manga;
        this.listChecked = listChecked;
        // Chapters with downloadStatus above zero start out checked.
        for (MangaInfo.ChapterInfo ci: this.manga.chapterList)
            if (ci.downloadStatus > 0) listChecked.add(ci.name);

    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder chapHolder, int pos) {
        final int position = pos;
        final MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
        // Removes the manga name from the chapter name. The greedy regex then drops everything
        // before the last occurrence of the chapter word and keeps the word itself. With manga
        // 'X', chapter word W and name 'X Vol 2 W 15', this gives 'Vol 2 W 15' and then 'W 15'.
        // The chapter word is used as a regex pattern here.
        String AC_SimpleConte = chapter.name.replace(manga.name, "").trim();
        AC_SimpleConte = AC_SimpleConte.replaceAll(".*"+context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        // If what is left is no longer than the chapter word itself, as with a bare '15', the word
        // is put in front so the row still reads 'W 15'.
        if (AC_SimpleConte.length() <= context.getString(R.string.chapter).length())
            AC_SimpleConte = context.getString(R.string.chapter)+" "+AC_SimpleConte;
        chapHolder.txtChapterName.setText(AC_SimpleConte);
        // The checkbox state is read from the shared list on every bind, because holders are
        // recycled and would otherwise show another row's check.
        chapHolder.cbxChapter.setChecked(listChecked.contains(chapter.name));
        chapHolder.cbxChapter.setTag(position);
        //set alpha for new or readed
        if (chapter.isRead) chapHolder.txtChapterName.setAlpha(0.6f);
        else chapHolder.txtChapterName.setAlpha(1f);

        //set for downloadstatus
        if (chapter.downloadStatus == 2) {
            //lock selectable and disable color item
            chapHolder.cbxChapter.setEnabled(false);
            // Status 2 rows cannot be toggled: the checkbox and the row are disabled and the row
            // is dimmed to half alpha.
            chapHolder.itemView.setAlpha(0.5f);
            chapHolder.itemView.setEnabled(false);
        } else {
            // Other rows reset alpha and enabled state, which undoes what a recycled status-2
            // holder may still carry.
            chapHolder.itemView.setAlpha(1f);
            chapHolder.cbxChapter.setEnabled(true);
            chapHolder.itemView.setEnabled(true);
            //set onclick item chapter selectable
            chapHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View chjias) {
                    // A row click flips the checkbox in code and then copies the new state into
                    // the list. The checkbox's own listener below reads the state after Android
                    // has already toggled it.
                    chapHolder.cbxChapter.setChecked(!chapHolder.cbxChapter.isChecked());
                    if (chapHolder.cbxChapter.isChecked())
                        listChecked.add(chapter.name);
                    else
                        listChecked.remove(chapter.name);
                }
            });

            chapHolder.cbxChapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox) view;
                    if (checkBox.isChecked())
                        listChecked.add(chapter.name);
                    else
                        listChecked.remove(chapter.name);
                }
            });
        }

        //set selected background color
        if (position == this.selected_position) {
            // The background is set on every bind, so a recycled holder never keeps another row's
            // highlight.
            chapHolder.itemView.setBackgroundColor(Color.LTGRAY);

        } else {
            chapHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        // On TV, losing focus resets the row to transparent, or to grey on the selected row.
        if (AppHelper.isTelevision()) {
            chapHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setBackgroundColor(Color.LTGRAY);
                    } else {
                        v.setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                    }
                }
            });
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chapter_item, viewGroup, false);
        // The view type is ignored; every row uses chapter_item.
        return new ChapterHolder(context, itemView);
    }


    @Override
    public int getItemCount() {
        return manga.chapterList.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position below the list size gets type 1, and getItemCount never reports more than
        // that, so rows only ever get type 1.
        if (position < manga.chapterList.size()) {
            return 1;
        }
        else {
            return 0;
        }
    }
    /**
     * Only stores the index, with no notify call; rows show the new selection only when they are
     * bound again.
     */
    public void setSelectedPos(int pos) {
        this.selected_position = pos;
    }
}
