/*
 * Feeds a searchable list of manga rows and, while `isLoading` is true, adds one extra row at the
 * end that uses the loading layout. Each bound row shows a name, a description and a cover. The
 * cover comes from the on-disk cache or is fetched on a background executor. A right swipe reveals
 * a star button that adds or removes the manga's raw name in the "FAVORITES" preference list, and
 * the button's tag records the current state for the click handler. Tapping the row's right side
 * records it as selected, puts the item in `AppHelper.currentManga` and starts the `Detail`
 * activity. The info button shows the description in a tooltip on the shared tooltip layout.
 */
package man.appworld.pt.adapter;

import man.appworld.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;
import man.appworld.module.SearchHolder;
import man.appworld.pt.activity.Detail;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTip;

import app.core.BrasilCoverLoader;
import app.core.MangaJsonStore;
import util.SingleTapListener;

public class SearchAdap extends RecyclerView.Adapter<SearchHolder> {
    private final LayoutInflater inflater;
    private List<MangaInfo> mangaList;
    /**
     * Row painted light grey; a row tap updates it.
     */
    private int selected_position;
    /**
     * May be null, in which case descriptions are not shown and taps skip clearing tooltips.
     */
    private ToolTipRelativeLayout toolTipLayout;

    private Context context;
    /**
     * While true, `getItemCount` reports one row more than the list so the loading row appears at
     * the end; the owner clears it when no more results are expected.
     */
    public boolean isLoading = true;

    public SearchAdap(Context context, ArrayList<MangaInfo> mangaList, int selected_position, ToolTipRelativeLayout toolTipLayout) {
        this.context = context;
        this.mangaList = mangaList;
        inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
        this.toolTipLayout = toolTipLayout;
    }


