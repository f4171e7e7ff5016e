/*
 * Binds a list of manga entries to swipeable RecyclerView rows, with one extra loading row at the
 * end, and lets the user mark entries read, favorite, followed or blocked. onBindViewHolder either
 * shows a placeholder and queues a MangaInfoLoader when an entry lacks details, or fills the row
 * from the MangaInfo, the prefs string lists and a cached cover bitmap, then installs click
 * listeners that write back through those lists and MangaJsonStore. loadList records names whose
 * load is already queued, so rebinding does not queue the same load twice. MangaInfoLoader passes
 * the stored or fetched details and the row's MangaInfo to copyMangaFields, then asks the adapter
 * on the UI thread to redraw that entry's row. editList collects names checked in edit mode, and
 * cleanData empties both lists.
 */
package man.appworld.zh.adapter;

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
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.zh.activity.Detail;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.ChineseImageLoadTask;
import app.core.MangaChineseSource;
import app.core.MangaJsonStore;

/**
 * Binds manga rows plus one trailing loading row while isLoading is true. Row state (read,
 * favorite, follow) is stored in the prefs lists and MangaJsonStore, keyed by manga name.
 */
public class MangaAdap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private LayoutInflater inflater;
    private List<MangaInfo> mangaList;
    /**
     * While true, getItemCount reports one row beyond mangaList, and getItemViewType gives that
     * row type 0, the loading layout.
     */
    public boolean isLoading = true;
    /**
     * Outside edit mode, the row at this position gets the selected background; setSelectedPos
     * updates it when a row is opened.
     */
    private int selected_position;
    private Context context;
    /**
     * May be null, in which case the description button stays hidden and showDescription only
     * plays its animation.
     */
    private ToolTipRelativeLayout toolTipLayout;
    public boolean editMode = false;
    /**
     * In favorite or follow mode, the left swipe shows bottom_wrapper instead of
     * bottom_wrapper_fav, and clearing that mark removes the row from the list.
     */
    public boolean favoriteMode = false;
    public boolean followMode = false;
    /**
     * Names of the entries checked in edit mode; bind reads it to restore each checkbox on
     * recycled rows.
     */
    public List<String> editList;
    /**
     * Names whose detail load has been queued; nothing here removes a name after its load
     * finishes, so each name loads at most once until cleanData runs.
     */
    public List<String> loadList;
    
    /**
     * mangaList is kept by reference, so the block, favorite and follow handlers that remove rows
     * also shrink the caller's list.
     */
    public MangaAdap(Context context, ArrayList<MangaInfo> mangaList, int position, ToolTipRelativeLayout toolTipLayout) {
        this.context = context;
        this.mangaList = mangaList;
        inflater = LayoutInflater.from(context);
        this.selected_position = position;
        this.toolTipLayout = toolTipLayout;
        editList = new ArrayList<>();
        loadList = new ArrayList<>();
    }
    
    private void showDescription(View view) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            if (toolTipLayout==null) return;
            // Clearing the layout first keeps at most one tooltip on screen.
            toolTipLayout.removeAllViews();

            // The full description was stored as the button's tag during binding, so the tooltip
            // text comes from the view itself.
            String text = (String) view.getTag();
            ToolTip toolTip = new ToolTip().withText(text).withColor(Color.DKGRAY).withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP);
            toolTipLayout.showToolTipForView(toolTip, view);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Emptying loadList lets every entry queue its detail load again, and emptying editList drops
     * all edit-mode checks.
     */
    public void cleanData() {
        editList.clear();
        loadList.clear();
    }
    
    
    
    
    
    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        
        // onCreateViewHolder builds a MangaHolder for loading rows too, so this cast holds; the
        // size check then returns early for the loading row.
        final MangaHolder mangaHolder = (MangaHolder) holder;
        if (position >= mangaList.size()) return;
        mangaHolder.iPosition = position;

        final MangaInfo manga = mangaList.get(position);
        if (manga == null) return;
        
        mangaHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        // An entry with no link and no queued load gets a bare placeholder row. Its listeners are
        // cleared so that callbacks left on a recycled view cannot act on this position. Full
        // binding waits until the loader's notifyItemRangeChanged rebinds the row. Once the name
        // is in loadList, a later bind falls through to full binding even if the link is still
        // blank.
        if (AppHelper.isBlank(manga.link) && !loadList.contains(manga.name)) {
            mangaHolder.imgManga.setImageResource(R.drawable.placeholder);
            mangaHolder.txtChapters.setText("");
            mangaHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            mangaHolder.txtViews.setText("");
            // A null tag makes any pending comment result for the previous entry fail the tag
            // check in the comments callback, so stale text is not written here.
            mangaHolder.txtComment.setTag(null);
            mangaHolder.contentLayout.setOnClickListener(null);
            mangaHolder.cbxManga.setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnFavorites).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnFollow).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnRead).setOnClickListener(null);
            mangaHolder.swipeLayout.findViewById(R.id.btnBlock).setOnClickListener(null);
    
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, manga, position));
            loadList.add(manga.name);
            return;
        }
        
        mangaHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        mangaHolder.swipeLayout.setClickToClose(true);
        
        // Which left-edge panel is used depends on the list mode; the right edge always uses
        // bottom_wrapper_2.
        if (favoriteMode||followMode) mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.bottom_wrapper));
        else mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mangaHolder.itemView.findViewById(R.id.bottom_wrapper_fav));
        mangaHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mangaHolder.itemView.findViewById(R.id.bottom_wrapper_2));
    
        final ImageButton imgFavorite    = (ImageButton) mangaHolder.swipeLayout.findViewById(R.id.btnFavorites);
        final ImageButton imgFollow      = (ImageButton) mangaHolder.swipeLayout.findViewById(R.id.btnFollow);
        final ImageButton imgRead        = (ImageButton) mangaHolder.swipeLayout.findViewById(R.id.btnRead);
        final ImageButton imgBlock       = (ImageButton) mangaHolder.swipeLayout.findViewById(R.id.btnBlock);
    
        // Holders are recycled, so old swipe listeners are removed before a new one is added;
        // otherwise each bind would add another Tada animation.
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

        
        boolean read = true;
        // An entry counts as read only if every chapter is read and there is at least one chapter.
        // For example, three chapters with one unread, or an empty list, leave the row unread at
        // full alpha.
        for (MangaInfo.ChapterInfo ch : manga.chapterList) if (!ch.isRead) read = false;
        if (read&&manga.chapterList.size()>0) {
            imgRead.setImageResource(R.drawable.manga_read);
            // The tag, 1 or 0, mirrors the current state; the click handlers read it to decide
            // which way to toggle.
            imgRead.setTag(1);
            mangaHolder.itemView.setAlpha(0.6f);
        } else {
            imgRead.setImageResource(R.drawable.manga_unread);
            imgRead.setTag(0);
            mangaHolder.itemView.setAlpha(1.0f);
        }
        
        
        ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
        if (favList.contains(manga.name)) {
            imgFavorite.setImageResource(R.drawable.is_favorites);
            imgFavorite.setTag(1);
            // isFavorites is reset from the FAVORITES list on each bind, and the small favorites
            // icon further down follows it.
            manga.isFavorites = true;
        } else {
            imgFavorite.setImageResource(R.drawable.not_favorites);
            imgFavorite.setTag(0);
            manga.isFavorites = false;
        }
    
        ArrayList<String> followList = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
        boolean follow = false;
        if (followList.contains(manga.name)) {
            imgFollow.setImageResource(R.drawable.manga_follow_on);
            imgFollow.setTag(1);
            follow = true;
        } else {
            imgFollow.setImageResource(R.drawable.manga_follow_off);
            imgFollow.setTag(0);
        }
        
        
        if (editMode) {
            mangaHolder.cbxManga.setVisibility(View.VISIBLE);
            // Recycled checkboxes keep their old state, so the checked state is restored from
            // editList.
            mangaHolder.cbxManga.setChecked(editList.contains(manga.name));
        } else {
            mangaHolder.cbxManga.setVisibility(View.GONE);
        }
            
        mangaHolder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));

        if ((manga.updateDate!=null)&&!manga.updateDate.isEmpty()) {
            mangaHolder.txtUpdate.setVisibility(View.VISIBLE);
            // The pattern removes the first space and everything after it, so only the leading
            // token of updateDate is shown.
            mangaHolder.txtUpdate.setText(manga.updateDate.replaceAll(" .*",""));
        } else {
            mangaHolder.txtUpdate.setVisibility(View.INVISIBLE);
        }
        
        String ChapLastStr;
        if (!AppHelper.isBlank(manga.chapter)) {
            // The manga name is stripped, and the greedy pattern drops everything before the last
            // occurrence of the chapter word, keeping the word and what follows. The chapter word
            // is used as a regex here. For example, with name "X" and chapter "X 12", the pattern
            // does not match, the text is "12", and because it is at most 5 characters it becomes
            // the chapter word plus " 12".
            ChapLastStr = manga.chapter
                    .replace(manga.name, "")
                    .trim()
                    .replaceAll(".*"+context.getString(R.string.chapter),context.getString(R.string.chapter))
                    .trim();
            if (ChapLastStr.length()<=5) ChapLastStr = context.getString(R.string.chapter) + " " + ChapLastStr;
        } else if (manga.chapterList.size()>0) {
            ChapLastStr = context.getString(R.string.chapters) + ": " + manga.chapterList.size();
        } else {
            ChapLastStr = manga.genres;
        }
        mangaHolder.txtChapters.setText(ChapLastStr);
        mangaHolder.txtViews.setText(manga.views);
        mangaHolder.txtDesc.setText(manga.desc);

        // The expand button appears only for descriptions of 100 characters or more, and only when
        // a tooltip layout exists.
        if ((toolTipLayout==null)||(manga.desc.length()<100)) {
            mangaHolder.btnShow.setVisibility(View.INVISIBLE);
        } else {
            mangaHolder.btnShow.setVisibility(View.VISIBLE);
            mangaHolder.btnShow.setTag(manga.desc);
            mangaHolder.btnShow.setOnClickListener(v -> showDescription(v));
        }

        int maxWidth = mangaHolder.imgRateOff.getLayoutParams().width;
        float rate = AppHelper.parseRating(manga.rate);
        
        // The filled rating bar is a fraction of the empty bar's width: with a width of 200 and a
        // parsed rate of 0.75, it is 150.
        mangaHolder.imgRateOn.getLayoutParams().width = (int) (maxWidth * rate);
        
        // Covers are cached as the manga name plus ".jpg" in the current download path. On a cache
        // miss, ChineseImageLoadTask is queued with the image view so it can fill the cover later.
        String imgFileName = manga.name+".jpg";
        Bitmap image = AppHelper.getInstance().loadScaledBitmap(imgFileName, AppHelper.currentDownloadPath);
        if (image!=null) {
            mangaHolder.imgManga.setImageBitmap(image);
        } else {
            AppHelper.normalExecutor.execute(new ChineseImageLoadTask(mangaHolder.imgManga, manga.link, manga.imgLink, imgFileName, AppHelper.currentDownloadPath));
        }
        
        Resources.Theme theme = context.getTheme();
        TypedValue value = new TypedValue();
        TypedValue vColorSelected = new TypedValue();
        // The normal and selected background colors come from theme attributes, so they follow the
        // active theme.
        theme.resolveAttribute(R.attr.backgroundColor, value, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, vColorSelected, true);
        final int bgColor       = value.data;
        final int selectedColor = vColorSelected.data;

        if (!editMode) {
            if (position == selected_position) {
                mangaHolder.contentLayout.setBackgroundColor(selectedColor);
            } else {
                mangaHolder.contentLayout.setBackgroundColor(bgColor);
            }
        } else {
            // The listener captures the bind-time position. The handlers that remove rows call
            // notifyDataSetChanged so that remaining rows are rebound with current positions. The
            // checkbox's parent is treated as the content view to recolor.
            mangaHolder.cbxManga.setOnClickListener( cbxView -> {
                MangaInfo mi = mangaList.get(position);
                CheckBox cbx = (CheckBox) cbxView;
                View content = (View) cbxView.getParent();
                if (cbx.isChecked()) {
                    editList.add(mi.name);
                    content.setBackgroundColor(selectedColor);
                } else {
                    editList.remove(mi.name);
                    content.setBackgroundColor(bgColor);
                }
            });
            if (mangaHolder.cbxManga.isChecked()) {
                mangaHolder.contentLayout.setBackgroundColor(selectedColor);
            } else {
                mangaHolder.contentLayout.setBackgroundColor(bgColor);
            }
        }
        
        if (manga.isNew) {
            mangaHolder.imgNew.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.imgNew.setVisibility(View.INVISIBLE);
        }
        if (manga.isFavorites) {
            mangaHolder.imgFavorites.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.imgFavorites.setVisibility(View.INVISIBLE);
        }
        if (follow) {
            mangaHolder.imgFollow.setVisibility(View.VISIBLE);
        } else {
            mangaHolder.imgFollow.setVisibility(View.INVISIBLE);
        }
    
        // The toggle direction comes from the button tag. Tag 0 marks every chapter read, clears
        // isNew and dims the row. Tag 1 reverses all three. Both paths save the merged MangaInfo.
        imgRead.setOnClickListener(readView -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(readView);
    
            // Marking read or unread applies to every chapter and is saved through MangaJsonStore.
            MangaInfo mi = AppHelper.getInstance().mergeMangaInfo(mangaList.get(position));
            
            ImageButton btnRead = (ImageButton) readView;
            int tag = (int) btnRead.getTag();
    
            if (tag == 0) {
                btnRead.setImageResource(R.drawable.manga_read);
                btnRead.setTag(1);
                mangaHolder.imgNew.setVisibility(View.INVISIBLE);
                mi.isNew = false;
                for (MangaInfo.ChapterInfo ci : mi.chapterList) ci.isRead = true;
    
                MangaJsonStore.saveManga(mi);
                mangaHolder.itemView.setAlpha(0.6f);
            } else {
                btnRead.setImageResource(R.drawable.manga_unread);
                btnRead.setTag(0);
                mangaHolder.imgNew.setVisibility(View.VISIBLE);
                mi.isNew = true;
                for (MangaInfo.ChapterInfo ci : mi.chapterList) ci.isRead = false;
                
                MangaJsonStore.saveManga(mi);
                mangaHolder.itemView.setAlpha(1f);
            }
        });
    
        // The blocked name goes to the front of the BLOCK list, and the entry is stored if
        // MangaJsonStore lacks it. The row is then removed and the whole list refreshed, so later
        // rows get their shifted positions.
        imgBlock.setOnClickListener(readView -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(readView);
    
            MangaInfo mi = mangaList.get(position);
            ArrayList<String> blockList = AppHelper.getInstance().getPrefs(context).getStringList("BLOCK");
            blockList.add(0, mi.name);
            AppHelper.getInstance().getPrefs(context).putStringList("BLOCK", blockList);
            if (!MangaJsonStore.hasManga(mi.name)) MangaJsonStore.saveManga(mi);
            
            mangaList.remove(position);
            notifyDataSetChanged();
        });
    
        imgFavorite.setOnClickListener(btnFav -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(btnFav);

            MangaInfo ms = mangaList.get(position);

            ImageButton btnFavorite = (ImageButton) btnFav;
            int tag = (int) btnFavorite.getTag();
            // Removing the name before add(0) moves it to the front without leaving a duplicate.
            if (tag == 0) {
                ArrayList<String> favSet = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favSet.remove(ms.name);
                favSet.add(0, ms.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favSet);
                AppHelper.getInstance().setKeepMenu(context, true);
                
                btnFavorite.setImageResource(R.drawable.is_favorites);
                btnFavorite.setTag(1);
                mangaHolder.imgFavorites.setVisibility(View.VISIBLE);
                
                if (!MangaJsonStore.hasManga(ms.name)) MangaJsonStore.saveManga(ms);
                // An entry with no chapters is refreshed from the source on a background thread.
                // It is saved afterwards even if the refresh threw.
                if (ms.chapterList.size()==0) {
                    new Thread(() -> {
                        try {
                            MangaChineseSource.getInstance().refreshMangaInfo(ms.name, ms , ms.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(ms);
                    }).start();
                }

            } else {
                ArrayList<String> favSet = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                favSet.remove(ms.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favSet);
                AppHelper.getInstance().setKeepMenu(context, true);

                btnFavorite.setImageResource(R.drawable.not_favorites);
                btnFavorite.setTag(0);
                mangaHolder.imgFavorites.setVisibility(View.INVISIBLE);
            }
    
            // In favorite mode, an unfavorited entry leaves the list. Otherwise only this row is
            // rebound, which rereads FAVORITES and updates the icon and tag.
            if (favoriteMode) {
                mangaList.remove(position);
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(position , 1);
            }
        });
        
        imgFollow.setOnClickListener(btnFol -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(btnFol);
    
            MangaInfo ms = mangaList.get(position);
    
            ImageButton btnFollow = (ImageButton) btnFol;
            int tag = (int) btnFollow.getTag();
            // Follow works like favorite, but uses the FOLLOW list, followMode and the follow
            // icons.
            if (tag == 0) {
                ArrayList<String> folSet = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                folSet.remove(ms.name);
                folSet.add(0, ms.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", folSet);
                AppHelper.getInstance().setKeepMenu(context, true);

                btnFollow.setImageResource(R.drawable.manga_follow_on);
                btnFollow.setTag(1);
                mangaHolder.imgFollow.setVisibility(View.VISIBLE);
                
                
                if (!MangaJsonStore.hasManga(ms.name)) MangaJsonStore.saveManga(ms);
                if (ms.chapterList.size()==0) {
                    new Thread(() -> {
                        try {
                            MangaChineseSource.getInstance().refreshMangaInfo(ms.name, ms , ms.link);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        MangaJsonStore.saveManga(ms);
                    }).start();
                }

            } else {
                ArrayList<String> folSet = AppHelper.getInstance().getPrefs(context).getStringList("FOLLOW");
                folSet.remove(ms.name);
                AppHelper.getInstance().getPrefs(context).putStringList("FOLLOW", folSet);
                AppHelper.getInstance().setKeepMenu(context, true);

                btnFollow.setImageResource(R.drawable.manga_follow_off);
                btnFollow.setTag(0);
                mangaHolder.imgFollow.setVisibility(View.INVISIBLE);
            }
            
            if (followMode) {
                mangaList.remove(position);
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(position , 1);
            }
        });

        mangaHolder.contentLayout.setOnClickListener(mangaView -> {
            YoYo.with(Techniques.Shake).duration(200).playOn(mangaView);
            MangaInfo ms = mangaList.get(position);

            // Outside edit mode, a tap opens the detail screen. The entry is handed over through
            // AppHelper.currentManga, which must be set before the activity starts. Only this row
            // is recolored here; no other row is notified.
            if (!editMode) {
                setSelectedPos(position);
                mangaHolder.contentLayout.setBackgroundColor(selectedColor);
    
                AppHelper.currentManga = ms;
                Intent intent = new Intent(context, Detail.class);
                startActivityLogged(context, intent);
                
            } else {
                CheckBox cbx = mangaHolder.cbxManga;
                // In edit mode, tapping the row toggles its checkbox by hand and keeps editList
                // and the background in step with it.
                cbx.setChecked(!cbx.isChecked());
                if (cbx.isChecked()) {
                    editList.add(ms.name);
                    mangaHolder.contentLayout.setBackgroundColor(selectedColor);
                } else {
                    editList.remove(ms.name);
                    mangaHolder.contentLayout.setBackgroundColor(bgColor);
                }
            }

            // Any open description tooltip is dismissed on every row tap.
            if (toolTipLayout!=null) toolTipLayout.removeAllViews();

        });

        if (AppHelper.isTelevision()) {
            // On television devices, the row background follows focus so that D-pad navigation
            // shows which row is current.
            mangaHolder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(selectedColor);
                } else {
                    v.setBackgroundColor(bgColor);
                }
            });
        }
        
        // This covers entries whose link is present but whose cover link or description is still
        // blank. The row stays fully bound, with placeholders only for the missing parts, and one
        // load is queued.
        if ((AppHelper.isBlank(manga.imgLink)||AppHelper.isBlank(manga.desc))&&!loadList.contains(manga.name)) {
            if (AppHelper.isBlank(manga.imgLink)) mangaHolder.imgManga.setImageResource(R.drawable.placeholder);
            if (AppHelper.isBlank(manga.desc)) mangaHolder.txtDesc.setText(context.getString(R.string.desc_loading));
            AppHelper.highPriorityExecutor.execute(new MangaInfoLoader(this, manga, position));
            loadList.add(manga.name);
        }

        mangaHolder.txtComment.setText("..");
        // The comments page address is the home URL plus the manga name with spaces turned into
        // hyphens. The row shows ".." until the comments loader reports back.
        String pageUrl = AppHelper.HTTP_HOME_URL + "MangaChinese/" + manga.name.replaceAll(" ", "-");
        // The result is written only while the row still shows this manga.
        mangaHolder.txtComment.setTag(pageUrl);
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(pageUrl, result -> mangaHolder.txtComment.post(() -> {
            if (pageUrl.equals(mangaHolder.txtComment.getTag())) mangaHolder.txtComment.setText(result);
        })));

    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 rows get the manga layout and the adapter's context. The loading row gets its own
        // layout and a null context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manga_zh, parent, false);
            return new MangaHolder(context , view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new MangaHolder(null , view);
        }
    }

    // Logs the call, then starts the activity when an intent is given
    public static void startActivityLogged(Context context, Intent intent) {
        // The log line is written before the null check, so a null intent is logged but never
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
    
    @Override
    public int getItemCount() {
        // The extra row is the loading indicator, counted only while isLoading is true.
        return mangaList.size()+((isLoading)?1:0);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Any position past the last entry is the loading row.
        if (position >= mangaList.size()) return 0;
        else return 1;
    }
    
    

    /**
     * Only stores the position; the caller redraws rows itself, as the row click handler does for
     * the tapped row.
     */
    public void setSelectedPos(int position){
        selected_position = position;
    }
    
    
    /**
     * Loads stored or fetched details for one entry off the UI thread, then redraws that entry's
     * row.
     */
    private class MangaInfoLoader implements Runnable {
        private WeakReference<MangaAdap> adapterRef;
        private MangaInfo manga;
        private int position;
        
        public MangaInfoLoader(MangaAdap adapter, MangaInfo manga, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.manga = manga;
            this.position = position;
        }
        
        @Override
        public void run() {
            try {
                // A stored copy is preferred, and the entry bound to the row is used when the
                // store has none. A non-empty link is needed to fetch from the source.
                MangaInfo mi = MangaJsonStore.loadManga(manga.name);
                if (mi==null) mi = manga;
                if (mi!=null && !mi.link.isEmpty()) {
    
                    // The source is asked only when the cover link or description is still blank.
                    if (AppHelper.isBlank(mi.imgLink)||AppHelper.isBlank(mi.desc))
                        MangaChineseSource.getInstance().refreshMangaInfo(manga.name, mi , mi.link);
    
                    AppHelper.getInstance().copyMangaFields(manga, mi);
                    SharedPreferences prefs = AppHelper.getInstance().getCurrentActivity().getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                    // The entry's updateDate is saved under "DATE-" plus its name in the
                    // MangaChineseInfo preferences of the current activity.
                    prefs.edit().putString("DATE-" + manga.name, manga.updateDate).apply();
                }
                
            } catch (Throwable e) {
                // A failure is only logged, and the row refresh below still runs, so the row
                // leaves its placeholder state either way.
                e.printStackTrace();
            }
    
            if (adapterRef != null) {
                final MangaAdap adapter = adapterRef.get();
                // Row notifications must run on the main thread, so the refresh goes through the
                // current activity's runOnUiThread.
                if (adapter != null) AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                    refreshItem(adapter);
                });
            }
        }
    
        private void refreshItem(MangaAdap adapter) {
            // Rows above may have been removed since the load was queued.
            int pos = adapter.mangaList.indexOf(manga);
            // indexOf returns -1 once the entry has left the list, and then nothing is redrawn.
            if (pos >= 0) adapter.notifyItemRangeChanged(pos , 1);
        }
    }
}
