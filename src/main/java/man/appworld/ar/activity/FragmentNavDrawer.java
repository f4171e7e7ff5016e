/*
 * Navigation drawer fragment whose RecyclerView lists fixed screen rows followed by genre rows. It
 * reports the chosen row to the host activity through NavigationDrawerCallbacks, and onAttach
 * requires the host to implement that interface. onCreateView builds menuItems, picks the starting
 * row and selects it at once; the host then calls setUp to bind the DrawerLayout and the action
 * bar toggle. Two positions are kept: mCurrentSelectedPosition is the applied and saved selection,
 * while selectedposition is the highlight that the scroll methods move until openSelected applies
 * it. The badge setters write counts into desc, the array passed to the adapter, and then refresh
 * the list.
 */
package man.appworld.ar.activity;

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
import man.appworld.ar.adapter.MyDrawerAdap;

import app.core.MangaArabSource;

public class FragmentNavDrawer extends Fragment{
	/**
	 * Bundle key under which onSaveInstanceState stores mCurrentSelectedPosition, and under which
	 * onCreate and onCreateView read it back.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	/**
	 * Default-preferences flag set the first time the drawer is opened. While it is false and
	 * state is not being restored, setUp opens the drawer automatically.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	/**
	 * Badge text for each fixed row, indexed like menuItems; null means no badge. The badge
	 * setters write indexes 1, 2 and 6.
	 */
	private String[] desc;
	private int[] images;
	private RecyclerView mDrawerListView;
	private NavigationDrawerCallbacks mCallbacks;
	private MyDrawerAdap mMyDrawerAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;
	/**
	 * Each entry is {label, value}. Value "0" marks fixed and heading rows, and genre rows carry
	 * the englishGenres name as their value.
	 */
	private List<String[]> menuItems;
	/**
	 * Selection last applied through selectItem; this is the position saved across recreation.
	 */
	private int mCurrentSelectedPosition = 0;
	/**
	 * Row currently highlighted in the adapter. It can run ahead of mCurrentSelectedPosition while
	 * scrollAndSelectUp or scrollAndSelectDown move it.
	 */
	private int selectedposition;
	/**
	 * Applies position as the current screen. It closes the drawer if setUp has bound one and
	 * hands the host the matching {label, value} pair, or null when position is past the end of
	 * menuItems. It also moves the adapter highlight there. Any throwable, such as one from an
	 * adapter not yet created, is printed and swallowed.
	 */
	private void selectItem(int position){
		try{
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
			selectedposition = mCurrentSelectedPosition;
			mMyDrawerAdapter.setSelectedPos(selectedposition);
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Called only from onCreateOptionsMenu while the drawer is open, so the action bar shows the
	 * title in standard navigation mode.
	 */
	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

// region overRide
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails here, at attach time, so every later callback can rely on the host
			// implementing the interface.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			// Keeps the toggle indicator in step after a configuration change; the toggle is null
			// until setUp has run.
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the shared source code is unset, it is restored from the RootInfo preferences,
		// lowercased, and used to set the locale.
		if(AppHelper.currentSourceCode==null){
			SharedPreferences prefs = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String userAgent = prefs.getString("MANGA-SOURCE", "");
			userAgent = userAgent.toLowerCase();
			AppHelper.setLocale(getActivity().getApplicationContext(), userAgent);
			AppHelper.currentSourceCode = userAgent;
		}
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER,
				false);
		// This restored position is kept by onCreateView.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the drawer is open, the global menu is inflated. The drawer callbacks invalidate
		// the menu on each open and close, so this method runs again each time.
		if (mDrawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(AppHelper.currentSourceCode ==null){
			SharedPreferences prefs = this.getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String userAgent = prefs.getString("MANGA-SOURCE", "");
			userAgent = userAgent.toLowerCase();
			AppHelper.currentSourceCode =userAgent;
		}
		// The locale is applied on every view creation, not only when the source was unset, so the
		// getString labels below follow the current source.
		AppHelper.setLocale(this.getContext(), AppHelper.currentSourceCode);
		mDrawerListView = (RecyclerView)inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		mDrawerListView.addOnItemTouchListener(
				new RecyclerItemClickListener(this.getContext(), new RecyclerItemClickListener.ItemClickCallback() {
					@Override
					public void onItemClick(View v, int position) {
						// Taps on rows below MAX_PREVIEW_ITEMS reset the icon array to the same
						// drawables it was created with.
						if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
							images[0] = R.drawable.ic_nav_all_manga;
							images[1] = R.drawable.is_favorites;
							images[2] = R.drawable.manga_follow_on;
							images[3] = R.drawable.ic_nav_downloads;
							images[4] = R.drawable.ic_nav_recents;
							images[5] = R.drawable.nd_settings;
							images[6] = R.drawable.ic_drawer_comments;
						}
						// Rows at or past MAX_PREVIEW_ITEMS are ignored when their value is "0" or
						// their label matches one of the heading strings, so those rows never
						// become the selection.
						if (menuItems.size() > position) {
							if (position >= AppHelper.MAX_PREVIEW_ITEMS) {
								String itemLabel = menuItems.get(position)[0];
								String itemValue = menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "";
								if (itemValue.equalsIgnoreCase("0"))
									return;
								if (itemLabel.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_a_z)))
									return;
								if (itemLabel.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_status)))
									return;
								if (itemLabel.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_genre)))
									return;
								if (itemLabel.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_lists)))
									return;
								if (itemLabel.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_sources)))
									return;
								if (itemLabel.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_types)))
									return;
							}
						}
						// Both the highlight and the applied selection move to the tapped row.
						selectedposition = position;
						mMyDrawerAdapter.notifyDataSetChanged();
						selectItem(position);
					}
				})
		);
		images = new int[]{
				R.drawable.ic_nav_all_manga,
				R.drawable.is_favorites,
				R.drawable.manga_follow_on,
				R.drawable.ic_nav_downloads,
				R.drawable.ic_nav_recents,
				R.drawable.nd_settings,
				R.drawable.ic_drawer_comments,};
		// Starting row: the restored one after a recreation, else 1 when launched from a
		// notification, the configured default screen when online, 3 when offline.
		if (savedInstanceState != null)
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
		else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false))
			mCurrentSelectedPosition = 1;
		else {
			if (AppHelper.isNetworkAvailable(this.getContext()))
				mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(this.getContext());
			else
				mCurrentSelectedPosition = 3;
		}
		selectedposition = mCurrentSelectedPosition;
		// Seven badge slots, one for each fixed row; all start empty.
		desc = new String[]{null,null,null,null,null,null,null};
		menuItems = new ArrayList<String[]>();
		menuItems.add(new String[]{getString(R.string.drawer_home),"0"});
		menuItems.add(new String[]{getString(R.string.drawer_favorites),"0"});
		menuItems.add(new String[]{getString(R.string.drawer_follow),"0"});
		menuItems.add(new String[]{getString(R.string.drawer_download),"0"});
		menuItems.add(new String[]{getString(R.string.drawer_recent),"0"});
		menuItems.add(new String[]{getString(R.string.drawer_setting),"0"});
		menuItems.add(new String[]{getString(R.string.drawer_comment),"0"});
		// Both of these rows use the drawer_top_genre label with value "0", so the click handler
		// refuses them when they sit at or past MAX_PREVIEW_ITEMS.
		menuItems.add(new String[]{getString(R.string.drawer_top_genre),"0"});
		menuItems.add(new String[]{getString(R.string.drawer_top_genre),"0"});
		List<String []> HeaderItems = new ArrayList<String[]>();
		// Each genre row pairs the arabicGenres label with the englishGenres entry at the same
		// index. englishGenres must be at least as long as arabicGenres, or this loop throws.
		for(int i=0; i< MangaArabSource.arabicGenres.length; i++){
			HeaderItems.add(new String[]{MangaArabSource.arabicGenres[i],MangaArabSource.englishGenres[i]});
		}
		menuItems.addAll(HeaderItems);
		mMyDrawerAdapter = new MyDrawerAdap(getActivity(),menuItems,desc, images,selectedposition);
		mDrawerListView.setAdapter(mMyDrawerAdapter);
		mDrawerListView.setLayoutManager(new LinearLayoutManager(this.getContext()));
		mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(), 0));
		mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		// Tells the host which screen to show as soon as the view exists. If setUp has not run
		// yet, mDrawerLayout is null and the close step is skipped.
		selectItem(mCurrentSelectedPosition);
		return mDrawerListView;
	}


	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
