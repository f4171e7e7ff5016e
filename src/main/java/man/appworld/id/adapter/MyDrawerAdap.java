package man.appworld.id.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.module.MenuHolder;

/**
 * Drawer menu adapter. Each row shows the first string of its menuItems entry, plus an optional
 * icon and badge text taken at the same index. Rows 0 to 6 are the fixed sections; from row 7 on
 * come the status and genre groups, whose headers carry "0" as their second string.
 */
public class MyDrawerAdap extends RecyclerView.Adapter<MenuHolder> {
    private List<String[]> menuItems;
    private String[] desc;
    private Context context;
    private int[] images;
    private int selectedposition;

    /**
     * images and desc may be shorter than menuItems. Rows past their end hide the icon or badge.
     */
    public MyDrawerAdap(Context context, List<String[]> menuItems, String[] desc, int[] images, int selectedposition) {
        this.context = context;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selectedposition;
    }

    @Override
    @NonNull
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_drawer_item, parent, false);
        return new MenuHolder(context, view);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        String[] item = menuItems.get(position);
        holder.tvTitle.setText(item[0]);
        // Visibility is set both ways because a recycled holder keeps the previous row's state.
        if (images.length <= position) holder.ivIcon.setVisibility(View.GONE);
        else {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[position]);
        }

        // A badge shows only when the index is within desc and the entry is non-null.
        if (desc.length <= position || desc[position] == null) holder.tvDesc.setVisibility(View.GONE);
        else {
            holder.tvDesc.setVisibility(View.VISIBLE);
            holder.tvDesc.setText(desc[position]);
            // Row 6 (comments) gets a different badge background from the other rows.
            holder.tvDesc.setBackgroundResource(position == 6 ? R.drawable.alert_icon : R.drawable.menuicon_bg_desc);
        }
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16f);
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);

        Resources.Theme theme = context.getTheme();
        TypedValue titleColorValue = new TypedValue();
        TypedValue menuBgValue = new TypedValue();
        theme.resolveAttribute(R.attr.menu_background_color, menuBgValue, true);
        final int menuBgColor = menuBgValue.data;

        // Rows 0 to 6 each take their own theme attribute for the title colour. Group headers
        // (second string "0" past the fixed rows) are drawn as unselectable bars; the entries
        // under them share one colour in normal weight and smaller size.
        int[] rowColors = {R.attr.menu_search_text_color, R.attr.menu_favorite_text_color, R.attr.menu_latest_text_color, R.attr.menu_genres_text_color, R.attr.menu_reversesort_text_color, R.attr.menu_settings_text_color, R.attr.menu_features_text_color};
        int bgColor = 0;
        if (position < rowColors.length) {
            theme.resolveAttribute(rowColors[position], titleColorValue, true);
        } else if (item.length > 1 && "0".equals(item[1])) {
            holder.itemView.setClickable(false);
            holder.itemView.setFocusable(false);
            theme.resolveAttribute(R.attr.menu_quick_links_text_color, titleColorValue, true);
            bgColor = menuBgColor;
        } else {
            holder.tvTitle.setTypeface(null, Typeface.NORMAL);
            holder.tvTitle.setTextSize(14f);
            theme.resolveAttribute(R.attr.menu_other_text_color, titleColorValue, true);
        }
        holder.tvTitle.setTextColor(titleColorValue.data);

        TypedValue tv = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColorSelected, tv, true);
        final int focusColor = tv.data;

        holder.itemView.setBackgroundColor(position == selectedposition ? focusColor : bgColor);

        // On TV, focus swaps the background to the focus colour; losing focus restores it.
        if (AppHelper.isTelevision()) {
            final int normalColor = position == selectedposition ? focusColor : bgColor;
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? focusColor : normalColor));
        }
    }

    /**
     * This only stores the index. The adapter must be notified for the old and new rows to redraw.
     */
    public void setSelectedPos(int selectedposition) {
        this.selectedposition = selectedposition;
    }
}
