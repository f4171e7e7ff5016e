/*
 * Holds the views of one chapter row in a RecyclerView list. The constructor looks up the row's
 * checkbox, name and detail texts, download text, swipe container and the two read-state views
 * once, so an adapter can fill them on each bind without searching the view tree again.
 */
package man.appworld.module;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import man.appworld.R;

public class ChapterHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    /**
     * Nothing in this class sets iPosition, so it stays 0 until code holding the holder assigns
     * it.
     */
    public int iPosition;

    public LinearLayout contentLayout;
    public CheckBox cbxChapter;
    public TextView txtChapterName;
    public TextView txtChapterDetail;
    public TextView txtDownload;
    public SwipeLayout swipeLayout;
    public View readView;
    public View readOffView;

    private Context mContext;

    public ChapterHolder(Context context, View itemView) {
        super(itemView);

        // With a null context only the base ViewHolder keeps the item view; every view field stays
        // null.
        if (context == null) {
            return;
        }

        mContext = context;
        contentLayout = itemView.findViewById(R.id.contentLayout);
        cbxChapter = itemView.findViewById(R.id.cbxChapter);
        txtChapterName = itemView.findViewById(R.id.txtChapterName);
        txtChapterDetail = itemView.findViewById(R.id.txtChapterDetail);
        txtDownload = itemView.findViewById(R.id.txtDownload);
        swipeLayout = itemView.findViewById(R.id.swipe_layout);
        readOffView = itemView.findViewById(R.id.readOffView);
        readView = itemView.findViewById(R.id.readView);
    }

    public void bindChapter(final MangaInfo.ChapterInfo chapter) {

    }

    @Override
    public void onClick(View v) {

    }
}
