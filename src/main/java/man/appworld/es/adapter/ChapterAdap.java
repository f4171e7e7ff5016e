/*
 * Binds a MangaInfo's chapters to checkable rows and keeps the caller's listChecked list in step
 * with the checkboxes. The caller owns that list and sees every change. The constructor pre-checks
 * each chapter with downloadStatus above 0. Rows with downloadStatus 2 are disabled and cannot be
 * toggled. The row at selected_position is drawn in light gray.
 */
package man.appworld.es.adapter;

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
import man.appworld.module.MangaInfo.ChapterInfo;

public class ChapterAdap extends RecyclerView.Adapter<ChapterHolder>
{

    private Context context;
    private int selected_position;
    private MangaInfo manga;
    private List<String> listChecked;

    public ChapterAdap(Context context, MangaInfo manga, List<String> listChecked, int iPositionCurrent) {
        this.context = context;
        this.selected_position = iPositionCurrent;
        this.manga = manga;
        this.listChecked = listChecked;
        // The list passed in is mutated here. Names are added without checking whether they are
        // already present.
        for (ChapterInfo chapter : manga.chapterList)
        {
            if(chapter.downloadStatus > 0)
            {
                listChecked.add(chapter.name);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position)
    {
        final ChapterInfo chapter = manga.chapterList.get(position);
        //Set text
        String strName = chapter.name.replace(manga.name, "").trim();
        strName = strName.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        // A result no longer than the chapter word, e.g. "5", is prefixed: "Chapter 5".
        if(strName.length() <= context.getString(R.string.chapter).length()) //If only Chapter name
        {
            strName = context.getString(R.string.chapter) + " " +  strName;
        }
        holder.txtChapterName.setText(strName);
        //Set cbx
        holder.cbxChapter.setChecked(listChecked.contains(chapter.name));
        holder.cbxChapter.setTag(Integer.valueOf(position));
        //Set Alpha
        if (chapter.isRead)//Check Read
        {
            holder.txtChapterName.setAlpha(0.6f);
        }
        else
        {
            holder.txtChapterName.setAlpha(1.0f);
        }
        //Check enable
        if(chapter.downloadStatus == 2)
        {
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);//ItemView disabled
            holder.itemView.setEnabled(false);//ItemView disabled
        }
        else
        {
            holder.itemView.setAlpha(1.0f);
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);//ItemView enabled
            //Checkbox
            holder.itemView.setOnClickListener(v -> {
                //Set Checked
                holder.cbxChapter.setChecked(!(holder.cbxChapter.isChecked()));
                // setChecked does not fire the checkbox's click listener. The row click therefore
                // updates listChecked itself after flipping the box.
                if(holder.cbxChapter.isChecked())
                {
                    listChecked.add(chapter.name);
                }
                else
                {
                    listChecked.remove(chapter.name);
                }
            });
            //Checkbox Click: the click has already flipped the box
            holder.cbxChapter.setOnClickListener(v -> {
                CheckBox ckbx = (CheckBox) v;
                if(ckbx.isChecked())
                {
                    listChecked.add(chapter.name);
                }
                else
                {
                    listChecked.remove(chapter.name);
                }
            });
        }
        //Selected
        if(position == selected_position)
        {
            // Both colours are set explicitly so a recycled row does not keep an old highlight.
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        }
        else
        {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        //TV FOCUS
        if(AppHelper.isTelevision())
        {
            // On focus loss the highlight is restored according to selected_position at that
            // moment, compared with the position captured at bind time.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus)
                {
                    v.setBackgroundColor(Color.LTGRAY);
                }else
                {
                    v.setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        //Create view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chapter_item, parent, false);
        return new ChapterHolder(context, view);
    }

    @Override
    public int getItemViewType(int position) {
        // getItemCount equals the chapter count, so every bound position gets type 1.
        // onCreateViewHolder inflates the same layout for any type.
        if(position >= manga.chapterList.size()){
            return 0;
        }
        return 1;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public int getItemCount()
    {
        return  manga.chapterList.size();
    }

    /**
     * Only stores the index. The caller must notify the adapter for the highlight to move.
     */
    public void setSelectedPos(int iSelected)
    {
        this.selected_position = iSelected;
    }
}
