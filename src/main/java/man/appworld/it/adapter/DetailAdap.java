/*
 * Binds a manga's chapters to swipeable rows on the detail screen, with an extra loading row at
 * adapter position 0 while the public isLoading flag is true. getItemCount, getItemViewType and
 * onBindViewHolder all read isLoading, so an adapter position maps to chapter index pos - 1 while
 * loading and to pos otherwise. Each row shows a shortened title, a date or description, download
 * progress and a read bar. Swiping reveals buttons that toggle read state or clear a chapter's
 * downloaded files, both writing through MangaJsonStore. Tapping a row inside Detail records the
 * manga as most recent and opens Chapter at that index.
 */
package man.appworld.it.adapter;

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
import man.appworld.it.activity.Chapter;
import man.appworld.it.activity.Detail;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {
    private Context context;
    private MangaInfo manga;
    /**
     * Starts true, so the first binding pass treats position 0 as the loading row. Changing it
     * shifts every chapter row by one; the read toggle reads it again at click time to compute its
     * adapter position.
     */
    public boolean isLoading;
    private int selected_position;

    public DetailAdap(Context context, MangaInfo manga, int selected_position) {
        this.context = context;
        this.isLoading = true;
        this.manga = manga;
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder chapHolder, int pos) {
        // Turns the adapter position into a chapter index. The loading row maps to -1 and the
        // guard below returns, so its layout is left as inflated.
        final int position;
        if (isLoading)
            position = pos - 1;
        else
            position = pos;
        if (position >= manga.chapterList.size() || position < 0) return;

        final MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
        if (chapter == null) return;
        // Swipe setup runs on every bind: a left drag reveals bottom_wrapper, a right drag reveals
        // bottom_wrapper_2, and a tap closes an open row.
        chapHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        chapHolder.swipeLayout.setClickToClose(true);
        chapHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, chapHolder.itemView.findViewById(R.id.bottom_wrapper));
        chapHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, chapHolder.itemView.findViewById(R.id.bottom_wrapper_2));

        ImageButton imgdelete = chapHolder.swipeLayout.findViewById(R.id.btnClear);
        ImageButton imgMarkRead = chapHolder.swipeLayout.findViewById(R.id.btnRead);
        // Clears listeners left by an earlier bind of this recycled holder, so the open animation
        // is attached only once.
        chapHolder.swipeLayout.removeAllSwipeListener();
        chapHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnClear));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // The button's tag mirrors isRead (1 for read, 0 for unread), and the click handler below
        // reads it to decide which way to toggle.
        if (chapter.isRead) {
            imgMarkRead.setImageResource(R.drawable.manga_read);
            imgMarkRead.setTag(1);
        } else {
            imgMarkRead.setImageResource(R.drawable.manga_unread);
            imgMarkRead.setTag(0);
        }

        float f = chapter.fRead;
        // fRead is the read fraction drawn by the bar. A read chapter with fraction 0 counts as
        // fully read, and values above 1 are clamped to 1.
        if ((f == 0 && chapter.isRead) || f > 1)
            chapter.fRead = 1;

        // Posted so the height is computed after layout, once readOffView has a measured height.
        // With a measured height of 80 px and fRead 0.25, the read bar becomes 20 px tall.
        chapHolder.readView.post(() -> {
            int real_height = (int)(chapHolder.readOffView.getMeasuredHeight() * chapter.fRead);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)chapHolder.readView.getLayoutParams();
            lp.height = real_height;
            chapHolder.readView.setLayoutParams(lp);
        });

        // Same shortening as in the chapter picker, but the word is put in front when five
        // characters or fewer remain. For example, '12.5' becomes 'W 12.5'.
        String AC_SimpleConte = chapter.name.replace(manga.name, "").trim();
        AC_SimpleConte = AC_SimpleConte.replaceAll(".*"+context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        if (AC_SimpleConte.length() <= 5)
            AC_SimpleConte = context.getString(R.string.chapter)+" "+AC_SimpleConte;
        chapHolder.txtChapterName.setText(AC_SimpleConte);

        // updateDate takes priority over desc; with neither, the detail line is removed from the
        // layout.
        if (chapter.updateDate != null && !chapter.updateDate.isEmpty()) {
            chapHolder.txtChapterDetail.setVisibility(View.VISIBLE);
            chapHolder.txtChapterDetail.setText(chapter.updateDate);
        } else if (chapter.desc != null && !chapter.desc.isEmpty()) {
            chapHolder.txtChapterDetail.setVisibility(View.VISIBLE);
            chapHolder.txtChapterDetail.setText(chapter.desc);
        } else {
            chapHolder.txtChapterDetail.setVisibility(View.GONE);
        }

        // Progress is shown as downloaded count over image count, such as 7/20. The text uses a
        // fixed colour for status 2 and grey otherwise, and is empty when nothing has been
        // downloaded.
        if (chapter.downloadNumber > 0) {
            if (chapter.downloadStatus == 2)
                chapHolder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            else
                chapHolder.txtDownload.setTextColor(Color.GRAY);
            chapHolder.txtDownload.setText(chapter.downloadNumber+"/"+chapter.imageList.size());
        } else {
            chapHolder.txtDownload.setText("");
        }




        //set alpha for new or readed
        if (chapter.isRead) {
            // Read chapters are plain and half transparent, and unread ones are bold and opaque,
            // across all three texts.
            chapHolder.txtChapterName.setTypeface(null, Typeface.NORMAL);
            chapHolder.txtChapterDetail.setTypeface(null, Typeface.NORMAL);
            chapHolder.txtDownload.setTypeface(null, Typeface.NORMAL);
            chapHolder.txtChapterName.setAlpha(0.5f);
            chapHolder.txtChapterDetail.setAlpha(0.5f);
            chapHolder.txtDownload.setAlpha(0.5f);
        }   else
        {
            chapHolder.txtChapterName.setTypeface(null, Typeface.BOLD);
            chapHolder.txtChapterDetail.setTypeface(null, Typeface.BOLD);
            chapHolder.txtDownload.setTypeface(null, Typeface.BOLD);
            chapHolder.txtChapterName.setAlpha(1f);
            chapHolder.txtChapterDetail.setAlpha(1f);
            chapHolder.txtDownload.setAlpha(1f);
        }

        // Theme colours are resolved on each bind from the backgroundColor and
        // backgroundColorSelected attributes.
        Resources.Theme theme = context.getTheme();
        TypedValue resolveBg = new TypedValue();
        TypedValue resolveTeriaryBg = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, resolveBg, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, resolveTeriaryBg, true);
        int colorBg = resolveBg.data;
        int colorTertiaryBg = resolveTeriaryBg.data;

        //set selected background color
        if (position == this.selected_position) {
            chapHolder.contentLayout.setBackgroundColor(colorTertiaryBg);

        } else {
            chapHolder.contentLayout.setBackgroundColor(colorBg);
        }
        // Toggles read state. Marking a chapter read edits the in-memory manga and calls
        // updateManga. Marking it unread edits the chapter in the MangaInfo returned by
        // mergeMangaInfo and saves that with saveManga.
        imgMarkRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            ImageButton bt = (ImageButton) v;
            int tag = (int) bt.getTag();
            if (tag == 0) {
                bt.setImageResource(R.drawable.manga_read);
                bt.setTag(1);
                manga.chapterList.get(position).isRead = true;
                MangaJsonStore.updateManga(manga);
            } else {
                bt.setImageResource(R.drawable.manga_unread);
                bt.setTag(0);
                MangaInfo mi = AppHelper.getInstance().mergeMangaInfo(manga);
                MangaInfo.ChapterInfo ci1 = mi.chapterList.get(position);
                ci1.isRead = false;
                MangaJsonStore.saveManga(mi);

            }
            // Rebinds only this row, adding the loading-row offset back to turn the chapter index
            // into an adapter position.
            notifyItemRangeChanged(position + (isLoading ? 1 : 0), 1);
        });
        // Clears a chapter's downloads. It uses the stored manga loaded by name, or the in-memory
        // one if none loads, resets the chapter's status, count and image list, empties its folder
        // and saves.
        imgdelete.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        final MangaInfo mangaInfo = MangaJsonStore.loadManga(manga.name);
                        MangaInfo mi1 = mangaInfo == null ? manga : mangaInfo;
                        MangaInfo.ChapterInfo ci = mi1.chapterList.get(position);
                        ci.downloadStatus = 0;
                        ci.downloadNumber = 0;
                        ci.imageList.clear();

                        final String deleteDir = (AppHelper.storageRootPath + "/" + mi1.name + "/" + ci.name);
                        // All three paths go through the same pattern, which removes every run of
                        // characters other than word characters, the listed Unicode ranges, '/',
                        // '.' and '-'. A folder named 'One Piece!' becomes 'OnePiece'. Filtering
                        // all three the same way keeps them comparable.
                        final String pathToDelete = deleteDir.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        final String mangaPath = (AppHelper.storageRootPath + "/" + mi1.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        final String rootPath = AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        final File dir = new File(pathToDelete);
                        // cleanDirectory empties the folder but keeps it. A failure, such as a
                        // missing folder, is only printed, so the chapter record is still reset
                        // and saved. Only a directory inside the manga's folder under the storage
                        // root is cleaned.
                        try {
                            // A separator is added to the canonical paths before the prefix
                            // checks, so a sibling folder such as 'root2' does not pass as inside
                            // 'root'.
                            String rootDir = new File(rootPath).getCanonicalPath() + File.separator;
                            String mangaDir = new File(mangaPath).getCanonicalPath() + File.separator;
                            if (mangaDir.startsWith(rootDir) && dir.getCanonicalPath().startsWith(mangaDir))
                                FileUtils.cleanDirectory(dir);
                        } catch (final Throwable e) {
                            e.printStackTrace();
                        }

                        boolean isDeleted = true;
                        // The manga counts as fully cleared only when no chapter still has
                        // downloadStatus above zero.
                        for (MangaInfo.ChapterInfo chapterInfo : mi1.chapterList) {
                            if (chapterInfo.downloadStatus > 0) {
                                isDeleted = false;
                                break;
                            }
                        }

                        if (isDeleted) {
                            // For a fully cleared manga, its task is cancelled and its name is
                            // removed from the DOWNLOAD preference list.
                            AppHelper.getInstance().cancelTask(mi1.name);
                            ArrayList<String> mangaD = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                            mangaD.remove(mi1.name);
                            AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", mangaD);
                        }
                        // The record is saved even when cleaning the folder failed, and the Detail
                        // host is then asked to refresh.
                        MangaJsonStore.saveManga(mi1);
                        ((Detail)context).refreshData();
                    } catch (Throwable e) {
                        // Any failure in this handler, including loading or saving, is only
                        // printed.
                        e.printStackTrace();
                    }
                }
         );
        // Row taps open the reader only when the adapter is hosted by Detail.
        if (context instanceof Detail) {
            chapHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    YoYo.with(Techniques.Shake).duration(200).playOn(chapHolder.itemView);
                    setSelectedPos(position);
                    // Only this row is recoloured at once; the stored index decides the colour of
                    // other rows when they are bound again.
                    v.setBackgroundColor(colorTertiaryBg);
                    // update RECENT manga
                    ArrayList<String> recent = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                    recent.remove(manga.name);
                    recent.add(0, manga.name); //add manga is updated to first position in array
                    AppHelper.getInstance().getPrefs(context).putStringList("RECENT", recent);
                    // The manga is saved and set as currentManga before Chapter starts, and
                    // Chapter receives the chapter index and the manga name as extras.
                    MangaJsonStore.saveManga(manga);
                    AppHelper.currentManga = manga;
                    Intent intentChapter = new Intent(context, Chapter.class);
                    intentChapter.putExtra("iPosChapter", position);
                    intentChapter.putExtra("MangaName", manga.name);
                    startActivityLogged(context, intentChapter);
                }
            });
        }

        if (AppHelper.isTelevision()) {
            chapHolder.contentLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setBackgroundColor(colorTertiaryBg);
                    } else {
                        // On focus loss, the colour falls back by reading selected_position at
                        // that moment, so a selection made after this bind is honoured.
                        v.setBackgroundColor(position == selected_position ? colorTertiaryBg : colorBg);
                    }

                }
            });
        }


    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 0 is the loading row, whose holder is built with a null context.
        if (viewType == 1) {
            final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chapter_detail, viewGroup, false);
            return new ChapterHolder(context, itemView);
        } else {
            final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_loading, viewGroup, false);
            return new ChapterHolder(null, itemView);
        }
    }

    // Logs the call through SafeDK, then starts the activity if an intent is given
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }


    @Override
    public int getItemCount() {
        // One extra slot holds the loading row: with 30 chapters, the adapter reports 31 while
        // loading.
        return manga.chapterList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 during loading has type 0; every other position is a chapter row.
        if (isLoading && position == 0)
            return 0;
        return 1;
    }
    /**
     * Stores the index without notifying; other rows change background only when they are bound
     * again.
     */
    public void setSelectedPos(int pos) {
        this.selected_position = pos;
    }
}
