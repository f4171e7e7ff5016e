/*
 * Builds the navigation drawer's row list and reports the chosen row to the host activity. The
 * list holds seven fixed screens, then an optional status header with status entries, then a type
 * header with one row per genre. The host must implement NavigationCallbacks and must call setUp
 * with its DrawerLayout to wire the action bar toggle; until then mDrawerLayout is null and the
 * open and close calls are skipped. selectedposition is the row the adapter highlights and
 * mCurrentSelectedPosition is the row last handed to the host, and selectItem brings the two back
 * in line.
 */
package man.appworld.tr.activity;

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

import app.core.MangaSource;
import man.appworld.AppHelper;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.R;
import man.appworld.tr.adapter.MyDrawerAdap;

public class FragmentNavDrawer extends Fragment {
    /**
     * Bundle key for mCurrentSelectedPosition, written in onSaveInstanceState and read back in
     * onCreate and onCreateView.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Key in the default shared preferences; once it is true, setUp no longer opens the drawer by
     * itself.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private NavigationCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerListView;

    private View mFragmentContainerView;

    /**
     * Row last passed to selectItem; this is the value saved across recreation.
     */
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    /**
     * Badge text per fixed row, seven slots, where null means no badge; only slots 1, 2 and 6 are
     * ever written.
     */
    private String desc[];
    /**
     * Each row is {label, value}; the fixed rows and the section headers carry the value "0", and
     * the click handler uses that to refuse selection.
     */
    private List<String[]> menuItems;
    private MyDrawerAdap mMyDrawerAdapter;
    /**
     * Icons for the seven fixed rows, in the same order as the first seven entries of menuItems.
     */
    private int images[];

    /**
     * Highlighted row; the scroll methods move it without telling the host until openSelected or a
     * tap calls selectItem.
     */
    private int selectedposition;

