/*
 * Feeds a RecyclerView with manga rows from a list of MangaInfo, plus one trailing progress row
 * while isLoading is set. Binding fills each row from its entry. An entry missing its link, image
 * or description queues one MangaLoadTask per name, using loadList to avoid repeats. That task
 * copies loaded fields onto the list's own object on the UI thread and then rebinds the row. Swipe
 * buttons toggle the FAVORITES and FOLLOW preference lists, mark every chapter read or unread, or
 * add the name to BLOCK and drop the row. editMode turns taps into checkbox selection collected by
 * name in editList.
 */
package man.appworld.id.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.id.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.CoverLoader;
import app.core.MangaIndoSource;
import app.core.MangaJsonStore;

public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * editMode shows checkboxes and makes row taps toggle selection. favoriteMode and followMode
     * make un-favoriting or un-following remove the row. isLoading adds the extra progress row
     * that getItemCount counts.
     */
    public boolean editMode = false, favoriteMode = false, followMode = false, isLoading = true;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Row index painted with the foreground colour outside edit mode; set by setSelectedPos when a
     * row is tapped.
     */
    private int selected_position;
    private List<MangaInfo> mangaList;
    private ToolTipRelativeLayout toolTipLayout;
    /**
     * Both lists hold names, not positions, so two entries with the same name share checkbox and
     * load state. loadList keeps each name from being queued again until cleanData clears it.
     */
    public List<String> editList, loadList;

    /**
     * The caller's list is kept by reference, so removals done by the delete, favorite and follow
     * buttons change the caller's list too.
     */
    public MangaAdap(Context context, ArrayList<MangaInfo> infoList, int selected_pos, ToolTipRelativeLayout toolTipLayout) {
        this.context = context;
        this.mangaList = infoList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_pos;
        this.toolTipLayout = toolTipLayout;
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    /**
     * The text comes from the view's tag, which onBindViewHolder sets on btnShow only for
     * descriptions of 100 or more characters. Existing tooltips are removed first so only one
     * shows, and any error is printed and swallowed.
     */
    private void showDescription(View v) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            if (toolTipLayout == null)
                return;
            toolTipLayout.removeAllViews();
            String desc = (String) v.getTag();
            ToolTip toolTip = new ToolTip().withText(desc).withColor(Color.DKGRAY).withShadow().
                    withAnimationType(ToolTip.AnimationType.FROM_TOP);
            toolTipLayout.showToolTipForView(toolTip, v);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing loadList lets incomplete entries be queued again on their next bind; neither list
     * change notifies the RecyclerView.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int iPosition) {
        // The cast holds for both view types, because onCreateViewHolder returns a MangaHolder for
        // each.
        final MangaHolder mHolder = (MangaHolder) holder;
        // The progress row sits at position mangaList.size(), so it stops here and is never
        // filled.
        if (iPosition >= mangaList.size())
            return;
        mHolder.iPosition = iPosition;
        final MangaInfo mInfo = mangaList.get(iPosition);
        if (mInfo == null)
            return;
        mHolder.txtManga.setText(mInfo.name.replaceAll("&amp;", "&"));
        // Placeholder path for an entry with no link that has not been queued yet. Listeners are
        // cleared so a recycled row cannot act on its previous item. Once the name is in loadList,
        // later binds take the full path even if the link is still blank.
        if (AppHelper.isBlank(mInfo.link) && !loadList.contains(mInfo.name)) {
            mHolder.imgManga.setImageResource(R.drawable.thumbnail_default);
            mHolder.txtGenres.setText("");
            mHolder.txtDesc.setText(context.getString(R.string.null_desc));
            mHolder.txtViews.setText("");
            mHolder.txtComment.setTag(null);
            mHolder.contentLayout.setOnClickListener(null);
            mHolder.cbxManga.setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.button_favorite).setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.button_follow).setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.button_read).setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.button_delete).setOnClickListener(null);
            // The task rebinds this row when it finishes, which brings the bind into the full path
            // below.
            AppHelper.highPriorityExecutor.execute(new MangaLoadTask(this, mInfo, iPosition));
            loadList.add(mInfo.name);
            return;
        }

        mHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mHolder.swipeLayout.setClickToClose(true);

        // Normal lists reveal the favorite wrapper from the left; favorite and follow lists reveal
        // the other wrapper instead.
        if (!favoriteMode && !followMode)
            mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mHolder.itemView.findViewById(R.id.bottom_wrapper_fav));
        else
            mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mHolder.itemView.findViewById(R.id.bottom_wrapper));
        mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mHolder.itemView.findViewById(R.id.bottom_wrapper_read));

        ImageButton aFavorite = mHolder.swipeLayout.findViewById(R.id.button_favorite);
        ImageButton aFollow = mHolder.swipeLayout.findViewById(R.id.button_follow);
        ImageButton aRead = mHolder.swipeLayout.findViewById(R.id.button_read);
        ImageButton aDelete = mHolder.swipeLayout.findViewById(R.id.button_delete);

        // Holders are reused, so old listeners are removed first; otherwise each bind would add
        // one more animation listener.
        mHolder.swipeLayout.removeAllSwipeListener();
        mHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.button_favorite));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.button_follow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.button_read));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.button_delete));
            }
        });

        // allRead ends at 1 only if every chapter is read. For example, three chapters with one
        // unread give 0 and full opacity. An empty chapter list also counts as not all read,
        // because of the size check.
        int allRead = 1;
        for (MangaInfo.ChapterInfo cInfo : mInfo.chapterList) {
            if (!cInfo.isRead)
                allRead = 0;
        }
        if (allRead == 1 && mInfo.chapterList.size() > 0) {
            aRead.setImageResource(R.drawable.ic_action_list);
            // Tags 1 and 0 record the current state; the click listeners read them to decide which
            // way to toggle.
            aRead.setTag(1);
            mHolder.itemView.setAlpha(0.6f);
        } else {
            aRead.setImageResource(R.drawable.ic_action_list2);
            aRead.setTag(0);
            mHolder.itemView.setAlpha(1f);
        }

        // Membership is checked by name in the FAVORITES preference list. isFavorites is written
        // back on the entry and drives the badge further down.
        if (AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES").contains(mInfo.name)) {
            aFavorite.setImageResource(R.drawable.ic_action_favorite);
            aFavorite.setTag(1);
            mInfo.isFavorites = true;
        } else {
            aFavorite.setImageResource(R.drawable.ic_action_favorite_919191);
            aFavorite.setTag(0);
            mInfo.isFavorites = false;
        }

        // inFollow is a local flag that only drives the follow badge below.
        int inFollow = 0;
        if (AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW").contains(mInfo.name)) {
            aFollow.setImageResource(R.drawable.ic_action_follow);
            aFollow.setTag(1);
            inFollow = 1;
        } else {
            aFollow.setImageResource(R.drawable.ic_action_follow_919191);
            aFollow.setTag(0);
        }

        if (editMode) {
            mHolder.cbxManga.setVisibility(View.VISIBLE);
            // Check state is restored from editList because the checkbox view may come from
            // another row.
            mHolder.cbxManga.setChecked(editList.contains(mInfo.name));
        } else
            mHolder.cbxManga.setVisibility(View.GONE);

        mHolder.txtManga.setText(mInfo.name.replaceAll("&amp;", "&"));
        if (mInfo.updateDate != null && !mInfo.updateDate.isEmpty()) {
            mHolder.txtUpdate.setVisibility(View.VISIBLE);
            mHolder.txtUpdate.setText(mInfo.updateDate);
        } else
            mHolder.txtUpdate.setVisibility(View.INVISIBLE);
        // Label choice: the chapter text, then the chapter count, then the genres. The chapter
        // text has the manga name removed, then everything before the localized chapter word is
        // cut away, keeping the word itself. A result of five characters or fewer, such as "12",
        // gets the word prefixed.
        String toSet = "";
        if (!AppHelper.isBlank(mInfo.chapter)) {
            toSet = mInfo.chapter;
            toSet = toSet.replace(mInfo.name, "").trim();
            toSet = toSet.replaceAll(".*" + context.getString(R.string.download_chapter), context.getString(R.string.download_chapter)).trim();
            if (toSet.length() <= 5)
                toSet = context.getString(R.string.download_chapter) + " " + toSet;
        } else if (mInfo.chapterList.size() > 0)
            toSet = context.getString(R.string.label_chapter) + ": " + mInfo.chapterList.size();
        else
            toSet = mInfo.genres;
        mHolder.txtGenres.setText(toSet);
        mHolder.txtViews.setText(mInfo.views);
        if (!AppHelper.isBlank(mInfo.views)) {
            try {
                // Non-digits are stripped and the number is grouped, so "12345 views" becomes
                // "12,345 views". With no digits, Long.valueOf throws and the raw text set just
                // above stays.
                String digits = mInfo.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                mHolder.txtViews.setText(formatter.format(Long.valueOf(digits)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppHelper.isBlank(mInfo.rate))
            mHolder.txtViews.setText(AppHelper.formatRatingStars(mInfo.rate));
        mHolder.txtDesc.setText(mInfo.desc);
        mHolder.txtUpdate.setText(mInfo.updateDate);
        // The cover is read from the download folder as the name plus ".jpg". When it is absent,
        // CoverLoader fetches it on the normal executor straight into this image view.
        final String fileName = mInfo.name + ".jpg";
        Bitmap cover = AppHelper.getInstance().loadScaledBitmap(fileName, AppHelper.currentDownloadPath);
        if (cover != null) {
            mHolder.imgManga.setImageBitmap(cover);
        } else
            AppHelper.normalExecutor.execute(new CoverLoader(mHolder.imgManga, mInfo.link, mInfo.imgLink, fileName, AppHelper.currentDownloadPath));
        mHolder.btnShow.setOnClickListener(v -> showDescription(v));

        mHolder.txtDesc.setText(mInfo.desc);
        if (mInfo.updateDate != null && !mInfo.updateDate.isEmpty()) {
            mHolder.txtUpdate.setText(mInfo.updateDate);
            mHolder.txtUpdate.setVisibility(View.VISIBLE);
        } else
            mHolder.txtUpdate.setVisibility(View.INVISIBLE);

        // desc is dereferenced here, so entries reaching this point need a non-null description.
        // Short descriptions hide the expand button.
        if (mInfo.desc.length() < 100)
            mHolder.btnShow.setVisibility(View.INVISIBLE);
        else {
            mHolder.btnShow.setVisibility(View.VISIBLE);
            mHolder.btnShow.setTag(mInfo.desc);
        }


        // Theme colours are resolved on each bind: the dark value marks selected or checked rows,
        // and the plain background marks the rest.
        Resources.Theme theme = context.getTheme();
        TypedValue colorBack = new TypedValue(), colorFore = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, colorBack, true);
        theme.resolveAttribute(R.attr.backgroundDark, colorFore, true);
        final int backgroundColor = colorBack.data;
        final int foregroundColor = colorFore.data;

        if (!editMode) {
            if (iPosition == selected_position)
                mHolder.contentLayout.setBackgroundColor(foregroundColor);
            else
                mHolder.contentLayout.setBackgroundColor(backgroundColor);
        } else {
            // The entry is looked up by the position captured at bind time. Removals call
            // notifyDataSetChanged, which rebinds rows and so refreshes the captured positions.
            mHolder.cbxManga.setOnClickListener(v -> {
                MangaInfo mInfo1 = mangaList.get(iPosition);
                if (((CheckBox) v).isChecked()) {
                    editList.add(mInfo1.name);
                    ((View) v.getParent()).setBackgroundColor(foregroundColor);
                } else {
                    editList.remove(mInfo1.name);
                    ((View) v.getParent()).setBackgroundColor(backgroundColor);
                }
            });

            if (mHolder.cbxManga.isChecked()) {
                mHolder.contentLayout.setBackgroundColor(foregroundColor);
            } else {
                mHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }

        if (mInfo.isNew)
            mHolder.imgNew.setVisibility(View.VISIBLE);
        else
            mHolder.imgNew.setVisibility(View.INVISIBLE);

        if (mInfo.isFavorites)
            mHolder.imgFavorites.setVisibility(View.VISIBLE);
        else
            mHolder.imgFavorites.setVisibility(View.INVISIBLE);

        if (inFollow == 1)
            mHolder.imgFollow.setVisibility(View.VISIBLE);
        else
            mHolder.imgFollow.setVisibility(View.INVISIBLE);

        // The change is applied to the merged copy from mergeMangaInfo and saved through
        // MangaJsonStore. The button's tag picks the direction: all chapters become read with
        // isNew cleared, or all unread with isNew set.
        aRead.setOnClickListener((v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo mFixed = AppHelper.getInstance().mergeMangaInfo(mangaList.get(iPosition));
            if ((int) aRead.getTag() == 0) {
                aRead.setImageResource(R.drawable.ic_action_list);
                aRead.setTag(1);
                mHolder.imgNew.setVisibility(View.INVISIBLE);
                mFixed.isNew = false;
                for (MangaInfo.ChapterInfo cInfo : mFixed.chapterList)
                    cInfo.isRead = true;
                MangaJsonStore.saveManga(mFixed);
                mHolder.itemView.setAlpha(0.6f);
            } else {
                aRead.setImageResource(R.drawable.ic_action_list2);
                aRead.setTag(0);
                mHolder.imgNew.setVisibility(View.VISIBLE);
                mFixed.isNew = true;
                for (MangaInfo.ChapterInfo cInfo : mFixed.chapterList)
                    cInfo.isRead = false;
                MangaJsonStore.saveManga(mFixed);
                mHolder.itemView.setAlpha(1f);
            }
        }));

        // The name is put at the front of the BLOCK preference list, and the entry is stored if
        // the store lacks it. The row is then removed and the whole list refreshed, because every
        // later position shifts.
        aDelete.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo mInfo1 = mangaList.get(iPosition);
            ArrayList<String> blockList = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            blockList.add(0, mInfo1.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", blockList);
            if (!MangaJsonStore.hasManga(mInfo1.name))
                MangaJsonStore.saveManga(mInfo1);
            mangaList.remove(iPosition);
            notifyDataSetChanged();
        });

        // Adding removes the name before inserting it at the front, so the list never holds it
        // twice. An entry with no chapters is refreshed from the source on a new thread and saved
        // even when the refresh throws. In favoriteMode the row leaves the list; otherwise only
        // this row is rebound.
        aFavorite.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo mInfo1 = mangaList.get(iPosition);
            ImageButton aFavorite1 = (ImageButton) v;
            if ((int) aFavorite1.getTag() == 0) {
                ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favList.remove(mInfo1.name);
                favList.add(0, mInfo1.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                AppHelper.getInstance().setKeepMenu(context, true);
                aFavorite1.setImageResource(R.drawable.ic_action_favorite);
                aFavorite1.setTag(1);
                mHolder.imgFavorites.setVisibility(View.VISIBLE);
                if (!MangaJsonStore.hasManga(mInfo1.name))
                    MangaJsonStore.saveManga(mInfo1);
                if (mInfo1.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaIndoSource.getInstance().refreshManga(mInfo1.name, mInfo1, mInfo1.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(mInfo1);
                    }).start();
                }
            } else {
                ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favList.remove(mInfo1.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                AppHelper.getInstance().setKeepMenu(context, true);
                aFavorite1.setImageResource(R.drawable.ic_action_favorite_919191);
                aFavorite1.setTag(0);
                mHolder.imgFavorites.setVisibility(View.INVISIBLE);
            }
            if (favoriteMode) {
                mangaList.remove(iPosition);
                notifyDataSetChanged();
            } else
                notifyItemRangeChanged(iPosition, 1);
        });

        // Mirrors the favorite handler, using the FOLLOW list, the follow icon and followMode.
        aFollow.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo mInfo1 = mangaList.get(iPosition);
            ImageButton aFollow1 = (ImageButton) v;
            if ((int) aFollow1.getTag() == 0) {
                ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                followList.remove(mInfo1.name);
                followList.add(0, mInfo1.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                AppHelper.getInstance().setKeepMenu(context, true);
                aFollow1.setImageResource(R.drawable.ic_action_follow);
                aFollow1.setTag(1);
                mHolder.imgFollow.setVisibility(View.VISIBLE);
                if (!MangaJsonStore.hasManga(mInfo1.name))
                    MangaJsonStore.saveManga(mInfo1);
                if (mInfo1.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaIndoSource.getInstance().refreshManga(mInfo1.name, mInfo1, mInfo1.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(mInfo1);
                    }).start();
                }
            } else {
                ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                followList.remove(mInfo1.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                AppHelper.getInstance().setKeepMenu(context, true);
                aFollow1.setImageResource(R.drawable.ic_action_follow_919191);
                aFollow1.setTag(0);
                mHolder.imgFollow.setVisibility(View.INVISIBLE);
            }
            if (followMode) {
                mangaList.remove(iPosition);
                notifyDataSetChanged();
            } else
                notifyItemRangeChanged(iPosition, 1);
        });

        // Outside edit mode, the entry is handed over through AppHelper.currentManga before Detail
        // starts. In edit mode the checkbox is flipped by hand and editList is updated to match.
        // Any open tooltip is closed in both cases.
        mHolder.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(v);
            final MangaInfo mInfo1 = mangaList.get(iPosition);
            if (!editMode) {
                // No notify call is made, so the previously selected row keeps its highlight until
                // it is rebound.
                setSelectedPos(iPosition);
                mHolder.contentLayout.setBackgroundColor(foregroundColor);
                AppHelper.currentManga = mInfo1;
                Intent myIntent = new Intent(context, Detail.class);
                context.startActivity(myIntent);
            } else {
                mHolder.cbxManga.setChecked(!mHolder.cbxManga.isChecked());
                if (mHolder.cbxManga.isChecked()) {
                    editList.add(mInfo1.name);
                    mHolder.contentLayout.setBackgroundColor(foregroundColor);
                } else {
                    editList.remove(mInfo1.name);
                    mHolder.contentLayout.setBackgroundColor(backgroundColor);
                }
            }
            if (toolTipLayout != null)
                toolTipLayout.removeAllViews();
        });

        // On television, focus replaces touch as the selection cue, so the highlight follows focus
        // changes.
        if (AppHelper.isTelevision()) {
            mHolder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(foregroundColor);
                } else {
                    v.setBackgroundColor(backgroundColor);
                }
            });
        }

        // Second load path: entries with a link but a missing image or description are queued
        // once. Placeholders are shown only for the missing parts.
        if ((AppHelper.isBlank(mInfo.imgLink) || AppHelper.isBlank(mInfo.desc)) && !loadList.contains(mInfo.name)) {
            if (AppHelper.isBlank(mInfo.imgLink))
                mHolder.imgManga.setImageResource(R.drawable.thumbnail_default);
            if (AppHelper.isBlank(mInfo.desc))
                mHolder.txtDesc.setText(context.getString(R.string.null_desc));
            AppHelper.highPriorityExecutor.execute(new MangaLoadTask(this, mInfo, iPosition));
            loadList.add(mInfo.name);
        }


        // ".." shows until the count arrives. The tag holds this row's link, and the callback
        // writes only while the tag still matches, so results meant for a recycled row are
        // dropped.
        mHolder.txtComment.setText("..");
        // Spaces become hyphens, so "One Piece" yields the home URL plus "MangaIndo/One-Piece".
        final String link = AppHelper.HTTP_HOME_URL + "MangaIndo/" + mInfo.name.replaceAll(" ", "-");
        mHolder.txtComment.setTag(link);
        AppHelper.lowPriorityExecutor.execute(
                new AppHelper.FacebookCommentsLoader(link,
                        result -> mHolder.txtComment.post(() -> {
                            if (link.equals(mHolder.txtComment.getTag())) {
                                mHolder.txtComment.setText(result);
                            }
                        })));

    }

    /**
     * Only stores the index; callers must repaint rows themselves.
     */
    public void setSelectedPos(int pos) {
        selected_position = pos;
    }

    //MangaLoadTask
    private class MangaLoadTask implements Runnable {
        /**
         * The queued task holds the adapter weakly, so waiting on the executor does not keep a
         * discarded adapter alive.
         */
        private WeakReference<MangaAdap> adapterRef;
        private MangaInfo manga;
        /**
         * Kept from construction, but refreshItem finds the row again by entry instead of using
         * it.
         */
        private int position;

        public MangaLoadTask(MangaAdap adapter, MangaInfo manga, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // A stored copy is preferred over the list entry. Only a copy still missing its
                // image or description is refreshed from the source.
                MangaInfo mLoad = MangaJsonStore.loadManga(manga.name);
                if (mLoad == null)
                    mLoad = manga;
                if (mLoad != null && !mLoad.link.isEmpty()) {
                    if (AppHelper.isBlank(mLoad.imgLink) || AppHelper.isBlank(mLoad.desc))
                        MangaIndoSource.getInstance().refreshManga(manga.name, mLoad, mLoad.link);
                    final MangaInfo loaded = mLoad;
                    // Fields are copied onto the list's own object on the UI thread, so binding
                    // never reads it mid-update. The update date is also saved under "DATE-" plus
                    // the name in the "MangaIndoInfo" preferences.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                        AppHelper.getInstance().copyMangaFields(manga, loaded);
                        AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE).edit()
                                .putString("DATE-" + manga.name, manga.updateDate).apply();
                    });
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The row is refreshed even after a failure or an empty link. Its name stays in
            // loadList, so the next bind takes the full path instead of queueing again.
            if(adapterRef != null) {
                MangaAdap adapter = adapterRef.get();
                if (adapter != null) {
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(adapter));
                }
            }
        }

        private void refreshItem(MangaAdap adapter) {
            // Always reached on the UI thread through runOnUiThread. The row is looked up again,
            // since rows above may have been removed since the load was queued.
            int current = adapter.mangaList.indexOf(manga);
            // indexOf returns -1 when the entry has left the list meanwhile, for example after a
            // delete; then nothing is notified.
            if (current >= 0) {
                adapter.notifyItemRangeChanged(current, 1);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 is a manga row. Any other type gets the progress layout in a holder built without
        // a context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manga, parent, false);
            return new MangaHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_layout, parent, false);
            return new MangaHolder(null, view);
        }
    }

    @Override
    public int getItemCount() {
        // With 20 entries while loading, the count is 21, and the last position is the progress
        // row.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last entry, such as 20 of 20, maps to the progress type 0.
        return position >= mangaList.size() ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
