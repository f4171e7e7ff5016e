/*
 * Hosts the navigation drawer as a RecyclerView list and reports row choices to the host activity
 * through NavigationDrawerCallbacks. onAttach binds the callbacks, onCreate restores the saved row
 * and the learned-drawer flag, and onCreateView builds the rows, picks the starting row and
 * dispatches it through selectItem. The host must then call setUp with the drawer container id and
 * the DrawerLayout; until then selection does not close the drawer, touchDrawer does nothing and
 * isDrawerOpen returns false. Row taps, the up/down stepping methods and openSelected all go
 * through selectedposition, and the badge setters rewrite entries in desc before redrawing.
 */
package man.appworld.vi.activity;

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

import app.core.MangaVietSource;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.vi.adapter.MyDrawerAdap;

public class FragmentNavDrawer extends Fragment {

    /**
     * Default-preferences key recording that the drawer has been opened at least once; while it is
     * false, setUp opens the drawer on its own.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Bundle key holding mCurrentSelectedPosition across recreation; both onCreate and
     * onCreateView read it.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private MyDrawerAdap mMyDrawerAdapter;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Row last passed to selectItem; this is the value onSaveInstanceState keeps.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Set when onCreate receives a saved state, so setUp does not auto-open the drawer on a
     * restore.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    /**
     * Highlighted row, which can run ahead of mCurrentSelectedPosition: the stepping methods move
     * it without telling the host, and openSelected then dispatches it.
     */
    private int selectedposition;
    /**
     * Badge texts by row index, seven entries matching images; null means no badge, and the
     * setters write only indices 1, 2 and 6.
     */
    private String[] desc;
    private int[] images;
    /**
     * Each row is {title, link}; past the preview range, a link of "0" makes taps on that row do
     * nothing.
     */
    private List<String[]> menuItems;

