/*
 * Binds drawer rows whose label is the first element of each String[] in menuItems, with an icon
 * and badge taken from images and desc at the same index when present. Styling depends on position
 * alone: rows 0 to 6 are bold with a theme colour each, row 7 is an unclickable header bar, and
 * later rows are smaller entries in normal weight. The row equal to selectedposition gets the
 * theme's selected background. setSelectedPos only stores the index, so the highlight moves when
 * rows are next bound.
 */
package man.appworld.pl.adapter;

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

public class MyDrawerAdap extends RecyclerView.Adapter<MenuHolder> {
    /**
     * Only element 0 of each array is read, so each array needs at least one element.
     */
    private List<String[]> menuItems;
    /**
     * Badge texts by row; may be shorter than menuItems, and a null entry means no badge.
     */
    private String[] desc;
    private Context context;
    /**
     * Drawable resource ids by row; rows at or past its length show no icon.
     */
    private int[] images;
    /**
     * A value outside 0 to size-1 leaves every row with its normal background.
     */
    private int selectedposition;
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
        // Every row reports the same id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        holder.tvTitle.setText(menuItems.get(position)[0]);
        if (images.length <= position) holder.ivIcon.setVisibility(View.GONE);
        else {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(images[position]);
        }

        // For example, with desc of length 3, rows 3 and later never show a badge.
        if (desc.length <= position) holder.tvDesc.setVisibility(View.GONE);
        else if (desc[position] == null) holder.tvDesc.setVisibility(View.GONE);
        else {
            holder.tvDesc.setVisibility(View.VISIBLE);
            holder.tvDesc.setText(desc[position]);

            // Both branches set a background, so a recycled holder never keeps the alert drawable
            // on another row.
            if (position == 6) {
                holder.tvDesc.setBackgroundResource(R.drawable.alert_icon);
            }
            else holder.tvDesc.setBackgroundResource(R.drawable.menuicon_bg_desc);
        }
        // Bold 16sp is the default and is reset on each bind because holders are recycled; the
        // default branch below overrides it.
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setTextSize(16f);

        Resources.Theme theme = context.getTheme();
        TypedValue tv1 = new TypedValue();
        TypedValue menuBgValue = new TypedValue();
        // Resolved on every bind but used only by the row 7 header.
        theme.resolveAttribute(R.attr.menu_background_color, menuBgValue, true);
        final int menuBgColor = menuBgValue.data;

        // background used when the row is neither selected nor focused
        int bgColor = 0;
        int textColor;
        // Reset each bind so a holder recycled from the header row is clickable and focusable
        // again.
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);
        // Positions 0 to 6 differ only in which theme attribute gives the title colour.
        switch(position) {
            case 0:
                theme.resolveAttribute(R.attr.menu_search_text_color, tv1, true);
                textColor = tv1.data;
                holder.tvTitle.setTextColor(textColor);

                break;
            case 1:
                theme.resolveAttribute(R.attr.menu_favorite_text_color, tv1, true);
                textColor = tv1.data;
                holder.tvTitle.setTextColor(textColor);

                break;
            case 2:
                theme.resolveAttribute(R.attr.menu_latest_text_color, tv1, true);
                textColor = tv1.data;
                holder.tvTitle.setTextColor(textColor);

                break;
            case 3:
                theme.resolveAttribute(R.attr.menu_genres_text_color, tv1, true);
                textColor = tv1.data;
                holder.tvTitle.setTextColor(textColor);

                break;
            case 4:
                theme.resolveAttribute(R.attr.menu_reversesort_text_color, tv1, true);
                textColor = tv1.data;
                holder.tvTitle.setTextColor(textColor);

                break;
            case 5:
                theme.resolveAttribute(R.attr.menu_settings_text_color, tv1, true);
                textColor = tv1.data;
                holder.tvTitle.setTextColor(textColor);

                break;
            case 6:
                theme.resolveAttribute(R.attr.menu_features_text_color, tv1, true);
                textColor = tv1.data;
                holder.tvTitle.setTextColor(textColor);

                break;
            case 7:
                // Overwritten below by focusColor or bgColor; setting bgColor here is what keeps
                // the bar colour.
                holder.itemView.setBackgroundColor(menuBgColor);

                // With focus off, D-pad navigation passes over the header.
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);

                theme.resolveAttribute(R.attr.menu_quick_links_text_color, tv1, true);
                textColor = tv1.data;
                holder.tvTitle.setTextColor(textColor);
                bgColor = menuBgColor;

                break;
            // Positions 8 and beyond share one colour at 14sp in normal weight.
            default:
                holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                theme.resolveAttribute(R.attr.menu_other_text_color, tv1, true);
                textColor = tv1.data;
                holder.tvTitle.setTextColor(textColor);
                holder.tvTitle.setTextSize(14f);

                break;
        }

        TypedValue tv = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColorSelected, tv, true);
        final int focusColor = tv.data;

        // Example: with selectedposition 3, row 3 gets focusColor, row 7 gets menuBgColor, and the
        // others get 0, which is fully transparent.
        if (position == selectedposition) {
            holder.itemView.setBackgroundColor(focusColor);
        }
        else {
            holder.itemView.setBackgroundColor(bgColor);
        }

        // On TV, focus swaps the background to the focus color. Losing focus restores this row's
        // background: the focus color for the selected row, else bgColor.
        if (AppHelper.isTelevision()) {
            final int normalColor = position == selectedposition ? focusColor : bgColor;
            // Setting a listener replaces the previous one, so a recycled holder uses the colours
            // captured for its current row.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(focusColor);
                } else {
                    v.setBackgroundColor(normalColor);
                }
            });
        }
    }

    public void setSelectedPos(int selectedposition) {
        // Nothing is notified here; callers must have rows rebound to see the new highlight.
        this.selectedposition = selectedposition;
    }
}
