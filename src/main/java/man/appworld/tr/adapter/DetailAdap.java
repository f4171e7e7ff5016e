/*
 * Binds a manga's chapter list to swipeable rows, with an optional progress row at position 0
 * while isLoading is true, which shifts every chapter down by one. Swiping a row reveals a read
 * toggle and a delete button. The toggle persists read state through MangaJsonStore. The delete
 * button resets a chapter's download data, empties its folder, and drops the manga from the
 * DOWNLOAD preference list once none of its chapters has a download status. Tapping a row, when
 * hosted by Detail, records the manga in the RECENT list, saves it and opens the Chapter activity
 * at that index.
 */
package man.appworld.tr.adapter;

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

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.R;
import man.appworld.tr.activity.Chapter;
import man.appworld.tr.activity.Detail;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {
    private MangaInfo manga;
    private int selected_position;
    private Context context;
    /**
     * getItemCount, getItemViewType and the bind offset all depend on this flag, so it must be
     * changed together with a notify for positions to line up.
     */
    public boolean isLoading = true;

    public DetailAdap(Context context, MangaInfo manga, int selected_position) {
        this.context = context;
        this.manga = manga;
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterHolder holder, int position) {

        // Converts the adapter position to a chapter index. While loading, position 0 is the
        // spinner and becomes -1, which the range check skips, and position 3 maps to chapter 2.
        if (isLoading) position -= 1;
        if (position < manga.chapterList.size() && position >= 0) {
            final ChapterInfo Chapter = manga.chapterList.get(position);
            if (Chapter == null) return;

            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            holder.swipeLayout.setClickToClose(true);// Set when clicked, whether swipe is closed or not
            holder.swipeLayout.addDrag(
                    SwipeLayout.DragEdge.Left,
                    holder.itemView.findViewById(R.id.bottom_wrapper));
            holder.swipeLayout.addDrag(
                    SwipeLayout.DragEdge.Right,
                    holder.itemView.findViewById(R.id.bottom_wrapper_2));
            ImageButton toggle = holder.swipeLayout.findViewById(R.id.toggle);
            ImageButton delete = holder.swipeLayout.findViewById(R.id.delete);
            // Clearing old listeners first stops a recycled holder from stacking one animation
            // listener per bind.
            holder.swipeLayout.removeAllSwipeListener();
            holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout swipeLayout) {
                    YoYo.with(Techniques.Tada).duration(500).playOn(swipeLayout.findViewById(R.id.delete));
                    YoYo.with(Techniques.Tada).duration(500).playOn(swipeLayout.findViewById(R.id.toggle));
                }
            });
            if (Chapter.isRead) {
                toggle.setImageResource(R.drawable.ic_circle_check_solid);
                // The tag records the read state that the toggle's click handler reads and flips.
                toggle.setTag(1);
            } else {
                toggle.setImageResource(R.drawable.ic_circle_solid);
                toggle.setTag(0);
            }

            float fRead = Chapter.fRead;
            // fRead is the read fraction. A read chapter with 0 is treated as fully read, and
            // anything above 1 is clamped to 1.
            if (fRead == 0f && Chapter.isRead || fRead > 1) Chapter.fRead = 1f;
            // Posted so it runs after layout, when readOffView has a measured height. For example,
            // 200 px times 0.25 gives a 50 px read bar.
            holder.readView.post(() -> {
                int h = (int) (holder.readOffView.getMeasuredHeight() * Chapter.fRead);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
                lp.height = h;
                holder.readView.setLayoutParams(lp);
            });

            String displayName = Chapter.name
                    .replace(manga.name, "")
                    .trim()
                    .replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter))
                    .trim()
            ;
            // Here the threshold is a fixed 5 characters, so a short result like "12" becomes the
            // chapter word plus " 12".
            if (displayName.length() <= 5) {
                displayName = context.getString(R.string.chapter) + " " + displayName;
            }
            holder.txtChapterName.setText(displayName);
            // The detail line prefers the update date, falls back to the description, and is
            // hidden when both are null or empty.
            if (Chapter.updateDate != null && !Chapter.updateDate.isEmpty()) {
                holder.txtChapterDetail.setVisibility(View.VISIBLE);
                holder.txtChapterDetail.setText(Chapter.updateDate);
            } else if (Chapter.desc != null && !Chapter.desc.isEmpty()) {
                holder.txtChapterDetail.setVisibility(View.VISIBLE);
                holder.txtChapterDetail.setText(Chapter.desc);
            } else {
                holder.txtChapterDetail.setVisibility(View.GONE);
            }
            if (Chapter.downloadNumber > 0) {
                if (Chapter.downloadStatus == 2) {
                    holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                } else {
                    holder.txtDownload.setTextColor(Color.GRAY);
                }
                // Shows downloaded over total images, such as "8/20". The text is blue when the
                // status is 2 and gray otherwise.
                holder.txtDownload.setText(Chapter.downloadNumber + "/" + Chapter.imageList.size());
            } else {
                holder.txtDownload.setText("");
            }

            // Read chapters are drawn normal weight at half opacity, unread ones bold and fully
            // opaque.
            if (Chapter.isRead) {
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

            Resources.Theme theme = context.getTheme();
            TypedValue typedValue = new TypedValue();
            TypedValue stableValue = new TypedValue();
            // Theme colors are resolved on every bind. colorSelected marks the selected row and
            // backgroundColor marks the others.
            theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
            theme.resolveAttribute(R.attr.colorSelected, stableValue, true);
            final int iStableColor = stableValue.data;
            final int iBackColor = typedValue.data;

            if (position == selected_position) {
                holder.contentLayout.setBackgroundColor(iStableColor);
            } else {
                holder.contentLayout.setBackgroundColor(iBackColor);
            }
            // Holds the chapter index, already offset, so the listeners below index chapterList
            // directly instead of using the adapter position.
            int index = position;
            toggle.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                ImageButton btn = (ImageButton) view;
                int tags = (int) btn.getTag();
                // Marking read changes the in-memory manga and calls updateManga. Marking unread
                // sets isRead false on the object returned by mergeMangaInfo and stores that with
                // saveManga.
                if (tags == 0) {
                    btn.setImageResource(R.drawable.ic_circle_check_solid);
                    btn.setTag(1);
                    manga.chapterList.get(index).isRead = true;
                    MangaJsonStore.updateManga(manga);
                } else {
                    btn.setImageResource(R.drawable.ic_circle_solid);
                    btn.setTag(0);
                    MangaInfo mergedManga = AppHelper.getInstance().mergeMangaInfo(manga);
                    mergedManga.chapterList.get(index).isRead = false;
                    MangaJsonStore.saveManga(mergedManga);
                }
                // Adds the loading row back to turn the chapter index into an adapter position
                // before redrawing that single row.
                DetailAdap.this.notifyItemRangeChanged(index + (isLoading ? 1 : 0), 1);
            });
            delete.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                try {
                    // Prefers the stored copy of the manga and falls back to the in-memory one
                    // when loadManga returns null.
                    MangaInfo _manga = MangaJsonStore.loadManga(manga.name);
                    if (_manga == null) _manga = manga;
                    ChapterInfo chapterInfo = _manga.chapterList.get(index);
                    chapterInfo.downloadStatus = 0;
                    chapterInfo.downloadNumber = 0;
                    chapterInfo.imageList.clear();
                    // Characters other than word characters, Cyrillic letters, digits, underscore,
                    // slash, dot and hyphen are stripped, so a manga named "My Manga!" maps to the
                    // folder "MyManga".
                    String dirFile = (AppHelper.storageRootPath + "/" + _manga.name + "/" + chapterInfo.name).replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                    File file = new File(dirFile);
                    // If cleaning fails, such as when the folder is absent, the error is logged
                    // and the reset is still saved. Only a folder inside the manga's own folder
                    // under the storage root is emptied.
                    try {
                        // Canonical paths end with a separator so the prefix tests match whole
                        // folder names, and root "/r/a" does not accept "/r/ab". A manga name that
                        // strips to nothing resolves to the root itself and is refused.
                        String rootDir = new File(AppHelper.storageRootPath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "")).getCanonicalPath() + File.separator;
                        String mangaDir = new File((AppHelper.storageRootPath + "/" + _manga.name).replaceAll("[^\\wа-яА-Я0-9_/.-]+", "")).getCanonicalPath() + File.separator;
                        if (!mangaDir.equals(rootDir) && mangaDir.startsWith(rootDir) && file.getCanonicalPath().startsWith(mangaDir))
                            FileUtils.cleanDirectory(file);
                    } catch (Throwable ioe) {
                        ioe.printStackTrace();
                    }
                    // No chapter of this manga is downloaded any more
                    final boolean[] IsCancel = {true};
                    // Any chapter still having a download status clears the flag. Only when none
                    // does is the manga's task cancelled and its name removed from the DOWNLOAD
                    // list.
                    _manga.chapterList.forEach(chapter -> {
                        if (chapter.downloadStatus > 0) IsCancel[0] = false;
                    });
                    if (IsCancel[0]) {
                        AppHelper.getInstance().cancelTask(_manga.name);
                        ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        list.remove(_manga.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", list);
                    }
                    // The cast to Detail throws for any other context type, and the outer catch
                    // only logs it after the save has happened.
                    MangaJsonStore.saveManga(_manga);
                    ((Detail)context).refreshData();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            });

            // Only a Detail host gets the row tap that opens the reader.
            if (context instanceof Detail)
                holder.contentLayout.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                    setSelectedPos(index);
                    view.setBackgroundColor(iStableColor);
                    // Removing before inserting at the front keeps one entry per manga, so [A, B,
                    // C] with B tapped becomes [B, A, C].
                    ArrayList<String> prefs_recent = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                    prefs_recent.remove(manga.name);
                    prefs_recent.add(0, manga.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("RECENT", prefs_recent);
                    MangaJsonStore.saveManga(manga);
                    // The reader receives the manga both through AppHelper.currentManga and by
                    // name, plus the chapter index.
                    AppHelper.currentManga = manga;
                    Intent intent = new Intent(context, Chapter.class);
                    intent.putExtra("iPosChapter", index);
                    intent.putExtra("MangaName", manga.name);
                    context.startActivity(intent);
                });

            if (AppHelper.isTelevision()) {
                // On television, a row that loses focus keeps the selected color only if its
                // captured index is the selected one.
                holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) v.setBackgroundColor(iStableColor);
                    else v.setBackgroundColor(index == selected_position ? iStableColor : iBackColor);
                });
            }
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        // Type 1 inflates a chapter row. Any other type inflates the progress bar, whose holder is
        // built with a null context.
        if (type == 1) {
            View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.manga_grid, viewGroup, false);
            return new ChapterHolder(context, layoutView);
        } else {
            View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_bar, viewGroup, false);
            return new ChapterHolder(null, layoutView);
        }
    }

    @Override
    public int getItemCount() {
        return manga.chapterList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0, and only while loading, is the progress row.
        if (isLoading && position == 0) return 0;
        else return 1;
    }

    /**
     * Only stores the index. The tap handler also paints the tapped row directly, and other rows
     * update on their next bind.
     */
    public void setSelectedPos(int _pos) {
        selected_position = _pos;
    }
}
