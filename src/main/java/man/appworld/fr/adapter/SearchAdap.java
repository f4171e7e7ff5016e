/*
 * Binds a list of MangaInfo into result rows, with one trailing footer row while isLoading is
 * true. Item count, view type and binding all compare the position against mangaList.size(), so
 * any position at or past it is the footer. Binding fills the title and chapter, shows a cached
 * cover or starts a background load, and sets a click listener that moves the highlight and opens
 * the detail screen. selected_position is shared by binding and the click handlers.
 */
package man.appworld.fr.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.fr.activity.Detail;
import man.appworld.module.MangaInfo;
import man.appworld.module.SearchHolder;

import app.core.FrenchImageLoadTask;

/**
 * Search results adapter (after zh's). While isLoading is true, one extra row after the results serves as a
 * loading footer. A tapped row opens Detail with the manga in AppHelper.currentManga.
 */
public class SearchAdap extends RecyclerView.Adapter<SearchHolder> {
    private List<MangaInfo> mangaList;
    private Context context;
    /**
     * Flipping this adds or removes the footer from the item count.
     */
    public boolean isLoading = true;
    /**
     * Index of the highlighted row; each bind compares its position against it to pick LTGRAY or
     * transparent.
     */
    private int selected_position;

    public SearchAdap(Context context, ArrayList<MangaInfo> mangaList, int selected_position) {
        this.context = context;
        this.mangaList = mangaList;
        this.selected_position = selected_position;
    }

    @Override
    @NonNull
    public SearchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType 1 is a result row and 0 is the footer, which gets no context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_item, parent, false);
            return new SearchHolder(context, view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
        return new SearchHolder(null, view);
    }

    @Override
    public int getItemCount() {
        // For example, 20 results while loading give 21 rows, with position 20 as the footer.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position >= mangaList.size() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, int position) {
        // The footer row has no data to bind.
        if (position >= mangaList.size()) return;

        final MangaInfo manga = mangaList.get(position);
        if (manga == null) return;

        holder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        holder.txtChapters.setText(manga.chapter);

        // The cover is cached as "<name>.jpg" in the cover folder; if it is not there yet it is
        // fetched on normalExecutor.
        String img_title = manga.name + ".jpg";
        Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(img_title, AppHelper.currentDownloadPath);
        if (bitmap != null) {
            holder.imgManga.setImageBitmap(bitmap);
        } else {
            // Clearing first keeps a recycled holder from showing the previous row's cover while
            // the load runs.
            holder.imgManga.setImageDrawable(null);
            AppHelper.normalExecutor.execute(new FrenchImageLoadTask(holder.imgManga,
                    manga.link, manga.imgLink, img_title, AppHelper.currentDownloadPath));
        }

        holder.itemView.setOnClickListener((v) -> {
            // The lambda keeps the position from bind time. For example, with row 3 selected,
            // tapping row 5 redraws row 3 without grey and colours this view directly.
            int former_position = selected_position;
            selected_position = position;
            if (former_position != selected_position) {
                notifyItemChanged(former_position);
            }
            v.setBackgroundColor(Color.LTGRAY);

            AppHelper.currentManga = mangaList.get(selected_position);
            startActivityLogged(context, new Intent(context, Detail.class));
        });
        // Set on every bind so a recycled holder drops a stale highlight.
        holder.itemView.setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);

        if (AppHelper.isTelevision()) {
            // Losing focus leaves the grey on the selected row.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus || position == selected_position ? Color.LTGRAY : Color.TRANSPARENT));
        }
    }

    public static void startActivityLogged(Context context, Intent intent) {
        // A null intent is ignored instead of being passed to startActivity.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