// endregion
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the applied selection is saved, so a highlight moved by the scroll methods but
		// never opened is lost on recreation.
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}
	/**
	 * Stops at the last row. Only the highlight moves; openSelected applies it. Moving from 3 to 4
	 * refreshes rows 3 and 4.
	 */
	public void scrollAndSelectDown(){
		if(selectedposition>=menuItems.size()-1)return;
		selectedposition++;
		mMyDrawerAdapter.setSelectedPos(selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition-1,2);
	}
	/**
	 * Stops at row 0. Moving from 4 to 3 refreshes rows 3 and 4, the new and the old highlight.
	 */
	public void scrollAndSelectUp(){
		if(selectedposition<=0)return;
		selectedposition--;
		mMyDrawerAdapter.setSelectedPos(selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition,2);
	}
	/**
	 * A counter of 0 or below removes the badge, and a counter of 5 shows "5" on row 1. The follow
	 * and comments setters keep the same rule for indexes 2 and 6.
	 */
	public void setFavoritesBadge(int counter){
		if(counter > 0)
			desc[1] = String.valueOf(counter);
		else
			desc[1] = null;
		mMyDrawerAdapter.notifyDataSetChanged();
	}
	public void setFollowBadge(int counter){
		if(counter > 0)
			desc[2] = String.valueOf(counter);
		else
			desc[2] = null;
		mMyDrawerAdapter.notifyDataSetChanged();
	}
	public void setCommentsBadge(int counter){
		if(counter > 0)
			desc[6] = String.valueOf(counter);
		else
			desc[6] = null;
		mMyDrawerAdapter.notifyDataSetChanged();
	}
	@SuppressLint("ResourceType")
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		try {
			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		} catch (Exception ex){
			ex.printStackTrace();
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// The drawer icon is tinted with the colour resolved from the theme's white attribute,
		// which is read from tv.data.
		Drawable resIcon=getResources().getDrawable(R.drawable.ic_drawer);
		Resources.Theme theme=getActivity().getTheme();
		TypedValue tv = new TypedValue();
		theme.resolveAttribute(R.attr.white, tv, true);
		resIcon.setColorFilter(tv.data, PorterDuff.Mode.SRC_IN);
		actionBar.setHomeAsUpIndicator(resIcon);
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer,R.drawable.ic_drawer) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer events can arrive after the fragment is detached, when getActivity would
				// return null.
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

				// The first open is recorded only once and written synchronously, so later
				// launches no longer open the drawer by themselves.
				if (!mUserLearnedDrawer) {
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
				}

				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// The drawer opens by itself only on a fresh start, for a user who has never opened it.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// syncState is posted so that it runs after the drawer layout has restored its open state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Opens a closed drawer or closes an open one; does nothing before setUp.
	 */
	public void touchDrawer(){
		if (mDrawerLayout != null) {
			if(mDrawerLayout.isDrawerOpen(mFragmentContainerView)){
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			}else
				mDrawerLayout.openDrawer(mFragmentContainerView);
		}
	}

	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position, String[] strarg);
	}

	/**
	 * Applies the row highlighted with the scroll methods. For example, after three
	 * scrollAndSelectDown calls from row 0, this selects row 3.
	 */
	public void openSelected() {
		selectItem(selectedposition);
	}
}
