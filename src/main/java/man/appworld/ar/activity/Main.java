/*
 * Hosts the main screen: a navigation drawer chooses which fragment fills the container, and the
 * action bar title mTitle decides which options menu is inflated and which sort preference it
 * shows and saves. onCreate applies the theme and locale, wires the drawer, then calls initMain.
 * initMain schedules notifications, copies WebView cookies and sets storage paths. It then hands
 * network work (account check, download repair, update message, update service) to background
 * executors. Badge counts for comments, favorites and follows are computed off the UI thread and
 * posted back to the drawer, with isLoadingBadge stopping a second run from being queued while one
 * is pending.
 */
package man.appworld.ar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import app.core.AdManager;
import app.core.DownloadJob;
import app.core.MangaArabSource;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ar.service.MangaUpdateService;
import man.appworld.ar.service.NotificationEventReceiver;
import man.appworld.ar.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

public class Main extends AppCompatActivity
implements FragmentNavDrawer.NavigationDrawerCallbacks, SearchView.OnQueryTextListener
{
	/**
	 * Looked up from the layout in onCreate; key handling and every badge callback null-check it
	 * before use.
	 */
	private FragmentNavDrawer mFragmentNavDrawer;
	/**
	 * Holds the visible section's title. onCreateOptionsMenu compares it with string resources to
	 * pick a menu, and onOptionsItemSelected uses it to pick the sort preference to write.
	 */
	private String mTitle;
	/**
	 * Assigned only when the home or category menu is inflated, so it stays null until one of
	 * those menus has been shown.
	 */
	private SearchView mSearchView;
	/**
	 * Volatile because runBadge clears it on an executor thread while the UI thread reads and sets
	 * it.
	 */
	private volatile boolean isLoadingBadge = false;
	
	private void checkAccount(){
		// The stored email is lowercased and trimmed; a missing or blank value skips the status
		// check entirely.
		String email = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).getString("Email", "").toLowerCase().trim();
		if(!AppHelper.isBlank(email)) AppHelper.getInstance().checkVipStatusAsync(email, null);
		
	}
	
	private void checkDownloadManga(){
		try{
			// The stored list is walked in reverse order. Each manga is rebuilt from what is
			// actually on disk, then saved back.
			ArrayList<String> list = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
			Collections.reverse(list);
			for(String mangaId : list){
			  // Each manga has its own try block, so one corrupt entry is logged and the rest are
			  // still processed.
			  try{
				if(!MangaJsonStore.hasManga(mangaId)) continue;
				MangaInfo m = MangaJsonStore.loadManga(mangaId);
				if(m == null) continue;
				for(MangaInfo.ChapterInfo c : m.chapterList){
					// A status of 2 is demoted to 1 and regained only if every image is found
					// locally. For example, 18 of 20 images gives downloadNumber 18 and status 1,
					// while 20 of 20 gives 2. An empty image list never reaches 2 because of the
					// foundImages > 0 guard.
					if(c.downloadStatus == 2) c.downloadStatus = 1;
					int foundImages = 0;
                    for (MangaInfo.ImageInfo image : c.imageList)
                        if (AppHelper.findLocalFile(image.name, AppHelper.storageRootPath) != null) foundImages++;
					c.downloadNumber = foundImages;
					if(foundImages > 0 && foundImages == c.imageList.size()) c.downloadStatus = 2;
					// A chapter still at 0 whose folder exists on storage is moved to 1 and marks
					// the whole manga as downloading, which makes the resume step below fire.
					if(c.downloadStatus == 0 && AppHelper.fileExistsInStorage(mangaId + "/" + c.name, AppHelper.storageRootPath)) {
					    c.downloadStatus = 1;
					    m.isDownloading = true;
                    }
				}
				// Storage size is recomputed from the manga's folder before saving, so the saved
				// value matches the files just counted.
				m.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + mangaId);
				MangaJsonStore.saveManga(m);
				// The pending-task check keeps a second DownloadJob from being queued for a manga
				// that already has one.
				if(m.isDownloading && !AppHelper.getInstance().isTaskPending(mangaId)) AppHelper.getInstance().startTask(mangaId, new DownloadJob(mangaId));
			  }catch(Throwable e){ e.printStackTrace(); }
			}
		}
		catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	private void checkMangaUpdate(){
		try{
			Intent it = new Intent(this, MangaUpdateService.class);
			// Both the favorites and follow lists are passed as extras for the service to work
			// from.
			it.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES"));
			it.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
			startService(it);
		}
		catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	private void checkMessage(){
		// كود التحقق من وجود نسخة جديدة
        String message = "", newVersion;
		String newLink = "";
		try{
			String url = AppHelper.SETTING_CONFIG_URL + getPackageName() + ".msg";
			// The fetched text is split into lines: line one is the message, line two the link,
			// and an optional line three a version.
			String[] s = AppHelper.fetchUrl(url).split("\n");
			// With fewer than two lines the message stays empty and no dialog is shown.
			if(s.length > 1){
				message = s[0];
				newLink = s[1];
			}
			// If a third line is present and the installed version is the same or newer, the
			// method returns with no dialog. With only two lines the dialog is shown whatever the
			// version.
			if(s.length > 2){
				newVersion = s[2];
				long oldVer = AppHelper.parseVersionNumber(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				long newVer = AppHelper.parseVersionNumber(newVersion);
				if(oldVer >= newVer) return;
			}
		}
		catch(Throwable e){
			// Any failure is only logged. If it happens after the first two lines were read (for
			// example while parsing the version), the message is already set and the dialog is
			// still shown.
			e.printStackTrace();
		}
		if(!message.isEmpty()){
			final String _newLink = newLink;
			final String _message = message;
			runOnUiThread(() -> {
                // The fetch may outlast the activity, so no dialog is built once it is finishing.
                if(isFinishing()) return;
                AlertDialog dialog = new AlertDialog.Builder(Main.this).create();
                dialog.setMessage(_message);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.download_update), (d, which) -> {
                    // A link not starting with "http" is treated as a package id: the store app is
                    // tried first, and the web store page is opened if no activity handles the
                    // market scheme.
                    if(!_newLink.startsWith("http")){
                        try{
                            safeStartActivity(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _newLink)));
                        }
                        catch(ActivityNotFoundException e){
                            safeStartActivity(Main.this, new Intent(
                                Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + _newLink)));
                        }
                    }
                    else safeStartActivity(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse(_newLink)));});
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), (d, which) -> d.dismiss());
                dialog.show();});
		}
	}
	
	private void editSetting(final Menu menu){
		// Edit shows cancel and remove and hides itself; cancel and remove restore the original
		// state. Each listener returns false, so the click still reaches onOptionsItemSelected and
		// the fragments.
		menu.findItem(R.id.action_edit).setOnMenuItemClickListener(item -> {menu.findItem(R.id.action_cancel).setVisible(true); menu.findItem(R.id.action_remove).setVisible(true); menu.findItem(R.id.action_edit).setVisible(false); return false;});
		MenuItem.OnMenuItemClickListener listener = item -> {menu.findItem(R.id.action_cancel).setVisible(false); menu.findItem(R.id.action_remove).setVisible(false); menu.findItem(R.id.action_edit).setVisible(true); return false;};
		menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(listener);
		menu.findItem(R.id.action_remove).setOnMenuItemClickListener(listener);
	}
	
	private void initMain()
	{
		
		AppHelper.showRatingDialog(Main.this);

		// Written on every launch, so the ConfirmSSL flag is true after each start.
		AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);

		if (AppHelper.getInstance().isNotificationEnabled(this)) {
			((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).cancelAll();

			// API levels above N_MR1 schedule a job; older ones fall back to an alarm. Existing
			// notifications are cleared first.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
				MangaArabSource.getInstance().scheduleJob(this);
			else
				NotificationEventReceiver.setupAlarm(this);
		}
		
		AppHelper.getInstance().checkForUpdate(this);
		
		// Each source host's WebView cookie is copied into AppHelper.cookieStore; hosts with no
		// cookie are skipped.
		for (String host : MangaArabSource.hostList) {
			String cookie = CookieManager.getInstance().getCookie(host);
			if (cookie != null) AppHelper.cookieStore.put(host, cookie);
		}
		// Storage paths are set before the background work below is queued, because
		// checkDownloadManga resolves files through storageRootPath.
		AppHelper.setupStoragePaths(this, "MangaArab_DL", "MangaArab_CV");

		AppHelper.normalExecutor.execute(() -> MangaArabSource.getInstance().getMangaList());

		// The flag is set on the UI thread before queuing, so a later onCreateOptionsMenu will not
		// queue a duplicate while this run is pending.
		if(!isLoadingBadge){
			isLoadingBadge = true;
			AppHelper.lowPriorityExecutor.execute(runBadge);		
		}

		AppHelper.lowPriorityExecutor.execute(() -> {
            // All of this work is skipped when there is no network. The update service only starts
            // when notifications are disabled, since the enabled case was scheduled above.
            if(AppHelper.isNetworkAvailable(Main.this)){
                if(!AdManager.adsRemoved) {
                	checkAccount();
                }
                checkDownloadManga();
                checkMessage();
                if (!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext())) {
                    checkMangaUpdate();
                }
            }
        });
		
	}

