/*
 * Runs the main screen of the Chinese manga section: it hosts a navigation drawer, swaps the
 * fragment in R.id.container by drawer position, and builds an options menu that depends on the
 * current title. onCreate applies theme and locale, sets the layout and preference names, wires
 * the drawer, then calls initMain, which starts background work: loading the manga list,
 * refreshing drawer badges, repairing download records and checking for a server message. The
 * title string in mTitle is shared state; onSectionAttached and drawer selection set it, and
 * onCreateOptionsMenu and onOptionsItemSelected compare it with drawer string resources to decide
 * which menu and sort keys apply.
 */
package man.appworld.zh.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.safedk.android.utils.Logger;
import man.appworld.R;

import java.util.ArrayList;
import java.util.Collections;

import man.appworld.MyApplication;
import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;
import man.appworld.zh.service.MangaUpdateService;
import man.appworld.zh.service.NotificationEventReceiver;
import man.appworld.zh.service.NotificationIntentService;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaChineseSource;
import app.core.ChineseDownloadTask;

public class Main extends AppCompatActivity implements FragmentNavDrawer.NavigationDrawerCallbacks, SearchView.OnQueryTextListener {

	/**
	 * Drawer fragment found by id in onCreate; badge callbacks and key handling null-check it
	 * because they can run before it is set or after teardown.
	 */
	private FragmentNavDrawer mFragmentNavDrawer;
	/**
	 * Section title that selects the options menu and sort behaviour; it is compared with drawer
	 * string resources, so a title from a search or custom drawer entry falls into the home menu
	 * branch.
	 */
	private String mTitle;
	/**
	 * Guards against queuing runBadge twice; volatile because the UI thread sets it and the
	 * executor thread running runBadge clears it.
	 */
	private volatile boolean isLoadingBadge = false;
	private Runnable runBadge;
	/**
	 * Assigned only when the home menu is inflated, so onOptionsItemSelected reaches it for the
	 * search item only after that branch has run.
	 */
	private SearchView mSearchView;

	public Main() {
		// Refreshes all three drawer badges on a background executor; the flag is cleared once the
		// three calls return, though the comments badge is still loading on its own task at that
		// point.
		runBadge = () -> {
			showBadgeComments();
			showBadgeFavorites();
			showBadgeFollow();
			isLoadingBadge = false;
		};
	}

	// ==================================
	private void checkAccount() {
		// Calls the VIP check only when an email was saved; an absent key yields "" and no check.
		SharedPreferences pref = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
		String email = pref.getString("Email", "").toLowerCase().trim();
		if (!AppHelper.isBlank(email)) {
			AppHelper h = AppHelper.getInstance();
			h.checkVipStatusAsync(email, null);
		}
	}

