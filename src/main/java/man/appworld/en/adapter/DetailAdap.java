/*
 * Shows a manga's chapters as swipeable rows, with a loading row at position 0 while isLoading is
 * true. In that case binding shifts the position down by one, so chapter indexes trail adapter
 * positions by one, and notifications add it back. Each row shows the chapter name, its date or
 * description, download progress and a read bar. Swipe buttons mark a chapter read or unread, or
 * clear its downloaded images, saving through MangaJsonStore. In a Detail screen, tapping a row
 * moves the manga to the front of RECENT and opens Chapter at that index.
 */
package man.appworld.en.adapter;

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
import java.io.IOException;
import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.en.activity.Chapter;
import man.appworld.en.activity.Detail;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {

    private Context context;
    private MangaInfo manga;
    /**
     * While true, getItemCount adds one row, and position 0 uses the loading layout.
     */
    public boolean isLoading = true;
    private int selected_position ;


    public DetailAdap(Context context, MangaInfo manga, int selected_position) {
        this.context = context;
        this.manga = manga;
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {
        // With the loading row present, adapter position 1 binds chapter 0, and the loading row
        // itself becomes -1 and returns below.
        if (isLoading) {
            position--;
        }

        if (position >= manga.chapterList.size()) return;
        if (position < 0) return;
        MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);
            if (chapter == null) return;

            // set swipe direction
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            holder.swipeLayout.setClickToClose(true);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.swipe_bound_left));
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.swipe_bound_right));

            // swipe action buttons
            ImageButton imgBtnCrit = holder.swipeLayout.findViewById(R.id.ibBookmark);
            ImageButton imgBtnRead = holder.swipeLayout.findViewById(R.id.ibRead);


            // Recycled layouts keep their listeners, so old ones are removed before adding the one
            // that animates both buttons when the row opens.
            holder.swipeLayout.removeAllSwipeListener();
            holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.ibBookmark));
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.ibRead));
                }
            });

            // The tag 1 or 0 records the read state shown on the button; the click handler reads
            // it to decide which way to toggle.
            if (chapter.isRead) {
                imgBtnRead.setImageResource(R.drawable.ic_check_box_black_24dp);
                imgBtnRead.setTag(1);
            } else
            {
                imgBtnRead.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                imgBtnRead.setTag(0);
            }

            // re-set value if overflow
            if ((chapter.fRead == 0 && chapter.isRead) || chapter.fRead > 1) {
                // A read chapter with fRead 0, or any fRead above 1, is drawn as fully read, so
                // the bar never exceeds readOffView's height.
                chapter.fRead = 1;
            }
            // Posted so readOffView has been measured. The bar height is that height times fRead,
            // so 200 px times 0.25 gives 50 px.
            holder.readView.post(() -> {
                        int iHeight = (int) (holder.readOffView.getMeasuredHeight() * chapter.fRead);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                holder.readView.getLayoutParams();
                        params.height = iHeight;
                        holder.readView.setLayoutParams(params);
            });

            String strChapName = chapter.name.replace(manga.name, "").trim();
            strChapName = strChapName.replaceAll(".*" + context.getString(R.string.chapter_s_), context.getString(R.string.chapter_s_)).trim();
            // Same trimming as ChapterAdap's binding, but the length test is a fixed 5: a result
            // of 5 characters or fewer gets the chapter_s_ text prefixed.
            if (strChapName.length() <= 5) strChapName = context.getString(R.string.chapter_s_) + " " + strChapName;

            holder.txtChapterName.setText(strChapName);

            // The date takes precedence over the description; with neither, the detail line is
            // removed from the layout.
            if (chapter.updateDate != null && !chapter.updateDate.isEmpty())
            {
                holder.txtChapterDetail.setVisibility(View.VISIBLE);
                holder.txtChapterDetail.setText(chapter.updateDate);
            } else if (chapter.desc != null && !chapter.desc.isEmpty()) {
                holder.txtChapterDetail.setVisibility(View.VISIBLE);
                holder.txtChapterDetail.setText(chapter.desc);
            } else {
                holder.txtChapterDetail.setVisibility(View.GONE);
            }

            // Shows downloaded/total images, such as 12/30. Status 2 uses a fixed colour and any
            // other status uses grey; with no downloads the text is blank.
            if (chapter.downloadNumber > 0)
            {
                if (chapter.downloadStatus == 2)
                {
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

            // The background and selection colours are resolved from the current theme on each
            // bind.
            Resources.Theme theme = context.getTheme();
            TypedValue backValue = new TypedValue();
            TypedValue selectValue = new TypedValue();

            theme.resolveAttribute(R.attr.backgroundColor, backValue, true);
            theme.resolveAttribute(R.attr.searchViewBackgroundTextSelect, selectValue, true);

            int backgroundColor = backValue.data;
            int selectColor = selectValue.data;

            if (position == selected_position) {
                holder.contentLayout.setBackgroundColor(selectColor);
            } else {
                holder.contentLayout.setBackgroundColor(backgroundColor);
            }

            // The chapter index captured for the listeners; while isLoading, its adapter position
            // is this index plus one.
            int finalPosition = position;
            imgBtnRead.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                ImageButton ibButton = (ImageButton) v;
                // Marking read sets the flag on the in-memory manga and calls updateManga. Marking
                // unread clears the flag on the copy from mergeMangaInfo and saves that copy.
                // Either way only this row, offset for the loading row, is refreshed.
                if (((Integer)ibButton.getTag()) == 0)
                {
                    ibButton.setImageResource(R.drawable.ic_check_box_black_24dp);
                    ibButton.setTag(1);

                    manga.chapterList.get(finalPosition).isRead = true;
                    MangaJsonStore.updateManga(manga);
                } else {
                    ibButton.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    ibButton.setTag(0);

                    MangaInfo mangaSave = AppHelper.getInstance().mergeMangaInfo(manga);

                    mangaSave.chapterList.get(finalPosition).isRead = false;
                    MangaJsonStore.saveManga(mangaSave);
                }
                notifyItemRangeChanged(finalPosition + (isLoading ? 1 : 0), 1);
            });

            // Resets the chapter's download fields, preferring the stored copy of the manga and
            // falling back to the in-memory one. It then empties the chapter folder.
            imgBtnCrit.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                try {
                    MangaInfo mangaSave = MangaJsonStore.loadManga(manga.name);
                    if (mangaSave == null) mangaSave = manga;
                    MangaInfo.ChapterInfo chapter1 = mangaSave.chapterList.get(finalPosition);

                    chapter1.downloadStatus = 0;
                    chapter1.downloadNumber = 0;
                    chapter1.imageList.clear();
                    String strPath = AppHelper.storageRootPath + "/" + mangaSave.name + "/" + chapter1.name;
                    // The same character filter is applied to the path, the root and the manga
                    // folder, so the containment checks compare like with like. cleanDirectory runs
                    // only when the chapter folder resolves inside the manga folder inside the root.
                    strPath = strPath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                    String strRoot = AppHelper.storageRootPath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                    File mangaDir = new File((AppHelper.storageRootPath + "/" + mangaSave.name).replaceAll("[^\\wа-яА-Я0-9_/.-]+", ""));
                    File dir = new File(strPath);
                    try {
                        if (isWithinDirectory(new File(strRoot + "/"), mangaDir) && isWithinDirectory(mangaDir, dir)) {
                            FileUtils.cleanDirectory(dir);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                    // When no chapter of the manga still has downloadStatus above 0, its download
                    // task is cancelled and its name is removed from the DOWNLOAD list.
                    boolean isNoDownload = true;
                    for (MangaInfo.ChapterInfo chapter2 : mangaSave.chapterList)
                    {
                        if (chapter2.downloadStatus > 0)
                        {
                            isNoDownload = false;
                            break;
                        }
                    }

                    if (isNoDownload) {
                        AppHelper.getInstance().cancelTask(mangaSave.name);
                        ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");

                        list.remove(mangaSave.name);

                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", list);

                    }
                    // The updated copy is saved, and then the Detail screen reloads its data. Any
                    // failure in this handler, including the cast, is only logged.
                    MangaJsonStore.saveManga(mangaSave);

                    ((Detail) context).refreshData();

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });

            // Rows open the reader only inside a Detail screen. A tap shades the row and moves the
            // manga name to the front of RECENT, dropping any earlier entry so the name appears
            // once. It then saves the manga, sets AppHelper.currentManga and starts Chapter with
            // the chapter index.
            if (context instanceof Detail) {
                holder.contentLayout.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                    setSelectedPos(finalPosition);
                    v.setBackgroundColor(selectColor);
                    ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                    list.remove(manga.name);
                    list.add(0, manga.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("RECENT", list);
                    MangaJsonStore.saveManga(manga);
                    AppHelper.currentManga = manga;

                    Intent intent = new Intent(context, Chapter.class);
                    intent.putExtra("iPosChapter", finalPosition);
                    intent.putExtra("MangaName", manga.name);
                    safeStartActivity(context, intent);

                });
            }

            if (AppHelper.isTelevision()) {
                final int backgroundColor1 = backgroundColor;
                final int selectColor1 = selectColor;
                // On TV, focus applies the select colour, and losing focus restores the plain
                // background, even on the selected row.
                holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus){
                        v.setBackgroundColor(selectColor1);
                    } else {
                        v.setBackgroundColor(backgroundColor1);
                    }
                });
            }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChapterHolder vh;
        // Type 0, used only for the loading row, gets the loading layout and a holder built with
        // no context. Every chapter row is type 1.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_chapter, parent, false);
            vh = new ChapterHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_loading, parent, false);
            vh = new ChapterHolder(null, view);
        }
        return vh;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The base gets a trailing
     * separator, so /root/ab is not inside /root/a, and a directory is never inside itself.
     */
    private static boolean isWithinDirectory(File base, File dir) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return dir.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Logs the call and returns without starting anything when the intent is null; otherwise
     * starts the activity from the given context.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // One extra row for the loading indicator while isLoading is true.
        return manga.chapterList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoading && position == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Only stores the index; rows show the new highlight when they are next bound.
     */
    public void setSelectedPos(int iPosChapter) {
        selected_position = iPosChapter;
    }
}
