/*
 * Builds and drives the navigation drawer list: eight fixed entries followed by status, genre and
 * (for one site template) alphabet entries, chosen by MangaSiteScraper.homeTemplate. Each entry is
 * a {label, code} pair, and its list index is the position reported to the host. The host activity
 * must implement NavigationDrawerCallbacks, which onAttach enforces. It must also call setUp with
 * the DrawerLayout to wire the toggle, open/close behaviour and first-run auto-open. selectItem is
 * the single commit point: it closes the drawer, reports the entry and moves the adapter
 * highlight. selectedposition can be moved ahead of it by the scroll methods and committed later
 * by openSelected.
 */
package man.appworld.fr.activity;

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

import androidx.annotation.ColorInt;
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

import app.core.MangaSiteScraper;
import man.appworld.AppHelper;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.R;
import man.appworld.fr.adapter.MyDrawerAdap;

public class FragmentNavDrawer extends Fragment {
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	/**
	 * Set in onAttach and cleared in onDetach, so selectItem reports nothing while the fragment is
	 * detached.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private RecyclerView mDrawerListView;
	private View mFragmentContainerView;
	/**
	 * Last committed position; this, not selectedposition, is what onSaveInstanceState stores.
	 */
	private int mCurrentSelectedPosition = 0;
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;
	private List<String[]> menuItems;
	private MyDrawerAdap mMyDrawerAdapter;

	/**
	 * Seven icons for the first seven fixed entries; desc holds seven matching badge strings, null
	 * meaning no badge.
	 */
	private int[] images;
	private String[] desc;
	/**
	 * Highlighted row, which may run ahead of mCurrentSelectedPosition after
	 * scrollAndSelectUp/Down until openSelected commits it.
	 */
	private int selectedposition;

