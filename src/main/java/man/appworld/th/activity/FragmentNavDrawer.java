/*
 * Hosts a navigation drawer whose list is a RecyclerView of seven fixed screen entries, then a
 * genre header, then one entry per genre from MangaThaiSite. The host activity must implement
 * NavigationDrawerCallbacks and call setUp with its DrawerLayout. Every committed choice goes
 * through selectItem, which closes the drawer, reports the position and entry to the host and
 * moves the adapter's highlight. mCurrentSelectedPosition is the committed choice that survives
 * recreation, while selectedposition is the highlight, which scrollAndSelectUp and
 * scrollAndSelectDown can move ahead of it until openSelected commits it. Badge counts are written
 * into the desc array handed to the adapter, followed by a refresh.
 */
package man.appworld.th.activity;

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
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.th.adapter.MyDrawerAdap;

import app.core.MangaThaiSite;

public class FragmentNavDrawer extends Fragment {
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Tracks whether the user has opened the drawer manually.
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
     * Stays null until setUp runs; isDrawerOpen, selectItem and touchDrawer check for that before
     * using it.
     */
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerListView;
    /**
     * The view whose id is given to setUp; it is the drawer that is opened, closed and tested.
     */
    private View mFragmentContainerView;
    /**
     * The last committed entry; onSaveInstanceState saves it, and onCreate and onCreateView
     * restore it.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Set only when state is restored; it stops setUp from opening the drawer on its own.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    /**
     * Seven icon ids, one for each fixed entry at indexes 0 to 6, in menuItems order.
     */
    private int[] images;
    /**
     * The highlighted row; the scroll methods change it without telling the host.
     */
    private int selectedposition;
    /**
     * Each entry is {title, second field}. Fixed entries and the genre header carry "0"; genre
     * entries carry the genre name.
     */
    private List<String[]> menuItems;
    /**
     * Badge text per fixed entry, where null shows no badge; only indexes 1, 2 and 6 are written,
     * by the three badge setters.
     */
    private String[] desc;
    private MyDrawerAdap mMyDrawerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When AppHelper has no source code yet, it is read from the "RootInfo" preferences,
        // lower-cased, and used to set the locale.
        if (AppHelper.currentSourceCode == null) {
            String user = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getActivity().getApplicationContext(), user);
            AppHelper.currentSourceCode = user;
        }
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            // Position restored from onSaveInstanceState; onCreateView keeps it.
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        {
            // Runs before any getString call below, so the titles are read after the locale for
            // the current source has been applied.
            if (AppHelper.currentSourceCode == null) {
                AppHelper.currentSourceCode = getActivity().getSharedPreferences("RootInfo",
                        Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            }

            AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);
        }
        mDrawerListView = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // A tap may be ignored; otherwise the tapped row becomes the highlight and is committed
        // through selectItem.
        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                String title = "";

                // For rows below AppHelper.MAX_PREVIEW_ITEMS, the seven icon slots are written
                // back to their starting ids.
                if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
                    images[0] = R.drawable.ic_nav_all_manga;
                    images[1] = R.drawable.is_favorites;
                    images[2] = R.drawable.manga_follow_on;
                    images[3] = R.drawable.ic_nav_downloads;
                    images[4] = R.drawable.ic_nav_recents;
                    images[5] = R.drawable.nd_settings;
                    images[6] = R.drawable.ic_drawer_comments;
                }

                // Rows at or past MAX_PREVIEW_ITEMS do nothing when their second field is "0" or
                // their title matches a header string. For example, the {drawer_top_genre, "0"}
                // header at index 7 is skipped if that index falls in this range. An entry with
                // only one field counts as having an empty second field.
                if (menuItems.size() > position && position >= AppHelper.MAX_PREVIEW_ITEMS) {
                    title = menuItems.get(position)[0];
                    String item2 = (menuItems.get(position)).length > 1 ? menuItems.get(position)[1] : "";
                    if (item2.equalsIgnoreCase("0")) {
                        return;
                    }
                    if (title.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_a_z))
                            || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_status))
                            || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_genre))
                            || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_lists))
                            || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_sources))
                            || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_types))) {
                        return;
                    }
                }
                // The highlight is set first and then committed; selectItem passes the same
                // position to the adapter again.
                selectedposition = position;
                mMyDrawerAdapter.notifyDataSetChanged();
                selectItem(position);
            }
        }));
        // Filled before the view is returned, so it is ready before the tap listener above can
        // read it.
        images = new int[]{R.drawable.ic_nav_all_manga, R.drawable.is_favorites, R.drawable.manga_follow_on, R.drawable.ic_nav_downloads,
                R.drawable.ic_nav_recents, R.drawable.nd_settings, R.drawable.ic_drawer_comments};

        // Picks the starting entry: a restored position is kept, a notification launch gives 1, no
        // network gives 3, otherwise the stored default screen.
        if (savedInstanceState != null) {
            // onCreate already read this key; the current value is the fallback when the key is
            // absent.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        } else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
            // Index 1 is the favorites entry in menuItems.
            mCurrentSelectedPosition = 1;
        } else {
            if (AppHelper.isNetworkAvailable(getContext())) {
                // The stored default screen is used directly as an index; if it lies past the end,
                // selectItem hands the host a null entry.
                int current_option = AppHelper.getInstance().getDefaultScreen(getContext());
                mCurrentSelectedPosition = current_option;
            } else {
                // Index 3 is the downloads entry in menuItems.
                mCurrentSelectedPosition = 3;
            }
        }

        selectedposition = mCurrentSelectedPosition;
        // Seven slots, one for each fixed entry, and all start without a badge.
        desc = new String[]{null, null, null, null, null, null, null};

        menuItems = new ArrayList<>();
        menuItems.add(new String[]{getString(R.string.drawer_home), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_favorites), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_follow), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_download), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_recent), "0"}); // 4
        menuItems.add(new String[]{getString(R.string.drawer_setting), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_comment), "0"});
        // The header sits right after the fixed entries, so the genres begin at index 8.
        menuItems.add(new String[]{getString(R.string.drawer_top_genre), "0"});

        List<String[]> list = new ArrayList<>();

        // Each genre becomes {genres[i], genreNames[i]}, so genreNames must be at least as long as
        // genres.
        for (int i = 0; i < MangaThaiSite.genres.length; i++) {
            list.add(new String[]{MangaThaiSite.genres[i], MangaThaiSite.genreNames[i]});
        }

        menuItems.addAll(list);

        mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems, desc, images, selectedposition);

        mDrawerListView.setAdapter(mMyDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(),0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Commits the starting entry at once, which calls the host during view creation.
        // mCallbacks is already set by onAttach; if setUp has not run yet, there is no drawer to
        // close.
        selectItem(mCurrentSelectedPosition);
        return mDrawerListView;
    }

    /**
     * Returns false before setUp, because there is no layout to ask.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private void selectItem(int position) {
        // Any Throwable, including one from the host callback, is caught here. It is printed but
        // not rethrown, so the fields may be left partly updated.
        try {
            mCurrentSelectedPosition = position;

            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }

            if (mCallbacks != null) {
                // A position past the end reaches the host with a null entry instead of failing
                // here; for example, position 200 with 30 entries gives (200, null).
                if (menuItems != null && menuItems.size() > position) {
                    mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
                } else {
                    mCallbacks.onNavigationDrawerItemSelected(position, null);
                }
            }

            selectedposition = mCurrentSelectedPosition;
            mMyDrawerAdapter.setSelectedPos(selectedposition);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @SuppressLint("ResourceType")
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        try {
            // A failure to set the shadow is printed, and setup continues.
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // show a tinted drawer icon as the home/up indicator
        ActionBar actionBar = getActionBar();
        // getActionBar casts the host to AppCompatActivity, so the host must be one.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Drawable myIcon = getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        // The ic_drawer icon is tinted with the color the theme gives for the white attribute;
        // SRC_IN keeps the icon's shape and replaces its color.
        theme.resolveAttribute(R.attr.white, typedValue, true);
        myIcon.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(myIcon);

        // ActionBarDrawerToggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_drawer,                       /* "open drawer" description for accessibility */
                R.drawable.ic_drawer                        /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // A drawer event can arrive after the fragment is removed, when getActivity would
                // give null; such events stop here.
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
                    // commit writes synchronously, so the flag is stored before the menu refresh
                    // that follows.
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
                mDrawerToggle.syncState();
            }
        });

        // Without this listener the toggle never receives open and close events, so the learned
        // flag and the menu refreshes above would not happen.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops calling a host that has gone.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the committed entry, not the highlight, so a scroll move not yet opened is lost on
        // recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.mDrawerToggle != null) {
            // Forward the new configuration the drawer toggle component.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mDrawerLayout != null && isDrawerOpen()) {
            // While the drawer is open, show the global menu in the action bar.
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button and reports it as consumed; every other item falls
        // through to the superclass.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens or closes the drawer depending on its current state, and does nothing before setUp.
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

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * A count of 3 shows "3" on the favorites entry; 0 or a negative count removes the badge.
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
     * Same rule for the follow entry at index 2.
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
     * Same rule for the comments entry at index 6.
     */
    public void setCommentsBadge(int count) {
        if (count > 0) {
            desc[6] = String.valueOf(count);
        } else {
            desc[6] = null;
        }

        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * item is the menuItems entry at position, or null when position is past the end.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, String[] item);
    }

    public void scrollAndSelectDown() {
        // Stops at the last entry.
        if (selectedposition >= menuItems.size() - 1) {
            return;
        }
        // Moves only the highlight, and the host hears nothing until openSelected. The range
        // starts one row back, so moving from 4 to 5 redraws rows 4 and 5, the old row and the new
        // one.
        selectedposition += 1;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
    }

    public void scrollAndSelectUp() {
        if (selectedposition <= 0) {
            return;
        }

        // Moving up from 5 to 4 gives notifyItemRangeChanged(4, 2), which again covers the new row
        // and the row just left.
        selectedposition -= 1;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
    }

    /**
     * Commits the current highlight through the same path as a tap.
     */
    public void openSelected() {
        selectItem(selectedposition);
    }
}
