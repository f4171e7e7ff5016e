/*
 * Binds a manga's chapters to swipeable rows, with an extra first row while isLoading is true.
 * Each row shows a cleaned chapter name, a date or description, download progress and a
 * read-progress bar. Swiping reveals buttons that toggle the read flag or clear the chapter's
 * downloaded files, and both write the manga back through MangaJsonStore. When the context is a
 * Detail, tapping a row moves the manga to the front of RECENT, saves it, sets
 * AppHelper.currentManga and opens Chapter at that index. Adapter positions are shifted by one
 * whenever isLoading is set, so any mapping between adapter and list positions must apply the same
 * offset.
 */
package man.appworld.vi.adapter;

import man.appworld.R;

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
import man.appworld.vi.activity.Chapter;
import man.appworld.vi.activity.Detail;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {

    private Context context;
    private MangaInfo manga;
    private int selected_position;

    /**
     * While true, chapter i sits at adapter position i + 1. getItemCount, getItemViewType,
     * onBindViewHolder and the read-toggle refresh all read this flag.
     */
    public boolean isLoading = true;


    public DetailAdap(Context context, MangaInfo manga, int selected_position) {
        this.context = context;
        this.manga = manga;
        this.selected_position = selected_position;
    }


    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int pos) {

        // the first row is the loading indicator while loading
        int position = this.isLoading ? (pos - 1) : pos;

        // For example, while loading, pos 0 maps to -1, so the extra row is never filled with
        // chapter data.
        if (position >= manga.chapterList.size() || position<0) {
            return;
        }


        MangaInfo.ChapterInfo chapter = manga.chapterList.get(position);

        if (chapter==null){
            return;
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));

        ImageButton btnDeleteFile = holder.swipeLayout.findViewById(R.id.btnClear);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);


        // A recycled holder still carries the listeners from its earlier binds. Removing them
        // first leaves exactly one listener attached.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnClear));

                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnRead));


            }
        });

        if (chapter.isRead) {
            btnRead.setImageResource(R.drawable.ic_read);
            // The tag records the shown state, and the click listener reads it back to decide
            // which way to toggle.
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.ic_unread);
            btnRead.setTag(0);
        }


        // fRead is the read fraction. A read chapter with no recorded progress counts as fully
        // read, and values above 1 are clamped, e.g. 1.3 becomes 1.
        if ((chapter.fRead == 0) && chapter.isRead) {
            chapter.fRead = 1f;
        } else if (chapter.fRead > 1) {
            chapter.fRead = 1f;
        }


        // Posted so that readOffView has been measured first. The bar's height is that measured
        // height times fRead, e.g. 200 px × 0.25 = 50 px.
        holder.readView.post(() -> {

                    int targetWidth = (int) (holder.readOffView.getMeasuredHeight() * chapter.fRead);
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
                    rlp.height = targetWidth;
                    holder.readView.setLayoutParams(rlp);
                }

        );


        String chapterName = chapter.name.replace(manga.name, "").trim();
        chapterName = chapterName.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        // The same name cleaning is used here, but with a fixed limit of 5 characters, so "12"
        // becomes "Chapter 12".
        if (chapterName.length() <= 5) {
            chapterName = context.getString(R.string.chapter) + " " + chapterName;
        }


        holder.txtChapterName.setText(chapterName);


        // The update date takes precedence over the description. The line is hidden when neither
        // is present.
        if (chapter.updateDate != null && !chapter.updateDate.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.updateDate);
        } else if (chapter.desc != null && !chapter.desc.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.desc);
        } else {
            holder.txtChapterDetail.setVisibility(View.GONE);
        }

        if (chapter.downloadNumber > 0) {
            if (chapter.downloadStatus == 2) {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            } else {
                holder.txtDownload.setTextColor(Color.GRAY);
            }

            // Shown as downloaded images over the total, e.g. "7/20". Status 2 is shown in a
            // different colour from partial downloads.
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

        Resources.Theme theme = context.getTheme();
        TypedValue resolvedBackground = new TypedValue();
        TypedValue resolvedSelected = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, resolvedBackground, true);
        theme.resolveAttribute(R.attr.selectedColor, resolvedSelected, true);

        // data holds the resolved colour when the theme attribute is a colour value.
        final int cBackground = resolvedBackground.data;
        final int cSelected = resolvedSelected.data;
        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(cSelected);
        } else {
            holder.contentLayout.setBackgroundColor(cBackground);
        }

        // A list index, since the loading offset was already removed above.
        final int pPos = position;
        btnRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);
            ImageButton ivx = (ImageButton) v;
            if ((int) ivx.getTag() == 0) {
                ivx.setImageResource(R.drawable.ic_read);
                ivx.setTag(1);

                // Marking as read changes the flag on the shared manga and calls updateManga.
                // Unmarking clears the flag on the result of mergeMangaInfo and saves that with
                // saveManga.
                manga.chapterList.get(pPos).isRead = true;

                MangaJsonStore.updateManga(manga);
            } else {
                ivx.setImageResource(R.drawable.ic_unread);
                ivx.setTag(0);
                MangaInfo newManga = AppHelper.getInstance().mergeMangaInfo(manga);
                newManga.chapterList.get(pPos).isRead = false;
                MangaJsonStore.saveManga(newManga);

            }
            // The offset is added back to reach the adapter row, e.g. list index 3 is adapter
            // position 4 while loading.
            notifyItemRangeChanged(pPos + (isLoading ? 1 : 0), 1);
        });


        btnDeleteFile.setOnClickListener((v) -> {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);
            try {

                // The stored copy is preferred, and the in-memory manga is used only when none is
                // found by name. The status, the count and the image list are all reset.
                MangaInfo newManga = MangaJsonStore.loadManga(manga.name);
                if (newManga == null) {
                    newManga = manga;
                }
                newManga.chapterList.get(position).downloadStatus = 0;
                newManga.chapterList.get(position).downloadNumber = 0;
                newManga.chapterList.get(position).imageList.clear();

                String pManga = AppHelper.storageRootPath + "/" + newManga.name + "/" + newManga.chapterList.get(position).name;
                // Removes every run of characters other than word characters, dash, dot, slash,
                // Cyrillic letters and digits, e.g. "A B: 1" becomes "AB1".
                pManga = pManga.replaceAll("[^\\w\\-./а-яА-Я0-9]+", "");

                File mDir = new File(pManga);

                try {
                    // A failure to clear the files is ignored so that the reset status is still
                    // saved. Only a folder inside the manga's own folder under the storage root
                    // is cleared.
                    String rootDir = new File(AppHelper.storageRootPath.replaceAll("[^\\w\\-./а-яА-Я0-9]+", "")).getCanonicalPath() + File.separator;
                    String mangaDir = new File((AppHelper.storageRootPath + "/" + newManga.name).replaceAll("[^\\w\\-./а-яА-Я0-9]+", "")).getCanonicalPath() + File.separator;
                    // Canonical paths resolve segments such as "..". A manga name of ".."
                    // therefore resolves above the root, fails the startsWith check, and nothing
                    // is cleared.
                    if (!mangaDir.equals(rootDir) && mangaDir.startsWith(rootDir) && mDir.getCanonicalPath().startsWith(mangaDir))
                        FileUtils.cleanDirectory(mDir);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                boolean bIsDeleted = true;

                // Scans all chapters. Only when none has a download status above zero is the
                // manga's task cancelled and its name removed from DOWNLOAD.
                for (MangaInfo.ChapterInfo chapterInfo : newManga.chapterList) {
                    if (chapterInfo.downloadStatus > 0) {
                        bIsDeleted = false;
                        break;
                    }
                }

                if (bIsDeleted) {

                    AppHelper.getInstance().cancelTask(newManga.name);
                    ArrayList<String> listSub = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    listSub.remove(newManga.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", listSub);

                }

                // The reset is saved before the refresh. For a context other than Detail, the cast
                // throws and the outer catch logs it.
                MangaJsonStore.saveManga(newManga);

                ((Detail) context).refreshData();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        });


        if (context instanceof Detail) {

            holder.contentLayout.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake)
                                .duration(200)
                                .playOn(holder.itemView);
                        // Only this row's background is set directly. Other rows show the new
                        // selection when they are rebound.
                        setSelectedPos(pPos);

                        v.setBackgroundColor(cSelected);

                        ArrayList<String> listLastOpenUrl = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                        // Any earlier entry is removed before inserting at the front, e.g. [A, B,
                        // C] becomes [C, A, B] when C is tapped.
                        listLastOpenUrl.remove(manga.name);
                        listLastOpenUrl.add(0, manga.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("RECENT", listLastOpenUrl);


                        MangaJsonStore.saveManga(manga);
                        AppHelper.currentManga = manga;


                        Intent viewChapter = new Intent(context, Chapter.class);
                        // Chapter receives the list index and the manga name.
                        viewChapter.putExtra("iPosChapter", pPos);
                        viewChapter.putExtra("MangaName", manga.name);
                        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context ,viewChapter);

                    }
            );

        }

        if (AppHelper.isTelevision()){
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus){
                    v.setBackgroundColor(cSelected);
                }
                else{
                    // Uses the position captured at bind time to restore the highlight.
                    v.setBackgroundColor(position == selected_position ? cSelected : cBackground);
                }
            });
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a chapter row. Type 0 is the extra first row, whose holder is built with a
        // null context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chapter_detail, parent, false);
            return new ChapterHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_share_manga, parent, false);
            return new ChapterHolder(null, view);
        }
    }


    @Override
    public int getItemCount() {
        // One more than the chapter count while loading.
        return manga.chapterList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 appears only at position 0 and only while loading.
        if (this.isLoading && position == 0) {
            return 0;
        }
        return 1;
    }

    public void setSelectedPos(int pos) {
        this.selected_position = pos;
    }

    /**
     * Logs the call through Logger, then starts the activity. A null intent is ignored.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent==null){
            return;
        }
        context.startActivity(intent);
    }
}
