/*
 * Binds a manga's chapters into swipeable rows on the detail screen, with an extra leading loading
 * row while isLoading is true, so in that state adapter positions are one more than chapter
 * indices. Each row shows a cleaned chapter title, the update date or description, download
 * progress, and a bar sized by the read fraction. Swiping reveals buttons that toggle the read
 * flag or reset a chapter's download, both saving through MangaJsonStore. When the context is the
 * Detail activity, tapping a row records the manga as recent and opens the Chapter activity at
 * that chapter. getItemCount, getItemViewType and binding all apply the same isLoading shift.
 */
package man.appworld.pl.adapter;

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
import man.appworld.R;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;
import man.appworld.pl.activity.Chapter;
import man.appworld.pl.activity.Detail;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {
    private Context context;
    private int selected_position;
    private MangaInfo manga;
    /**
     * Read by getItemCount, getItemViewType, onBindViewHolder and the read-toggle refresh; while
     * it is true all of them shift positions by one.
     */
    public boolean isLoading = true;

    public DetailAdap(Context context, MangaInfo manga, int selected_position) {
        this.context = context;
        this.manga = manga;
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {
        // the first row is the loading indicator while loading
        if (isLoading) --position;

        // The loading row maps to -1 and is skipped here, as is any position past the end; for
        // example, adapter position 3 binds chapter 2 while loading.
        if (position >= manga.chapterList.size() || position < 0) return;
        // Captured by the listeners below, which index chapterList with this chapter index, not
        // the adapter position.
        final int chapterPosition = position;

        MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
        if (chapter == null) return;

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);

        //Swipe-> Left
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        //Swipe-> Right
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));

        ImageButton btnDownload = holder.swipeLayout.findViewById(R.id.btn_download);
        ImageButton btnCheckRead = holder.swipeLayout.findViewById(R.id.btnCheckRead);

        // Holders are recycled, so earlier listeners are cleared before one is added; otherwise
        // every rebind would stack another animation handler.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_download));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnCheckRead));
            }
        });

        if (chapter.isRead) {
            btnCheckRead.setImageResource(R.drawable.check_chapter_done);
            // The tag holds the read state (1 read, 0 unread) that the click handler below reads
            // and flips.
            btnCheckRead.setTag(1);
        } else {
            btnCheckRead.setImageResource(R.drawable.check_chapter_0);
            btnCheckRead.setTag(0);
        }

        // Normalizes the read fraction: a read chapter with no recorded progress, or any value
        // above 1, is drawn as fully read.
        if ((chapter.fRead == 0f && chapter.isRead == true) || chapter.fRead > 1.0f) {
            chapter.fRead = 1.0f;
        }

        // Posted so that readOffView has been measured; the bar height is that height times fRead,
        // so 120 px at 0.25 gives 30 px.
        holder.readView.post(() -> {
            int readHeight = (int) (holder.readOffView.getMeasuredHeight() * chapter.fRead);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            lp.height = readHeight;
            holder.readView.setLayoutParams(lp);
        });

        // Drops the manga name and everything before the last chapter label, so 'Foo Vol 2 Chapter
        // 12' with manga Foo becomes 'Chapter 12'; a result of five characters or fewer, such as
        // '12', gets the label put in front.
        String nameChapter = chapter.name.replace(manga.name, "").trim();
        nameChapter = nameChapter.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        if (nameChapter.length() <= 5) nameChapter = context.getString(R.string.chapter) + " " + nameChapter;
        holder.txtChapterName.setText(nameChapter);

        // update chapter detail
        if (chapter.updateDate != null && !chapter.updateDate.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.updateDate);
        } else if (chapter.desc != null && !chapter.desc.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.desc);
        } else {
            // With neither an update date nor a description, the detail line takes no space.
            holder.txtChapterDetail.setVisibility(View.GONE);
        }

        // update font color download
        if (chapter.downloadNumber > 0) {
            // Progress reads downloaded over total images, for example '7/20'; status 2 gets the
            // blue color and any other status grey, while zero downloads shows an empty label.
            if (chapter.downloadStatus == 2)
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            else holder.txtDownload.setTextColor(Color.GRAY);
            holder.txtDownload.setText(chapter.downloadNumber + "/" + chapter.imageList.size());
        } else
            holder.txtDownload.setText("");

        // update bold fonts and alpha
        if (chapter.isRead) {
            holder.txtChapterName.setTypeface(null, Typeface.NORMAL);
            holder.txtChapterDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);

            holder.txtChapterName.setAlpha(0.5F);
            holder.txtChapterDetail.setAlpha(0.5F);
            holder.txtDownload.setAlpha(0.5F);
        } else {
            holder.txtChapterName.setTypeface(null, Typeface.BOLD);
            holder.txtChapterDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);

            holder.txtChapterName.setAlpha(1);
            holder.txtChapterDetail.setAlpha(1);
            holder.txtDownload.setAlpha(1);
        }

        // Row colors are resolved from the theme on every bind: backgroundColor for normal rows,
        // colorControlHighlight for the selected or focused one.
        Resources.Theme theme = context.getTheme();

        TypedValue backgroundColorAttr = new TypedValue();
        TypedValue lightgray = new TypedValue();

        theme.resolveAttribute(R.attr.backgroundColor, backgroundColorAttr, true);
        theme.resolveAttribute(R.attr.colorControlHighlight, lightgray, true);

        final int background = backgroundColorAttr.data;
        final int lightgray2 = lightgray.data;

        // Compares the chapter index, so selected_position is a chapter index, not an adapter
        // position.
        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(lightgray2);
        } else {
            holder.contentLayout.setBackgroundColor(background);
        }

        btnCheckRead.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            ImageButton btnChecked = (ImageButton) view;
            // Flips the state kept in the tag. Marking as read sets the flag on the in-memory
            // chapter and calls updateManga. Unmarking saves the object returned by mergeMangaInfo
            // with that chapter's flag cleared.
            int x = (int) btnChecked.getTag();
            if (x == 0) {
                btnChecked.setImageResource(R.drawable.check_chapter_done);
                btnChecked.setTag(1);
                manga.chapterList.get(chapterPosition).isRead = true;
                MangaJsonStore.updateManga(manga);
            } else {
                btnChecked.setImageResource(R.drawable.check_chapter_0);
                btnChecked.setTag(0);
                MangaInfo mangaResave = AppHelper.getInstance().mergeMangaInfo(manga);
                mangaResave.chapterList.get(chapterPosition).isRead = false;
                MangaJsonStore.saveManga(mangaResave);
            }
            // Adds the loading-row offset back, turning the chapter index into the adapter
            // position to rebind.
            notifyItemRangeChanged(chapterPosition + (isLoading ? 1 : 0), 1);
        });

        btnDownload.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            try {
                // Works on the stored copy when one loads, falls back to the in-memory manga, then
                // clears the chapter's status, count and image list.
                MangaInfo mgResave = MangaJsonStore.loadManga(manga.name);
                if (mgResave == null) mgResave = manga;
                MangaInfo.ChapterInfo chapterInfo = mgResave.chapterList.get(chapterPosition);

                chapterInfo.downloadStatus = 0;
                chapterInfo.downloadNumber = 0;
                chapterInfo.imageList.clear();

                String path = AppHelper.storageRootPath + "/" + mgResave.name + "/" + chapterInfo.name;
                // Removes every run of characters outside word characters, the two escaped Unicode
                // ranges, digits, underscore, slash, dot and hyphen before the File is built.
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File dRemove = new File(path);
                try {
                    // The folder is emptied only when its canonical path lies under the manga's
                    // folder under the storage root. A failure here is printed and the reset still goes on.
                    File storageRoot = new File(AppHelper.storageRootPath + "/").getCanonicalFile();
                    // mangaRoot goes through the same character filter as the chapter path, and
                    // both roots are canonicalized so that symlinks and dot segments are resolved
                    // before the prefix checks.
                    File mangaRoot = new File((AppHelper.storageRootPath + "/" + mgResave.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalFile();
                    if (isInsideDirectory(storageRoot, mangaRoot) && isInsideDirectory(mangaRoot, dRemove.getCanonicalFile()))
                        FileUtils.cleanDirectory(dRemove);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The manga leaves the download queue only when no chapter still has a status
                // above zero: its task is cancelled and its name is dropped from the DOWNLOAD
                // preference list.
                boolean empty = true;
                for (MangaInfo.ChapterInfo ch : mgResave.chapterList) {
                    if (ch.downloadStatus > 0) {
                        empty = false;
                        break;
                    }
                }

                if (empty) {
                    AppHelper.getInstance().cancelTask(mgResave.name);

                    ArrayList<String> listDownload = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    listDownload.remove(mgResave.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", listDownload);
                }

                // Saves after any queue change, then asks the Detail screen to reload; any failure
                // in this handler is printed and the steps after it do not run.
                MangaJsonStore.saveManga(mgResave);
                ((Detail) context).refreshData();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });

        // Row taps are wired only when the adapter's context is the Detail activity.
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                // Only this row is repainted now; the row selected before keeps its highlight
                // until it is rebound.
                setSelectedPos(chapterPosition);
                view.setBackgroundColor(lightgray2);

                // Moves the manga to the front of RECENT, first removing its earlier entry.
                ArrayList<String> recentList = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                recentList.remove(manga.name);
                recentList.add(0, manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", recentList);

                MangaJsonStore.saveManga(manga);

                // currentManga is set before the start, and the chapter index and manga name go
                // along as extras.
                AppHelper.currentManga = manga;

                Intent i = new Intent(context, Chapter.class);
                i.putExtra("iPosChapter", chapterPosition);
                i.putExtra("MangaName", manga.name);
                safeStartActivity(context, i);
            });
        }

        if (AppHelper.isTelevision()) {
            // Focus shows the highlight, and losing it restores the highlight only if this chapter
            // is still the selected one at that moment.
            holder.contentLayout.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(lightgray2);
                } else {
                    view.setBackgroundColor(chapterPosition == selected_position ? lightgray2 : background);
                }
            });
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Chapter rows get the context; the loading row is created with a null context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter, parent, false);
            return new ChapterHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new ChapterHolder(null, view);
        }
    }


    /**
     * Prefix test on paths after a separator is added to the base, so /a/bc is not inside /a/b,
     * and a directory is not inside itself; the callers pass canonical files.
     */
    private static boolean isInsideDirectory(File base, File target) {
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
        return target.getPath().startsWith(basePath);
    }

    /**
     * Logs a fixed message, then returns for a null intent or starts the activity from the given
     * context.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        context.startActivity(intent);

    }

    @Override
    public int getItemCount() {
        // One extra row for the loading indicator while isLoading is true.
        return manga.chapterList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 selects the loading layout in onCreateViewHolder and type 1 a chapter row; this
        // agrees with the position shift in binding.
        if (isLoading && position == 0)
            return 0;
        else return 1;
    }

    /**
     * Stores a chapter index without notifying the adapter, so highlights change only as rows
     * rebind.
     */
    public void setSelectedPos(int position) {
        this.selected_position = position;
    }
}
