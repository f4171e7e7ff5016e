/*
 * Lists a MangaInfo's chapters as rows with a checkbox each, so the user can pick chapters by
 * name. The picks live in a list of full chapter names that the caller passes in and that this
 * adapter edits directly. The constructor first adds every chapter whose downloadStatus is above
 * zero. Binding a row reads that list to set the checkbox, and clicks on the row or the checkbox
 * add or remove the name. Rows with downloadStatus 2 are dimmed and disabled. One row,
 * selected_position, gets a light gray background; on a television focus also highlights rows.
 */
package man.appworld.id.adapter;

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
    private int selected_position; // Here we keep the selected position of the item
    private Context context;
    /**
     * The caller's list object is stored as is, so every add and remove here is visible to whoever
     * passed it in.
     */
    private List<String> listChecked;
    private MangaInfo manga;
    public ChapterAdap(Context context, MangaInfo manga,List<String> listChecked, int selected_position) {
        this.context = context;
        this.selected_position = selected_position;
        this.manga = manga;
        this.listChecked = listChecked;

        // Chapters with downloadStatus above zero start checked; a name already in the list is
        // added a second time.
        for (MangaInfo.ChapterInfo ch : manga.chapterList) {
            if (ch.downloadStatus > 0) {
                listChecked.add(ch.name);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {

        MangaInfo.ChapterInfo ch = manga.chapterList.get(position);

        String txtName = ch.name.replace( manga.name,"").trim();

        String numbers = txtName.replaceAll(".*"+context.getString(R.string.chapter),context.getString(R.string.chapter)).trim();

        if(numbers.length() <= context.getString(R.string.chapter).length()){
            txtName = context.getString(R.string.chapter)+" "+numbers;
        }else {
            txtName = numbers;
        }


        holder.txtChapterName.setText(txtName);

        // The checkbox state is set from the list on every bind because recycled views keep the
        // previous row's state.
        if (listChecked.contains(ch.name))
        {
            holder.cbxChapter.setChecked(true);
        } else {
            holder.cbxChapter.setChecked(false);
        }

        holder.cbxChapter.setTag(position);

        if(ch.isRead)
            holder.txtChapterName.setAlpha(0.6f);
        else
            holder.txtChapterName.setAlpha(1);


        // Status 2 disables the row and its checkbox, but its name can still be in listChecked
        // from the constructor.
        if(ch.downloadStatus == 2) {
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        }else{
            holder.itemView.setAlpha(1);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);
            holder.itemView.setOnClickListener(v -> {

                // A row click flips the checkbox in code, which does not fire its own click
                // listener, so the list is synced here too.
                holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());
                if (holder.cbxChapter.isChecked()) {
                    listChecked.add(ch.name);
                } else {
                    listChecked.remove(ch.name);
                }

            });

            // By the time this runs the checkbox has already toggled itself, so its new state
            // decides add or remove.
            holder.cbxChapter.setOnClickListener(view -> {
                CheckBox cb = (CheckBox) view;
                if (cb.isChecked()) {
                    listChecked.add(ch.name);
                } else {
                    listChecked.remove(ch.name);
                }
            });

        }

        //change colorGray for recyclerView
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if(AppHelper.isTelevision()) {
            // On losing focus the field selected_position is read at that moment, so a later
            // setSelectedPos changes which background the row falls back to.
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    view.setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }

    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_item, parent, false);

        return new ChapterHolder(context,view);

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
        int VIEW_TYPE_LOADING = 0;
        int VIEW_TYPE_ITEM = 1;
        if (position >= manga.chapterList.size()) {
            return VIEW_TYPE_LOADING;
        }

        return VIEW_TYPE_ITEM;
    }

    /**
     * Only stores the index; rows already on screen keep their old background until they are
     * rebound.
     */
    public void setSelectedPos(int pos){
        this.selected_position = pos;
    }

}
