/*
 * Builds the navigation drawer's RecyclerView list and reports each chosen row to the host
 * activity through NavigationDrawerCallbacks. onCreateView fills menuItems with seven fixed rows
 * and then rows taken from MangaRussianSource, picks a starting row and selects it. setUp must
 * then run with the DrawerLayout before the drawer can open, close or toggle. Taps, the up and
 * down stepping methods and openSelected all move the highlight through selectedposition and
 * mMyDrawerAdapter, while mCurrentSelectedPosition holds the committed row saved across restarts.
 * The badge setters write into the desc array that was handed to the adapter.
 */
package man.appworld.ru.activity;

import man.appworld.R;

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
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.ru.adapter.MyDrawerAdap;

import app.core.MangaRussianSource;

/**
 * Navigation drawer list. The first seven rows are fixed screens whose indices are shared by
 * images, desc and the badge setters. The rows after them depend on MangaRussianSource.siteId.
 */
public class FragmentNavDrawer extends Fragment {
	/**
	 * Bundle key for mCurrentSelectedPosition; the save and restore calls spell out the same text
	 * as a literal, so the two must stay equal.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	/**
	 * Default-preferences flag set the first time the user opens the drawer; while it is false,
	 * setUp opens the drawer by itself.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private RecyclerView mDrawerListView;
	private View mFragmentContainerView;
	/**
	 * Committed row, the one last passed to the host, saved in onSaveInstanceState.
	 */
	private int mCurrentSelectedPosition = 0;
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;
	/**
	 * Each row is {title, value}, where "0" marks a fixed screen or a section header; past the
	 * fixed rows, taps on "0" rows are ignored.
	 */
	private List<String[]> menuItems;
	/**
	 * Highlighted row; stepping can move it ahead of mCurrentSelectedPosition until openSelected
	 * or a tap commits it.
	 */
	private int selectedposition;
	/**
	 * Icon ids for the seven fixed rows only, index for index with their menuItems rows.
	 */
	private int[] images;
	private String[][] titles;
	/**
	 * Badge text for the seven fixed rows; null shows no badge.
	 */
	private String[] desc;
	private MyDrawerAdap mMyDrawerAdapter;
	public FragmentNavDrawer() {

	}

	/**
	 * Records the position, closes the drawer, passes the row's values to the host and moves the
	 * highlight. Any throwable is logged and not rethrown, including one from the adapter before
	 * onCreateView has built it.
	 */
	private void selectItem(int position) {
		try {

			mCurrentSelectedPosition = position;
			if (mDrawerLayout != null) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);

			}
			if (mCallbacks != null) {
				// A position past the list, for example 20 in a 12-row list, reaches the host with
				// null values.
				if (menuItems != null && menuItems.size() > position) {
					mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
				} else {
					mCallbacks.onNavigationDrawerItemSelected(position, null);
				}
			}