private void setupSearchView(MenuItem searchItem){

    mSearchView.setIconifiedByDefault(true);
    mSearchView.setOnQueryTextListener(this);
    // Closing the search returns to the home list with lastTitle cleared; returning true tells
    // SearchView the close was handled here.
    mSearchView.setOnCloseListener(() -> {
        mSearchView.onActionViewCollapsed();
        AppHelper.lastTitle = "";
        getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        return true;
    });
    mSearchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
            // The soft keyboard is hidden whenever the query field loses focus.
            if(!hasFocus){
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
    });
		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only key-up events are handled here, and only once both the action bar and the drawer
		// exist; everything else goes to the default dispatch.
		if (getSupportActionBar() == null || !(mFragmentNavDrawer != null & event.getAction() == KeyEvent.ACTION_UP))
			return super.dispatchKeyEvent(event);
			
		int k = event.getKeyCode();
		// The menu key toggles the drawer in either state, after clearing focus so the focused
		// view does not keep the key.
		if (k == KeyEvent.KEYCODE_MENU) {
			if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
			mFragmentNavDrawer.touchDrawer();
			return true;
		}
		
		// While the drawer is open the D-pad moves, opens or closes its selection. While it is
		// closed, D-pad left opens it. Other keys fall through to the default dispatch.
		if (mFragmentNavDrawer.isDrawerOpen()) {
			if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
				mFragmentNavDrawer.scrollAndSelectDown();
				return true;
			}
			
			if (k == KeyEvent.KEYCODE_DPAD_UP) {
				mFragmentNavDrawer.scrollAndSelectUp();
				return true;
			}
			
			if (k == KeyEvent.KEYCODE_DPAD_CENTER) {
				mFragmentNavDrawer.openSelected();
				return true;
			}
			
			if (k == KeyEvent.KEYCODE_DPAD_RIGHT) {
				mFragmentNavDrawer.touchDrawer();
				return true;
			}
		} else
		{
			if (k == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
				mFragmentNavDrawer.touchDrawer();
				return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		FragmentSetting.newInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Static, so the last-press time survives recreation of the activity within the same process.
	 */
	private static long back_pressed;

	@Override
	public void onBackPressed() {
		// A second press within 3000 ms exits. Presses at 10,000 and 12,500 exit because 13,000 >
		// 12,500. Presses at 10,000 and 14,000 show the toast again. The first press ever compares
		// against 0 and always shows the toast.
		if (back_pressed + 3000 > System.currentTimeMillis()) 
		{
			super.onBackPressed(); 
			finishAndRemoveTask();
		}
		else Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
		// Updated on every press, so each toast restarts the 3000 ms window.
		back_pressed = System.currentTimeMillis();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout inflates with it.
		AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

		// The locale is set once per process; currentSourceCode holds the source name and marks
		// that it was done.
		if (AppHelper.currentSourceCode == null) {
			String name = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
			AppHelper.setLocale(getApplicationContext(), name);
			AppHelper.currentSourceCode = name;
		}

		setContentView(R.layout.activity_main_ar);
		// These global preference names are set before initMain, whose helpers read preferences
		// through AppHelper.
		AppHelper.prefsName = "MangaArabInfo";
		AppHelper.DEFAULT_PREFS_NAME = "MangaArab_preferences";

		if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class))
			AppHelper.getInstance().getCurrentActivity().stopService(new Intent(this, NotificationIntentService.class));

		// The drawer fragment lives in the layout, so it can only be found after setContentView.
		mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = AppHelper.getStringRes(R.string.manga_list);
		mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// Runs last so badge results already have a drawer to post to.
		initMain();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		// While the drawer is open no menu is inflated and restoreActionBar is skipped; only a
		// badge refresh is queued.
		if (mFragmentNavDrawer != null && mFragmentNavDrawer.isDrawerOpen()) {
			if (!isLoadingBadge){
				isLoadingBadge = true;
				AppHelper.lowPriorityExecutor.execute(runBadge);
			}
			return super.onCreateOptionsMenu(menu);
		} else {
			if (AppHelper.isBlank(mTitle)) 
				mTitle = AppHelper.getStringRes(R.string.manga_list);
				
			if (AppHelper.getStringRes(R.string.comment).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.comment, menu);
			} else if (AppHelper.getStringRes(R.string.favorites).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.bookmark, menu);
				editSetting(menu);
				
				// OTHER_SORT defaults to 3. Values 1 and 2 check name and date; 3 and any unknown
				// value check the default item.
				switch (getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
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
				}
			} else if (AppHelper.getStringRes(R.string.manga_follow).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.follow, menu);
				editSetting(menu);
				
				switch (getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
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
				}
			} else if (AppHelper.getStringRes(R.string.download).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.download, menu);
				editSetting(menu);
				
				switch (getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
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
				}
			} else if (AppHelper.getStringRes(R.string.recent).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.recent, menu);
			} else if (!AppHelper.getStringRes(R.string.setting).contentEquals(mTitle)) {
				if (AppHelper.getStringRes(R.string.manga_list).contentEquals(mTitle)) {
					getMenuInflater().inflate(R.menu.menu_home_ar, menu);
					
					MenuItem searchItem = menu.findItem(R.id.action_search);
					mSearchView = (SearchView) searchItem.getActionView();
					setupSearchView(searchItem);
	                
					// MANGA_SORT is matched by suffix against sortOptions. The default,
					// sortOptions[3], and any value not ending in options 0 to 2 check the date
					// item.
					String sort = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", MangaArabSource.sortOptions[3]);
	                
	                if (sort.endsWith(MangaArabSource.sortOptions[0])) {
	                    menu.findItem(R.id.sort_name).setChecked(true);
	                } else if (sort.endsWith(MangaArabSource.sortOptions[1])) {
	                    menu.findItem(R.id.action_sort_popular).setChecked(true);
	                } else if (sort.endsWith(MangaArabSource.sortOptions[2])) {
	                    menu.findItem(R.id.action_sort_a_z).setChecked(true);
	                } else {
	                    menu.findItem(R.id.sort_date).setChecked(true);
	                }
				} else {
					getMenuInflater().inflate(R.menu.category, menu);
					
					MenuItem searchItem = menu.findItem(R.id.action_search);
					mSearchView = (SearchView) searchItem.getActionView();
					setupSearchView(searchItem);
	                
					String sort = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", MangaArabSource.sortOptions[3]);
	                
	                if (sort.endsWith(MangaArabSource.sortOptions[0])) {
	                    menu.findItem(R.id.sort_name).setChecked(true);
	                } else if (sort.endsWith(MangaArabSource.sortOptions[1])) {
	                    menu.findItem(R.id.action_sort_popular).setChecked(true);
	                } else if (sort.endsWith(MangaArabSource.sortOptions[2])) {
	                    menu.findItem(R.id.action_sort_a_z).setChecked(true);
	                } else {
	                    menu.findItem(R.id.sort_date).setChecked(true);
	                }
				}
			}
		}
		
		restoreActionBar();
		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AdManager.destroy(this);
	}
	
	@Override
	public void onNavigationDrawerItemSelected(int n, String[] manga)
	{
	    FragmentManager fragmentManager = getSupportFragmentManager();
		// Cleared first, so each fixed screen opens without a manga filter; only the default
		// branch sets it again.
		AppHelper.lastMangaId = "";
		// A positive storageRetryCount overrides the tapped position and is reset, so it applies
		// once. For example, a count of 3 opens the download screen whatever was tapped.
		if (AppHelper.storageRetryCount > 0) {
			n = AppHelper.storageRetryCount;
			AppHelper.storageRetryCount = 0;
		}
		switch (n) {
			case 0:
				fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
				break;
			case 1:
				fragmentManager.beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
				break;
			case 2:
				fragmentManager.beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
				break;
			case 3:
				fragmentManager.beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
				break;
			case 4:
				fragmentManager.beginTransaction().replace(R.id.container, FragmentRecent.newInstance()).commit();
				break;
			case 5:
				fragmentManager.beginTransaction().replace(R.id.container, FragmentSetting.newInstance()).commit();
				break;
			case 6:
				fragmentManager.beginTransaction().replace(R.id.container, FragmentComment.newInstance()).commit();
				break;
			default:
				// Positions above 6 need the manga array, whose first element becomes the title
				// and whose second becomes lastMangaId. With a null array nothing is replaced.
				if(manga != null) {
					mTitle = manga[0];
					AppHelper.lastMangaId = manga[1];
					fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
				}
				break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Opening search clears any previous query text.
		if (itemId == R.id.action_search) mSearchView.setQuery("", false);
		// Favorites, follow and download save OTHER_SORT as creation 1, publish 2, update 3. Other
		// items leave sortOrder at 0 and save nothing.
		if (mTitle.equals(AppHelper.getStringRes(R.string.favorites)) || mTitle.equals(AppHelper.getStringRes(R.string.download)) || mTitle.equals(AppHelper.getStringRes(R.string.manga_follow))) {
			int sortOrder = 0;
			if(itemId == R.id.sort_name) sortOrder = 1;
			if(itemId == R.id.sort_date) sortOrder = 2;
			if(itemId == R.id.sort_default) sortOrder = 3;
			if(sortOrder > 0) { 
				item.setChecked(true);
				SharedPreferences.Editor editor = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).edit();
				editor.putInt("OTHER_SORT", sortOrder);
				editor.apply();
				// The matching list fragment is recreated after saving so it is rebuilt with the
				// new order.
				if(mTitle.equals(AppHelper.getStringRes(R.string.favorites))) getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
				else if(mTitle.equals(AppHelper.getStringRes(R.string.manga_follow))) getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
				else if(mTitle.equals(AppHelper.getStringRes(R.string.download))) getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
			}
		} else {
			// Cleared for every item on these screens, not only for the sort items below.
			AppHelper.lastTitle = "";
			if (itemId == R.id.sort_name) {
				item.setChecked(true);

				SharedPreferences.Editor editor = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).edit();
				// Each of the four sort items stores its sortOptions entry and reloads the home
				// fragment; any other item only reaches the super call.
				editor.putString("MANGA_SORT", MangaArabSource.sortOptions[0]);
				editor.apply();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
			}
			if (itemId == R.id.action_sort_popular) {
				item.setChecked(true);
				SharedPreferences.Editor editor = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).edit();
				editor.putString("MANGA_SORT", MangaArabSource.sortOptions[1]);
				editor.apply();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
			}
			if (itemId == R.id.action_sort_a_z) {
                item.setChecked(true);
                SharedPreferences.Editor editor = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).edit();
                editor.putString("MANGA_SORT", MangaArabSource.sortOptions[2]);
                editor.apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
			}
			if (itemId == R.id.sort_date) {
                item.setChecked(true);
                SharedPreferences.Editor editor = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).edit();
                editor.putString("MANGA_SORT", MangaArabSource.sortOptions[3]);
                editor.apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Empty submissions are ignored. Otherwise the query is stored in AppHelper.lastTitle
		// before the search fragment replaces the container.
		if (!query.isEmpty()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			AppHelper.lastTitle = query;
			fragmentManager.beginTransaction().replace(R.id.container, FragmentSearch.newInstance()).commit();
			mSearchView.clearFocus();
		}
		// Returning false leaves SearchView's default submit handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdManager.resume(this);
		try {
			// Reapplied on every resume so a change made in settings takes effect on return;
			// failures are only logged.
			setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
		}
		catch(Throwable e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public void onSectionAttached(int section)
	{
		// Sections 1 to 7 map to fixed titles. Any other value leaves mTitle as it was, so a
		// category title set from the drawer stays in place.
		switch (section) {
			case 1:
				mTitle = AppHelper.getStringRes(R.string.manga_list);
				return;
			case 2:
				mTitle = AppHelper.getStringRes(R.string.favorites);
				return;
			case 3:
				mTitle = AppHelper.getStringRes(R.string.manga_follow);
				return;
			case 4:
				mTitle = AppHelper.getStringRes(R.string.download);
				return;
			case 5:
				mTitle = AppHelper.getStringRes(R.string.recent);
				return;
			case 6:
				mTitle = AppHelper.getStringRes(R.string.setting);
				return;
			case 7:
				mTitle = AppHelper.getStringRes(R.string.comment);
				return;
		}
	}
	
	public void restoreActionBar()
	{
		// Expects the activity to have a support action bar; the title shown is whatever mTitle
		// holds at that moment.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}
	
	/**
	 * Runs on the low-priority executor. The comments count loads asynchronously on its own, so
	 * the flag is cleared once the favorites and follow counts are posted, not when comments
	 * arrive.
	 */
	private Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };
	
	public void showBadgeComments(){
		AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaArab", message -> runOnUiThread(() -> {
            try {
                // The loaded message is parsed as an integer; non-numeric text is caught and the
                // badge is left unchanged.
                if (mFragmentNavDrawer != null) mFragmentNavDrawer.setCommentsBadge(Integer.parseInt(message));
            }
            catch(Throwable e) {
                e.printStackTrace();
            }
        })));
		
	}
	
	public void showBadgeFavorites(){
		try{
			// Counts only the favorites that MangaJsonStore reports as flagged. For example, 5
			// favorites with 2 flagged gives a badge of 2.
			int flaggedCount = 0;
			ArrayList<String> list = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
			for(String mangaId : list){
				if(MangaJsonStore.isMangaFlagged(mangaId)) flaggedCount++;
			}
			final int flaggedTotal = flaggedCount;
			// The count is computed on the calling thread, and only the drawer update is posted to
			// the UI thread.
			runOnUiThread(() -> {
				if(mFragmentNavDrawer != null) mFragmentNavDrawer.setFavoritesBadge(flaggedTotal);
			});
		}
		catch(Throwable e){
			e.printStackTrace();
		}
		
	}
	
	public void showBadgeFollow(){
		try{
			// Same counting as the favorites badge, applied to the follow list and posted to the
			// follow badge.
			int flaggedCount = 0;
			ArrayList<String> list = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
			for(String mangaId : list){
				if(MangaJsonStore.isMangaFlagged(mangaId)) flaggedCount ++;
			}
			final int flaggedTotal = flaggedCount;
			runOnUiThread(() -> {
				if(mFragmentNavDrawer != null) mFragmentNavDrawer.setFollowBadge(flaggedTotal);
			});
		}
		catch(Throwable e){
			e.printStackTrace();
		}
	}

	// Logs the call and starts the activity unless the intent is null
	public static void safeStartActivity(Activity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) return;
		activity.startActivity(intent);
	}

}
