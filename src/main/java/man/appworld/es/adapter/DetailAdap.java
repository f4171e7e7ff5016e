/*
 * Binds chapter rows for the manga detail screen, adding a leading loading row while isLoading is
 * true; every chapter index is then shifted by one. Each row shows a read-progress bar, a cleaned
 * chapter name, a date or description, and a download count. Swiping a row reveals buttons that
 * toggle its read state or wipe its offline download, both persisted through MangaJsonStore. When
 * the context is a Detail, tapping a row records the manga in the "RECENT" preference and opens
 * the Chapter screen at that chapter.
 */
package man.appworld.es.adapter;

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
import man.appworld.es.activity.Chapter;
import man.appworld.es.activity.Detail;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {

    private Context context;
    private int selected_position;
    private MangaInfo manga;
    /**
     * When true, an extra loading row occupies adapter position 0. getItemCount, getItemViewType,
     * onBindViewHolder and the read toggle all read this flag, so a change needs a data-set
     * notify.
     */
    public boolean isLoading = true;

    public DetailAdap(Context context, MangaInfo manga, int iPositionCurrent) {
        this.context = context;
        this.manga = manga;
        this.selected_position = iPositionCurrent;
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int rawPosition)
    {
        // Converts the adapter position to a chapter index. With isLoading true, rawPosition 1
        // gives chapter 0, and rawPosition 0 gives -1, which is the loading row and returns below.
        final int position = isLoading ? rawPosition - 1 : rawPosition;
        if (position >= manga.chapterList.size() || position < 0)
        {
            return;
        }
        final ChapterInfo chapter = manga.chapterList.get(position);
        if (chapter == null)
        {
            return;
        }
        //Swiper
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));
        ImageButton btnReset = holder.swipeLayout.findViewById(R.id.btnClear);
        final ImageButton btnOpenedEye = holder.swipeLayout.findViewById(R.id.btnRead);
        // Rows are recycled. Old swipe listeners are removed so each bind leaves exactly one on
        // the layout.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500) .playOn(layout.findViewById(R.id.btnClear));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        if(chapter.isRead)
        {
            btnOpenedEye.setImageResource(R.drawable.manga_read);
            // The tag records the current read state (1 read, 0 unread) for the eye button's click
            // handler.
            btnOpenedEye.setTag(1);
        }
        else
        {
            btnOpenedEye.setImageResource(R.drawable.manga_unread);
            btnOpenedEye.setTag(0);
        }
        // fRead is the fraction of the chapter read. It is clamped to 1 when above 1, e.g. 1.3
        // becomes 1, and raised to 1 when it is 0 but the chapter is marked read, so read chapters
        // show a full bar.
        float pos = chapter.fRead;
        if((pos == 0.0f && chapter.isRead) || chapter.fRead > 1)
        {
            chapter.fRead = 1;
        }
        // Posted so readOffView has been measured first. The bar height is that height times
        // fRead, e.g. 200 px × 0.5 = 100 px.
        holder.readView.post(() -> {
            int finalHeight = (int) (holder.readOffView.getMeasuredHeight() * chapter.fRead);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            layoutParams.height = finalHeight;
            holder.readView.setLayoutParams(layoutParams);
        });
        //Format strings
        String strChapName = chapter.name.replace(manga.name, "").trim();
        // Same cleanup as in ChapterAdap: the manga name is dropped and everything before the last
        // chapter word is cut. Names of 5 characters or fewer, e.g. "12", get the word prefixed.
        strChapName = strChapName.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        if(strChapName.length() <= 5)
        {
            strChapName = context.getString(R.string.chapter) + " " + strChapName;
        }
        //Set text
        holder.txtChapterName.setText(strChapName);
        // The detail line shows updateDate first, then desc, and is hidden when both are null or
        // empty.
        if(chapter.updateDate != null && !chapter.updateDate.isEmpty())
        {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.updateDate);
        }
        else if(chapter.desc != null && !chapter.desc.isEmpty())
        {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(chapter.desc);
        }
        else
        {
            holder.txtChapterDetail.setVisibility(View.GONE);
        }
        // Shows downloaded images over total images, e.g. "12/20". The blue colour marks
        // downloadStatus 2 and gray marks any other status. The text is cleared when nothing is
        // downloaded.
        if(chapter.downloadNumber > 0)
        {
            if(chapter.downloadStatus == 2)
            {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            }
            else
            {
                holder.txtDownload.setTextColor(Color.GRAY);
            }
            holder.txtDownload.setText(chapter.downloadNumber + "/" + chapter.imageList.size());
        }
        else
        {
            holder.txtDownload.setText("");
        }
        //Check Read
        if (chapter.isRead)//Check Read
        {
            // Read chapters are drawn at normal weight and half opacity, unread ones bold and
            // opaque. Both branches set every view so recycled rows are fully reset.
            holder.txtChapterName.setTypeface(null, Typeface.NORMAL);
            holder.txtChapterDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);
            holder.txtChapterName.setAlpha(0.5f);
            holder.txtChapterDetail.setAlpha(0.5f);
            holder.txtDownload.setAlpha(0.5f);
        }
        else
        {
            holder.txtChapterName.setTypeface(null,Typeface.BOLD);
            holder.txtChapterDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);
            holder.txtChapterName.setAlpha(1.0f);
            holder.txtChapterDetail.setAlpha(1.0f);
            holder.txtDownload.setAlpha(1.0f);
        }

        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue colorAccentValue = new TypedValue();
        // Resolved from the current theme on every bind, giving the normal and selected row
        // backgrounds used below and by the focus listener.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, colorAccentValue, true);
        final int backgroundColor = typedValue.data;
        final int selectedColor = colorAccentValue.data;
        if (position == selected_position)
        {
            holder.contentLayout.setBackgroundColor(selectedColor);
        }
        else
        {
            holder.contentLayout.setBackgroundColor(backgroundColor);
        }

        //Check Read
        btnOpenedEye.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view) {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                ImageButton btn = (ImageButton) view;
                // The tag set at bind time decides the direction. Marking read edits the adapter's
                // own manga and calls updateManga. Marking unread edits and saves the copy
                // returned by mergeMangaInfo instead.
                int iRead = (int) (btn.getTag());
                if(iRead == 0)
                {
                    //Set Icon
                    btn.setImageResource(R.drawable.manga_read);
                    btn.setTag(1);
                    //Do not use MergeMangaInfo
                    manga.chapterList.get(position).isRead = true;
                    MangaJsonStore.updateManga(manga);
                }
                else//if Unread
                {
                    //Set Icon
                    btn.setImageResource(R.drawable.manga_unread);
                    btn.setTag(0);
                    //MergeMangaInfo
                    MangaInfo newManga = AppHelper.getInstance().mergeMangaInfo(manga);
                    newManga.chapterList.get(position).isRead = false;
                    MangaJsonStore.saveManga(newManga);
                }

                // Converts the chapter index back to an adapter position, adding 1 while the
                // loading row is shown.
                notifyItemRangeChanged(position + (isLoading ? 1 : 0), 1);
            }
        });
        //Reset Offline
        btnReset.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            try
            {
                // The stored copy is loaded by name, with a fallback to the adapter's manga. The
                // same index is used on it, so its chapter order must match the adapter's list.
                MangaInfo mergedManga = MangaJsonStore.loadManga(manga.name);
                if (mergedManga == null)
                {
                    mergedManga = manga;
                }

                ChapterInfo chapter1 = mergedManga.chapterList.get(position);
                //Reset status
                chapter1.downloadStatus = 0;
                chapter1.downloadNumber = 0;
                chapter1.imageList.clear();
                //Delete img folder
                String strChapterPath = AppHelper.storageRootPath + "/" + mergedManga.name + "/" + chapter1.name;
                // Every run of characters other than word characters, Cyrillic letters, digits,
                // "_", "/", "." and "-" is deleted before building the folder path.
                strChapterPath = strChapterPath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                File chapterPath = new File(strChapterPath);

                try
                {
                    // FileUtils throws when the folder is missing or not a directory. This is
                    // logged and the reset continues. Only a folder inside the manga's own folder
                    // under the storage root is emptied.
                    String mangaDir = new File((AppHelper.storageRootPath + "/" + mergedManga.name).replaceAll("[^\\wа-яА-Я0-9_/.-]+", "")).getCanonicalPath() + File.separator;
                    // Canonical paths are compared with a trailing separator, so a folder such as
                    // ".../abcd" does not count as lying inside ".../abc".
                    if (mangaDir.startsWith(new File(AppHelper.storageRootPath).getCanonicalPath() + File.separator) && chapterPath.getCanonicalPath().startsWith(mangaDir))
                        FileUtils.cleanDirectory(chapterPath);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Once no chapter has downloadStatus above 0, the manga's task is cancelled and
                // its name is removed from the "DOWNLOAD" preference list.
                boolean canRemoveManga = true;

                for (ChapterInfo chapInfo : mergedManga.chapterList)
                {
                    if (chapInfo.downloadStatus > 0)
                    {
                        canRemoveManga = false;
                        break;
                    }
                }
                if (canRemoveManga)
                {
                    AppHelper.getInstance().cancelTask(mergedManga.name);

                    ArrayList<String> listDownloads = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    listDownloads.remove(mergedManga.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", listDownloads);
                }

                // The manga is saved before the refresh. The refresh casts context to Detail, and
                // any exception from that cast lands in the catch below after the save.
                MangaJsonStore.saveManga(mergedManga);
                ((Detail)context).refreshData();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        //Click
        if(context instanceof Detail)
        {
            // Moves the selection without notifying, recolouring only this view. The manga name is
            // moved to the front of "RECENT", e.g. [A, B, C] becomes [B, A, C] when B is opened.
            // The manga is then saved and Chapter is started with the chapter index and manga
            // name.
            holder.contentLayout.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                setSelectedPos(position);
                v.setBackgroundColor(selectedColor);
                ArrayList<String> listRecent = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                listRecent.remove(manga.name);
                listRecent.add(0, manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", listRecent);
                MangaJsonStore.saveManga(manga);
                AppHelper.currentManga = manga;
                Intent intent = new Intent(context, Chapter.class);
                intent.putExtra("iPosChapter", position);//Put your id to your next Intent
                intent.putExtra("MangaName", manga.name);
                context.startActivity(intent);
            });
        }
        //TV FOCUS
        if(AppHelper.isTelevision())
        {
            // On focus loss the plain background is restored, even on the selected row.
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus)
                {
                    v.setBackgroundColor(selectedColor);
                }else
                {
                    v.setBackgroundColor(backgroundColor);
                }
            });
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // Type 1 inflates a chapter row. Any other type inflates the loading row, whose holder
        // gets a null context.
        if(viewType == 1)
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter_detail, parent, false);
            return new ChapterHolder(context, view);
        }
        else
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new ChapterHolder(null, view);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0, and only while isLoading, is the loading row.
        if(isLoading && position == 0){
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
        // One extra row while loading, e.g. 10 chapters give 11 rows.
        return  manga.chapterList.size() + (isLoading ? 1 : 0);
    }
    /**
     * Only stores the index. The caller must notify for the highlight to change.
     */
    public void setSelectedPos(int iSelected)
    {
        this.selected_position = iSelected;
    }
}
