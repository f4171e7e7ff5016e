/*
 * Shows a manga's chapters as swipeable rows. While isLoading is true, position 0 holds a loading
 * row, so every chapter sits one adapter position lower. Each row shows read state, a
 * read-progress bar sized from fRead, a date or description, and download counts. Swiping reveals
 * a read toggle and a delete button, and both save through MangaJsonStore. Inside Detail, tapping
 * a row moves the manga to the front of the "RECENT" list and opens Chapter at that chapter index.
 * The row at selected_position uses the theme's selected background color.
 */
package man.appworld.ar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.ar.activity.Detail;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder>
{
    public boolean isLoading=true;
	private Context context;
	private MangaInfo manga;
	private int selected_position;

	public DetailAdap(Context context, MangaInfo manga, int selected_position)
	{
		this.context = context;
		this.manga = manga;
		this.selected_position = selected_position;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

    @Override
    public int getItemViewType(int position) {
        // The loading row exists only at position 0 and only while isLoading is set.
        if(isLoading && position==0)return 0;
        else return 1;
    }

	@Override
	public void onBindViewHolder(@NonNull final ChapterHolder holder, int index)
    {
        // Converts the adapter position into a chapter index. The loading row maps to -1 and is
        // left unbound.
        if (isLoading) index--;
        if(index>=manga.chapterList.size())return;
        else if(index<0)return;
        final int position = index;
        final MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
        if(chapter==null)return;
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.delete_bar));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.read_bar));
        final ImageButton btnDel = holder.swipeLayout.findViewById(R.id.delete);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.read);
        // Old listeners are removed first so a recycled holder does not gain one more listener on
        // each bind.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener(){
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.delete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.read));
            }
        });


        if (chapter.isRead)
        {
            btnRead.setImageResource(R.drawable.ic_check);
            // The tag holds the read state that the click listener checks, so a tap flips whatever
            // the button currently shows.
            btnRead.setTag(1);
        }
        else
        {
            btnRead.setImageResource(R.drawable.ic_uncheck);
            btnRead.setTag(0);
        }
        // Clamps the progress fraction. A read chapter with no progress, or a value above 1,
        // counts as fully read.
        if((chapter.fRead==0 && chapter.isRead) || chapter.fRead>1)chapter.fRead=1;
        // Posted so readOffView has been measured first. For example, a height of 120 px and an
        // fRead of 0.25 make the bar 30 px tall.
        holder.readView.post(() -> {
            int h = (int) (holder.readOffView.getMeasuredHeight() * chapter.fRead);
            RelativeLayout.LayoutParams laP = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            laP.height = h;
            holder.readView.setLayoutParams(laP);
        });
        String name = chapter.name;
        // Names shorter than 4 characters get a fixed suffix, so "7" is shown as "7" followed by
        // it.
        if (name.length() < 4)
            name = name + " : فصل";
        holder.txtChapterName.setText(name);
        // updateDate takes precedence over desc. With neither, the detail line is removed from the
        // layout.
        if ((chapter.updateDate != null && !chapter.updateDate.isEmpty()))
        {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.updateDate);
        }
        else if((chapter.desc != null && !chapter.desc.isEmpty()))
        {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.desc);
        }
        else
        {
            holder.txtChapterDetail.setVisibility(View.GONE);
        }

        if (chapter.downloadNumber > 0) {
            if (chapter.downloadStatus == 2)
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            else
                holder.txtDownload.setTextColor(Color.GRAY);
            // Shows downloaded images against the chapter's image list size, for example "12/30".
            // The color marks downloadStatus 2.
            holder.txtDownload.setText(chapter.downloadNumber + "/" + chapter.imageList.size());
        } else {
            holder.txtDownload.setText("");
        }
        if (chapter.isRead)
        {
            holder.txtChapterName.setTypeface(null, Typeface.NORMAL);
            holder.txtChapterDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);
            holder.txtChapterName.setAlpha(0.5f);
            holder.txtChapterDetail.setAlpha(0.5f);
            holder.txtDownload.setAlpha(0.5f);
        }
        else
        {
            holder.txtChapterName.setTypeface(null, Typeface.BOLD);
            holder.txtChapterDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);
            holder.txtChapterName.setAlpha(1f);
            holder.txtChapterDetail.setAlpha(1f);
            holder.txtDownload.setAlpha(1f);
        }

        Resources.Theme theme = context.getTheme();
        TypedValue backgroundColor = new TypedValue();
        TypedValue selectedColor = new TypedValue();
        // Both colors are resolved from the current theme on every bind, so the row follows a
        // theme change.
        theme.resolveAttribute(  R.attr.backgroundColor,backgroundColor,true);
        theme.resolveAttribute(  R.attr.backgroundColorSelected,selectedColor,true);
        int iBackColor = backgroundColor.data;
        int iSelectedColor = selectedColor.data;

        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(iSelectedColor);
        } else {
            holder.contentLayout.setBackgroundColor(iBackColor);
        }

        final int finalPosition = position;
        btnRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            ImageButton btnReadCurrent = (ImageButton) v;
            // Marking as read changes this adapter's manga and calls updateManga. Unmarking clears
            // the flag on the copy returned by mergeMangaInfo and saves that copy.
            if ((int)btnReadCurrent.getTag() == 0)
            {
                btnReadCurrent.setImageResource(R.drawable.ic_check);
                btnReadCurrent.setTag(1);
                manga.chapterList.get(finalPosition).isRead = true;
                MangaJsonStore.updateManga(manga);
            }
            else
            {
                btnReadCurrent.setImageResource(R.drawable.ic_uncheck);
                btnReadCurrent.setTag(0);
                MangaInfo m = AppHelper.getInstance().mergeMangaInfo(manga);
                m.chapterList.get(finalPosition).isRead = false;
                MangaJsonStore.saveManga(m);
            }
            // Adds the loading row's offset. For example, chapter index 4 is adapter position 5
            // while isLoading is true.
            notifyItemRangeChanged(finalPosition + (isLoading ? 1 : 0), 1);
        });
        btnDel.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            try {
                // Acts on the stored copy of the manga and uses the adapter's manga only if
                // nothing is stored under its name.
                MangaInfo mangaInfo = MangaJsonStore.loadManga(manga.name);
                if(mangaInfo==null)mangaInfo=manga;
                MangaInfo.ChapterInfo chap = mangaInfo.chapterList.get(finalPosition);
                chap.downloadStatus = 0;
                chap.downloadNumber = 0;
                chap.imageList.clear();
                String path = AppHelper.storageRootPath + "/" + mangaInfo.name + "/" + chap.name;
                // Removes every run of characters outside the allowed class. The same pattern is
                // applied to all three paths so they can be compared.
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                String mangaPath = (AppHelper.storageRootPath + "/" + mangaInfo.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                String rootPath = AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File chapterFile = new File(path);
                try
                {
                    // A failed cleanup is logged, and the chapter state is still reset and saved.
                    // Only a directory inside the manga's folder under the storage root is cleaned.
                    String rootDir = new File(rootPath).getCanonicalPath() + File.separator;
                    String mangaDir = new File(mangaPath).getCanonicalPath() + File.separator;
                    if (mangaDir.startsWith(rootDir) && chapterFile.getCanonicalPath().startsWith(mangaDir))
                        FileUtils.cleanDirectory(chapterFile);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
                // The download task is cancelled, and the manga removed from "DOWNLOAD", only when
                // no chapter still has a downloadStatus above 0.
                boolean isCancelDownload = true;
                for(MangaInfo.ChapterInfo chapinfo : mangaInfo.chapterList)
                {
                    if(chapinfo.downloadStatus > 0)
                    {
                        isCancelDownload = false;
                        break;
                    }
                }
                if(isCancelDownload)
                {
                    AppHelper.getInstance().cancelTask(mangaInfo.name);
                    ArrayList<String> listManga = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    listManga.remove(mangaInfo.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", listManga);
                }
                // The save happens before the cast to Detail, so it is kept even if the refresh
                // throws.
                MangaJsonStore.saveManga(mangaInfo);
                ((man.appworld.ar.activity.Detail)context).refreshData();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
		if(context instanceof Detail)
		{
            // Rows open the reader only when the adapter belongs to Detail. Other contexts get no
            // tap handler.
            holder.contentLayout.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                setSelectedPos(finalPosition);
                v.setBackgroundColor(iSelectedColor);
                ArrayList<String> listRecent = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                // Removing the name before inserting it at index 0 keeps it in "RECENT" once.
                listRecent.remove(manga.name);
                listRecent.add(0, manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", listRecent);
                MangaJsonStore.saveManga(manga);
                // The manga is saved and set as currentManga before Chapter starts, so the reader
                // can find it by the name it is given.
                AppHelper.currentManga = manga;
                Intent it = new Intent(context, man.appworld.ar.activity.Chapter.class);
                it.putExtra("iPosChapter", finalPosition);
                it.putExtra("MangaName", manga.name);
                context.startActivity(it);
            });
		}
		if(AppHelper.isTelevision())holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
			if(hasFocus) {
				v.setBackgroundColor(iSelectedColor);
			}else{
				// When focus leaves a row, it goes back to the selected color only if it is the
				// selected row.
				v.setBackgroundColor(finalPosition == selected_position ? iSelectedColor : iBackColor);
			}
		});
	}

	@Override
	public ChapterHolder onCreateViewHolder(final ViewGroup parent, int type) {
		// Type 1 rows are chapters. Type 0 is the loading row, whose holder gets no context.
		if (type == 1) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.chapter_grid_item, parent, false);
            return new ChapterHolder(context, v);
        } else {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_footer_loading, parent, false);
			return new ChapterHolder(null,v);
		}
	}
	@Override
	public int getItemCount() {
		// Counts the loading row when present. For example, 20 chapters make 21 rows while
		// isLoading is true.
		return manga.chapterList.size()+(isLoading?1:0);
	}

	public void setSelectedPos(int pos) {
		selected_position = pos;
	}
}
