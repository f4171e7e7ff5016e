/*
 * Fills the rows of a RecyclerView drawer menu from a list of string arrays, with optional icons
 * and descriptions taken from arrays indexed by the same position. RecyclerView calls
 * onCreateViewHolder to inflate a row and onBindViewHolder to fill it. Binding sets the title,
 * icon and description, then picks text colour, size and clickability by position, and last paints
 * the background from the theme. The stored selected position decides which row gets the
 * highlight, and setSelectedPos changes it for rows bound afterwards.
 */
package man.appworld.ru.adapter;

import man.appworld.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MenuHolder;

/**
 * Drawer menu adapter. Each menu row is a String array with the title at index 0 and, for rows
 * past position 7, a link at index 1. Positions 0 to 6 are the fixed screens, each with its own
 * theme text colour; position 7 and every row whose link is "0" are section headings.
 */
public class MyDrawerAdap extends RecyclerView.Adapter<MenuHolder> {

    /**
     * Used to resolve theme attributes on every bind and handed to each MenuHolder.
     */
    private Context context;
    private List<String[]> menuItems;
    /**
     * Indexed by row position like menuItems, but may be shorter: rows at or past its length show
     * no description, and a null entry also hides it.
     */
    private String[] desc;
    /**
     * Indexed by row position. Rows at or past its length hide the icon, so with seven images
     * every row from position 7 on has none.
     */
    private int[] images;
    /**
     * Row painted with the theme's header_color instead of its resting colour.
     */
    private int selectedposition;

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
        // Visibility is set on both branches because holders are recycled, and a row could
        // otherwise keep an icon state from an earlier position.
        if (this.images.length <= position) {
            viewholder.ivIcon.setVisibility(View.GONE);
        } else {
            viewholder.ivIcon.setVisibility(View.VISIBLE);
            viewholder.ivIcon.setImageResource(this.images[position]);
        }

        if (this.desc.length <= position) {
            viewholder.tvDesc.setVisibility(View.GONE);
        } else if (this.desc[position] == null) {
            viewholder.tvDesc.setVisibility(View.GONE);
        } else {
            viewholder.tvDesc.setVisibility(View.VISIBLE);
            viewholder.tvDesc.setText(this.desc[position]);
            // The description at position 6 sits on the alert background, and every other shown
            // description uses the normal badge background.
            if (position == 6) {
                viewholder.tvDesc.setBackgroundResource(R.drawable.alert_icon);
            } else {
                viewholder.tvDesc.setBackgroundResource(R.drawable.menuicon_bg_desc);
            }
        }

        // Bold 16sp and clickable are reset on every bind as defaults. The switch below overrides
        // them for headings and link rows, so a recycled heading view becomes clickable again when
        // reused for a screen row.
        viewholder.tvTitle.setTypeface(null, Typeface.BOLD);
        viewholder.tvTitle.setTextSize(16);
        viewholder.itemView.setClickable(true);
        viewholder.itemView.setFocusable(true);

        // resolveAttribute with resolveRefs true follows references, so for colour attributes the
        // data field holds the final ARGB colour.
        Resources.Theme theme = context.getTheme();
        final TypedValue typedValue = new TypedValue();
        TypedValue backgroundColorValue = new TypedValue();
        theme.resolveAttribute(
                R.attr.menu_background_color, backgroundColorValue, true);
        int backgroundColor = backgroundColorValue.data;
        // Background used when the item is neither selected nor focused; headings keep the menu background
        int restingColor = 0;