	private void checkDownloadManga() {
		try {
			AppHelper h = AppHelper.getInstance();
			// The stored order is reversed before iteration, so entries are visited from the end
			// of the saved list to the start.
			ArrayList<String> list = h.getPrefs(this).getStringList("DOWNLOAD");
			Collections.reverse(list);
			for (String url : list) {
			  try {
				// Each entry has its own try block so one corrupt manga record does not stop the
				// scan of the rest.
				if (!MangaJsonStore.hasManga(url)) continue;
				MangaInfo md = MangaJsonStore.loadManga(url);
				if (md != null) {
					for (MangaInfo.ChapterInfo cd : md.chapterList) {
						// Status 2 is demoted to 1 first and restored below only when every image
						// is found again, so files deleted since the last run are noticed.
						if (cd.downloadStatus == 2)
							cd.downloadStatus = 1;
						int count = 0;
						for (MangaInfo.ImageInfo id : cd.imageList) {
							if (AppHelper.findLocalFile(id.name, AppHelper.storageRootPath) != null) {
								count++;
							}
						}
						// Example: 10 images with 10 local files gives downloadNumber 10 and
						// status 2; with 7 found the status keeps its value from the demotion
						// step, 1 if it was 1 or 2.
						cd.downloadNumber = count;
						if ((count > 0) && (count == cd.imageList.size()))
							cd.downloadStatus = 2;
						// A chapter still at 0 whose folder exists in storage counts as started,
						// so it moves to 1 and the manga is marked as downloading.
						if ((cd.downloadStatus == 0) && AppHelper.fileExistsInStorage(url + "/" + cd.name, AppHelper.storageRootPath)) {
							cd.downloadStatus = 1;
							md.isDownloading = true;
						}
					}
					// Storage size is recomputed from the manga's folder before saving, so the
					// saved record reflects the files found in this scan.
					md.storage = h.getStorageSize(AppHelper.storageRootPath + "/" + url);
					MangaJsonStore.saveManga(md);
					// A download task is resumed only when the manga has chapters in progress and
					// no task for the same url is already queued, which avoids two tasks writing
					// one folder.
					if (md.isDownloading && !h.isTaskPending(url)) {
						h.startTask(url, new ChineseDownloadTask(url));
					}
				}
			  } catch (Throwable t) { t.printStackTrace(); }
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void checkMangaUpdate() {
		try {
			Intent intent = new Intent(this, MangaUpdateService.class);

			// Hands both watch lists to the update service as extras, read from preferences at
			// call time.
			intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES"));
			intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));

			startService(intent);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Called from a background executor, so the blocking fetch is allowed here and the dialog is
	 * posted to the UI thread afterwards.
	 */
	private void checkMessage() {
		String msg = "";
		String href = "";
		try {
			String grabber = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + getPackageName() + ".msg");
			// Expected response: line one message, line two link or package id, optional line
			// three minimum version. With fewer than two lines msg stays empty and no dialog
			// appears.
			String[] result = grabber.split("\n");
			if (result.length > 1) {
				msg = result[0]; // message and link
				href = result[1];
			}
			if (result.length > 2) { // parse version number
				String version = result[2];
				PackageManager pm = getPackageManager();
				PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
				double d1 = AppHelper.parseVersionNumber(pi.versionName);
				double d2 = AppHelper.parseVersionNumber(version);
				// Example: installed "2.1" against server "2.0" returns early; any exception in
				// fetch or parsing also leaves msg as set so far.
				if (d1 >= d2) return; // installed version is already current
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (!msg.isEmpty()) {
			final String finalMsg = msg;
			final String finalHref = href;
			runOnUiThread(() -> {
				// The activity may have finished while the fetch ran; showing a dialog then would
				// fail.
				if (isFinishing()) return;
				final AlertDialog dialog = new AlertDialog.Builder(Main.this).create();
				dialog.setMessage(finalMsg);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (d, w) -> {
					// A value without an http prefix is treated as a package id: the market scheme
					// is tried first and a web store page is opened if no app handles it.
					if (!finalHref.startsWith("http")) {
						try {
							startActivitySafely(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + finalHref)));
						} catch (ActivityNotFoundException e1) {
							startActivitySafely(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + finalHref)));
						}
					} else {
						startActivitySafely(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse(finalHref)));
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (d, w) -> d.dismiss());
				dialog.show();
			});
		}
	}

	/**
	 * Switches the list menus between normal mode (edit shown) and edit mode (remove and cancel
	 * shown); listeners return false so the click still reaches onOptionsItemSelected and fragment
	 * handlers.
	 */
	private void editSetting(Menu menu) {
		menu.findItem(R.id.action_edit).setOnMenuItemClickListener(item -> {
			menu.findItem(R.id.action_remove).setVisible(true);
			menu.findItem(R.id.action_cancel).setVisible(true);
			menu.findItem(R.id.action_edit).setVisible(false);
			return false;
		});
		MenuItem.OnMenuItemClickListener onMenuItemClickListener = item -> {
			menu.findItem(R.id.action_remove).setVisible(false);
			menu.findItem(R.id.action_cancel).setVisible(false);
			menu.findItem(R.id.action_edit).setVisible(true);
			return false;
		};
		menu.findItem(R.id.action_remove).setOnMenuItemClickListener(onMenuItemClickListener);
		menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(onMenuItemClickListener);
	}

