/*
 * Builds and drives a navigation drawer list. onCreateView inflates a RecyclerView, fills
 * menuItems with seven fixed rows plus sections that depend on the current source, picks a
 * starting row and opens it. setUp later wires in the DrawerLayout and the action-bar toggle. Each
 * row is a String array of title and value, and a value of "0" marks a section header. Every
 * selection goes through selectItem, which records the position, closes the drawer and passes the
 * row to the host activity through NavigationDrawerCallbacks, while the host can move the
 * highlight, open it, toggle the drawer and set count badges kept in desc.
 */
package man.appworld.pt.activity;

import man.appworld.R;

import android.app.Activity;
import android.content.Context;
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
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.pt.adapter.MyDrawerAdap;

import app.core.MangaBrasilSource;

public class FragmentNavDrawer extends Fragment {

    /**
     * Bundle key for mCurrentSelectedPosition, written in onSaveInstanceState and read in onCreate
     * and onCreateView.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Default-preferences flag that becomes true the first time the drawer is opened; while false,
     * setUp opens the drawer on its own.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private MyDrawerAdap mMyDrawerAdapter;

    private NavigationDrawerCallbacks mCallbacks;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Row last opened through selectItem; this is the value saved across recreation.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Set when the fragment is rebuilt from saved state, so that setUp does not auto-open the
     * drawer again.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    /**
     * Row currently highlighted in the adapter. The up and down methods move it without opening
     * anything, and openSelected or a tap then passes it to selectItem.
     */
    private int selectedposition;


    /**
     * Badge texts for the seven fixed rows, where null means no badge. Only indexes 1, 2 and 6 are
     * written, by the badge setters.
     */
    private String[] desc;
    /**
     * Icons for the seven fixed rows, in the same order as the first seven entries of menuItems.
     */
    private int[] images;
    private List<String[]> menuItems;