        // Positions 0 to 6 get one fixed colour attribute each. Position 7 and rows with link "0"
        // become headings, and everything else is styled as a plain link.
        switch (position){
            case 0:
                theme.resolveAttribute(R.attr.menu_search_text_color, typedValue, true);
                int colorSearch = typedValue.data;
                viewholder.tvTitle.setTextColor(colorSearch);
                break;
            case 1:
                theme.resolveAttribute(R.attr.menu_favorite_text_color, typedValue, true);
                int colorFavor = typedValue.data;
                viewholder.tvTitle.setTextColor(colorFavor);
                break;
            case 2:
                theme.resolveAttribute(R.attr.menu_latest_text_color, typedValue, true);
                int colorLatest = typedValue.data;
                viewholder.tvTitle.setTextColor(colorLatest);
                break;
            case 3:
                theme.resolveAttribute(R.attr.menu_genres_text_color, typedValue, true);
                int colorGenres = typedValue.data;
                viewholder.tvTitle.setTextColor(colorGenres);
                break;
            case 4:
                theme.resolveAttribute(R.attr.menu_reversesort_text_color, typedValue, true);
                int colorRSort = typedValue.data;
                viewholder.tvTitle.setTextColor(colorRSort);
                break;
            case 5:
                theme.resolveAttribute(R.attr.menu_settings_text_color, typedValue, true);
                int colorSettings = typedValue.data;
                viewholder.tvTitle.setTextColor(colorSettings);
                break;
            case 6:
                theme.resolveAttribute(R.attr.menu_features_text_color, typedValue, true);
                int colorFeatures = typedValue.data;
                viewholder.tvTitle.setTextColor(colorFeatures);
                break;
            case 7:
                // Position 7 is the first section heading. It cannot be clicked or focused, and it
                // rests on the menu background.
                viewholder.itemView.setBackgroundColor(backgroundColor);
                viewholder.itemView.setClickable(false);
                viewholder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.menu_quick_links_text_color, typedValue, true);
                int QuickLinkHeading = typedValue.data;
                viewholder.tvTitle.setTextColor(QuickLinkHeading);
                restingColor = backgroundColor;
                break;
            default :
                // Rows at position 8 and beyond must have at least two elements, or reading the
                // link throws. Section headings (link "0") are not clickable.
                if (menuItems.get(position)[1].equalsIgnoreCase("0")) {
                    viewholder.itemView.setBackgroundColor(backgroundColor);
                    viewholder.itemView.setClickable(false);
                    viewholder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.menu_heading_text_color, typedValue, true);
                    int QuickLink = typedValue.data;
                    viewholder.tvTitle.setTextColor(QuickLink);
                    restingColor = backgroundColor;
                }else {
                    // Link rows are lighter and smaller than the screen rows, at normal weight and
                    // 14sp against bold 16sp.
                    viewholder.tvTitle.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.menu_other_text_color, typedValue, true);
                    int colorOther = typedValue.data;
                    viewholder.tvTitle.setTextColor(colorOther);
                    viewholder.tvTitle.setTextSize(14);
                }
                break;
        }

        // header_color serves as the selection colour for both the selected row and, on
        // television, the focused row.
        TypedValue menuSelected = new TypedValue();
        theme.resolveAttribute(R.attr.header_color, menuSelected, true);
        int colorSelection = menuSelected.data;

        // Selection wins over the resting colour, so even a heading at the selected position is
        // highlighted. Other screen and link rows keep restingColor 0, which is a fully
        // transparent ARGB colour.
        if (position == selectedposition) {
            viewholder.itemView.setBackgroundColor(colorSelection);
        } else {
            viewholder.itemView.setBackgroundColor(restingColor);
        }
        if (AppHelper.isTelevision()) {
            // Copied into a final local because restingColor is reassigned above and so cannot be
            // captured by the lambda. On losing focus the selected row returns to the selection
            // colour, any other row to its resting colour.
            final int unfocusedColor = position == selectedposition ? colorSelection : restingColor;
            viewholder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(colorSelection);
                } else {
                    view.setBackgroundColor(unfocusedColor);
                }
            });
        }
    }

    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the layout parameters are resolved.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_drawer_item, viewGroup, false);
        // The adapter's context is passed, not the parent's, so the holder sees the same theme
        // used for colours here.
        return new MenuHolder(context, view);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public int getItemCount() {
        // Only menuItems sets the row count. The desc and images arrays never limit it.
        return menuItems.size();
    }

    /**
     * Only stores the position. A row changes its highlight when it is next bound, so the caller
     * has to notify the adapter of the change.
     */
    public void setSelectedPos(int selectedposition) {
        this.selectedposition = selectedposition;
    }
}
