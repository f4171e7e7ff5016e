/*
 * Lists a manga's chapters as checkable rows and collects the chosen chapter names in listChecked,
 * a list the caller supplies and keeps reading. The constructor pre-checks every chapter with a
 * downloadStatus above 0. A row tap and a checkbox tap both add or remove the chapter name so the
 * list matches the box. Chapters with downloadStatus 2 are shown dimmed and cannot be changed, and
 * the row at selected_position gets a light gray background.
 */
package man.appworld.ar.adapter;

import man.appworld.R;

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

public class ChapterAdap extends RecyclerView.Adapter<ChapterHolder> {
	private Context context;
	private MangaInfo manga;
	private int selected_position;
	private List<String> listChecked;
	public ChapterAdap(Context context, MangaInfo manga, List<String> listChecked, int selected_position) {
		this.context = context;
		this.selected_position = selected_position;
		this.manga = manga;
		this.listChecked = listChecked;
		for(MangaInfo.ChapterInfo chap: manga.chapterList)
		{
			if(chap.downloadStatus>0) listChecked.add(chap.name);
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Every position below getItemCount is below the chapter count, so each row gets type 1.
		if (position < manga.chapterList.size()) {
			return 1;
		} else {
			return 0;
		}		
	}

	@Override
	public void onBindViewHolder(@NonNull final ChapterHolder holder, final int position) {
			final MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
			// The manga name is removed, then everything up to the last occurrence of the chapter
			// word is cut back to that word. With the word "Chapter", "One Piece Vol 3 Chapter 12"
			// becomes "Vol 3 Chapter 12" and then "Chapter 12".
			String name = chapter.name.replace(manga.name, "").trim().replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
			// A name no longer than the chapter word gets the word in front. For example, "12"
			// becomes "Chapter 12".
			if (name.length() <= context.getString(R.string.chapter).length())
				name = context.getString(R.string.chapter) + " " + name;
			holder.txtChapterName.setText(name);
			// Holders are reused, so the check state is always taken from listChecked rather than
			// from the recycled box.
			holder.cbxChapter.setChecked(listChecked.contains(chapter.name));
			holder.cbxChapter.setTag(position);
			if (chapter.isRead)
				holder.txtChapterName.setAlpha(0.6f);
			else
				holder.txtChapterName.setAlpha(1f);
			if (chapter.downloadStatus == 2) {
				holder.cbxChapter.setEnabled(false);
				holder.itemView.setAlpha(0.5f);
				holder.itemView.setEnabled(false);
			} else {
				holder.itemView.setAlpha(1f);
				holder.cbxChapter.setEnabled(true);
				holder.itemView.setEnabled(true);
				holder.itemView.setOnClickListener(v -> {
					// setChecked does not fire the checkbox's click listener, so the row tap
					// updates listChecked itself.
					holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());
					if(holder.cbxChapter.isChecked())
						listChecked.add(chapter.name);
					else
						listChecked.remove(chapter.name);
				});
				holder.cbxChapter.setOnClickListener(v -> {
					// The click has already toggled the box.
					CheckBox chk = (CheckBox) v;
					if(chk.isChecked())
						listChecked.add(chapter.name);
					else
						listChecked.remove(chapter.name);
				});
			}
			if (position == selected_position) {
				holder.itemView.setBackgroundColor(Color.LTGRAY);
			} else {
				holder.itemView.setBackgroundColor(0);
			}
			if(AppHelper.isTelevision())holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
				if(hasFocus) {
					holder.itemView.setBackgroundColor(Color.LTGRAY);
				}else{
					// When focus leaves a row, it keeps the gray background only if it is the
					// selected row.
					holder.itemView.setBackgroundColor(holder.getAdapterPosition() == selected_position ? Color.LTGRAY : 0);
				}
			});
	}

	@Override
	public ChapterHolder onCreateViewHolder(ViewGroup parent, int type) {
		View v = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.chapter_list_item, parent, false);
		return new ChapterHolder(context, v);
	}

	@Override
	public int getItemCount() {
		return manga.chapterList.size();
	}

	public void setSelectedPos(int position) {
		this.selected_position = position;		
	}
}
