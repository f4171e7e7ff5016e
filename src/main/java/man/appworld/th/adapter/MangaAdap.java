/*
 * Backs a RecyclerView list of manga rows, with one extra footer row while isLoading is set.
 * onBindViewHolder fills each row from its MangaInfo and wires swipe buttons that change the
 * FAVORITES, FOLLOW and BLOCK preference lists and the MangaJsonStore copy. When a row lacks its
 * link, image or description, a MangaInfoLoader is queued on a background executor; it fills the
 * item and posts a refresh of that row back to the UI thread. loadList keeps a name from being
 * queued twice until cleanData runs, and the mode flags decide which swipe view is used and
 * whether toggling a button removes the row.
 */
package man.appworld.th.adapter;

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
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.th.activity.Detail;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.ImageLoadTask;
import app.core.MangaJsonStore;
import app.core.MangaThaiSite;

public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * When true, getItemCount reports one position beyond the list, which getItemViewType maps to
     * the footer type 0.
     */
    public boolean isLoading = true;
    private LayoutInflater inflater;
    private List<MangaInfo> mangaList;

    private Context context;
    /**
     * The row drawn in the highlight color when not in edit mode; row clicks move it through
     * setSelectedPos.
     */
    private int selected_position;

    /**
     * May be null; then the description button stays hidden and no tooltips are shown or cleared.
     */
    private ToolTipRelativeLayout mToolTipFrameLayout;

    /**
     * In edit mode each row shows a checkbox, and a row click toggles its name in editList instead
     * of opening the detail screen.
     */
    public boolean editMode;
    /**
     * Favorite and follow modes swap the left swipe view to delete_unfollow and make the matching
     * button remove the row from the list.
     */
    public boolean favoriteMode;
    public boolean followMode;

    /**
     * Names of the rows checked in edit mode; bind reads it to restore each recycled checkbox.
     */
    public List<String> editList;
    /**
     * Names already handed to a MangaInfoLoader, checked before queuing so each name is fetched at
     * most once until cleanData clears it.
     */
    public List<String> loadList;

    public MangaAdap(Context context, ArrayList<MangaInfo> mangaInfoList, int selected_position, ToolTipRelativeLayout mToolTipFrameLayout) {
        this.editMode = false;
        this.favoriteMode = false;
        this.followMode = false;
        this.context = context;
        // The list is kept by reference, so removals done by the block, favorite and follow
        // buttons also change the caller's list.
        this.mangaList = mangaInfoList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
        this.mToolTipFrameLayout = mToolTipFrameLayout;

        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (@NonNull ViewGroup viewGroup, int viewType) {
        // Type 1 is a normal row; type 0 is the footer, whose holder gets a null context and is
        // never filled because bind returns early past the list's end.
        if (viewType == 1) {
            return new MangaHolder(context, LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_manga, viewGroup, false));
        }
        else //viewType == 0
        {
            return new MangaHolder(null, LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_footer, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder (@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int iPosition) {
        // The footer position equals mangaList.size(), so it stops here.
        if (iPosition >= mangaList.size()) {
            return;
        }

        final MangaHolder mangaHolder = (MangaHolder) holder;

        // Recorded on the holder so the holder knows which list position it currently shows.
        mangaHolder.iPosition = iPosition;

        final MangaInfo mangaInfo = mangaList.get(iPosition);

        if (mangaInfo == null) {
            return;
        }

        // The name is shown at once, with "&amp;" turned back into "&", so even a row still
        // loading has a title.
        mangaHolder.txtManga.setText(mangaInfo.name.replaceAll("&amp;", "&"));

        // no link yet: show placeholders and fetch the details in the background
        if (AppHelper.isBlank(mangaInfo.link) && !loadList.contains(mangaInfo.name)) {
            mangaHolder.imgManga.setImageResource(R.drawable.placeholder_ppp);
            mangaHolder.txtGenres.setText("");
            mangaHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            mangaHolder.txtViews.setText("");
            mangaHolder.contentLayout.setOnClickListener(null);
            mangaHolder.cbxManga.setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btn_favour).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btn_heart).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btn_mark_unread).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btn_block).setOnClickListener(null);
            // Returning here leaves all swipe and click handlers cleared; the row becomes usable
            // only when the loader's refresh binds it again. At that point the name is in
            // loadList, so the full bind runs even if the link is still blank.
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, mangaInfo, iPosition));
            loadList.add(mangaInfo.name);
            return;
        }

        mangaHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mangaHolder.swipeLayout.setClickToClose(true);

        // The left swipe shows a different view in favorite or follow mode; the right swipe always
        // shows the "see" view.
        if (!favoriteMode && !followMode) {
            mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.delete));
        }
        else {
            mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.delete_unfollow));
        }

        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mangaHolder.itemView.findViewById(R.id.see));

        final ImageButton btnFavorites = mangaHolder.swipeLayout.findViewById(R.id.btn_favour);
        final ImageButton btnFollow = mangaHolder.swipeLayout.findViewById(R.id.btn_heart);
        final ImageButton btnMarkRead = mangaHolder.swipeLayout.findViewById(R.id.btn_mark_unread);
        final ImageButton btnDelete = mangaHolder.swipeLayout.findViewById(R.id.btn_block);

        // Holders are recycled, so the old listener is removed first; otherwise each bind would
        // add another and the buttons would animate several times on open.
        mangaHolder.swipeLayout.removeAllSwipeListener();
        mangaHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_favour));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_heart));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_mark_unread));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_block));
            }
        });

        // Starts true and is cleared by any unread chapter, so an empty chapter list also leaves
        // it true; the size check below stops a manga with no chapters from showing as read.
        // Example: three chapters with one unread give false; zero chapters give true, but the
        // size is 0, so the unread icon is used.
        boolean isRead = true;
        for (MangaInfo.ChapterInfo chapterInfo: mangaInfo.chapterList) {
            if (!chapterInfo.isRead) {
                isRead = false;
            }
        }

        if (isRead && mangaInfo.chapterList.size() > 0) {
            btnMarkRead.setImageResource(R.drawable.ic_read);
            // The tag stores the current state (1 read, 0 unread); the click handler reads this
            // tag rather than the model to decide which way to flip.
            btnMarkRead.setTag(1);

            mangaHolder.itemView.setAlpha(.6f);

        } else {
            btnMarkRead.setImageResource(R.drawable.ic_unread);
            btnMarkRead.setTag(0);

            mangaHolder.itemView.setAlpha(1f);
        }

        // Favorite state comes from the FAVORITES preference list and is copied onto the model,
        // where the imgFavorites badge below reads it.
        if (AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES").contains(mangaInfo.name)) {
            btnFavorites.setImageResource(R.drawable.ic_favorites_fill);
            btnFavorites.setTag(1);

            mangaInfo.isFavorites = true;
        } else {
            btnFavorites.setImageResource(R.drawable.ic_favorites);
            btnFavorites.setTag(0);

            mangaInfo.isFavorites = false;
        }

        boolean isFollow = false;
        // Follow state is only kept in the local isFollow and the button tag; unlike favorites,
        // nothing is written to the model.
        if (AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW").contains(mangaInfo.name)) {
            btnFollow.setImageResource(R.drawable.ic_follow_fill);
            btnFollow.setTag(1);

            isFollow = true;
        } else {
            btnFollow.setImageResource(R.drawable.ic_follow);
            btnFollow.setTag(0);

            isFollow = false;
        }

        if (editMode) {
            mangaHolder.cbxManga.setVisibility(View.VISIBLE);
            // A recycled checkbox is reset from editList so it never carries another row's check.
            mangaHolder.cbxManga.setChecked(editList.contains(mangaInfo.name));
        } else {
            mangaHolder.cbxManga.setVisibility(View.GONE);
        }

        mangaHolder.txtManga.setText(mangaInfo.name.replaceAll("&amp;", "&"));

        if (mangaInfo.updateDate != null && !mangaInfo.updateDate.isEmpty()) {
            mangaHolder.txtUpdate.setVisibility(View.VISIBLE);
            mangaHolder.txtUpdate.setText(mangaInfo.updateDate);
        } else {
            mangaHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        String chapters;
        // The chapter text has the name removed, then the greedy regex drops everything before the
        // last chapter word. With a chapter word W, "Title W 12" becomes "W 12"; a short result
        // such as "12" (length 2, not over 5) gets W prefixed to give "W 12".
        if (!AppHelper.isBlank(mangaInfo.chapter)) {
            chapters = mangaInfo.chapter.replace(mangaInfo.name, "").trim()
                    .replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
            if (chapters.length() <= 5) {
                chapters = context.getString(R.string.chapter) + " " + chapters;
            }
        }
        else if (mangaInfo.chapterList.size() > 0) {
            // Without a chapter label, the chapter count is shown, e.g. 40 chapters gives the
            // total_chapter label followed by ": 40".
            chapters = context.getString(R.string.total_chapter) + ": " + mangaInfo.chapterList.size();
        }
        else {
            chapters = mangaInfo.genres;
        }

        mangaHolder.txtGenres.setText(chapters);

        mangaHolder.txtViews.setText(mangaInfo.views);

        if (!AppHelper.isBlank(mangaInfo.views)) {
            try {
                // Non-digits are stripped before grouping, so "12345 views" gives "12,345 views".
                // An empty digit string or a number too large for a long makes parseLong throw;
                // the catch then leaves the raw text set just above.
                String sViews = mangaInfo.views.replaceAll("[^\\d]", "");
                DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                String newViews = myFormatter.format(Long.parseLong(sViews));
                mangaHolder.txtViews.setText(newViews + " views");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (!AppHelper.isBlank(mangaInfo.rate)) {
            mangaHolder.txtViews.setText(AppHelper.formatRatingStars(mangaInfo.rate));
        }

        mangaHolder.txtDesc.setText(mangaInfo.desc);

        // Only descriptions of 100 characters or more get the show button; the tag carries the
        // text that showDescription puts in the tooltip.
        if (mToolTipFrameLayout != null && mangaInfo.desc.length() >= 100) {
            mangaHolder.btnShow.setVisibility(View.VISIBLE);
            mangaHolder.btnShow.setTag(mangaInfo.desc);
            mangaHolder.btnShow.setOnClickListener(this::showDescription);
        } else {
            mangaHolder.btnShow.setVisibility(View.INVISIBLE);
        }

        // Covers are cached as "<name>.jpg" in the current download folder. On a miss, the image
        // is cleared first so a recycled row never shows another manga's cover while ImageLoadTask
        // fetches it.
        String localPathName = mangaInfo.name + ".jpg";
        Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(localPathName, AppHelper.currentDownloadPath);

        if (bitmap != null) {
            mangaHolder.imgManga.setImageBitmap(bitmap);
        }
        else {
            mangaHolder.imgManga.setImageDrawable(null);
            AppHelper.normalExecutor.execute(new ImageLoadTask(mangaHolder.imgManga, mangaInfo.link, mangaInfo.imgLink, localPathName, AppHelper.currentDownloadPath));
        }



        Resources.Theme theme = context.getTheme();
        TypedValue background = new TypedValue();
        TypedValue highlight = new TypedValue();
        // The normal row color, and the highlight color used for the selected, checked or focused
        // row.
        theme.resolveAttribute(R.attr.backgroundColor, background, true);
        theme.resolveAttribute(R.attr.colorPrimaryLight, highlight, true);
        final int backgroundColor = background.data;
        final int highlightColor = highlight.data;

        // Outside edit mode, only the selected position is highlighted; in edit mode the checkbox
        // state decides instead.
        if (!editMode) {
            if (iPosition == selected_position) {
                mangaHolder.contentLayout.setBackgroundColor(highlightColor);
            }
            else {
                mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }
        else { //editMode == true
            // The checkbox sits inside the row, so its parent's background is recolored to match
            // the toggle and editList is kept in step.
            mangaHolder.cbxManga.setOnClickListener(v -> {
                MangaInfo clickedManga = mangaList.get(iPosition);
                if (((CheckBox)v).isChecked()) {
                    editList.add(clickedManga.name);
                    ((View) v.getParent()).setBackgroundColor(highlightColor);
                }
                else {
                    editList.remove(clickedManga.name);
                    ((View) v.getParent()).setBackgroundColor(backgroundColor);
                }
            });

            // Reads the checked state restored from editList a few lines above.
            if (mangaHolder.cbxManga.isChecked()) {
                mangaHolder.contentLayout.setBackgroundColor(highlightColor);
            }
            else {
                mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }



        if (mangaInfo.isNew) {
            mangaHolder.imgNew.setVisibility(View.VISIBLE);
        }
        else {
            mangaHolder.imgNew.setVisibility(View.INVISIBLE);
        }

        if (mangaInfo.isFavorites) {
            mangaHolder.imgFavorites.setVisibility(View.VISIBLE);
        }
        else {
            mangaHolder.imgFavorites.setVisibility(View.INVISIBLE);
        }

        if (isFollow) {
            mangaHolder.imgFollow.setVisibility(View.VISIBLE);
        }
        else {
            mangaHolder.imgFollow.setVisibility(View.INVISIBLE);
        }



        btnMarkRead.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            // The list item is merged with the stored copy before its chapters and isNew flag are
            // flipped and saved, so the saved record keeps whatever the merge brings in from the
            // store.
            MangaInfo mergedManga = AppHelper.getInstance().mergeMangaInfo(mangaList.get(iPosition));
            ImageButton imageButton = (ImageButton) view;
            if ((int)imageButton.getTag() == 0) {
                imageButton.setImageResource(R.drawable.ic_read);
                imageButton.setTag(1);

                mangaHolder.imgNew.setVisibility(View.INVISIBLE);
                mergedManga.isNew = false;
                for (MangaInfo.ChapterInfo chapterInfo: mergedManga.chapterList) {
                    chapterInfo.isRead = true;
                }

                MangaJsonStore.saveManga(mergedManga);

                mangaHolder.itemView.setAlpha(.6f);
            }
            else { //(int)imageButton.getTag() == 1
                imageButton.setImageResource(R.drawable.ic_unread);
                imageButton.setTag(0);

                mangaHolder.imgNew.setVisibility(View.VISIBLE);
                mergedManga.isNew = true;
                for (MangaInfo.ChapterInfo chapterInfo: mergedManga.chapterList) {
                    chapterInfo.isRead = false;
                }

                MangaJsonStore.saveManga(mergedManga);

                mangaHolder.itemView.setAlpha(1f);
            }
        });

        // Blocking puts the name at the front of the BLOCK list without removing earlier copies,
        // stores the manga if it is not stored yet, then drops the row. notifyDataSetChanged
        // rebinds every row, so each listener's captured position again matches the shortened
        // list.
        btnDelete.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            MangaInfo clickedManga = mangaList.get(iPosition);

            ArrayList<String> blockList = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            blockList.add(0, clickedManga.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", blockList);

            if (!MangaJsonStore.hasManga(clickedManga.name)) {
                MangaJsonStore.saveManga(clickedManga);
            }

            mangaList.remove(iPosition);
            notifyDataSetChanged();
        });

        btnFavorites.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            MangaInfo clickedManga = mangaList.get(iPosition);
            ImageButton imageButton = (ImageButton) view;
            // Remove-then-add at index 0 moves the name to the front without making a duplicate.
            // setKeepMenu is called on both add and remove.
            if ((int)imageButton.getTag() == 0) {
                ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favList.remove(clickedManga.name);
                favList.add(0, clickedManga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                AppHelper.getInstance().setKeepMenu(context, true);

                imageButton.setImageResource(R.drawable.ic_favorites_fill);
                imageButton.setTag(1);

                mangaHolder.imgFavorites.setVisibility(View.VISIBLE);

                if (!MangaJsonStore.hasManga(clickedManga.name)) {
                    MangaJsonStore.saveManga(clickedManga);
                }

                // A manga with no chapters has its details fetched on a new thread and saved; the
                // save runs even if the fetch throws, so the entry stored just above is rewritten
                // either way.
                if (clickedManga.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaThaiSite.getInstance().updateMangaInfo(clickedManga.name, clickedManga, clickedManga.link);
                        }
                        catch (Throwable th) {
                            th.printStackTrace();
                        }
                        MangaJsonStore.saveManga(clickedManga);
                    }).start();
                }
            }
            else { //(int)imageButton.getTag() == 1
                ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favList.remove(clickedManga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                AppHelper.getInstance().setKeepMenu(context, true);

                imageButton.setImageResource(R.drawable.ic_favorites);
                imageButton.setTag(0);

                mangaHolder.imgFavorites.setVisibility(View.INVISIBLE);
            }

            // In favorite mode any toggle removes the row and refreshes the whole list. Otherwise
            // only this row is rebound, so its icon and badge are read again from the preference
            // list.
            if (favoriteMode) {
                mangaList.remove(iPosition);
                notifyDataSetChanged();
            }
            else {
                notifyItemRangeChanged(iPosition, 1);
            }
        });

        // Same flow as the favorites button, using the FOLLOW list and followMode.
        btnFollow.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            MangaInfo clickedManga = mangaList.get(iPosition);
            ImageButton imageButton = (ImageButton) view;
            if ((int)imageButton.getTag() == 0) {
                ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                followList.remove(clickedManga.name);
                followList.add(0, clickedManga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                AppHelper.getInstance().setKeepMenu(context, true);

                imageButton.setImageResource(R.drawable.ic_follow_fill);
                imageButton.setTag(1);

                mangaHolder.imgFollow.setVisibility(View.VISIBLE);

                if (!MangaJsonStore.hasManga(clickedManga.name)) {
                    MangaJsonStore.saveManga(clickedManga);
                }

                if (clickedManga.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaThaiSite.getInstance().updateMangaInfo(clickedManga.name, clickedManga, clickedManga.link);
                        }
                        catch (Throwable th) {
                            th.printStackTrace();
                        }
                        MangaJsonStore.saveManga(clickedManga);
                    }).start();
                }
            }
            else { //(int)imageButton.getTag() == 1
                ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                followList.remove(clickedManga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                AppHelper.getInstance().setKeepMenu(context, true);

                imageButton.setImageResource(R.drawable.ic_follow);
                imageButton.setTag(0);

                mangaHolder.imgFollow.setVisibility(View.INVISIBLE);
            }

            if (followMode) {
                mangaList.remove(iPosition);
                notifyDataSetChanged();
            }
            else {
                notifyItemRangeChanged(iPosition, 1);
            }
        });

        mangaHolder.contentLayout.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(view);
            MangaInfo clickedManga = mangaList.get(iPosition);

            // Outside edit mode the click highlights the row, hands the manga over through
            // AppHelper.currentManga and opens Detail. In edit mode it toggles the checkbox and
            // editList, as a checkbox tap would.
            if (!editMode) {
                setSelectedPos(iPosition);
                mangaHolder.contentLayout.setBackgroundColor(highlightColor);

                AppHelper.currentManga = clickedManga;
                safedkStartActivity(context, new Intent(context, Detail.class));
            } else {
                mangaHolder.cbxManga.setChecked(!mangaHolder.cbxManga.isChecked());
                if (mangaHolder.cbxManga.isChecked()) {
                    editList.add(clickedManga.name);
                    mangaHolder.contentLayout.setBackgroundColor(highlightColor);
                } else {
                    editList.remove(clickedManga.name);
                    mangaHolder.contentLayout.setBackgroundColor(backgroundColor);
                }
            }

            // Any open description tooltip is dismissed on a row click.
            if (mToolTipFrameLayout != null) {
                mToolTipFrameLayout.removeAllViews();
            }
        });

        // On television the row has no touch highlight, so keyboard or remote focus drives the
        // same two colors.
        if (AppHelper.isTelevision()) {
            mangaHolder.contentLayout.setOnFocusChangeListener((view, isFocused) -> {
                if (isFocused) {
                    view.setBackgroundColor(highlightColor);
                } else {
                    view.setBackgroundColor(backgroundColor);
                }
            });
        }

        // Second trigger for rows that have a link but lack an image or description. Only the
        // missing parts get placeholders, and the loadList check keeps the refresh that follows
        // from queuing the same name again.
        if ((AppHelper.isBlank(mangaInfo.imgLink) || AppHelper.isBlank(mangaInfo.desc)) && !loadList.contains(mangaInfo.name)) {
            if (AppHelper.isBlank(mangaInfo.imgLink)) {
                mangaHolder.imgManga.setImageResource(R.drawable.placeholder_ppp);
            }
            if (AppHelper.isBlank(mangaInfo.desc)) {
                mangaHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            }
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, mangaInfo, iPosition));
            loadList.add(mangaInfo.name);
        }

        mangaHolder.txtComment.setText("..");
        String homePath = AppHelper.HTTP_HOME_URL + "MangaThai/";
        // Spaces become hyphens, so "One Piece" gives the address HTTP_HOME_URL +
        // "MangaThai/One-Piece". The tag is set before loading, so when a recycled holder is bound
        // again it overwrites the tag and the post below drops the stale text.
        String mangaSlug = mangaInfo.name.replaceAll(" ", "-");
        mangaHolder.txtComment.setTag(homePath + mangaSlug);
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(homePath + mangaSlug, text -> {
            // The callback runs from the executor, so the text is posted to the view's UI thread,
            // and only while the row still shows this manga.
            mangaHolder.txtComment.post(() -> {
                if ((homePath + mangaSlug).equals(mangaHolder.txtComment.getTag())) {
                    mangaHolder.txtComment.setText(text);
                }
            });
        }));
    }

    /**
     * Logs the call, ignores a null intent, and otherwise starts the activity from the given
     * context.
     */
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Runs off the UI thread. It holds the adapter only weakly, so a queued task does not keep a
     * discarded adapter alive; the manga item itself is held strongly.
     */
    private static class MangaInfoLoader implements Runnable {
        private WeakReference<MangaAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public MangaInfoLoader(MangaAdap adapter, MangaInfo m, int pos) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = m;
            this.position = pos;
        }

        @Override
        public void run() {
            try {
                // prefer the stored copy, fall back to the item itself
                MangaInfo loaded = MangaJsonStore.loadManga(manga.name);

                // With no stored copy, the list item itself is used, so the site fetch writes
                // straight into the object the adapter shows.
                if (loaded == null) loaded = manga;

                if (loaded != null && !loaded.link.isEmpty()) {
                    // The site is contacted only when the image link or description is still
                    // blank; items with a link and both fields skip the network.
                    if (AppHelper.isBlank(loaded.imgLink) || AppHelper.isBlank(loaded.desc)) {
                        MangaThaiSite.getInstance().updateMangaInfo(manga.name, loaded, loaded.link);
                    }

                    // The loaded data is copied into the list item, and its update date is kept in
                    // the MangaThaiInfo preferences under "DATE-" plus the name.
                    AppHelper.getInstance().copyMangaFields(manga, loaded);

                    AppHelper.getInstance().getCurrentActivity()
                            .getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE)
                            .edit().putString("DATE-" + manga.name, manga.updateDate).apply();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            // notify adapter on UI thread
            if (adapterRef != null) {
                final MangaAdap adapter = adapterRef.get();
                if (adapter != null) {
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(adapter));
                }
            }
        }

        private void refreshItem(MangaAdap adapter) {
            // The row is found by indexOf rather than by the queued position because rows may have
            // been removed meanwhile; if the item is gone, nothing is refreshed.
            int current = adapter.mangaList.indexOf(manga);
            if (current >= 0) {
                adapter.notifyItemRangeChanged(current, 1);
            }
        }
    }

    /**
     * Clears any open tooltip so only one shows, then shows the description stored in the button's
     * tag next to the button. Any failure is only logged.
     */
    private void showDescription(View view) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);

            if (mToolTipFrameLayout == null) {
                return;
            }

            mToolTipFrameLayout.removeAllViews();

            String text = (String) view.getTag();

            ToolTip toolTip = new ToolTip()
                    .withText(text)
                    .withColor(Color.DKGRAY)
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP)
                    ;

            mToolTipFrameLayout.showToolTipForView(toolTip, view);
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Issues no change notification; the clicked row is recolored by its own handler, and other
     * rows pick up the new position when they are next bound.
     */
    public void setSelectedPos(int selected_position) {
        this.selected_position = selected_position;
    }

    /**
     * After clearing, rows with missing data can queue a loader again and all edit checks are
     * dropped.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of the list, that is only the footer slot, get type 0.
        return (position >= mangaList.size())?0:1;
    }

    public long getItemId(int position) {
        return 0;
    }

    public int getItemCount () {
        // For example, 20 items give 21 while loading and 20 once isLoading is false.
        return mangaList.size() + ((isLoading)?1:0);
    }
}