    /**
     * Closes the drawer if setUp has run, hands the host the row at position (or null when
     * position is past menuItems), then moves the adapter highlight. Any Throwable, such as one
     * from a call before onCreateView has created the adapter, is printed and swallowed, so
     * callers never see a failure.
     */
    private void selectItem(int position) {
        try {
            mCurrentSelectedPosition = position;
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            if (mCallbacks != null) {
                // Example: with eight fixed rows and three source rows, position 10 passes the
                // last source row and position 11 passes null.
                if (menuItems != null && menuItems.size() > position)
                    mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
                else
                    mCallbacks.onNavigationDrawerItemSelected(position, null);
            }
            selectedposition = mCurrentSelectedPosition;
            mMyDrawerAdapter.setSelectedPos(selectedposition);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the action bar to a plain title in standard navigation mode; getActionBar's result
     * is used directly, so a support action bar must exist.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Fails with a clear message when the host activity does not implement
     * NavigationDrawerCallbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * Lets the toggle refresh its indicator; skipped before setUp creates the toggle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only when no source code is cached yet: reads "MANGA-SOURCE" from the "RootInfo"
        // preferences, lowercases it, applies it as the app locale and caches it in AppHelper.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String source = (prefs.getString("MANGA-SOURCE", "")).toLowerCase();
            AppHelper.setLocale(getActivity().getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }

        // Read once here; onDrawerOpened later sets it both in memory and in preferences.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // Restored row; onCreateView reads the same key again and uses the bundle value there.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu is added only while the drawer is open; the toggle invalidates the menu
        // on every open and close, so this check runs again.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Same fallback as onCreate, but the locale is then applied to this fragment's context on
        // every view creation, before getString reads the drawer titles below.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            AppHelper.currentSourceCode = (prefs.getString("MANGA-SOURCE", "")).toLowerCase();
        }
        AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);
        mDrawerListView = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View v, int position) {
                // Rows inside the preview range reset the icon array to the defaults assigned
                // after this listener is registered; indices 0 to 6 are written, so images must
                // keep at least seven entries.
                if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
                    images[0] = R.drawable.ic_nav_all_manga;
                    images[1] = R.drawable.is_favorites;
                    images[2] = R.drawable.manga_follow_on;
                    images[3] = R.drawable.ic_nav_downloads;
                    images[4] = R.drawable.ic_nav_recents;
                    images[5] = R.drawable.nd_settings;
                    images[6] = R.drawable.ic_drawer_comments;
                }
                // Past the preview range, a row whose link is "0" or whose title matches one of
                // the section header strings cannot be selected: the tap returns without changing
                // the highlight or notifying the host.
                if (menuItems.size() > position && position >= AppHelper.MAX_PREVIEW_ITEMS) {
                    String header = menuItems.get(position)[0];
                    // A row with only a title gets an empty link, so it passes the "0" check and
                    // goes on to the header comparison.
                    String hasLink = (menuItems.get(position).length > 1) ? menuItems.get(position)[1] : "";
                    if (hasLink.equalsIgnoreCase("0"))
                        return;
                    if (header.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_a_z)) ||
                            header.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_status)) ||
                            header.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_genre)) ||
                            header.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_lists)) ||
                            header.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_sources)) ||
                            header.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_types))) {
                        return;
                    }
                }
                // An accepted tap redraws the whole list, then dispatches through selectItem,
                // which also closes the drawer.
                selectedposition = position;
                mMyDrawerAdapter.notifyDataSetChanged();
                selectItem(position);
            }
        }));

        // Seven icons for the first seven rows; desc has the same length.
        images = new int[]{R.drawable.ic_nav_all_manga, R.drawable.is_favorites, R.drawable.manga_follow_on, R.drawable.ic_nav_downloads, R.drawable.ic_nav_recents, R.drawable.nd_settings, R.drawable.ic_drawer_comments};

        // A restored view keeps the restored row. Opening from a notification selects row 1.
        // Otherwise the stored default screen is used, or row 3 when there is no network.
        boolean backNotif = getActivity().getIntent().getBooleanExtra("Notification-Flag", false);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        } else if (backNotif) {
            mCurrentSelectedPosition = 1;
        } else {
            if (AppHelper.isNetworkAvailable(getContext()))
                mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
            else
                mCurrentSelectedPosition = 3;
        }
        selectedposition = mCurrentSelectedPosition;

        // All null, so no badges show until a setter runs.
        desc = new String[]{null, null, null, null, null, null, null};

        // The eight fixed rows come first, each marked "0". Rows from MangaVietSource are appended after
        // them, so they start at position 8 and the fixed positions never shift.
        menuItems = new ArrayList<>();
        menuItems.add(new String[]{getString(R.string.drawer_home), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_favorites), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_follow), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_download), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_recent), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_setting), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_comment), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_top_genre), "0"});

        List<String[]> rootMenuItems = new ArrayList<>();

        // A sourceId of "0" picks the English lists. Titles and links are read by the same
        // index, so each links array must be at least as long as its titles.
        if (MangaVietSource.sourceId.equalsIgnoreCase("0")) {
            for (int i = 0; i < MangaVietSource.titlesEn.length; i++)
                rootMenuItems.add(new String[]{MangaVietSource.titlesEn[i], MangaVietSource.linksEn[i]});
        } else {
            for (int i = 0; i < MangaVietSource.titlesAlt.length; i++)
                rootMenuItems.add(new String[]{MangaVietSource.titlesAlt[i], MangaVietSource.linksAlt[i]});
        }

        menuItems.addAll(rootMenuItems);

        // The adapter gets menuItems, desc and images as built here, together with the starting
        // highlight.
        mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems, desc, images, selectedposition);
        mDrawerListView.setAdapter(mMyDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Dispatches the starting row to the host on every view creation, including after a
        // restore; the drawer close inside is skipped until setUp has set mDrawerLayout.
        selectItem(mCurrentSelectedPosition);

        return mDrawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference; selectItem then skips the host call.
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button tap that opens or closes the drawer; other items get
        // the default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last dispatched row, not selectedposition, so a highlight moved by the
        // stepping methods but never opened is not kept on recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    public void scrollAndSelectDown() {
        // Stops at the last row; it stays selected.
        if (selectedposition >= menuItems.size() - 1) return;
        selectedposition++;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        // Redraws the old and new rows: moving from 4 to 5 refreshes rows 4 and 5.
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
    }

    public void scrollAndSelectUp() {
        // Stops at row 0.
        if (selectedposition <= 0)
            return;
        selectedposition--;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        // The range starts at the new row: moving from 5 to 4 refreshes rows 4 and 5.
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
    }

    /**
     * Row 6 carries the comments badge; a count of zero or less clears it. All three setters need
     * onCreateView to have run, since desc and the adapter are created there.
     */
    public void setCommentsBadge(int count) {
        if (count > 0)
            desc[6] = String.valueOf(count);
        else
            desc[6] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Example: setFavoritesBadge(12) writes "12" into desc[1]; setFavoritesBadge(0) sets it back
     * to null.
     */
    public void setFavoritesBadge(int count) {
        if (count > 0)
            desc[1] = String.valueOf(count);
        else
            desc[1] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setFollowBadge(int count) {
        if (count > 0)
            desc[2] = String.valueOf(count);
        else
            desc[2] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    @SuppressLint("ResourceType")
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        try {
            // A failure while setting the shadow is printed and setup continues.
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Tints the drawer icon with the color the theme resolves for R.attr.white; SRC_IN keeps
        // the icon's shape and replaces its color. The result becomes the up indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme mTheme = getActivity().getTheme();
        final TypedValue value = new TypedValue();
        mTheme.resolveAttribute(R.attr.white, value, true);
        int primaryColor = value.data;
        upArrow.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(upArrow);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.drawable.ic_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is removed, when there is no
                // activity whose menu can be invalidated.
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
                // The first open marks the drawer as learned; commit writes the flag
                // synchronously.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Auto-opens only on a fresh start for a user who has never opened the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Posted to the layout's queue so syncState runs after pending view work and the indicator
        // matches the drawer state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registering the toggle makes it receive the drawer's slide, open and close events.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Opens the drawer container when it is closed and closes it when it is open; does nothing
     * before setUp.
     */
    public void touchDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
        }
    }

    /**
     * Requires the host to be an AppCompatActivity.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Dispatches the row highlighted by the stepping methods, making it the current selection.
     */
    public void openSelected() {
        selectItem(selectedposition);
    }

    /**
     * The host gets the position and the row's {title, link} array, or null for a position past
     * the list.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, String[] menu);
    }
}
