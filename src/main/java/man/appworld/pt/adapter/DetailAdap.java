/*
 * Lists a manga's chapters with read progress, download count and swipe actions, with a loading
 * row at index 0 while isLoading is true. Each bound row maps its adapter position back to a
 * chapter index and wires a swipe menu. One swipe button toggles the read flag and persists the
 * manga through MangaJsonStore. The other clears the chapter's download state and files, and may
 * cancel the manga's download task. Tapping a row inside the Detail activity records the manga as
 * recent, saves it and opens the Chapter activity at that index.
 */
package man.appworld.pt.adapter;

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

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.R;
import man.appworld.pt.activity.Chapter;
import man.appworld.pt.activity.Detail;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {
    private int selected_position;
    private MangaInfo manga;
    private Context context;
    /**
     * When true, adapter row 0 is the loading row and every chapter sits one row lower.
     * getItemCount, getItemViewType and onBindViewHolder all read this field, so changing it
     * shifts every row and the list must be notified again.
     */
    public boolean isLoading = true;

    public DetailAdap(Context context, MangaInfo manga, int selected_position) {
        this.context = context;
        this.manga = manga;
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, final int rPosition) {
        int position = rPosition;

        // The first row is the loading indicator while loading
        if (isLoading) {
            // Example: adapter row 3 while loading shows chapter index 2.
            position--;
        }

        // Row 0 while loading maps to -1 and returns here, leaving the loading view as inflated.
        if (position >= manga.chapterList.size() || position < 0) {
            return;
        }

        final ChapterInfo chapterInfo = manga.chapterList.get(position);
        // Captured by the click listeners below so they act on the chapter index, not on the
        // adapter row.
        final int i_current_position = position;

        if (chapterInfo == null) {
            return;
        }

        // Set up swipe menu events
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wraper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wraper_2));

        ImageButton btn_reset = holder.swipeLayout.findViewById(R.id.btn_reset);
        ImageButton btn_mark_read = holder.swipeLayout.findViewById(R.id.btn_mark_read);

        // Recycled views keep their earlier listeners, so these are cleared before adding a new
        // one; otherwise the open animation would play once per bind.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_reset));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_mark_read));
            }
        });

        // The tag mirrors the read state, and the click handler decides from the tag which way to
        // toggle.
        if (chapterInfo.isRead) {
            btn_mark_read.setImageResource(R.drawable.ic_mark_read);
            btn_mark_read.setTag(1);
        } else {
            btn_mark_read.setImageResource(R.drawable.ic_mark_unread);
            btn_mark_read.setTag(0);
        }

        // fRead is used as a fraction of the progress bar height. A read chapter with no recorded
        // progress, or any value above 1, is set to a full bar.
        if ((chapterInfo.fRead == 0 && chapterInfo.isRead) || chapterInfo.fRead > 1) {
            chapterInfo.fRead = 1;
        }

        // Posted so that readOffView has been measured first. Example: fRead 0.5 with a measured
        // height of 80 gives a bar 40 pixels tall.
        holder.readView.post(() -> {
            int height = (int) (holder.readOffView.getMeasuredHeight() * chapterInfo.fRead);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            layoutParams.height = height;
            holder.readView.setLayoutParams(layoutParams);
        });

        // Strips the manga title, then replaces everything up to the last occurrence of the
        // chapter label with the label alone.
        String chapName = chapterInfo.name.replace(manga.name, "").trim()
                .replaceAll(".*" + context.getString(R.string.label_chapter), context.getString(R.string.label_chapter)).trim();

        // A fixed limit of five characters decides when the label is put in front, so "12" becomes
        // the label followed by " 12".
        if (chapName.length() <= 5) {
            chapName = context.getString(R.string.label_chapter) + " " + chapName;
        }

        holder.txtChapterName.setText(chapName);

        // The update date takes priority over the description; with neither, the detail line is
        // removed from the layout.
        if (chapterInfo.updateDate != null && !chapterInfo.updateDate.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapterInfo.updateDate);
        } else if (chapterInfo.desc != null && !chapterInfo.desc.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapterInfo.desc);
        } else {
            holder.txtChapterDetail.setVisibility(View.GONE);
        }

        // Shows progress such as 12/30 against the size of imageList. Status 2 uses the blue tint
        // and any other status uses grey.
        if (chapterInfo.downloadNumber > 0) {
            if (chapterInfo.downloadStatus == 2)
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            else
                holder.txtDownload.setTextColor(Color.GRAY);

            holder.txtDownload.setText(chapterInfo.downloadNumber + "/" + chapterInfo.imageList.size());
        } else {
            holder.txtDownload.setText("");
        }

        // Read rows use normal weight at half opacity and unread rows use bold at full opacity.
        // Both branches set every field so a recycled view does not carry the other state.
        if (chapterInfo.isRead) {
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
            holder.txtChapterName.setAlpha(1.0f);
            holder.txtChapterDetail.setAlpha(1.0f);
            holder.txtDownload.setAlpha(1.0f);
        }

        // Get Theme colors
        Resources.Theme theme = context.getTheme();
        TypedValue background = new TypedValue();
        TypedValue selectedBackground = new TypedValue();
        // The resolved data fields serve as the normal and selected background colours for this
        // row.
        theme.resolveAttribute(R.attr.backgroundColor, background, true);
        theme.resolveAttribute(R.attr.colorPrimary, selectedBackground, true);
        final int backColor = background.data;
        final int selectedBackColor = selectedBackground.data;

        // Initial color
        if (i_current_position == selected_position) {
            holder.contentLayout.setBackgroundColor(selectedBackColor);
        } else {
            holder.contentLayout.setBackgroundColor(backColor);
        }

        // Set up click events
        btn_mark_read.setOnClickListener((view) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            ImageButton v = (ImageButton) view;

            // Tag 0 means the chapter is currently unread, so this marks it read on the shared
            // manga object and stores that object with updateManga.
            if ((int) (v.getTag()) == 0) {
                v.setImageResource(R.drawable.ic_mark_read);
                v.setTag(1);
                manga.chapterList.get(i_current_position).isRead = true;
                MangaJsonStore.updateManga(manga);
            } else {
                v.setImageResource(R.drawable.ic_mark_unread);
                v.setTag(0);
                // The unread flag is cleared on the object mergeMangaInfo returns, and saveManga
                // then stores that object.
                MangaInfo copyManga = AppHelper.getInstance().mergeMangaInfo(manga);
                copyManga.chapterList.get(i_current_position).isRead = false;
                MangaJsonStore.saveManga(copyManga);
            }

            // Adds one while the loading row is present, so the refresh targets the adapter row
            // rather than the chapter index.
            notifyItemRangeChanged(i_current_position + (isLoading ? 1 : 0), 1);
        });

        btn_reset.setOnClickListener((view) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            try {
                // Prefers the stored copy found by manga name, and falls back to the in-memory
                // manga when none is found.
                MangaInfo copyManga = MangaJsonStore.loadManga(manga.name);
                if (copyManga == null) {
                    copyManga = manga;
                }

                ChapterInfo copyChap = copyManga.chapterList.get(i_current_position);
                copyChap.downloadStatus = 0;
                copyChap.downloadNumber = 0;
                copyChap.imageList.clear();

                // clear downloaded files
                String path = AppHelper.storageRootPath + "/"
                        + copyManga.name + "/"
                        + copyChap.name;
                // Removes every character other than ASCII word characters, Cyrillic letters,
                // slash, dot and hyphen from each path. For example, a space in a name is dropped.
                String cleanPath = path.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                String mangaPath = (AppHelper.storageRootPath + "/" + copyManga.name).replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                String rootPath = AppHelper.storageRootPath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                File file = new File(cleanPath);
                try {
                    // A failed clean is only printed; the reset is still saved.
                    // Only a directory inside the manga's folder under the storage root is cleaned.
                    String rootDir = new File(rootPath).getCanonicalPath() + File.separator;
                    String mangaDir = new File(mangaPath).getCanonicalPath() + File.separator;
                    // Canonical paths resolve ".." and links. The trailing separator keeps a
                    // sibling folder such as "/root/Naruto2" from matching the manga folder
                    // "/root/Naruto/".
                    if (mangaDir.startsWith(rootDir) && file.getCanonicalPath().startsWith(mangaDir))
                        FileUtils.cleanDirectory(file);
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                // The download task is cancelled only when no chapter of the manga still has a
                // status above zero. This chapter now counts as zero.
                boolean needToCancelDownload = true;

                for (ChapterInfo chapterInfo1 : copyManga.chapterList) {
                    if (chapterInfo1.downloadStatus > 0) {
                        needToCancelDownload = false;
                        break;
                    }
                }

                if (needToCancelDownload) {
                    // Cancel download
                    AppHelper.getInstance().cancelTask(copyManga.name);

                    // Drops the manga's name from the stored DOWNLOAD list so it is no longer
                    // listed as downloading.
                    ArrayList<String> listDown = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    listDown.remove(copyManga.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", listDown);
                }

                // Saved even when the folder clean above failed, and then refreshData is called on
                // the context. Any exception in this handler is printed and ignored.
                MangaJsonStore.saveManga(copyManga);

                ((Detail) context).refreshData();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        });

        // Row taps open chapters only when the adapter is hosted by Detail.
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener((v) -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                // Only this row is repainted; the previously selected row keeps its colour until
                // it is bound again.
                setSelectedPos(i_current_position);
                v.setBackgroundColor(selectedBackColor);

                // Set recent
                ArrayList<String> listRecent = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                // Removing the name before inserting it at 0 keeps it in RECENT once, at the
                // front.
                listRecent.remove(manga.name);
                listRecent.add(0, manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", listRecent);

                MangaJsonStore.saveManga(manga);
                // The manga is saved and placed in AppHelper.currentManga before Chapter starts,
                // which receives the chapter index and manga name as extras.
                AppHelper.currentManga = manga;

                Intent intent = new Intent(context, Chapter.class);
                intent.putExtra("iPosChapter", i_current_position);
                intent.putExtra("MangaName", manga.name);
                safeStartActivity(context, intent);
            });
        }

        if (AppHelper.isTelevision()) {
            holder.contentLayout.setOnFocusChangeListener((view, isFocus) -> {
                if (isFocus) {
                    view.setBackgroundColor(selectedBackColor);
                } else {
                    view.setBackgroundColor(i_current_position == selected_position ? selectedBackColor : backColor);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoading && position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public ChapterHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        // Type 1 is a chapter row. Type 0, which only row 0 gets while loading, uses the loading
        // layout with a null context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail, parent, false);
            return new ChapterHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new ChapterHolder(null, view);
        }
    }

    // Logs the call and starts the activity unless the intent is null
    public static void safeStartActivity(Context context, Intent intent) {
        // Writes a fixed log line on every call, even when the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // One extra row while loading; for example, 20 chapters give 21 rows.
        return manga.chapterList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    /**
     * Only stores the index; rows keep their current background until they are bound again.
     */
    public void setSelectedPos(int p) {
        selected_position = p;
    }

}