	private void initMain() {
		AppHelper.showRatingDialog(this);
		// ConfirmSSL is forced true on every launch of this screen.
		AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);

		// show notification
		if (AppHelper.getInstance().isNotificationEnabled(this)) {
			NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// When notifications are enabled, pending ones are cleared and periodic checks are
			// scheduled: a job on API levels above N_MR1, an alarm on older ones.
			notifyMgr.cancelAll();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
				MangaChineseSource.getInstance().scheduleUpdateJob(this);
			else
				NotificationEventReceiver.setupAlarm(this);
		}

		AppHelper.getInstance().checkForUpdate(this);
		// Copies cookies for each url in MangaChineseSource.rating from the WebView store into
		// AppHelper.cookieStore, skipping urls without cookies.
		for (String url : MangaChineseSource.rating) {
			String rating = CookieManager.getInstance().getCookie(url);
			if (rating != null)
				AppHelper.cookieStore.put(url, rating);
		}

		// Storage
		AppHelper.setupStoragePaths(this, "MangaChinese_DL", "MangaChinese_CV");

		// Storage paths are set up above before these tasks are queued, since checkDownloadManga
		// reads AppHelper.storageRootPath.
		AppHelper.normalExecutor.execute(() -> MangaChineseSource.getInstance().loadMangaList());

