/*
 * Builds and runs the navigation drawer list. onCreateView fills menuItems with eleven fixed
 * titles followed by source-specific entries, shows them through MyDrawerAdap, and reports the
 * starting screen to the host. Clicks and selectItem report a position and its title to the host
 * through NavDrawerListener. The host must call setUp after the view exists to connect the
 * DrawerLayout and the action-bar toggle. mCurrentSelectedPosition is the last item chosen and is
 * kept in instance state. selectedposition is the highlighted row, which scrollAndSelectUp/Down
 * move and openSelected activates. desc holds badge text for the first seven rows.
 */
package man.appworld.en.activity;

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
import java.util.Arrays;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.en.adapter.MyDrawerAdap;

import app.core.MangaEnglishSource;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class FragmentNavDrawer extends Fragment{

    /**
     * The drawer is shown on launch until the user opens it manually.
     * This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavDrawerListener mCallbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Last item passed to selectItem; saved under STATE_SELECTED_POSITION.
     */
    private int mCurrentSelectedPosition = 0;

    /**
     * Highlighted row. It can move away from mCurrentSelectedPosition through the scroll methods
     * until openSelected is called.
     */
    private int selectedposition;
    /**
     * desc holds a badge string per row, where null means no badge. titles holds the eleven fixed
     * labels.
     */
    private String[] desc, titles;
    /**
     * Icons for the first seven rows, in the same order as titles.
     */
    private int[] images;
    /**
     * The full drawer list. Positions past the fixed titles depend on the source-specific list
     * lengths.
     */
    private List<String> menuItems;
    private MyDrawerAdap mMyDrawerAdapter;


    private boolean mUserLearnedDrawer;
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private boolean mFromSavedInstanceState;

    /**
     * Closes the drawer and sends the position and its title to the host. The title is "" when the
     * position is out of range. It then highlights the row. Any exception is printed and ignored,
     * so steps already done stay done.
     */
    private void selectItem(int position)
    {
        try
        {
            mCurrentSelectedPosition = position;
            if (mDrawerLayout != null)
            { mDrawerLayout.closeDrawer(mFragmentContainerView); }
            if (mCallbacks != null) {
                if (menuItems != null && menuItems.size() > position)
                {
                    mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
                }
                else
                {
                    mCallbacks.onNavigationDrawerItemSelected(position, "");
                }
            }
            selectedposition = mCurrentSelectedPosition;
            mMyDrawerAdapter.setSelectedPos(selectedposition);
        }
        catch(Throwable th) { th.printStackTrace(); }
    }

    /**
     * Used while the drawer is open, so the action bar shows a plain title in standard navigation
     * mode.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        // The host must be an AppCompatActivity; otherwise the cast throws.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public boolean isDrawerOpen() {
        // Always false before setUp has supplied the layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement NavDrawerListener; otherwise attachment fails with a
            // ClassCastException.
            mCallbacks = (NavDrawerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first creation reads MANGA-SOURCE, which is "" when unset. It is lower-cased,
        // applied as the locale and kept in currentSourceCode, so later instances skip this block.
        if(AppHelper.currentSourceCode == null)
        {
            String strSrc = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                    .getString("MANGA-SOURCE", "");
            strSrc = strSrc.toLowerCase();
            AppHelper.setLocale(getActivity().getApplicationContext(), strSrc);
            AppHelper.currentSourceCode = strSrc;
        }
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            // A restore sets mFromSavedInstanceState, so the first-launch drawer opening in setUp
            // does not happen again after a restore.
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu is inflated only while the drawer is open. The toggle rebuilds the menu
        // on every open and close.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(AppHelper.currentSourceCode == null) //Keep Source configuration current.
        {
            String strSrc = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                    .getString("MANGA-SOURCE", "");
            strSrc = strSrc.toLowerCase();
            AppHelper.currentSourceCode = strSrc;
        }
        // The locale is applied on every view creation, before the titles below are read.
        AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);
        mDrawerListView = (RecyclerView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {

                // Taps on the first MAX_PREVIEW_ITEMS rows write back the same seven icons the
                // array was created with.
                if(position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS)
                {
                    images[0] = R.drawable.ic_nav_all_manga;
                    images[1] = R.drawable.is_favorites;
                    images[2] = R.drawable.manga_follow_on;
                    images[3] = R.drawable.ic_nav_downloads;
                    images[4] = R.drawable.ic_nav_recents;
                    images[5] = R.drawable.nd_settings;
                    images[6] = R.drawable.ic_drawer_comments;
                }
// These menu items do not switch to another screen
                if (menuItems.size() > position && position >= AppHelper.MAX_PREVIEW_ITEMS)
                {
                    String text = menuItems.get(position);

                    if (text.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_a_z)) ||
                            text.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_status)) ||
                            text.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_genre)) ||
                            text.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_lists)) ||
                            text.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_sources)) ||
                            text.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_types)) ) {
                        return;
                    }
                }
                // Other rows are highlighted and then handed to selectItem.
                selectedposition = position;
                mMyDrawerAdapter.notifyDataSetChanged();

                selectItem(position);
            }

        }));

        // Eleven fixed entries. Indices 0 to 6 line up with images and desc, so 1 is favorites, 2
        // is follow, 3 is downloads and 6 is comments.
        titles = new String[]{
                getString(R.string.drawer_home),
                AppHelper.getStringRes(R.string.drawer_favorites),
                AppHelper.getStringRes(R.string.drawer_follow),
                AppHelper.getStringRes(R.string.drawer_download),
                AppHelper.getStringRes(R.string.drawer_recent),
                AppHelper.getStringRes(R.string.drawer_setting),
                AppHelper.getStringRes(R.string.drawer_comment),
                AppHelper.getStringRes(R.string.drawer_top_status),
                AppHelper.getStringRes(R.string.card_ended),
                AppHelper.getStringRes(R.string.card_status),
                AppHelper.getStringRes(R.string.drawer_top_genre)
        };

        images = new int[]{R.drawable.ic_nav_all_manga, R.drawable.is_favorites,
                R.drawable.manga_follow_on, R.drawable.ic_nav_downloads, R.drawable.ic_nav_recents,
                R.drawable.nd_settings, R.drawable.ic_drawer_comments
        };

// Select the initial selection for the requested screen
        if (savedInstanceState != null)
        {
            // Starting row priority: saved state first, then 1 (favorites) when opened from a
            // notification, then the configured default when online, else 3 (downloads).
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        }
        else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false))
        {
            mCurrentSelectedPosition = 1;
        }
        else if (AppHelper.isNetworkAvailable(getContext()))
        {
            mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
        }
        else
        {   // No network connection
            mCurrentSelectedPosition = 3;
        }

        // The highlight starts on the selected row. The seven-slot desc starts all null, so no
        // badges show.
        selectedposition = mCurrentSelectedPosition;

        // Init Desc
        desc = new String[]{null, null, null, null, null, null, null};

        // A resizable copy of titles so the source entries can be appended.
        menuItems = new ArrayList<String>(Arrays.asList(titles));           //Inject the navigation menu according to the configuration of the application
        if(MangaEnglishSource.mangadexMode)
        {
            menuItems.addAll(MangaEnglishSource.NAV_ITEMS_MANGADEX);
        }
        else
        {
            menuItems.addAll(MangaEnglishSource.NAV_ITEMS_BATO);
        }
        // Menu order is titles, then the site-specific items, then this label, then
        // EXTRA_NAV_ITEMS. Every position after the titles shifts with the length of the
        // MangaEnglishSource lists.
        menuItems.add(AppHelper.getStringRes(R.string.drawer_a_z));
        menuItems.addAll(MangaEnglishSource.EXTRA_NAV_ITEMS);

// Initialize the navigation menu item adapter
        mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems, desc,
                images, selectedposition);
        mDrawerListView.setAdapter(mMyDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Reports the starting screen to the host as soon as the view is built.
        selectItem(mCurrentSelectedPosition);
        return mDrawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // selectItem checks for null, so selections after detach reach no host.
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button first; it exists only after setUp.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the chosen item, not the highlighted row; onCreate and onCreateView read it back.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }
    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    @SuppressLint("ResourceType")
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must run after the activity's layout holds this fragment's container.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        try {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The drawer icon is tinted with the theme's white attribute using SRC_IN, then set as the
        // up indicator.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);

        // Get Theme Color
        Resources.Theme  theme = getActivity().getTheme();
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.white, value, true);
        int color = value.data;

        // Set Color to Drawable
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(drawable);

            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.drawable.ic_drawer) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // After detach getActivity is null, so the callback returns early.
                    if (!isAdded()) {
                        return;
                    }
                    // Rebuilding the menu lets onCreateOptionsMenu switch back to the activity's
                    // own menu.
                    getActivity().supportInvalidateOptionsMenu();
                }
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (!isAdded()) {
                        return;
                    }
                    // The first open records the learned flag with commit, so later launches skip
                    // the automatic opening.
                    if (!mUserLearnedDrawer) {
                        mUserLearnedDrawer = true;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                    }
                    // Rebuilding the menu lets onCreateOptionsMenu swap in the global menu while
                    // the drawer is open.
                    getActivity().supportInvalidateOptionsMenu();
                }
            };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Registering the toggle makes its open and close overrides run and keeps the indicator in
        // step with the drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }


    public void touchDrawer() {
        // Does nothing before setUp; otherwise opens or closes the drawer depending on its current
        // state.
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
        }
    }

    public void openSelected() {
        // Activates the row reached with the scroll methods, the same way a tap does.
        selectItem(selectedposition);
    }

    public void scrollAndSelectDown() {
        // Stops at the last row; it stays selected.
        if (selectedposition >= menuItems.size() - 1) {
            return;
        }
        selectedposition = selectedposition + 1;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        // Redraws the old and new rows. For example, moving from 4 to 5 refreshes rows 4 and 5.
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);


    }

    public void scrollAndSelectUp() {
        // Stops at the first row.
        if (selectedposition <= 0) {
            return;
        }
        selectedposition = selectedposition - 1;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        // Moving from 5 to 4 refreshes rows 4 and 5.
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);

    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavDrawerListener {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, String title);
    }

    /**
     * Badge for row 2 (follow). A zero or negative count clears it, and 3 shows "3".
     */
    public void setFollowBadge(int count) {
        if (count > 0) {
            desc[2] = String.valueOf(count);
        } else {
            desc[2] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Badge for row 1 (favorites), with the same rule as the follow badge.
     */
    public void setFavoritesBadge(int count) {
        if (count > 0) {
            desc[1] = String.valueOf(count);
        } else {
            desc[1] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Badge for row 6 (comments), with the same rule as the follow badge.
     */
    public void setCommentsBadge(int count) {
        if (count > 0) {
            desc[6] = String.valueOf(count);
        } else {
            desc[6] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

}
