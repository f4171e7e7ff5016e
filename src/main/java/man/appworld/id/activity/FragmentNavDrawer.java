/*
 * Builds and drives a navigation drawer: a RecyclerView listing seven fixed screens, followed by
 * optional grouped sections taken from MangaIndoSource name arrays. onCreateView builds the rows
 * and commits a starting row. The host activity must then call setUp to bind the DrawerLayout and
 * the action bar toggle. A tap or openSelected goes through selectItem, which closes the drawer
 * and hands the row's String[] to the activity, which must implement NavigationDrawerCallbacks.
 * selectedposition is the highlighted row, and mCurrentSelectedPosition is the committed row that
 * is saved across recreation.
 */
package man.appworld.id.activity;

import man.appworld.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.MangaIndoSource;
import man.appworld.AppHelper;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.id.adapter.MyDrawerAdap;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class FragmentNavDrawer extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * The drawer is shown on launch until the user has opened it once.
     * This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Seven icon resource ids handed to the adapter, set in onCreateView before any tap can reach
     * the click listener.
     */
    private int[] images;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerListView;
    private MyDrawerAdap mMyDrawerAdapter;
    /**
     * One String[] per row: the title, then a second field. The second field is "0" for the fixed
     * rows and section headers. Otherwise it is the value the activity receives: the name, or for
     * genres the matching slug.
     */
    private List<String[]> menuItems;
    /**
     * Badge text for the seven fixed rows, indexed like them; a null entry shows no badge.
     */
    private String[] desc;
    /**
     * The drawer's own view inside the activity layout, found in setUp; every open, close and
     * isDrawerOpen call targets it.
     */
    private View mFragmentContainerView;

    /**
     * The committed row; it is the only position written to the saved instance state.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Set when onCreate gets a saved state; setUp then skips the first-launch auto-open so a
     * restored screen is not covered.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    public FragmentNavDrawer() {
    }

    /**
     * Commits a selection: records it, closes the drawer, reports the row to the activity and
     * moves the adapter highlight. Any Throwable is printed, so a call before onCreateView has
     * built the adapter does not crash.
     */
    private void selectItem(int position) {
        try {
            mCurrentSelectedPosition = position;
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            if (mCallbacks != null) {
                if (menuItems != null && menuItems.size() > position) {
                    mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
                } else {
                    mCallbacks.onNavigationDrawerItemSelected(position, null);
                }
            }
            // Keeps the highlight in step with the committed row, so later up/down moves start
            // from it.
            selectedposition = mCurrentSelectedPosition;
            mMyDrawerAdapter.setSelectedPos(selectedposition);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Stays false until setUp has supplied the DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * The highlighted row; scrollAndSelectUp/Down move it without notifying the activity until
     * openSelected commits it.
     */
    private int selectedposition;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enabled here, so onCreateOptionsMenu can add the global menu while the drawer is open.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement NavigationDrawerCallbacks; a mismatch is rethrown with a
            // clearer message, failing attachment at once.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mDrawerToggle stays null until setUp runs, so changes before that are ignored.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The source code is loaded only once per process. A missing "MANGA-SOURCE" gives an empty
        // string, which is lowercased and used for the locale and as the current source.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences sharedPreferencesSource = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String source = sharedPreferencesSource.getString("MANGA-SOURCE", "");
            source = source.toLowerCase();
            AppHelper.setLocale(getActivity().getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // Restores the committed row; onCreateView uses it as the fallback when reading the
            // same key.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu rebuilds are triggered by the toggle's open and close callbacks, so the global menu
        // appears only while the drawer is open.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences sharedPreferencesSource = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String source = sharedPreferencesSource.getString("MANGA-SOURCE", "");
            source = source.toLowerCase();
            AppHelper.currentSourceCode = source;
        }
        // The locale is applied before the rows are built, so the getString labels below come from
        // the current source's locale.
        AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);
        mDrawerListView = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {

                // Rows below AppHelper.MAX_PREVIEW_ITEMS get the icon array reset and skip the
                // header checks below, so they are always selectable.
                if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
                    images[0] = R.drawable.drawable77;
                    images[1] = R.drawable.drawable50;
                    images[2] = R.drawable.drawable57;
                    images[3] = R.drawable.drawable21;
                    images[4] = R.drawable.drawable54;
                    images[5] = R.drawable.drawable34;
                    images[6] = R.drawable.drawable32;
                }

                if (menuItems.size() > position) {
                    // From this position on, a row is rejected if its second field is "0" or if
                    // its title equals one of the section or utility labels.
                    if (position >= AppHelper.MAX_PREVIEW_ITEMS) {
                        String title = menuItems.get(position)[0];
                        String disable = menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "";
                        // Section headers are marked with "0" and cannot be selected
                        if (disable.equalsIgnoreCase("0")) {
                            return;
                        }
                        if (title.equalsIgnoreCase(AppHelper.getStringRes(R.string.label_manga_label_generes)) || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.label_manga_label_type))
                                || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.label_manga_label_status)) || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.clear_cache))
                                || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_change_source)) || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.label_reading_modes))) {
                            return;
                        }
                    }
                }
                // The highlight moves before selectItem runs, and the full refresh repaints the
                // old and the new row.
                selectedposition = position;

                mMyDrawerAdapter.notifyDataSetChanged();
                selectItem(position);
            }
        }));
        images = new int[]{R.drawable.drawable77, R.drawable.drawable50, R.drawable.drawable57, R.drawable.drawable21, R.drawable.drawable54, R.drawable.drawable34, R.drawable.drawable32};

        // Starting rows: a restored position is kept; 1 (favorites) when launched from a
        // notification, 3 (updates) when offline, otherwise the stored default screen.
        boolean notifFlag = getActivity().getIntent().getBooleanExtra("Notification-Flag", false);
        if (savedInstanceState != null) {
            // Falls back to the value onCreate already restored if the key is absent.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        } else if (notifFlag) {
            mCurrentSelectedPosition = 1;
        } else {
            if (AppHelper.isNetworkAvailable(getContext())) {
                mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
            } else {
                mCurrentSelectedPosition = 3;
            }
        }
        // The highlight starts on the same row that is committed at the end of this method.
        selectedposition = mCurrentSelectedPosition;

        desc = new String[]{null, null, null, null, null, null, null};

        menuItems = new ArrayList<>();
        menuItems.add(new String[]{getString(R.string.downloaded_title), "0"});
        menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
        menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
        menuItems.add(new String[]{getString(R.string.menu_update), "0"});
        menuItems.add(new String[]{getString(R.string.menu_history), "0"});
        menuItems.add(new String[]{getString(R.string.menu_comment), "0"});
        menuItems.add(new String[]{getString(R.string.menu_about), "0"});

        // Each non-empty name array adds one header row marked "0", then one row per name. For
        // example, three status names add four rows.
        if (MangaIndoSource.statusNames.length > 0) {
            menuItems.add(new String[]{getString(R.string.label_manga_label_type), "0"});
            List<String[]> groupItems = new ArrayList<>();
            for (int i = 0; i < MangaIndoSource.statusNames.length; i++) {
                groupItems.add(new String[]{MangaIndoSource.statusNames[i], MangaIndoSource.statusNames[i]});
            }
            menuItems.addAll(groupItems);
        }

        if (MangaIndoSource.emptyNames.length > 0) {
            menuItems.add(new String[]{getString(R.string.label_reading_modes), "0"});
            List<String[]> groupItems = new ArrayList<>();
            for (int i = 0; i < MangaIndoSource.emptyNames.length; i++) {
                groupItems.add(new String[]{MangaIndoSource.emptyNames[i], MangaIndoSource.emptyNames[i]});
            }
            menuItems.addAll(groupItems);
        }

        if (MangaIndoSource.genreNames.length > 0) {
            menuItems.add(new String[]{getString(R.string.label_manga_label_status), "0"});
            List<String[]> groupItems = new ArrayList<>();
            for (int i = 0; i < MangaIndoSource.genreNames.length; i++) {
                // genreSlugs is indexed in step with genreNames, so it must be at least as long.
                groupItems.add(new String[]{MangaIndoSource.genreNames[i], MangaIndoSource.genreSlugs[i]});
            }
            menuItems.addAll(groupItems);
        }

        mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems,
                desc, images, selectedposition);

        mDrawerListView.setAdapter(mMyDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));

        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Reports the starting row to the activity as soon as the view is built. The drawer close
        // inside it is skipped because setUp has not yet supplied the layout.
        selectItem(mCurrentSelectedPosition);
        return mDrawerListView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops reporting to a detached activity.
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home button first, so it opens or closes the drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the committed row, not a highlight that has been moved but not opened.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Stops at the last row. Refreshing two rows from the old index repaints both rows, e.g. 4
     * to 5 refreshes 4 and 5.
     */
    public void scrollAndSelectDown() {
        if (selectedposition >= menuItems.size() - 1) return;
        selectedposition++;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
    }

    public void scrollAndSelectUp() {
        if (selectedposition <= 0) return;
        selectedposition--;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        // The new row and the one below it are refreshed; for example, 5 to 4 repaints rows 4 and
        // 5.
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
    }

    public void setCommentsBadge(int count) {
        if (count > 0) {
            // Index 6 is the seventh fixed row. A positive count is shown as text; zero or a
            // negative count removes the badge.
            desc[6] = String.valueOf(count);
        } else {
            desc[6] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setFavoritesBadge(int count) {
        if (count > 0) {
            // Index 1 is the favorites row; for example, a count of 3 sets the badge to "3".
            desc[1] = String.valueOf(count);
        } else {
            desc[1] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setFollowBadge(int count) {
        if (count > 0) {
            // Index 2 is the follow row; zero or below clears the badge.
            desc[2] = String.valueOf(count);
        } else {
            desc[2] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    @SuppressLint("ResourceType")
    public void
    setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Called by the activity after this fragment's view exists. The id must name the drawer
        // view in the activity layout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        try {
            // A failure setting the drawer shadow is only printed, so setup goes on without a
            // shadow.
            mDrawerLayout.setDrawerShadow(R.drawable.left, GravityCompat.START);
        } catch (Exception some) {
            some.printStackTrace();
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_line_menu_24dp);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's colorAccent; SRC_IN paints the menu icon's opaque pixels in that
        // color.
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);

        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(drawable);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_line_menu_24dp, R.drawable.ic_line_menu_24dp) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Callbacks can arrive after the fragment is removed; isAdded guards the
                // getActivity calls.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    // commit() writes the preference synchronously, so the drawer is not
                    // auto-opened again on later launches.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                // Rebuilds the options menu so onCreateOptionsMenu sees the new open state.
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // The drawer auto-opens only until the user has opened it once, and never when restoring.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Posted so syncState runs after the layout pass, once the drawer's restored open state is
        // known.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Registers the toggle so the open and close callbacks above fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void touchDrawer() {
        if (mDrawerLayout != null) {
            // Toggles the drawer; it does nothing before setUp.
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
        }
    }

    public void openSelected() {
        // Commits the highlighted row, telling the activity and closing the drawer.
        selectItem(selectedposition);
    }

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int itemPosition, String[] items);
    }
}
