/*
 * Binds a list of MangaInfo entries to RecyclerView rows, with one extra loading footer row at the
 * end while isLoading is true. onBindViewHolder does one of two things. If an entry has no link
 * yet, it shows a placeholder and queues a MangaInfoLoader on a background executor. Otherwise it
 * fills the row from the entry, from the FAVORITES, FOLLOW and BLOCK string lists in the app prefs
 * and from a cached cover file, then wires the swipe buttons and row clicks. The loader fills in
 * missing details from the JSON store or the online source and posts a refresh of the matching row
 * on the UI thread. loadList keeps a name from being queued more than once until cleanData clears
 * it, and editList holds the names checked in edit mode.
 */
package man.appworld.pt.adapter;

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
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.pt.activity.Detail;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaBrasilSource;
import app.core.BrasilCoverLoader;
import app.core.MangaJsonStore;

public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * When true, rows show a checkbox, and tapping a row toggles its name in editList instead of
     * opening the detail screen.
     */
    public boolean editMode = false;
    /**
     * In favoriteMode or followMode the left swipe reveals the unfollow panel, and toggling the
     * matching button removes the row from the list.
     */
    public boolean favoriteMode = false;
    public boolean followMode = false;
    /**
     * Adds one footer row to getItemCount while true, so the caller must set it false once no more
     * entries are coming.
     */
    public boolean isLoading = true;
    /**
     * Names, not positions, of rows checked in edit mode, so a check stays with its entry after
     * rows are removed.
     */
    public List<String> editList;
    /**
     * Names already handed to a MangaInfoLoader. They are checked before queuing so that rebinding
     * a row does not start a second load for the same entry.
     */
    public List<String> loadList;
    private Context context;
    /**
     * Index of the highlighted row outside edit mode. It is compared against position on each
     * bind.
     */
    private int selected_position;
    private List<MangaInfo> mangaList;
    private LayoutInflater inflater;
    private ToolTipRelativeLayout toolTipLayout;

    /**
     * The dataset list is held by reference, so rows removed here are also removed from the
     * caller's list, and the caller's later changes show up here.
     */
    public MangaAdap(Context c, ArrayList<MangaInfo> dataset, int position, ToolTipRelativeLayout toolTipLayout) {
        context = c;
        mangaList = dataset;
        inflater = LayoutInflater.from(c);

        selected_position = position;

        this.toolTipLayout = toolTipLayout;

        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // The cast holds for both view types because onCreateViewHolder returns a MangaHolder for
        // the footer too. The footer position is then caught by the size check before any data is
        // read.
        final MangaHolder viewHolder = (MangaHolder) holder;
        if (position >= mangaList.size()) {
            return;
        }
        final int iPosition = position;
        // The holder remembers which index it was last bound to, and the click lambdas below
        // capture iPosition for the same reason.
        viewHolder.iPosition = iPosition;
        final MangaInfo manga = mangaList.get(iPosition);

        if (manga == null) {
            return;
        }

        final int colorSelected;
        final int colorDefault;

        {
            // The two theme attributes are resolved on every bind. The data field of each
            // TypedValue holds the color value that setBackgroundColor later receives.
            Resources.Theme theme = context.getTheme();

            TypedValue bgColor = new TypedValue();
            TypedValue nColor = new TypedValue();
            theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
            theme.resolveAttribute(R.attr.backgroundColorSelected, nColor, true);

            colorDefault = bgColor.data;
            colorSelected = nColor.data;
        }

        // "&amp;" is turned back into "&" for display only; manga.name itself stays unchanged.
        viewHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        // Entries without a link get the loading branch only on their first bind. Example: the
        // first bind of a name with an empty link queues a loader and adds the name to loadList. A
        // second bind before the loader ends finds the name in loadList and falls through to the
        // full bind with the link still blank.
        if (AppHelper.isBlank(manga.link) && !loadList.contains(manga.name)) {
            //Load Link

            viewHolder.imgManga.setImageResource(R.drawable.manga_loading);
            viewHolder.txtChapters.setText("");
            viewHolder.txtDesc.setText(context.getString(R.string.text_description_loading));
            viewHolder.txtViews.setText("");
            // A null tag makes any pending comment callback from the entry this row showed before
            // fail its tag check, so it no longer writes into the row.
            viewHolder.txtComment.setTag(null);
            // The listeners are cleared because a recycled row still carries handlers that
            // captured its previous entry and position.
            viewHolder.contentLayout.setOnClickListener(null);
            viewHolder.cbxManga.setOnClickListener(null);
            viewHolder.swipeLayout.findViewById(R.id.btn_favour).setOnClickListener(null);
            viewHolder.swipeLayout.findViewById(R.id.btn_heart).setOnClickListener(null);
            viewHolder.swipeLayout.findViewById(R.id.btn_mark_unread).setOnClickListener(null);
            viewHolder.swipeLayout.findViewById(R.id.btn_block).setOnClickListener(null);

            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, manga, iPosition));

            loadList.add(manga.name);

            return;
        }

        // addDrag is called on every bind and sets the panel for each edge. In favorite or follow
        // mode the left edge gets the unfollow panel instead of the delete panel.
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        viewHolder.swipeLayout.setClickToClose(true);

        if (favoriteMode || followMode) {
            viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.itemView.findViewById(R.id.delete_unfollow));
        } else {
            viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.itemView.findViewById(R.id.delete));
        }

        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, viewHolder.itemView.findViewById(R.id.see));

        ImageButton btnFavor = viewHolder.swipeLayout.findViewById(R.id.btn_favour);
        ImageButton btnFollo = viewHolder.swipeLayout.findViewById(R.id.btn_heart);
        ImageButton btnUnRead = viewHolder.swipeLayout.findViewById(R.id.btn_mark_unread);
        ImageButton btnUnFolw = viewHolder.swipeLayout.findViewById(R.id.btn_block);
        // Swipe listeners are added on every bind, so the old ones are removed first to stop
        // recycled rows from running the open animation several times.
        viewHolder.swipeLayout.removeAllSwipeListener();
        viewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_favour));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_heart));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_mark_unread));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn_block));
            }
        });

        {
            //Read status

            boolean isRead = true;
            // An entry counts as read only when every chapter is read and the list is not empty.
            // An empty chapterList leaves isRead true after the loop, but the size check still
            // shows it as unread.
            for (MangaInfo.ChapterInfo chapterInfo : manga.chapterList) {
                if (!chapterInfo.isRead) {
                    isRead = false;
                    break;
                }
            }

            if (isRead && manga.chapterList.size() > 0) {
                btnUnRead.setImageResource(R.drawable.read_button);
                // The tag 1 or 0 is the state that the mark-read click handler reads to decide
                // which way to toggle.
                btnUnRead.setTag(1);

                viewHolder.itemView.setAlpha(0.6f);
            } else {
                btnUnRead.setImageResource(R.drawable.unread_button);
                btnUnRead.setTag(0);

                viewHolder.itemView.setAlpha(1.0f);
            }
        }

        {
            //Favourite
            ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");

            // The favorite state comes from the prefs list on every bind and is written back into
            // manga.isFavorites, which later decides whether imgFavorites is visible.
            if (favList.contains(manga.name)) {
                btnFavor.setImageResource(R.drawable.favourited_button);
                btnFavor.setTag(1);

                manga.isFavorites = true;
            } else {
                btnFavor.setImageResource(R.drawable.favourite_button);
                btnFavor.setTag(0);

                manga.isFavorites = false;
            }
        }

        boolean hasFollow;
        {
            //Follow
            ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");

            // Follow state has no field on the entry, so it is kept in a local and used below for
            // imgFollow.
            if (followList.contains(manga.name)) {
                hasFollow = true;
                btnFollo.setImageResource(R.drawable.followed_button);
                btnFollo.setTag(1);
            } else {
                hasFollow = false;
                btnFollo.setImageResource(R.drawable.follow_button);
                btnFollo.setTag(0);
            }
        }

        {
            //Edit mode

            if (editMode) {
                viewHolder.cbxManga.setVisibility(View.VISIBLE);
                // The checkbox is set from editList by name, and that state then decides the row
                // background in the edit branch further down.
                viewHolder.cbxManga.setChecked(editList.contains(manga.name));
            } else {
                viewHolder.cbxManga.setVisibility(View.GONE);
            }
        }

        viewHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            viewHolder.txtUpdate.setVisibility(View.VISIBLE);
            viewHolder.txtUpdate.setText(manga.updateDate);
        } else {
            viewHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }
        viewHolder.txtViews.setText(manga.views);
        if (!AppHelper.isBlank(manga.views)) {
            try {
                // All non-digits are stripped before parsing. Example: "12.345 views" becomes
                // "12345" and then "12,345 views". With no digits left, Long.valueOf("") throws,
                // the exception is caught, and the raw text set just above stays in place.
                String views = manga.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");

                viewHolder.txtViews.setText(formatter.format(Long.valueOf(views)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The star rating from rate is shown only when views is blank.
            if (!AppHelper.isBlank(manga.rate)) {
                viewHolder.txtViews.setText(AppHelper.formatRatingStars(manga.rate));
            }
        }

        {
            // The cover is looked up as "<name>.jpg" under the current download path. On a miss,
            // BrasilCoverLoader runs on the normal executor with the ImageView, the page link, the
            // image link and the same file name.
            String coverName = manga.name + ".jpg";
            Bitmap bm = AppHelper.getInstance().loadScaledBitmap(coverName, AppHelper.currentDownloadPath);

            if (bm != null) {
                viewHolder.imgManga.setImageBitmap(bm);
            } else {
                AppHelper.normalExecutor.execute(new BrasilCoverLoader(viewHolder.imgManga, manga.link, manga.imgLink, coverName, AppHelper.currentDownloadPath));
            }
        }

        viewHolder.btnShow.setOnClickListener((View v) -> {
            // showDescription reads the full text from the tag that is set on btnShow further
            // down.
            showDescription(v);
        });

        viewHolder.txtDesc.setText(manga.desc);

        {
            //Chapters

            String chapters;

            if (!AppHelper.isBlank(manga.chapter)) {
                // The title is removed first. Then the greedy ".*" drops everything before the
                // last occurrence of the chapter label. Example: "Name Vol 2 <label> 15" becomes
                // "Vol 2 <label> 15" and then "<label> 15". A short result such as "15", at five
                // characters or fewer, gets the label prefixed.
                chapters = manga.chapter.replace(manga.name, "").trim();
                chapters = chapters.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
                if (chapters.length() <= 5) {
                    chapters = context.getString(R.string.chapter) + " " + chapters;
                }
            } else {
                // Without chapter text, the row shows a chapter count when chapters are loaded,
                // and otherwise the genres.
                if (manga.chapterList.size() > 0) {
                    chapters = context.getString(R.string.chapters) + ": " + manga.chapterList.size();
                } else {
                    chapters = manga.genres;
                }
            }

            viewHolder.txtChapters.setText(chapters);
        }

        viewHolder.txtViews.setText(manga.views);
        if (!AppHelper.isBlank(manga.views)) {
            try {
                String views = manga.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");

                viewHolder.txtViews.setText(formatter.format(Long.valueOf(views)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (!AppHelper.isBlank(manga.rate)) {
                viewHolder.txtViews.setText(AppHelper.formatRatingStars(manga.rate));
            }
        }

        if (!manga.updateDate.isEmpty()) {
            viewHolder.txtUpdate.setText(manga.updateDate);
            viewHolder.txtUpdate.setVisibility(View.VISIBLE);
        } else {
            viewHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        // The expand button is shown only for descriptions of 100 characters or more. For example,
        // a 99-character text hides it, and a 150-character text becomes the button tag that the
        // tooltip displays.
        if (manga.desc.length() < 100) viewHolder.btnShow.setVisibility(View.INVISIBLE);
        else {
            viewHolder.btnShow.setVisibility(View.VISIBLE);
            viewHolder.btnShow.setTag(manga.desc);
        }

        // Outside edit mode the highlight follows selected_position. In edit mode it follows the
        // checkbox state just set from editList.
        if (!editMode) {
            if (position == selected_position) {
                viewHolder.contentLayout.setBackgroundColor(colorSelected);
            } else {
                viewHolder.contentLayout.setBackgroundColor(colorDefault);
            }
        } else {
            // The checkbox's own click keeps editList and the background of the checkbox's parent
            // view in step with the new check state.
            viewHolder.cbxManga.setOnClickListener((View v) -> {
                MangaInfo manga2 = mangaList.get(iPosition);
                CheckBox checkBox = (CheckBox) v;

                if (checkBox.isChecked()) {
                    editList.add(manga2.name);
                    ((View) v.getParent()).setBackgroundColor(colorSelected);
                } else {
                    editList.remove(manga2.name);
                    ((View) v.getParent()).setBackgroundColor(colorDefault);
                }
            });

            if (viewHolder.cbxManga.isChecked()) {
                viewHolder.contentLayout.setBackgroundColor(colorSelected);
            } else {
                viewHolder.contentLayout.setBackgroundColor(colorDefault);
            }
        }

        if (manga.isNew) {
            viewHolder.imgNew.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgNew.setVisibility(View.INVISIBLE);
        }

        if (manga.isFavorites) {
            viewHolder.imgFavorites.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgFavorites.setVisibility(View.INVISIBLE);
        }

        if (hasFollow) {
            viewHolder.imgFollow.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgFollow.setVisibility(View.INVISIBLE);
        }

        //Mark as read
        btnUnRead.setOnClickListener((View v) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);

            MangaInfo manga2 = mangaList.get(iPosition);
            // The entry is merged with its stored data first, and that returned object is the one
            // changed and saved. Every chapter's read flag and isNew are flipped together.
            manga2 = AppHelper.getInstance().mergeMangaInfo(manga2);
            ImageButton readButton = (ImageButton) v;

            // Tag 0 means unread, so the first tap marks all chapters read and dims the row to 60%
            // alpha. The next tap reverses this.
            if ((int) readButton.getTag() == 0) {
                readButton.setImageResource(R.drawable.read_button);
                readButton.setTag(1);

                //Tags
                viewHolder.imgNew.setVisibility(View.INVISIBLE);
                manga2.isNew = false;

                for (MangaInfo.ChapterInfo chapterInfo : manga2.chapterList) {
                    chapterInfo.isRead = true;
                }
                MangaJsonStore.saveManga(manga2);

                viewHolder.itemView.setAlpha(0.6f);
            } else {
                readButton.setImageResource(R.drawable.unread_button);
                readButton.setTag(0);

                //Tags
                viewHolder.imgNew.setVisibility(View.VISIBLE);
                manga2.isNew = true;

                for (MangaInfo.ChapterInfo chapterInfo : manga2.chapterList) {
                    chapterInfo.isRead = false;
                }
                MangaJsonStore.saveManga(manga2);

                viewHolder.itemView.setAlpha(1.0f);
            }
        });

        //Block
        btnUnFolw.setOnClickListener((View v) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);

            MangaInfo manga2 = mangaList.get(iPosition);

            {
                ArrayList<String> blockList = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");

                // The name is put at the front of the BLOCK prefs list. The entry is also written
                // to the JSON store if it is not there yet, before the row is dropped.
                blockList.add(0, manga2.name);

                AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", blockList);
            }

            if (!MangaJsonStore.hasManga(manga2.name)) {
                MangaJsonStore.saveManga(manga2);
            }

            // notifyDataSetChanged rebinds the visible rows, so their captured iPosition values
            // match the shifted indices after the removal.
            mangaList.remove(iPosition);

            this.notifyDataSetChanged();
        });

        //Favorites
        btnFavor.setOnClickListener((View v) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);

            MangaInfo manga2 = mangaList.get(iPosition);
            ImageButton favButton = (ImageButton) v;

            if ((int) favButton.getTag() == 0) {
                {
                    ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");

                    // Removing before adding at index 0 moves the name to the front without
                    // duplicating it. Example: [A, B] with B favorited becomes [B, A].
                    favList.remove(manga2.name);

                    favList.add(0, manga2.name);

                    AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                    AppHelper.getInstance().setKeepMenu(context, true);
                }

                favButton.setImageResource(R.drawable.favourited_button);
                favButton.setTag(1);
                //Tags
                viewHolder.imgFavorites.setVisibility(View.VISIBLE);

                if (!MangaJsonStore.hasManga(manga2.name)) {
                    MangaJsonStore.saveManga(manga2);
                }

                // When no chapters are loaded, a plain thread fetches the details and then saves
                // the entry. The save runs even if the fetch throws, because the Throwable is
                // caught first.
                if (manga2.chapterList.size() == 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MangaBrasilSource.getInstance().loadMangaDetails(manga2.name, manga2, manga2.link);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            MangaJsonStore.saveManga(manga2);
                        }
                    }).start();
                }
            } else {
                {
                    ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");

                    favList.remove(manga2.name);

                    AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                    AppHelper.getInstance().setKeepMenu(context, true);
                }

                favButton.setImageResource(R.drawable.favourite_button);
                favButton.setTag(0);
                //Tags
                viewHolder.imgFavorites.setVisibility(View.INVISIBLE);
            }

            // In favoriteMode the row leaves the list after the toggle and every row is rebound.
            // Otherwise only this row is rebound so its icons update.
            if (favoriteMode) {
                mangaList.remove(iPosition);

                this.notifyDataSetChanged();
            } else {
                this.notifyItemRangeChanged(iPosition, 1);
            }
        });

        //Follow
        btnFollo.setOnClickListener((View v) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);

            MangaInfo manga2 = mangaList.get(iPosition);
            ImageButton followButton = (ImageButton) v;

            if ((int) followButton.getTag() == 0) {
                {
                    // Follow works like favorites on the FOLLOW prefs list: move to the front on
                    // follow, remove on unfollow, and fetch details in the background when
                    // chapters are missing.
                    ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");

                    followList.remove(manga2.name);

                    followList.add(0, manga2.name);

                    AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                    AppHelper.getInstance().setKeepMenu(context, true);
                }

                followButton.setImageResource(R.drawable.followed_button);
                followButton.setTag(1);
                //Tags
                viewHolder.imgFollow.setVisibility(View.VISIBLE);

                if (!MangaJsonStore.hasManga(manga2.name)) {
                    MangaJsonStore.saveManga(manga2);
                }

                if (manga2.chapterList.size() == 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MangaBrasilSource.getInstance().loadMangaDetails(manga2.name, manga2, manga2.link);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            MangaJsonStore.saveManga(manga2);
                        }
                    }).start();
                }
            } else {
                {
                    ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");

                    followList.remove(manga2.name);

                    AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                    AppHelper.getInstance().setKeepMenu(context, true);
                }

                followButton.setImageResource(R.drawable.follow_button);
                followButton.setTag(0);
                //Tags
                viewHolder.imgFollow.setVisibility(View.INVISIBLE);
            }

            // In followMode the toggled row leaves the list. Elsewhere only this row is rebound.
            if (followMode) {
                mangaList.remove(iPosition);

                this.notifyDataSetChanged();
            } else {
                this.notifyItemRangeChanged(iPosition, 1);
            }

        });

        viewHolder.contentLayout.setOnClickListener((View v) -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(v);

            MangaInfo manga2 = mangaList.get(iPosition);

            if (!editMode) {
                // The new selection only takes effect when a row is bound, so this row is colored
                // directly here. The entry is placed in AppHelper.currentManga before the Detail
                // activity starts.
                setSelectedPos(iPosition);
                viewHolder.contentLayout.setBackgroundColor(colorSelected);

                AppHelper.currentManga = manga2;

                Intent myIntent = new Intent(context, Detail.class);

                startActivitySafe(context, myIntent);

            } else {
                // setChecked does not fire the checkbox's OnClickListener, so editList and the
                // background are updated here by hand.
                viewHolder.cbxManga.setChecked(!viewHolder.cbxManga.isChecked());

                if (viewHolder.cbxManga.isChecked()) {
                    editList.add(manga2.name);
                    viewHolder.contentLayout.setBackgroundColor(colorSelected);
                } else {
                    editList.remove(manga2.name);
                    viewHolder.contentLayout.setBackgroundColor(colorDefault);
                }
            }

            // Any open description tooltip is closed on each row tap.
            if (toolTipLayout != null) {
                toolTipLayout.removeAllViews();
            }
        });

        // On a television device, focus takes the place of touch selection, so the highlight
        // follows focus.
        if (AppHelper.isTelevision()) {
            viewHolder.contentLayout.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(colorSelected);
                } else {
                    v.setBackgroundColor(colorDefault);
                }
            });
        }

        // This is a second load trigger, for entries that have a link but lack an image or a
        // description. It uses the same loadList guard so each name is queued at most once.
        if ((AppHelper.isBlank(manga.imgLink)) || (AppHelper.isBlank(manga.desc))) {
            if (!loadList.contains(manga.name)) {
                if (AppHelper.isBlank(manga.imgLink)) {
                    viewHolder.imgManga.setImageResource(R.drawable.manga_loading);
                }

                if (AppHelper.isBlank(manga.desc)) {
                    viewHolder.txtDesc.setText(context.getString(R.string.text_description_loading));
                }

                AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, manga, iPosition));

                loadList.add(manga.name);
            }
        }

        viewHolder.txtComment.setText("..");

        // The comments URL uses the name with spaces turned into dashes. Example: "One Piece"
        // gives "<home>MangaBrasil/One-Piece".
        String url = AppHelper.HTTP_HOME_URL + "MangaBrasil/" + manga.name.replaceAll(" ", "-");
        viewHolder.txtComment.setTag(url);
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(url, comments -> {
            viewHolder.txtComment.post(() -> {
                // The result is written only if the view's tag still equals this URL. A row
                // recycled for another entry has a different tag (or null) and ignores the result.
                if (url.equals(viewHolder.txtComment.getTag()))
                    viewHolder.txtComment.setText(comments);
            });
        }));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 is a normal entry. Anything else gets the loading footer layout, whose
        // holder is built with a null context.
        if (viewType == 1) {
            int layout = R.layout.list_item_manga;

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);

            return new MangaHolder(context, v);
        } else {
            int layout = R.layout.manga_list_item_loading;

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);

            return new MangaHolder(null, v);
        }
    }

    /**
     * Returns without acting on a null intent. Otherwise it starts the activity from the given
     * context.
     */
    public static void startActivitySafe(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // Example: 20 entries while isLoading is true gives 21 rows, and the last one is the
        // footer.
        return mangaList.size() + ((isLoading) ? 1 : 0); // Extra ViewType for loading footer
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the data are the footer, which matches the extra count from getItemCount.
        if (position >= mangaList.size()) {
            return 0; // loading footer view type
        }

        return 1;
    }

    /**
     * Only the index is stored, with no notification. The highlight changes when rows are next
     * bound.
     */
    public void setSelectedPos(int position) {
        this.selected_position = position;
    }

    /**
     * If the wave animation throws, no tooltip is shown. Otherwise the existing tooltips are
     * removed so at most one stays open, and the text comes from the view's tag.
     */
    private void showDescription(View v) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
        } catch (Throwable e) {
            e.printStackTrace();

            return;
        }

        try {
            if (toolTipLayout == null) return;

            toolTipLayout.removeAllViews();

            String desc = (String) v.getTag();

            ToolTip toolTip = new ToolTip().withText(desc)
                    .withColor(Color.DKGRAY).withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);

            toolTipLayout.showToolTipForView(toolTip, v);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing loadList lets every entry be queued for loading again on its next bind.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    /**
     * Holds the adapter through a WeakReference, so a queued or running load does not keep a
     * discarded adapter alive.
     */
    private class MangaInfoLoader implements Runnable {
        private WeakReference<MangaAdap> adapterRef;
        private int position;
        private MangaInfo manga;

        public MangaInfoLoader(MangaAdap mangaAdap, MangaInfo manga, int position) {
            this.adapterRef = new WeakReference<>(mangaAdap);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // Starts from the stored copy when one exists, and otherwise works on the listed
                // entry itself.
                MangaInfo savedManga = MangaJsonStore.loadManga(manga.name);

                if (savedManga == null) {
                    savedManga = manga;
                }

                if (savedManga != null && !savedManga.link.isEmpty()) {
                    // The online fetch runs only when the image link or the description is still
                    // missing. An empty link skips all of this step, but the row refresh below
                    // still runs.
                    if (AppHelper.isBlank(savedManga.imgLink) || AppHelper.isBlank(savedManga.desc)) {
                        MangaBrasilSource.getInstance().loadMangaDetails(manga.name, savedManga, savedManga.link);
                    }

                    // A non-empty update date on the listed entry replaces the stored one.
                    if (!manga.updateDate.isEmpty()) {
                        savedManga.updateDate = manga.updateDate;
                    }

                    AppHelper.getInstance().copyMangaFields(manga, savedManga);

                    // The listed entry's update date is also kept under "DATE-" plus the name in
                    // the "MangaBrasilInfo" preferences file of the current activity.
                    SharedPreferences.Editor editor = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE).edit();
                    editor.putString("DATE-" + manga.name, manga.updateDate).apply();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Any Throwable above has already been caught, so the refresh is attempted whether or
            // not the load worked.
            if (this.adapterRef != null) {
                MangaAdap mangaAdap = adapterRef.get();

                if (mangaAdap != null) {
                    // RecyclerView notifications have to happen on the main thread, so the refresh
                    // is posted through the current activity.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                        refreshItem(mangaAdap);
                    });
                }
            }
        }

        private void refreshItem(MangaAdap mangaAdap) {
            // Refreshes only the row currently holding this manga, if it is still listed.
            int current = mangaAdap.mangaList.indexOf(this.manga);
            // indexOf is -1 once the entry has been removed, for example by a block or by an
            // unfavorite in favoriteMode, and then no row is refreshed.
            if (current >= 0)
                mangaAdap.notifyItemRangeChanged(current, 1);
        }
    }
}
