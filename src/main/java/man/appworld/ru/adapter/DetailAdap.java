/*
 * Shows a manga's chapters on the detail screen, each row swipeable to reveal a read toggle and a
 * clear-download button. While isLoading is true, a progress row sits at adapter position 0, so a
 * chapter's index is its adapter position minus one, and notify calls add the one back. Tapping a
 * row moves the manga to the front of the "RECENT" list, saves it and opens the Chapter activity.
 * The read toggle and clear button persist changes through MangaJsonStore. Clearing also deletes
 * the chapter's files and, once no chapter is downloaded, cancels the manga's task and removes it
 * from the "DOWNLOAD" list.
 */
package man.appworld.ru.adapter;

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
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.ru.activity.Chapter;
import man.appworld.ru.activity.Detail;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {
    /**
     * Item count, view types and position shifts all depend on this flag, so the owner must notify
     * the adapter after changing it.
     */
    public boolean isLoading = true;
    private Context context;
    private MangaInfo manga;
    private int selected_position;

    public DetailAdap(Context context, MangaInfo manga, int selected_position) {
        this.context = context;
        this.manga = manga;
        this.selected_position = selected_position;
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Type 1 is a chapter row; type 0 is the progress row, whose holder gets a null context.
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_detail_item, parent, false);
            return new ChapterHolder(this.context, itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            return new ChapterHolder(null, itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {
        // With the progress row at 0, adapter position 3 maps to chapter 2, and position 0 maps to
        // -1 and is rejected below.
        if (isLoading) {
            position--;
        }
        if (position >= manga.chapterList.size() || position < 0) {
            return;
        }
        final MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
        if (chapter == null) return;
        final int index = position;

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);  //add click action for close
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));

        final ImageButton btnClear = holder.swipeLayout.findViewById(R.id.btnClear);
        final ImageButton imgIsRead = holder.swipeLayout.findViewById(R.id.imgIsRead);
        // Clearing first keeps swipe listeners from stacking up on a recycled holder.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnClear));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.imgIsRead));
            }
        });

        // The tag mirrors the read state; the click handler reads the tag, not chapter.isRead.
        if (chapter.isRead) {
            imgIsRead.setImageResource(R.drawable.ic_is_read);
            imgIsRead.setTag(1);
        } else {
            imgIsRead.setImageResource(R.drawable.ic_not_read);
            imgIsRead.setTag(0);
        }

        // Normalizes the read fraction on the model itself: a read chapter with no recorded
        // progress shows as fully read, and 1.4 is clamped to 1.
        if ((chapter.fRead == 0f && chapter.isRead) || (chapter.fRead > 1f)) {
            chapter.fRead = 1f;
        }

        // Posted so readOffView has been measured; e.g. 80 px tall with fRead 0.25 gives a 20 px
        // bar, the cast truncating any fraction.
        holder.readView.post(() -> {
            RelativeLayout.LayoutParams params;
            int layoutHeight = (int) (holder.readOffView.getMeasuredHeight() * chapter.fRead);
            params = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            params.height = layoutHeight;
            holder.readView.setLayoutParams(params);
        });
        String s = chapter.name.replace(manga.name, "").trim();
        s = s.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        // Here the threshold is a fixed 5 characters: "12" gets the chapter word as a prefix,
        // "123456" is shown bare.
        if (s.length() <= 5) {
            s = context.getString(R.string.chapter) + " " + s;
        }
        holder.txtChapterName.setText(s);
        // The update date takes priority over the description; with neither, the line is hidden.
        if (chapter.updateDate != null && !chapter.updateDate.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.updateDate);
        } else if (chapter.desc != null && !chapter.desc.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.desc);
        } else {
            holder.txtChapterDetail.setVisibility(View.GONE);
        }
        // Shows downloaded images over the chapter's image count, e.g. "7/20", in a fixed colour
        // when downloadStatus is 2 and grey otherwise.
        if (chapter.downloadNumber > 0) {
            if (chapter.downloadStatus == 2) {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            } else {
                holder.txtDownload.setTextColor(Color.GRAY);
            }
            holder.txtDownload.setText(chapter.downloadNumber + "/" + chapter.imageList.size());
        } else {
            holder.txtDownload.setText("");
        }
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
        // TypedValue.data holds the colour when each attribute resolves to a colour value.
        Resources.Theme theme = context.getTheme();

        TypedValue backgroundColor = new TypedValue();
        TypedValue colorPrimary = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColor, true);
        theme.resolveAttribute(R.attr.colorPrimary, colorPrimary, true);

        int colorBackground2 = backgroundColor.data; // Lấy giá trị màu
        int colorPrimaryValue = colorPrimary.data; // Lấy giá trị màu

        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(colorPrimaryValue);
        } else {
            holder.contentLayout.setBackgroundColor(colorBackground2);
        }
        // Marking read changes this.manga and updates it in the store; marking unread changes the
        // chapter in the merged MangaInfo and saves that. Either way, one row is refreshed at
        // index plus the progress-row offset.
        imgIsRead.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            int tag = (int) imgIsRead.getTag();
            if (tag == 0) {
                imgIsRead.setImageResource(R.drawable.ic_is_read);
                imgIsRead.setTag(1);
                this.manga.chapterList.get(index).isRead = true;
                MangaJsonStore.updateManga(this.manga);
            } else {
                imgIsRead.setImageResource(R.drawable.ic_not_read);
                imgIsRead.setTag(0);
                MangaInfo mangaInfo = AppHelper.getInstance().mergeMangaInfo(manga);
                mangaInfo.chapterList.get(index).isRead = false;
                MangaJsonStore.saveManga(mangaInfo);
            }
            notifyItemRangeChanged(index + (isLoading ? 1 : 0), 1);
        });
        btnClear.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            try {
                MangaInfo mangaInfo = MangaJsonStore.loadManga(manga.name);
                if (mangaInfo == null) {
                    mangaInfo = manga;
                }
                // index was captured at bind time and is applied to the stored copy, which is
                // assumed to list the chapters in the same order.
                MangaInfo.ChapterInfo clearedChapter = mangaInfo.chapterList.get(index);
                clearedChapter.downloadStatus = 0;
                clearedChapter.downloadNumber = 0;
                clearedChapter.imageList.clear();
                String fileName = AppHelper.storageRootPath + "/" + mangaInfo.name + "/" + clearedChapter.name;
                // Characters other than word characters, Cyrillic letters, digits, '/', '.' and
                // '-' are removed, so "My Manga" becomes "MyManga". All three paths are filtered
                // the same way so the prefix checks below compare like with like.
                fileName = fileName.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                String mangaPath = (AppHelper.storageRootPath + "/" + mangaInfo.name).replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                String rootPath = AppHelper.storageRootPath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                File pathFile = new File(fileName);
                // A failure to clean the folder is printed and ignored, so the download state is
                // still reset and saved. Only a directory inside the manga's folder under the
                // storage root is cleaned.
                try {
                    // The trailing separator makes the checks match whole folders, so "/root/ab/x"
                    // does not count as inside "/root/a".
                    String rootDir = new File(rootPath).getCanonicalPath() + File.separator;
                    String mangaDir = new File(mangaPath).getCanonicalPath() + File.separator;
                    if (mangaDir.startsWith(rootDir) && pathFile.getCanonicalPath().startsWith(mangaDir))
                        FileUtils.cleanDirectory(pathFile);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // isCancel stays true only when no chapter of the manga has a downloadStatus above
                // zero.
                boolean isCancel = true;
                for (MangaInfo.ChapterInfo chapterInfo : mangaInfo.chapterList) {
                    if (chapterInfo.downloadStatus > 0) {
                        isCancel = false;
                        break;
                    }
                }
                if (isCancel) {
                    AppHelper.getInstance().cancelTask(mangaInfo.name);
                    ArrayList<String> downloadSetManga = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    downloadSetManga.remove(mangaInfo.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", downloadSetManga);
                }
                // refreshData runs after the save. The cast assumes the context is a Detail; any
                // failure here is caught below and printed.
                MangaJsonStore.saveManga(mangaInfo);
                ((Detail) context).refreshData();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                // Only the tapped row is recoloured directly; the previously selected row keeps
                // its colour until it is rebound.
                setSelectedPos(index);
                v.setBackgroundColor(colorPrimaryValue);
                // Removing before inserting at the front keeps the name unique: [A, B, C] becomes
                // [C, A, B] when C is tapped.
                ArrayList<String> recentSetManga = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                recentSetManga.remove(manga.name);
                recentSetManga.add(0, manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", recentSetManga);
                MangaJsonStore.saveManga(manga);

                // The intent carries only the chapter index and manga name; the manga object is
                // left in the static AppHelper.currentManga.
                AppHelper.currentManga = manga;
                Intent intentChapter = new Intent(context, Chapter.class);
                intentChapter.putExtra("iPosChapter", index);
                intentChapter.putExtra("MangaName", manga.name);

                startActivityWithLog(context, intentChapter);
            });
        }

        if (AppHelper.isTelevision()) {
            holder.contentLayout.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(colorPrimaryValue);
                } else {
                    // On focus loss the bind-time index is compared with the current selection to
                    // pick the colour.
                    view.setBackgroundColor(index == selected_position ? colorPrimaryValue : colorBackground2);
                }
            });
        }
    }

    // Logs the call and starts the activity unless the intent is null
    public static void startActivityWithLog(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // Adds one for the progress row while loading.
        return manga.chapterList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoading) {
            // Only the first position is the progress row, and only while loading.
            return (position == 0) ? 0 : 1;
        } else {
            return 1;
        }
    }

    /**
     * Only stores the index; nothing is redrawn until rows are rebound.
     */
    public void setSelectedPos(int selectedPost) {
        this.selected_position = selectedPost;
    }
}
