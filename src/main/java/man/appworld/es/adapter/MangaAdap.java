/*
 * A RecyclerView adapter that shows a list of MangaInfo entries, with one extra loading row at the
 * end while isLoading is set. Binding fills each row's text, cover and state icons, reading the
 * FAVORITES and FOLLOW preference lists. Swipe buttons write to those lists, to BLOCK and to
 * MangaJsonStore. Rows missing a link, image or description queue a MangaInfoLoader; loadList,
 * keyed by name, stops repeat queueing until cleanData, and the loader fills the entry and
 * refreshes its row on the UI thread. In editMode, checkboxes collect names into editList;
 * otherwise a row click stores the manga in AppHelper.currentManga and opens Detail.
 */
package man.appworld.es.adapter;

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
import man.appworld.es.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.ImageLoaderTask;
import app.core.MangaSpanishSource;
import app.core.MangaJsonStore;

public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private List<MangaInfo> mangaList;
    /**
     * These public flags are read only while binding, so a change shows on screen only after the
     * affected rows are rebound or notified.
     */
    public boolean editMode = false;
    public boolean favoriteMode = false;
    public boolean followMode = false;
    public boolean showChapter = false;
    /**
     * While true, getItemCount reports one row more than the list holds; getItemViewType gives
     * that row type 0, the loading footer.
     */
    public boolean isLoading = true;
    private Context context;
    /**
     * Index of the highlighted row outside edit mode. It is updated through setSelectedPos on a
     * row click, and only rows bound afterwards use the new value.
     */
    private int selected_position;
    private ToolTipRelativeLayout toolTipLayout;
    /**
     * Names of the rows checked in edit mode, filled by the checkbox and row-click listeners.
     */
    public List<String> editList;
    /**
     * Names whose MangaInfoLoader has already been queued. It keeps a rebind from queueing the
     * same manga again until cleanData empties it.
     */
    public List<String> loadList;

    /**
     * The list is stored by reference, not copied. The block, favorite and follow handlers remove
     * entries from this same list the caller passed in.
     */
    public MangaAdap(Context context, ArrayList<MangaInfo> list, int selected_position, ToolTipRelativeLayout toolTipLayout) {
        this.context = context;
        this.mangaList = list;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
        this.toolTipLayout = toolTipLayout;
        this.editList = new ArrayList<>();
        this.loadList = new ArrayList<>();
    }

    /**
     * Plays a wave animation on the button, then shows the full description, which bind stored in
     * the view's tag. Any Throwable is caught and logged, so a tooltip failure cannot crash the
     * click.
     */
    private void showDescription(View v) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            if (toolTipLayout == null) {
                return;
            }
            // Clearing the layout first keeps at most one tooltip on screen.
            toolTipLayout.removeAllViews();
            String desc = (String) v.getTag();
            ToolTip toolTip = new ToolTip().withText(desc).withColor(Color.DKGRAY).withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP);
            toolTipLayout.showToolTipForView(toolTip, v);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, rows whose details are still missing will queue a fresh loader the next time
     * they are bound.
     */
    public void cleanData() {
        this.editList.clear();
        this.loadList.clear();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int rPos) {
        MangaHolder mHolder = ((MangaHolder) holder);
        // A position at or past the list size is the loading footer, which has no manga fields to
        // fill.
        if (rPos >= this.mangaList.size()) {
            return;
        }
        mHolder.iPosition = rPos;
        MangaInfo info = mangaList.get(rPos);
        if (info == null) {
            return;
        }
        mHolder.txtManga.setText(info.name.replaceAll("&amp;", "&"));
        // A row with no link that has not been queued yet shows placeholders, and its listeners
        // are cleared. A recycled holder could otherwise still act on the manga it showed before.
        // The loader is then queued and binding stops. When the loader notifies the row, the name
        // is already in loadList, so the next bind falls through to the full path even if the link
        // is still blank.
        if (AppHelper.isBlank(info.link) && !this.loadList.contains(info.name)) {
            mHolder.imgManga.setImageResource(R.drawable.placeholder);
            mHolder.txtChapters.setText("");
            mHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            mHolder.txtViews.setText("");
            mHolder.txtComment.setTag(null);
            mHolder.contentLayout.setOnClickListener(null);
            mHolder.cbxManga.setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.btnFavorites).setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.btnFollow).setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.btnRead).setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.btnBlock).setOnClickListener(null);
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, info, rPos));
            this.loadList.add(info.name);
            return;
        }
        // The left edge reveals bottom_wrapper in favorite or follow mode and bottom_wrapper_fav
        // otherwise. The right edge always reveals bottom_wrapper_2.
        mHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mHolder.swipeLayout.setClickToClose(true);
        if (favoriteMode || followMode) {
            mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mHolder.itemView.findViewById(R.id.bottom_wrapper));
        } else {
            mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mHolder.itemView.findViewById(R.id.bottom_wrapper_fav));
        }
        mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mHolder.itemView.findViewById(R.id.bottom_wrapper_2));
        ImageButton btnFavorites = mHolder.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton btnFollow = mHolder.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton btnRead = mHolder.swipeLayout.findViewById(R.id.btnRead);
        ImageButton btnBlock = mHolder.swipeLayout.findViewById(R.id.btnBlock);
        // Holders are recycled, so old swipe listeners are removed first. Otherwise each bind
        // would add another animation listener.
        mHolder.swipeLayout.removeAllSwipeListener();
        mHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
            }
        });

        MangaInfo currentInfo = info;
        // The loop leaves allIsRead true for an empty chapter list, so the size check below keeps
        // a manga with no chapters from looking read. For example, with 3 chapters of which 2 are
        // read, the result is false: the unread icon shows and the row stays fully opaque.
        boolean allIsRead = true;
        for (MangaInfo.ChapterInfo link : currentInfo.chapterList) {
            if (!link.isRead) {
                allIsRead = false;
            }
        }
        if (allIsRead && currentInfo.chapterList.size() > 0) {
            btnRead.setImageResource(R.drawable.manga_read);
            // The 1/0 tag records the button's current state. The click handler at btnRead reads
            // it to decide which way to toggle.
            btnRead.setTag(1);
            holder.itemView.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.manga_unread);
            btnRead.setTag(0);
            holder.itemView.setAlpha(1.0f);
        }
        // Besides choosing the icon, this writes info.isFavorites, which later decides whether the
        // favorites badge is shown.
        if (AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES").contains(info.name)) {
            btnFavorites.setImageResource(R.drawable.is_favorites);
            btnFavorites.setTag(1);
            info.isFavorites = true;
        } else {
            btnFavorites.setImageResource(R.drawable.not_favorites);
            btnFavorites.setTag(0);
            info.isFavorites = false;
        }
        // This local value later decides whether the follow badge is shown.
        boolean follow = false;
        if (AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW").contains(info.name)) {
            btnFollow.setImageResource(R.drawable.manga_follow_on);
            btnFollow.setTag(1);
            follow = true;
        } else {
            btnFollow.setImageResource(R.drawable.manga_follow_off);
            btnFollow.setTag(0);
        }
        if (editMode) {
            mHolder.cbxManga.setVisibility(View.VISIBLE);
            mHolder.cbxManga.setChecked(this.editList.contains(info.name));
        } else {
            mHolder.cbxManga.setVisibility(View.GONE);
        }
        if (info.updateDate == null || info.updateDate.isEmpty()) {
            mHolder.txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            mHolder.txtUpdate.setVisibility(View.VISIBLE);
            // The regex strips a time part. For example, "Hoy 10:30:00" becomes "Hoy".
            mHolder.txtUpdate.setText(info.updateDate.replaceAll(" \\d+:\\d+:\\d+", ""));
        }
        // The chapter label is chosen in order. First, info.chapter with the manga name removed
        // and everything before the localized chapter word dropped; a result of 5 characters or
        // fewer gets that word prefixed. For example, name "Foo" and chapter "Foo 12" gives "12",
        // which becomes "<chapter> 12". Otherwise the label is the chapter count, and otherwise
        // the genres.
        String chapter = "";
        if (!AppHelper.isBlank(info.chapter)) {
            chapter = info.chapter.replace(info.name, "").trim();
            chapter = chapter.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
            if (chapter.length() <= 5) {
                chapter = context.getString(R.string.chapter) + " " + chapter;
            }
        } else if (info.chapterList.size() > 0) {
            chapter = context.getString(R.string.chapters) + ": " + info.chapterList.size();
        } else {
            chapter = info.genres;
        }
        // showChapter forces the chapter label. Without it, a non-empty category takes its place.
        if (showChapter) {
            mHolder.txtChapters.setText(chapter);
        } else {
            if (info.category.isEmpty()) {
                mHolder.txtChapters.setText(chapter);
            } else {
                mHolder.txtChapters.setText(info.category);
            }
        }
        mHolder.txtViews.setText(info.views);
        // All non-digits are stripped and the number is regrouped. For example, "12.345 vistas"
        // gives "12345", then "12,345 views", with the grouping sign taken from the default
        // locale. If there are no digits, Long.valueOf throws; the exception is caught and the raw
        // views text stays.
        if (!AppHelper.isBlank(info.views)) {
            try {
                String digit = info.views.replaceAll("[^\\d]", "");
                DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                String viewStr = myFormatter.format(Long.valueOf(digit)) + " views";
                mHolder.txtViews.setText(viewStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppHelper.isBlank(info.rate)) {
            mHolder.txtViews.setText(AppHelper.formatRatingStars(info.rate));
        }
        mHolder.txtDesc.setText(info.desc);
        // The expand button appears only for descriptions of 100 characters or more and only when
        // a tooltip layout exists. Its tag carries the text that showDescription reads.
        if (toolTipLayout != null && info.desc.length() >= 100) {
            mHolder.btnShow.setVisibility(View.VISIBLE);
            mHolder.btnShow.setTag(info.desc);
            mHolder.btnShow.setOnClickListener(v -> {
                showDescription(v);
            });
        } else {
            mHolder.btnShow.setVisibility(View.INVISIBLE);
        }
        // Covers are cached as "<name>.jpg" under the current download path. On a cache miss,
        // ImageLoaderTask fetches the image into this ImageView on the normal executor.
        String imgName = info.name + ".jpg";
        Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(imgName, AppHelper.currentDownloadPath);
        if (bitmap != null) {
            mHolder.imgManga.setImageBitmap(bitmap);
        } else {
            AppHelper.normalExecutor.execute(new ImageLoaderTask(mHolder.imgManga, info.link, info.imgLink, imgName, AppHelper.currentDownloadPath));
        }

        // Normal and selected background colors come from the current theme's attributes. The
        // click, checkbox and focus listeners below all capture them.
        TypedValue mTypedValue = new TypedValue();
        TypedValue selTypedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.backgroundColor, mTypedValue, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, selTypedValue, true);
        int colorBg = mTypedValue.data;
        int colorSel = selTypedValue.data;
        // Outside edit mode the background marks the selected position. In edit mode the checkbox
        // listener adds or removes the name in editList and recolors the checkbox's parent view.
        if (!editMode) {
            if (rPos == selected_position) {
                mHolder.contentLayout.setBackgroundColor(colorSel);
            } else {
                mHolder.contentLayout.setBackgroundColor(colorBg);
            }
        } else {
            mHolder.cbxManga.setOnClickListener(v -> {
                MangaInfo checkInfo = mangaList.get(rPos);
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    editList.add(checkInfo.name);
                    View pView = (View) v.getParent();
                    pView.setBackgroundColor(colorSel);
                } else {
                    editList.remove(checkInfo.name);
                    View pView = (View) v.getParent();
                    pView.setBackgroundColor(colorBg);
                }
            });
            // The background follows the checked state restored from editList earlier in this
            // bind.
            if (mHolder.cbxManga.isChecked()) {
                mHolder.contentLayout.setBackgroundColor(colorSel);
            } else {
                mHolder.contentLayout.setBackgroundColor(colorBg);
            }
        }
        if (info.isNew) {
            mHolder.imgNew.setVisibility(View.VISIBLE);
        } else {
            mHolder.imgNew.setVisibility(View.INVISIBLE);
        }
        if (info.isFavorites) {
            mHolder.imgFavorites.setVisibility(View.VISIBLE);
        } else {
            mHolder.imgFavorites.setVisibility(View.INVISIBLE);
        }
        if (follow) {
            mHolder.imgFollow.setVisibility(View.VISIBLE);
        } else {
            mHolder.imgFollow.setVisibility(View.INVISIBLE);
        }
        // The current tag decides the direction. Tag 0 marks every chapter read and clears isNew;
        // tag 1 does the reverse. The merged MangaInfo is saved each time, and the row's alpha is
        // updated to match.
        btnRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            final MangaInfo nMInfo = AppHelper.getInstance().mergeMangaInfo(mangaList.get(rPos));
            ImageButton btnHide = (ImageButton) v;
            int tag = (int) btnHide.getTag();
            if (tag == 0) {
                btnHide.setImageResource(R.drawable.manga_read);
                btnHide.setTag(1);
                mHolder.imgNew.setVisibility(View.INVISIBLE);
                nMInfo.isNew = false;
                for (MangaInfo.ChapterInfo link : nMInfo.chapterList) {
                    link.isRead = true;
                }
                MangaJsonStore.saveManga(nMInfo);
                holder.itemView.setAlpha(0.6f);
            } else {
                btnHide.setImageResource(R.drawable.manga_unread);
                btnHide.setTag(0);
                mHolder.imgNew.setVisibility(View.VISIBLE);
                nMInfo.isNew = true;
                for (MangaInfo.ChapterInfo link : nMInfo.chapterList) {
                    link.isRead = false;
                }
                MangaJsonStore.saveManga(nMInfo);
                holder.itemView.setAlpha(1.0f);
            }
        });

        // The name goes to the front of the BLOCK list, and the manga is saved if it is not stored
        // yet. The entry is then removed from the list and every row is refreshed.
        btnBlock.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo blockInfo = mangaList.get(rPos);
            ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            list.add(0, blockInfo.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", list);
            if (!MangaJsonStore.hasManga(blockInfo.name)) {
                MangaJsonStore.saveManga(blockInfo);
            }
            mangaList.remove(rPos);
            this.notifyDataSetChanged();
        });

        // To add a favorite, the name is removed and then inserted at index 0, so it ends up once,
        // at the front. A favorite with no chapters gets its details fetched on a new thread and
        // is saved even if the fetch throws. In favoriteMode the row leaves the list in either
        // direction; otherwise only this row is rebound.
        btnFavorites.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            final MangaInfo nMInfo = mangaList.get(rPos);
            ImageButton btnHide = (ImageButton) v;
            int tag = (int) btnHide.getTag();
            if (tag == 0) {
                ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                list.remove(nMInfo.name);
                list.add(0, nMInfo.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", list);
                AppHelper.getInstance().setKeepMenu(context, true);
                btnHide.setImageResource(R.drawable.is_favorites);
                btnHide.setTag(1);
                mHolder.imgFavorites.setVisibility(View.VISIBLE);
                if (!MangaJsonStore.hasManga(nMInfo.name)) {
                    MangaJsonStore.saveManga(nMInfo);
                }
                if (nMInfo.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaSpanishSource.getInstance().updateMangaInfo(nMInfo.name, nMInfo, nMInfo.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(nMInfo);
                    }).start();
                }
            } else {
                ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                list.remove(nMInfo.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", list);
                AppHelper.getInstance().setKeepMenu(context, true);
                btnHide.setImageResource(R.drawable.not_favorites);
                btnHide.setTag(0);
                mHolder.imgFavorites.setVisibility(View.INVISIBLE);
            }
            if (favoriteMode) {
                mangaList.remove(rPos);
                this.notifyDataSetChanged();
            } else {
                this.notifyItemRangeChanged(rPos, 1);
            }
        });

        // Same flow as favorites, using the FOLLOW list, the follow icons and followMode.
        btnFollow.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            final MangaInfo nMInfo = mangaList.get(rPos);
            ImageButton btnHide = (ImageButton) v;
            int tag = (int) btnHide.getTag();
            if (tag == 0) {
                ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                list.remove(nMInfo.name);
                list.add(0, nMInfo.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", list);
                AppHelper.getInstance().setKeepMenu(context, true);
                btnHide.setImageResource(R.drawable.manga_follow_on);
                btnHide.setTag(1);
                mHolder.imgFollow.setVisibility(View.VISIBLE);
                if (!MangaJsonStore.hasManga(nMInfo.name)) {
                    MangaJsonStore.saveManga(nMInfo);
                }
                if (nMInfo.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaSpanishSource.getInstance().updateMangaInfo(nMInfo.name, nMInfo, nMInfo.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(nMInfo);
                    }).start();
                }
            } else {
                ArrayList<String> list = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                list.remove(nMInfo.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", list);
                AppHelper.getInstance().setKeepMenu(context, true);
                btnHide.setImageResource(R.drawable.manga_follow_off);
                btnHide.setTag(0);
                mHolder.imgFollow.setVisibility(View.INVISIBLE);
            }
            if (followMode) {
                mangaList.remove(rPos);
                this.notifyDataSetChanged();
            } else {
                this.notifyItemRangeChanged(rPos, 1);
            }
        });

        // Outside edit mode a click records the selection, highlights the row, stores the manga in
        // AppHelper.currentManga and starts Detail. In edit mode it flips the checkbox itself and
        // updates editList and the background to match. Either way, any open tooltip is closed.
        mHolder.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(v);
            MangaInfo selInfo = mangaList.get(rPos);
            if (!editMode) {
                setSelectedPos(rPos);
                mHolder.contentLayout.setBackgroundColor(colorSel);
                AppHelper.currentManga = selInfo;
                final Intent intent = new Intent(context, Detail.class);
                context.startActivity(intent);
            } else {
                mHolder.cbxManga.setChecked(!mHolder.cbxManga.isChecked());
                if (mHolder.cbxManga.isChecked()) {
                    editList.add(selInfo.name);
                    mHolder.contentLayout.setBackgroundColor(colorSel);
                } else {
                    editList.remove(selInfo.name);
                    mHolder.contentLayout.setBackgroundColor(colorBg);
                }
            }
            if (toolTipLayout != null) {
                toolTipLayout.removeAllViews();
            }
        });
        // Television builds have no touch feedback, so focus is shown by switching between the
        // theme's selected and normal colors.
        if (AppHelper.isTelevision()) {
            mHolder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(colorSel);
                } else {
                    v.setBackgroundColor(colorBg);
                }
            });
        }

        // A row that has a link but lacks an image or description is queued once as well.
        // Placeholders are set only for the parts that are missing.
        if ((AppHelper.isBlank(info.imgLink) || AppHelper.isBlank(info.desc)) && !this.loadList.contains(info.name)) {
            if (AppHelper.isBlank(info.imgLink)) {
                mHolder.imgManga.setImageResource(R.drawable.placeholder);
            }
            if (AppHelper.isBlank(info.desc)) {
                mHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            }
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, info, rPos));
            this.loadList.add(info.name);
        }
        // ".." stays until the comment count arrives.
        String comment = "..";
        mHolder.txtComment.setText(comment);
        // Fetch the comment count for this manga in the background
        String name = info.name.replaceAll(" ", "-");
        String url = AppHelper.HTTP_HOME_URL + "MangaSpanish/" + name;
        // The URL stored as the tag identifies which manga this holder shows. The callback writes
        // the count only if the tag still matches, so a holder recycled for another manga, or
        // cleared to null in the loading branch, ignores late results.
        mHolder.txtComment.setTag(url);
        AppHelper.FacebookCommentsLoader commentsLoader = new AppHelper.FacebookCommentsLoader(url,
                numberOfComments -> mHolder.txtComment.post(() -> {
                    if (url.equals(mHolder.txtComment.getTag()))
                        mHolder.txtComment.setText(numberOfComments);
                }));
        AppHelper.lowPriorityExecutor.execute(commentsLoader);
    }

    /**
     * View type 1 inflates a manga row. Type 0 inflates the loading footer, whose holder gets a
     * null context.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manga_es, parent, false);
            return new MangaHolder(context, view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new MangaHolder(null, view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A position at the list size falls in the footer slot that getItemCount adds while
        // isLoading is true.
        return position >= mangaList.size() ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public int getItemCount() {
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    public void setSelectedPos(int position) {
        this.selected_position = position;
    }

    // Loads missing manga details in the background, then refreshes the row
    private class MangaInfoLoader implements Runnable {
        /**
         * The weak reference lets a queued task outlive a discarded adapter without keeping it
         * alive. run returns before refreshing if the adapter is gone.
         */
        private WeakReference<MangaAdap> adapterRef;
        private MangaInfo info;
        /**
         * The position at queue time is stored here, but refreshItem searches for the entry again,
         * because the list may have changed since.
         */
        private int pos;

        public MangaInfoLoader(MangaAdap adapter, MangaInfo info, int pos) {
            this.adapterRef = new WeakReference<MangaAdap>(adapter);
            this.info = info;
            this.pos = pos;
        }

        @Override
        public void run() {
            // The stored copy is preferred, with the list entry as fallback. If the entry has a
            // link, the source is queried when the image or description is still blank. The result
            // is copied into the list entry itself, and its update date is saved in the
            // "MangaSpanishInfo" preferences under "DATE-<name>".
            try {
                MangaInfo mInfo = MangaJsonStore.loadManga(info.name);
                if (mInfo == null) {
                    mInfo = info;
                }
                if (mInfo != null && !mInfo.link.isEmpty()) {
                    if (AppHelper.isBlank(mInfo.imgLink) || AppHelper.isBlank(mInfo.desc)) {
                        MangaSpanishSource.getInstance().updateMangaInfo(info.name, mInfo, mInfo.link);
                    }
                    AppHelper.getInstance().copyMangaFields(info, mInfo);
                    SharedPreferences prefs = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
                    prefs.edit().putString("DATE-" + info.name, info.updateDate).apply();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The refresh is posted even when loading failed, so the row leaves its placeholder
            // state.
            if (adapterRef == null) return;
            MangaAdap adapter = adapterRef.get();
            if (adapter == null) return;
            // Adapter notifications must run on the main thread, so the refresh is posted through
            // the current activity.
            AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                refreshItem(adapter);
            });
        }

        private void refreshItem(MangaAdap adapter) {
            // Refreshes only the row currently holding this manga, if it is still listed.
            int current = adapter.mangaList.indexOf(info);
            if (current >= 0)
                adapter.notifyItemRangeChanged(current, 1);
        }
    }
}