			// Keeps the highlight equal to the committed row, so stepping starts from the screen
			// just opened.
			this.selectedposition = this.mCurrentSelectedPosition;
			mMyDrawerAdapter.setSelectedPos(this.selectedposition);

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs only while the drawer is open and the global menu is being built, so the bar shows its
	 * title in standard mode.
	 */
	private void showGlobalContextActionBar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * The host must be an AppCompatActivity; any other host makes this cast throw
	 * ClassCastException.
	 */
	private ActionBar getActionBar() {

		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	public boolean isDrawerOpen() {
		if (mDrawerLayout != null) {
			return mDrawerLayout.isDrawerOpen(this.mFragmentContainerView);

		}
		return false;
	}

	/**
	 * Needed so that onCreateOptionsMenu and onOptionsItemSelected reach this fragment.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * The host must implement NavigationDrawerCallbacks; otherwise attaching fails with a
	 * ClassCastException that names the interface.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");

		}
	}

	/**
	 * Passes the change to the toggle so its indicator follows it; the toggle is null until setUp.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.mDrawerToggle != null) {
			this.mDrawerToggle.onConfigurationChanged(newConfig);

		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no source loaded yet, the code is read from the "RootInfo" preferences, where a
		// missing key gives "", and its locale is applied.
		if (AppHelper.currentSourceCode == null) {
			SharedPreferences rootPrefs = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String source = rootPrefs.getString("MANGA-SOURCE", "").toLowerCase();
			AppHelper.setLocale(getActivity().getApplicationContext(), source);
			AppHelper.currentSourceCode = source;
		}

		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean(PREF_USER_LEARNED_DRAWER, false);
		if (savedInstanceState != null) {
			// mFromSavedInstanceState stops setUp from opening the drawer by itself after a
			// restore.
			this.mCurrentSelectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			this.mFromSavedInstanceState = true;

		}
	}

	/**
	 * The global menu is added only while the drawer is open; when closed, the host's own items
	 * stand alone.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
		if (this.mDrawerLayout != null) {
			if (isDrawerOpen()) {
				menuinflater.inflate(R.menu.global, menu);
				showGlobalContextActionBar();

			}
		}
		super.onCreateOptionsMenu(menu, menuinflater);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (AppHelper.currentSourceCode == null) {
			AppHelper.currentSourceCode = getActivity()
					.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "")
					.toLowerCase();
		}
		// The locale is set on every view build so the getString calls below return the source's
		// language.
		AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);

		mDrawerListView = (RecyclerView) inflater.inflate(R.layout.navigation_drawer_list, container, false);

		mDrawerListView.addOnItemTouchListener(
				new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {

					@Override
					public void onItemClick(View view, int position) {
						// Taps whose position is non-negative and below
						// AppHelper.MAX_PREVIEW_ITEMS rewrite images with the same ids it was
						// built with.
						if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
							images[0] = R.drawable.nd_history;
							images[1] = R.drawable.nd_favorites;
							images[2] = R.drawable.nd_update;
							images[3] = R.drawable.nd_genre;
							images[4] = R.drawable.nd_settings;
							images[5] = R.drawable.nd_share;
							images[6] = R.drawable.nd_backup;
						}
						// At or past MAX_PREVIEW_ITEMS, a row whose value is "0" or whose title
						// matches a header string does nothing; the IMPORTANT header, added with
						// "0", is one such row.
						if (menuItems.size() > position) {
							if (position >= AppHelper.MAX_PREVIEW_ITEMS) {
								String title = menuItems.get(position)[0];
								String url = menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "";
								if (url.equalsIgnoreCase("0")) {
									return;
								}
								if (title.equalsIgnoreCase(AppHelper.getStringRes(R.string.IMPORTANT)) || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.FORU)) ||
										title.equalsIgnoreCase(AppHelper.getStringRes(R.string.OTHER)) || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.STORE)) ||
										title.equalsIgnoreCase(AppHelper.getStringRes(R.string.APP)) || title.equalsIgnoreCase(AppHelper.getStringRes(R.string.TG_FO_GN))) {
									return;
								}

							}
						}
						// The highlight moves first, then selectItem commits the row and tells the
						// host.
						selectedposition = position;
						mMyDrawerAdapter.notifyDataSetChanged();
						selectItem(position);
					}
				}));
		images = new int[]{R.drawable.nd_history, R.drawable.nd_favorites, R.drawable.nd_update, R.drawable.nd_genre, R.drawable.nd_settings,
				R.drawable.nd_share, R.drawable.nd_backup};
		// Starting row: a restored position is kept, a notification opens Favorites (1), no
		// network opens Downloads (3), and otherwise the configured default screen.
		if (savedInstanceState != null) {
			// The restored value wins, falling back to the value onCreate read.
			mCurrentSelectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position", mCurrentSelectedPosition);
		} else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
			mCurrentSelectedPosition = 1;

		} else if (AppHelper.isNetworkAvailable(getContext())) {
			mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
		} else {
			mCurrentSelectedPosition = 3;
		}
		selectedposition = mCurrentSelectedPosition;

		// One null per fixed row, so no badges show until a setter runs.
		desc = new String[]{null, null, null, null, null, null, null};
		menuItems = new ArrayList<String[]>();
		// Fixed order: index 1 is favorites, 2 follow and 6 comment, the slots the badge setters
		// write.
		menuItems.add(new String[]{getString(R.string.drawer_home), "0"});
		menuItems.add(new String[]{getString(R.string.drawer_favorites), "0"});
		menuItems.add(new String[]{getString(R.string.drawer_follow), "0"});
		menuItems.add(new String[]{getString(R.string.drawer_download), "0"});
		menuItems.add(new String[]{getString(R.string.drawer_recent), "0"});
		menuItems.add(new String[]{getString(R.string.drawer_setting), "0"});
		menuItems.add(new String[]{getString(R.string.drawer_comment), "0"});

		// For site "9" the rows after the fixed seven are a header, two link rows, a header, the
		// extra sources, a store header and the store sources; each source row uses its name as
		// both title and value.
		if (MangaRussianSource.siteId.equalsIgnoreCase("9")) {
			menuItems.add(new String[]{getString(R.string.IMPORTANT), "0"});
			// linkTitles and linkUrls must each have at least two entries.
			menuItems.add(new String[]{MangaRussianSource.linkTitles[0], MangaRussianSource.linkUrls[0]});
			menuItems.add(new String[]{MangaRussianSource.linkTitles[1], MangaRussianSource.linkUrls[1]});
			menuItems.add(new String[]{getString(R.string.FORU), "0"});
			List<String[]> gitHubSourcesList = new ArrayList<>();
			for (int i = 0; i < MangaRussianSource.extraSources.size(); i++) {
				String name = MangaRussianSource.extraSources.get(i);
				gitHubSourcesList.add(new String[]{name, name});
			}
			menuItems.addAll(gitHubSourcesList);
			menuItems.add(new String[]{AppHelper.getStringRes(R.string.STORE), "0"});
			List<String[]> storeSourcesList = new ArrayList<>();
			for (int i = 0; i < MangaRussianSource.storeSources.size(); i++) {
				String name = MangaRussianSource.storeSources.get(i);
				storeSourcesList.add(new String[]{name, name});
			}
			menuItems.addAll(storeSourcesList);
		} else {
			// Any other site gets one header and then the native sources. A row's value is its
			// path resolved against baseUrl when a path exists at that index, otherwise its name:
			// with three sources and two paths, the third row's value is its name.
			List<String[]> nativeSourcesList = new ArrayList<>();
			menuItems.add(new String[]{getString(R.string.FORU), "0"});
			for (int i = 0; i < MangaRussianSource.nativeSources.size(); i++) {
				String name = MangaRussianSource.nativeSources.get(i);
				String[] row = new String[2];
				row[0] = name;
				row[1] = name;
				if (MangaRussianSource.nativeSourcePaths.size() > i) {
					row[1] = AppHelper.resolveUrl(MangaRussianSource.baseUrl, MangaRussianSource.nativeSourcePaths.get(i));

				}
				nativeSourcesList.add(row);
			}
			menuItems.addAll(nativeSourcesList);
		}

		// selectedposition is the adapter's starting highlight.
		mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems, desc, images, selectedposition);
		this.mDrawerListView.setAdapter(mMyDrawerAdapter);
		this.mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
		this.mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		this.mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// Selecting the starting row tells the host which screen to show; it closes the drawer
		// only if setUp has already set mDrawerLayout.
		selectItem(mCurrentSelectedPosition);
		return this.mDrawerListView;
	}

	/**
	 * With mCallbacks null, a later selectItem no longer calls the detached host.
	 */
	public void onDetach() {
		super.onDetach();
		this.mCallbacks = null;

	}

	/**
	 * The toggle consumes home-button taps that open or close the drawer.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.mDrawerToggle != null) {
			if (this.mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_navigation_drawer_position", this.mCurrentSelectedPosition);

	}

	/**
	 * Moves only the highlight, without telling the host; openSelected commits it. Stepping from 3
	 * to 4 redraws rows 3 and 4.
	 */
	public void scrollAndSelectDown() {
		// Stops at the last row.
		if (selectedposition >= menuItems.size() - 1) return;
		selectedposition++;
		mMyDrawerAdapter.setSelectedPos(selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
	}

	/**
	 * Stops at row 0. Stepping from 4 to 3 redraws rows 3 and 4, the range starting at the new
	 * position.
	 */
	public void scrollAndSelectUp() {
		if (selectedposition <= 0) return;
		selectedposition--;
		mMyDrawerAdapter.setSelectedPos(selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
	}

	/**
	 * A count of zero or less clears the comments badge in row 6.
	 */
	public void setCommentsBadge(int count) {
		if (count > 0) {
			desc[6] = String.valueOf(count);
		} else desc[6] = null;
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * A count of zero or less clears the favorites badge in row 1.
	 */
	public void setFavoritesBadge(int count) {
		if (count > 0) {
			desc[1] = String.valueOf(count);
		} else desc[1] = null;
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * A count of zero or less clears the follow badge in row 2.
	 */
	public void setFollowBadge(int count) {
		if (count > 0) {
			desc[2] = String.valueOf(count);
		} else desc[2] = null;
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * Needs an attached fragment and a support action bar; the drawer view is looked up in the
	 * activity by fragmentId.
	 */
	@SuppressLint("ResourceType")
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		this.mFragmentContainerView = getActivity().findViewById(fragmentId);
		this.mDrawerLayout = drawerLayout;
		try {
			this.mDrawerLayout.setDrawerShadow(R.drawable.md_shadow_left, GravityCompat.START);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);
		Resources.Theme theme = getActivity().getTheme();
		TypedValue typedValue = new TypedValue();
		theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
		// SRC_IN keeps the icon's shape and paints it in the theme's colorAccent.
		drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
		actionBar.setHomeAsUpIndicator(drawable);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), this.mDrawerLayout, R.drawable.ic_drawer, R.drawable.ic_drawer) {
			// Opening or closing rebuilds the options menu, so onCreateOptionsMenu swaps the
			// global menu in or out; isAdded skips this once the fragment has left its activity.
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				if (isAdded()) {
					getActivity().supportInvalidateOptionsMenu();
				}
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (isAdded()) {
					// The first opening stores the learned flag with commit, so the drawer stops
					// opening by itself on later launches.
					if (!FragmentNavDrawer.this.mUserLearnedDrawer) {
						FragmentNavDrawer.this.mUserLearnedDrawer = true;
						PreferenceManager.getDefaultSharedPreferences(FragmentNavDrawer.this.getActivity()).edit()
								.putBoolean(FragmentNavDrawer.PREF_USER_LEARNED_DRAWER, true).commit();
					}
					FragmentNavDrawer.this.getActivity().supportInvalidateOptionsMenu();
				}
			}
		};
		// The drawer opens by itself until the user has opened it once, but not again after a
		// restore.
		if (!(this.mUserLearnedDrawer || this.mFromSavedInstanceState)) {
			this.mDrawerLayout.openDrawer(this.mFragmentContainerView);
		}
		// Posted, so syncState runs after the layout has settled and the indicator matches the
		// drawer's open state.
		this.mDrawerLayout.post(new Runnable() {
			public void run() {
				FragmentNavDrawer.this.mDrawerToggle.syncState();
			}
		});
		this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);
	}

	/**
	 * Toggles the drawer; does nothing before setUp.
	 */
	public void touchDrawer() {
		if (mDrawerLayout != null) {
			if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			} else mDrawerLayout.openDrawer(mFragmentContainerView);
		}
	}

	/**
	 * Commits the highlighted row, for example after scrollAndSelectDown, and tells the host.
	 */
	public void openSelected() {
		selectItem(selectedposition);
	}

	/**
	 * values is the row's {title, value}, or null when the position is past the list.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position, String[] values);
	}
}