    public FragmentNavDrawer() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only while currentSourceCode is unset. The stored source is lowercased, with ""
        // when none is saved, and applied as the locale before any strings are read.
        if (AppHelper.currentSourceCode == null) {
            String source = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getActivity().getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }
        // Read on every creation, so once the drawer has been opened in any session, it is no
        // longer forced open.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The source code may already have been set in onCreate. The locale is still applied on
        // every view creation so that each getString call below returns text in the source's
        // language.
        if (AppHelper.currentSourceCode == null) {
            AppHelper.currentSourceCode = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
        }
        AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);
        // The inflated layout root is the RecyclerView itself, and it is returned as the
        // fragment's view.
        mDrawerListView = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {

                // A tap on a row below MAX_PREVIEW_ITEMS rewrites all seven icon slots, so images
                // must keep at least seven entries.
                if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
                    images[0] = R.drawable.ic_acc_popular_small;
                    images[1] = R.drawable.ic_acc_recommended_small;
                    images[2] = R.drawable.ic_acc_new_manga_small;
                    images[3] = R.drawable.ic_acc_latest_small;
                    images[4] = R.drawable.ic_acc_ongoing_small;
                    images[5] = R.drawable.ic_acc_complete_small;
                    images[6] = R.drawable.ic_acc_a_z_small;
                }

                // Rows from MAX_PREVIEW_ITEMS onward that are inside the list are checked before
                // they are opened. A tap outside the list skips this check and still reaches
                // selectItem, which then passes a null row.
                if (menuItems.size() > position && position >= AppHelper.MAX_PREVIEW_ITEMS) {
                    String stringAtPosition = menuItems.get(position)[0];
                    String typValue = "";
                    if (menuItems.get(position).length > 1) {
                        typValue = menuItems.get(position)[1];
                    }
                    // section header rows are not selectable
                    if (typValue.equalsIgnoreCase("0")) {
                        return;
                    }

                    // A row whose title matches one of these section titles is also not opened,
                    // whatever its value is.
                    if (
                            stringAtPosition.equalsIgnoreCase(AppHelper.getStringRes(R.string.lang))
                            || stringAtPosition.equalsIgnoreCase(AppHelper.getStringRes(R.string.category))
                            || stringAtPosition.equalsIgnoreCase(AppHelper.getStringRes(R.string.genre))

                        || stringAtPosition.equalsIgnoreCase(AppHelper.getStringRes(R.string.login))
                        || stringAtPosition.equalsIgnoreCase(AppHelper.getStringRes(R.string.rewards))
                        || stringAtPosition.equalsIgnoreCase(AppHelper.getStringRes(R.string.round)))
                    {
                    return;
                }
                }



                // The highlight is moved and redrawn before the row is opened.
                selectedposition = position;
                mMyDrawerAdapter.notifyDataSetChanged();
                selectItem(position);
            }
        }));

        images = new int[]{
                R.drawable.ic_acc_popular_small,
                R.drawable.ic_acc_recommended_small,
                R.drawable.ic_acc_new_manga_small,
                R.drawable.ic_acc_latest_small,
                R.drawable.ic_acc_ongoing_small,
                R.drawable.ic_acc_complete_small,
                R.drawable.ic_acc_a_z_small,
        };

        // Starting row: a restored position is kept, a notification launch opens row 1
        // (favorites), a network connection opens the configured default screen, and no network
        // opens row 3 (downloads).
        if (savedInstanceState != null) {
            // The default keeps the value onCreate already read from the same bundle.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        } else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
            // The indexes 1 and 3 depend on the order of the fixed rows added below, where 1 is
            // favorites and 3 is downloads.
            mCurrentSelectedPosition = 1;
        } else if (AppHelper.isNetworkAvailable(getContext())) {
            mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
        } else {
            mCurrentSelectedPosition = 3;
        }


        // Highlight and opened row start on the same position.
        selectedposition = mCurrentSelectedPosition;

        desc = new String[]{
                null,
                null,
                null,
                null,
                null,
                null,
                null,
        };

        // The seven fixed rows come first, at positions 0 to 6, and their order must match images
        // and desc.
        menuItems = new ArrayList<>();
        menuItems.add(new String[]{getString(R.string.drawer_home), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_favorites), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_follow), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_download), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_recent), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_setting), "0"});
        menuItems.add(new String[]{getString(R.string.drawer_comment), "0"});

        // Source type "9" always adds the category, genre and language sections, even when a list
        // is empty. Its category section reads exactly the first two entries of statusLabels and
        // categoryUrls.
        if (MangaBrasilSource.homeTemplate.equalsIgnoreCase("9")) {
            menuItems.add(new String[]{getString(R.string.category), "0"});
            menuItems.add(new String[]{MangaBrasilSource.statusLabels[0], MangaBrasilSource.categoryUrls[0]});
            menuItems.add(new String[]{MangaBrasilSource.statusLabels[1], MangaBrasilSource.categoryUrls[1]});

            // Genre rows use the name as both title and value.
            menuItems.add(new String[]{getString(R.string.genre), "0"});

            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < MangaBrasilSource.categories.size(); i++) {
                String name = MangaBrasilSource.categories.get(i);
                rows.add(new String[]{name, name});
            }
            menuItems.addAll(rows);

            menuItems.add(new String[]{AppHelper.getStringRes(R.string.lang), "0"});


            // The language section lists indexLetters, again with the same string as title and
            // value.
            rows = new ArrayList<>();
            for (int i = 0; i < MangaBrasilSource.indexLetters.size(); i++) {
                String name = MangaBrasilSource.indexLetters.get(i);
                rows.add(new String[]{name, name});
            }
            menuItems.addAll(rows);


        } else {
            // The noValues array feeds two sections, category and round, and each one is added
            // only when the array is non-empty. For example, with two entries this appends a
            // header and two rows twice, which is six rows in all.
            if (MangaBrasilSource.noValues.length > 0) {
                menuItems.add(new String[]{getString(R.string.category), "0"});
                List<String[]> rows = new ArrayList<>();
                for (int i = 0; i < MangaBrasilSource.noValues.length; i++) {
                    String name = MangaBrasilSource.noValues[i];
                    rows.add(new String[]{name, name});
                }
                menuItems.addAll(rows);
            }

            if (MangaBrasilSource.noValues.length > 0) {
                menuItems.add(new String[]{getString(R.string.round), "0"});
                List<String[]> rows = new ArrayList<>();
                for (int i = 0; i < MangaBrasilSource.noValues.length; i++) {
                    String name = MangaBrasilSource.noValues[i];
                    rows.add(new String[]{name, name});
                }
                menuItems.addAll(rows);
            }


            if (MangaBrasilSource.genreNames.length > 0) {
                menuItems.add(new String[]{getString(R.string.genre), "0"});
                List<String[]> rows = new ArrayList<>();
                for (int i = 0; i < MangaBrasilSource.genreNames.length; i++) {
                    String name = MangaBrasilSource.genreNames[i];
                    // Titles and values are paired by index, so genreSlugs must be at least as
                    // long as genreNames.
                    rows.add(new String[]{name, MangaBrasilSource.genreSlugs[i]});
                }
                menuItems.addAll(rows);
            }

        }


        // The adapter gets the row list, the badge and icon arrays and the starting highlight. The
        // badge setters below write into desc and then notify this adapter.
        mMyDrawerAdapter = new MyDrawerAdap( getActivity(), menuItems, desc, images, selectedposition);
        mDrawerListView.setAdapter(mMyDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));


        // The shadow decoration and the 2-unit vertical spacing are both applied to every row.
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // The starting row is opened immediately so that the host shows its screen. setUp has not
        // run yet, so mDrawerLayout is null and no close is attempted.
        selectItem(mCurrentSelectedPosition);
        return mDrawerListView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the opened row is saved; a highlight moved without opening is lost on recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement NavigationDrawerCallbacks. On a failed cast, a
            // ClassCastException with a clearer message is thrown instead.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, selectItem keeps updating the highlight but reports nothing.
        mCallbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is null until setUp has run.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes taps on the home button to open or close the drawer; any other item
        // falls through.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records position as both the opened and the highlighted row, closes the drawer if one is set
     * up, and reports the row. A position past the end reports a null row. Any Throwable from the
     * callback or the adapter is printed and not rethrown, so the later steps in the try block are
     * skipped.
     */
    private void selectItem(int position) {
        try {
            mCurrentSelectedPosition = position;
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            if (mCallbacks != null) {
                if (menuItems != null && menuItems.size() > position) {
                    mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
                } else {
                    mCallbacks.onNavigationDrawerItemSelected(position, null);
                }
            }
            selectedposition = mCurrentSelectedPosition;

            this.mMyDrawerAdapter.setSelectedPos(selectedposition);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must be called after the fragment is attached, from a host that is an AppCompatActivity with
     * a support action bar, because getActionBar's result is used without a null check. fragmentId
     * names the drawer's container view, which is the view every later open and close acts on.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        try {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        } catch (Exception err) {
            err.printStackTrace();
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_drawer);


        // The drawer icon is tinted with the color that the theme gives for R.attr.white.
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedvalueattr = new TypedValue();
        theme.resolveAttribute(R.attr.white, typedvalueattr, true);
        upArrow.setColorFilter(typedvalueattr.data, PorterDuff.Mode.SRC_IN);


        actionBar.setHomeAsUpIndicator(upArrow);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.drawable.ic_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can still arrive after the fragment has left its activity, when
                // getActivity would return null.
                if (!isAdded()) {
                    return;
                }
                // Rebuilding the menu lets onCreateOptionsMenu show or hide the global menu to
                // match the drawer state.
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The learned flag is written only once, on the first open.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };


        // On the very first launch, and not after a restore, the drawer starts open.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }


        // syncState is posted so that it runs after the DrawerLayout has settled its open state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }


    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu is shown only while the drawer is open. The toggle callbacks rebuild the
        // menu on each open and close.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }


    public static interface NavigationDrawerCallbacks {

        void onNavigationDrawerItemSelected(int position,String[] stringAtPosition);
    }


    /**
     * Moves the highlight up one row without opening it. The redraw covers the new row and the
     * previous one below it; for example, a move from 5 to 4 redraws rows 4 and 5.
     */
    public void scrollAndSelectUp() {
        if (selectedposition > 0) {
            this.mMyDrawerAdapter.setSelectedPos(--selectedposition);
            mDrawerListView.scrollToPosition(selectedposition);
            mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
        }
    }

    public void scrollAndSelectDown() {
        // Stops at the last row.
        if (selectedposition >= menuItems.size() - 1) {
            return;
        }
        this.mMyDrawerAdapter.setSelectedPos(++selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
    }




    /**
     * Does nothing before setUp has set a DrawerLayout.
     */
    public void touchDrawer() {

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
     * A count of zero or less clears the badge. Index 6 is the comment row.
     */
    public void setCommentsBadge(int count) {
        if (count > 0)
            desc[6] = String.valueOf(count);
        else
            desc[6] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Index 1 is the favorites row.
     */
    public void setFavoritesBadge(int count) {
        if (count > 0)
            desc[1] = String.valueOf(count);
        else
            desc[1] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Index 2 is the follow row.
     */
    public void setFollowBadge(int count) {
        if (count > 0)
            desc[2] = String.valueOf(count);
        else
            desc[2] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }
}
