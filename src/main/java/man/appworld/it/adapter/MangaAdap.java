/*
 * Binds a list of manga entries to swipeable RecyclerView rows, plus one trailing loading row
 * while isLoading is true. On each bind, an entry with a blank link gets a placeholder row and a
 * queued MangaLoader. Any other entry is filled from its MangaInfo fields, the stored preference
 * lists and a cached cover bitmap. Its swipe buttons then toggle read, hidden, favorite and follow
 * state through preferences and MangaJsonStore. MangaLoader runs off the UI thread, merges fetched
 * details and then redraws the entry's row, found again by its current index. loadList keeps each
 * name from being queued twice until cleanData empties it, and editList holds the names checked in
 * edit mode.
 */
package man.appworld.it.adapter;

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
import man.appworld.R;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.core.ImageFetchTask;
import app.core.MangaJsonStore;
import app.core.MangaItalianoSource;
import man.appworld.AppHelper;
import man.appworld.it.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

/**
 * Adapter with two view types: type 1 for manga rows and type 0 for the single loading row that
 * follows the last entry.
 */
public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * When true, rows show a check box, and a row click toggles that entry's name in editList
     * instead of opening the detail screen.
     */
    public boolean editMode = false;
    /**
     * In this mode and in followMode, swiping from the left shows bottom_wrapper instead of
     * bottom_wrapper_fav, and any favorite toggle removes the row from the list.
     */
    public boolean favoriteMode = false;
    public boolean followMode = false;
    /**
     * Adds one extra item to getItemCount; getItemViewType reports it as type 0, so it is inflated
     * from item_loading.
     */
    public boolean isLoading = true;
    /**
     * Names checked in edit mode; the check box and row-click handlers add or remove names, and
     * bind reads it to restore each box after recycling.
     */
    public List<String> editList;
    /**
     * Names whose details were already queued; entries are only removed by cleanData, so each name
     * is fetched at most once until then.
     */
    public List<String> loadList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so the hide, unfavorite and unfollow removals below also
     * change the caller's list.
     */
    private List<MangaInfo> mangaList;
    /**
     * Row drawn with the highlight color outside edit mode; setSelectedPos changes it when a row
     * is clicked.
     */
    private int selected_position;
    /**
     * May be null; then no description tooltips are shown and btnShow stays invisible.
     */
    private ToolTipRelativeLayout toolTipLayout;

    public MangaAdap(Context context, ArrayList<MangaInfo> mangaList, int selected_position, ToolTipRelativeLayout toolTipLayout) {
        this.context = context;
        this.mangaList = mangaList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
        this.toolTipLayout = toolTipLayout;
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    //Show a tooltip with the description when the user clicks the btnShow button
    private void showDescription(View btnShow) {
        // The text comes from the tag that onBindViewHolder sets on btnShow. Removing all views
        // first leaves at most one tooltip open, and any failure is only printed, so a click
        // cannot crash the list.
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(btnShow);
            if (toolTipLayout == null) return;
            toolTipLayout.removeAllViews();
            String desc = (String) btnShow.getTag();
            ToolTip toolTip = new ToolTip()
                    .withText(desc)
                    .withColor(Color.DKGRAY)
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);
            toolTipLayout.showToolTipForView(toolTip, btnShow);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * After this, entries that still lack data are queued again the next time they are bound.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder _holder, @SuppressLint("RecyclerView") final int position) {
        // Both view types are created as MangaHolder, so the cast holds. A position past the list
        // end is the loading row, which is left unbound.
        final MangaHolder holder = (MangaHolder) _holder;
        if (position >= mangaList.size()) return;
        holder.iPosition = position;
        final MangaInfo mangaInfo = mangaList.get(position);
        if (mangaInfo == null) return;

        //Replace &amp; to &
        holder.txtManga.setText(mangaInfo.name.replaceAll("&amp;", "&"));

        //Load image, description and chapter count
        if (AppHelper.isBlank(mangaInfo.link) && !loadList.contains(mangaInfo.name)) {
            // Blank link and not yet queued: the row is reset to placeholders, and every listener
            // is cleared so handlers left on a recycled holder cannot act on this entry. If the
            // name is already in loadList, the full bind below runs instead.
            holder.imgManga.setImageResource(R.drawable.placeholder);
            holder.txtChapters.setText("");
            holder.txtDesc.setText(context.getString(R.string.desc_loading));
            holder.txtViews.setText("");
            holder.txtComment.setTag(null);
            holder.contentLayout.setOnClickListener(null);
            holder.cbxManga.setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnFavorites).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnFollow).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnRead).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnBlock).setOnClickListener(null);
            // Recording the name right after queuing stops later binds of the same entry from
            // queuing it again while the first load runs.
            AppHelper.highPriorityExecutor.execute(new MangaLoader(this, mangaInfo, position));
            loadList.add(mangaInfo.name);
            return;
        }

        ///////////Init SwipeLayout//////////////////
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Tapping the surface closes an open swipe layout.
        holder.swipeLayout.setClickToClose(true);

        //Add bottom view
        if (favoriteMode || followMode)
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        else
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper_fav));
        // Bottom View Start (Right)
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));

        final ImageButton btnFavorite = holder.swipeLayout.findViewById(R.id.btnFavorites);
        final ImageButton btnFollow = holder.swipeLayout.findViewById(R.id.btnFollow);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        final ImageButton btnHide = holder.swipeLayout.findViewById(R.id.btnBlock);
        // Old listeners are removed first; otherwise every rebind of a recycled holder would stack
        // another listener and replay the animations several times.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                final Techniques techniques = Techniques.Tada;
                YoYo.with(techniques).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(techniques).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(techniques).duration(500).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(techniques).duration(500).playOn(layout.findViewById(R.id.btnBlock));
            }
        });
        ////////////////////////////////////////////////

        ///////////Set status////////////////////
        boolean isRead = true;
        // An empty chapter list leaves isRead true, which is why the check below also requires at
        // least one chapter before showing the entry as read.
        for (MangaInfo.ChapterInfo chapter : mangaInfo.chapterList)
            if (!chapter.isRead)
                isRead = false;
        if (isRead && mangaInfo.chapterList.size() > 0) {
            btnRead.setImageResource(R.drawable.manga_read);
            // The 1/0 tag records the state that the click handler reads back, so it must be set
            // on every bind.
            btnRead.setTag(1);
            holder.itemView.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.manga_unread);
            btnRead.setTag(0);
            holder.itemView.setAlpha(1.0f);
        }
        // Membership in the stored FAVORITES list also sets mangaInfo.isFavorites, which later
        // decides whether imgFavorites is visible.
        if (AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES").contains(mangaInfo.name)) {
            btnFavorite.setImageResource(R.drawable.is_favorites);
            btnFavorite.setTag(1);
            mangaInfo.isFavorites = true;
        } else {
            btnFavorite.setImageResource(R.drawable.not_favorites);
            btnFavorite.setTag(0);
            mangaInfo.isFavorites = false;
        }
        boolean isFollow = false;
        if (AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW").contains(mangaInfo.name)) {
            btnFollow.setImageResource(R.drawable.manga_follow_on);
            btnFollow.setTag(1);
            isFollow = true;
        } else {
            btnFollow.setImageResource(R.drawable.manga_follow_off);
            btnFollow.setTag(0);
            isFollow = false;
        }
        // The check state comes from editList, because a recycled holder still carries the box
        // state of the entry it showed before.
        if (editMode) {
            holder.cbxManga.setVisibility(View.VISIBLE);
            holder.cbxManga.setChecked(editList.contains(mangaInfo.name));
        } else
            holder.cbxManga.setVisibility(View.GONE);
        ///////////////////////////

        //Replace &amp; to &
        holder.txtManga.setText(mangaInfo.name.replaceAll("&amp;", "&"));

        //Show update date
        if (mangaInfo.updateDate != null && !mangaInfo.updateDate.isEmpty()) {
            // Any space followed by a digits:digits:digits time is removed, so a value ending in "
            // 12:30:45" shows without that part.
            holder.txtUpdate.setVisibility(View.VISIBLE);
            holder.txtUpdate.setText(mangaInfo.updateDate.replaceAll(" \\d+:\\d+:\\d+", ""));
        } else
            holder.txtUpdate.setVisibility(View.INVISIBLE);

        //Show last chapter number or count
        String lastChapter;
        // Example with chapter "Foo Chapter 12", name "Foo" and the chapter string "Chapter".
        // Removing the name gives "Chapter 12". The greedy regex keeps the text from the last
        // "Chapter" on, so the result is unchanged. It is longer than 5 characters, so it stays.
        // For "Foo 12" the result "12" has 2 characters and becomes "Chapter 12".
        if (!AppHelper.isBlank(mangaInfo.chapter)) {
            lastChapter = mangaInfo.chapter.replace(mangaInfo.name, "").trim();
            lastChapter = lastChapter.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
            if (lastChapter.length() <= 5)
                lastChapter = context.getString(R.string.chapter) + " " + lastChapter;
        } else if (mangaInfo.chapterList.size() > 0)
            lastChapter = context.getString(R.string.chapters) + ": " + mangaInfo.chapterList.size();
        else
            lastChapter = mangaInfo.genres;

        holder.txtChapters.setText(lastChapter);

        //Show views or rate
        holder.txtViews.setText(mangaInfo.views);
        // Only the digits are kept: "1.234" becomes "1234" and is shown as "1,234 views". With no
        // digits, Long.valueOf throws, the error is printed, and the raw views text set above
        // stays. The rating is used only when views is blank.
        if (!AppHelper.isBlank(mangaInfo.views)) {
            try {
                final String views = mangaInfo.views.replaceAll("[^\\d]", "");
                final DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
                holder.txtViews.setText(decimalFormat.format(Long.valueOf(views)) + " views");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (!AppHelper.isBlank(mangaInfo.rate))
            holder.txtViews.setText(AppHelper.formatRatingStars(mangaInfo.rate));

        //Show manga description
        holder.txtDesc.setText(mangaInfo.desc);

        // Descriptions of 100 or more characters get a button whose tag carries the full text for
        // showDescription.
        if (toolTipLayout != null && mangaInfo.desc.length() >= 100) {
            holder.btnShow.setVisibility(View.VISIBLE);
            holder.btnShow.setTag(mangaInfo.desc);
            holder.btnShow.setOnClickListener(v -> showDescription(v));
        } else
            holder.btnShow.setVisibility(View.INVISIBLE);

        //Try to load cached image first
        final String cachedFilename = mangaInfo.name + ".jpg";
        // The cover is looked up as name + ".jpg" under the current download path. On a miss, the
        // image is cleared first so a recycled holder does not show the previous cover while
        // ImageFetchTask loads into this ImageView.
        final Bitmap image = AppHelper.getInstance().loadScaledBitmap(cachedFilename, AppHelper.currentDownloadPath);
        if (image != null)
            holder.imgManga.setImageBitmap(image);
        else {
            holder.imgManga.setImageDrawable(null);
            AppHelper.normalExecutor.execute(new ImageFetchTask(holder.imgManga, mangaInfo.link, mangaInfo.imgLink, cachedFilename, AppHelper.currentDownloadPath));
        }

        //Update selected item color
        Resources.Theme theme = context.getTheme();
        // Both theme colors are resolved on each bind. The lambdas below capture them, so the
        // check box, row click and focus handlers all use the same pair.
        TypedValue backgroundColor = new TypedValue();
        TypedValue highlightColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColor, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, highlightColor, true);
        final int bgColor = backgroundColor.data;
        final int hlColor = highlightColor.data;
        // Outside edit mode, only selected_position is highlighted. In edit mode the highlight
        // follows the check box instead.
        if (!editMode) {
            if (position == selected_position)
                holder.contentLayout.setBackgroundColor(hlColor);
            else
                holder.contentLayout.setBackgroundColor(bgColor);
        } else {
            //Add selected item on/off event for data select
            holder.cbxManga.setOnClickListener(v -> {
                // The check box has already toggled when onClick runs, so isChecked gives the new
                // state. The box's parent view is recolored to match.
                MangaInfo info = mangaList.get(position);
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    editList.add(info.name);
                    ((View) checkBox.getParent()).setBackgroundColor(hlColor);
                } else {
                    editList.remove(info.name);
                    ((View) checkBox.getParent()).setBackgroundColor(bgColor);
                }
            });
            // Runs after the check state was restored from editList, so the background matches
            // editList on every bind.
            if (holder.cbxManga.isChecked())
                holder.contentLayout.setBackgroundColor(hlColor);
            else
                holder.contentLayout.setBackgroundColor(bgColor);
        }

        //Show new content
        if (mangaInfo.isNew)
            holder.imgNew.setVisibility(View.VISIBLE);
        else
            holder.imgNew.setVisibility(View.INVISIBLE);

        //Show favorites item
        if (mangaInfo.isFavorites)
            holder.imgFavorites.setVisibility(View.VISIBLE);
        else
            holder.imgFavorites.setVisibility(View.INVISIBLE);

        //Show followed item
        if (isFollow)
            holder.imgFollow.setVisibility(View.VISIBLE);
        else
            holder.imgFollow.setVisibility(View.INVISIBLE);

        //Manga read menu
        btnRead.setOnClickListener(v -> {
            // The 1/0 tag set during bind picks the direction. Marking read clears isNew, sets
            // every chapter read and dims the row. Marking unread does the reverse. Both paths
            // save the result from mergeMangaInfo through MangaJsonStore.
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo manga = AppHelper.getInstance().mergeMangaInfo(mangaList.get(position));
            ImageButton button = (ImageButton) v;
            int nStatus = (Integer) button.getTag();
            if (nStatus == 0) {
                button.setImageResource(R.drawable.manga_read);
                button.setTag(1);
                holder.imgNew.setVisibility(View.INVISIBLE);
                manga.isNew = false;
                for (MangaInfo.ChapterInfo chapter : manga.chapterList)
                    chapter.isRead = true;
                MangaJsonStore.saveManga(manga);
                holder.itemView.setAlpha(0.6f);
            } else {
                button.setImageResource(R.drawable.manga_unread);
                button.setTag(0);
                holder.imgNew.setVisibility(View.VISIBLE);
                manga.isNew = true;
                // Mark all chapter as unread
                for (MangaInfo.ChapterInfo chapter : manga.chapterList)
                    chapter.isRead = false;
                MangaJsonStore.saveManga(manga);
                holder.itemView.setAlpha(1.0f);
            }
        });

        //Manga hide menu
        btnHide.setOnClickListener(v -> {
            // The name is put at the front of the stored BLOCK list, and the entry is saved if the
            // store lacks it. It is then dropped from the list, and a full refresh is used because
            // every later position shifts down by one.
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo manga = mangaList.get(position);
            ArrayList<String> blockList = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            blockList.add(0, manga.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", blockList);

            // Save to database
            if (!MangaJsonStore.hasManga(manga.name))
                MangaJsonStore.saveManga(manga);

            mangaList.remove(position);
            notifyDataSetChanged();
        });

        //Manga favorite menu
        btnFavorite.setOnClickListener(view -> {
            // Adding removes the name before inserting it at index 0, which moves it to the front
            // without a duplicate: favoriting B in [A, B] gives [B, A]. Removing only deletes the
            // name.
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            final MangaInfo manga = mangaList.get(position);
            ImageButton button = (ImageButton) view;
            int nStatus = (Integer) button.getTag();
            if (nStatus == 0) {
                ArrayList<String> favoritesList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favoritesList.remove(manga.name);
                favoritesList.add(0, manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favoritesList);
                AppHelper.getInstance().setKeepMenu(context, true);
                button.setImageResource(R.drawable.is_favorites);
                button.setTag(1);
                holder.imgFavorites.setVisibility(View.VISIBLE);

                // Save to database
                if (!MangaJsonStore.hasManga(manga.name))
                    MangaJsonStore.saveManga(manga);

                // Load detail information
                if (manga.chapterList.size() == 0)
                    new Thread(() -> {
                        try {
                            MangaItalianoSource.getInstance().updateMangaInfo(manga.name, manga, manga.link);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        MangaJsonStore.saveManga(manga);
                    }).start();
            } else {
                ArrayList<String> favoritesList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favoritesList.remove(manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favoritesList);
                AppHelper.getInstance().setKeepMenu(context, true);
                button.setImageResource(R.drawable.not_favorites);
                button.setTag(0);
                holder.imgFavorites.setVisibility(View.INVISIBLE);
            }
            // In favoriteMode the row leaves the list after any toggle. Otherwise only this row is
            // rebound, which rereads FAVORITES and redraws its icons.
            if (favoriteMode) {
                mangaList.remove(position);
                notifyDataSetChanged();
            } else
                notifyItemRangeChanged(position, 1);
        });

        //Manga following
        btnFollow.setOnClickListener(view -> {
            // Works like the favorite handler but on the stored FOLLOW list, the follow icons and
            // followMode.
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            final MangaInfo manga = mangaList.get(position);
            ImageButton button = (ImageButton) view;
            int nStatus = (Integer) button.getTag();
            if (nStatus == 0) {
                ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                followList.remove(manga.name);
                followList.add(0, manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                AppHelper.getInstance().setKeepMenu(context, true);
                button.setImageResource(R.drawable.manga_follow_on);
                button.setTag(1);
                holder.imgFollow.setVisibility(View.VISIBLE);

                // Save to database
                if (!MangaJsonStore.hasManga(manga.name))
                    MangaJsonStore.saveManga(manga);

                // Load detail information
                if (manga.chapterList.size() == 0)
                    new Thread(() -> {
                        try {
                            MangaItalianoSource.getInstance().updateMangaInfo(manga.name, manga, manga.link);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        MangaJsonStore.saveManga(manga);
                    }).start();
            } else {
                ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                followList.remove(manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                AppHelper.getInstance().setKeepMenu(context, true);
                button.setImageResource(R.drawable.manga_follow_off);
                button.setTag(0);
                holder.imgFollow.setVisibility(View.INVISIBLE);
            }
            if (followMode) {
                mangaList.remove(position);
                notifyDataSetChanged();
            } else
                notifyItemRangeChanged(position, 1);
        });

        //Add click event for data view
        holder.contentLayout.setOnClickListener(v -> {
            // Outside edit mode, the item is passed to Detail through AppHelper.currentManga,
            // since the intent carries no extras. In edit mode, the click toggles the check box by
            // hand and keeps editList and the background in step with it.
            YoYo.with(Techniques.Shake).duration(200).playOn(v);

            MangaInfo item = mangaList.get(position);
            if (!editMode) {
                setSelectedPos(position);
                holder.contentLayout.setBackgroundColor(hlColor);
                AppHelper.currentManga = item;
                Intent intent = new Intent(context, Detail.class);
                safedk_Context_startActivity(context, intent);
            } else {
                // Unlike a check box click, the row click must flip the box itself before reading
                // its new state.
                holder.cbxManga.setChecked(!holder.cbxManga.isChecked());
                if (holder.cbxManga.isChecked()) {
                    editList.add(item.name);
                    holder.contentLayout.setBackgroundColor(hlColor);
                } else {
                    editList.remove(item.name);
                    holder.contentLayout.setBackgroundColor(bgColor);
                }
            }

            // Hide description
            if (toolTipLayout != null)
                toolTipLayout.removeAllViews();
        });

        //Highlight the row while it has focus
        if (AppHelper.isTelevision()) {
            // On television devices, a row is highlighted while it has focus, since rows there are
            // reached by moving focus rather than by touch.
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(hlColor);
                } else
                    v.setBackgroundColor(bgColor);
            });
        }

        // Load image and description by Thread if not available
        if ((AppHelper.isBlank(mangaInfo.imgLink) || AppHelper.isBlank(mangaInfo.desc)) && !loadList.contains(mangaInfo.name)) {
            // A second trigger for entries that have a link but lack a cover link or description;
            // loadList again limits it to one queued load per name.
            if (AppHelper.isBlank(mangaInfo.imgLink))
                holder.imgManga.setImageResource(R.drawable.placeholder);
            if (AppHelper.isBlank(mangaInfo.desc))
                holder.txtDesc.setText(context.getString(R.string.desc_loading));
            AppHelper.highPriorityExecutor.execute(new MangaLoader(this, mangaInfo, position));
            loadList.add(mangaInfo.name);
        }

        //Show comments
        holder.txtComment.setText("..");
        // Spaces become hyphens, so "One Piece" gives HTTP_HOME_URL + "MangaItaliano/One-Piece".
        String url = AppHelper.HTTP_HOME_URL + "MangaItaliano/" + mangaInfo.name.replaceAll(" ", "-");
        // The tag guards the async result: the callback checks that the URL still matches the tag,
        // so a count for an entry the recycled holder no longer shows is dropped.
        holder.txtComment.setTag(url);
        // The loader runs on the low-priority executor, and its result is posted back to the view
        // before the text is set.
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(url, result -> holder.txtComment.post(() -> {
            if (url.equals(holder.txtComment.getTag())) {
                holder.txtComment.setText(result);
            }
        })));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates a manga row with the adapter's context. Any other type inflates the
        // loading row and passes a null context to MangaHolder.
        if (viewType == 1) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manga_it, parent, false);
            return new MangaHolder(context, view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new MangaHolder(null, view);
        }
    }

    // Logs the call and starts the activity when an intent is given
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        // Writes a debug log line, then starts the activity; a null intent is ignored after the
        // log.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // One extra item while loading; getItemViewType maps that last index to type 0.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any index at or past the list size is the loading row.
        if (position >= mangaList.size())
            return 0;
        else
            return 1;
    }

    /**
     * Only stores the value; rows are redrawn with the new highlight when they are next bound.
     */
    public void setSelectedPos(int selected_position) {
        this.selected_position = selected_position;
    }

    /**
     * The adapter is held weakly, so a queued load does not keep it alive. The manga's row is
     * looked up when the load is done.
     */
    private class MangaLoader implements Runnable {
        /**
         * Cleared once the adapter is collected; run then skips the row refresh.
         */
        private WeakReference<MangaAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public MangaLoader(MangaAdap adapter, MangaInfo manga, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // A stored copy is preferred over the adapter's instance. A network fetch happens
                // only when the cover link or description is blank.
                MangaInfo infoEx = MangaJsonStore.loadManga(manga.name);
                if (infoEx == null)
                    infoEx = manga;
                // With an empty link, nothing is fetched or saved, but the refresh below still
                // runs. Any exception here is printed and does not stop that refresh.
                if (infoEx != null && !infoEx.link.isEmpty()) {
                    // Start to load manga information
                    if (AppHelper.isBlank(infoEx.imgLink) || AppHelper.isBlank(infoEx.desc)) {
                        // Fills the missing cover link and description of infoEx from the source,
                        // using the entry's link.
                        MangaItalianoSource.getInstance().updateMangaInfo(manga.name, infoEx, infoEx.link);
                    }
                    // Update updated infoEx
                    AppHelper.getInstance().copyMangaFields(manga, infoEx);
                    AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + manga.name, manga.updateDate).apply();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            // Update adapter
            if (adapterRef != null) {
                // The refresh runs even after a failed load. The name stays in loadList, so the
                // rebind does not queue the load again.
                final MangaAdap adapter = adapterRef.get();
                if (adapter != null) {
                    // Notify calls must run on the UI thread, so the refresh is posted to the
                    // current activity.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(adapter));
                }
            }
        }

        private void refreshItem(MangaAdap adapter) {
            // The row is looked up again, since rows above may have been removed since the load
            // was queued.
            int current = adapter.mangaList.indexOf(manga);
            // indexOf returns -1 once the entry has left the list, for example after hide or
            // unfavorite; then no row is notified.
            if (current >= 0) {
                adapter.notifyItemRangeChanged(current, 1);
            }
        }
    }
}
