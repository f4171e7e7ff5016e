/*
 * RecyclerView adapter that shows a list of MangaInfo rows: name, cover, latest chapter, views or
 * rating, description and comment count, plus swipe buttons that toggle read, favorite, follow and
 * block state. That state is kept in the "FAVORITES", "FOLLOW" and "BLOCK" preference lists and in
 * MangaJsonStore. Rows missing a link, cover link or description queue a MangaInfoTask on a
 * background executor. The task fills the shared MangaInfo object and then re-binds its row on the
 * UI thread. loadList holds the names already queued so each name is queued once until cleanData
 * runs. While isLoading is true, one extra progress row follows the list, told apart by
 * getItemViewType.
 */
package man.appworld.pl.adapter;

import android.annotation.SuppressLint;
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
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.pl.activity.Detail;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.PolishCoverLoadTask;
import app.core.MangaJsonStore;
import app.core.MangaPolishSource;

/**
 * Binds mangaList, the caller's own list since the constructor stores the reference. Removals made
 * by the block, favorite and follow handlers therefore change the caller's list too.
 */
public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<MangaInfo> mangaList;
    private LayoutInflater inflater;
    /**
     * Row index drawn in the select color when not in edit mode; it is compared with the bind
     * position and updated on row clicks.
     */
    private int selected_position;
    /**
     * May be null; then the description button stays hidden and showDescription only plays its
     * animation.
     */
    private ToolTipRelativeLayout toolTipLayout;

    /**
     * When editMode is set, each row shows a checkbox and row clicks toggle membership in editList
     * instead of opening the detail screen.
     */
    public boolean editMode = false;
    /**
     * In favoriteMode or followMode the left swipe reveals the favorites bottom view, and toggling
     * the matching button removes the row.
     */
    public boolean favoriteMode = false;
    public boolean followMode = false;
    /**
     * Names of checked rows in edit mode, filled by both the checkbox and the row click handlers.
     */
    public List<String> editList;
    /**
     * Names whose MangaInfoTask was already queued, checked before both queueing sites so a rebind
     * does not queue again.
     */
    public List<String> loadList;
    /**
     * Adds a trailing progress row to getItemCount while true.
     */
    public boolean isLoading = true;

    public MangaAdap(Context context, ArrayList<MangaInfo> data, int position, ToolTipRelativeLayout toolTipLayout) {
        this.context = context;
        this.mangaList = data;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = position;
        this.toolTipLayout = toolTipLayout;
        this.editList = new ArrayList<>();
        this.loadList = new ArrayList<>();
    }

    /**
     * Shows the full description in a tooltip.
     *
     * @param view button holding the description as its tag
     */
    private void showDescription(View view) {
        try {
            // The animation plays even when there is no tooltip layout to show text in.
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            if (toolTipLayout == null) return;

            // Clearing first keeps at most one tooltip on screen.
            toolTipLayout.removeAllViews();
            // The tag is the full description, set on the button in onBindViewHolder.
            String tag = (String) view.getTag();

            ToolTip builder = new ToolTip()
                    .withText(tag)
                    .withColor(Color.DKGRAY)
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP)
                    ;
            toolTipLayout.showToolTipForView(builder, view);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * After this, rows still missing data queue a new task on their next bind, and all checked
     * names are forgotten.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }


    //*******************************************************************
    //*******************************************************************
    //*******************************************************************

    /**
     * Load information task
     */
    private class MangaInfoTask implements Runnable {
        /**
         * The adapter is held weakly so a queued task does not keep it alive. The position is the
         * one at queue time; the refresh looks the manga's row up again.
         */
        private WeakReference<MangaAdap> adapterRef;
        /**
         * The same object that sits in mangaList, so fields merged into it show up when the row is
         * re-bound.
         */
        private MangaInfo manga;
        private int position;
        public MangaInfoTask(MangaAdap adapter, MangaInfo manga, int idx)
        {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = idx;
        }

        @Override
        public void run() {
            try {
                // Prefers the stored copy under this name; without one the listed object itself is
                // filled.
                MangaInfo manga2 = MangaJsonStore.loadManga(manga.name); // from cache if available
                if (manga2 == null) manga2 = manga;

                // A MangaInfo with an empty link is not fetched, but the row is still refreshed
                // below.
                if (manga2 != null && (!manga2.link.isEmpty())) {
                    // When both the cover link and the description are present, the stored values
                    // are used without a fetch.
                    if (!AppHelper.isBlank(manga2.imgLink) && !AppHelper.isBlank(manga2.desc)) {
                        // not necessary to load
                    }
                    else {
                        // load and fill data
                        MangaPolishSource.getInstance().loadMangaDetails(manga.name, manga2, manga2.link);
                    }

                    // Merges the loaded fields with the listed object so the adapter sees them.
                    AppHelper.getInstance().copyMangaFields(manga, manga2);
                    SharedPreferences prefs = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
                    // Saves the update date under "DATE-" plus the name in the "MangaPolishInfo"
                    // preferences; apply writes asynchronously.
                    prefs.edit().putString("DATE-" + manga.name, manga.updateDate).apply();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Refreshing runs even after a failure; because the name is already in loadList, the
            // rebind shows the row as is instead of queueing another task.
            WeakReference<MangaAdap> weakRef = adapterRef;
            if (weakRef != null) {
                MangaAdap adapter = weakRef.get();
                if (adapter != null) {
                    // Adapter notifications must run on the UI thread, so the refresh is posted to
                    // the current activity.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(adapter));
                }
            }
        }

        private void refreshItem(MangaAdap adapter)
        {
            // Refreshes only the row currently holding this manga, if it is still listed.
            int current = adapter.mangaList.indexOf(manga);
            if (current >= 0)
                adapter.notifyItemRangeChanged(current, 1);
        }

    }


    //*******************************************************************
    //*******************************************************************
    //*******************************************************************

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int iPosition) {

        // Progress rows are also MangaHolder instances, so the cast holds for both view types.
        final MangaHolder vholder = (MangaHolder) holder;

        // The trailing progress row has index mangaList.size() and is left as inflated.
        if (iPosition >= mangaList.size()) return;

        vholder.iPosition = iPosition;

        final MangaInfo manga = mangaList.get(iPosition);
        // A null entry leaves whatever the recycled holder showed before.
        if (manga == null) return;

        // init blank
        vholder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        // A manga without a link that is not yet queued gets placeholder content. Every listener
        // is cleared so handlers left on a recycled view cannot act on this row, and the task is
        // queued. Once the name is in loadList, later binds take the full path below.
        if (AppHelper.isBlank(manga.link) && !loadList.contains(manga.name)) {
            vholder.imgManga.setImageResource(R.drawable.favorites);
            vholder.txtGenres.setText("");
            vholder.txtDesc.setText(context.getString(R.string.blank));
            vholder.txtViews.setText("");
            vholder.txtComment.setTag(null);
            vholder.itemView.setAlpha(1.0f);
            vholder.cbxManga.setVisibility(View.GONE);
            vholder.btnShow.setVisibility(View.INVISIBLE);
            vholder.contentLayout.setOnClickListener(null);
            vholder.cbxManga.setOnClickListener(null);
            vholder.swipeLayout.findViewById(R.id.btn_favorite).setOnClickListener(null);
            vholder.swipeLayout.findViewById(R.id.btn_follow).setOnClickListener(null);
            vholder.swipeLayout.findViewById(R.id.btn_read).setOnClickListener(null);
            vholder.swipeLayout.findViewById(R.id.btn_block).setOnClickListener(null);

            // parse manga data
            AppHelper.highPriorityExecutor.execute(new MangaInfoTask(this, manga, iPosition));
            loadList.add(manga.name);
            return;
        }

        // The full bind starts here; swipe views and listeners are set on every bind because
        // holders are recycled.
        vholder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        vholder.swipeLayout.setClickToClose(true);

        // Drag From Left
        if (favoriteMode || followMode) vholder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, vholder.itemView.findViewById(R.id.bottom_wrapper_favorites));
        else vholder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, vholder.itemView.findViewById(R.id.bottom_wrapper));
        // Drag From Right
        vholder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vholder.itemView.findViewById(R.id.bottom_wrapper2));

        // Bottom View Action
        final ImageButton btnFavorite = vholder.swipeLayout.findViewById(R.id.btn_favorite);
        final ImageButton btnFollow = vholder.swipeLayout.findViewById(R.id.btn_follow);
        final ImageButton btnRead = vholder.swipeLayout.findViewById(R.id.btn_read);
        final ImageButton btnBlock = vholder.swipeLayout.findViewById(R.id.btn_block);

        // Swipe Layout event
        vholder.swipeLayout.removeAllSwipeListener();
        vholder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout)
            {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_favorite));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_follow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_read));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_block));
            }
        });

        // State: FOLLOW/FAVORITES/READ
        boolean read_flag = true;
        // read_flag stays true only if every chapter is read. An empty list also leaves it true,
        // but the size check below then treats the manga as unread.
        for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
            if (!chapter.isRead) read_flag = false;
        }
        if (read_flag && manga.chapterList.size() > 0) {
            btnRead.setImageResource(R.drawable.manga_read);
            // Tags 1 and 0 hold the toggle state that the click handlers read back with an int
            // cast.
            btnRead.setTag(1); // mark
            vholder.itemView.setAlpha(0.6f);
        }
        else
        {
            btnRead.setImageResource(R.drawable.manga_unread);
            btnRead.setTag(0);
            vholder.itemView.setAlpha(1.0f);
        }
        // Favorites
        if (AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES").contains(manga.name)) {
            btnFavorite.setImageResource(R.drawable.is_favorites);
            btnFavorite.setTag(1); // mark
            manga.isFavorites = true;
        }
        else
        {
            btnFavorite.setImageResource(R.drawable.not_favorites);
            btnFavorite.setTag(0);
            manga.isFavorites = false;
        }
        boolean follow = false;
        if (AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW").contains(manga.name)) {
            follow = true;
            btnFollow.setImageResource(R.drawable.manga_follow_on);
            btnFollow.setTag(1);
        }
        else
        {
            btnFollow.setImageResource(R.drawable.manga_follow_off);
            btnFollow.setTag(0);
        }

        if (editMode) {
            vholder.cbxManga.setVisibility(View.VISIBLE);
            vholder.cbxManga.setChecked(editList.contains(manga.name));
        }
        else vholder.cbxManga.setVisibility(View.GONE);


        vholder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        if (manga.updateDate != null && (!manga.updateDate.isEmpty())) {
            vholder.txtUpdate.setVisibility(View.VISIBLE);
            // Only the text before the first comma and space is shown; for example, "abc, def"
            // becomes "abc".
            vholder.txtUpdate.setText(manga.updateDate.replaceAll(", .*", ""));
        }
        else  vholder.txtUpdate.setVisibility(View.INVISIBLE);

        String chapter_name = null;
        // With no chapter text, the label is the chapter count after the summary string, or the
        // genres if the list is empty. Otherwise the manga name is removed, and everything up to
        // the last chapter word is cut. For example, with name "Foo" and chapter word "Chapter",
        // "Foo Chapter 12" becomes "Chapter 12". A result of five characters or fewer, such as
        // "12", gets the word prefixed: "Chapter 12".
        if (AppHelper.isBlank(manga.chapter)) {
            if (manga.chapterList.size() > 0) chapter_name = context.getString(R.string.summary) + ": " + manga.chapterList.size();
            else chapter_name = manga.genres;
        } else {
            chapter_name = manga.chapter.replace(manga.name, "").trim();
            chapter_name = chapter_name.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
            if (chapter_name.length() <= 5) chapter_name = context.getString(R.string.chapter) + " " + chapter_name;
        }
        vholder.txtGenres.setText(chapter_name);
        vholder.txtViews.setText(manga.views);
        if (!AppHelper.isBlank(manga.views)) {
            try {
                // Keeps digits only, so "1.234 x" gives "1234" and shows "1,234 views". With no
                // digits, Long.valueOf fails, and the raw text set just above stays.
                String amt = manga.views
                        .replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                vholder.txtViews.setText(formatter.format(Long.valueOf(amt)) + " views");
            }
            catch (Exception e) {e.printStackTrace();}
        }
        else if (!AppHelper.isBlank(manga.rate))
        {
            vholder.txtViews.setText(AppHelper.formatRatingStars(manga.rate));
        }

        vholder.txtDesc.setText(manga.desc);
        // More details
        if (toolTipLayout == null || manga.desc.length() < 100) vholder.btnShow.setVisibility(View.INVISIBLE);
        else
        {
            vholder.btnShow.setVisibility(View.VISIBLE);
            vholder.btnShow.setTag(manga.desc);
            vholder.btnShow.setOnClickListener((view) -> showDescription(view));
        }

        // Image Loading
        String path = AppHelper.currentDownloadPath;
        String filename = manga.name + ".jpg";
        Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(filename, path);
        if (bitmap != null) {
            vholder.imgManga.setImageBitmap(bitmap);
        }
        else
        {
            // Clearing stops a recycled view from showing another manga's cover until the load
            // finishes.
            vholder.imgManga.setImageDrawable(null);
            PolishCoverLoadTask coverTask = new PolishCoverLoadTask(vholder.imgManga, manga.link, manga.imgLink, filename, path);
            AppHelper.normalExecutor.execute(coverTask);
        }

        // parse dynamic colors
        Resources.Theme theme = context.getTheme();
        // Theme colors are resolved on each bind; .data is used directly as the color value.
        TypedValue backgroundColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColor, true);
        TypedValue selectColor = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, selectColor, true);

        // Highlight selection
        if (!editMode) {
            // Only the row whose bind position equals selected_position is highlighted.
            if (iPosition == selected_position) {
                vholder.contentLayout.setBackgroundColor(selectColor.data);
            } else {
                vholder.contentLayout.setBackgroundColor(backgroundColor.data);
            }
        }
        else
        {
            // Toggles this row's name in editList and recolors the checkbox's parent to match.
            vholder.cbxManga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MangaInfo item = mangaList.get(iPosition);
                    if (((CheckBox) view).isChecked()) {
                        editList.add(item.name);
                        ((View)view.getParent()).setBackgroundColor(selectColor.data);
                    }
                    else {
                        editList.remove(item.name);
                        ((View)view.getParent()).setBackgroundColor(backgroundColor.data);
                    }
                }
            });
            // The checked state was set from editList earlier in this bind.
            if (vholder.cbxManga.isChecked()) {
                vholder.contentLayout.setBackgroundColor(selectColor.data);
            } else  vholder.contentLayout.setBackgroundColor(backgroundColor.data);
        }

        // Extra options
        if (manga.isNew) vholder.imgNew.setVisibility(View.VISIBLE);
        else vholder.imgNew.setVisibility(View.INVISIBLE);
        if (manga.isFavorites) vholder.imgFavorites.setVisibility(View.VISIBLE);
        else vholder.imgFavorites.setVisibility(View.INVISIBLE);
        if (follow) vholder.imgFollow.setVisibility(View.VISIBLE);
        else vholder.imgFollow.setVisibility(View.INVISIBLE);


        //******************************************************************
        //******************************************************************
        //******************************************************************

        // Event on Swipe button
        // Toggle
        btnRead.setOnClickListener((view) -> {
            // The toggle acts on the object returned by mergeMangaInfo. It sets isNew and every
            // chapter's isRead together, then saves. A read manga is dimmed to 0.6 alpha, matching
            // the bind rule above.
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            MangaInfo cache = AppHelper.getInstance().mergeMangaInfo(mangaList.get(iPosition));
            ImageButton b = (ImageButton)view;
            // 0 means unread, as set during bind.
            int state = (int)b.getTag();
            if (state == 0) {
                b.setImageResource(R.drawable.manga_read);
                b.setTag(1);
                vholder.imgNew.setVisibility(View.INVISIBLE);
                // save
                cache.isNew = false;
                // Transfer state
                for (MangaInfo.ChapterInfo chapter : cache.chapterList) {
                    chapter.isRead = true;
                }
                MangaJsonStore.saveManga(cache);
                vholder.itemView.setAlpha(0.6f);
            } else {
                b.setImageResource(R.drawable.manga_unread);
                b.setTag(0);
                vholder.imgNew.setVisibility(View.VISIBLE);
                // save back to cache
                cache.isNew = true;
                for (MangaInfo.ChapterInfo chapter : cache.chapterList) {
                    chapter.isRead = false;
                }
                MangaJsonStore.saveManga(cache);
                vholder.itemView.setAlpha(1.0f);
            }
        });

        // Blocking puts the name at the front of the "BLOCK" list, stores the manga if it is not
        // stored yet, and drops the row. A full refresh follows because every later row shifts up
        // by one.
        btnBlock.setOnClickListener((view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            MangaInfo item = mangaList.get(iPosition);

            // BLOCK => Remove from list
            ArrayList<String> blockList = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            blockList.add(0, item.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", blockList);
            if (!MangaJsonStore.hasManga(item.name))
                MangaJsonStore.saveManga(item);


            mangaList.remove(iPosition);
            notifyDataSetChanged();
        }));

        // Adding removes the name before inserting it at index 0, so it moves to the front without
        // a duplicate. A manga with no chapters is filled and saved again on a separate thread.
        // Removing only drops the name from the list.
        btnFavorite.setOnClickListener((view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            MangaInfo item = mangaList.get(iPosition);
            ImageButton b = (ImageButton)view;
            int state = (int)b.getTag();
            if (state == 0) {
                // FAVORITES => Set "FAVORITES"
                ArrayList<String> fList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                fList.remove(item.name);
                fList.add(0,item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", fList);
                AppHelper.getInstance().setKeepMenu(context, true);

                b.setImageResource(R.drawable.is_favorites);
                b.setTag(1);

                vholder.imgFavorites.setVisibility(View.VISIBLE);
                if (!MangaJsonStore.hasManga(item.name))
                    MangaJsonStore.saveManga(item);

                // fill chapters
                if (item.chapterList.size() == 0)
                    new Thread(()-> {
                        try {
                            MangaPolishSource.getInstance().loadMangaDetails(item.name, item, item.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        MangaJsonStore.saveManga(item);
                    }).start();
            }
            else
            {
                // FAVORITES => Remove
                ArrayList<String> fList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                fList.remove(item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", fList);
                AppHelper.getInstance().setKeepMenu(context, true);

                b.setImageResource(R.drawable.not_favorites);
                b.setTag(0);
                vholder.imgFavorites.setVisibility(View.INVISIBLE);
            }

            // In favoriteMode the row is removed after either toggle, followed by a full refresh
            // because positions shift.
            if (favoriteMode) {
                // remove completely
                mangaList.remove(iPosition);
                notifyDataSetChanged();
            }
            else
            {
                // Otherwise only this row is re-bound, so its markers follow the new preference
                // state.
                notifyItemRangeChanged(iPosition, 1); // changed only 1 icon
            }
        }));


        // Mirrors the favorite toggle using the "FOLLOW" list and the follow icons.
        btnFollow.setOnClickListener((view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            MangaInfo item = mangaList.get(iPosition);
            ImageButton b = (ImageButton)view;
            int state = (int)b.getTag();
            if (state == 0) {
                // FOLLOW => Set "FOLLOW"
                ArrayList<String> fList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                fList.remove(item.name);
                fList.add(0, item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", fList);
                AppHelper.getInstance().setKeepMenu(context, true);

                b.setImageResource(R.drawable.manga_follow_on);
                b.setTag(1);

                vholder.imgFollow.setVisibility(View.VISIBLE);
                if (!MangaJsonStore.hasManga(item.name))
                    MangaJsonStore.saveManga(item);
                // fill chapters
                if (item.chapterList.size() == 0)
                    new Thread(()-> {
                        try {
                            MangaPolishSource.getInstance().loadMangaDetails(item.name, item, item.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        MangaJsonStore.saveManga(item);
                    }).start();
            }
            else
            {
                // FOLLOW => Remove
                ArrayList<String> fList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                fList.remove(item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", fList);
                AppHelper.getInstance().setKeepMenu(context, true);

                b.setImageResource(R.drawable.manga_follow_off);
                b.setTag(0);
                vholder.imgFollow.setVisibility(View.INVISIBLE);
            }

            // In followMode the row is removed after either toggle.
            if (followMode) {
                mangaList.remove(iPosition);
                notifyDataSetChanged();
            }
            else
            {
                notifyItemRangeChanged(iPosition, 1);
            }
        }));


        //*******************************************************************
        //*******************************************************************
        //*******************************************************************

        vholder.contentLayout.setOnClickListener((view -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(view);
            MangaInfo item = mangaList.get(iPosition);
            if (!editMode) {
                setSelectedPos(iPosition); // current item
                vholder.contentLayout.setBackgroundColor(selectColor.data);
                AppHelper.currentManga = item;
                Intent intent = new Intent(context, Detail.class);
                safeStartActivity(context, intent);
            } else {
                vholder.cbxManga.setChecked(!vholder.cbxManga.isChecked());
                if (vholder.cbxManga.isChecked()) {
                    editList.add(item.name);
                    vholder.contentLayout.setBackgroundColor(selectColor.data);
                } else {
                    editList.remove(item.name);
                    vholder.contentLayout.setBackgroundColor(backgroundColor.data);
                }
            }

            // to remove current description panel
            if (toolTipLayout != null) toolTipLayout.removeAllViews();
        }));


        // Change Highlight
        if (AppHelper.isTelevision()) {
            vholder.contentLayout.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) view.setBackgroundColor(selectColor.data);
                else {
                    view.setBackgroundColor(backgroundColor.data);
                }
            });
        }

        // On-Demand Loading for Image and/or Description
        if ((AppHelper.isBlank(manga.imgLink) || AppHelper.isBlank(manga.desc)) && !loadList.contains(manga.name)) {
            // show blank
            if (AppHelper.isBlank(manga.imgLink)) {
                vholder.imgManga.setImageResource(R.drawable.favorites);
            }
            if (AppHelper.isBlank(manga.desc)) {
                vholder.txtDesc.setText(context.getString(R.string.blank));
            }

            // parse manga data
            AppHelper.highPriorityExecutor.execute(new MangaInfoTask(this, manga, iPosition));
            loadList.add(manga.name);
        }

        // on-demand counting comments
        vholder.txtComment.setText("..");
        String surl = AppHelper.HTTP_HOME_URL + "MangaPolish/" + manga.name.replaceAll(" ", "-");
        // The URL tag lets the callback check that the recycled view still shows this manga before
        // writing the count.
        vholder.txtComment.setTag(surl);
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(surl, (counter)->{
            // The count is posted to the view's thread because the loader reports from its
            // executor.
            vholder.txtComment.post(() -> {
                if (surl.equals(vholder.txtComment.getTag()))
                    vholder.txtComment.setText(counter);
            });
        }));

    }

    //*******************************************************************
    //*******************************************************************
    //*******************************************************************

    // inflate the layout from XML
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 is a manga row; any other type gets the progress layout, with a null context in
        // its holder.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manga_item_row, parent, false);
            return new MangaHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_layout, parent, false);
            return new MangaHolder(null, view);
        }
    }

    // starts an activity, logging the call for the SafeDK SDK
    public static void safeStartActivity(Context context, Intent intent) {
        // Logs a fixed message, then starts the activity unless the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // For example, 20 mangas while loading give 21 items, the last being the progress row.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    // remember the highlighted row
    public void setSelectedPos(int pos){
        selected_position = pos;
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the list is the progress row (type 0), matching the extra item counted
        // in getItemCount.
        if (position >= mangaList.size()) return 0;
        else return 1;
    }
}