    @Override
    public void onBindViewHolder(@NonNull final SearchHolder viewholder, final int position) {
        // The loading row sits at index `mangaList.size()` and has nothing to bind.
        if (position >= mangaList.size()) return;

        final MangaInfo item = mangaList.get(position);
        if (item == null) return;

        SwipeLayout swipeLayout = viewholder.itemView.findViewById(R.id.swipe);

        //set show mode.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // A tap on the surface closes an open swipe.
        swipeLayout.setClickToClose(true);
        //add drag edge.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, viewholder.itemView.findViewById(R.id.bottom_wrapper_short));

        final ImageButton favoritesBtn = swipeLayout.findViewById(R.id.btn2);

        // Holders are recycled, so old listeners are removed first; otherwise each rebind would
        // stack another Tada animation.
        swipeLayout.removeAllSwipeListener();
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btn2));
            }
        });

        // The decoded "&amp;" is for display only. The raw name is still the favourites key and
        // the cover file name.
        viewholder.txtManga.setText(item.name.replaceAll("&amp;","&"));
        viewholder.txtDesc.setText(item.desc);
        // Favourites are matched on the raw name, and tag 1 or 0 tells the star's click handler
        // whether to remove or add.
        List<String> fav = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
        if (fav.contains(item.name)) {
            favoritesBtn.setImageResource(R.drawable.star_white_36dp);
            favoritesBtn.setTag(1);
            item.isFavorites = true;
        } else {
            favoritesBtn.setImageResource(R.drawable.star_outline_white_36dp);
            favoritesBtn.setTag(0);
            item.isFavorites = false;
        }

        // Covers are cached as "<name>.jpg" in the current download path. On a cache miss,
        // BrasilCoverLoader runs on the background executor.
        String filename = item.name + ".jpg";
        Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(filename,AppHelper.currentDownloadPath);

        if (bitmap != null) {
            viewholder.imgManga.setImageBitmap(bitmap);
        } else {
            // The old image is cleared first so a recycled row does not show the previous manga's
            // cover while the loader runs.
            viewholder.imgManga.setImageDrawable(null);
            AppHelper.normalExecutor.execute(new BrasilCoverLoader(viewholder.imgManga, item.link, item.imgLink, filename, AppHelper.currentDownloadPath));
        }

        // The description travels in the tag so `showDescription` can read it from the clicked
        // view alone.
        viewholder.btnShow.setTag(item.desc);
        viewholder.btnShow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDescription(v);
            }
        });

         if (position == selected_position) {
            viewholder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            viewholder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (AppHelper.isTelevision()) {
            // Losing focus always returns to transparent, including on the selected row.
            viewholder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
        if (item.isFavorites) {
            viewholder.imgFavorites.setVisibility(View.VISIBLE);
        }else {
            viewholder.imgFavorites.setVisibility(View.INVISIBLE);
        }

        // When adding, the name is removed and then inserted at index 0, so the list holds no
        // duplicate and the newest favourite comes first. For example, [A, B] plus B gives [B, A].
        // The manga is also saved to `MangaJsonStore` if it is not already stored.
        // `notifyDataSetChanged` rebinds every row, and each row rereads the preference list.
        favoritesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                MangaInfo manga = mangaList.get(position);
                ImageButton btn2 = (ImageButton) v;
                if ((int) btn2.getTag() == 0) {
                    ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                    favList.remove(manga.name);
                    favList.add(0, manga.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                    AppHelper.getInstance().setKeepMenu(context, true);
                    btn2.setImageResource(R.drawable.star_white_36dp);
                    btn2.setTag(1);
                    viewholder.imgFavorites.setVisibility(View.VISIBLE);
                    if (!MangaJsonStore.hasManga(manga.name)){
                        MangaJsonStore.saveManga(manga);
                    }
                } else {
                    ArrayList<String> favList = AppHelper.getInstance().getPrefs(context).getStringList("FAVORITES");
                    favList.remove(manga.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("FAVORITES", favList);
                    AppHelper.getInstance().setKeepMenu(context, true);
                    btn2.setImageResource(R.drawable.star_outline_white_36dp);
                    btn2.setTag(0);
                    viewholder.imgFavorites.setVisibility(View.INVISIBLE);
                }
                notifyDataSetChanged();
            }
        });

        // The tap records the selection, highlights this row, hands the item over through
        // `AppHelper.currentManga` before starting `Detail`, and removes any open tooltip.
        swipeLayout.findViewById(R.id.itemright).setOnTouchListener(new SingleTapListener(context) {
            @Override
            public void onSingleTap() {
                    YoYo.with(Techniques.Shake).duration(200).playOn(viewholder.itemView);
                    final MangaInfo item = mangaList.get(position);
                    selected_position = position;
                    viewholder.itemView.setBackgroundColor(Color.LTGRAY);
                    AppHelper.currentManga = item;
                    Intent intent = new Intent(context, Detail.class);
                    context.startActivity(intent);
                    if (toolTipLayout!=null) { toolTipLayout.removeAllViews();}
            }
        });
    }

    /**
     * Any open tooltip is replaced by one for this view, and any throwable is caught and printed
     * so a tooltip failure does not end the click.
     */
    private void showDescription(View view) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            if (toolTipLayout==null) return;
            toolTipLayout.removeAllViews();
            String desc = (String)view.getTag();
            ToolTip builder;
            builder = new ToolTip().withText(desc).withColor(Color.DKGRAY).withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP);
            toolTipLayout.showToolTipForView(builder, view);
        }catch (Throwable ignored){
            ignored.printStackTrace();
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // For example, 20 results while loading give 21 rows, and index 20 is the loading row.
        return mangaList.size() + (isLoading ? 1 : 0);
    }


    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the trailing loading row, and type 1 marks a real manga entry.
        return (position >= mangaList.size()) ? 0 : 1;
    }


    @Override
    public SearchHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        // Only real entries get the context; the loading row's holder is built with null.
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.browse_item, viewGroup, false);
            return new SearchHolder(context,view);
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading_layout, viewGroup, false);
        return new SearchHolder(null, view);
    }

}
