/*
 * Caches the views of one settings row, which can hold a spinner, a switch, a segmented radio
 * group, an info button or an image button alongside its icon, title and value texts. The
 * constructor finds every one of them and sets a default look: icon, title and value are shown,
 * while the image button, spinner, info button and storage text are gone. A row therefore shows
 * only its icon, title and value until something makes another control visible.
 */
package man.appworld.module;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kyleduo.switchbutton.SwitchButton;

import man.appworld.R;
import man.appworld.all.segmented.SegmentedRadioGroup;

public class SettingHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    public int iPosition;

    public ImageButton imageButton;
    public ImageButton btnInfo;
    public TextView itemTitle;
    public TextView itemValue;
    public TextView storageInfo;

    public ImageView itemIcon;
    public Spinner spinner;
    public SwitchButton switchButton;
    public SegmentedRadioGroup segmentControl;

    private Context mContext;

    public SettingHolder(Context context, View itemView) {
        super(itemView);

        if (context == null) {
            return;
        }

        mContext = context;
        itemIcon = itemView.findViewById(R.id.itemIcon);
        itemTitle = itemView.findViewById(R.id.itemTitle);
        itemValue = itemView.findViewById(R.id.itemValue);
        storageInfo = itemView.findViewById(R.id.storageInfo);
        spinner = itemView.findViewById(R.id.spinner);
        btnInfo = itemView.findViewById(R.id.btnInfo);
        // The segmented group is found under the id segment_gravity, whose name does not match the
        // field.
        segmentControl = itemView.findViewById(R.id.segment_gravity);
        switchButton = itemView.findViewById(R.id.switchButton);
        imageButton = itemView.findViewById(R.id.imageButton);

        // These calls dereference six of the looked-up views, so the layout must contain all of
        // them or construction throws a NullPointerException.
        itemIcon.setVisibility(View.VISIBLE);
        itemTitle.setVisibility(View.VISIBLE);
        itemValue.setVisibility(View.VISIBLE);

        // switchButton and segmentControl are not touched and keep whatever visibility the layout
        // gives them.
        imageButton.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        btnInfo.setVisibility(View.GONE);
        storageInfo.setVisibility(View.GONE);
    }

    public void bindChapter(final MangaInfo.ChapterInfo chapter) {

    }

    @Override
    public void onClick(View v) {

    }
}
