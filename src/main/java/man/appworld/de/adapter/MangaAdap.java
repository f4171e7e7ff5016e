/*
 * Displays a list of manga as swipeable rows, with a trailing loading row while more data is
 * expected. Each bind reads the FAVORITES, FOLLOW and BLOCK preference lists to draw the swipe
 * buttons. It stores each toggle state in the button's tag as 0 or 1, and the click handlers read
 * that tag to decide whether to add or remove. Entries that lack a link, image link or description
 * are handed to InfoLoader on a high-priority executor. loadList keeps a name from being queued
 * again until cleanData clears it. InfoLoader fills the entry in the background and then asks the
 * adapter to redraw that row on the UI thread.
 */
package man.appworld.de.adapter;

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
import java.util.concurrent.Executor;

import man.appworld.AppHelper;
import man.appworld.de.activity.Detail;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.ImageLoaderTask;
import app.core.MangaDeutschSource;
import app.core.MangaJsonStore;

/**
 * Uses two view types: 1 for a manga row and 0 for the loading row that getItemCount appends while
 * isLoading is true.
 */
public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private LayoutInflater inflater;
    private List<MangaInfo> mangaList;

    /**
     * Row drawn with the selected background when edit mode is off. It is set by the constructor
     * and by setSelectedPos, which a row click calls.
     */
    private int selected_position ;

    /**
     * May be null. In that case the show-description button stays invisible, and showDescription
     * only plays its animation.
     */
    private ToolTipRelativeLayout toolTipLayout;

    /**
     * editMode shows the checkboxes. favoriteMode and followMode pick the bottom_wrapper2 left
     * panel, and make a favorite or follow click drop the row from the list. showChapter puts the
     * chapter text ahead of the category. isLoading adds one extra row for the loading view.
     */
    public boolean editMode = false, favoriteMode = false, followMode = false, showChapter = false, isLoading = true ;
    /**
     * editList holds the names of rows checked in edit mode. loadList holds the names already
     * queued for InfoLoader, so rebinding the same row does not start a second load.
     */
    public List<String> editList, loadList;

    public MangaAdap(Context context, ArrayList<MangaInfo> listData, int pos, ToolTipRelativeLayout toolTipLayout) {
        this.context = context;
        this.mangaList = listData;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = pos;
        this.toolTipLayout = toolTipLayout;
        this.editList = new ArrayList<>();
        this.loadList = new ArrayList<>();
    }

    /**
     * Wobbles the button, then replaces any shown tooltip with one carrying the view's tag, which
     * onBindViewHolder sets to the full description. Any failure is printed and ignored, so a bad
     * tag never crashes the list.
     */
    private void showDescription(View v) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            if(toolTipLayout == null) {
                return;
            }
            toolTipLayout.removeAllViews();
            String subTitle = (String) v.getTag();
            ToolTip tipBuilder = new ToolTip()
                    .withText(subTitle)
                    .withColor(Color.DKGRAY)
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP)
                    ;
            toolTipLayout.showToolTipForView(tipBuilder, v);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, rows still missing details are queued again the next time they are bound.
     */
    public void cleanData(){
        editList.clear();
        loadList.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int pos) {
        // Positions at or past the list size are the loading row, whose holder is returned from
        // before any manga field is touched.
        final MangaHolder mHolder = (MangaHolder) holder;
        if(pos >= mangaList.size()) {
            return;
        }
        mHolder.iPosition = pos ;
        final MangaInfo manga = mangaList.get(pos);
        if(manga == null) {
            return;
        }
        mHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        // An entry with no link that is not yet queued gets placeholder content. All click
        // listeners are cleared so handlers left from a recycled row cannot act on it, then a load
        // is queued and binding stops. Once its name is in loadList, later binds go on to the full
        // binding even if the link is still blank.
        if (AppHelper.isBlank(manga.link) && !loadList.contains(manga.name)) {
            mHolder.imgManga.setImageResource(R.drawable.placeholder);
            mHolder.txtChapters.setText("");
            mHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            mHolder.txtViews.setText("");
            mHolder.txtComment.setTag(null);
            mHolder.contentLayout.setOnClickListener(null);
            mHolder.cbxManga.setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.btn_favorites).setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.btn_follow).setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.btn_read).setOnClickListener(null);
            mHolder.swipeLayout.findViewById(R.id.btn_block).setOnClickListener(null);

            AppHelper.highPriorityExecutor.execute(new InfoLoader(this, manga, pos) );
            loadList.add(manga.name);

            return;
        }

        // Pull-out mode slides the button panels in beside the content. Tapping an open row closes
        // it.
        mHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mHolder.swipeLayout.setClickToClose(true);

        // The favorites and follow screens use a different left panel from the normal list. The
        // right panel is always the same.
        if(favoriteMode || followMode) {
            mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mHolder.itemView.findViewById(R.id.bottom_wrapper2));
        } else {
            mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mHolder.itemView.findViewById(R.id.bottom_wrapper));
        }
        mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mHolder.itemView.findViewById(R.id.bottom_wrapper_right));

        final ImageButton btnFav = mHolder.swipeLayout.findViewById(R.id.btn_favorites);
        final ImageButton btnFollow = mHolder.swipeLayout.findViewById(R.id.btn_follow);
        final ImageButton btnRead = mHolder.swipeLayout.findViewById(R.id.btn_read);
        ImageButton btnBlock = mHolder.swipeLayout.findViewById(R.id.btn_block);

        // Clearing listeners first keeps a recycled holder from stacking one listener per bind.
        mHolder.swipeLayout.removeAllSwipeListener();
        mHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btn_favorites));
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btn_follow));
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btn_read));
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btn_block));
            }
        });

        // The row counts as read only if every chapter is read and at least one chapter exists.
        // For example, 3 chapters with 1 unread give the unread icon and full opacity, and an
        // empty chapter list also counts as unread.
        boolean isRead = true;
        for(MangaInfo.ChapterInfo chapInfo : manga.chapterList) {
            if(!chapInfo.isRead) {
                isRead = false ;
            }
        }
        if(isRead && manga.chapterList.size() > 0) {
            btnRead.setImageResource(R.drawable.manga_read);
            btnRead.setTag(1);
            mHolder.itemView.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.manga_unread);
            btnRead.setTag(0);
            mHolder.itemView.setAlpha(1.0f);
        }
        // Also writes the result into manga.isFavorites, which decides below whether the favorites
        // badge shows.
        if(AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES").contains(manga.name)) {
            btnFav.setImageResource(R.drawable.is_favorites);
            btnFav.setTag(1);
            manga.isFavorites = true;
        } else {
            btnFav.setImageResource(R.drawable.not_favorites);
            btnFav.setTag(0);
            manga.isFavorites = false;
        }
        boolean isFollow = false;
        if(AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW").contains(manga.name)) {
            btnFollow.setImageResource(R.drawable.manga_follow_on);
            btnFollow.setTag(1);
            isFollow = true;
        } else {
            btnFollow.setImageResource(R.drawable.manga_follow_off);
            btnFollow.setTag(0);
        }

        if(editMode) {
            mHolder.cbxManga.setVisibility(View.VISIBLE);
            mHolder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            mHolder.cbxManga.setVisibility(View.GONE);
        }

        mHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        if(manga.updateDate != null && !manga.updateDate.isEmpty()) {
            mHolder.txtUpdate.setVisibility(View.VISIBLE);
            mHolder.txtUpdate.setText(manga.updateDate);
        } else {
            mHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        // Strips the manga name from the chapter text, then drops everything before the last
        // occurrence of the localized chapter word, which is used as a regex. Results of 5
        // characters or fewer, such as "12", are treated as a bare number and prefixed with the
        // chapter word and a space.
        String chapter ;
        if(!AppHelper.isBlank(manga.chapter)) {
            chapter = manga.chapter.replace(manga.name, "").trim();
            chapter = chapter.replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
            if(chapter.length() <= 5) {
                chapter = context.getString(R.string.chapter) + " " + chapter;
            }
        } else {
            // Without chapter text, the label falls back to the chapter count, and then to the
            // genres.
            if(manga.chapterList.size() > 0) {
                chapter = context.getString(R.string.chapters) + ": " + manga.chapterList.size();
            } else {
                chapter = manga.genres;
            }
        }

        // The category replaces the chapter label unless showChapter is set or the category is
        // empty.
        if (showChapter) {
            mHolder.txtChapters.setText(chapter);
        } else {
            if (manga.category.isEmpty()) {
                mHolder.txtChapters.setText(chapter);
            } else {
                mHolder.txtChapters.setText(manga.category);
            }
        }

        mHolder.txtViews.setText(manga.views);
        if(!AppHelper.isBlank(manga.views)) {
            try {
                // Keeps only the digits and groups them. For example, "1234567 reads" becomes
                // "1,234,567 views" in an English locale. If there are no digits, Long.valueOf
                // throws, the error is caught, and the raw views text set above stays.
                String digits = manga.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                mHolder.txtViews.setText(formatter.format(Long.valueOf(digits)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no view count, a non-blank rating is shown as stars instead.
            if(!AppHelper.isBlank(manga.rate)) {
                mHolder.txtViews.setText(AppHelper.formatRatingStars(manga.rate));
            }
        }

        mHolder.txtDesc.setText(manga.desc);
        // The expand button appears only for descriptions of 100 characters or more, and only when
        // a tooltip layout exists to show them in.
        if(toolTipLayout != null && manga.desc.length() >= 100) {
            mHolder.btnShow.setVisibility(View.VISIBLE);
            mHolder.btnShow.setTag(manga.desc);
            mHolder.btnShow.setOnClickListener(v -> showDescription(v));
        } else {
            mHolder.btnShow.setVisibility(View.INVISIBLE);
        }

        // Covers are cached as the manga name plus ".jpg" in the download path. On a miss,
        // ImageLoaderTask loads one in the background.
        String imgName = manga.name + ".jpg";
        Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(imgName, AppHelper.currentDownloadPath);
        if(bitmap != null) {
            mHolder.imgManga.setImageBitmap(bitmap);
        } else {
            Executor executor = AppHelper.normalExecutor;
            executor.execute(new ImageLoaderTask(mHolder.imgManga, manga.link, manga.imgLink, imgName, AppHelper.currentDownloadPath));
        }

        // Resolves the theme's normal and selected backgrounds once per bind. The listeners below
        // capture these colors.
        Resources.Theme theme = context.getTheme();
        TypedValue bgColor = new TypedValue();
        TypedValue selected_item_color = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, selected_item_color, true);
        int backgroundColor = bgColor.data ;
        int selectedBgColor = selected_item_color.data ;
        // Outside edit mode, only the selected position is highlighted. In edit mode, the
        // highlight follows the checkbox state set earlier in this bind.
        if(!editMode) {
            if (pos == selected_position) {
                mHolder.contentLayout.setBackgroundColor(selectedBgColor);
            } else {
                mHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        } else {
            // Checking the box adds the bound item's name to editList and highlights the row, and
            // unchecking removes it.
            mHolder.cbxManga.setOnClickListener(v -> {
                MangaInfo item = mangaList.get(pos);
                boolean isChecked = ((CheckBox) v).isChecked();
                if (isChecked) {
                    editList.add(item.name);
                    ((View) v.getParent()).setBackgroundColor(selectedBgColor);
                } else {
                    editList.remove(item.name);
                    ((View) v.getParent()).setBackgroundColor(backgroundColor);
                }
            });
            if (mHolder.cbxManga.isChecked()) {
                mHolder.contentLayout.setBackgroundColor(selectedBgColor);
            } else {
                mHolder.contentLayout.setBackgroundColor(backgroundColor);
            }
        }

        // The three badges mirror isNew, the favorites flag set above and the FOLLOW list check.
        if(manga.isNew) {
            mHolder.imgNew.setVisibility(View.VISIBLE);
        } else {
            mHolder.imgNew.setVisibility(View.INVISIBLE);
        }

        if(manga.isFavorites) {
            mHolder.imgFavorites.setVisibility(View.VISIBLE);
        } else {
            mHolder.imgFavorites.setVisibility(View.INVISIBLE);
        }

        if(isFollow) {
            mHolder.imgFollow.setVisibility(View.VISIBLE);
        } else {
            mHolder.imgFollow.setVisibility(View.INVISIBLE);
        }

        // Uses the tag to flip the whole manga between read and unread. It merges the item through
        // mergeMangaInfo, marks every chapter and isNew, saves the result to MangaJsonStore, and
        // dims the row to 0.6 alpha when read.
        btnRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo mangaInfo = AppHelper.getInstance().mergeMangaInfo(mangaList.get(pos));
            ImageButton imgBtn = (ImageButton) v;
            if(((int) imgBtn.getTag()) == 0) {
                imgBtn.setImageResource(R.drawable.manga_read);
                imgBtn.setTag(1);
                mHolder.imgNew.setVisibility(View.INVISIBLE);
                mangaInfo.isNew = false;
                for(MangaInfo.ChapterInfo chapInfo : mangaInfo.chapterList) {
                    chapInfo.isRead = true;
                }
                MangaJsonStore.saveManga(mangaInfo);
                mHolder.itemView.setAlpha(0.6f);
            } else {
                imgBtn.setImageResource(R.drawable.manga_unread);
                imgBtn.setTag(0);
                mHolder.imgNew.setVisibility(View.VISIBLE);
                mangaInfo.isNew = true;
                for(MangaInfo.ChapterInfo chapInfo : mangaInfo.chapterList) {
                    chapInfo.isRead = false;
                }
                MangaJsonStore.saveManga(mangaInfo);
                mHolder.itemView.setAlpha(1.0f);
            }
        });

        // Puts the name at the front of the BLOCK list and saves the entry to the store if it is
        // not there yet. It then drops the row and redraws the whole list, since the positions
        // after it shift.
        btnBlock.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo item = mangaList.get(pos);
            ArrayList<String> blockList = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            blockList.add(0, item.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", blockList);
            if(!MangaJsonStore.hasManga(item.name)) {
                MangaJsonStore.saveManga(item);
            }
            mangaList.remove(pos);
            notifyDataSetChanged();
        });

        // With tag 0, the name is removed and then inserted at the front of FAVORITES, so it
        // appears once. The entry is saved if the store lacks it. If it has no chapters yet, a new
        // thread refreshes it from MangaDeutschSource and saves it, even when the refresh throws.
        // With tag 1, the name is only removed from the list.
        btnFav.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo item = mangaList.get(pos);
            ImageButton imgBtn = (ImageButton) v;
            if(((int) imgBtn.getTag()) == 0) {
                ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favList.remove(item.name);
                favList.add(0, item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                AppHelper.getInstance().setKeepMenu(context, true);
                imgBtn.setImageResource(R.drawable.is_favorites);
                imgBtn.setTag(1);
                mHolder.imgFavorites.setVisibility(View.VISIBLE);

                if(!MangaJsonStore.hasManga(item.name)) {
                    MangaJsonStore.saveManga(item);
                }
                if(item.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaDeutschSource.getInstance().refreshMangaInfo(item.name, item, item.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(item);
                    }).start();
                }
            } else {
                ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favList.remove(item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                AppHelper.getInstance().setKeepMenu(context, true);
                imgBtn.setImageResource(R.drawable.not_favorites);
                imgBtn.setTag(0);
                mHolder.imgFavorites.setVisibility(View.INVISIBLE);
            }
            // On the favorites screen, any click here removes the row. Elsewhere, rebinding the
            // row redraws its buttons and badges from the updated preferences.
            if(favoriteMode) {
                mangaList.remove(pos);
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(pos, 1);
            }

        });

        // Works like the favorites handler, but uses the FOLLOW list, the follow badge and
        // followMode.
        btnFollow.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            MangaInfo item = mangaList.get(pos);
            ImageButton imgBtn = (ImageButton) v;
            if (((int) imgBtn.getTag()) == 0) {
                ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                followList.remove(item.name);
                followList.add(0, item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                AppHelper.getInstance().setKeepMenu(context, true);
                imgBtn.setImageResource(R.drawable.manga_follow_on);
                imgBtn.setTag(1);
                mHolder.imgFollow.setVisibility(View.VISIBLE);

                if(!MangaJsonStore.hasManga(item.name)) {
                    MangaJsonStore.saveManga(item);
                }
                if(item.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                            MangaDeutschSource.getInstance().refreshMangaInfo(item.name, item, item.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(item);
                    }).start();
                }
            } else {
                ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                followList.remove(item.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                AppHelper.getInstance().setKeepMenu(context, true);
                imgBtn.setImageResource(R.drawable.manga_follow_off);
                imgBtn.setTag(0);
                mHolder.imgFollow.setVisibility(View.INVISIBLE);
            }
            if(followMode) {
                mangaList.remove(pos);
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(pos, 1);
            }
        });

        // Outside edit mode, the tap marks the row selected, stores the item as
        // AppHelper.currentManga and opens Detail. In edit mode, it flips the checkbox and keeps
        // editList and the background in step. Either way, any open tooltip is closed.
        mHolder.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(v);
            MangaInfo item = mangaList.get(pos);
            if(!editMode) {
                setSelectedPos(pos);
                mHolder.contentLayout.setBackgroundColor(selectedBgColor);
                AppHelper.currentManga = item;
                Intent intent = new Intent(context, Detail.class);
                startActivityChecked(context, intent);
            } else {
                mHolder.cbxManga.setChecked(!mHolder.cbxManga.isChecked());
                if(mHolder.cbxManga.isChecked()) {
                    editList.add(item.name);
                    mHolder.contentLayout.setBackgroundColor(selectedBgColor);
                } else {
                    editList.remove(item.name);
                    mHolder.contentLayout.setBackgroundColor(backgroundColor);
                }
            }
            if(toolTipLayout != null) {
                toolTipLayout.removeAllViews();
            }
        });

        // On television devices, focus rather than touch shows which row is current, so focus
        // changes swap the background.
        if(AppHelper.isTelevision()) {
            mHolder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus) {
                    v.setBackgroundColor(selectedBgColor);
                } else {
                    v.setBackgroundColor(backgroundColor);
                }
            });
        }

        // A second load trigger for entries that have a link but lack an image link or
        // description. Only the missing parts are replaced with placeholders, and the name is
        // recorded so the load is queued once.
        if((AppHelper.isBlank(manga.imgLink) || AppHelper.isBlank(manga.desc)) && !loadList.contains(manga.name)) {
            if(AppHelper.isBlank(manga.imgLink)) {
                mHolder.imgManga.setImageResource(R.drawable.placeholder);
            }
            if(AppHelper.isBlank(manga.desc)) {
                mHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            }
            AppHelper.highPriorityExecutor.execute(new InfoLoader(this, manga, pos) );
            loadList.add(manga.name);
        }

        // Shows ".." until the comment count arrives. The URL is built from the name with spaces
        // turned into hyphens, so "One Piece" ends in "MangaDeutsch/One-Piece".
        mHolder.txtComment.setText("..");
        String url = AppHelper.HTTP_HOME_URL + "MangaDeutsch/" + manga.name.replaceAll(" ", "-");
        mHolder.txtComment.setTag(url);
        // The tag holds the URL of the manga this holder was last bound to. The text is set only
        // if the tag still matches, so a result for an earlier manga does not land on a recycled
        // row.
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(url, content -> {
            mHolder.txtComment.post(() -> {
                if (url.equals(mHolder.txtComment.getTag())) {
                    mHolder.txtComment.setText(content);
                }
            });
        }));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType 1 inflates a manga row. Anything else inflates the loading row, whose holder
        // gets a null context.
        if(viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_manga_de, parent, false);

            return new MangaHolder(context, v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false);

            return new MangaHolder(null, v);
        }
    }

    // Logs the call through SafeDK and starts the activity unless the intent is null.
    public static void startActivityChecked(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // For example, 20 entries with isLoading set give 21 rows, and position 20 is the loading
        // row.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last entry is the loading row.
        if(position >= mangaList.size()) {
            return 0;
        }
        return 1;
    }

    /**
     * Only stores the position. Backgrounds change when rows are bound again or when the clicked
     * row repaints itself.
     */
    public void setSelectedPos(int pos) {
        selected_position = pos;
    }

    // Fills in missing manga details in the background, then refreshes the row.
    private class InfoLoader implements Runnable {

        /**
         * The entry object shown in the list. It is updated in place, so the adapter's list sees
         * the new fields.
         */
        private MangaInfo manga;
        /**
         * Held weakly so that queued work does not keep a discarded adapter from being collected.
         */
        private WeakReference<MangaAdap> adapterRef;
        private int position;

        public InfoLoader(MangaAdap adapter, MangaInfo manga, int pos) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = pos;
        }

        @Override
        public void run() {
            try {
                // Prefers the copy saved in MangaJsonStore and falls back to the in-memory entry.
                // The source is contacted only when the image link or description is still blank.
                // The bound entry and the loaded copy are then passed to copyMangaFields, and the
                // update date is stored under "DATE-" plus the name. Entries with an empty link
                // are left as they are.
                MangaInfo mangaJson = MangaJsonStore.loadManga(manga.name);
                if(mangaJson == null) {
                    mangaJson = manga;
                }
                if(mangaJson != null && !mangaJson.link.isEmpty()) {
                    if(AppHelper.isBlank(mangaJson.imgLink) || AppHelper.isBlank(mangaJson.desc)) {
                        MangaDeutschSource.getInstance().refreshMangaInfo(manga.name, mangaJson, mangaJson.link);
                    }
                    AppHelper.getInstance().copyMangaFields(manga, mangaJson);

                    SharedPreferences preferences = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("DATE-" + manga.name, manga.updateDate);
                    editor.apply();

                }
            } catch(Throwable e) {
                e.printStackTrace();
            }

            // The row is refreshed even if loading failed, because the catch above only prints the
            // error.
            if(adapterRef != null) {
                MangaAdap adapter = adapterRef.get();
                if(adapter != null) {
                    // Notifications must run on the UI thread. The row is looked up again, since
                    // rows above may have been removed since the load was queued.
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(adapter));
                }
            }
        }

        /**
         * indexOf returns -1 when the entry has left the list, for example after being blocked,
         * and then nothing is notified.
         */
        private void refreshItem(MangaAdap adapter) {
            int current = adapter.mangaList.indexOf(manga);
            if (current >= 0) {
                adapter.notifyItemRangeChanged(current, 1);
            }
        }

    }

}
