package man.appworld.it.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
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
import man.appworld.it.adapter.MyDrawerAdap;

import app.core.MangaItalianoSource;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class FragmentNavDrawer extends Fragment {

    /*
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /*
     * Shared preference tracking whether the user has opened the drawer; until then
     * the drawer is shown on launch.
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

    private RecyclerView mDrawerListView;
    private View mFragmentContainerView;
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    private MyDrawerAdap mMyDrawerAdapter;
    private int[] images;

    private String[] desc;
    private int selectedposition;
    private String[] titles;
    private DrawerLayout mDrawerLayout;
    private List<String> menuItems;

    /**
     * Makes position the current selection, closes the drawer, tells the host activity and moves
     * the adapter highlight. If the adapter is not built yet, the failure is printed after the
     * callback has already run.
     */
    private void selectItem(int position) {
        try {
            mCurrentSelectedPosition = position;
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            if (mCallbacks != null) {
                // A position past the end of menuItems still reaches the callback, with an empty
                // name instead of a title.
                if (menuItems != null && menuItems.size() > position) {
                    mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
                } else {
                    mCallbacks.onNavigationDrawerItemSelected(position, "");
                }
            }

            // Keeps the highlighted row in step with the selected position, so later scroll calls
            // start from here.
            selectedposition = mCurrentSelectedPosition;
            mMyDrawerAdapter.setSelectedPos(selectedposition);

        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Updates the action bar to show the global app 'context' while the drawer is open.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    @SuppressLint("ResourceType")
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs the activity's view to exist, because the drawer panel is looked up by id in the
        // activity layout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        try {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Tints the menu icon with the theme's colorControlNormal so it matches the other action
        // bar controls.
        Drawable d = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorControlNormal, typedValue, true);
        int color = typedValue.data;
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        actionBar.setHomeAsUpIndicator(d);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.ic_menu_white_24dp, /* "open drawer" description */
                R.drawable.ic_menu_white_24dp /* "close drawer" description */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Drawer events can arrive after the fragment is detached, when getActivity()
                // would be null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                // If the user hasn't 'learned' about the drawer, set the setting so the user is aware of the drawer.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // commit() writes synchronously, so the flag is stored before the drawer is
                    // used again.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // On a first launch the drawer starts open, unless the fragment is coming back from saved
        // state.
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

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * The host must be an AppCompatActivity with a support action bar; callers use the result
     * without a null check.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the callbacks fails here with a clearer message than
            // a later cast would give.
            mCallbacks = (NavigationDrawerCallbacks) activity;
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

        // The locale is set from the stored source only once per process; currentSourceCode being
        // non-null marks it as done.
        if (AppHelper.currentSourceCode == null) {
            String source = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getActivity().getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }
        // Read in the flag indicating whether or not the user has demonstrated awareness of the drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (AppHelper.currentSourceCode == null) {
            String source = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.currentSourceCode = source;
        }
        // The locale is applied before the row titles below are read through getStringRes.
        AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);

        mDrawerListView = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer2, container, false);

        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {

                // Any tap in the first MAX_PREVIEW_ITEMS rows resets the seven fixed icons; images
                // must hold at least seven entries.
                if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
                    images[0] = R.drawable.ic_nav_selected_01;
                    images[1] = R.drawable.ic_nav_selected_02;
                    images[2] = R.drawable.ic_nav_selected_03;
                    images[3] = R.drawable.ic_nav_selected_04;
                    images[4] = R.drawable.ic_nav_selected_05;
                    images[5] = R.drawable.ic_nav_selected_06;
                    images[6] = R.drawable.ic_nav_selected_07;
                }
                // These extra entries are not selectable
                boolean clickAblePos = true;
                // Rows past the fixed ones whose text matches help, settings, exit, folder, about
                // or dark mode are neither highlighted nor selected. Positions past the end of the
                // list stay clickable.
                if (menuItems.size() > position) {
                    if (position >= AppHelper.MAX_PREVIEW_ITEMS) {
                        String txt = menuItems.get(position);
                        if (txt.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_item_help))
                                || txt.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_item_settings))
                                || txt.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_item_exit))
                                || txt.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_item_folder))
                                || txt.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_item_about))
                                || txt.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_item_dark_mode))
                        ) {
                            clickAblePos = false;
                        }
                    }

                }
                if (clickAblePos) {
                    selectedposition = position;
                    mMyDrawerAdapter.notifyDataSetChanged();

                    selectItem(position);
                }
            }

        }));

        // The first seven rows are fixed; their indexes line up with images and desc.
        titles = new String[]{
                getString(R.string.drawer_item_home),
                AppHelper.getStringRes(R.string.drawer_item_favorite),
                AppHelper.getStringRes(R.string.drawer_item_follow),
                AppHelper.getStringRes(R.string.drawer_item_history),
                AppHelper.getStringRes(R.string.drawer_item_download),
                AppHelper.getStringRes(R.string.drawer_item_comments),
                AppHelper.getStringRes(R.string.drawer_item_browse)
        };

        images = new int[]{
                R.drawable.ic_nav_selected_01,
                R.drawable.ic_nav_selected_02,
                R.drawable.ic_nav_selected_03,
                R.drawable.ic_nav_selected_04,
                R.drawable.ic_nav_selected_05,
                R.drawable.ic_nav_selected_06,
                R.drawable.ic_nav_selected_07,


        };

        // A restored position is kept. A launch from a notification opens row 1. Otherwise the
        // default screen opens when the network is up, and row 3 opens when it is not.
        final Intent notificationIntent = getActivity().getIntent();
        boolean fromNotification = notificationIntent.getBooleanExtra("Notification-Flag", false);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
            selectedposition = mCurrentSelectedPosition;
        } else if (fromNotification) {
            selectedposition = 1;
            mCurrentSelectedPosition = 1;
        } else {
            if (AppHelper.isNetworkAvailable(getContext())) {
                mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
            } else {
                mCurrentSelectedPosition = 3;
            }
            selectedposition = mCurrentSelectedPosition;
        }

        // Badge text for each fixed row, where null means no badge; the badge setters write
        // indexes 1, 2 and 6.
        desc = new String[]{null, null, null, null, null, null, null};

        menuItems = new ArrayList<>(Arrays.asList(titles));


        // homeTemplate decides which extra entries follow the seven fixed rows: "9" gives the full
        // set, "0" the basic set, and any other value the default set.
        if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {

            menuItems.add(AppHelper.getStringRes(R.string.drawer_item_settings));
            menuItems.add(AppHelper.getStringRes(R.string.card_ended));
            menuItems.add(AppHelper.getStringRes(R.string.card_status));

            menuItems.add(AppHelper.getStringRes(R.string.drawer_item_exit));
            menuItems.addAll(MangaItalianoSource.englishGenres);
            menuItems.add(AppHelper.getStringRes(R.string.drawer_item_help));
            menuItems.addAll(MangaItalianoSource.indexLetters);
        } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {

            menuItems.add(AppHelper.getStringRes(R.string.drawer_item_settings));
            menuItems.add(AppHelper.getStringRes(R.string.card_ended));
            menuItems.add(AppHelper.getStringRes(R.string.card_status));
            menuItems.add(AppHelper.getStringRes(R.string.drawer_item_exit));
            menuItems.addAll(MangaItalianoSource.genreNamesAlt);
        } else {


            menuItems.add(AppHelper.getStringRes(R.string.drawer_item_settings));
            menuItems.addAll(MangaItalianoSource.statusNames);

            menuItems.add(AppHelper.getStringRes(R.string.drawer_item_exit));
            menuItems.addAll(MangaItalianoSource.genreNamesIt);


        }

        mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems, desc, images, selectedposition);

        mDrawerListView.setAdapter(mMyDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Firing the first selection here lets the host show its starting screen.
        selectItem(mCurrentSelectedPosition);
        return mDrawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, selectItem no longer notifies a host.
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Moves the highlight one row down and refreshes the old and new rows. For example, going from
     * 3 to 4 refreshes rows 3 and 4.
     */
    public void scrollAndSelectDown() {
        // Stops at the last row.
        if (selectedposition >= menuItems.size() - 1) {
            return;
        }
        selectedposition++;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
    }

    /**
     * Stops at row 0. Going from 4 to 3 refreshes rows 3 and 4.
     */
    public void scrollAndSelectUp() {
        if (selectedposition <= 0) {
            return;
        }
        --selectedposition;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
    }

    /**
     * A qty of zero or less removes the badge.
     */
    public void setCommentsBadge(int qty) {
        if (qty > 0) {
            desc[6] = String.valueOf(qty);
        } else {
            desc[6] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setFavoritesBadge(int qty) {
        if (qty > 0) {
            desc[1] = String.valueOf(qty);
        } else {
            desc[1] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setFollowBadge(int qty) {
        if (qty > 0) {
            desc[2] = String.valueOf(qty);
        } else {
            desc[2] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing before setUp has given the fragment a drawer.
     */
    public void touchDrawer() {
        if (mDrawerLayout != null)
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */


        void onNavigationDrawerItemSelected(int position, String name);

    }

    /**
     * Fires the selection for the highlighted row, for example after scrollAndSelectUp or
     * scrollAndSelectDown.
     */
    public void openSelected() {

        selectItem(selectedposition);
    }
}