	/**
	 * Commits a position. Closing the drawer is skipped while mDrawerLayout is still null (before
	 * setUp). An out-of-range position is still reported, with a null item. Any Throwable is
	 * logged rather than propagated.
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
					mCallbacks.onNavigationDrawerItemSelected(position, null);
				}
			}
			selectedposition = mCurrentSelectedPosition;
			// Requires the adapter created in onCreateView; before that the call throws and is
			// swallowed by the catch below.
			mMyDrawerAdapter.setSelectedPos(selectedposition);
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public FragmentNavDrawer() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here at attach time, not later on
			// the first selection.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface. Throw exception.
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only while currentSourceCode is unset. The lowercased "MANGA-SOURCE" value becomes
		// both the locale argument and currentSourceCode; a missing key gives "".
		if (AppHelper.currentSourceCode == null) {
			SharedPreferences pref_source = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String name = pref_source.getString("MANGA-SOURCE", "");
			name = name.toLowerCase();
			AppHelper.setLocale(getActivity().getApplicationContext(), name);
			AppHelper.currentSourceCode = name;
		}
		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// False on first run; setUp uses it to open the drawer automatically, and onDrawerOpened
		// sets it permanently.
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			// onCreateView reads the restored position again from the same state.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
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
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Fills currentSourceCode if onCreate did not, but unlike onCreate it reapplies the locale
		// on every view creation so getString below uses the source's language.
		if (AppHelper.currentSourceCode == null) {
			SharedPreferences pref_source = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			AppHelper.currentSourceCode = pref_source.getString("MANGA-SOURCE", "").toLowerCase();
		}
		AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);

		// The layout's root view is the RecyclerView itself, and the fragment returns it directly
		// as its view.
		mDrawerListView = (RecyclerView) inflater.inflate(R.layout.fragment_nav_drawer, container, false);
		mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.ItemClickCallback() {
			@Override
			public void onItemClick(View view, int position) {

				// Clicks inside the first MAX_PREVIEW_ITEMS rows reset the seven fixed icons to
				// the same defaults assigned below.
				if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS) {
					images[0] = R.drawable.ic_nav_all_manga;
					images[1] = R.drawable.ic_nav_favorites;
					images[2] = R.drawable.ic_following;
					images[3] = R.drawable.ic_nav_recents;
					images[4] = R.drawable.ic_nav_notification;
					images[5] = R.drawable.ic_nav_downloads;
					images[6] = R.drawable.ic_drawer_comments;
				}
				// Rows at or past MAX_PREVIEW_ITEMS are filtered. A code of "0" marks a header or
				// fixed entry, so clicking it does nothing. A one-element entry keeps code "" and
				// passes this check.
				if (menuItems.size() > position) {
					if (position >= AppHelper.MAX_PREVIEW_ITEMS) {
						String name = menuItems.get(position)[0];
						String code = "";
						if (menuItems.get(position).length > 1) {
							code = menuItems.get(position)[1];
						}
						if (code.equalsIgnoreCase("0")) {
							return;
						}
						// Header entries are not selectable
						String lablAll = AppHelper.getStringRes(R.string.genre_labls_all);
						String lablAllCompleted = AppHelper.getStringRes(R.string.status_labels_completed);
						String luyenma = AppHelper.getStringRes(R.string.luyen_ma);
						String author = AppHelper.getStringRes(R.string.tab_title_author);
						String alpha = AppHelper.getStringRes(R.string.alpha);
						String alphabet = AppHelper.getStringRes(R.string.alphabet);
						// Headers are also recognised by label, case-insensitively, against the
						// localized strings, so a site entry whose name equals one of these is
						// ignored too.
						if (name.equalsIgnoreCase(lablAll) ||
								name.equalsIgnoreCase(lablAllCompleted) ||
								name.equalsIgnoreCase(luyenma) ||
								name.equalsIgnoreCase(author) ||
								name.equalsIgnoreCase(alpha) ||
								name.equalsIgnoreCase(alphabet)) {
							return;
						}
					}
				}
				// The row is highlighted and redrawn before selectItem reports it and sets the
				// same position on the adapter.
				selectedposition = position;
				mMyDrawerAdapter.notifyDataSetChanged();
				selectItem(position);

			}
		}));
		// Created after the listener is registered but before any click can arrive, so the
		// listener can safely write into it.
		images = new int[]{R.drawable.ic_nav_all_manga,
				R.drawable.ic_nav_favorites,
				R.drawable.ic_following,
				R.drawable.ic_nav_recents,
				R.drawable.ic_nav_notification,
				R.drawable.ic_nav_downloads,
				R.drawable.ic_drawer_comments
		};


		// Start screen: a restored state keeps its position, a notification intent gives position
		// 1, online gives the configured default screen, offline gives position 3.
		boolean showNotificationList = this.getActivity().getIntent().getBooleanExtra("Notification-Flag", false);

		if (savedInstanceState != null) {
			// Falls back to the value read in onCreate when the key is absent.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
		} else if (showNotificationList) {
			mCurrentSelectedPosition = 1;

		} else if (AppHelper.isNetworkAvailable(getContext())) {
			mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
		} else {
			mCurrentSelectedPosition = 3;

		}
		selectedposition = mCurrentSelectedPosition;
		desc = new String[]{null, null, null, null, null, null, null};

		// Index order matters: positions 0 to 7 are the fixed entries below, and site entries
		// start at 8. For template "9": 8 and 9 are the status rows, 10 is the "all genres"
		// header, then one row per genre, then the alphabet header and one row per letter.
		this.menuItems = new ArrayList<>();

		menuItems.add(new String[]{getString(R.string.fil_all_manga), "0"});//all

		menuItems.add(new String[]{getString(R.string.fav_title), "0"});//fav
		menuItems.add(new String[]{getString(R.string.follow), "0"});//follow
		menuItems.add(new String[]{getString(R.string.fil_recent), "0"});//recent
		menuItems.add(new String[]{getString(R.string.notifications), "0"});//notifications
		menuItems.add(new String[]{getString(R.string.fil_downloads), "0"});//downloads
		menuItems.add(new String[]{getString(R.string.fil_more), "0"});
		menuItems.add(new String[]{getString(R.string.tab_title_author), "0"});//authors


		// Template "9" uses each genre and letter as both label and code. Template "4" and the
		// default branch pair labels with a parallel slug array of at least the same length.
		if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
			//ninemanga
			menuItems.add(new String[]{MangaSiteScraper.ninemangaStatusLabels[0], MangaSiteScraper.ninemangaCompletedUrls[0]});
			menuItems.add(new String[]{MangaSiteScraper.ninemangaStatusLabels[1], MangaSiteScraper.ninemangaCompletedUrls[1]});
			menuItems.add(new String[]{getString(R.string.genre_labls_all), "0"});
			List<String[]> list = new ArrayList<>();
			for (int i = 0; i < MangaSiteScraper.ninemangaGenres.size(); i++) {
				String genre = MangaSiteScraper.ninemangaGenres.get(i);
				list.add(new String[]{genre, genre});
			}
			this.menuItems.addAll(list);
			menuItems.add(new String[]{AppHelper.getStringRes(R.string.alphabet), "0"});
			List<String[]> letterItems = new ArrayList<>();
			for (int a = 0; a < MangaSiteScraper.alphabetLetters.size(); a++) {
				String letter = MangaSiteScraper.alphabetLetters.get(a);
				letterItems.add(new String[]{letter, letter});
			}
			this.menuItems.addAll(letterItems);
		} else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
			menuItems.add(new String[]{MangaSiteScraper.scantradStatusLabels[0], MangaSiteScraper.scantradStatusParams[0]});
			menuItems.add(new String[]{MangaSiteScraper.scantradStatusLabels[1], MangaSiteScraper.scantradStatusParams[1]});
			menuItems.add(new String[]{getString(R.string.genre_labls_all), "0"});
			List<String[]> list = new ArrayList<>();
			// scantradGenreSlugs is read at the same index, so it must be no shorter than
			// scantradGenres.
			for (int i = 0; i < MangaSiteScraper.scantradGenres.length; i++) {
				String genre = MangaSiteScraper.scantradGenres[i];
				String slug = MangaSiteScraper.scantradGenreSlugs[i];
				list.add(new String[]{genre, slug});
			}
			this.menuItems.addAll(list);
		} else {
			//bentomanga
			// Add Status type
			menuItems.add(new String[]{MangaSiteScraper.statusLabels[0], MangaSiteScraper.statusCodes[0]});
			menuItems.add(new String[]{MangaSiteScraper.statusLabels[1], MangaSiteScraper.statusCodes[1]});
			// Add Genres
			menuItems.add(new String[]{getString(R.string.genre_labls_all), "0"});
			List<String[]> list = new ArrayList<>();
			// genreCodes is read at the same index as bentomangaGenres and must be at least as
			// long.
			for (int i = 0; i < MangaSiteScraper.bentomangaGenres.length; i++) {
				String genre = MangaSiteScraper.bentomangaGenres[i];
				String slug = MangaSiteScraper.genreCodes[i];
				list.add(new String[]{genre, slug});
			}
			this.menuItems.addAll(list);
		}

		// The badge setters later write into desc and notify this adapter to redraw.
		mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems, desc, images, selectedposition);
		mDrawerListView.setAdapter(mMyDrawerAdapter);
		mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// Reports the starting screen to the host immediately; the drawer close inside is skipped
		// if setUp has not run yet.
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the committed position is saved, so a highlight moved by the scroll methods without
		// openSelected is lost on recreation.
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	/**
	 * Moves the highlight one row down without selecting it; it does nothing on the last row. The
	 * range refresh redraws the previous and new rows: from 3 to 4 it rebinds rows 3 and 4.
	 */
	public void scrollAndSelectDown() {
		if (selectedposition >= menuItems.size() - 1) {
			return;
		}
		selectedposition++;
		mMyDrawerAdapter.setSelectedPos(selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);

		{
			mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
		}
	}