    public FragmentNavDrawer() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement NavigationCallbacks fails at attach time
            // with a ClassCastException.
            mCallbacks = (NavigationCallbacks) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle only exists after setUp, so a configuration change before that is ignored
        // here.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whichever of onCreate and onCreateView runs first fills AppHelper.currentSourceCode from
        // "MANGA-SOURCE" in "RootInfo". A missing entry gives an empty string rather than null, so
        // the read happens once.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String mangaSourceName = prefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getActivity().getApplicationContext(), mangaSourceName);
            AppHelper.currentSourceCode = mangaSourceName;
        }
        // Read before setUp runs, because setUp uses this flag to decide whether to open the
        // drawer.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // mFromSavedInstanceState stops setUp from opening the drawer again after recreation.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The drawer's own menu and the standard title bar appear only while the drawer is open;
        // the toggle's open and close callbacks rebuild the menu.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.drawernav, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String mangaSourceName = prefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.currentSourceCode = mangaSourceName;
        }
        // The locale is set here, before the getString calls below read the row labels.
        AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);

        mDrawerListView = (RecyclerView) inflater.inflate(
                R.layout.drawerlist_recycleview, container, false);
        RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {

                // For a tap below MAX_PREVIEW_ITEMS the seven icon slots are rewritten with the
                // same icons assigned below, so images must keep at least seven entries.
                if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
                    images[0] = R.drawable.ic_history_white_24dp;
                    images[1] = R.drawable.ic_favorite_white_24dp;
                    images[2] = R.drawable.ic_rss_feed_white_24dp;
                    images[3] = R.drawable.ic_home_white_24dp;
                    images[4] = R.drawable.ic_whatshot_white_24dp;
                    images[5] = R.drawable.ic_trending_up_white_24dp;
                    images[6] = R.drawable.ic_message_white_24dp;


                }

                // Header rows and rows with value "0" are not selectable
                if (menuItems.size() > position)
                    if (position >= AppHelper.MAX_PREVIEW_ITEMS)
                    {
                    // A row holding only a label gets an empty value. A value of "0" rejects the
                    // tap unless the label is "Devam Ediyor". For example, the status2 header
                    // {label, "0"} returns here, while a genre row {"Action", "Action"} passes
                    // unless its label equals one of the header strings.
                    String categoryName = menuItems.get(position)[0];
                    String categoryValue = menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "";

                    if (categoryValue.equalsIgnoreCase("0") &&
                            !categoryName.equalsIgnoreCase("Devam Ediyor"))
                        return;

                    if ((categoryName.equalsIgnoreCase(AppHelper.getStringRes(R.string.status)))
                            || (categoryName.equalsIgnoreCase(AppHelper.getStringRes(R.string.status2)))
                            || (categoryName.equalsIgnoreCase(AppHelper.getStringRes(R.string.type)))
                            || (categoryName.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_lists)))
                            || (categoryName.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_sources)))
                            || (categoryName.equalsIgnoreCase(AppHelper.getStringRes(R.string.status3)))

                    )return;
                }


                // A tap at a position past the end of menuItems skips the checks above and reaches
                // this point, and selectItem then hands the host null for the row.
                selectedposition = position;
                mMyDrawerAdapter.notifyDataSetChanged();
                selectItem(position);
            }

        }
        );
        mDrawerListView.addOnItemTouchListener(itemClickListener);


        // Order matches rows 0 to 6, and MyDrawerAdap receives this array together with menuItems.
        images = new int[]{
                R.drawable.ic_history_white_24dp,
                R.drawable.ic_favorite_white_24dp,
                R.drawable.ic_rss_feed_white_24dp,
                R.drawable.ic_home_white_24dp,
                R.drawable.ic_whatshot_white_24dp,
                R.drawable.ic_trending_up_white_24dp,
                R.drawable.ic_message_white_24dp,


        };

        // A restored view keeps the restored row. A launch carrying the "Notification-Flag" extra
        // opens row 1. Otherwise the configured default screen opens when the network is
        // available, and row 3 opens when it is not.
        boolean intentBoolean = getActivity().getIntent().getBooleanExtra("Notification-Flag", false);
        // Because rows 0 to 6 are the fixed screens added below, position 1 is the
        // drawer_favorites row and position 3 is the drawer_mangalist row.
        if (savedInstanceState != null) mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        else if (intentBoolean) mCurrentSelectedPosition = 1;
        else if (AppHelper.isNetworkAvailable(getContext()))
            mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
        else mCurrentSelectedPosition = 3;

        // Both positions start on the same row so the highlight and the reported screen agree.
        selectedposition = mCurrentSelectedPosition;
        // One badge slot per fixed row, all empty until a set...Badge method fills them.
        desc = new String[]{null, null, null, null, null, null, null};

        menuItems = new ArrayList<>();
        // Positions 0 to 6 line up with the indices of images and desc; rows from here on shift
        // whenever the status section is present.
        menuItems.add(new String[]{getString(R.string.drawer_favorite), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_favorites), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_update), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_mangalist), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_recommended), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_trending), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_recent_comments), "0"});
        // The status header and entries are added only when there are status names, and
        // statusValues[i] is paired with statusNames[i], so statusValues needs at least as many
        // entries.
        if (MangaSource.statusNames.length > 0) {
            menuItems.add(new String[]{getString(R.string.status2), "0"});
            List<String[]> statusItems = new ArrayList<>();
            for (int i = 0; i < MangaSource.statusNames.length; i++)
                statusItems.add(new String[]{MangaSource.statusNames[i], MangaSource.statusValues[i]});

            menuItems.addAll(statusItems);
        }
        // The type header is always present, and each genre row uses its name as both label and
        // value.
        menuItems.add(new String[]{getString(R.string.type), "0"});

        List<String[]> genreItems = new ArrayList<>();
        for (String genre : MangaSource.genreNames) genreItems.add(new String[]{genre, genre});
        menuItems.addAll(genreItems);

        mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems, desc, images, selectedposition);
        mDrawerListView.setAdapter(mMyDrawerAdapter);

        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Reports the starting row to the host as soon as the view exists; mCallbacks is set,
        // since onAttach runs before view creation.
        selectItem(mCurrentSelectedPosition);

        return mDrawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // selectItem checks for null, so a selection after detach reaches no host.
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button tap and opens or closes the drawer itself.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }


    public void scrollAndSelectDown() {
        // Stops at the last row; it stays selected.
        if (selectedposition >= menuItems.size() - 1) return;
        // Only the highlight moves; the host is not told. From row 4, this refreshes rows 4 and 5
        // so the old and new highlights both redraw.
        selectedposition++;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
    }

    public void scrollAndSelectUp() {
        // Row 0 is the top stop. From row 5, the highlight moves to 4 and rows 4 and 5 are
        // refreshed.
        if (selectedposition <= 0) return;
        selectedposition--;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
    }

    /**
     * Badge on row 6; zero or a negative count removes it.
     */
    public void setCommentsBadge(int badgeValue) {
        if (badgeValue > 0) desc[6] = String.valueOf(badgeValue);
        else desc[6] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Badge on row 1, the favorites row; zero or a negative count removes it.
     */
    public void setFavoritesBadge(int badgeValue) {
        if (badgeValue > 0) desc[1] = String.valueOf(badgeValue);
        else desc[1] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Badge on row 2; zero or a negative count removes it.
     */
    public void setFollowBadge(int badgeValue) {
        if (badgeValue > 0) desc[2] = String.valueOf(badgeValue);
        else desc[2] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    @SuppressLint("ResourceType")
    public void setUp(final int fragmentId, final DrawerLayout drawerLayout) {
        // This view is the drawer that openDrawer, closeDrawer and isDrawerOpen act on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // A failure to set the shadow is printed and setup carries on.
        try {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The host must be an AppCompatActivity that has a support action bar, since the calls
        // below use the result directly.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        Drawable hamburger = getResources().getDrawable(
                R.drawable.ic_action_navigation_menu);
        // The theme's colorAccent is resolved and applied to the hamburger icon with SRC_IN, so
        // the icon takes that single color.
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        int fg = typedValue.data;

        hamburger.setColorFilter(fg, PorterDuff.Mode.SRC_IN);

        actionBar.setHomeAsUpIndicator(hamburger);
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(), /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.ic_action_navigation_menu,
                R.drawable.ic_action_navigation_menu
        ) {

            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can finish closing after the fragment is removed, and getActivity
                // would then be null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The first open stores the learned flag with commit, which writes it
                // synchronously, so later launches skip the automatic open.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    final SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce
        // them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Sync the toggle state once the layout has been posted.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registering the toggle as the drawer listener is what makes the onDrawerOpened and
        // onDrawerClosed overrides above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Opens a closed drawer and closes an open one; before setUp it does nothing.
     */
    public void touchDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView))
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            else
                mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Every Throwable, including one thrown by the host callback, is caught here and its stack
     * trace is printed.
     */
    private void selectItem(int position) {
        try {
            // Recorded first, so onSaveInstanceState keeps this row even if a later step throws.
            mCurrentSelectedPosition = position;
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(mFragmentContainerView);

            // With no host attached nothing is reported, and a position outside menuItems reaches
            // the host with a null row.
            if (mCallbacks != null )
                if (menuItems != null && menuItems.size() > position)
                    mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
                else mCallbacks.onNavigationDrawerItemSelected(position, null);
            // The adapter highlight follows the row just reported, undoing any move made by the
            // scroll methods.
            selectedposition = mCurrentSelectedPosition;
            mMyDrawerAdapter.setSelectedPos(selectedposition);
        } catch (Throwable exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Runs while the drawer is open, so the action bar shows a plain title in place of any other
     * navigation mode.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has supplied the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Commits the row moved to with scrollAndSelectUp or scrollAndSelectDown, closing the drawer
     * and notifying the host.
     */
    public void openSelected() {
        selectItem(selectedposition);
    }

    /**
     * The second argument is the selected {label, value} row, or null when the position lies
     * outside the list.
     */
    public interface NavigationCallbacks {
        public void onNavigationDrawerItemSelected(final int position, String[] categoryValue);
    }
}