		// Same guard as in onCreateOptionsMenu, so a badge refresh already running is not queued
		// again.
		if (!isLoadingBadge) {
			isLoadingBadge = true;
			AppHelper.lowPriorityExecutor.execute(runBadge);
		}
		// Network-bound checks run in this fixed order on one low-priority task and are skipped
		// entirely when offline.
		AppHelper.lowPriorityExecutor.execute(() -> {
			if (AppHelper.isNetworkAvailable(this)) {
				if (!AdManager.adsRemoved) checkAccount(); // Check account
				checkDownloadManga(); // Check download manga
				checkMessage(); // Check message from server
				// The update service is started here only when notifications are disabled; when
				// enabled, the job or alarm set earlier is scheduled instead.
				if (!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext()))
					checkMangaUpdate(); // Manga update
			}
		});
	}

	private void setupSearchView(MenuItem searchItem) {
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnQueryTextListener(this);
		// Closing the search view clears the search title and returns to the home fragment;
		// returning true stops the default close handling.
		mSearchView.setOnCloseListener(() -> {
			mSearchView.onActionViewCollapsed();
			AppHelper.lastTitle = "";
			getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
			return true;
		});

		// Losing focus hides the soft keyboard so it does not stay open after a search or when the
		// view collapses.
		mSearchView.setOnQueryTextFocusChangeListener((view, queryTextFocused) -> {
			if (!queryTextFocused) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
			}
		});
	}

	/*
	 * Key navigation of the drawer (menu key and D-pad)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-up events are handled, and only once the action bar and drawer exist;
		// everything else falls through to the default dispatch.
		if ((getSupportActionBar() != null) & (mFragmentNavDrawer != null) & (event.getAction() == KeyEvent.ACTION_UP)) {
			int keyCode = event.getKeyCode();
			// The menu key toggles the drawer from any state; focus is cleared first so the
			// focused view does not keep the key focus.
			if (keyCode == KeyEvent.KEYCODE_MENU) { // menu key
				if (getCurrentFocus() != null)
					getCurrentFocus().clearFocus();
				mFragmentNavDrawer.touchDrawer();
				return true;
			} else {
				// With the drawer open, D-pad up/down move the selection, center opens it and
				// right closes the drawer; with it closed, left opens it.
				if (mFragmentNavDrawer.isDrawerOpen()) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						mFragmentNavDrawer.scrollAndSelectDown();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						mFragmentNavDrawer.scrollAndSelectUp();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						mFragmentNavDrawer.openSelected();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						mFragmentNavDrawer.touchDrawer();
						return true;
					}
				} else {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (getCurrentFocus() != null)
							getCurrentFocus().clearFocus();
						mFragmentNavDrawer.touchDrawer();
						return true;
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards results to a FragmentSetting obtained from newInstance.
		FragmentSetting instance = FragmentSetting.newInstance();
		instance.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Static, so the last back press time is kept for the life of the process.
	 */
	private static long back_pressed;

	@Override
	public void onBackPressed() {
		// Example: a first press at 10000 ms shows the toast and stores 10000; a second at 11500
		// passes 13000 > 11500 and exits; a second at 14000 only shows the toast again.
		if (back_pressed + 3000 > System.currentTimeMillis()) {
			super.onBackPressed();
			finishAndRemoveTask();
		} else {
			Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
		}
		back_pressed = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Theme must be applied before setContentView for the layout to pick it up.
		AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

		// Runs once per process; a non-null currentSourceCode marks the locale as already applied.
		if (AppHelper.currentSourceCode == null) {
			SharedPreferences pref = getSharedPreferences("RootInfo", MODE_PRIVATE);
			String source = pref.getString("MANGA-SOURCE", "").toLowerCase();
			AppHelper.setLocale(getApplicationContext(), source);
			AppHelper.currentSourceCode = source;
		}

		setContentView(R.layout.activity_main_zh);

		// Preference names are set before initMain, whose background tasks read preferences
		// through AppHelper.
		AppHelper.prefsName = "MangaChineseInfo";
		AppHelper.DEFAULT_PREFS_NAME = "MangaChinese_preferences";

		// Stop the notification service if it is running
		if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class))
			AppHelper.getInstance().getCurrentActivity().stopService(new Intent(this, NotificationIntentService.class));

		// The drawer is set up before initMain so badge updates posted from background tasks can
		// find it.
		mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = AppHelper.getStringRes(R.string.drawer_home);
		mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout)); // Set up the drawer

		initMain();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While the drawer is open no section menu is inflated; opening the drawer triggers a
		// badge refresh instead.
		if ((mFragmentNavDrawer != null) && mFragmentNavDrawer.isDrawerOpen()) {
			if (!isLoadingBadge) {
				isLoadingBadge = true;
				AppHelper.lowPriorityExecutor.execute(runBadge);
			}
			return super.onCreateOptionsMenu(menu);
		}

		if (AppHelper.isBlank(mTitle))
			mTitle = AppHelper.getStringRes(R.string.drawer_home);

		// The menu is chosen by comparing mTitle with drawer strings; any title that matches none
		// of them, such as a custom drawer entry, gets the home menu with search.
		if (AppHelper.getStringRes(R.string.drawer_recent).contentEquals(mTitle)) {
			getMenuInflater().inflate(R.menu.menu_restore_config, menu);
		} else if (AppHelper.getStringRes(R.string.drawer_favorites).contentEquals(mTitle)) { // Favorites
			getMenuInflater().inflate(R.menu.menu_favorites, menu);
			editSetting(menu);

			SharedPreferences pref = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
			// OTHER_SORT codes: 1 checks name, 2 checks date, 3 or any other value checks default;
			// the favorites, follow and download branches share this key.
			int s = pref.getInt("OTHER_SORT", 3);
			switch (s) {
				case 1:
					menu.findItem(R.id.sort_name).setChecked(true);
					break;
				case 2:
					menu.findItem(R.id.sort_date).setChecked(true);
					break;
				case 3:
					menu.findItem(R.id.sort_default).setChecked(true);
					break;
				default:
					menu.findItem(R.id.sort_default).setChecked(true);
					break;
			}
		} else if (AppHelper.getStringRes(R.string.drawer_follow).contentEquals(mTitle)) { // Follow
			getMenuInflater().inflate(R.menu.menu_follow, menu);
			editSetting(menu);

			SharedPreferences pref = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
			int s = pref.getInt("OTHER_SORT", 3);
			switch (s) {
				case 1:
					menu.findItem(R.id.sort_name).setChecked(true);
					break;
				case 2:
					menu.findItem(R.id.sort_date).setChecked(true);
					break;
				case 3:
					menu.findItem(R.id.sort_default).setChecked(true);
					break;
				default:
					menu.findItem(R.id.sort_default).setChecked(true);
					break;
			}
		} else if (AppHelper.getStringRes(R.string.drawer_download).contentEquals(mTitle)) { // Download
			getMenuInflater().inflate(R.menu.menu_download, menu);
			editSetting(menu);

			SharedPreferences pref = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
			int s = pref.getInt("OTHER_SORT", 3);
			switch (s) {
				case 1:
					menu.findItem(R.id.sort_name).setChecked(true);
					break;
				case 2:
					menu.findItem(R.id.sort_date).setChecked(true);
					break;
				case 3:
					menu.findItem(R.id.sort_default).setChecked(true);
					break;
				default:
					menu.findItem(R.id.sort_default).setChecked(true);
					break;
			}
		} else if (AppHelper.getStringRes(R.string.drawer_setting).contentEquals(mTitle) || AppHelper.getStringRes(R.string.drawer_comment).contentEquals(mTitle)) {
			// no options menu for these sections
		} else { // Manga sorting
			getMenuInflater().inflate(R.menu.menu_home_zh, menu);
			MenuItem searchItem = menu.findItem(R.id.action_search);
			mSearchView = (SearchView) searchItem.getActionView();
			setupSearchView(searchItem);

			SharedPreferences pref = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
			// The home sort is stored as a type id; the suffix match maps adultTypeIds[0] to
			// sort_date, [1] to sort_type2 and anything else to sort_type3.
			String g = pref.getString("MANGA_SORT", MangaChineseSource.adultTypeIds[0]);
			if (g.endsWith(MangaChineseSource.adultTypeIds[0]))
				menu.findItem(R.id.sort_date).setChecked(true);
			else if (g.endsWith(MangaChineseSource.adultTypeIds[1]))
				menu.findItem(R.id.sort_type2).setChecked(true);
			else
				menu.findItem(R.id.sort_type3).setChecked(true);
		}

		restoreActionBar();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdManager.destroy(this);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position, String[] selectedText) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Resets the shared search query; only the custom-entry branch below sets a real one.
		AppHelper.lastSearchQuery = "0";
		// A pending storageRetryCount overrides the tapped position once and is cleared. Example:
		// a value of 3 opens the download fragment whatever was tapped.
		if (AppHelper.storageRetryCount > 0) {
			position = AppHelper.storageRetryCount;
			AppHelper.storageRetryCount = 0;
		}
		if (position == 0) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
		} else if (position == 1) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
		} else if (position == 2) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
		} else if (position == 3) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
		} else if (position == 4) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentRecent.newInstance()).commit();
		} else if (position == 5) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentSetting.newInstance()).commit();
		} else if (position == 6) {
			fragmentManager.beginTransaction().replace(R.id.container, FragmentComment.newInstance()).commit();
		} else {
			// Positions past 6 are custom entries; selectedText holds the title and the search
			// query that the home fragment is opened with, and a null array leaves the screen
			// unchanged.
			if (selectedText != null) {
				mTitle = selectedText[0];
				AppHelper.lastSearchQuery = selectedText[1];
				fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { // process buttons in action bar
		int id = item.getItemId();
		if (id == R.id.action_search) {
			// Opening search clears any previous keyword.
			mSearchView.setQuery("", false); // clear keyword search
		}

		if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))
				|| mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
			// Maps menu ids to OTHER_SORT codes: sort_name 1, sort_date 2, sort_default 3; any
			// other id leaves 0, so nothing is saved or reloaded.
			int sort = id == R.id.sort_name ? 1 : 0;
			if (id == R.id.sort_date)
				sort = 2;
			if (id == R.id.sort_default)
				sort = 3;
			if (sort > 0) {
				item.setChecked(true);
				SharedPreferences pref = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("OTHER_SORT", sort);
				editor.apply();
				// The current list fragment is replaced with a new instance so it reloads using
				// the saved sort.
				if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites)))
					getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
				else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow)))
					getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
				else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_download)))
					getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
			}
		} else {
			// Outside the list sections, each home sort item stores its type id in MANGA_SORT and
			// reloads the home fragment.
			if (id == R.id.sort_date) {
				item.setChecked(true);
				SharedPreferences pref = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("MANGA_SORT", MangaChineseSource.adultTypeIds[0]);
				editor.apply();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
			}
			if (id == R.id.sort_type2) {
				item.setChecked(true);
				SharedPreferences pref = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("MANGA_SORT", MangaChineseSource.adultTypeIds[1]);
				editor.apply();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
			}
			if (id == R.id.sort_type3) {
				item.setChecked(true);
				SharedPreferences pref = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("MANGA_SORT", MangaChineseSource.adultTypeIds[2]);
				editor.apply();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// An empty query is ignored; otherwise it is stored in AppHelper.lastTitle before
		// FragmentSearch is created, and focus is cleared to hide the keyboard.
		if (!query.isEmpty()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			AppHelper.lastTitle = query;
			fragmentManager.beginTransaction().replace(R.id.container, FragmentSearch.newInstance()).commit();
			mSearchView.clearFocus();
		}
		// Returning false leaves the default submit handling to the search view.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdManager.resume(this);
		try {
			// Orientation preference is applied on each resume so a change made in settings takes
			// effect on return; failures are only logged.
			setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Section numbers are 1-based (1 home to 7 comments) while drawer positions are 0-based;
	 * unknown numbers keep the current title.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
			case 1:
				mTitle = AppHelper.getStringRes(R.string.drawer_home);
				break;
			case 2:
				mTitle = AppHelper.getStringRes(R.string.drawer_favorites);
				break;
			case 3:
				mTitle = AppHelper.getStringRes(R.string.drawer_follow);
				break;
			case 4:
				mTitle = AppHelper.getStringRes(R.string.drawer_download);
				break;
			case 5:
				mTitle = AppHelper.getStringRes(R.string.drawer_recent);
				break;
			case 6:
				mTitle = AppHelper.getStringRes(R.string.drawer_setting);
				break;
			case 7:
				mTitle = AppHelper.getStringRes(R.string.drawer_comment);
				break;
		}
	}

	public void restoreActionBar() { // create action bar for fragments
		ActionBar actionBar = getSupportActionBar();
		// Called at the end of menu creation so the action bar title matches mTitle after every
		// section switch.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle); // Set the title
	}

	public void showBadgeFavorites() {
		try {
			int count = 0;
			AppHelper h = AppHelper.getInstance();
			// Counts entries in the favorites list whose stored manga is flagged, then posts the
			// count to the drawer on the UI thread.
			ArrayList<String> list = h.getPrefs(this).getStringList("FAVORITES");
			for (String url : list) {
				if (MangaJsonStore.isMangaFlagged(url))
					count++;
			}
			final int finalCount = count;
			runOnUiThread(() -> {
				if (mFragmentNavDrawer != null)
					mFragmentNavDrawer.setFavoritesBadge(finalCount);
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void showBadgeFollow() {
		try {
			int count = 0;
			AppHelper h = AppHelper.getInstance();
			// Same as the favorites badge but over the FOLLOW list.
			ArrayList<String> list = h.getPrefs(this).getStringList("FOLLOW");
			for (String url : list) {
				if (MangaJsonStore.isMangaFlagged(url))
					count++;
			}
			final int finalCount = count;
			runOnUiThread(() -> {
				if (mFragmentNavDrawer != null)
					mFragmentNavDrawer.setFollowBadge(finalCount);
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void startActivitySafely(Activity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored; a missing handler still throws from startActivity, which
		// checkMessage catches for the market link.
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

	public void showBadgeComments() {
		// Runs the comments loader on its own low-priority task; the callback posts to the UI
		// thread, and a reply that is not an integer is caught and logged, leaving the badge
		// unchanged.
		String url = AppHelper.HTTP_HOME_URL + "MangaChinese";
		AppHelper.lowPriorityExecutor.execute(
				new AppHelper.FacebookCommentsLoader(url, comment -> runOnUiThread(() -> {
					try {
						if (mFragmentNavDrawer != null)
							mFragmentNavDrawer.setCommentsBadge(Integer.parseInt(comment));
					} catch (Throwable t) {
						t.printStackTrace();
					}
				})));
	}
}
