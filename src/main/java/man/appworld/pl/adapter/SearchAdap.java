/*
 * Feeds a RecyclerView with MangaInfo search results, plus one extra loading row at the end while
 * isLoading is true. An item row shows the name, the chapter text and a cover read from
 * AppHelper.currentDownloadPath. If no cached bitmap is found, the image is cleared and
 * PolishCoverLoadTask fetches the cover on AppHelper.normalExecutor. A tap moves the gray
 * highlight to that row, stores the manga in AppHelper.currentManga and then opens Detail. On a
 * television, focus also switches the highlight on and off.
 */
package man.appworld.pl.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.module.MangaInfo;
import man.appworld.module.SearchHolder;
import man.appworld.pl.activity.Detail;

import app.core.PolishCoverLoadTask;

public class SearchAdap extends RecyclerView.Adapter<SearchHolder> {
    private List<MangaInfo> mangaList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Public so the owner can drop the trailing loading row; getItemCount reads it on every call.
     */
    public boolean isLoading = true;
    /**
     * Index of the highlighted row, given by the creator and moved by each tap.
     */
    private int selected_position;
    public SearchAdap(Context context, ArrayList<MangaInfo> mangaList , int selected_position) {
        this.context = context;
        this.mangaList = mangaList;
        this.inflater = LayoutInflater.from(context);
        this.selected_position = selected_position;
    }

    @Override
    @NonNull
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a manga row and every other type is the loading row, whose holder gets a null
        // context.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_item, parent, false);

            return new SearchHolder(context, view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);

        return new SearchHolder(null, view);
    }

    @Override
    public int getItemCount() {
        // Example: 20 results with isLoading true give 21 rows, and row 20 is the loading row.
        return mangaList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= mangaList.size()) return 0;
        else return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, int position) {
        // The loading row has no data to bind.
        if (position >= mangaList.size()) return;

        final MangaInfo manga = mangaList.get(position);
        if (manga == null) return;

        holder.txtManga.setText(manga.name.replaceAll("&amp;", "&"));
        holder.txtChapters.setText(manga.chapter);

        // The same name plus ".jpg" is both the cache lookup key and the file name the load task
        // writes to.
        String img_title = manga.name + ".jpg";
        Bitmap bitmap = AppHelper.getInstance().loadScaledBitmap(img_title, AppHelper.currentDownloadPath);
        if (bitmap != null) {
            holder.imgManga.setImageBitmap(bitmap);
        }
        else {
            // The image is cleared first so a recycled holder does not show the previous row's
            // cover while the task runs.
            holder.imgManga.setImageDrawable(null);
            AppHelper.normalExecutor.execute(new PolishCoverLoadTask(holder.imgManga,
                    manga.link, manga.imgLink, img_title, AppHelper.currentDownloadPath));
        }

        holder.itemView.setOnClickListener((v) -> {
            int former_position = selected_position;
            selected_position = position;
            if (former_position != selected_position) {
                // The old row is redrawn so the bind below resets its background to transparent;
                // the tapped view is tinted directly.
                notifyItemChanged(former_position);
            }
            MangaInfo selected = mangaList.get(selected_position);
            v.setBackgroundColor(Color.LTGRAY);

            AppHelper.currentManga = selected;
            Intent intent = new Intent(context, Detail.class);
            startActivityLogged(context, intent);
        });
        // Both branches set the background because holders are reused for other positions.
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        }
        else holder.itemView.setBackgroundColor(Color.TRANSPARENT);

        if (AppHelper.isTelevision()) {
            // Losing focus makes the row transparent even when it is the selected row.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
    }

    // logs the call through SafeDK, then starts the activity unless the intent is null
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
