/*
 * Caches the views of one manga row for a RecyclerView adapter. The constructor resolves every
 * text, image, button and swipe view from the inflated row once by id. The public fields then let
 * an adapter fill, show or hide them on each bind instead of searching the tree again, while the
 * context stays private to the holder.
 */
package man.appworld.module;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import man.appworld.R;

public class MangaHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    /**
     * Nothing in this class reads or writes iPosition; it is 0 until someone outside assigns it.
     */
    public int iPosition;

    public LinearLayout contentLayout;
    public CheckBox cbxManga;
    public TextView txtManga;
    public TextView txtUpdate;
    public TextView txtChapters;
    public TextView txtGenres;
    public TextView txtViews;
    public TextView txtDesc;
    public TextView txtStorage;
    public TextView txtDownload;
    public TextView txtPercent;
    public TextView txtComment;
    public ImageView imgManga;
    public ImageView imgNew;
    public ImageView imgFavorites;
    public ImageView imgFollow;
    public ImageView imgRateOn;
    public ImageView imgRateOff;
    public ImageButton btnDownload;
    public ImageButton btnShow;
    public SwipeLayout swipeLayout;

    private Context mContext;

    public MangaHolder(Context context, View itemView) {
        super(itemView);

        // A null context skips every lookup, so all view fields stay null and the row's views
        // cannot be reached through this holder.
        if (context == null) {
            return;
        }

        mContext = context;
        // Each id must exist in the row layout passed in: findViewById returns null for a missing
        // id, and that null is stored without a check.
        contentLayout = itemView.findViewById(R.id.contentLayout);
        cbxManga = itemView.findViewById(R.id.cbxManga);
        txtManga = itemView.findViewById(R.id.txtManga);
        txtChapters = itemView.findViewById(R.id.txtChapters);
        txtUpdate = itemView.findViewById(R.id.txtUpdate);
        txtGenres = itemView.findViewById(R.id.txtGenres);
        txtViews = itemView.findViewById(R.id.txtViews);
        txtDesc = itemView.findViewById(R.id.txtDesc);
        txtDownload = itemView.findViewById(R.id.txtDownload);
        txtStorage = itemView.findViewById(R.id.txtStorage);
        txtPercent = itemView.findViewById(R.id.txtPercent);
        txtComment = itemView.findViewById(R.id.txtComment);
        imgRateOn = itemView.findViewById(R.id.imgRateOn);
        imgRateOff = itemView.findViewById(R.id.imgRateOff);
        imgManga = itemView.findViewById(R.id.imgManga);
        imgNew = itemView.findViewById(R.id.imgNew);
        imgFavorites = itemView.findViewById(R.id.imgFavorites);
        imgFollow = itemView.findViewById(R.id.imgFollow);
        btnDownload = itemView.findViewById(R.id.btnDownload);
        btnShow = itemView.findViewById(R.id.btnShow);
        // The swipe container comes from the daimajia SwipeLayout library and is found under the
        // id swipe_layout, which is spelled differently from the other ids.
        swipeLayout = itemView.findViewById(R.id.swipe_layout);
    }

    public void bindManga(final MangaInfo manga) {

    }

    @Override
    public void onClick(View v) {

    }
}
