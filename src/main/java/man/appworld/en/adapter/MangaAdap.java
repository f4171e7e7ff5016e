/*
 * Binds a list of MangaInfo entries to RecyclerView rows and adds one trailing loading row while
 * isLoading is true. An entry that lacks a link, cover link or description is handed once per name
 * (tracked in loadList) to a background MangaLoadTask. That task merges stored or fetched details
 * into the entry and then has the adapter redraw that row on the UI thread. Each bound row shows
 * read state from chapterList, favorite and follow state from prefs string lists, and edit-mode
 * selection from editList. Swipe buttons update those lists and persist entries through
 * MangaJsonStore, and tapping a row outside edit mode sets AppHelper.currentManga and opens
 * Detail.
 */
package man.appworld.en.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import man.appworld.R;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.en.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.ImageLoaderTask;
import app.core.MangaJsonStore;
import app.core.MangaEnglishSource;

/**
 * Uses two view types: type 1 is a manga row for positions below mangaList.size(), and type 0 is
 * the loading footer placed after the last entry.
 */
public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list reference directly, so the block, favorite and follow handlers
     * remove entries from the caller's list as well.
     */
    private List<MangaInfo> mangaList;
    /**
     * Row index drawn with the selected background colour when not in edit mode; a row tap changes
     * it through setSelectedPos.
     */
    private int selected_position;
    private LayoutInflater inflater;
    /**
     * May be null; showDescription and the row click handler both check it before using it.
     */
    private ToolTipRelativeLayout toolTipLayout;

    /**
     * Names of the rows checked in edit mode; checkbox taps and row taps add and remove names, and
     * cleanData empties it.
     */
    public List<String> editList;
    public boolean editMode = false;
    /**
     * When true, un-favoriting a row removes it from the list; together with followMode it also
     * chooses which wrapper the left swipe reveals.
     */
    public boolean favoriteMode = false;
    /**
     * When true, un-following a row removes it from the list, the same way favoriteMode does for
     * favorites.
     */
    public boolean followMode = false;
    private Context context;
    /**
     * Names already handed to MangaLoadTask, so each name is queued at most once until cleanData
     * clears the list.
     */
    public List<String> loadList;

    /**
     * Adds one footer position to getItemCount while true.
     */
    public boolean isLoading = true;

    public MangaAdap(Context context, ArrayList<MangaInfo> mangaList, int pos, ToolTipRelativeLayout layout) {
        this.context = context;
        this.mangaList = mangaList;
        inflater = LayoutInflater.from(context);
        selected_position = pos;
        toolTipLayout = layout;

        editList = new ArrayList<String>();
        loadList = new ArrayList<String>();
    }

    /**
     * Runs on highPriorityExecutor; it fills in the entry's details and then asks the adapter,
     * reached through adapterRef, to rebind the entry's row.
     */
    private class MangaLoadTask implements Runnable {
        private WeakReference<MangaAdap> adapterRef;
        private MangaInfo manga;
        /**
         * Kept from the bind call, but refreshItem looks the entry up again instead of using this
         * index.
         */
        private int position;

        public MangaLoadTask(MangaAdap adap, MangaInfo manga, int pos) {
            adapterRef = new WeakReference<MangaAdap>(adap);
            this.manga = manga;
            this.position = pos;
        }

        @Override
        public void run() {
            try {
                // Try loading from MangaJsonStore first
                MangaInfo storedManga = MangaJsonStore.loadManga(manga.name);
                // Falls back to the in-list entry when the store has nothing saved under this
                // name.
                if (storedManga == null) {
                    storedManga = manga;
                }
                // Fetch chapters/info from site if needed
                if (storedManga != null && !storedManga.link.isEmpty()) {
                    // Network fetch happens only when the cover link or the description is blank;
                    // an entry that has both is merged without fetching.
                    if (AppHelper.isBlank(storedManga.imgLink) || AppHelper.isBlank(storedManga.desc)) {
                        MangaEnglishSource.getInstance().fetchMangaInfo(manga.name, storedManga, storedManga.link);
                    }
                    // Merge fetched/stored info into manga
                    AppHelper.getInstance().copyMangaFields(manga, storedManga);
                    Activity activity = AppHelper.getInstance().getCurrentActivity();
                    SharedPreferences prefs = activity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
                    // The update date is kept in the "MangaOnlineInfo" preferences under "DATE-"
                    // plus the name, e.g. "DATE-One Piece".
                    prefs.edit().putString("DATE-" + manga.name, manga.updateDate).apply();
                }
            } catch (Throwable ex) {
                // Any failure is only printed; the refresh below still runs, so the row is rebound
                // with whatever the entry now holds.
                ex.printStackTrace();
            }
            if (adapterRef != null) {
                MangaAdap adapter = adapterRef.get();
                if (adapter != null) {
                    // notify calls must run on the UI thread; this task runs on highPriorityExecutor.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(adapter));
                }
            }
        }

        private void refreshItem(MangaAdap adapter) {
            // Rows may have been removed since the task was queued, so the current index is looked
            // up again; indexOf gives -1 when the entry is gone, and then nothing is notified.
            int current = adapter.mangaList.indexOf(manga);
            if (current >= 0) {
                adapter.notifyItemRangeChanged(current, 1);
            }
        }
    }

    /**
     * Clearing loadList lets entries be queued for loading again the next time they are bound.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
        MangaHolder mangaHolder = (MangaHolder) viewHolder;
        if (position >= mangaList.size()) {
            return;
        }

        mangaHolder.iPosition = position;

        final MangaInfo manga = mangaList.get(position);
        if (manga == null) {
            return;
        }

        mangaHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        // For an entry with no link that has not been queued yet, shows placeholders and removes
        // every listener, so a recycled row cannot act on the entry it showed before. It then
        // queues the load and returns; refreshItem rebinds the row once the task ends.
        if (AppHelper.isBlank(manga.link) && !loadList.contains(manga.name)) {
            mangaHolder.imgManga.setImageResource(R.drawable.placeholder);
            mangaHolder.txtChapters.setText("");
            mangaHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            mangaHolder.txtViews.setText("");
            mangaHolder.contentLayout.setOnClickListener(null);
            mangaHolder.cbxManga.setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnFavorites).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnFollow).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnRead).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnBlock).setOnClickListener(null);
            AppHelper.highPriorityExecutor.execute(new MangaLoadTask(this, manga, position));
            // If the entry still has no link after loading, its name is now in loadList, so the
            // next bind skips this branch and does the full bind.
            loadList.add(manga.name);
            return;
        }

        mangaHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mangaHolder.swipeLayout.setClickToClose(true);
        // Normal lists reveal bottom_wrapper_fav from the left edge, while favorite and follow
        // lists reveal bottom_wrapper; the right edge always reveals bottom_wrapper_2.
        if (!favoriteMode && !followMode)
            mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.bottom_wrapper_fav));
        else
            mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.bottom_wrapper));
        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mangaHolder.itemView.findViewById(R.id.bottom_wrapper_2));

        ImageButton btn_favorite = mangaHolder.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton btn_follow = mangaHolder.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton btn_read = mangaHolder.swipeLayout.findViewById(R.id.btnRead);
        ImageButton btn_block = mangaHolder.swipeLayout.findViewById(R.id.btnBlock);

        // Recycled holders keep their listeners, so old ones are removed first to stop the open
        // animation from stacking up on each bind.
        mangaHolder.swipeLayout.removeAllSwipeListener();
        mangaHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
            }
        });
        // Stays true unless some chapter is unread; with an empty chapterList it also stays true,
        // which is why the size check below treats entries with no chapters as unread.
        boolean isRead = true;
        for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
            if (!chapter.isRead) {
                isRead = false;
            }
        }

        if (isRead && manga.chapterList.size() > 0) {
            btn_read.setImageResource(R.drawable.manga_read);
            // Tags 1 and 0 record the current state; the click handlers read them to decide which
            // way to toggle.
            btn_read.setTag(1);
            mangaHolder.itemView.setAlpha(0.6f);
        } else {
            btn_read.setImageResource(R.drawable.manga_unread);
            btn_read.setTag(0);
            mangaHolder.itemView.setAlpha(1);
        }

        // Also sets manga.isFavorites from the prefs list, so the favorites badge shown further
        // down follows the stored list rather than an older flag.
        if (AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES").contains(manga.name)) {
            btn_favorite.setImageResource(R.drawable.is_favorites);
            btn_favorite.setTag(1);
            manga.isFavorites = true;
        } else {
            btn_favorite.setImageResource(R.drawable.not_favorites);
            btn_favorite.setTag(0);
            manga.isFavorites = false;
        }

        boolean isFollowed = false;
        if (AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW").contains(manga.name)) {
            btn_follow.setImageResource(R.drawable.manga_follow_on);
            btn_follow.setTag(1);
            isFollowed = true;
        } else {
            btn_follow.setImageResource(R.drawable.manga_follow_off);
            btn_follow.setTag(0);
        }

        // The checkbox state is restored from editList, so checks survive scrolling and view
        // recycling.
        if (editMode) {
            mangaHolder.cbxManga.setVisibility(View.VISIBLE);
            mangaHolder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            mangaHolder.cbxManga.setVisibility(View.GONE);
        }

        mangaHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        if ((manga.updateDate != null && !manga.updateDate.isEmpty())) {
            mangaHolder.txtUpdate.setVisibility(View.VISIBLE);
            mangaHolder.txtUpdate.setText(manga.updateDate);
        } else {
            mangaHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }
        String chapName = "";
        if (!AppHelper.isBlank(manga.chapter)) {
            // Strips the manga name and then everything up to the last match of the chapter string
            // S, which is used as a regex; e.g. "Naruto Vol 5 S 700" becomes "S 700". A short
            // remainder such as "12" (length at most 5) gets S prefixed, giving "S 12".
            chapName = manga.chapter.replace(manga.name, "").trim();
            chapName = chapName.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter));
            chapName = chapName.trim();
            if (chapName.length() <= 5) {
                chapName = context.getString(R.string.chapter) + " " + chapName;
            }
        } else if (manga.chapterList.size() > 0) {
            // Without a chapter title, the row shows the chapter count, e.g. "<chapters>: 12";
            // with no chapters either, it shows the genres.
            chapName = context.getString(R.string.chapters) + ": " + manga.chapterList.size();
        } else {
            chapName = manga.genres;
        }
        mangaHolder.txtChapters.setText(chapName);
        // Raw text is set first, so it stays visible if the number formatting below throws.
        mangaHolder.txtViews.setText(manga.views);
        if (!AppHelper.isBlank(manga.views)) {
            try {
                // Keeps only the digits: "1,234 views" gives "1234", which is shown as "1,234
                // views". Text with no digits gives "", and Long.valueOf throws on it; the catch
                // leaves the raw text.
                String digits = manga.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                mangaHolder.txtViews.setText(formatter.format(Long.valueOf(digits)) + " views");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (!AppHelper.isBlank(manga.rate)) {
            // The rating stars are shown only when the view count is blank.
            mangaHolder.txtViews.setText(AppHelper.formatRatingStars(manga.rate));
        }

        // Covers are cached as the name plus ".jpg" in currentDownloadPath. A cached file is
        // loaded scaled; otherwise ImageLoaderTask runs on normalExecutor and gets the image view,
        // the page link, the cover link and the file name.
        String imgFile = manga.name + ".jpg";

        Bitmap bmp = AppHelper.getInstance().loadScaledBitmap(imgFile, AppHelper.currentDownloadPath);
        if (bmp != null) {
            mangaHolder.imgManga.setImageBitmap(bmp);
        } else {
            ImageLoaderTask downTask = new ImageLoaderTask(mangaHolder.imgManga, manga.link, manga.imgLink, imgFile, AppHelper.currentDownloadPath);
            AppHelper.normalExecutor.execute(downTask);
        }

        // The button's tag carries the full description, which showDescription reads when the
        // button is tapped.
        mangaHolder.btnShow.setOnClickListener(v -> showDescription(v));

        mangaHolder.txtDesc.setText(manga.desc);
        if (!manga.updateDate.isEmpty()) {
            mangaHolder.txtUpdate.setText(manga.updateDate);
            mangaHolder.txtUpdate.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        // Descriptions under 100 characters hide the button, and the tag is only set for longer
        // ones.
        if (manga.desc.length() < 100) {
            mangaHolder.btnShow.setVisibility(View.INVISIBLE);
        } else {
            mangaHolder.btnShow.setVisibility(View.VISIBLE);
            mangaHolder.btnShow.setTag(manga.desc);
        }

        // Theme colors for normal and selected rows
        Resources.Theme theme = context.getTheme();
        TypedValue bgValue = new TypedValue();
        TypedValue accentValue = new TypedValue();
        // Resolves theme attributes with references followed, so data holds the final colour int
        // for the plain and the selected background.
        theme.resolveAttribute(R.attr.backgroundColor, bgValue, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, accentValue, true);
        final int bgColor = bgValue.data;
        final int accentColor = accentValue.data;

        // Outside edit mode the background marks the selected row; in edit mode it marks the
        // checked state instead.
        if (!editMode) {
            if (position == selected_position) {
                mangaHolder.contentLayout.setBackgroundColor(accentColor);
            } else {
                mangaHolder.contentLayout.setBackgroundColor(bgColor);
            }
        } else {
            // Reads the entry for this bound position when tapped, adds or removes its name in
            // editList, and colours the checkbox's parent view to match.
            mangaHolder.cbxManga.setOnClickListener(v -> {
                MangaInfo item = mangaList.get(position);
                if (((CheckBox)v).isChecked()) {
                    editList.add(item.name);
                    ((View) v.getParent()).setBackgroundColor(accentColor);
                } else {
                    editList.remove(item.name);
                    ((View) v.getParent()).setBackgroundColor(bgColor);
                }
            });
            // Matches the background to the checkbox state restored from editList above.
            if (mangaHolder.cbxManga.isChecked())
                mangaHolder.contentLayout.setBackgroundColor(accentColor);
            else
                mangaHolder.contentLayout.setBackgroundColor(bgColor);
        }

        if (manga.isNew) {
            mangaHolder.imgNew.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.imgNew.setVisibility(View.INVISIBLE);
        }

        if (manga.isFavorites) {
            mangaHolder.imgFavorites.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.imgFavorites.setVisibility(View.INVISIBLE);
        }

        if (isFollowed) {
            mangaHolder.imgFollow.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.imgFollow.setVisibility(View.INVISIBLE);
        }

        // Tag 0 marks every chapter read, clears isNew, saves the entry and dims the row to 0.6;
        // tag 1 reverses all of these and restores full opacity.
        btn_read.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            // The merged copy is what gets marked and saved, so the read state persists through
            // MangaJsonStore.
            MangaInfo mangaLoad = AppHelper.getInstance().mergeMangaInfo(mangaList.get(position));
            ImageButton button = (ImageButton) v;
            int tag = (int) button.getTag();
            if (tag == 0) {
                button.setImageResource(R.drawable.manga_read);
                button.setTag(1);
                mangaHolder.imgNew.setVisibility(View.INVISIBLE);
                mangaLoad.isNew = false;
                for (MangaInfo.ChapterInfo chapter : mangaLoad.chapterList) {
                    chapter.isRead = true;
                }
                MangaJsonStore.saveManga(mangaLoad);
                mangaHolder.itemView.setAlpha(0.6f);
            } else {
                button.setImageResource(R.drawable.manga_unread);
                button.setTag(0);
                mangaHolder.imgNew.setVisibility(View.VISIBLE);
                mangaLoad.isNew = true;
                for (MangaInfo.ChapterInfo chapter : mangaLoad.chapterList) {
                    chapter.isRead = false;
                }
                MangaJsonStore.saveManga(mangaLoad);
                mangaHolder.itemView.setAlpha(1);
            }
        });

        // Puts the name at the front of the "BLOCK" list and saves the entry to the store if it is
        // not there yet. It then removes the entry from mangaList and redraws the whole list.
        btn_block.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo item = mangaList.get(position);
            ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            list.add(0, item.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", list);
            if (!MangaJsonStore.hasManga(item.name)) {
                MangaJsonStore.saveManga(item);
            }
            mangaList.remove(position);
            this.notifyDataSetChanged();
        });

        // Adding a favorite calls remove and then add(0), so the name is never stored twice and
        // moves to the front, e.g. [A, B] plus B gives [B, A]. Removing a favorite only calls
        // remove.
        btn_favorite.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo item = mangaList.get(position);
            ImageButton button = (ImageButton) v;
            int tag = (int) button.getTag();
            if (tag == 0) {
                ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                list.remove(item.name);
                list.add(0, item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", list);
                AppHelper.getInstance().setKeepMenu(context, true);

                button.setImageResource(R.drawable.is_favorites);
                button.setTag(1);
                mangaHolder.imgFavorites.setVisibility(View.VISIBLE);
                if (!MangaJsonStore.hasManga(item.name)) {
                    MangaJsonStore.saveManga(item);
                }
                // An entry with no chapters is saved at once and then fetched on a separate
                // thread, which saves it again even if the fetch fails.
                if (item.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaEnglishSource.getInstance().fetchMangaInfo(item.name, item, item.link);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        MangaJsonStore.saveManga(item);
                    }).start();
                }
            } else {
                ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                list.remove(item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", list);
                AppHelper.getInstance().setKeepMenu(context, true);

                button.setImageResource(R.drawable.not_favorites);
                button.setTag(0);
                mangaHolder.imgFavorites.setVisibility(View.INVISIBLE);
            }
            // In the favorites list an un-favorited row disappears; elsewhere the row is rebound
            // so its badges and tags follow the new prefs.
            if (favoriteMode) {
                mangaList.remove(position);
                this.notifyDataSetChanged();
            } else {
                this.notifyItemRangeChanged(position, 1);
            }
        });

        // Follows the same steps as the favorite button, using the "FOLLOW" list and followMode.
        btn_follow.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo item = mangaList.get(position);
            ImageButton button = (ImageButton) v;
            int tag = (int) button.getTag();
            if (tag == 0) {
                ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                list.remove(item.name);
                list.add(0, item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", list);
                AppHelper.getInstance().setKeepMenu(context, true);

                button.setImageResource(R.drawable.manga_follow_on);
                button.setTag(1);
                mangaHolder.imgFollow.setVisibility(View.VISIBLE);
                if (!MangaJsonStore.hasManga(item.name)) {
                    MangaJsonStore.saveManga(item);
                }
                if (item.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaEnglishSource.getInstance().fetchMangaInfo(item.name, item, item.link);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        MangaJsonStore.saveManga(item);
                    }).start();
                }
            } else {
                ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                list.remove(item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", list);
                AppHelper.getInstance().setKeepMenu(context, true);

                button.setImageResource(R.drawable.manga_follow_off);
                button.setTag(0);
                mangaHolder.imgFollow.setVisibility(View.INVISIBLE);
            }
            if (followMode) {
                mangaList.remove(position);
                this.notifyDataSetChanged();
            } else {
                this.notifyItemRangeChanged(position, 1);
            }
        });

        // Outside edit mode a tap selects the row, sets AppHelper.currentManga to the entry and
        // starts Detail. In edit mode it toggles the checkbox by hand, because setChecked does not
        // fire the checkbox's click listener, so editList and the colour are updated here.
        mangaHolder.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(v);
            MangaInfo item = mangaList.get(position);
            if (!editMode) {
                setSelectedPos(position);
                mangaHolder.contentLayout.setBackgroundColor(accentColor);
                AppHelper.currentManga = item;
                startActivityChecked(context, new Intent(context, Detail.class));
            } else {
                mangaHolder.cbxManga.setChecked(!mangaHolder.cbxManga.isChecked());
                if (mangaHolder.cbxManga.isChecked()) {
                    editList.add(item.name);
                    mangaHolder.contentLayout.setBackgroundColor(accentColor);
                } else {
                    editList.remove(item.name);
                    mangaHolder.contentLayout.setBackgroundColor(bgColor);
                }
            }
            // Any tooltip that is showing is closed on every row tap.
            if (toolTipLayout != null)
                toolTipLayout.removeAllViews();
        });

        // On television devices the background follows focus, so the row under the D-pad focus is
        // highlighted.
        if (AppHelper.isTelevision()) {
            mangaHolder.contentLayout.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(accentColor);
                } else {
                    view.setBackgroundColor(bgColor);
                }
            });
        }

        // Second loading path for entries that have a link but no cover or description. Unlike the
        // early return above, the row stays fully bound and usable while MangaLoadTask fills it
        // in.
        if ((AppHelper.isBlank(manga.imgLink) || AppHelper.isBlank(manga.desc)) && !loadList.contains(manga.name)) {
            if (AppHelper.isBlank(manga.imgLink))
                mangaHolder.imgManga.setImageResource(R.drawable.placeholder);
            if (AppHelper.isBlank(manga.desc))
                mangaHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            AppHelper.highPriorityExecutor.execute(new MangaLoadTask(this, manga, position));
            loadList.add(manga.name);
        }

        // Load the comment count in the background
        mangaHolder.txtComment.setText("..");
        // Page address built from the name with spaces turned into hyphens, e.g. "One Piece"
        // becomes HTTP_HOME_URL + "MangaOnline/One-Piece".
        String _fbTarget = AppHelper.HTTP_HOME_URL + "MangaOnline/"
                + manga.name.replaceAll(" ", "-");
        // The tag records which entry this holder is waiting for, so a late result for a holder
        // that has since been rebound is dropped by the check below.
        mangaHolder.txtComment.setTag(_fbTarget);
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(_fbTarget, (c) -> {
            // post moves the result onto the UI thread, since the loader calls back from
            // lowPriorityExecutor.
            mangaHolder.txtComment.post(() -> {
                if (_fbTarget.equals(mangaHolder.txtComment.getTag())) {
                    mangaHolder.txtComment.setText(c);
                }
            });
        }));
    }

    /**
     * Shows the description stored in the view's tag in a dark-grey tooltip, removing any earlier
     * tooltip first; errors are only printed.
     */
    private void showDescription(View v) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            if (toolTipLayout == null)
                return;
            toolTipLayout.removeAllViews();
            String desc = (String) v.getTag();

            ToolTip toolTip = new ToolTip()
                    .withText(desc)
                    .withColor(Color.DKGRAY)
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);

            toolTipLayout.showToolTipForView(toolTip, v);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view;
        RecyclerView.ViewHolder vh;

        if (i == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_manga_en, viewGroup, false);
            vh = new MangaHolder(context, view);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_loading, viewGroup, false);
            vh = new MangaHolder(null, view);
        }

        return vh;
    }

    /**
     * Returns without doing anything when the intent is null; otherwise starts it from the given
     * context.
     */
    public static void startActivityChecked(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null)
            return;
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // For example, 20 entries with isLoading true give 21 positions, the last one being the
        // loading footer.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int i) {
        // Positions at or past the end of mangaList are the footer (type 0); all others are manga
        // rows (type 1).
        if (i >= mangaList.size()) {
            return 0;
        }
        return 1;
    }

    /**
     * Only stores the index and does not notify; each row checks it the next time it is bound.
     */
    public void setSelectedPos(int pos) {
        selected_position = pos;
    }

}
