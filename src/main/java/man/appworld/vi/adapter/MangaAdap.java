/*
 * Binds a list of MangaInfo entries to swipeable RecyclerView rows, with one extra loading row at
 * the end while isLoading is true. onBindViewHolder fills each row from its entry and from the
 * string lists stored under FAVORITES and FOLLOW. It wires buttons that edit those lists, the
 * BLOCK list and the saved read state. Entries missing a link, image link or description are
 * handed to the private MangaLoader on a background executor, with loadList keeping any name from
 * being queued twice; the loader then asks the adapter on the UI thread to rebind the row. In edit
 * mode, row taps and checkboxes collect names in editList instead of opening Detail.
 */
package man.appworld.vi.adapter;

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
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.vi.activity.Detail;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaVietSource;
import app.core.VietImageLoadTask;
import app.core.MangaJsonStore;

/**
 * View type 1 is a manga row and type 0 the trailing loading row; every listener in a manga row is
 * rewired on each bind because holders are recycled.
 */
public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adds one item past the end of mangaList, which getItemViewType reports as type 0; the
     * adapter does not notify anything by itself when this flag changes.
     */
    public  boolean isLoading = true;
    /**
     * editMode shows checkboxes and turns row taps into selection toggles; favoriteMode and
     * followMode choose the left swipe wrapper and make unfavoriting or unfollowing drop the row
     * from the list.
     */
    public boolean editMode = false, favoriteMode = false, followMode = false;
    /**
     * Names of entries already handed to MangaLoader; a name here blocks both queuing paths in
     * onBindViewHolder, and only cleanData empties it.
     */
    public List<String> loadList;
    /**
     * Names of the rows checked in edit mode, added on check and removed on uncheck; each bind
     * restores the checkbox from this list.
     */
    public List<String> editList;

    /**
     * The caller's ArrayList is stored as is, so the hide, favorites and follow handlers remove
     * entries from that same list.
     */
    private List<MangaInfo> mangaList;
    private LayoutInflater inflater;
    /**
     * Index drawn with the selected background color when edit mode is off; set by the constructor
     * and by tapping a row.
     */
    private int selected_position;
    /**
     * May be null; then the description button stays hidden and showDescription only plays its
     * animation.
     */
    private ToolTipRelativeLayout toolTipLayout;
    private Context context;

    /**
     * spos is the position first drawn as selected; both name lists start empty.
     */
    public MangaAdap(Context ctx, ArrayList<MangaInfo> dataa, int spos, ToolTipRelativeLayout toolTipLayout) {
        this.context = ctx;
        this.mangaList = dataa;
        inflater = LayoutInflater.from(ctx);
        selected_position = spos;

        this.toolTipLayout = toolTipLayout;

        editList = new ArrayList<String>();
        loadList = new ArrayList<String>();
    }

    /**
     * Shows the full description kept in the view's tag as a dark-gray tooltip. Existing tooltips
     * are removed first so only one is visible, and any error is printed and swallowed.
     */
    private void showDescription(View v) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            if (this.toolTipLayout == null) {
                return;
            }
            this.toolTipLayout.removeAllViews();
            String desc = (String) v.getTag();
            final ToolTip toolTip = new ToolTip()
                    .withText(desc)
                    .withColor(Color.DKGRAY)
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);
            this.toolTipLayout.showToolTipForView(toolTip, v);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, every entry with missing data is queued again on its next bind, and no row is
     * restored as checked.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        MangaHolder mangaHolder = (MangaHolder)holder;
        // Positions at or past the list size belong to the loading row, which has nothing to fill.
        if (position >= mangaList.size()) return;
        mangaHolder.iPosition = position;
        MangaInfo manga = mangaList.get(position);
        if (manga == null) return;

        // Only the displayed text is unescaped; the raw name stays the key for the stored lists,
        // the JSON store and the cover file name.
        mangaHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        // A manga with no link gets a placeholder image and text and a background load, and
        // nothing else is bound; the recycled row's click listeners are dropped. Once its name is in loadList, later binds take the full path even
        // if the link is still blank.
        if (AppHelper.isBlank(manga.link) && !loadList.contains(manga.name)) {
            mangaHolder.imgManga.setImageResource(R.drawable.placeholder);
            mangaHolder.txtChapters.setText("");
            mangaHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            mangaHolder.txtViews.setText("");
            mangaHolder.txtComment.setTag(null);
            mangaHolder.contentLayout.setOnClickListener(null);
            mangaHolder.cbxManga.setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnFavorites).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnFollow).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnRead).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnBlock).setOnClickListener(null);
            AppHelper.highPriorityExecutor.execute(new MangaLoader(this, manga, position));
            loadList.add(manga.name);
            return;
        }

        // PullOut reveals the button wrappers beside the content, and a tap on an open row closes
        // it.
        mangaHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mangaHolder.swipeLayout.setClickToClose(true);
        if (favoriteMode || followMode) {
            // Favorites and follow screens reveal bottom_wrapper from the left, other screens
            // bottom_wrapper_fav; the right edge always reveals bottom_wrapper_2.
            mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.bottom_wrapper));
        } else {
            mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.bottom_wrapper_fav));
        }

        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mangaHolder.itemView.findViewById(R.id.bottom_wrapper_2));

        // Each button's tag holds 0 or 1 as its current toggle state, set below and read by the
        // click handlers to decide which way to flip.
        final ImageButton btnFavorites = (ImageButton)mangaHolder.swipeLayout.findViewById(R.id.btnFavorites);
        final ImageButton btnFollow = (ImageButton)mangaHolder.swipeLayout.findViewById(R.id.btnFollow);
        final ImageButton btnRead = (ImageButton)mangaHolder.swipeLayout.findViewById(R.id.btnRead);
        final ImageButton btnHide = (ImageButton)mangaHolder.swipeLayout.findViewById(R.id.btnBlock);

        // Without clearing, each rebind of a recycled holder would add another listener and the
        // open animation would play several times.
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

        //set button read
        boolean isAllRead = true;
        // Starts true and any unread chapter clears it, so an empty chapter list also leaves it
        // true.
        for (MangaInfo.ChapterInfo item:manga.chapterList) {
            if (!item.isRead) {
                isAllRead = false;
            }
        }

        // The size check makes a manga with no chapters count as unread; a fully read one gets tag
        // 1 and is dimmed to 60% opacity.
        if (isAllRead && manga.chapterList.size() > 0) {
            btnRead.setImageResource(R.drawable.manga_read);
            btnRead.setTag(Integer.valueOf(1));
            mangaHolder.itemView.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.manga_unread);
            btnRead.setTag(Integer.valueOf(0));
            mangaHolder.itemView.setAlpha(1f);
        }

        //set button favorites
        boolean isFollow = false;
        // Favorite state is read from the stored list on every bind and copied into
        // manga.isFavorites, which drives the favorites mark below; follow state is only kept in
        // the local isFollow.
        if (AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES").contains(manga.name)) {
            btnFavorites.setImageResource(R.drawable.is_favorites);
            btnFavorites.setTag(Integer.valueOf(1));
            manga.isFavorites = true;
        } else {
            btnFavorites.setImageResource(R.drawable.not_favorites);
            btnFavorites.setTag(Integer.valueOf(0));
            manga.isFavorites = false;
        }

        //set button follow
        if (AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW").contains(manga.name)) {
            btnFollow.setImageResource(R.drawable.manga_follow_on);
            btnFollow.setTag(Integer.valueOf(1));
            isFollow = true;
        } else {
            btnFollow.setImageResource(R.drawable.manga_follow_off);
            btnFollow.setTag(Integer.valueOf(0));
        }

        //checkbox
        if (this.editMode) {
            // Checked state comes from editList, so a recycled row never shows another manga's
            // check.
            mangaHolder.cbxManga.setVisibility(View.VISIBLE);
            mangaHolder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            mangaHolder.cbxManga.setVisibility(View.GONE);
        }

        mangaHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        //update
        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            // Everything from the first space on is cut, so a value like "day time" shows as
            // "day".
            mangaHolder.txtUpdate.setVisibility(View.VISIBLE);
            mangaHolder.txtUpdate.setText(manga.updateDate.replaceAll(" .*", ""));
        } else {
            mangaHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        String chapName;
        // With W as the localized chapter word, "Foo W 12" loses the name to "W 12", then the
        // regex drops anything before W. A bare "12" is five characters or fewer, so it becomes "W
        // 12".
        if (!AppHelper.isBlank(manga.chapter)) {
            chapName = manga.chapter.replace(manga.name, "").trim();
            chapName = chapName.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
            if (chapName.length() <= 5) chapName = context.getString(R.string.chapter) + " " + chapName;
        } else  {
            // With no chapter text, the chapter count is shown, or the genres when there are no
            // chapters.
            if (manga.chapterList.size() > 0) chapName = context.getString(R.string.chapters) + ": " + manga.chapterList.size();
            else chapName = manga.genres;
        }

        mangaHolder.txtChapters.setText(chapName);
        // The raw views text stays if the formatting below fails.
        mangaHolder.txtViews.setText(manga.views);

        if (!AppHelper.isBlank(manga.views)) {
            try {
                // Non-digits are stripped and the rest grouped: "1.234.567 luot" becomes
                // "1234567", then "1,234,567 views" with the default locale's separator. A value
                // with no digits throws on Long.valueOf(""), which is caught.
                String tmp = manga.views.replaceAll("[^\\d]", "");
                DecimalFormat df = new DecimalFormat("#,###,###");
                mangaHolder.txtViews.setText(df.format(Long.valueOf(tmp)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppHelper.isBlank(manga.rate)) {
            // Ratings are shown only when there is no views text.
            mangaHolder.txtViews.setText(AppHelper.formatRatingStars(manga.rate));
        }

        //set desc
        mangaHolder.txtDesc.setText(manga.desc);
        // The tag carries the full text for showDescription; shorter descriptions get no button.
        if (this.toolTipLayout != null && manga.desc.length() >= 100) {
            mangaHolder.btnShow.setVisibility(View.VISIBLE);
            mangaHolder.btnShow.setTag(manga.desc);
            mangaHolder.btnShow.setOnClickListener(v -> showDescription(v));
        } else {
            mangaHolder.btnShow.setVisibility(View.INVISIBLE);
        }

        //set image
        String imgName = manga.name + ".jpg";

        // The cached cover file is the manga name plus ".jpg" in the current download path; on a
        // miss, the ImageView and both links go to VietImageLoadTask on the normal executor.
        Bitmap bmp = AppHelper.getInstance().loadScaledBitmap(imgName, AppHelper.currentDownloadPath);
        if (bmp != null) {
            mangaHolder.imgManga.setImageBitmap(bmp);
        } else {
            AppHelper.normalExecutor.execute(new VietImageLoadTask(mangaHolder.imgManga, manga.link, manga.imgLink, imgName, AppHelper.currentDownloadPath));
        }

        // Both colors are resolved from the theme on every bind and captured as finals by the
        // click and focus lambdas below.
        Resources.Theme theme2 = context.getTheme();
        final TypedValue backgroundColor = new TypedValue();
        final TypedValue selectedColor = new TypedValue();
        theme2.resolveAttribute(R.attr.backgroundColor, backgroundColor, true);
        theme2.resolveAttribute(R.attr.backgroundColorSelected, selectedColor, true);
        final int bcolor = backgroundColor.data;
        final int sColor = selectedColor.data;

        if (!editMode) {
            //view colors
            if (position == selected_position) {
                mangaHolder.contentLayout.setBackgroundColor(sColor);
            } else {
                mangaHolder.contentLayout.setBackgroundColor(bcolor);
            }
        } else {
            //view colors
            mangaHolder.cbxManga.setOnClickListener((v) -> {
                // Looks up the entry by the bound index and colors the checkbox's parent rather
                // than contentLayout.
                MangaInfo mg = mangaList.get(position);
                boolean checked = ((CheckBox)v).isChecked();
                if (checked) {
                    this.editList.add(mg.name);
                    ((View)v.getParent()).setBackgroundColor(sColor);
                } else {
                    this.editList.remove(mg.name);
                    ((View)v.getParent()).setBackgroundColor(bcolor);
                }
            });
            // The row color follows the checkbox state just restored from editList.
            if (mangaHolder.cbxManga.isChecked())
                mangaHolder.contentLayout.setBackgroundColor(sColor);
            else mangaHolder.contentLayout.setBackgroundColor(bcolor);
        }

        //view new mark
        if (manga.isNew) {
            mangaHolder.imgNew.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.imgNew.setVisibility(View.INVISIBLE);
        }

        //view favorites mark
        if (manga.isFavorites) {
            mangaHolder.imgFavorites.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.imgFavorites.setVisibility(View.INVISIBLE);
        }

        //view follow mark
        if (isFollow) {
            mangaHolder.imgFollow.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.imgFollow.setVisibility(View.INVISIBLE);
        }

        // Works on the record returned by mergeMangaInfo for the bound entry. It flips every
        // chapter's read flag and isNew together, saves the record, and updates icon, tag, new
        // mark and opacity to match.
        btnRead.setOnClickListener((v) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo mg = AppHelper.getInstance().mergeMangaInfo(mangaList.get(position));

            // The tag is compared by reference, which matches because Integer.valueOf returns
            // cached instances for small values such as 0 and 1.
            if ((Integer)btnRead.getTag() == Integer.valueOf(0)) {
                btnRead.setImageResource(R.drawable.manga_read);
                btnRead.setTag(Integer.valueOf(1));
                mangaHolder.imgNew.setVisibility(View.INVISIBLE);
                mg.isNew = false;
                for (MangaInfo.ChapterInfo item:mg.chapterList) {
                    item.isRead = true;
                }
                MangaJsonStore.saveManga(mg);
                mangaHolder.itemView.setAlpha(0.6f);
            } else {
                btnRead.setImageResource(R.drawable.manga_unread);
                btnRead.setTag(Integer.valueOf(0));
                mangaHolder.imgNew.setVisibility(View.VISIBLE);
                mg.isNew = true;
                for (MangaInfo.ChapterInfo item:mg.chapterList) {
                    item.isRead = false;
                }
                MangaJsonStore.saveManga(mg);
                mangaHolder.itemView.setAlpha(1f);
            }
        });

        // Puts the name at the front of the BLOCK list and saves the entry to the store if it is
        // not already there, so it can still be looked up once it leaves the list.
        btnHide.setOnClickListener((v) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo mg = mangaList.get(position);
            ArrayList<String> listManga = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            listManga.add(0, mg.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", listManga);
            if (!MangaJsonStore.hasManga(mg.name))
                MangaJsonStore.saveManga(mg);

            mangaList.remove(position);
            // A full refresh is used because every later row shifts down by one and must rebind so
            // its listeners capture the new index.
            notifyDataSetChanged();
        });

        // Adding to favorites removes the name before inserting it at index 0, so it appears once
        // and at the front. An entry with no chapters is fetched on a new thread and saved
        // afterwards even if the fetch threw.
        btnFavorites.setOnClickListener((v) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo mg = mangaList.get(position);
            ArrayList<String> listManga;
            if ((Integer)btnFavorites.getTag() == Integer.valueOf(0)) {
                listManga = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                listManga.remove(mg.name);
                listManga.add(0, mg.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", listManga);

                AppHelper.getInstance().setKeepMenu(context, true);

                btnFavorites.setImageResource(R.drawable.is_favorites);
                btnFavorites.setTag(Integer.valueOf(1));
                mangaHolder.imgFavorites.setVisibility(View.VISIBLE);

                if (!MangaJsonStore.hasManga(mg.name))
                    MangaJsonStore.saveManga(mg);

                if (mg.chapterList.size() == 0) {
                    Thread th = new Thread(() -> {
                        try {
                            MangaVietSource.getInstance().fetchMangaInfo(mg.name, mg, mg.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(mg);
                    });
                    th.start();
                }
            } else {
                // Removing only drops the name from the list; the saved record stays in the store.
                listManga = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                listManga.remove(mg.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", listManga);

                AppHelper.getInstance().setKeepMenu(context, true);

                btnFavorites.setImageResource(R.drawable.not_favorites);
                btnFavorites.setTag(Integer.valueOf(0));
                mangaHolder.imgFavorites.setVisibility(View.INVISIBLE);
            }

            //reload
            if (this.favoriteMode) {
                // On the favorites screen an unfavorited row leaves the list and everything
                // rebinds; elsewhere only this row rebinds.
                mangaList.remove(position);
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(position, 1);
            }

        });

        // Mirrors the favorites handler using the FOLLOW list, the follow mark and followMode.
        btnFollow.setOnClickListener((v) -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo mg = mangaList.get(position);
            ArrayList<String> listManga;
            if ((Integer)btnFollow.getTag() == Integer.valueOf(0)) {
                listManga = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                listManga.remove(mg.name);
                listManga.add(0, mg.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", listManga);

                AppHelper.getInstance().setKeepMenu(context, true);

                btnFollow.setImageResource(R.drawable.manga_follow_on);
                btnFollow.setTag(Integer.valueOf(1));
                mangaHolder.imgFollow.setVisibility(View.VISIBLE);

                if (!MangaJsonStore.hasManga(mg.name)) {
                    MangaJsonStore.saveManga(mg);
                }

                if (mg.chapterList.size() == 0) {
                    Thread th = new Thread(() -> {
                        try {
                            MangaVietSource.getInstance().fetchMangaInfo(mg.name, mg, mg.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(mg);
                    });
                    th.start();
                }
            } else {
                listManga = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                listManga.remove(mg.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", listManga);

                AppHelper.getInstance().setKeepMenu(context, true);

                btnFollow.setImageResource(R.drawable.manga_follow_off);
                btnFollow.setTag(Integer.valueOf(0));
                mangaHolder.imgFollow.setVisibility(View.INVISIBLE);
            }

            //reload
            if (this.followMode) {
                // On the follow screen the row leaves the list and everything rebinds; elsewhere
                // only this row rebinds.
                mangaList.remove(position);
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(position, 1);
            }
        });

        // Outside edit mode a tap marks the row selected, publishes the entry through
        // AppHelper.currentManga and opens Detail. In edit mode it toggles the checkbox and
        // editList instead. Open tooltips are cleared either way.
        mangaHolder.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(v);
            MangaInfo mg = mangaList.get(position);

            if (!editMode) {

                setSelectedPos(position);
                mangaHolder.contentLayout.setBackgroundColor(sColor);
                AppHelper.currentManga = mg;
                Intent intent = new Intent(context, Detail.class);
                context.startActivity(intent);

            } else {
                mangaHolder.cbxManga.setChecked(!mangaHolder.cbxManga.isChecked());
                if (mangaHolder.cbxManga.isChecked()) {
                    this.editList.add(mg.name);
                    mangaHolder.contentLayout.setBackgroundColor(sColor);
                } else {
                    this.editList.remove(mg.name);
                    mangaHolder.contentLayout.setBackgroundColor(bcolor);
                }
            }

            if (this.toolTipLayout != null) {
                this.toolTipLayout.removeAllViews();
            }
        });

        // On television, focus replaces touch selection, so the row is colored while it has focus.
        if (AppHelper.isTelevision()) {
            mangaHolder.contentLayout.setOnFocusChangeListener((v, b) -> {
                if (b) {
                    v.setBackgroundColor(sColor);
                } else {
                    v.setBackgroundColor(bcolor);
                }
            });
        }

        // Covers entries that have a link but lack an image link or description: only the missing
        // parts get placeholders, the full bind above stays, and loadList keeps the load from
        // being queued again.
        if ((AppHelper.isBlank(manga.imgLink) || AppHelper.isBlank(manga.desc)) && !loadList.contains(manga.name)) {
            if (AppHelper.isBlank(manga.imgLink)) mangaHolder.imgManga.setImageResource(R.drawable.placeholder);
            if (AppHelper.isBlank(manga.desc)) mangaHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            AppHelper.highPriorityExecutor.execute(new MangaLoader(this, manga, position));
            loadList.add(manga.name);
        }

        // The tag holds this row's comments link, so a result that arrives after the holder was
        // rebound for another manga, or given a null tag on the placeholder path, is dropped. For
        // example, "One Piece" gives a link ending in "MangaViet/One-Piece".
        mangaHolder.txtComment.setText("..");
        String link = AppHelper.HTTP_HOME_URL + "MangaViet/" + manga.name.replaceAll(" ", "-");
        mangaHolder.txtComment.setTag(link);
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(link, (comments) -> {
            mangaHolder.txtComment.post( () -> {
                if (link.equals(mangaHolder.txtComment.getTag()))
                    mangaHolder.txtComment.setText(comments);
            });
        }));
    }

    /**
     * Only stores the index; callers must rebind rows for the highlight to move.
     */
    public void setSelectedPos(int position) {
        this.selected_position = position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder viewHolder = null;
        if (i == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_manga_vi, viewGroup, false);
            viewHolder = new MangaHolder(context, view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_loading, viewGroup, false);
            viewHolder = new MangaHolder(null, view);
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // For example, 20 entries with isLoading true give 21 items, and position 20 is the
        // loading row.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Matches getItemCount: only the extra position past the list is the loading row.
        if (position >= mangaList.size()) return 0;
        return 1;
    }

    /**
     * Holds the adapter weakly, so a pending load does not keep it from being garbage-collected;
     * if it is gone, no refresh is posted.
     */
    private class MangaLoader implements Runnable {
        private WeakReference<MangaAdap> adapRef;
        private MangaInfo manga;
        private int position;

        public MangaLoader(MangaAdap adap, MangaInfo manga, int position) {
            this.adapRef = new WeakReference<>(adap);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // A saved record from the store is used first, falling back to the listed entry.
                MangaInfo mg = MangaJsonStore.loadManga(manga.name);
                if (mg == null) mg = this.manga;

                // Entries with an empty link are not fetched, and nothing is copied or saved for
                // them.
                if (mg != null && !mg.link.isEmpty()) {
                    // The fetch runs only when the image link or the description is still missing.
                    if ((AppHelper.isBlank(mg.imgLink) || AppHelper.isBlank(mg.desc))) {
                        MangaVietSource.getInstance().fetchMangaInfo(manga.name, mg, mg.link);
                    }
                    // copyMangaFields gets the listed entry first and the loaded record second;
                    // the later rebind reads the listed entry.
                    AppHelper.getInstance().copyMangaFields(this.manga, mg);
                    // The update date is saved under "DATE-" plus the name in the MangaVietInfo
                    // preferences of the current activity.
                    SharedPreferences sh = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                    sh.edit().putString("DATE-" + this.manga.name, this.manga.updateDate).apply();
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The refresh runs even after a failed fetch, so the placeholder row rebinds. It
            // targets the row currently holding this manga, if it is still listed.
            if (this.adapRef != null) {
                MangaAdap ada = adapRef.get();
                if (ada != null)
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(ada));
            }
        }

        private void refreshItem(MangaAdap ada) {
            // The position field is not used; looking the entry up again keeps the refresh right
            // after rows were removed or reordered.
            int pos = ada.mangaList.indexOf(manga);
            if (pos >= 0)
                ada.notifyItemRangeChanged(pos, 1);
        }
    }
}
