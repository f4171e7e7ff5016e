/*
 * Binds a manga's chapter list into swipe rows for the detail screen, with an optional loading row
 * at the top. While isLoading is true, position 0 is that loading row and every chapter sits one
 * position lower, so binding subtracts one and the read toggle adds it back when notifying. Each
 * row shows a name, a date or description, download progress and a bar sized by the fraction read.
 * Its swipe buttons mark the chapter read or unread, or empty its download folder and reset its
 * download state. When the context is a Detail activity, tapping a row moves the manga to the
 * front of RECENT, saves it and opens Chapter at that index.
 */
package man.appworld.de.adapter;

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
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.de.activity.Chapter;
import man.appworld.de.activity.Detail;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {
    /**
     * True while a loading row is shown at position 0; it shifts chapter indexes by one in
     * binding, counting, view types and notifications.
     */
    public boolean isLoading;
    private Context context;
    private MangaInfo manga;
    /**
     * Chapter index, not adapter position, of the highlighted row.
     */
    private int selected_position;

    public DetailAdap(Context _context, MangaInfo manga, int iSelectedPos) {
        super();
        context = _context;
        selected_position = iSelectedPos;
        this.manga = manga;
        isLoading = true;
    }

    @Override
    public void onBindViewHolder(@NonNull final ChapterHolder holder1, final int pos) {
        int iChapterNum;
        iChapterNum = pos;
        // E.g. with isLoading, adapter position 3 binds chapter 2, and position 0 gives -1, which
        // the range check skips.
        if (isLoading) iChapterNum--;
        if (iChapterNum < manga.chapterList.size() && iChapterNum >= 0) {
            final MangaInfo.ChapterInfo chapterInfo = manga.chapterList.get(iChapterNum);
            if (chapterInfo == null) return;
            holder1.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            holder1.swipeLayout.setClickToClose(true);

            View bottomLeft = holder1.itemView.findViewById(R.id.bottom_wrapper);
            holder1.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, bottomLeft);

            View bottomRight = holder1.itemView.findViewById(R.id.bottom_wrapper_2);
            holder1.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, bottomRight);

            ImageButton clearButton = holder1.swipeLayout.findViewById(R.id.btnClear);
            ImageButton readButton = holder1.swipeLayout.findViewById(R.id.btnRead);

            // Clears listeners left by earlier binds of this recycled layout, so each swipe open
            // plays its animation once.
            holder1.swipeLayout.removeAllSwipeListener();
            holder1.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnClear));
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                }
            });

            // The tag mirrors the read state, 1 for read and 0 for unread, and the click listener
            // below reads it back.
            if (chapterInfo.isRead) {
                readButton.setImageResource(R.drawable.manga_read);
                readButton.setTag(1);
            } else {
                readButton.setImageResource(R.drawable.manga_unread);
                readButton.setTag(0);
            }
            // Keeps fRead within the bar's range: a read chapter with no fraction counts as fully
            // read, and any value above 1 becomes 1.
            if ((chapterInfo.fRead == 0 && chapterInfo.isRead) || chapterInfo.fRead > 1) {
                chapterInfo.fRead = 1;
            }
            // Posted so readOffView has been measured first; the bar's height is fRead times that
            // height, e.g. 0.5 of 80 px gives 40 px.
            holder1.readView.post(() -> {
                int offSet = (int) (holder1.readOffView.getMeasuredHeight() * chapterInfo.fRead);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder1.readView.getLayoutParams();
                layoutParams.height = offSet;
                holder1.readView.setLayoutParams(layoutParams);
            });

            String sChapterName = chapterInfo.name.replace(manga.name, "").trim();
            sChapterName = sChapterName.replaceAll(".*" + context.getString(R.string.chapter), context.getString((R.string.chapter))).trim();

            // Names of five characters or fewer after stripping, e.g. '12', get the chapter word
            // prefixed.
            if (sChapterName.length() <= 5) sChapterName = context.getString(R.string.chapter) + " " + sChapterName;
            holder1.txtChapterName.setText(sChapterName);

            // The update date takes precedence over the description; with neither, the detail line
            // is hidden.
            if (chapterInfo.updateDate == null || chapterInfo.updateDate.isEmpty()) {
                if (chapterInfo.desc == null || chapterInfo.desc.isEmpty()) {
                    holder1.txtChapterDetail.setVisibility(View.GONE);
                } else {
                    holder1.txtChapterDetail.setVisibility(View.VISIBLE);
                    holder1.txtChapterDetail.setText(chapterInfo.desc);
                }
            } else {
                holder1.txtChapterDetail.setVisibility(View.VISIBLE);
                holder1.txtChapterDetail.setText(chapterInfo.updateDate);
            }

            // Progress reads as downloaded images over listed images, e.g. '3/10'; it gets the
            // fixed color only for a fully downloaded chapter (status 2) and gray otherwise.
            if (chapterInfo.downloadNumber > 0) {
                // Status 2: chapter fully downloaded
                if (chapterInfo.downloadStatus == 2) {
                    holder1.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                } else holder1.txtDownload.setTextColor(Color.GRAY);
                holder1.txtDownload.setText(chapterInfo.downloadNumber + "/" + chapterInfo.imageList.size());
            } else
                holder1.txtDownload.setText("");

            if (chapterInfo.isRead) {
                holder1.txtChapterName.setTypeface(null, Typeface.NORMAL);
                holder1.txtChapterDetail.setTypeface(null, Typeface.NORMAL);
                holder1.txtDownload.setTypeface(null, Typeface.NORMAL);

                holder1.txtChapterName.setAlpha(0.5f);
                holder1.txtChapterDetail.setAlpha(0.5f);
                holder1.txtDownload.setAlpha(0.5f);

            } else {
                holder1.txtChapterName.setTypeface(null, Typeface.BOLD);
                holder1.txtChapterDetail.setTypeface(null, Typeface.BOLD);
                holder1.txtDownload.setTypeface(null, Typeface.BOLD);

                holder1.txtChapterName.setAlpha(1f);
                holder1.txtChapterDetail.setAlpha(1f);
                holder1.txtDownload.setAlpha(1f);
            }

            // Row colors come from the current theme's attributes and are resolved again on each
            // bind.
            Resources.Theme theme = context.getTheme();
            TypedValue typedValue = new TypedValue();
            TypedValue selectedValue = new TypedValue();
            theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
            theme.resolveAttribute(R.attr.backgroundColorSelected, selectedValue, true);
            int backgroundColor = typedValue.data;
            int selectedColor = selectedValue.data;

            if (iChapterNum == selected_position) {
                holder1.contentLayout.setBackgroundColor(selectedColor);
            } else holder1.contentLayout.setBackgroundColor(backgroundColor);

            // Chapter index captured by the listeners below, without the loading-row offset.
            final int position = iChapterNum;
            readButton.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                ImageButton btnRead = (ImageButton) v;
                int tagId = (int) btnRead.getTag();
                // Marking read sets the flag on the in-memory manga and stores it with
                // updateManga; marking unread clears the flag on the manga returned by
                // mergeMangaInfo and stores that with saveManga.
                if (tagId == 0) {
                    btnRead.setImageResource(R.drawable.manga_read);
                    btnRead.setTag(1);
                    manga.chapterList.get(position).isRead = true;
                    MangaJsonStore.updateManga(manga);
                } else {
                    btnRead.setImageResource(R.drawable.manga_unread);
                    btnRead.setTag(0);
                    MangaInfo updatedManga = AppHelper.getInstance().mergeMangaInfo(manga);
                    updatedManga.chapterList.get(position).isRead = false;
                    MangaJsonStore.saveManga(updatedManga);
                }
                // Adds the loading-row offset back to turn the chapter index into an adapter
                // position.
                notifyItemRangeChanged(position + (isLoading ? 1 : 0), 1);
            });

            clearButton.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                try {
                    // Works on the stored manga when one loads, otherwise on the in-memory one;
                    // the reset is made on that object and saved below.
                    MangaInfo tempManga = MangaJsonStore.loadManga(manga.name);
                    if (tempManga == null) tempManga = manga;

                    MangaInfo.ChapterInfo chapterInfoMerged = tempManga.chapterList.get(position);
                    chapterInfoMerged.downloadStatus = 0;
                    chapterInfoMerged.downloadNumber = 0;
                    chapterInfoMerged.imageList.clear();

                    String sFilePath = AppHelper.storageRootPath + "/" + tempManga.name + "/" + chapterInfoMerged.name;
                    // Removes every run of characters outside the regex's allowed set: word
                    // characters, the two listed letter ranges, digits, '_', '/', '.' and '-'. The
                    // root and manga folders below go through the same filter, so the three paths
                    // compare alike.
                    sFilePath = sFilePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File fileGif = new File(sFilePath);
                    // A failure to empty the folder, such as a missing folder, is only logged, so
                    // the chapter record is still reset and saved. Only a folder inside the manga's
                    // own folder under the storage root is emptied.
                    try {
                        String rootDir = new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator;
                        String mangaDir = new File((AppHelper.storageRootPath + "/" + tempManga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator;
                        if (!mangaDir.equals(rootDir) && mangaDir.startsWith(rootDir) && fileGif.getCanonicalPath().startsWith(mangaDir))
                            FileUtils.cleanDirectory(fileGif);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Only when no chapter has any download status left is the manga's task
                    // cancelled and its name removed from the DOWNLOAD list.
                    boolean bAllClear = true;
                    for (MangaInfo.ChapterInfo chapter : tempManga.chapterList) {
                        if (chapter.downloadStatus > 0) {
                            bAllClear = false;
                            break;
                        }
                    }
                    if (bAllClear) {
                        AppHelper.getInstance().cancelTask(tempManga.name);
                        ArrayList<String> tempList = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                        tempList.remove(tempManga.name);
                        AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", tempList);
                    }

                    // Saved before refreshData is called on the Detail context; any failure in
                    // this listener is only logged.
                    MangaJsonStore.saveManga(tempManga);
                    ((Detail) context).refreshData();
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }

            });

            if (context instanceof Detail) {
                holder1.contentLayout.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(200).playOn(holder1.itemView);
                    setSelectedPos(position);
                    v.setBackgroundColor(selectedColor);
                    // Moves the manga to the front of RECENT, removing its earlier entry first.
                    ArrayList<String> tempList = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                    tempList.remove(manga.name);
                    tempList.add(0, manga.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("RECENT", tempList);

                    MangaJsonStore.saveManga(manga);
                    // The manga is both saved and set as AppHelper.currentManga before Chapter
                    // starts, with the chapter index and the manga name passed as extras.
                    AppHelper.currentManga = manga;
                    Intent intent = new Intent(context, Chapter.class);
                    intent.putExtra("iPosChapter", position);
                    intent.putExtra("MangaName", manga.name);
                    startActivityLogged(context, intent);
                });
            }
            if (AppHelper.isTelevision()) {
                holder1.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) v.setBackgroundColor(selectedColor);
                    else v.setBackgroundColor(position == selected_position ? selectedColor : backgroundColor);
                });
            }
        }
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a chapter row; type 0, which getItemViewType returns only for position 0 while
        // isLoading, is the loading row, and its holder gets a null context.
        if (viewType == 1) {
            View rowItem = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chapter_detail, parent, false);
            return new ChapterHolder(context, rowItem);
        } else {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new ChapterHolder(null, rowItem);
        }
    }

    // Logs the call, then starts the activity unless the intent is null.
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // One extra item for the loading row, e.g. 10 chapters give 11 while isLoading.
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
        } else return 1;
    }

    /**
     * Only stores the chapter index; rows show the new shade when they are next bound.
     */
    public void setSelectedPos(int iSelected) {
        selected_position = iSelected;
    }

}
