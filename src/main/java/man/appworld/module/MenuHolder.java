/*
 * Caches the title, description and icon views of one menu row for a RecyclerView adapter.
 * bindMenu's signature takes two string arrays and an int array, and a null context leaves all
 * three view fields null.
 */
package man.appworld.module;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import man.appworld.R;

public class MenuHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    public TextView tvTitle;
    public TextView tvDesc;
    public ImageView ivIcon;

    private Context mContext;

    public MenuHolder(Context context, View itemView) {
        super(itemView);

        if (context == null) {
            return;
        }

        mContext = context;
        tvTitle = itemView.findViewById(R.id.tvTitle);
        ivIcon = itemView.findViewById(R.id.ivIcon);
        tvDesc = itemView.findViewById(R.id.tvDesc);
    }

    public void bindMenu(final String[] title_list
            , final String[] desc_list
            , final int[] icon_list) {
    }

    @Override
    public void onClick(View v) {

    }
}
