package man.appworld.ar.adapter;

import man.appworld.R;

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
import man.appworld.module.MenuHolder;

/**
 * Drawer menu adapter. Each row is a String array, the title at index 0 and at index 1 the genre's
 * English name, or "0" for the seven sections and the headings. Positions 0 to 6 are the sections,
 * each with its own theme text colour; a later row carrying "0" is a heading.
 */
public class MyDrawerAdap extends RecyclerView.Adapter<MenuHolder> {

    private Context context;
    private List<String[]> menuItems;
    private String[] desc;
    private int[] images;
    private int selectedposition;

    private static final int[] SECTION_COLORS = {R.attr.menu_search_text_color, R.attr.menu_favorite_text_color,
            R.attr.menu_latest_text_color, R.attr.menu_genres_text_color, R.attr.menu_reversesort_text_color,
            R.attr.menu_settings_text_color, R.attr.menu_features_text_color};

    public MyDrawerAdap(Context context, List<String[]> menuItems, String[] desc, int[] images, int selected_position) {
        this.context = context;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = images;
        this.selectedposition = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull final MenuHolder viewholder, final int position) {
        viewholder.tvTitle.setText(menuItems.get(position)[0]);
        // The icon and badge arrays cover only the sections; later rows hide those views.
        if (images.length <= position) {
            viewholder.ivIcon.setVisibility(View.GONE);
        } else {
            viewholder.ivIcon.setVisibility(View.VISIBLE);
            viewholder.ivIcon.setImageResource(images[position]);
        }
        if (desc.length <= position || desc[position] == null) {
            viewholder.tvDesc.setVisibility(View.GONE);
        } else {
            viewholder.tvDesc.setVisibility(View.VISIBLE);
            viewholder.tvDesc.setText(desc[position]);
            // The comments badge (position 6) gets the alert background.
            viewholder.tvDesc.setBackgroundResource(position == 6 ? R.drawable.alert_icon : R.drawable.menuicon_bg_desc);
        }

        // Reset on every bind, since a recycled row may carry a genre row's style.
        viewholder.tvTitle.setTypeface(null, Typeface.BOLD);
        viewholder.tvTitle.setTextSize(16);
        viewholder.itemView.setClickable(true);
        viewholder.itemView.setFocusable(true);

        Resources.Theme theme = context.getTheme();
        final TypedValue typedValue = new TypedValue();
        TypedValue backgroundColorValue = new TypedValue();
        theme.resolveAttribute(R.attr.menu_background_color, backgroundColorValue, true);
        int backgroundColor = backgroundColorValue.data;
        // Background when the row is neither selected nor focused; headings keep the menu background.
        int restingColor = 0;

        if (position < SECTION_COLORS.length) {
            theme.resolveAttribute(SECTION_COLORS[position], typedValue, true);
            viewholder.tvTitle.setTextColor(typedValue.data);
        } else if ("0".equals(menuItems.get(position)[1])) {
            // Headings cannot be clicked or focused.
            viewholder.itemView.setClickable(false);
            viewholder.itemView.setFocusable(false);
            theme.resolveAttribute(R.attr.menu_heading_text_color, typedValue, true);
            viewholder.tvTitle.setTextColor(typedValue.data);
            restingColor = backgroundColor;
        } else {
            // Genre rows use normal weight at size 14.
            viewholder.tvTitle.setTypeface(null, Typeface.NORMAL);
            theme.resolveAttribute(R.attr.menu_other_text_color, typedValue, true);
            viewholder.tvTitle.setTextColor(typedValue.data);
            viewholder.tvTitle.setTextSize(14);
        }

        TypedValue menuSelected = new TypedValue();
        theme.resolveAttribute(R.attr.header_color, menuSelected, true);
        int colorSelection = menuSelected.data;
        viewholder.itemView.setBackgroundColor(position == selectedposition ? colorSelection : restingColor);
        if (AppHelper.isTelevision()) {
            // On losing focus the row returns to its resting colour, or to the selection colour
            // when it is the selected row.
            final int unfocusedColor = position == selectedposition ? colorSelection : restingColor;
            viewholder.itemView.setOnFocusChangeListener((view, hasFocus) ->
                    view.setBackgroundColor(hasFocus ? colorSelection : unfocusedColor));
        }
    }

    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, final int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_drawer_item, viewGroup, false);
        return new MenuHolder(context, view);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * Only stores the index; rows show the new selection once the caller notifies the adapter.
     */
    public void setSelectedPos(int selectedposition) {
        this.selectedposition = selectedposition;
    }
}
