/*
 * Lists a manga's chapters in a RecyclerView, optionally with a loading row at the top, and draws
 * each chapter as a swipe row whose two edges hold a read-toggle button and a delete button.
 * Chapter data comes from the shared MangaInfo, and changes go back through MangaJsonStore:
 * toggling updates or saves the manga, and delete resets the chapter's download fields and empties
 * its folder. Tapping a row inside Detail records the manga as recent and opens the Chapter
 * activity. While isLoading is true, every chapter index sits one adapter position below its list
 * index.
 */
package man.appworld.zh.adapter;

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
import man.appworld.R;

import java.io.File;
import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;
import man.appworld.zh.activity.Chapter;
import man.appworld.zh.activity.Detail;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {
    /**
     * When true, adapter position 0 is the loading row and chapter i is at position i+1.
     * getItemCount, getItemViewType, onBindViewHolder and the read toggle all apply this offset.
     */
    public boolean isLoading = true;
    private MangaInfo manga;
    private Context context;
    /**
     * Chapter list index of the highlighted row, not an adapter position. It is compared against
     * the offset-corrected position in onBindViewHolder and the focus listener.
     */
    private int selected_position;

    public DetailAdap(Context context, MangaInfo manga, int pSelectedRow) {
        this.context = context;
        this.manga = manga;
        this.selected_position = pSelectedRow;
    }


    @Override
    public int getItemCount() {
        // Example: 10 chapters while loading gives 11 rows, and 10 rows once isLoading is false.
        return manga.chapterList.size() + (isLoading ? 1 : 0);

    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the loading row, which can only be at the top. Every other row is type 1, a
        // chapter.
        if (isLoading && position == 0)
            return 0;
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @NonNull
    @Override
    public ChapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only chapter rows get the context in their holder; the loading holder is built with
        // null.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter_detail, parent, false);

            return new ChapterHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);

            return new ChapterHolder(null, view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {
        // Converts the adapter position to a chapter index. The loading row becomes -1, which the
        // range check below rejects, so it binds nothing.
        if (isLoading) {
            position--;
        }
        if (position >= manga.chapterList.size() || position < 0)
            return;

        MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
        if (chapter == null)
            return;
        // Captured for the listeners below. It is the chapter index at bind time, not the adapter
        // position.
        final int c_position = position;
        SwipeLayout swipeLayout = holder.swipeLayout;
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);

        //set drag view
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));

        final ImageButton btnDelete = swipeLayout.findViewById(R.id.btnClear);
        final ImageButton btnStatus = swipeLayout.findViewById(R.id.btnRead);

        // Holders are recycled, so earlier listeners are dropped first; otherwise each rebind
        // would stack one more animation listener.
        swipeLayout.removeAllSwipeListener();
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnClear));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));

            }
        });

        // The button tag mirrors the read state, 1 for read and 0 for unread. The click handler
        // reads it later to decide which way to toggle.
        if (chapter.isRead) {
            btnStatus.setImageResource(R.drawable.manga_read);
            btnStatus.setTag(1);
        } else {
            btnStatus.setImageResource(R.drawable.manga_unread);
            btnStatus.setTag(0);
        }

        // fRead is the fraction of the chapter read, clamped here: a read chapter with zero
        // progress shows as fully read, and values above 1 are capped at 1.
        if (chapter.fRead == 0 && chapter.isRead || chapter.fRead > 1)
            chapter.fRead = 1;

        // Posted so the bar is sized after layout, when readOffView has a measured height.
        // Example: a height of 80 with fRead 0.25 gives a bar 20 pixels high.
        holder.readView.post(() -> {
            int new_height = (int) ((holder.readOffView.getMeasuredHeight()) * chapter.fRead);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            params.height = new_height;
            holder.readView.setLayoutParams(params);
        });
        // Strips the manga title from the chapter name so only the chapter part remains.
        String name = chapter.name.replace(manga.name, "").trim();
        // The greedy pattern drops everything before the last occurrence of the chapter word, so
        // the name starts with that word.
        name = name.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        // Short leftovers such as "12" get the chapter word and a space put in front.
        if (name.length() <= 5)
            name = context.getString(R.string.chapter) + " " + name;
        holder.txtChapterName.setText(name);

        // The detail line prefers the update date and falls back to the description. It is hidden
        // when both are null or empty.
        if (chapter.updateDate != null && !chapter.updateDate.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.updateDate);
        } else if (chapter.desc != null && !chapter.desc.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.desc);
        } else
            holder.txtChapterDetail.setVisibility(View.GONE);
        // Shows progress as downloaded over total images, e.g. "3/20". Status 2 uses the highlight
        // color and any other status gray. With no downloads the text is cleared.
        if (chapter.downloadNumber > 0) {
            if (chapter.downloadStatus == 2) {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            } else
                holder.txtDownload.setTextColor(Color.GRAY);
            holder.txtDownload.setText(chapter.downloadNumber + "/" + chapter.imageList.size());
        } else
            holder.txtDownload.setText("");

        // Read chapters are drawn normal and half transparent; unread ones are bold and opaque.
        // Both branches set every property because recycled views keep their old values.
        if (chapter.isRead) {
            holder.txtChapterName.setTypeface(null, Typeface.NORMAL);
            holder.txtChapterDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);

            holder.txtChapterName.setAlpha(0.5f);
            holder.txtChapterDetail.setAlpha(0.5f);
            holder.txtDownload.setAlpha(0.5f);
        } else {
            holder.txtChapterName.setTypeface(null, Typeface.BOLD);
            holder.txtChapterDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);

            holder.txtChapterName.setAlpha(1f);
            holder.txtChapterDetail.setAlpha(1f);
            holder.txtDownload.setAlpha(1f);
        }

        // Resolves the theme's normal and selected background colors on each bind. The click and
        // focus listeners below reuse these two colors.
        Resources.Theme theme = context.getTheme();

        TypedValue bgColorAttribute = new TypedValue();
        TypedValue bgColorAttributeSelected = new TypedValue();


        theme.resolveAttribute(R.attr.backgroundColor, bgColorAttribute, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, bgColorAttributeSelected, true);
        int bgColor = bgColorAttribute.data;
        int bgColorSel = bgColorAttributeSelected.data;

        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(bgColorSel);
        } else {
            holder.contentLayout.setBackgroundColor(bgColor);
        }
        // Toggling to read sets the flag on the adapter's own manga and updates the store.
        // Toggling to unread clears the flag on the MangaInfo returned by mergeMangaInfo and saves
        // that instead. Either way only this row is rebound, at its adapter position (index plus
        // one while loading).
        btnStatus.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            ImageButton btnRead = (ImageButton) view;
            if ((int) btnRead.getTag() == 0) {
                btnRead.setImageResource(R.drawable.manga_read);
                btnRead.setTag(1);
                this.manga.chapterList.get(c_position).isRead = true;
                MangaJsonStore.updateManga(this.manga);
            } else {
                btnRead.setImageResource(R.drawable.manga_unread);
                btnRead.setTag(0);
                MangaInfo mangaInfo = AppHelper.getInstance().mergeMangaInfo(this.manga);
                mangaInfo.chapterList.get(c_position).isRead = false;
                MangaJsonStore.saveManga(mangaInfo);
            }
            notifyItemRangeChanged(c_position + (isLoading ? 1 : 0), 1);
        });
        // Works on the stored copy of the manga, or on the adapter's copy when none is stored. It
        // resets this chapter's download fields, empties its folder, saves, and asks the Detail
        // activity to reload. Any failure is only printed.
        btnDelete.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            try {
                MangaInfo oldManga = MangaJsonStore.loadManga(this.manga.name);
                if (oldManga == null) {
                    oldManga = this.manga;
                }
                oldManga.chapterList.get(c_position).downloadStatus = 0;
                oldManga.chapterList.get(c_position).downloadNumber = 0;
                oldManga.chapterList.get(c_position).imageList.clear();
                String path = AppHelper.storageRootPath + "/" + oldManga.name + "/" + oldManga.chapterList.get(c_position).name;
                // Removes every character outside the allowed set. The root and manga folder paths
                // below get the same filter, so the prefix checks compare like with like.
                path = path.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                File folder = new File(path);
                try {
                    // A failed cleanup is only printed, so the chapter record is still reset and
                    // saved. Only a folder inside the manga's own folder under the storage root is
                    // cleaned.
                    String rootDir = new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "")).getCanonicalPath() + File.separator;
                    String mangaDir = new File((AppHelper.storageRootPath + "/" + oldManga.name).replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "")).getCanonicalPath() + File.separator;
                    if (!mangaDir.equals(rootDir) && mangaDir.startsWith(rootDir) && folder.getCanonicalPath().startsWith(mangaDir))
                        FileUtils.cleanDirectory(folder); //clean out directory
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
                // When no chapter has a download status above zero, the manga's download task is
                // cancelled and its name is removed from the DOWNLOAD list in prefs.
                boolean bAllNotDownload = true;
                for (MangaInfo.ChapterInfo _chapterInfo : oldManga.chapterList) {

                    if (_chapterInfo.downloadStatus > 0) {
                        bAllNotDownload = false;
                        break;
                    }
                }
                if (bAllNotDownload) {
                    AppHelper.getInstance().cancelTask(oldManga.name);
                    ArrayList<String> downloads = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    downloads.remove(oldManga.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", downloads);
                }
                MangaJsonStore.saveManga(oldManga);
                ((Detail) context).refreshData();
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        });


        // Row taps open chapters only when the adapter is hosted by Detail.
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener((view) -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                // Records the new selection and paints this row at once. Other rows keep their old
                // background until they are rebound.
                setSelectedPos(c_position);
                view.setBackgroundColor(bgColorSel);
                // Moves the manga name to the front of the RECENT list, removing any earlier entry
                // so the name appears once.
                ArrayList<String> recent = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                recent.remove(manga.name);
                recent.add(0, manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", recent);
                // Saves the manga and publishes it through AppHelper.currentManga before starting
                // Chapter with the chapter index and manga name as extras.
                MangaJsonStore.saveManga(manga);
                AppHelper.currentManga = manga;
                Intent intent = new Intent(context, Chapter.class);
                intent.putExtra("iPosChapter", c_position);
                intent.putExtra("MangaName", manga.name);
                context.startActivity(intent);


            });


        }
        // On television, a focused row is highlighted. Losing focus restores the selected or
        // normal color, based on selected_position at that moment.
        if (AppHelper.isTelevision()) {
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(bgColorSel);
                } else {
                    v.setBackgroundColor(c_position == selected_position ? bgColorSel : bgColor);
                }
            });

        }
    }

    /**
     * Only stores the index and triggers no redraw, so highlights change only as rows are rebound.
     */
    public void setSelectedPos(int pSelectedRow) {
        this.selected_position = pSelectedRow;
    }
}
