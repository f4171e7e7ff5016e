/*
 * Builds the navigation drawer list and tells the host activity which row was chosen. onCreateView
 * fills menuItems with eight fixed rows, each with the id "0", then one row per genre name paired
 * with its id, and selects the start row. setUp, which the host must call with its DrawerLayout,
 * wires the drawer toggle and the action bar icon. selectItem records the choice, closes the
 * drawer and calls the host, whose callbacks are set in onAttach. The desc array holds the row
 * badges and images holds the row icons, and both are handed to MyDrawerAdap.
 */
package man.appworld.zh.activity;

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

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.zh.adapter.MyDrawerAdap;

import app.core.MangaChineseSource;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class FragmentNavDrawer extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * The drawer is shown on launch until the user manually expands it. This shared preference
     * tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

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
    private View mFragmentContainerView;
    /**
     * Row last committed through selectItem. It is saved in onSaveInstanceState and restored on
     * recreation.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Set when onCreate receives saved state, so that setUp skips opening the drawer on its own.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    private MyDrawerAdap mMyDrawerAdapter;

    /**
     * Each entry is {label, id}, and the host callback receives the same array.
     */
    private List<String[]> menuItems;
    /**
     * Badge text per row, where null means no badge. The badge setters write indices 1, 2 and 6.
     */
    private String[] desc;
    private int[] images;
    /**
     * Row highlighted in the adapter. scrollAndSelectUp and scrollAndSelectDown move it without
     * committing it; openSelected commits it.
     */
    private int selectedposition;


    /**
     * Records the row, closes the drawer if setUp has run, and passes the row's entry to the host.
     * Any failure, such as the adapter not yet existing, is only logged.
     */
    private void selectItem(int position) {
        try {
            mCurrentSelectedPosition = position;
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            if (mCallbacks != null) {
                // A position past the end of the list, such as 50 in a list of 20 rows, sends null
                // as the entry.
                if (menuItems != null && menuItems.size() > position) {
                    mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
                } else {
                    mCallbacks.onNavigationDrawerItemSelected(position, null);
                }
            }

            selectedposition = mCurrentSelectedPosition;

            // The adapter highlight follows the committed row, so the list and the host agree.
            mMyDrawerAdapter.setSelectedPos(selectedposition);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    @SuppressLint("ResourceType")
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The activity's layout must already hold fragmentId; the view found here is the one the
        // drawer opens and closes.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // A failure to set the shadow drawable is logged and does not stop setup.
        try {
            mDrawerLayout.setDrawerShadow(R.drawable.dm_drawer_shadow, GravityCompat.START);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Requires an AppCompatActivity host that has a support action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The drawer icon is tinted with the theme's themeColor attribute before it becomes the up
        // indicator.
        Drawable d = getResources().getDrawable(R.drawable.dl_ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.themeColor, value, true);
        d.setColorFilter(value.data, PorterDuff.Mode.SRC_IN);

        actionBar.setHomeAsUpIndicator(d);


        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), // host Activity
                mDrawerLayout,                    // DrawerLayout object
                R.drawable.dl_ic_drawer, R.drawable.dl_ic_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Drawer events can arrive after the fragment is detached, when getActivity
                // returns null, so the callback returns early.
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
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // commit writes the flag to storage synchronously, so later creations read
                    // true and no longer open the drawer on their own.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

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

        // The toggle becomes the drawer's listener, replacing any set earlier, so the open and
        // closed callbacks above fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // A host that does not implement NavigationDrawerCallbacks fails attachment with a
            // clearer message.
            mCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.

        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The source key is read once per process into currentSourceCode. Later instances reuse it
        // and do not read the preference again.
        if (AppHelper.currentSourceCode == null) {
            // The stored key is lower-cased and applied as the app locale before it is cached.
            String userAgent = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getActivity().getApplicationContext(), userAgent);
            AppHelper.currentSourceCode = userAgent;
        }

        // onDrawerOpened later sets this flag to true.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            // Restores the committed row; onCreateView reads the same key again with this value as
            // its default.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Same fallback as in onCreate, without its setLocale call, because the locale is applied
        // just below on every view creation.
        if (AppHelper.currentSourceCode == null) {
            String userAgent = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.currentSourceCode = userAgent;
        }

        AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);

        mDrawerListView = (RecyclerView) inflater.inflate(R.layout.dm_navigation_drawer, container, false);

        // Clicks arrive through this touch listener rather than through the adapter, so rows to
        // ignore are filtered here before selectItem runs.
        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {

                // For a row in the first MAX_PREVIEW_ITEMS positions, the seven icon slots are
                // rewritten with the same drawables used at creation.
                if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
                    images[0] = R.drawable.ic_menu_home_w;
                    images[1] = R.drawable.ic_menu_favorite_w;
                    images[2] = R.drawable.ic_menu_follow_w;
                    images[3] = R.drawable.ic_menu_view_sequential_w;
                    images[4] = R.drawable.ic_menu_whatshot_w;
                    images[5] = R.drawable.ic_menu_search;
                    images[6] = R.drawable.ic_menu_blocked_w;

                }

                // At or past MAX_PREVIEW_ITEMS, a row whose id is "0" or whose label matches a
                // heading string does nothing. Examples are the genre heading when it falls in
                // that range and a genre whose id is "0". A row with no id field counts as id "".
                if (menuItems.size() > position && position >= AppHelper.MAX_PREVIEW_ITEMS) {

                    String itemStr = menuItems.get(position)[0];
                    String itemPos = menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "";

                    if (itemPos.equalsIgnoreCase("0"))
                        return;
                    else if (itemStr.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_a_z)) ||
                            itemStr.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_status)) ||
                            itemStr.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_genre)) ||
                            itemStr.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_suggestion)) ||
                            itemStr.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_categories)) ||
                            itemStr.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_all_categories)))
                        return;

                }

                // The highlight moves and the adapter refreshes before the selection is passed on.
                selectedposition = position;
                mMyDrawerAdapter.notifyDataSetChanged();

                selectItem(position);
            }
        }));


        // Seven icon slots for rows 0 to 6; the genre heading and the genre rows have no slot
        // here.
        images = new int[]{R.drawable.ic_menu_home_w, R.drawable.ic_menu_favorite_w, R.drawable.ic_menu_follow_w, R.drawable.ic_menu_view_sequential_w, R.drawable.ic_menu_whatshot_w, R.drawable.ic_menu_search, R.drawable.ic_menu_blocked_w};


        // Start screen: a recreated view keeps the restored row, a notification launch opens row 1,
        // no network opens row 3, otherwise the helper's default screen is used.
        if (savedInstanceState != null)
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false))
            mCurrentSelectedPosition = 1;
        else if (AppHelper.isNetworkAvailable(getContext()))
            mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
        else
            mCurrentSelectedPosition = 3;

        selectedposition = mCurrentSelectedPosition;
        // Seven badge slots for rows 0 to 6, all empty at the start.
        desc = new String[]{null, null, null, null, null, null, null};

        menuItems = new ArrayList<>();
        menuItems.add(new String[]{getString(R.string.nav_drawer_home), "0"});
        menuItems.add(new String[]{getString(R.string.nav_drawer_favorites), "0"});
        menuItems.add(new String[]{getString(R.string.nav_drawer_follow), "0"});
        menuItems.add(new String[]{getString(R.string.nav_drawer_library), "0"});
        menuItems.add(new String[]{getString(R.string.nav_drawer_top), "0"});
        menuItems.add(new String[]{getString(R.string.nav_drawer_latest), "0"});
        menuItems.add(new String[]{getString(R.string.nav_drawer_search), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_top_genre), "0"});

        List<String[]> menuItemsExtended = new ArrayList<>();
        // Names and ids are paired by index, so genreIds needs at least as many entries as
        // genreNames.
        for (int i = 0; i < MangaChineseSource.genreNames.length; i++)
            menuItemsExtended.add(new String[]{MangaChineseSource.genreNames[i], MangaChineseSource.genreIds[i]});

        menuItems.addAll(menuItemsExtended);

        mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems, desc, images, selectedposition);
        mDrawerListView.setAdapter(mMyDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Selecting the start row here lets the host show a screen as soon as the view exists;
        // onAttach has already set mCallbacks.
        selectItem(mCurrentSelectedPosition);

        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // False before setUp, when there is no drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * A count of 0 or less removes the badge, while a count of 12 shows "12" on row 1.
     */
    public void setFavoritesBadge(int count) {
        if (count > 0)
            desc[1] = String.valueOf(count);
        else
            desc[1] = null;

        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Same rule as the favorites badge, applied to row 2.
     */
    public void setFollowBadge(int count) {
        if (count > 0)
            desc[2] = String.valueOf(count);
        else
            desc[2] = null;

        mMyDrawerAdapter.notifyDataSetChanged();
    }


    /**
     * Same rule as the favorites badge, applied to row 6.
     */
    public void setCommentsBadge(int count) {
        if (count > 0)
            desc[6] = String.valueOf(count);
        else
            desc[6] = null;

        mMyDrawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.

        if (mDrawerLayout != null && isDrawerOpen()) {
            // The global menu is inflated only while the drawer is open; otherwise the current
            // screen's menu applies.
            inflater.inflate(R.menu.main_menu, menu);
            showGlobalContextActionBar();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the committed row, not the highlight moved by the scroll methods.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a later selection reaches no activity; selectItem checks for null.
        mCallbacks = null;
    }

    public void touchDrawer() {
        // Does nothing before setUp.
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView))
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            else
                mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void openSelected() {
        selectItem(selectedposition);
    }

    /**
     * Moves the highlight up one row without telling the host and stops at row 0. Going from 4 to
     * 3 refreshes rows 3 and 4, so both redraw.
     */
    public void scrollAndSelectUp() {

        if (selectedposition <= 0)
            return;

        --selectedposition;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);

        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
    }

    /**
     * Moves the highlight down one row without telling the host. Going from 3 to 4 refreshes rows
     * 3 and 4.
     */
    public void scrollAndSelectDown() {
        // Stops at the last row.
        if (selectedposition >= menuItems.size() - 1)
            return;

        ++selectedposition;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);

        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, String[] entry);

    }
}
