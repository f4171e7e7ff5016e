/*
 * Builds and drives a side navigation drawer whose rows are a fixed block of screen titles
 * followed by MangaSpanishSource genre aliases, an A-Z label and alphabet letters. The host
 * activity must implement NavigationDrawerCallbacks, which onAttach checks, and must call setUp
 * with this fragment's container id; setUp wires the DrawerLayout, the toggle and the action bar
 * icon that selectItem, touchDrawer and isDrawerOpen depend on. A row is chosen by touch, by
 * scrollAndSelectUp or scrollAndSelectDown followed by openSelected, or once at view creation.
 * selectItem then closes the drawer, reports the position and row text to the activity and moves
 * the adapter highlight. The badge setters write counts into desc and refresh the adapter.
 */
package man.appworld.es.activity;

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

import app.core.MangaSpanishSource;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.es.adapter.MyDrawerAdap;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class FragmentNavDrawer extends Fragment {

    /**
     * Shared preference key tracking whether the user has opened the drawer manually.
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
    /**
     * Assigned only by setUp and null until then, which is why selectItem, touchDrawer and
     * isDrawerOpen check it first.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The RecyclerView inflated in onCreateView, returned as the fragment's whole view.
     */
    private RecyclerView mDrawerListView;
    /**
     * Fixed leading rows in order: 0 home, 1 favorites, 2 follow, 3 download, 4 recent, 5 setting,
     * 6 comment, then a status label, ended, status and a genre label at 7 to 10.
     */
    private String titles[];
    /**
     * One slot per icon row, holding a count as text or null for no count; only slots 1, 2 and 6
     * are ever set, by the badge setters.
     */
    private String desc[];
    /**
     * Icons for rows 0 to 6 only.
     */
    private int images[];
    /**
     * titles, then genre aliases, the A-Z label and the alphabet letters; an index here is the
     * adapter row and the position sent to the callbacks.
     */
    private List<String> menuItems;
    /**
     * Row currently highlighted, moved by the scroll methods without opening anything;
     * mCurrentSelectedPosition is the row last opened and is the only one saved in the state
     * bundle.
     */
    private int selectedposition;
    private int mCurrentSelectedPosition = 0;
    private View mFragmentContainerView;
    private boolean mUserLearnedDrawer;
    /**
     * True when recreated from saved state, which stops setUp from auto-opening the drawer again.
     */
    private boolean mFromSavedInstanceState;
    private MyDrawerAdap mMyDrawerAdapter;
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    public FragmentNavDrawer() {
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     * @param fragmentId
     *            The android:id of this fragment in its activity's layout.
     * @param drawerLayout
     *            The DrawerLayout containing this fragment's UI.
     */
    @SuppressLint("ResourceType")
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // This view, not a gravity, is what openDrawer, closeDrawer and isDrawerOpen are given
        // throughout the class.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // A failure to set the shadow is only logged, so the rest of setup still runs.
        try {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // tint the drawer indicator with the color from the theme attribute
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Resolves the theme attribute into primaryColor; its data is used as the tint color, and
        // SRC_IN keeps the icon's shape while replacing its colors.
        Drawable d =getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue primaryColor = new TypedValue();
        theme.resolveAttribute(R.attr.white, primaryColor, true);
        d.setColorFilter(primaryColor.data, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(d);
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(),
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.drawable.ic_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity would
                // be null.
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

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // commit writes synchronously, so the flag is stored before the menu is
                    // rebuilt.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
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
                // Matches the indicator to the drawer's open or closed state once layout has run,
                // covering a drawer restored open.
                mDrawerToggle.syncState();
            }
        });

        // Without this registration the overridden open and close handlers never run and the
        // indicator never animates.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Opens a row: records it as current, closes the drawer if setUp has run, sends the row text
     * to the activity and moves the adapter highlight. Any Throwable is logged and swallowed, so a
     * failing callback or missing adapter leaves the UI as it was. Example: position 3 sends the
     * download title; a position past the end of menuItems, or menuItems still null, sends "".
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
                    mCallbacks.onNavigationDrawerItemSelected(position, "");
                }
            }
            selectedposition = mCurrentSelectedPosition;
            mMyDrawerAdapter.setSelectedPos(mCurrentSelectedPosition);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a clearer message.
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
        // The static AppHelper.currentSourceCode caches the stored source name in lower case, so
        // only the first fragment reads "RootInfo". A missing key gives "".
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences prfs = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String lastUsedReader = prfs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getActivity().getApplicationContext(), lastUsedReader);
            AppHelper.currentSourceCode = lastUsedReader;
        }
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // The restored position is reused by onCreateView, and the flag keeps setUp from opening
        // the drawer again.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Same cached lookup as onCreate, but setLocale below runs on every view creation, not
        // only when the cache was empty.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences prfs =
                    getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            AppHelper.currentSourceCode = prfs.getString("MANGA-SOURCE","").toLowerCase();
        }
        AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);

        // The layout's root must itself be a RecyclerView, or this cast fails.
        mDrawerListView = (RecyclerView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(
                getContext(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // restore the default drawer icons
                if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
                    // Resets all seven icon slots; images only has entries 0 to 6.
                    images[0] = R.drawable.ic_nav_all_manga;
                    images[1] = R.drawable.is_favorites;
                    images[2] = R.drawable.manga_follow_on;
                    images[3] = R.drawable.ic_nav_downloads;
                    images[4] = R.drawable.ic_nav_recents;
                    images[5] = R.drawable.nd_settings;
                    images[6] = R.drawable.ic_drawer_comments;
                }

                // Do not handle clicks on section labels
                if (menuItems.size() > position && position >= AppHelper.MAX_PREVIEW_ITEMS) {
                    String item = menuItems.get(position);
                    if (item.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_a_z)) ||
                            item.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_status)) ||
                            item.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_genre)) ||
                            item.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_lists)) ||
                            item.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_sources)) ||
                            item.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_types))) {
                        return;
                    }
                }
                // The highlight is set before selectItem, so a failing selectItem still leaves the
                // tapped row highlighted.
                selectedposition = position;
                mMyDrawerAdapter.notifyDataSetChanged();
                selectItem(position);
            }
        }));

        // The badge setters and the fixed start positions (1 after a notification, 3 when offline)
        // depend on this order.
        titles = new String[]{getString(R.string.drawer_home),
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

        images = new int[]{
                R.drawable.ic_nav_all_manga,
                R.drawable.is_favorites,
                R.drawable.manga_follow_on,
                R.drawable.ic_nav_downloads,
                R.drawable.ic_nav_recents,
                R.drawable.nd_settings,
                R.drawable.ic_drawer_comments,
        };

        // True only when the hosting intent carries the Notification-Flag extra.
        boolean doAutoUpdate = getActivity().getIntent()
                .getBooleanExtra("Notification-Flag", false);
        // A restored position is kept. Opening from a notification goes to row 1. Otherwise the
        // configured default screen is used when online, and row 3 when offline.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        } else if (doAutoUpdate) {
            mCurrentSelectedPosition = 1;
        } else {
            if (AppHelper.isNetworkAvailable(getContext())) {
                mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
            } else {
                mCurrentSelectedPosition = 3;
            }
        }
        selectedposition = mCurrentSelectedPosition;

        // Seven nulls, one per icon row, so no counts appear until a badge setter runs.
        String[] empty = new String[7];
        empty[0] = null;
        empty[1] = null;
        empty[2] = null;
        empty[3] = null;
        empty[4] = null;
        empty[5] = null;
        empty[6] = null;
        desc = empty;

        // Copied into an ArrayList because Arrays.asList returns a fixed-size list that addAll
        // would reject.
        List<String> subList = new ArrayList<>(Arrays.asList(titles));
        subList.addAll(MangaSpanishSource.genreAliases);
        subList.add(AppHelper.getStringRes(R.string.drawer_a_z));
        subList.addAll(MangaSpanishSource.alphabetIndex);
        menuItems = subList;
        // The adapter starts with selectedposition as its highlighted row.
        mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems, desc, images, selectedposition);
        mDrawerListView.setAdapter(mMyDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Opens the starting screen right away, so the activity gets its first callback during
        // view creation.
        selectItem(mCurrentSelectedPosition);

        return mDrawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With this cleared, selectItem after detach still updates the highlight but skips the
        // callback.
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle a tap on the home indicator by opening or closing the drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the opened row is saved; a highlight moved by the scroll methods without opening is
        // lost on recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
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

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Moves only the highlight; nothing opens until openSelected. Example: from 4 to 5, rows 4 and
     * 5 are refreshed, redrawing the old and new highlight.
     */
    public void scrollAndSelectDown() {
        // Stops at the last row.
        if (selectedposition >= menuItems.size() - 1) {
            return;
        }
        selectedposition = selectedposition + 1;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition-1, 2);
    }

    public void scrollAndSelectUp() {
        // Stops at the first row. Example: from 5 to 4, the range starting at 4 with length 2
        // refreshes rows 4 and 5.
        if (selectedposition <= 0) {
            return;
        }
        selectedposition = selectedposition - 1;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
    }

    /**
     * Opens the highlighted row, as though it had been tapped.
     */
    public void openSelected() {
        selectItem(selectedposition);
    }

    /**
     * Switches the drawer open or closed; does nothing before setUp.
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
     * False before setUp has supplied the layout.
     */
    public boolean isDrawerOpen() {
        return (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView));
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, String sphraseText);
    }

    /**
     * Writes into the favorites row's slot; a count of 0 or less clears it. Example: 12 stores
     * "12". desc and the adapter are created in onCreateView, so this must be called after it.
     */
    public void setFavoritesBadge(int favsCount) {
        if (favsCount > 0) {
            desc[1] = String.valueOf(favsCount);;
        } else {
            desc[1] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Same rule for the follow row's slot 2.
     */
    public void setFollowBadge(int followCount) {
        if (followCount > 0) {
            desc[2] = String.valueOf(followCount);
        } else {
            desc[2] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }


    /**
     * Same rule for the comment row's slot 6, even though the parameter is named favsCount.
     */
    public void setCommentsBadge(int favsCount) {
        if (favsCount > 0) {
            desc[6] = String.valueOf(favsCount);;
        } else {
            desc[6] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }
}