	/**
	 * Mirror of scrollAndSelectDown; it does nothing on row 0. Moving from 4 to 3 refreshes the
	 * range starting at the new row, which is rows 3 and 4.
	 */
	public void scrollAndSelectUp() {
		if (selectedposition <= 0) {
			return;
		}
		selectedposition--;
		mMyDrawerAdapter.setSelectedPos(selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		{
			mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
		}
	}

	/**
	 * Any count of zero or less clears the badge; the whole list is redrawn. Requires onCreateView
	 * to have run, since desc and the adapter are created there.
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
	 * Same rule as setCommentsBadge, for desc slot 1.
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
	 * Same rule, for desc slot 2.
	 */
	public void setFollowBadge(int count) {
		if (count > 0) {
			desc[2] = String.valueOf(count);
		} else {
			desc[2] = null;
		}
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	@SuppressLint("ResourceType")
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);

		mDrawerLayout = drawerLayout;

		// A failure to set the shadow is logged and setup continues.
		try {
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Requires the host to be an AppCompatActivity with a support action bar.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		Drawable myDrawable = getResources().getDrawable(R.drawable.ic_opendrawer);

		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = getActivity().getTheme();
		// Tints the drawer icon with the theme's colorControlNormal; SRC_IN keeps the icon's shape
		// and replaces its colour.
		theme.resolveAttribute(R.attr.colorControlNormal, typedValue, true);
		@ColorInt int color = typedValue.data;
		myDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		actionBar.setHomeAsUpIndicator(myDrawable);
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_opendrawer, R.drawable.ic_opendrawer
		) {

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Drawer callbacks can arrive after the fragment is removed, when getActivity()
				// would be null.
				if (!isAdded()) {
					return;
				}

				// Rebuilds the options menu so onCreateOptionsMenu can switch between the global
				// and per-screen actions.
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				if (!mUserLearnedDrawer) {
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					// commit() writes synchronously, so the flag is stored before the menu is
					// rebuilt.
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
				}
				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// Auto-open happens only on a fresh start, never when the fragment is recreated from saved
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

		// Registers the toggle as the listener, which makes the onDrawerOpened/onDrawerClosed
		// overrides above take effect.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Toggles the drawer; it does nothing before setUp has supplied the DrawerLayout.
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

	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Commits the highlight moved by the scroll methods, reporting it to the host as a normal
	 * selection.
	 */
	public void openSelected() {
		selectItem(selectedposition);
	}

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position, String[] item);
	}
}
