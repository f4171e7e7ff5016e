/*
 * Binds a list of manga entries to RecyclerView rows, plus one trailing loading row while
 * isLoading is set. Rows that still lack a link, image or description queue a background
 * DetailLoader; it fills the shared MangaInfo object and then asks the adapter to rebind that row.
 * A fully bound row shows read, favorite and follow state from saved preferences and the JSON
 * store. Its swipe buttons write those choices back and remove or refresh rows. Row clicks either
 * open the detail screen or, in edit mode, toggle the row's name in editList.
 */
package man.appworld.tr.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import app.core.TurkishImageLoadTask;
import app.core.MangaSource;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.tr.activity.Detail;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * In edit mode, rows show a checkbox and clicks select rows instead of opening the detail
     * screen.
     */
    public boolean editMode = false;
    /**
     * In favorite mode, unliking a row removes it from the list, and swiping from the left shows
     * the smaller layout_left_mini panel.
     */
    public boolean favoriteMode = false;
    /**
     * In follow mode, unfollowing a row removes it, and the left swipe panel is also the mini one.
     */
    public boolean followMode = false;
    /**
     * While true, getItemCount reports one extra position past the data, which is bound as the
     * loading row.
     */
    public boolean isLoading = true;

    /**
     * Holds the names of the checked rows. It is keyed by name, so two entries with the same name
     * share one check state.
     */
    public List<String> editList;  // Düzenleme listesi
    /**
     * Holds the names that already have a DetailLoader queued. Both queueing sites check it first,
     * so each name is queued at most once until cleanData clears it.
     */
    public List<String> loadList;  // Yükleme listesi

    private LayoutInflater inflater;
    private List<MangaInfo> mangaList;
    private Context context;
    /**
     * The index of the row drawn in the highlight color when not in edit mode. It is not shifted
     * when rows are removed.
     */
    private int selected_position;

    private ToolTipRelativeLayout toolTipLayout;

    public MangaAdap(Context context, ArrayList<MangaInfo> myList, int selected_position, ToolTipRelativeLayout toolTipLayout) {
        this.context = context;
        mangaList = myList;

        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
        this.toolTipLayout = toolTipLayout;

        editList = new ArrayList<>(); // Düzenleme listesini başlat
        loadList = new ArrayList<>(); // Yükleme listesini başlat
    }


    /**
     * Plays a wave animation on the button, then shows a tooltip whose text is the description
     * stored in the button's tag by onBindViewHolder. Any old tooltip is removed first, so only
     * one shows at a time.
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


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 is a data row and any other value is the loading row, matching
        // getItemViewType.
        if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_manga, parent, false);
            return new MangaHolder(context, v);
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.layout_loading_item, parent, false);
        // The loading row gets a holder without a context, since nothing data-related is bound
        // into it.
        return new MangaHolder(null, v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Both view types are built as MangaHolder, so this cast holds for the loading row too.
        final MangaHolder mangaHolder = (MangaHolder) holder;

        // Eğer pozisyon, manga listesinin boyutundan büyükse çık
        if (position >= mangaList.size()) {
            return; // ilerleme çubuğu işlenecek
        }

        mangaHolder.iPosition = position;
        final MangaInfo mangaInfo = mangaList.get(position);

        // A null entry leaves the recycled holder showing whatever it was last bound with.
        if (mangaInfo == null) return;

        // The "&amp;" entity left in scraped names is turned back into "&" for display.
        mangaHolder.txtManga.setText(mangaInfo.name.replaceAll("&amp;", "&"));

        // A row with no link yet shows placeholders, drops the recycled row's click listeners,
        // queues one DetailLoader and returns before any swipe or button wiring. The loader's rebind comes back here, and because the name is
        // then in loadList, the row falls through to the full bind even if the link is still
        // blank.
        if (AppHelper.isBlank(mangaInfo.link) && !loadList.contains(mangaInfo.name)) {
            mangaHolder.imgManga.setImageResource(R.drawable.ic_no_image);
            mangaHolder.txtGenres.setText("");
            mangaHolder.txtDesc.setText(context.getString(R.string.loading));
            mangaHolder.txtViews.setText("");
            mangaHolder.txtComment.setTag(null);
            mangaHolder.contentLayout.setOnClickListener(null);
            mangaHolder.cbxManga.setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnLike).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnFollow).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnNew).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnBlock).setOnClickListener(null);

            AppHelper.highPriorityExecutor.execute(new DetailLoader(this, mangaInfo, position));
            loadList.add(mangaInfo.name);
            return;
        } else {
            // Everything from here on is bound on every pass, so a recycled holder has no leftover
            // state from its previous row.
            mangaHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            mangaHolder.swipeLayout.setClickToClose(true);
            if (favoriteMode || followMode) {
                // The left panel depends on the mode, and the right edge always gets layout_right.
                mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.layout_left_mini));
            } else {
                mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.layout_left));
            }
            mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mangaHolder.itemView.findViewById(R.id.layout_right));

            ImageButton btnLike = mangaHolder.swipeLayout.findViewById(R.id.btnLike);
            ImageButton btnFollow = mangaHolder.swipeLayout.findViewById(R.id.btnFollow);
            ImageButton btnNew = mangaHolder.swipeLayout.findViewById(R.id.btnNew);
            ImageButton btnBlock = mangaHolder.swipeLayout.findViewById(R.id.btnBlock);

            // Old listeners are cleared first because holders are reused, so each bind would
            // otherwise stack another listener.
            mangaHolder.swipeLayout.removeAllSwipeListener();
            mangaHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnLike));
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnNew));
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
                }
            });

            // The value starts true and turns false on the first unread chapter. An empty list
            // leaves it true, which is why the check below also needs size > 0. With no chapters,
            // the row shows as unread at full opacity.
            boolean isChapterRead = true;
            for (MangaInfo.ChapterInfo info : mangaInfo.chapterList) {
                if (!info.isRead) isChapterRead = false;
            }
            if (isChapterRead && mangaInfo.chapterList.size() > 0) {
                btnNew.setImageResource(R.drawable.ic_read);
                // The tag stores the current state (1 is read, 0 is unread); the btnNew click
                // handler reads it to decide which way to toggle.
                btnNew.setTag(1);

                mangaHolder.itemView.setAlpha(0.6f);

            } else {
                btnNew.setImageResource(R.drawable.ic_unread);
                btnNew.setTag(0);

                mangaHolder.itemView.setAlpha(1.0f);
            }

            // Favorites are kept as a name list in preferences. Membership here also updates the
            // in-memory isFavorites flag that the badge below reads.
            ArrayList<String> pref = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
            if (pref.contains(mangaInfo.name)) {
                btnLike.setImageResource(R.drawable.ic_favorites);
                btnLike.setTag(1);
                mangaInfo.isFavorites = true;
            } else {
                btnLike.setImageResource(R.drawable.ic_favorites_no);
                btnLike.setTag(0);
                mangaInfo.isFavorites = false;
            }

            boolean isFollow = false;
            ArrayList<String> followed = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
            if (followed.contains(mangaInfo.name)) {
                isFollow = true;
                btnFollow.setImageResource(R.drawable.ic_follow);
                btnFollow.setTag(1);
            } else {
                btnFollow.setImageResource(R.drawable.ic_follow_no);
                btnFollow.setTag(0);
            }

            if (editMode) {
                mangaHolder.cbxManga.setVisibility(View.VISIBLE);
                mangaHolder.cbxManga.setChecked(editList.contains(mangaInfo.name));
            } else {
                mangaHolder.cbxManga.setVisibility(View.GONE);
            }

            mangaHolder.txtManga.setText(mangaInfo.name.replaceAll("&amp;", "&"));

            if (mangaInfo.updateDate != null && !mangaInfo.updateDate.isEmpty()) {
                mangaHolder.txtUpdate.setVisibility(View.VISIBLE);
                // Everything from the first comma-space onward is dropped, so only the leading
                // part of the update text is shown.
                mangaHolder.txtUpdate.setText(mangaInfo.updateDate.replaceAll(", .*", ""));
            } else {
                mangaHolder.txtUpdate.setVisibility(View.INVISIBLE);
            }

            String txtLast = "";
            if (!AppHelper.isBlank(mangaInfo.chapter)) {
                // The manga's name is removed, then the greedy pattern replaces everything up to
                // the last occurrence of the chapter word with that word. For a chapter "Foo 12"
                // in manga "Foo", this leaves "12".
                txtLast = mangaInfo.chapter.replace(mangaInfo.name, "").trim().
                        replaceAll(".*" + context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();

                // A short result is taken to be a bare number and gets the chapter word as a
                // prefix. For example, "12" (2 characters) becomes the chapter word, a space and
                // "12".
                if (txtLast.length() <= 5) {
                    txtLast = context.getString(R.string.chapter) + " " + txtLast;
                }
            } else if (mangaInfo.chapterList.size() > 0) {
                // With no latest-chapter text, the row shows the chapter count instead, and with
                // no chapters either, it shows the genres.
                txtLast = context.getString(R.string.all_chapter) + ": " + mangaInfo.chapterList.size();
            } else {
                txtLast = mangaInfo.genres;
            }
            mangaHolder.txtGenres.setText(txtLast);
            // The raw views text is set first, so it stays visible if the formatting below throws.
            mangaHolder.txtViews.setText(mangaInfo.views);

            if (!AppHelper.isBlank(mangaInfo.views)) {
                try {
                    // Only the digits are kept and then regrouped, so "12345 okunma" becomes
                    // "12345" and shows as "12,345 views" (the grouping separator follows the
                    // default locale). With no digits at all, Long.valueOf throws, and the raw
                    // text from above remains.
                    String digits = mangaInfo.views.replaceAll("[^\\d]", "");
                    DecimalFormat decimalf = new DecimalFormat("#,###,###");
                    mangaHolder.txtViews.setText(decimalf.format(Long.valueOf(digits)) + " views");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!AppHelper.isBlank(mangaInfo.rate)) {
                mangaHolder.txtViews.setText(AppHelper.formatRatingStars(mangaInfo.rate));
            }
            mangaHolder.txtDesc.setText(mangaInfo.desc);

            // The tooltip button appears only for descriptions of at least 100 characters; the
            // full text travels in the button's tag to showDescription.
            if (toolTipLayout != null && mangaInfo.desc.length() >= 100) {
                mangaHolder.btnShow.setVisibility(View.VISIBLE);
                mangaHolder.btnShow.setTag(mangaInfo.desc);
                mangaHolder.btnShow.setOnClickListener(this::showDescription);
            } else {
                mangaHolder.btnShow.setVisibility(View.INVISIBLE);
            }
            String imgName = mangaInfo.name + ".jpg";

            // A bitmap already saved under "<name>.jpg" is shown directly; otherwise a background
            // task fetches the image into the same path and view.
            Bitmap bmp = AppHelper.getInstance().loadScaledBitmap(imgName, AppHelper.currentDownloadPath);
            if (bmp != null) {
                mangaHolder.imgManga.setImageBitmap(bmp);
            } else {
                AppHelper.normalExecutor.execute(new TurkishImageLoadTask(mangaHolder.imgManga, mangaInfo.link, mangaInfo.imgLink, imgName, AppHelper.currentDownloadPath));
            }

            android.content.res.Resources.Theme theme = context.getTheme();
            TypedValue typedValue = new TypedValue();
            TypedValue typedValue2 = new TypedValue();
            // The theme supplies both colors: backgroundColor for plain rows and defaultTagColor
            // for selected, checked or focused rows.
            theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
            theme.resolveAttribute(R.attr.defaultTagColor, typedValue2, true);

            int defColor = typedValue.data;
            int color = typedValue2.data;

            if (!editMode) {
                if (position == selected_position) {
                    mangaHolder.contentLayout.setBackgroundColor(color);
                } else {
                    mangaHolder.contentLayout.setBackgroundColor(defColor);
                }
            } else {
                // The listener keeps editList and the row background in step with the checkbox. It
                // looks the entry up by the position captured at this bind.
                mangaHolder.cbxManga.setOnClickListener(view -> {
                    MangaInfo mi2 = mangaList.get(position);
                    boolean isChecked = ((CheckBox) view).isChecked();
                    if (isChecked) {
                        editList.add(mi2.name);
                        ((View) view.getParent()).setBackgroundColor(color);
                    } else {
                        editList.remove(mi2.name);
                        ((View) view.getParent()).setBackgroundColor(defColor);
                    }
                });
                // The background follows the checkbox state that was restored from editList above.
                if (mangaHolder.cbxManga.isChecked()) {
                    mangaHolder.contentLayout.setBackgroundColor(color);
                } else {
                    mangaHolder.contentLayout.setBackgroundColor(defColor);
                }
            }

            if (mangaInfo.isNew) {
                mangaHolder.imgNew.setVisibility(View.VISIBLE);
            } else {
                mangaHolder.imgNew.setVisibility(View.INVISIBLE);
            }

            if (mangaInfo.isFavorites) {
                mangaHolder.imgFavorites.setVisibility(View.VISIBLE);
            } else {
                mangaHolder.imgFavorites.setVisibility(View.INVISIBLE);
            }

            if (isFollow) {
                mangaHolder.imgFollow.setVisibility(View.VISIBLE);
            } else {
                mangaHolder.imgFollow.setVisibility(View.INVISIBLE);
            }

            // Toggles between all-read and all-unread based on the tag. The change is applied to
            // the merged stored copy of the manga, saved, and shown through the icon, badge and
            // opacity without a rebind.
            btnNew.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);

                final MangaInfo wholeInfo = AppHelper.getInstance().mergeMangaInfo(mangaList.get(position));

                ImageButton btnNew2 = (ImageButton) view;
                int tag2 = (int) btnNew2.getTag();

                if (tag2 == 0) {
                    btnNew2.setImageResource(R.drawable.ic_read);
                    btnNew2.setTag(1);

                    mangaHolder.imgNew.setVisibility(View.INVISIBLE);
                    wholeInfo.isNew = false;
                    for (MangaInfo.ChapterInfo info : wholeInfo.chapterList) {
                        info.isRead = true;
                    }
                    MangaJsonStore.saveManga(wholeInfo);
                    mangaHolder.itemView.setAlpha(0.6f);
                } else {
                    btnNew2.setImageResource(R.drawable.ic_unread);
                    btnNew2.setTag(0);

                    mangaHolder.imgNew.setVisibility(View.VISIBLE);
                    wholeInfo.isNew = true;
                    for (MangaInfo.ChapterInfo info : wholeInfo.chapterList) {
                        info.isRead = false;
                    }
                    MangaJsonStore.saveManga(wholeInfo);
                    mangaHolder.itemView.setAlpha(1.0f);
                }
            });

            btnBlock.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);

                MangaInfo mi2 = mangaList.get(position);

                // The name is put first in the saved block list without a duplicate check. The
                // entry is also stored in the JSON store if it is not there yet, and then the row
                // is dropped from the list.
                ArrayList<String> blockList = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
                blockList.add(0, mi2.name);
                AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", blockList);

                if (!MangaJsonStore.hasManga(mi2.name)) {
                    MangaJsonStore.saveManga(mi2);
                }

                mangaList.remove(position);
                // A full refresh rebinds every row, so the click handlers, which capture positions
                // at bind time, get the indexes as they are after the removal.
                notifyDataSetChanged();
            });

            btnLike.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);

                MangaInfo mi2 = mangaList.get(position);

                ImageButton likeButton = (ImageButton) view;
                int tag2 = (int) likeButton.getTag();

                // A tag of 0 means the manga is not yet a favorite. The name is removed before
                // being added at the front, so the list never holds it twice and the newest
                // favorite comes first.
                if (tag2 == 0) {
                    ArrayList<String> favoriteList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                    favoriteList.remove(mi2.name);
                    favoriteList.add(0, mi2.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favoriteList);
                    AppHelper.getInstance().setKeepMenu(context, true);

                    likeButton.setImageResource(R.drawable.ic_favorites);
                    likeButton.setTag(1);

                    mangaHolder.imgFavorites.setVisibility(View.VISIBLE);
                    if (!MangaJsonStore.hasManga(mi2.name)) {
                        MangaJsonStore.saveManga(mi2);
                    }

                    // A favorite with no chapters yet is refreshed from the source on a new thread
                    // and saved again, so the stored copy includes its chapter list.
                    if (mi2.chapterList.size() == 0) {
                        new Thread(() -> {
                            try {
                                MangaSource.getInstance().refreshMangaInfo(mi2.name, mi2, mi2.link, false);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            MangaJsonStore.saveManga(mi2);
                        }).start();
                    }
                } else {
                    ArrayList<String> favoriteList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                    favoriteList.remove(mi2.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favoriteList);
                    AppHelper.getInstance().setKeepMenu(context, true);

                    likeButton.setImageResource(R.drawable.ic_favorites_no);
                    likeButton.setTag(0);

                    mangaHolder.imgFavorites.setVisibility(View.INVISIBLE);
                }
                // In favorite mode, an unliked row no longer belongs in the list, so it is removed
                // and everything rebinds. Otherwise only this row is rebound, so the icons follow
                // the new preference.
                if (favoriteMode) {
                    mangaList.remove(position);
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeChanged(position, 1);
                }
            });

            btnFollow.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);

                final MangaInfo mi2 = mangaList.get(position);

                ImageButton btnFollow2 = (ImageButton) view;
                int tag2 = (int) btnFollow2.getTag();

                // This branch mirrors the favorite toggle but works on the FOLLOW list, the follow
                // badge and followMode.
                if (tag2 == 0) {
                    ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                    followList.remove(mi2.name);
                    followList.add(0, mi2.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                    AppHelper.getInstance().setKeepMenu(context, true);

                    btnFollow2.setImageResource(R.drawable.ic_follow);
                    btnFollow2.setTag(1);

                    mangaHolder.imgFollow.setVisibility(View.VISIBLE);

                    if (!MangaJsonStore.hasManga(mi2.name)) {
                        MangaJsonStore.saveManga(mi2);
                    }

                    if (mi2.chapterList.size() == 0) {
                        new Thread(() -> {
                            try {
                                MangaSource.getInstance().refreshMangaInfo(mi2.name, mi2, mi2.link, false);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            MangaJsonStore.saveManga(mi2);
                        }).start();
                    }
                } else {
                    ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                    followList.remove(mi2.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", followList);
                    AppHelper.getInstance().setKeepMenu(context, true);

                    btnFollow2.setImageResource(R.drawable.ic_follow_no);
                    btnFollow2.setTag(0);

                    mangaHolder.imgFollow.setVisibility(View.INVISIBLE);
                }
                if (followMode) {
                    mangaList.remove(position);
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeChanged(position, 1);
                }
            });

            // Outside edit mode, a click marks the row as selected and passes the entry to the
            // detail screen through the static AppHelper.currentManga before starting it. In edit
            // mode, a click flips the checkbox and updates editList the same way the checkbox
            // listener does.
            mangaHolder.contentLayout.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(view);

                final MangaInfo mi2 = mangaList.get(position);

                if (!editMode) {
                    setSelectedPos(position);
                    mangaHolder.contentLayout.setBackgroundColor(color);

                    AppHelper.currentManga = mi2;

                    Intent intent = new Intent(context, Detail.class);
                    context.startActivity(intent);
                } else {
                    mangaHolder.cbxManga.setChecked(!mangaHolder.cbxManga.isChecked());

                    if (mangaHolder.cbxManga.isChecked()) {
                        editList.add(mi2.name);
                        mangaHolder.contentLayout.setBackgroundColor(color);
                    } else {
                        editList.remove(mi2.name);
                        mangaHolder.contentLayout.setBackgroundColor(defColor);
                    }
                }
                // Any open description tooltip is closed on each row click.
                if (toolTipLayout != null) toolTipLayout.removeAllViews();
            });

            // On television devices, focus is shown with the same highlight color as selection,
            // since navigation is by focus rather than touch.
            if (AppHelper.isTelevision()) {
                mangaHolder.contentLayout.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus) {
                        view.setBackgroundColor(color);
                    } else {
                        view.setBackgroundColor(defColor);
                    }
                });
            }

            // A row that has a link but is missing its image or description gets one detail load,
            // with placeholders shown until the loader's rebind fills them in.
            if (!loadList.contains(mangaInfo.name) && (AppHelper.isBlank(mangaInfo.imgLink) || AppHelper.isBlank(mangaInfo.desc))) {
                if (AppHelper.isBlank(mangaInfo.imgLink)) mangaHolder.imgManga.setImageResource(R.drawable.ic_no_image);
                if (AppHelper.isBlank(mangaInfo.desc)) mangaHolder.txtDesc.setText(context.getString(R.string.loading));

                AppHelper.highPriorityExecutor.execute(new DetailLoader(this, mangaInfo, position));
                loadList.add(mangaInfo.name);
            }

            // The placeholder stays until the comment count arrives.
            mangaHolder.txtComment.setText("..");

            final String facebookURL = AppHelper.HTTP_HOME_URL + "MangaTurkish/" + (mangaInfo.name.replaceAll(" ", "-"));
            // The tag records which URL this holder is currently waiting on. The callback writes
            // the count only if the tag still matches, so a result that arrives after the holder
            // was recycled for another manga (or cleared by the placeholder branch) is dropped.
            mangaHolder.txtComment.setTag(facebookURL);
            AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(facebookURL, numComments -> {
                mangaHolder.txtComment.post(() -> {
                    if (facebookURL.equals(mangaHolder.txtComment.getTag())) {
                        mangaHolder.txtComment.setText(numComments);
                    }
                });
            }));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the data, which can only be the extra slot added while isLoading, is
        // the loading row.
        if (position >= mangaList.size()) {
            return 0;
        }
        return 1;
    }

    /**
     * Clearing loadList lets detail loads be queued again for names that were loaded before.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }

    @Override
    public int getItemCount() {
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id.
        return 0L;
    }

    public void setSelectedPos(int selected_position) {
        this.selected_position = selected_position;
    }

    // -------------- private class ---------------

    private class DetailLoader implements Runnable {

        /**
         * The adapter is reached through a weak reference; if it has been cleared when loading
         * ends, no refresh is posted.
         */
        private WeakReference<MangaAdap> adapterRef;
        private MangaInfo manga;
        private int position;

        public DetailLoader(MangaAdap adapter, MangaInfo manga, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // The stored copy is used when one exists, otherwise the entry from the list.
                // Missing image or description fields are fetched from the source before being
                // copied into the list's object.
                MangaInfo pInfo = MangaJsonStore.loadManga(manga.name);
                if (pInfo == null) pInfo = manga;

                if (pInfo != null && !pInfo.link.isEmpty()) {
                    if (AppHelper.isBlank(pInfo.imgLink) || AppHelper.isBlank(pInfo.desc)) {
                        MangaSource.getInstance().refreshMangaInfo(manga.name, pInfo, pInfo.link, false);
                    }
                    AppHelper.getInstance().copyMangaFields(manga, pInfo);

                    SharedPreferences prefs = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
                    // The update text is saved per manga under a "DATE-" key in the
                    // MangaTurkishInfo preferences.
                    prefs.edit().putString("DATE-" + manga.name, manga.updateDate).apply();
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The rebind is posted even when loading failed. Because the name is already in
            // loadList, the rebind does the full bind rather than queueing the load again.
            if (adapterRef != null) {
                final MangaAdap adapter = adapterRef.get();
                if (adapter != null) {
                    DetailLoader loader = this;
                    AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> loader.refreshRow(adapter));
                }
            }
        }

        private void refreshRow(MangaAdap adapter) {
            // The row is looked up again, since rows above may have been removed since the load
            // was queued.
            int current = adapter.mangaList.indexOf(manga);
            // An index of -1 means the entry was removed from the list while loading, so there is
            // no row to refresh.
            if (current >= 0) {
                adapter.notifyItemRangeChanged(current, 1);
            }
        }
    }

}
