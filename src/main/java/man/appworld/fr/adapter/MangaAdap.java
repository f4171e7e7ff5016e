/*
 * Binds a list of manga entries to RecyclerView rows, plus one trailing loading row while
 * isLoading is set. When an entry has no link, or lacks a cover or description, binding queues a
 * MangaInfoLoader on the high-priority executor. Its name goes into loadList so the load is queued
 * once. The loader fills the entry from MangaJsonStore or the site scraper and then refreshes that
 * row on the UI thread. Swipe buttons toggle read, favorite, follow and block states, writing name
 * lists to the prefs and saving entries through MangaJsonStore. In edit mode rows show checkboxes,
 * and the checked names collect in editList.
 */
package man.appworld.fr.adapter;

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
import man.appworld.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.fr.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.FrenchImageLoadTask;
import app.core.MangaJsonStore;
import app.core.MangaSiteScraper;

/**
 * View type 1 is a manga row for positions below mangaList.size(), and type 0 is the loading row
 * after them; both are held in a MangaHolder.
 */
public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Used for the prefs, string resources, theme colours and for starting the Detail activity.
     */
    private Context context;
    /**
     * Held by reference, so the block, favorite and follow handlers remove items from the caller's
     * own list; an index below its size is the adapter position.
     */
    private List<MangaInfo> mangaList;
    private LayoutInflater inflater;

    /**
     * The row painted with the focus colour when not in edit mode; set by a row click and by
     * setSelectedPos.
     */
    private int selected_position;

    /**
     * May be null; then the description button stays hidden and showDescription only plays its
     * animation.
     */
    private ToolTipRelativeLayout toolTipLayout;

    /**
     * Names of the rows checked in edit mode, added and removed by the checkbox and row click
     * handlers and emptied by cleanData.
     */
    public List<String> editList;

    public boolean editMode = false;

    /**
     * When favoriteMode or followMode is set, the left swipe edge shows fav_layout instead of
     * bottom_wrapper, and toggling the matching button removes the row.
     */
    public boolean favoriteMode = false;
    public boolean followMode = false;

    //load view
    public boolean isLoading = true;
    /**
     * Names whose loader has already been queued; it only grows until cleanData, so each name is
     * loaded at most once between clears.
     */
    public List<String> loadList;

    //========================================================================
    public MangaAdap(Context context, ArrayList<MangaInfo> mangaList, int selected_position, ToolTipRelativeLayout toolTipLayout)
    {
        this.context = context;
        this.mangaList = mangaList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
        this.toolTipLayout = toolTipLayout;
        // Both lists start empty and are filled only by user actions and loaders.
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    //==========================================================================================
    private void showDescription(View v)
    {
        try
        {
            // The wave animation plays before the null check, so it runs even when no tooltip can
            // be shown.
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(v);

            if (toolTipLayout == null)
            {
                return;
            }
            // Clears any earlier tooltip so only one is on screen at a time.
            toolTipLayout.removeAllViews();

            // The tag holds the full description, set on btnShow during binding.
            String desc = (String) v.getTag();
            ToolTip toolTip = new ToolTip()
                    .withText(desc)
                    .withColor(Color.DKGRAY)
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);

            toolTipLayout.showToolTipForView(toolTip, v);
        }
        catch (Throwable e)
        {
            // Animation or tooltip errors are printed and swallowed, so a tap cannot crash the
            // list.
            e.printStackTrace();
        }
    }

    //==========================================================================================
    public void cleanData()
    {
        editList.clear();
        // Clearing loadList lets the next bind queue loaders again for names already loaded.
        loadList.clear();
    }


    //==========================================================================================
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder mainHolder, @SuppressLint("RecyclerView") int i)
    {
        // The cast holds for both view types, since onCreateViewHolder returns a MangaHolder for
        // each.
        final MangaHolder holder = (MangaHolder) mainHolder;

        // The trailing loading row has a position equal to the list size and keeps its inflated
        // layout.
        if (i >= mangaList.size())
        {
            return;
        }
        holder.iPosition = i;

        final MangaInfo manga = mangaList.get(i);
        if (manga == null)
        {
            return;
        }

        //========================================================
        holder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        //no link yet: load the info first
        if (AppHelper.isBlank(manga.link) && !loadList.contains(manga.name))
        {
            // With no link yet the row shows only a placeholder; a recycled holder would otherwise
            // keep the previous manga's cover, texts and handlers.
            holder.imgManga.setImageResource(R.drawable.transparent);
            holder.txtGenres.setText("");
            holder.txtDesc.setText(context.getString(R.string.please_wait_loading));
            holder.txtViews.setText("");
            // A recycled holder drops the previous row's listeners and pending comment.
            holder.txtComment.setTag(null);
            holder.contentLayout.setOnClickListener(null);
            holder.cbxManga.setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.favButton).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.followButton).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.readButton).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.blockButton).setOnClickListener(null);
            // The position is passed, but notifyAdapter looks the entry up again before
            // refreshing.
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(MangaAdap.this, manga, i));
            // Recording the name stops the next binds of this row from queueing another loader
            // while this one runs.
            loadList.add(manga.name);
            // Returning here skips the swipe setup and handlers until the loader refreshes the
            // row; if the link is still blank then, the name is already in loadList and the full
            // bind runs.
            return;
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        holder.swipeLayout.setClickToClose(true);
        if (favoriteMode || followMode)
        {
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.fav_layout));
        }
        else
        {
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        }
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton favButton = holder.swipeLayout.findViewById(R.id.favButton);
        final ImageButton followButton = holder.swipeLayout.findViewById(R.id.followButton);
        final ImageButton readButton = holder.swipeLayout.findViewById(R.id.readButton);
        final ImageButton blockButton = holder.swipeLayout.findViewById(R.id.blockButton);

        //animate the buttons when opened
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener()
        {
            @Override
            public void onOpen(SwipeLayout layout)
            {
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.favButton));
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.followButton));
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.readButton));
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.blockButton));
            }
        });

        // An empty chapter list leaves is_all_read true, which is why the next check also needs at
        // least one chapter.
        boolean is_all_read = true;
        for (ChapterInfo ch : manga.chapterList)
        {
            if (!ch.isRead)
            {
                is_all_read = false;
            }
        }
        // For example, three chapters all read give tag 1, the dark eye icon and 60% alpha; zero
        // chapters give tag 0 and full opacity.
        if (is_all_read && (manga.chapterList.size() > 0))
        {
            readButton.setImageResource(R.drawable.ic_remove_red_eye_grey_500_36dp);
            // The Integer tag 1 or 0 tells the read click handler which way to toggle; the other
            // buttons use their tags the same way.
            readButton.setTag(1);
            holder.itemView.setAlpha(0.6f);
        }
        else
        {
            readButton.setImageResource(R.drawable.ic_remove_red_eye_grey_300_36dp);
            readButton.setTag(0);
            holder.itemView.setAlpha(1.0f);
        }

        // The FAVORITES list is the source of truth; the entry's isFavorites flag is refreshed
        // from it and later decides whether imgFavorites shows.
        if (AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES").contains(manga.name))
        {
            favButton.setImageResource(R.drawable.ic_favorite_grey600_36dp);
            favButton.setTag(1);
            manga.isFavorites = true;
        }
        else
        {
            favButton.setImageResource(R.drawable.ic_favorite_border_grey600_36dp);
            favButton.setTag(0);
            manga.isFavorites = false;
        }

        // isFollow comes only from the FOLLOW list and later decides whether imgFollow shows.
        boolean isFollow = false;
        if (AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW").contains(manga.name))
        {
            followButton.setImageResource(R.drawable.ic_slideshow_grey600_36dp);
            followButton.setTag(1);
            isFollow = true;
        }
        else
        {
            followButton.setImageResource(R.drawable.ic_slideshow_grey300_36dp);
            followButton.setTag(0);
        }

        if (editMode)
        {
            holder.cbxManga.setVisibility(View.VISIBLE);
            // The checked state is rebuilt from editList because a recycled checkbox keeps
            // whatever state its last row had.
            holder.cbxManga.setChecked(editList.contains(manga.name));
        }
        else
        {
            holder.cbxManga.setVisibility(View.GONE);
        }

        holder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        if (manga.updateDate != null && !manga.updateDate.isEmpty())
        {
            holder.txtUpdate.setVisibility(View.VISIBLE);
            holder.txtUpdate.setText(manga.updateDate);
        }
        else
        {
            // INVISIBLE keeps the date's space in the layout, so rows line up whether or not a
            // date exists.
            holder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        if (!AppHelper.isBlank(manga.chapter))
        {
            // For a manga "X" with chapter text "X Vol 2 <label> 15", removing the name leaves
            // "Vol 2 <label> 15", and the replace keeps only "<label> 15". The label string is
            // used inside the regular expression.
            String info = manga.chapter.replace(manga.name, "").trim();
            info = info.replaceAll(".*" + context.getString(R.string.choaps_), context.getString(R.string.choaps_)).trim(); // drop the text before the label
            // When the label was not found the text may be a bare number, such as "15", which
            // becomes "<label> 15".
            if (info.length() <= 5) // too short, prefix the label
            {
                info = context.getString(R.string.choaps_) + " " + info;
            }
            holder.txtGenres.setText(info);
        }
        else
        {
            // Without chapter text the row shows the chapter count, or the genres when the list is
            // empty.
            if (manga.chapterList.size() > 0)
            {
                holder.txtGenres.setText(context.getString(R.string.chapters) + ": " + manga.chapterList.size());
            }
            else
            {
                holder.txtGenres.setText(manga.genres);
            }
        }

        // The raw views text is shown first and replaced by star text when a rating exists.
        holder.txtViews.setText(manga.views);
        if (!(AppHelper.isBlank(manga.rate)))
        {
            holder.txtViews.setText(AppHelper.formatRatingStars(manga.rate));
        }
        else
        {
            // Views text without the word "view" is reduced to its digits and grouped, so "12345
            // lus" becomes "12,345 views" with the default locale's separator. No digits, or a
            // number beyond long range, throws; the catch then leaves the raw text.
            if (!AppHelper.isBlank(manga.views) && !manga.views.contains("view"))
            {
                try
                {
                    String label = " views";
                    String txt_number = manga.views.replaceAll("[^\\d]", "");
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    txt_number = formatter.format(Long.valueOf(txt_number)) + label;
                    holder.txtViews.setText(txt_number);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        holder.txtDesc.setText(manga.desc);
        // The expand button only appears for descriptions of 100 or more characters, and only when
        // a tooltip layout exists.
        if ((toolTipLayout != null) && (manga.desc.length() >= 100))
        {
            holder.btnShow.setVisibility(View.VISIBLE);
            holder.btnShow.setTag(manga.desc);
            holder.btnShow.setOnClickListener(this::showDescription);
        }
        else
        {
            holder.btnShow.setVisibility(View.INVISIBLE);
        }

        //========================================================
        String image_name = manga.name + ".jpg";
        // The cover is cached as the manga name plus ".jpg" in the current download path; on a
        // miss the load task gets the image view, page link, image link, file name and path.
        Bitmap cover = AppHelper.getInstance().loadScaledBitmap(image_name, AppHelper.currentDownloadPath);
        if (cover != null)
        {
            holder.imgManga.setImageBitmap(cover);
        }
        else
        {
            AppHelper.normalExecutor.execute(new FrenchImageLoadTask(holder.imgManga, manga.link, manga.imgLink, image_name, AppHelper.currentDownloadPath));
        }

        Resources.Theme theme = context.getTheme();
        TypedValue tv = new TypedValue();
        TypedValue tvfocus = new TypedValue();

        // Theme colours are resolved on each bind; the lambdas below capture them as finals.
        theme.resolveAttribute(R.attr.backgroundColor, tv, true);
        theme.resolveAttribute(R.attr.masterFocusLayoutColor, tvfocus, true);
        final int backgroundColor = tv.data;
        final int focusbackgroundColor = tvfocus.data;

        // Outside edit mode the background marks selected_position; in edit mode it follows the
        // checkbox state restored above.
        if (!editMode)
        {
            if (i == selected_position)
            {
                holder.contentLayout.setBackgroundColor(focusbackgroundColor);
            }
            else
            {
                holder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }
        else
        {
            // The checkbox handler colours its parent view, and it reads the entry at click time
            // through the bound position.
            holder.cbxManga.setOnClickListener(v ->
            {
                MangaInfo m = mangaList.get(i);
                CheckBox box = (CheckBox) v;
                if (box.isChecked())
                {
                    editList.add(m.name);
                    ((View) v.getParent()).setBackgroundColor(focusbackgroundColor);
                }
                else
                {
                    editList.remove(m.name);
                    ((View) v.getParent()).setBackgroundColor(backgroundColor);
                }
            });
            if (holder.cbxManga.isChecked())
            {
                holder.contentLayout.setBackgroundColor(focusbackgroundColor);
            }
            else
            {
                holder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }

        //new
        if (manga.isNew)
        {
            holder.imgNew.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.imgNew.setVisibility(View.INVISIBLE);
        }

        //favorites
        if (manga.isFavorites)
        {
            holder.imgFavorites.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.imgFavorites.setVisibility(View.INVISIBLE);
        }

        //follow
        if (isFollow)
        {
            holder.imgFollow.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.imgFollow.setVisibility(View.INVISIBLE);
        }

        //read
        readButton.setOnClickListener(v ->
        {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);
            // The read toggle works on mergeMangaInfo's result, so the saved copy is the one that
            // changes; tag 0 marks every chapter read, clears isNew and dims the row, and tag 1
            // undoes all three.
            MangaInfo m = AppHelper.getInstance().mergeMangaInfo(mangaList.get(i));
            ImageButton but = (ImageButton) v;
            int status = (int) but.getTag();
            if (status == 0)
            {
                but.setImageResource(R.drawable.ic_remove_red_eye_grey_500_36dp);
                but.setTag(1);
                holder.imgNew.setVisibility(View.INVISIBLE);
                m.isNew = false;
                for (ChapterInfo ch : m.chapterList)
                {
                    ch.isRead = true;
                }
                MangaJsonStore.saveManga(m);
                holder.itemView.setAlpha(0.6f);
            }
            else
            {
                but.setImageResource(R.drawable.ic_remove_red_eye_grey_300_36dp);
                but.setTag(0);
                holder.imgNew.setVisibility(View.VISIBLE);
                m.isNew = true;
                for (ChapterInfo ch : m.chapterList)
                {
                    ch.isRead = false;
                }
                MangaJsonStore.saveManga(m);
                holder.itemView.setAlpha(1.0f);
            }
        });

        //block
        blockButton.setOnClickListener(v ->
        {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);
            MangaInfo m = mangaList.get(i);

            // The blocked name goes to the front of the BLOCK list, and the entry is stored if it
            // is not already, before the row leaves the list.
            ArrayList<String> blocks = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            blocks.add(0, m.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", blocks);
            if (!MangaJsonStore.hasManga(m.name))
            {
                MangaJsonStore.saveManga(m);
            }
            // The int argument removes by index; a full refresh follows because every later
            // position shifts by one.
            mangaList.remove(i);
            notifyDataSetChanged();
        });

        //favorites
        favButton.setOnClickListener(v ->
        {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);
            MangaInfo m = mangaList.get(i);
            ImageButton but = (ImageButton) v;
            int status = (int) but.getTag();
            if (status == 0)
            {
                // Fix duplicated items.
                ArrayList<String> favorites = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                // Removing before inserting at the front moves an existing name instead of adding
                // it twice, so favoriting B in [A, B] gives [B, A].
                favorites.remove(m.name);
                favorites.add(0, m.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favorites);
                AppHelper.getInstance().setKeepMenu(context, true);
                but.setImageResource(R.drawable.ic_favorite_grey600_36dp);
                but.setTag(1);
                holder.imgFavorites.setVisibility(View.VISIBLE);
                if (!MangaJsonStore.hasManga(m.name))
                {
                    MangaJsonStore.saveManga(m);
                }
                // With no chapters known, a background thread loads the details and saves the
                // entry; the save runs even if the load throws.
                if (m.chapterList.size() == 0)
                {
                    Thread syncTask = new Thread(() ->
                    {
                        try
                        {
                            MangaSiteScraper.getInstance().loadMangaDetails(m.name, m, m.link);
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(m);
                    });
                    syncTask.start();
                }
            }
            else
            {
                ArrayList<String> favorites = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favorites.remove(m.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favorites);
                AppHelper.getInstance().setKeepMenu(context, true);
                but.setImageResource(R.drawable.ic_favorite_border_grey600_36dp);
                but.setTag(0);
                holder.imgFavorites.setVisibility(View.INVISIBLE);
            }
            // In favoriteMode the row leaves the list after either toggle and all rows rebind;
            // otherwise only this row rebinds, recomputing its icons from the prefs.
            if (favoriteMode)
            {
                mangaList.remove(i);
                notifyDataSetChanged();
            }
            else
            {
                notifyItemRangeChanged(i, 1);
            }
        });

        //follow
        followButton.setOnClickListener(v ->
        {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);
            MangaInfo m = mangaList.get(i);
            ImageButton but = (ImageButton) v;
            int status = (int) but.getTag();
            // Follow mirrors the favorite handler with the FOLLOW list and followMode, including
            // the move-to-front and the background detail load for empty chapter lists.
            if (status == 0)
            {
                // Remove duplicate Items
                ArrayList<String> follows = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                follows.remove(m.name);
                follows.add(0, m.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", follows);
                AppHelper.getInstance().setKeepMenu(context, true);
                but.setImageResource(R.drawable.ic_slideshow_grey600_36dp);
                but.setTag(1);
                holder.imgFollow.setVisibility(View.VISIBLE);
                if (!MangaJsonStore.hasManga(m.name))
                {
                    MangaJsonStore.saveManga(m);
                }
                if (m.chapterList.size() == 0)
                {
                    Thread syncTask = new Thread(() ->
                    {
                        try
                        {
                            MangaSiteScraper.getInstance().loadMangaDetails(m.name, m, m.link);
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(m);
                    });
                    syncTask.start();
                }
            }
            else
            {
                ArrayList<String> follows = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                follows.remove(m.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", follows);
                AppHelper.getInstance().setKeepMenu(context, true);
                but.setImageResource(R.drawable.ic_slideshow_grey300_36dp);
                but.setTag(0);
                holder.imgFollow.setVisibility(View.INVISIBLE);
            }
            // In followMode the row is removed and the whole list rebinds; otherwise only this
            // position is refreshed.
            if (followMode)
            {
                mangaList.remove(i);
                notifyDataSetChanged();
            }
            else
            {
                notifyItemRangeChanged(i, 1);
            }
        });

        //open details, or toggle selection in edit mode
        holder.contentLayout.setOnClickListener(v ->
        {
            YoYo.with(Techniques.Shake)
                    .duration(200)
                    .playOn(v);
            final MangaInfo mang = mangaList.get(i);
            // A normal click records the selection and hands the entry to Detail through
            // AppHelper.currentManga before starting it.
            if (!editMode)
            {
                selected_position = i;
                holder.contentLayout.setBackgroundColor(focusbackgroundColor);
                AppHelper.currentManga = mang;
                Intent intent = new Intent(context, Detail.class);
                context.startActivity(intent);
            }
            else
            {
                // Setting the checkbox in code does not run its click handler, so editList and the
                // background are updated here directly.
                holder.cbxManga.setChecked(!holder.cbxManga.isChecked());
                if (holder.cbxManga.isChecked())
                {
                    editList.add(mang.name);
                    holder.contentLayout.setBackgroundColor(focusbackgroundColor);
                }
                else
                {
                    editList.remove(mang.name);
                    holder.contentLayout.setBackgroundColor(backgroundColor);
                }
            }

            //---------------------------------------
            if (toolTipLayout != null)
            {
                toolTipLayout.removeAllViews();
            }
        });

        //remote event
        if (AppHelper.isTelevision())
        {
            // On a television the focus colour follows remote-control focus as well as selection.
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) ->
            {
                if (hasFocus)
                {
                    holder.contentLayout.setBackgroundColor(focusbackgroundColor);
                }
                else
                {
                    holder.contentLayout.setBackgroundColor(backgroundColor);
                }
            });
        }

        //load a missing image or description
        if ((AppHelper.isBlank(manga.imgLink) || AppHelper.isBlank(manga.desc)) && !loadList.contains(manga.name))
        {
            if (AppHelper.isBlank(manga.imgLink))
            {
                holder.imgManga.setImageResource(R.drawable.transparent);
            }
            if (AppHelper.isBlank(manga.desc))
            {
                holder.txtDesc.setText(context.getString(R.string.please_wait_loading));
            }
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(MangaAdap.this, manga, i));
            loadList.add(manga.name);
        }

        //comment
        holder.txtComment.setText("..");
        // Spaces become hyphens, so "One Two" gives a link ending in "MangaFrench/One-Two".
        String link = AppHelper.HTTP_HOME_URL + "MangaFrench/" + manga.name.replaceAll(" ", "-");
        holder.txtComment.setTag(link);
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(link, result -> holder.txtComment.post(() ->
        {
            // The result is posted to the view's thread and applied only if the tag still holds
            // this link, so a holder rebound to another manga ignores a late result.
            if (link.equals(holder.txtComment.getTag()))
            {
                holder.txtComment.setText(result);
            }
        })));
    }

    //==========================================================================================
    // Called when RecyclerView needs a new ViewHolder of the given type to represent
    // an item.
    // This new ViewHolder should be constructed with a new View that can represent the items
    // of the given type. You can either create a new View manually or inflate it from an XML
    // layout file.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type)
    {
        // Any type other than 1 inflates the loading layout, and its holder gets a null context.
        if (type == 1)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manga_item, parent, false);
            return new MangaHolder(context, view);
        }
        else
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            return new MangaHolder(null, view);
        }
    }

    //==========================================================================================
    @Override
    public int getItemCount()
    {
        // While isLoading is set, one extra row past the data shows the loading layout.
        if (isLoading)
        {
            return mangaList.size() + 1;
        }
        else
        {
            return mangaList.size();
        }
    }

    //==========================================================================================
    @Override
    public int getItemViewType(int position)
    {
        // Any position at or past the list size is the loading row.
        if (position >= mangaList.size())
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    //==========================================================================================
    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    //==========================================================================================
    public void setSelectedPos(int pos)
    {
        // The new position is only painted on the next bind of the affected rows.
        this.selected_position = pos;
    }

    //==========================================================================================
    private class MangaInfoLoader implements Runnable
    {
        /**
         * The weak reference lets the adapter be collected while the loader waits in the executor
         * queue; then no refresh happens.
         */
        private WeakReference<MangaAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public MangaInfoLoader(MangaAdap adapter, MangaInfo manga, int position)
        {
            adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run()
        {
            try
            {
                // A stored copy is preferred; without one the adapter's own entry is used and
                // filled.
                MangaInfo m = MangaJsonStore.loadManga(manga.name);
                if (m == null)
                {
                    m = manga;
                }
                if ((m != null) && !m.link.isEmpty())
                {
                    // The site is only scraped when the cover link or description is missing, so a
                    // complete stored entry costs no network call.
                    if (AppHelper.isBlank(m.imgLink) || AppHelper.isBlank(m.desc))
                    {
                        // all fields
                        MangaSiteScraper.getInstance().loadMangaDetails(manga.name, m, m.link);
                    }
                    AppHelper.getInstance().copyMangaFields(manga, m);

                    // Remember the update date
                    SharedPreferences pref = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                    pref.edit().putString("DATE-" + manga.name, manga.updateDate).apply();
                }
            }
            catch (Throwable e)
            {
                // Any failure is printed and the row is still refreshed; since the name stays in
                // loadList, the load is not retried until cleanData.
                e.printStackTrace();
            }

            if (adapterRef != null)
            {
                final MangaAdap mangaAdap = adapterRef.get();
                if (mangaAdap != null)
                {
                    // Adapter notifications must run on the UI thread, while this method runs on
                    // an executor thread.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> notifyAdapter(mangaAdap));
                }
            }
        }

        private void notifyAdapter(MangaAdap mangaAdap)
        {
            // The row is looked up again, since rows may have moved since the loader was queued.
            int pos = mangaAdap.mangaList.indexOf(manga);
            // An index of -1 means the entry left the list, for example by blocking, so there is
            // no row to refresh.
            if (pos >= 0)
            {
                mangaAdap.notifyItemRangeChanged(pos, 1);
            }
        }
    }
}
