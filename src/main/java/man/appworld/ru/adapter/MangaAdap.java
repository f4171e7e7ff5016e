/*
 * Binds a list of manga rows into a RecyclerView and adds one trailing loading row while isLoading
 * is true. A row whose link is blank and not yet requested shows placeholders and queues a
 * MangaLoadTask on a background executor. That task fills the MangaInfo in from MangaJsonStore or
 * MangaRussianSource, then redraws the item on the UI thread, so the next bind draws the full row.
 * Full rows get swipe buttons that toggle favorite, follow, read and block state, kept in
 * preference string lists and the JSON store. loadList is shared by binding and the tasks, and
 * editMode turns row taps into checkbox selection collected in editList.
 */
package man.appworld.ru.adapter;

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

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.core.MangaRussianSource;
import app.core.ImageLoaderTask;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.ru.activity.Detail;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<MangaInfo> mangaList;
    private LayoutInflater inflater;
    /**
     * Index drawn with the selected background when editMode is off. It is set by the constructor
     * and setSelectedPos and compared with each bound position.
     */
    private int selected_position;
    /**
     * When true, rows show their checkbox and a tap toggles selection instead of opening Detail;
     * the flag is read at bind time and again inside the tap listener.
     */
    public boolean editMode = false;
    /**
     * Names of the checked rows, added on check and removed on uncheck; bind reads it to restore
     * each checkbox.
     */
    public List<String> editList;

    /**
     * When true, the left swipe edge uses bottom_wrapper, and any tap on the star button removes
     * the row from the list.
     */
    public boolean favoriteMode = false;

    /**
     * Same role as favoriteMode for the follow button: the row leaves the list after any follow
     * toggle.
     */
    public boolean followMode = false;

    /**
     * pos becomes the initially highlighted index. toolTipLayout may be null, in which case
     * showDescription only plays its animation.
     */
    public MangaAdap(Context context, ArrayList<MangaInfo> mangaList, int pos, ToolTipRelativeLayout toolTipLayout) {
        this.context = context;
        this.mangaList = mangaList;
        this.inflater = LayoutInflater.from(context);
        selected_position = pos;
        this.toolTipLayout = toolTipLayout;
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }

    /**
     * Emptying loadList lets every manga be queued for loading again the next time its row binds.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    private ToolTipRelativeLayout toolTipLayout;

    /**
     * Reads the description from the view's tag, which bind sets only when the text is at least
     * 100 characters long. Removing all views first keeps at most one tooltip on screen; any error
     * is printed and swallowed.
     */
    private void showDescription(View v) {
        try {

            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(v);

            if (toolTipLayout == null) return;

            toolTipLayout.removeAllViews();

            String desc = (String) v.getTag();

            ToolTip toolTip = new ToolTip()
                    .withText(desc)
                    .withColor(Color.DKGRAY)
                    .withShadow()

                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);

            toolTipLayout.showToolTipForView(toolTip, v);

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one extra slot at the end of the list for the loading row; the caller sets it.
     */
    public boolean isLoading = true;

    @Override
    public int getItemViewType(int position) {
        // Positions past the data get type 0, the loading layout, and the rest get type 1. For
        // example, with 10 manga and isLoading true, position 10 is type 0.
        return (position >= mangaList.size()) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return mangaList.size() + (isLoading ? 1 : 0);
    }


    /**
     * Every row reports the same id, 0.
     */
    @Override
    public long getItemId(int position) {
        return 0L;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        MangaHolder holder = (MangaHolder)viewHolder;
        if (position >= mangaList.size()) return;

        holder.iPosition = position;
        MangaInfo manga = mangaList.get(position);

        if (manga == null) return;

        // Names may contain the "&amp;" entity, which is shown as "&".
        holder.txtManga.setText(manga.name.replaceAll("&amp;","&"));


        // The full row is bound only when the link is known or the name is already in loadList.
        // Otherwise a placeholder row is drawn and a load is queued.
        if (!AppHelper.isBlank(manga.link) || loadList.contains(manga.name)  ) {
            // link known or details already requested: bind the full row below
        }
        else {
            holder.imgManga.setImageResource(R.drawable.placeholder);

            holder.txtChapters.setText("");
            holder.txtDesc.setText(context.getString(R.string.desc_loading));
            holder.txtViews.setText("");
            // Listeners are cleared because a recycled holder would otherwise keep the previous
            // row's actions, each tied to that row's old position.
            holder.contentLayout.setOnClickListener(null);
            holder.cbxManga.setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnFavorites).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnFollow).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnRead).setOnClickListener(null);
            holder.swipeLayout.findViewById(R.id.btnBlock).setOnClickListener(null);


                // The task's refresh looks up the manga's current row, so a shifted list still
                // redraws the right one.
                MangaLoadTask readTask = new MangaLoadTask(this, manga, position);
                AppHelper.highPriorityExecutor.execute(readTask);

                // Recording the name after queueing sends the next bind of this manga to the
                // full-row path, even if its link is still blank.
                loadList.add(manga.name);


            // Swipe setup, buttons and colours stay unset until the task's refresh binds this
            // position again.
            return;
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        holder.swipeLayout.setClickToClose(true);

        // In the general list the left edge reveals bottom_wrapper_fav; in favorite or follow mode
        // it reveals bottom_wrapper. The right edge always reveals bottom_wrapper_2.
        if (!favoriteMode && !followMode) {
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper_fav));
        }
        else {
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        }
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));

        ImageButton btnStar = holder.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton btnFollow = holder.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);

        ImageButton btnBlock = holder.swipeLayout.findViewById(R.id.btnBlock);

        // Old listeners are removed first so that a recycled holder does not stack one more onOpen
        // animation listener on each bind.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {

                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnFavorites));

                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnFollow));

                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnRead));

                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnBlock));
            }

        });

        // Starts true and flips on the first unread chapter. An empty chapter list leaves it true,
        // so the next check also requires at least one chapter.
        boolean isRead = true;
        for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
            if (!chapter.isRead) {
                isRead = false;
            }
        }

        if (isRead && manga.chapterList.size() > 0) {
            btnRead.setImageResource(R.drawable.manga_read);

            // The tag holds the toggle state: 1 means read and 0 unread. The click listener reads
            // it to decide which way to switch.
            btnRead.setTag(Integer.valueOf(1));

            // Rows whose chapters are all read are dimmed to 60% opacity.
            holder.itemView.setAlpha(0.6F);
        } else {
            btnRead.setImageResource(R.drawable.manga_unread);

            btnRead.setTag(Integer.valueOf(0));

            holder.itemView.setAlpha(1F);
        }

        // Membership is by exact name. The result is also written to manga.isFavorites, which
        // later decides the favorites badge.
        List<String> favorites = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
        if (favorites.contains(manga.name)) {
            btnStar.setImageResource(R.drawable.is_favorites);

            btnStar.setTag(1);

            manga.isFavorites = true;
        } else {
            btnStar.setImageResource(R.drawable.not_favorites);
            btnStar.setTag(0);

            manga.isFavorites = false;
        }

        boolean isFollow = false;
        // isFollow is kept local and later drives the follow badge. The tag again holds the 0/1
        // state for the click listener.
        List<String> follows = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
        if (follows.contains(manga.name)) {
            btnFollow.setImageResource(R.drawable.manga_follow_on);

            btnFollow.setTag(1);

            isFollow = true;
        } else {
            btnFollow.setImageResource(R.drawable.manga_follow_off);

            btnFollow.setTag(0);
        }


        // The checkbox state is rebuilt from editList because the holder may have shown another
        // manga before.
        if (editMode) {
            holder.cbxManga.setVisibility(View.VISIBLE);
            holder.cbxManga.setChecked(editList.contains(manga.name));
        }
        else {
            holder.cbxManga.setVisibility(View.GONE);
        }


        // Replaces the name set earlier and appends the English name in parentheses when one
        // exists.
        String mangaName = manga.name.replaceAll("&amp;","&");
        if (!manga.nameEn.isEmpty()) mangaName += " (" + manga.nameEn + ")";

        holder.txtManga.setText(mangaName);

        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            holder.txtUpdate.setVisibility(View.VISIBLE);
            holder.txtUpdate.setText(manga.updateDate);
        } else {
            holder.txtUpdate.setVisibility(View.INVISIBLE);
        }

        String currentChapterName;
        if (!AppHelper.isBlank(manga.chapter)) {

            // First the manga name is removed from the chapter title. The greedy regex then drops
            // everything before the last occurrence of the chapter word. Results of five
            // characters or fewer get the chapter word prefixed, so "Name 12" becomes "12" and
            // then "<chapter word> 12".
            currentChapterName = manga.chapter.replace(manga.name, "").trim();

            currentChapterName = currentChapterName.replaceAll(".*" + context.getString(R.string.chapter),
                    context.getString(R.string.chapter)).trim();

            if(currentChapterName.length() <= 5) {
                currentChapterName = context.getString(R.string.chapter) + " " + currentChapterName;
            }

        } else {
            // With no chapter title, the row shows the chapter count (for example "<chapters
            // word>: 42"), or the genres when the list is empty.
            if (manga.chapterList.size() > 0) {
                currentChapterName = context.getString(R.string.chapters) + ": " + manga.chapterList.size();
            } else {
                currentChapterName = manga.genres;
            }
        }

        holder.txtChapters.setText(currentChapterName);



        // The raw views text is set first so it stays on screen if the formatting below throws.
        holder.txtViews.setText(manga.views);

        try {

            // All non-digits are stripped and the number is grouped in thousands, so "12345 views"
            // becomes "12,345". If no digits remain, Long.valueOf("") throws
            // NumberFormatException, which is caught.
            String views = manga.views.replaceAll("[^\\d]","");
            DecimalFormat myFormatter = new DecimalFormat("#,###,###");
            String output = myFormatter.format(Long.valueOf(views));

            // Appends a fixed suffix to the formatted count.
            holder.txtViews.setText(output + " \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430");

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // The cover is cached as the manga name plus ".jpg" in the current download path. If no
        // bitmap is found there, ImageLoaderTask fetches the image on the normal executor and
        // fills the image view.
        String imgName = manga.name + ".jpg";


            Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(imgName, AppHelper.currentDownloadPath);

            if (bitmap != null) {
                holder.imgManga.setImageBitmap(bitmap);
            }
            else {

                ImageLoaderTask loadTask = new ImageLoaderTask(holder.imgManga, manga.link, manga.imgLink, imgName, AppHelper.currentDownloadPath);
                AppHelper.normalExecutor.execute(loadTask);

            }




        holder.btnShow.setOnClickListener(v -> {
            showDescription(v);
        });

        holder.txtDesc.setText(manga.desc);

        if (!manga.updateDate.isEmpty()) {
            holder.txtUpdate.setText(manga.updateDate);
            holder.txtUpdate.setVisibility(View.VISIBLE);
        } else {
            holder.txtUpdate.setVisibility(View.INVISIBLE);
        }




        // The expand button is hidden for descriptions under 100 characters. The tag that
        // showDescription reads is set only when the button is visible.
        if (manga.desc.length() < 100) {
            holder.btnShow.setVisibility(View.INVISIBLE);
        } else {
            holder.btnShow.setVisibility(View.VISIBLE);
            holder.btnShow.setTag(manga.desc);
        }


        // The theme attributes resolve to colour ints in TypedValue.data. They are captured by the
        // listeners below.
        Resources.Theme theme = context.getTheme();
        TypedValue backgroundColor = new TypedValue();
        TypedValue selectedColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColor, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, selectedColor, true);

        int themeColor = backgroundColor.data;
        int selColor = selectedColor.data;


        // Outside edit mode the highlight follows selected_position; in edit mode it follows the
        // checkbox state restored above.
        if (!editMode) {
            if (position == selected_position) {
                holder.contentLayout.setBackgroundColor(selColor);
            } else {
                holder.contentLayout.setBackgroundColor(themeColor);
            }
        }
        else {
            // A checkbox click recolours the checkbox's parent row and adds or removes the name in
            // editList to match.
            holder.cbxManga.setOnClickListener(v -> {
                MangaInfo currManga = mangaList.get(position);
                CheckBox cbx = (CheckBox) v;
                if (cbx.isChecked()) {
                    editList.add(currManga.name);
                    ViewGroup row = (ViewGroup)v.getParent();
                    row.setBackgroundColor(selColor);
                }
                else {
                    editList.remove(currManga.name);
                    ViewGroup row = (ViewGroup)v.getParent();
                    row.setBackgroundColor(themeColor);
                }

            });
            if (holder.cbxManga.isChecked()) {
                holder.contentLayout.setBackgroundColor(selColor);
            }
            else {
                holder.contentLayout.setBackgroundColor(themeColor);
            }
        }


        if (manga.isNew) {
            holder.imgNew.setVisibility(View.VISIBLE);
        } else {
            holder.imgNew.setVisibility(View.INVISIBLE);
        }

        if (manga.isFavorites) {
            holder.imgFavorites.setVisibility(View.VISIBLE);
        } else {
            holder.imgFavorites.setVisibility(View.INVISIBLE);
        }

        if (isFollow) {
            holder.imgFollow.setVisibility(View.VISIBLE);
        } else {
            holder.imgFollow.setVisibility(View.INVISIBLE);
        }

        // Toggles the read state of the whole manga. The entry is merged through mergeMangaInfo,
        // and every chapter is set to read or unread. The "new" badge and the 0.6 dim are flipped,
        // then the result is saved to MangaJsonStore.
        btnRead.setOnClickListener(v -> {

            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);

            MangaInfo tempManga = mangaList.get(position);
            tempManga = AppHelper.getInstance().mergeMangaInfo(tempManga);

            ImageButton btnRead1 = (ImageButton) v;
            if (((Integer) btnRead1.getTag()).intValue() == 0) {
                btnRead1.setImageResource(R.drawable.manga_read);

                btnRead1.setTag(Integer.valueOf(1));

                holder.imgNew.setVisibility(View.INVISIBLE);
                tempManga.isNew = false;

                for (MangaInfo.ChapterInfo chapter : tempManga.chapterList) {
                    chapter.isRead = true;
                }

                MangaJsonStore.saveManga(tempManga);

                holder.itemView.setAlpha(0.6F);
            } else {
                btnRead1.setImageResource(R.drawable.manga_unread);

                btnRead1.setTag(Integer.valueOf(0));

                holder.imgNew.setVisibility(View.VISIBLE);
                tempManga.isNew = true;

                for (MangaInfo.ChapterInfo chapter : tempManga.chapterList) {
                    chapter.isRead = false;
                }

                MangaJsonStore.saveManga(tempManga);

                holder.itemView.setAlpha(1F);
            }

        });

        // Prepends the name to the BLOCK preference list and saves the manga to the store if it is
        // not there yet. It then removes the row and refreshes everything, because all later
        // positions shift down by one.
        btnBlock.setOnClickListener(v -> {

            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);

            MangaInfo currManga = mangaList.get(position);

            ArrayList<String> block = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            block.add(0, currManga.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", block);

            if (!MangaJsonStore.hasManga(currManga.name)) {
                MangaJsonStore.saveManga(currManga);
            }


            mangaList.remove(position);

            notifyDataSetChanged();
        });


        // Adding a favorite removes the name before prepending it, which moves it to the front
        // without a duplicate. When no chapters are known, a separate thread loads the details
        // from the source and saves the manga, even if that load throws.
        btnStar.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);

            MangaInfo currManga = mangaList.get(position);

            ImageButton btnStar1 = (ImageButton) v;
            if (((Integer) btnStar1.getTag()).intValue() == 0) {
                ArrayList<String> favoriteList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");

                favoriteList.remove(currManga.name);
                favoriteList.add(0, currManga.name);


                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favoriteList);
                // Both branches set the keep-menu flag after changing the FAVORITES list.
                AppHelper.getInstance().setKeepMenu(context,true);

                btnStar1.setImageResource(R.drawable.is_favorites);

                btnStar1.setTag(Integer.valueOf(1));

                holder.imgFavorites.setVisibility(View.VISIBLE);

                if (!MangaJsonStore.hasManga(currManga.name)) MangaJsonStore.saveManga(currManga);

                if (currManga.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                             MangaRussianSource.getInstance().loadMangaInfo(currManga.name, currManga, currManga.link);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        MangaJsonStore.saveManga(currManga);

                    }).start();
                }


            } else {

                ArrayList<String> favoriteList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");

                favoriteList.remove(currManga.name);

                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favoriteList);
                AppHelper.getInstance().setKeepMenu(context,true);

                btnStar1.setImageResource(R.drawable.not_favorites);

                btnStar1.setTag(Integer.valueOf(0));

                holder.imgFavorites.setVisibility(View.INVISIBLE);
            }


            // In favorite mode the row leaves the list after either toggle. Otherwise only this
            // row is rebound, which re-reads the preference lists.
            if (favoriteMode) {
                mangaList.remove(position);
                notifyDataSetChanged();
            }
            else {
                notifyItemRangeChanged(position, 1);
            }


        });

        // Works like the star button but on the FOLLOW list and follow icons: it adds to the front
        // without a duplicate and fetches chapter details in the background when none are known.
        btnFollow.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);

            MangaInfo currManga = mangaList.get(position);

            ImageButton btnFollow1 = (ImageButton) v;
            if (((Integer) btnFollow1.getTag()).intValue() == 0) {

                ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");

                followList.remove(currManga.name);
                followList.add(0, currManga.name);

                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                AppHelper.getInstance().setKeepMenu(context,true);

                btnFollow1.setImageResource(R.drawable.manga_follow_on);
                btnFollow1.setTag(Integer.valueOf(1));

                holder.imgFollow.setVisibility(View.VISIBLE);

                if (!MangaJsonStore.hasManga(currManga.name)) MangaJsonStore.saveManga(currManga);

                if (currManga.chapterList.size() == 0) {
                    new Thread(() -> {
                        try {
                             MangaRussianSource.getInstance().loadMangaInfo(currManga.name, currManga, currManga.link);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        MangaJsonStore.saveManga(currManga);
                    }).start();
                }

            } else {

                ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                followList.remove(currManga.name);

                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                AppHelper.getInstance().setKeepMenu(context,true);

                btnFollow1.setImageResource(R.drawable.manga_follow_off);

                btnFollow1.setTag(Integer.valueOf(0));

                holder.imgFollow.setVisibility(View.INVISIBLE);
            }

            // In follow mode the row is removed after either toggle; otherwise only this position
            // is rebound.
            if (followMode) {
                mangaList.remove(position);
                notifyDataSetChanged();
            }
            else {
                notifyItemRangeChanged(position, 1);
            }

        });


        // Outside edit mode a tap records the selection and hands the manga to Detail through the
        // static AppHelper.currentManga before starting that activity. In edit mode it flips the
        // checkbox in code and updates editList and the colour itself. This is needed because
        // setChecked does not fire the checkbox's click listener.
        holder.contentLayout.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake)
                    .duration(200)
                    .playOn(v);


            MangaInfo currManga = mangaList.get(position);

            if (!editMode) {

                setSelectedPos(position);

                holder.contentLayout.setBackgroundColor(selColor);

                AppHelper.currentManga = currManga;

                Intent info = new Intent(context, Detail.class);

                context.startActivity(info);
            }
            else {
                holder.cbxManga.setChecked(!holder.cbxManga.isChecked());

                if (holder.cbxManga.isChecked()) {
                    editList.add(currManga.name);
                    holder.contentLayout.setBackgroundColor(selColor);
                }
                else {
                    editList.remove(currManga.name);
                    holder.contentLayout.setBackgroundColor(themeColor);
                }
            }


            // Any open description tooltip is closed after a row tap.
            if (toolTipLayout != null) toolTipLayout.removeAllViews();

        });

        // On television devices, focus rather than touch moves the highlight, so the focus
        // listener paints the selected and theme colours.
        if (AppHelper.isTelevision()) {
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus) {
                    v.setBackgroundColor(selColor);
                }
                else {
                    v.setBackgroundColor(themeColor);
                }
            });
        }


        // A full row can still lack a cover or description. Such a row is queued once here,
        // guarded by loadList like the placeholder path.
        if (AppHelper.isBlank(manga.imgLink) || AppHelper.isBlank(manga.desc)) {
            if (!loadList.contains(manga.name)) {

                if (AppHelper.isBlank(manga.imgLink)) {
                    holder.imgManga.setImageResource(R.drawable.placeholder);
                }
                if (AppHelper.isBlank(manga.desc)) {
                    holder.txtDesc.setText(context.getString(R.string.desc_loading));
                }


                MangaLoadTask readTask = new MangaLoadTask(this, manga, position);
                AppHelper.highPriorityExecutor.execute(readTask);

                loadList.add(manga.name);
            }
        }

        // The comment page URL is the home URL plus "MangaRussian/" and the name with spaces
        // turned to hyphens, so "One Piece" ends in "One-Piece". The tag lets the posted callback
        // check that the holder still shows this manga before it writes the count.
        holder.txtComment.setText("..");
        String pageComment = AppHelper.HTTP_HOME_URL + "MangaRussian/" + manga.name.replaceAll( " ","-");
        holder.txtComment.setTag(pageComment);
        AppHelper.FacebookCommentsLoader fcl = new AppHelper.FacebookCommentsLoader(pageComment, commentCount -> {
            holder.txtComment.post(() -> {
                if (pageComment.equals(holder.txtComment.getTag())) {
                    holder.txtComment.setText(commentCount);
                }
            });
        });
        AppHelper.lowPriorityExecutor.execute(fcl);


    }

    /**
     * Names already queued for a detail load. It keeps each manga from being queued twice until
     * cleanData empties it.
     */
    public List<String> loadList;

    /**
     * Type 1 inflates the manga row with the adapter's context; any other type gets the loading
     * layout and a holder with a null context.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manga_ru, parent, false);
            return new MangaHolder(context, view);
        }

        View loadView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
        return new MangaHolder(null, loadView);
    }

    /**
     * Only stores the index. The old and new rows change colour when they are next bound, or at
     * once through the tap listener.
     */
    public void setSelectedPos(int pos) {
        selected_position = pos;
    }

    // Fills in a manga's details from the store or the site, then refreshes its row.
    private class MangaLoadTask implements Runnable {
        /**
         * The weak reference lets a queued task run without keeping the adapter alive. position is
         * stored, but refreshItem finds the row again by indexOf.
         */
        private WeakReference<MangaAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        MangaLoadTask(MangaAdap adapter, MangaInfo manga, int position) {
            this.adapterRef = new WeakReference(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // The stored copy is preferred, with the passed manga as fallback. Work continues
                // only when a link exists; the site is asked only if the cover link or description
                // is missing. copyMangaFields then writes the results into the list's own object,
                // and the update date is saved under "DATE-" plus the name.
                MangaInfo savedManga = MangaJsonStore.loadManga(manga.name);
                if (savedManga == null) savedManga = manga;

                if (savedManga != null && !savedManga.link.isEmpty()) {

                    if (AppHelper.isBlank(savedManga.imgLink) || AppHelper.isBlank(savedManga.desc)) {
                         MangaRussianSource.getInstance().loadMangaInfo(this.manga.name, savedManga, savedManga.link);
                    }

                    AppHelper.getInstance().copyMangaFields(manga, savedManga);

                    SharedPreferences sp = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
                    sp.edit().putString("DATE-" +manga.name, manga.updateDate).apply();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }


            // A refresh is requested even after an error, so the row redraws with whatever fields
            // were filled.
            if (adapterRef != null) {
                final MangaAdap adapter = adapterRef.get();
                if (adapter == null) return;

                // Adapter notifications must run on the main thread, so the refresh is posted to
                // the current activity.
                AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> refreshItem(adapter));
            }
        }

        private void refreshItem(MangaAdap adapter) {
            // Finds the object's current index; if the manga has left the list, indexOf returns -1
            // and nothing is redrawn.
            int current = adapter.mangaList.indexOf(manga);
            if (current >= 0) {
                adapter.notifyItemRangeChanged(current, 1);
            }
        }

    }
}
