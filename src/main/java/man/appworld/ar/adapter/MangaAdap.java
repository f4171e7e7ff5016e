/*
 * Binds a list of manga records to a RecyclerView and adds one trailing loading row while
 * isLoading is true. Rows whose link, image or description is missing get placeholders, and a
 * MangaRefreshTask runs on a background executor. The name goes into loadList, so each name is
 * queued at most once until cleanData clears it; the task fills in the fields and then re-notifies
 * the row on the UI thread. Swipe buttons toggle read state, block, favorites and follow, and save
 * the result to preference string lists and MangaJsonStore. The public mode flags change how rows
 * bind and what the click handlers do. The adapter shares mangaList, editList, loadList and
 * selected_position with listeners that capture the bound position.
 */
package man.appworld.ar.adapter;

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
import android.widget.RelativeLayout;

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

import app.core.ArabImageLoadTask;
import app.core.MangaArabSource;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.ar.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

/**
 * The public mode flags are read when a row is bound, and editMode is read again inside the
 * content click handler. A changed flag only shows in rows that are bound again.
 */
public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;

    /**
     * Holds the caller's list reference directly, so removals made by the block, favorite and
     * follow handlers also change the caller's list.
     */
    private List<MangaInfo> mangaList;
    /**
     * Index of the row highlighted outside edit mode. It is compared against each bound position
     * and updated by setSelectedPos when a row is tapped.
     */
    private int selected_position;

    /**
     * May be null. In that case the show-description button stays hidden and showDescription
     * returns after the animation.
     */
    private ToolTipRelativeLayout toolTipLayout;

    public boolean editMode = false;
    public boolean favoriteMode = false;
    public boolean followMode = false;

    /**
     * editList holds the names of rows checked in edit mode. loadList holds the names already
     * queued for a background refresh, which stops a rebind from queueing the same name again.
     */
    public List<String> editList, loadList;

    /**
     * When true, getItemCount reports one extra row past the end of mangaList, bound with the
     * loading layout.
     */
    public boolean isLoading = true;

    public MangaAdap(Context ctx, ArrayList<MangaInfo> list, int selected_position, ToolTipRelativeLayout toolTipLayout) {
        context = ctx;
        mangaList = list;
        inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
        this.toolTipLayout = toolTipLayout;

        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    /**
     * Reads the description from the view's tag, which is set on btnShow during binding. It
     * removes any earlier tooltip so that only one shows at a time. Any error is printed and
     * swallowed.
     */
    private void showDescription(View view) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);

            RelativeLayout layout = toolTipLayout;

            if (layout == null)
                return;

            layout.removeAllViews();

            String desc = (String) view.getTag();

            ToolTip toolTip = new ToolTip().withText(desc)
                    .withColor(Color.DKGRAY).withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP);

            toolTipLayout.showToolTipForView(toolTip, view);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both lists, so checked names are dropped and every row can be queued for refresh
     * again the next time it binds.
     */
    public void cleanData() {
        editList.clear();

        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rh, @SuppressLint("RecyclerView") final int position) {
        // The cast also works for the loading row, because onCreateViewHolder builds a MangaHolder
        // for both view types.
        MangaHolder holder = (MangaHolder) rh;

        // Positions at or past the list size belong to the trailing loading row, which needs no
        // data binding.
        if (position >= mangaList.size())
            return;

        // Recorded so the async comment callback can tell whether this holder has since been
        // rebound to another row.
        holder.iPosition = position;

        final MangaInfo manga = mangaList.get(position);

        if (manga == null)
            return;

        // Set before the placeholder branch so rows still loading show their name, with "&amp;"
        // turned back into "&".
        holder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        // No link yet: show placeholders and load the details in the background
        if (AppHelper.isBlank(manga.link) && !loadList.contains(manga.name)) {

            // A recycled holder still carries listeners from its previous row, and those would act
            // on another item's position. Clearing them makes the placeholder row inert.
            holder.imgManga.setImageResource(R.drawable.placeholder);

            holder.contentLayout.setOnClickListener(null);
            holder.cbxManga.setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnFavorites).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnFollow).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnRead).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnBlock).setOnClickListener(null);

            holder.txtGenres.setText("");
            holder.txtDesc.setText(context.getString(R.string.just_now_update));
            holder.txtViews.setText("");

            // The task captures the position, but it finds the row again by object when it
            // finishes, so a shifted list still refreshes the right row.
            AppHelper.highPriorityExecutor.execute(new MangaRefreshTask(this, manga, position));

            // Once the name is in loadList, later binds skip this branch and go through the full
            // bind even if the link is still blank.
            loadList.add(manga.name);

            return;
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);

        // The favorites and follow screens use a different left-hand swipe panel from the normal
        // list.
        if (favoriteMode || followMode)
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.layout_swipe_admin));
        else
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.layout_swipe_left));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.layout_swipe_right));

        final ImageButton btnFav = holder.swipeLayout.findViewById(R.id.btnFavorites);
        final ImageButton btnFollow = holder.swipeLayout.findViewById(R.id.btnFollow);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        final ImageButton btnBlock = holder.swipeLayout.findViewById(R.id.btnBlock);

        // Listeners from earlier binds are removed first, so a recycled holder does not pile up
        // duplicate open animations.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
            }
        });

        // The row counts as read only when every chapter is read. An empty chapter list is treated
        // as unread below. Example: with 3 chapters and 1 unread, the row gets the pending icon
        // and full opacity.
        boolean isRead = true;

        for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
            if (!chapter.isRead) {
                isRead = false;
            }
        }

        if (!isRead || manga.chapterList.size() <= 0) {
            btnRead.setImageResource(R.drawable.baseline_pending_24);
            // The tag values 0 and 1 hold the button state. The click handler reads the tag, not
            // the model, to decide which way to toggle.
            btnRead.setTag(0);

            holder.itemView.setAlpha(1.0f);
        } else {
            btnRead.setImageResource(R.drawable.baseline_done_24);
            btnRead.setTag(1);

            holder.itemView.setAlpha(0.6f);
        }

        // Favorite state comes from the FAVORITES preference list. It is also written back to
        // manga.isFavorites, which controls the favorites badge further down.
        if (AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES").contains(manga.name)) {
            btnFav.setImageResource(R.drawable.baseline_favorite_24);
            btnFav.setTag(1);

            manga.isFavorites = true;
        } else {
            btnFav.setImageResource(R.drawable.baseline_favorite_border_24);
            btnFav.setTag(0);

            manga.isFavorites = false;
        }

        boolean isFollow = false;

        if (AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW").contains(manga.name)) {
            btnFollow.setImageResource(R.drawable.baseline_card_membership_24);
            btnFollow.setTag(1);

            isFollow = true;
        } else {
            btnFollow.setImageResource(R.drawable.baseline_card_membership_off_24);
            btnFollow.setTag(0);

            isFollow = false;
        }

        if (editMode) {
            holder.cbxManga.setVisibility(View.VISIBLE);
            // The checkbox state is restored from editList, because a recycled checkbox may still
            // hold another row's state.
            holder.cbxManga.setChecked(editList.contains(manga.name));
        } else
            holder.cbxManga.setVisibility(View.GONE);

        holder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            holder.txtUpdate.setVisibility(View.VISIBLE);
            holder.txtUpdate.setText(manga.updateDate);
        } else
            holder.txtUpdate.setVisibility(View.INVISIBLE);

        holder.txtGenres.setText(manga.chapter);
        holder.txtViews.setText(manga.views);

        // Non-digits are stripped and the number is re-formatted with grouping. Example: "1234567"
        // becomes "1,234,567 views". If no digits remain, Long.valueOf throws, the error is
        // caught, and the raw text set above stays. The rating is shown only when views is blank.
        if (!AppHelper.isBlank(manga.views)) {
            try {
                String viewStr = manga.views;
                viewStr = viewStr.replaceAll("[^\\d]", "");

                DecimalFormat formatter = new DecimalFormat("#,###,###");

                holder.txtViews.setText(formatter.format(Long.valueOf(viewStr)) + " views");

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppHelper.isBlank(manga.rate)) {
            holder.txtViews.setText(AppHelper.formatRatingStars(manga.rate));
        }

        holder.txtDesc.setText(manga.desc);

        // The expand button appears only for descriptions of at least 100 characters, and only
        // when a tooltip layout is available.
        if (toolTipLayout != null && manga.desc.length() >= 100) {
            holder.btnShow.setVisibility(View.VISIBLE);
            holder.btnShow.setTag(manga.desc);

            holder.btnShow.setOnClickListener(view -> showDescription(view));
        } else
            holder.btnShow.setVisibility(View.INVISIBLE);

        // The thumbnail is cached under the manga name plus ".jpg" in the current download path.
        // If there is no cached bitmap, a background task loads the image into this ImageView.
        String sThumb = manga.name + ".jpg";

        Bitmap btm = AppHelper.getInstance().loadScaledBitmap(sThumb, AppHelper.currentDownloadPath);

        if (btm != null)
            holder.imgManga.setImageBitmap(btm);
        else
            AppHelper.normalExecutor.execute(new ArabImageLoadTask(holder.imgManga, manga.link, manga.imgLink, sThumb, AppHelper.currentDownloadPath));

        // Both colors are resolved from theme attributes on every bind, so rows follow the active
        // theme.
        Resources.Theme theme = context.getTheme();

        TypedValue bgColorValue = new TypedValue();
        TypedValue bgColorValueTv = new TypedValue();

        theme.resolveAttribute(R.attr.backgroundColor, bgColorValue, true);
        theme.resolveAttribute(R.attr.android_example_color, bgColorValueTv, true);

        final int NORMAL_COLOR = bgColorValue.data;
        final int SELECTED_COLOR = bgColorValueTv.data;

        // Outside edit mode the highlight follows selected_position. In edit mode it follows the
        // checkbox state restored from editList.
        if (!editMode) {
            if (position == selected_position) {
                holder.contentLayout.setBackgroundColor(SELECTED_COLOR);
            } else {
                holder.contentLayout.setBackgroundColor(NORMAL_COLOR);
            }
        } else {
            // The handler colors the checkbox's parent view and keeps editList in step with the
            // checked state.
            holder.cbxManga.setOnClickListener(view -> {
                MangaInfo item = mangaList.get(position);

                CheckBox cbx = (CheckBox) view;

                if (cbx.isChecked()) {
                    editList.add(item.name);

                    ((View) view.getParent()).setBackgroundColor(SELECTED_COLOR);
                } else {
                    editList.remove(item.name);

                    ((View) view.getParent()).setBackgroundColor(NORMAL_COLOR);
                }
            });

            if (holder.cbxManga.isChecked()) {
                holder.contentLayout.setBackgroundColor(SELECTED_COLOR);
            } else {
                holder.contentLayout.setBackgroundColor(NORMAL_COLOR);
            }
        }

        if (manga.isNew)
            holder.imgNew.setVisibility(View.VISIBLE);
        else
            holder.imgNew.setVisibility(View.INVISIBLE);

        if (manga.isFavorites)
            holder.imgFavorites.setVisibility(View.VISIBLE);
        else
            holder.imgFavorites.setVisibility(View.INVISIBLE);

        if (isFollow)
            holder.imgFollow.setVisibility(View.VISIBLE);
        else
            holder.imgFollow.setVisibility(View.INVISIBLE);

        // The handler merges the row's record, marks every chapter read or unread to match the
        // toggle, sets isNew to the opposite, saves the record, and dims the row while it is read.
        btnRead.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            final MangaInfo mergedManga = AppHelper.getInstance().mergeMangaInfo(mangaList.get(position));

            ImageButton btn = (ImageButton) view;

            if ((Integer) btn.getTag() == 0) {
                btn.setImageResource(R.drawable.baseline_done_24);
                btn.setTag(1);

                holder.imgNew.setVisibility(View.INVISIBLE);

                mergedManga.isNew = false;

                for (MangaInfo.ChapterInfo ci : mergedManga.chapterList) {
                    ci.isRead = true;
                }

                MangaJsonStore.saveManga(mergedManga);

                holder.itemView.setAlpha(0.6f);
            } else {
                btn.setImageResource(R.drawable.baseline_pending_24);
                btn.setTag(0);

                holder.imgNew.setVisibility(View.VISIBLE);

                mergedManga.isNew = true;

                for (MangaInfo.ChapterInfo ci : mergedManga.chapterList) {
                    ci.isRead = false;
                }

                MangaJsonStore.saveManga(mergedManga);

                holder.itemView.setAlpha(1.0f);
            }
        });

        // The handler puts the name at the front of the BLOCK preference list and stores the
        // record if it is not stored yet. It then drops the row from the shared list.
        btnBlock.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            MangaInfo item = mangaList.get(position);

            List<String> blockList = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");

            blockList.add(0, item.name);

            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", blockList);

            if (!MangaJsonStore.hasManga(item.name))
                MangaJsonStore.saveManga(item);

            mangaList.remove(position);

            // A full refresh is needed because later rows shift up, and their listeners captured
            // the old positions until they are bound again.
            MangaAdap.this.notifyDataSetChanged();
        });

        btnFav.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            MangaInfo item = mangaList.get(position);

            ImageButton btn = (ImageButton) view;

            // Removing before inserting at index 0 moves an existing name to the front without a
            // duplicate. Example: ["A","B"] with B favorited becomes ["B","A"].
            if ((Integer) btn.getTag() == 0) {
                List<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");

                favList.remove(item.name);
                favList.add(0, item.name);

                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                AppHelper.getInstance().setKeepMenu(context,  true);

                btn.setImageResource(R.drawable.baseline_favorite_24);
                btn.setTag(1);

                holder.imgFavorites.setVisibility(View.VISIBLE);

                if (!MangaJsonStore.hasManga(item.name))
                    MangaJsonStore.saveManga(item);

                // A record with no chapters is fetched on a new thread. It is saved afterwards
                // even if the fetch threw.
                if (item.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaArabSource.getInstance().updateManga(item.name, item, item.link);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        MangaJsonStore.saveManga(item);
                    }).start();
                }
            } else {
                List<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");

                favList.remove(item.name);

                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                AppHelper.getInstance().setKeepMenu(context,  true);

                btn.setImageResource(R.drawable.baseline_favorite_border_24);
                btn.setTag(0);

                holder.imgFavorites.setVisibility(View.INVISIBLE);
            }

            // In favoriteMode the row leaves the list after either toggle. Otherwise only this row
            // is rebound, which re-reads the preference list.
            if (favoriteMode) {
                mangaList.remove(position);

                MangaAdap.this.notifyDataSetChanged();
            } else
                MangaAdap.this.notifyItemRangeChanged(position, 1);
        });

        // Same flow as favorites, but it uses the FOLLOW preference list, the follow badge and
        // followMode.
        btnFollow.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            MangaInfo item = mangaList.get(position);

            ImageButton btn = (ImageButton) view;

            if ((Integer) btn.getTag() == 0) {
                List<String> followSet = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");

                followSet.remove(item.name);
                followSet.add(0, item.name);

                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followSet);
                AppHelper.getInstance().setKeepMenu(context,  true);

                btn.setImageResource(R.drawable.baseline_card_membership_24);
                btn.setTag(1);

                holder.imgFollow.setVisibility(View.VISIBLE);

                if (!MangaJsonStore.hasManga(item.name))
                    MangaJsonStore.saveManga(item);

                if (item.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaArabSource.getInstance().updateManga(item.name, item, item.link);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        MangaJsonStore.saveManga(item);
                    }).start();
                }
            } else {
                List<String> followSet = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");

                followSet.remove(item.name);

                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followSet);
                AppHelper.getInstance().setKeepMenu(context,  true);

                btn.setImageResource(R.drawable.baseline_card_membership_off_24);
                btn.setTag(0);

                holder.imgFollow.setVisibility(View.INVISIBLE);
            }

            if (followMode) {
                mangaList.remove(position);

                MangaAdap.this.notifyDataSetChanged();
            } else
                MangaAdap.this.notifyItemRangeChanged(position, 1);
        });

        // Outside edit mode, a tap selects the row, stores the item in the static
        // AppHelper.currentManga and starts Detail. In edit mode, a tap toggles the checkbox and
        // editList instead. Either way, any open tooltip is removed.
        holder.contentLayout.setOnClickListener(source -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(source);

            MangaInfo item = mangaList.get(position);

            if (!editMode) {
                setSelectedPos(position);

                holder.contentLayout.setBackgroundColor(SELECTED_COLOR);

                AppHelper.currentManga = item;

                Intent intent = new Intent(context, Detail.class);

                context.startActivity(intent);
            } else {
                holder.cbxManga.setChecked(!holder.cbxManga.isChecked());

                if (holder.cbxManga.isChecked()) {
                    editList.add(item.name);

                    holder.contentLayout.setBackgroundColor(SELECTED_COLOR);
                } else {
                    editList.remove(item.name);

                    holder.contentLayout.setBackgroundColor(NORMAL_COLOR);
                }
            }

            if (toolTipLayout != null)
                toolTipLayout.removeAllViews();
        });

        // On television devices the row is colored by focus, because there is no touch highlight.
        if (AppHelper.isTelevision()) {
            holder.contentLayout.setOnFocusChangeListener((focus, b) -> {
                if (b) {
                    focus.setBackgroundColor(SELECTED_COLOR);
                } else {
                    focus.setBackgroundColor(NORMAL_COLOR);
                }
            });
        }

        // MATCH / REFRESH

        if (!loadList.contains(manga.name)) {
            // Rows that already have a link but lack an image or description get placeholders and
            // are queued for refresh once, guarded by loadList.
            if (AppHelper.isBlank(manga.imgLink) || AppHelper.isBlank(manga.desc)) {

                if (AppHelper.isBlank(manga.imgLink)) {
                    holder.imgManga.setImageResource(R.drawable.placeholder);
                }

                if (AppHelper.isBlank(manga.desc)) {
                    holder.txtDesc.setText(context.getString(R.string.just_now_update));
                }

                AppHelper.highPriorityExecutor.execute(new MangaRefreshTask(this, manga, position));

                loadList.add(manga.name);
            }
        }

        // REFRESH COMMENTS

        holder.txtComment.setText("..");

        // The comments URL replaces each space in the name with a hyphen. Example: "One Piece"
        // becomes HTTP_HOME_URL + "MangaArab/One-Piece".
        String url = AppHelper.HTTP_HOME_URL + "MangaArab/" + manga.name.replaceAll(" ", "-");

        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(url, (comment) -> {
            holder.txtComment.post(() -> {
                // The text is applied only if the holder still shows this position and the list
                // still holds the same object there, so late results do not land on a recycled
                // row.
                if (holder.iPosition == position && position < mangaList.size() && mangaList.get(position) == manga)
                    holder.txtComment.setText(comment);
            });
        }));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 is a data row. Any other type gets the loading layout, and its holder is
        // built without a context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_manga, parent, false);

            return new MangaHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smw_layout, parent, false);

            return new MangaHolder(null, view);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 20 items with isLoading true give 21 rows, and the last one has view type 0.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= mangaList.size())
            return 0;
        else
            return 1;
    }

    /**
     * Only stores the index. Rows are recolored when they are next bound or by the click handler.
     */
    public void setSelectedPos(int pos) {
        selected_position = pos;
    }

    // Loads missing manga details and refreshes the bound row afterwards
    private class MangaRefreshTask implements Runnable {
        private WeakReference<MangaAdap> adapterRef;

        private MangaInfo manga;
        private int position;

        public MangaRefreshTask(MangaAdap adapter, MangaInfo manga, int position) {
            adapterRef = new WeakReference<MangaAdap>(adapter);

            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // A stored copy is preferred over the in-list object. If none exists, the in-list
                // object itself is updated.
                MangaInfo mangaDB = MangaJsonStore.loadManga(manga.name);

                if (mangaDB == null)
                    mangaDB = manga;

                // The source is fetched only when there is a link and the image or description is
                // still blank. The result is then copied into the in-list object, and its
                // updateDate is saved under "DATE-" plus the name.
                if (mangaDB != null && !mangaDB.link.isEmpty()) {
                    if (AppHelper.isBlank(mangaDB.imgLink) || AppHelper.isBlank(mangaDB.desc)) {
                        String url = mangaDB.link;

                        MangaArabSource.getInstance().updateManga(manga.name, mangaDB, url);
                    }

                    AppHelper.getInstance().copyMangaFields(manga, mangaDB);

                    SharedPreferences prefs = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("DATE-" + manga.name, manga.updateDate).apply();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // Runs after success or failure, so the placeholder row is always re-bound on the UI
            // thread of the current activity.
            if (adapterRef != null) {
                MangaAdap adapter = adapterRef.get();

                if (adapter != null)
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                        refreshItem(adapter);
                    });
            }
        }

        private void refreshItem(MangaAdap adapter) {
            // The row is looked up again because the list may have changed since the task was
            // queued. A result of -1 means the item was removed, so nothing is notified.
            int pos = adapter.mangaList.indexOf(manga);

            if (pos >= 0)
                adapter.notifyItemRangeChanged(pos, 1);
        }
    }
}
