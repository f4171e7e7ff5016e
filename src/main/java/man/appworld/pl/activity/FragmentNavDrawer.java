/*
 * Hosts the navigation drawer list and reports the entry the user picks to the host activity
 * through NavigationDrawerCallbacks. onCreateView builds the rows: seven fixed screens, then
 * settings, then one row per genre holding its name and id. The host learns the initial screen
 * because onCreateView ends by calling selectItem, which closes the drawer, notifies the host and
 * moves the highlight. The host must call setUp to connect the DrawerLayout and the action bar
 * toggle. Until then isDrawerOpen returns false and touchDrawer does nothing. scrollAndSelectUp
 * and scrollAndSelectDown move only the highlight, and openSelected opens the highlighted row.
 */
package man.appworld.pl.activity;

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

import man.appworld.R;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.pl.adapter.MyDrawerAdap;

import app.core.MangaPolishSource;

public class FragmentNavDrawer extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Tracks whether the user has opened the drawer once; until then it is
	 * opened on launch.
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
	 * mCurrentSelectedPosition is the row last opened, and onSaveInstanceState saves it.
	 * selectedposition is the highlighted row, which can move ahead of it without opening
	 * anything.
	 */
	private int mCurrentSelectedPosition = 0;
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;
	private MyDrawerAdap mMyDrawerAdapter;
	private List<String[]> menuItems;
	/**
	 * Holds the badge text for the fixed rows, indexed like menuItems. A null entry means there is
	 * no count.
	 */
	private String desc[];
	/**
	 * Holds icons for the first seven rows.
	 */
	private int images[];
	private int selectedposition;

	/**
	 * Closes the drawer before notifying the host. Any Throwable is printed, and a failing
	 * callback also skips the adapter highlight.
	 */
	private void selectItem(int position) {
		try{
			mCurrentSelectedPosition = position;
			if (mDrawerLayout != null) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			}
			if (mCallbacks != null) {
				// A position past the end of menuItems is still reported, with null in place of
				// the row array.
				if(menuItems !=null && menuItems.size()>position)
					mCallbacks.onNavigationDrawerItemSelected(position,menuItems.get(position));
				else
					mCallbacks.onNavigationDrawerItemSelected(position,null);
			}
			selectedposition=mCurrentSelectedPosition;
			// The adapter must already exist. onCreateView builds it before its own call to this
			// method.
			mMyDrawerAdapter.setSelectedPos(selectedposition);
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	private void showGlobalContextActionBar() {
		// Requires the host to be an AppCompatActivity, as getActionBar casts it.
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
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the callbacks fails at attach time instead of at the
			// first selection.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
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

		// Whichever of onCreate/onCreateView runs first loads the saved source, lowercased, into
		// currentSourceCode.
		if (AppHelper.currentSourceCode == null) {
			SharedPreferences sharedpreferences = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String strSource = sharedpreferences.getString("MANGA-SOURCE", "");
			strSource = strSource.toLowerCase();
			// This path sets the locale with the application context, while onCreateView always
			// sets it again with getContext.
			AppHelper.setLocale(getActivity().getApplicationContext(), strSource);
			AppHelper.currentSourceCode = strSource;
		}
		// When this is false and the fragment is not restored, setUp opens the drawer.
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			// A restore sets the flag, so setUp does not open the drawer again.
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The global menu is shown only while the drawer is open. The toggle invalidates the menu
		// on each open and close, so the menu is rebuilt.
		if (mDrawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		if (AppHelper.currentSourceCode == null) {
			SharedPreferences sharedpreferences = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			AppHelper.currentSourceCode = sharedpreferences.getString("MANGA-SOURCE", "").toLowerCase();
		}
		AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);

		// The inflated layout's root is the RecyclerView itself, and that view is returned as the
		// fragment view.
		mDrawerListView = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {
			@Override
			public void onItemClick(View view, int position) {
				// Rows below MAX_PREVIEW_ITEMS always reach selectItem.
				if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {

		            images[0] = R.drawable.start;
		            images[1] = R.drawable.star;
		            images[2] = R.drawable.book_heart;
		            images[3] = R.drawable.view_list;
		            images[4] = R.drawable.comment_text;
		            images[5] = R.drawable.select_search;
		            images[6] = R.drawable.library_music;
				}
				// Entries flagged "0" and these titles are not opened
				if (menuItems.size()>position && position>=AppHelper.MAX_PREVIEW_ITEMS) {
					String title = menuItems.get(position)[0];
					if ((menuItems.get(position).length>1 ? menuItems.get(position)[1] : "").equalsIgnoreCase("0"))
						return;
					if (title.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_a_z))
							|| title.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_status))
							|| title.equalsIgnoreCase(AppHelper.getStringRes(R.string.action_settings))
							|| title.equalsIgnoreCase(AppHelper.getStringRes(R.string.menu_readerlist))
							|| title.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_sources))
							|| title.equalsIgnoreCase(AppHelper.getStringRes(R.string.action_search)))
						return;
				}
				// The highlight moves to the clicked row before the host is notified.
				selectedposition = position;
				mMyDrawerAdapter.notifyDataSetChanged();
				selectItem(position);
			}
		}));
		// The listener above runs only on a later click, so images is filled in by then.
		images=new int[7];

		images[0] = R.drawable.start;
		images[1] = R.drawable.star;
		images[2] = R.drawable.book_heart;
		images[3] = R.drawable.view_list;
		images[4] = R.drawable.comment_text;
		images[5] = R.drawable.select_search;
		images[6] = R.drawable.library_music;

		// A restored position is kept. A launch from a notification opens position 1. Otherwise an
		// offline start opens position 3, and an online start opens the user's default screen.
		if (savedInstanceState != null)
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
		else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false))
			mCurrentSelectedPosition = 1;//open favorites..
		else {
			if(AppHelper.isNetworkAvailable(getContext()))
				mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
			else
				mCurrentSelectedPosition = 3;
		}
		// The highlight starts on the row that is about to be opened.
		selectedposition = mCurrentSelectedPosition;

        desc = new String[7];
		// All badges start empty, and the badge setters fill them in later.
		desc[0] = null;
		desc[1] = null;
		desc[2] = null;
		desc[3] = null;
		desc[4] = null;
		desc[5] = null;
		desc[6] = null;

		menuItems=new ArrayList<>();


		// Each row is a pair of title and value. Fixed rows carry "0", which the click listener
		// treats as not openable at or past MAX_PREVIEW_ITEMS. The whole pair is what the host
		// receives.
		menuItems.add(new String[]{getString(R.string.menu_home),"0"});
		menuItems.add(new String[]{getString(R.string.menu_favorites),"0"});
		menuItems.add(new String[]{getString(R.string.menu_bookmarks),"0"});
		menuItems.add(new String[]{getString(R.string.menu_manga_alpha),"0"});
		menuItems.add(new String[]{getString(R.string.menu_manga_genres),"0"});
		menuItems.add(new String[]{getString(R.string.menu_manga_forum),"0"});
		menuItems.add(new String[]{getString(R.string.menu_downloads),"0"});

		menuItems.add(new String[]{getString(R.string.action_settings),"0"});
		List<String[]> list = new ArrayList<>();
		// genreNames and genreIds are read as parallel arrays. Genre i lands at row 8 + i, after
		// the eight fixed rows.
		for (int i = 0; i< MangaPolishSource.genreNames.length; i++){
			list.add(new String[]{MangaPolishSource.genreNames[i], MangaPolishSource.genreIds[i]});
		}
		menuItems.addAll(list);
		mMyDrawerAdapter=new MyDrawerAdap(getActivity(), menuItems,desc,images, selectedposition);

		mDrawerListView.setAdapter(mMyDrawerAdapter);
		mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));

		mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// The host's callback fires during onCreateView, so the initial screen opens without a
		// click.
		selectItem(mCurrentSelectedPosition);
		return mDrawerListView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After detach, selectItem skips the callback but still updates the highlight.
		mCallbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button press so it can open or close the drawer.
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

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position,String[] itemurl);
	}

	/**
	 * Requires onCreateView to have built menuItems and the adapter.
	 */
	public void scrollAndSelectDown(){
		// Stops at the last row.
		if (selectedposition >= menuItems.size() - 1)
			return;
		selectedposition= selectedposition + 1;
		mMyDrawerAdapter.setSelectedPos(selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		// Going from row 3 to row 4 refreshes rows 3 and 4, which clears the old highlight and
		// draws the new one.
		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1,2);
	}

	public void scrollAndSelectUp(){
		if(selectedposition<=0)return;
		selectedposition= selectedposition - 1;
		mMyDrawerAdapter.setSelectedPos(selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		// Going from row 4 to row 3 refreshes rows 3 and 4.
		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition,2);
	}

	public void openSelected(){
		selectItem(selectedposition);
	}

	/**
	 * A count of 5 shows "5" on row 2. Zero or a negative count removes the badge.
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
	 * Same rule as setFollowBadge, applied to row 1.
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
	 * Same rule, applied to desc index 6.
	 */
	public void setCommentsBadge(int count) {
		if (count > 0) {
			desc[6] = String.valueOf(count);
		} else {
			desc[6] = null;
		}
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	@SuppressLint("ResourceType")
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(	fragmentId	);
		mDrawerLayout = drawerLayout;
		try {
			mDrawerLayout.setDrawerShadow(R.drawable.shadow, GravityCompat.START);
		} catch (Exception e){e.printStackTrace();}
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// The up arrow is tinted with the theme's white color (dark on the yellow theme's light bar).
		Drawable draw = getResources().getDrawable(R.drawable.arrow_back_24);
		Resources.Theme theme = getActivity().getTheme();
		TypedValue value = new TypedValue();
		theme.resolveAttribute(R.attr.white, value, true);
		draw.setColorFilter(value.data, PorterDuff.Mode.SRC_IN);
		actionBar.setHomeAsUpIndicator(draw);
		
		// Passing the same drawable twice is the only configuration this toggle uses.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.arrow_back_24, R.drawable.arrow_back_24) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// isAdded guards against callbacks that arrive after the fragment is detached,
				// when getActivity would be null.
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

				// The first open is recorded with commit, so the drawer is not opened
				// automatically on later launches.
				if (!mUserLearnedDrawer) {
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
		// syncState is posted so it runs after the drawer has restored its open or closed state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	/**
	 * Opens the drawer if it is closed and closes it if it is open. It does nothing before setUp.
	 */
	public void touchDrawer(){
		if (mDrawerLayout != null) {
			if(mDrawerLayout.isDrawerOpen(mFragmentContainerView))
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			else
				mDrawerLayout.openDrawer(mFragmentContainerView);
		}
	}

	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

}
