/*
 * Builds and drives a navigation drawer list for the host activity. onCreateView fills a
 * RecyclerView with fixed section titles, then the source's genres, an A–Z header and the
 * alphabet, and selects a starting row. Taps and up/down moves change the highlighted row, and
 * selectItem closes the drawer and reports the position and its label to the activity through
 * NavigationDrawerCallbacks. The host must implement that interface and call setUp after the view
 * exists, because opening, closing and the action-bar toggle all depend on the DrawerLayout passed
 * there. Badge setters write counts into a description array that the adapter reads.
 */
package man.appworld.de.activity;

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

import app.core.MangaDeutschSource;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.RecyclerItemClickListener;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.de.adapter.MyDrawerAdap;

public class FragmentNavDrawer extends Fragment
{
	/**
	 * Bundle key that carries mCurrentSelectedPosition across recreation; both onCreate and
	 * onCreateView read it.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	/**
	 * Once true, setUp no longer opens the drawer by itself; it is stored under
	 * PREF_USER_LEARNED_DRAWER the first time the drawer is opened.
	 */
	private boolean mUserLearnedDrawer;

	private RecyclerView mDrawerListView;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private View mFragmentContainerView;
	/**
	 * Highlighted row. scrollAndSelectUp and scrollAndSelectDown move it without telling the
	 * activity; mCurrentSelectedPosition only follows it when selectItem runs, for example through
	 * openSelected.
	 */
	private int selectedposition;

	private int mCurrentSelectedPosition = 0;
	/**
	 * Set when onCreate receives a saved state, so setUp does not force the drawer open after
	 * recreation.
	 */
	private boolean mFromSavedInstanceState;
	private NavigationDrawerCallbacks mCallbacks;
	private MyDrawerAdap mMyDrawerAdapter;

	private String[] titles;
	/**
	 * Badge text for each row, indexed like images: index 1 is favorites, 2 is follow and 6 is
	 * comments. A null entry hides the badge.
	 */
	private String[] desc;
	private int[] images;
	private List<String> menuItems;

	public interface NavigationDrawerCallbacks
	{
		void onNavigationDrawerItemSelected(int position, String whichOne);
	}

