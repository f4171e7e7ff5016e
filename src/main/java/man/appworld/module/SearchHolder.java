package man.appworld.module;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import man.appworld.R;

/**
 * Caches the views of one search-result row for a RecyclerView adapter, looking up the title,
 * chapter and description texts, the cover, favorites and arrow images and the show button once in
 * the constructor.
 */
public class SearchHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    public int iPosition;

    public TextView txtManga;
    public TextView txtChapters;
    public TextView txtDesc;
    /**
     * Unlike the other views, imgArrow is private, so only code inside this holder can reach it,
     * though the constructor still looks it up.
     */
    private ImageView imgArrow;
    public ImageView imgManga;
    public ImageView imgFavorites;
    public ImageButton btnShow;

    private Context mContext;

    public SearchHolder(Context context, View itemView) {
        super(itemView);

        // A null context skips every lookup and all view fields stay null.
        if (context == null) {
            return;
        }

        mContext = context;
        txtManga = itemView.findViewById(R.id.txtManga);
        txtChapters = itemView.findViewById(R.id.txtChapters);
        txtDesc = itemView.findViewById(R.id.txtDesc);
        imgManga = itemView.findViewById(R.id.imgManga);
        imgFavorites = itemView.findViewById(R.id.imgFavorites);
        btnShow = itemView.findViewById(R.id.btnShow);
        imgArrow = itemView.findViewById(R.id.imgArrow);
    }

    public void bindSearch(final MangaInfo manga) {
    }

    @Override
    public void onClick(View v) {
    }
}