	/**
	 * Commits a selection: it records the position, closes the drawer if setUp has run, and passes
	 * the row's label from menuItems to the callback. The label is an empty string when the list
	 * is absent or the position lies past its end. For example, position 3 reports the
	 * drawer_latest title. Any failure, including an adapter that is not built yet, is printed and
	 * swallowed.
	 */
	private void selectItem(int position)
	{
		try
		{

			mCurrentSelectedPosition = position;
			if (mDrawerLayout != null)
			{
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			}

			if (mCallbacks != null)
			{
				if (menuItems == null)
				{
					mCallbacks.onNavigationDrawerItemSelected(position, "");
				}
				else
				{
					if (menuItems.size() > position)
					{
						mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
					}
					else
					{
						mCallbacks.onNavigationDrawerItemSelected(position, "");
					}

				}
			}

			// Keeps the highlight in step with the committed position, so later up/down moves
			// start from it.
			selectedposition = mCurrentSelectedPosition;
			mMyDrawerAdapter.setSelectedPos(selectedposition);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity is the only receiver of selections. One that does not implement
			// the interface fails here with a clearer message.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Lets onCreateOptionsMenu run, so the global menu can appear while the drawer is open.
		setHasOptionsMenu(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
		{
			// Keeps the toggle's indicator in step after rotation or another configuration change.
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the shared AppHelper source code is null, it is rebuilt from the lower-cased
		// "MANGA-SOURCE" string in the "RootInfo" preferences, and the locale is applied to match.
		if (AppHelper.currentSourceCode == null)
		{
			SharedPreferences prefs = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String source = prefs.getString("MANGA-SOURCE", "");
			source = source.toLowerCase();

			AppHelper.setLocale(getActivity().getApplicationContext(), source);
			AppHelper.currentSourceCode = source;
		}

		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
		if (savedInstanceState != null)
		{
			// Only marks the restore here; onCreateView reads the same key again when it builds
			// the list.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// While the drawer is open, the global menu and the standard action bar take over. The
		// drawer listener invalidates the menu on open and close, so this check runs again each
		// time.
		if (mDrawerLayout != null && isDrawerOpen())
		{
			inflater.inflate(R.menu.global, menu);
			showGlobalContextActionBar();
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (AppHelper.currentSourceCode == null)
		{
			AppHelper.currentSourceCode = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
			AppHelper.currentSourceCode = AppHelper.currentSourceCode.toLowerCase();
		}

		// Applied before any label is fetched, so the titles, genres and headers below come out in
		// the current source's language.
		AppHelper.setLocale(getContext(), AppHelper.currentSourceCode);

		mDrawerListView = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(),
				new RecyclerItemClickListener.ItemClickCallback()
				{
					@Override
					public void onItemClick(View view, int position)
					{
						// Tapping any of the first MAX_PREVIEW_ITEMS rows writes the same
						// drawables back into the seven icon slots that the adapter shares.
						if (position >= 0 && position < AppHelper.MAX_PREVIEW_ITEMS)
						{
							images[0] = R.drawable.top100lightmode;
							images[1] = R.drawable.favoriteslightmode;
							images[2] = R.drawable.downloadedlightmode;
							images[3] = R.drawable.manga_lightmode;
							images[4] = R.drawable.longtouch;
							images[5] = R.drawable.starred;
							images[6] = R.drawable.ic_drawer_comments;
						}

						// Section headers in the list cannot be selected
						if (menuItems.size() > position && position >= AppHelper.MAX_PREVIEW_ITEMS)
						{
							// The comparison ignores case and uses the localized header strings. A
							// match returns before the highlight or the selection changes.
							String label = menuItems.get(position);

							if (label.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_a_z)) ||
									label.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_status)) ||
									label.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_top_genre)) ||
									label.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_lists)) ||
									label.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_sources)) ||
									label.equalsIgnoreCase(AppHelper.getStringRes(R.string.drawer_header_types)))
							{
								return;
							}
						}

						// Sets the highlight first; selectItem then commits it and informs the
						// activity.
						selectedposition = position;
						mMyDrawerAdapter.notifyDataSetChanged();

						selectItem(position);
					}
				}));

		// The fixed rows come in this order. The starting-row logic and the badge setters rely on
		// these indices: 1 is favorites and 3 is latest.
		titles = new String[]
				{getString(R.string.drawer_home), AppHelper.getStringRes(R.string.drawer_favorites), AppHelper.getStringRes(R.string.drawer_follow), AppHelper.getStringRes(R.string.drawer_latest),
						AppHelper.getStringRes(R.string.drawer_top), AppHelper.getStringRes(R.string.drawer_popular), AppHelper.getStringRes(R.string.drawer_search), AppHelper.getStringRes(R.string.drawer_top_status),
						AppHelper.getStringRes(R.string.drawer_top_type), AppHelper.getStringRes(R.string.drawer_top_other), AppHelper.getStringRes(R.string.drawer_top_genre)};

		images = new int[]
				{
						R.drawable.top100lightmode,
						R.drawable.favoriteslightmode,
						R.drawable.downloadedlightmode,
						R.drawable.manga_lightmode,
						R.drawable.longtouch,
						R.drawable.starred,
						R.drawable.ic_drawer_comments};

		// The starting row is chosen in this order: a saved state wins; otherwise a launch from a
		// notification opens row 1 (favorites); otherwise the user's default screen is used when
		// the network is available, and row 3 (latest) when it is not.
		boolean flag = getActivity().getIntent().getBooleanExtra("Notification-Flag", false);

		if (savedInstanceState != null)
		{
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
		}
		else if (flag)
		{
			mCurrentSelectedPosition = 1;
		}
		else
		{
			if (AppHelper.isNetworkAvailable(getContext()))
			{
				mCurrentSelectedPosition = AppHelper.getInstance().getDefaultScreen(getContext());
			}
			else
			{
				mCurrentSelectedPosition = 3;
			}
		}

		selectedposition = mCurrentSelectedPosition;

		desc = new String[]
				{null, null, null, null, null, null, null};

		// Copied into a growable list because Arrays.asList has a fixed size, and the genres and
		// alphabet are appended after it.
		menuItems = new ArrayList<>(Arrays.asList(titles));

		menuItems.addAll(MangaDeutschSource.genres);
		menuItems.add(AppHelper.getStringRes(R.string.drawer_a_z));
		menuItems.addAll(MangaDeutschSource.alphabet);

		// The adapter receives these same list and array objects, so later badge writes into desc
		// show up after a notify.
		mMyDrawerAdapter = new MyDrawerAdap(getActivity(), menuItems, desc, images, selectedposition);
		mDrawerListView.setAdapter(mMyDrawerAdapter);
		mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));

		mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// Reports the starting row to the activity at once, and also closes the drawer if setUp
		// has already run.
		selectItem(mCurrentSelectedPosition);

		return mDrawerListView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so that no selection is sent to an activity the fragment has left.
		mCallbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle consumes the home button to open or close the drawer.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	/**
	 * Moves the highlight one row down without informing the activity; openSelected commits it.
	 * For example, moving from 4 to 5 calls notifyItemRangeChanged(4, 2), which redraws rows 4 and
	 * 5, so both the old and the new highlight refresh.
	 */
	public void scrollAndSelectDown()
	{
		// Stops at the last row.
		if (selectedposition >= menuItems.size() - 1)
		{
			return;
		}

		mMyDrawerAdapter.setSelectedPos(++selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
	}

	/**
	 * Mirror of scrollAndSelectDown. Moving from 5 to 4 redraws rows 4 and 5 through
	 * notifyItemRangeChanged(4, 2), and the highlight stops at row 0.
	 */
	public void scrollAndSelectUp()
	{
		if (selectedposition <= 0)
		{
			return;
		}

		mMyDrawerAdapter.setSelectedPos(--selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
	}

	/**
	 * A count of zero or less hides the badge on row 6. Any count then appears after a full list
	 * refresh.
	 */
	public void setCommentsBadge(int commentCount)
	{
		if (commentCount > 0)
		{
			desc[6] = String.valueOf(commentCount);
		}
		else
		{
			desc[6] = null;
		}

		mMyDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * Same rule as the comments badge, applied to row 1.
	 */
	public void setFavoritesBadge(int favCount)
	{
		if (favCount > 0)
		{
			desc[1] = String.valueOf(favCount);
		}
		else
		{
			desc[1] = null;
		}

		mMyDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * Same rule as the comments badge, applied to row 2.
	 */
	public void setFollowBadge(int followCount)
	{
		if (followCount > 0)
		{
			desc[2] = String.valueOf(followCount);
		}
		else
		{
			desc[2] = null;
		}

		mMyDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * The host calls this once the fragment is attached. fragmentId is the drawer container in the
	 * activity layout, and opening, closing and isDrawerOpen all act on it. The method enables the
	 * home button, tints its icon, installs the toggle and opens the drawer on first use.
	 */
	@SuppressLint("ResourceType")
	public void setUp(int fragmentId, DrawerLayout drawerLayout)
	{
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		try
		{
			// A failure here is only printed, so setup continues.
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		Drawable me = getResources().getDrawable(R.drawable.ic_drawer);

		// Tint the drawer indicator with the theme's text color
		int attr = R.attr.textcolor;
		{
			// resolveAttribute fills value.data with the color the theme gives textcolor, and
			// SRC_IN paints the icon's shapes in that color.
			Resources.Theme theme = getActivity().getTheme();
			TypedValue value = new TypedValue();

			theme.resolveAttribute(attr, value, true);

			me.setColorFilter(value.data, PorterDuff.Mode.SRC_IN);
		}

		actionBar.setHomeAsUpIndicator(me);

		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(),
				mDrawerLayout,
				R.drawable.ic_drawer,
				R.drawable.ic_drawer
		)
		{
			@Override
			public void onDrawerClosed(View drawerView)
			{
				super.onDrawerClosed(drawerView);
				// Guards against the fragment having been removed while the drawer animated, when
				// getActivity would be unavailable.
				if (!isAdded())
				{
					return;
				}

				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				if (!isAdded())
				{
					return;
				}

				if (!mUserLearnedDrawer)
				{
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// Written synchronously, so the drawer is not opened automatically on the next
					// launch even if the app exits right away.
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
				}

				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// The drawer opens by itself only on a fresh start, for a user who has never opened it.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState)
		{
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Posted so that syncState runs after layout, and the indicator matches the drawer's
		// actual open state.
		mDrawerLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	public boolean isDrawerOpen()
	{
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	private void showGlobalContextActionBar()
	{
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private ActionBar getActionBar()
	{
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Toggles the drawer; it does nothing before setUp.
	 */
	public void touchDrawer()
	{
		if (mDrawerLayout != null)
		{
			if (mDrawerLayout.isDrawerOpen(mFragmentContainerView))
			{
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			}
			else
			{
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}
		}
	}

	/**
	 * Commits the row chosen with the up/down moves, which notifies the activity and closes the
	 * drawer.
	 */
	public void openSelected()
	{
		selectItem(selectedposition);
	}

}
