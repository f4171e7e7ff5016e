/*
 * Hosts the navigation drawer and the fragment container, and starts the app's background start-up
 * work. onCreate applies theme and locale, sets the layout and the global preference names, stops
 * a running notification service and sets up the drawer. It then calls initMain, which queues work
 * on AppHelper's executors: loading the manga list, counting badges, and a network-gated batch
 * that checks the account, reconciles downloads, shows a server message and starts the update
 * service. mTitle is the shared state: drawer callbacks set it, and the menu and option handlers
 * compare it with drawer string resources to choose a menu, a sort preference and which fragment
 * to recreate.
 */
package man.appworld.pl.activity;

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
import android.view.View;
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
import man.appworld.pl.service.MangaUpdateService;
import man.appworld.pl.service.NotificationEventReceiver;
import man.appworld.pl.service.NotificationIntentService;

import app.core.MangaDownloadTask;
import app.core.AdManager;
import app.core.MangaPolishSource;
import app.core.MangaJsonStore;

/**
 * Also acts as the drawer's callback target and as the query listener for the home screen's
 * SearchView, which is wired in setupSearchView.
 */
public class Main extends AppCompatActivity implements FragmentNavDrawer.NavigationDrawerCallbacks, SearchView.OnQueryTextListener {

    /**
     * Time in milliseconds of the last back press. It is static, so it is shared by every instance
     * of this activity. It starts at 0, so the first press always shows the toast.
     */
    private static long      back_pressed;
    private        String        mTitle;
    private        SearchView    mSearchView;
    private        FragmentNavDrawer mFragmentNavDrawer;
    /**
     * Set true just before runBadge is queued and cleared at the end of runBadge on the executor
     * thread. This stops a second run from being queued while one is pending. volatile makes the
     * executor's write visible to the UI-thread checks.
     */
    private volatile boolean          isLoadingBadge = false;

    /**
     * Runs on the background batch in initMain, only while ads are not removed. A blank stored
     * email skips the check. Otherwise the lowercased, trimmed email is passed with a null
     * callback.
     */
    private void checkAccount() {
        String EMAIL = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).getString("Email", "").toLowerCase().trim();
        if (!AppHelper.isBlank(EMAIL)) {
            AppHelper.getInstance().checkVipStatusAsync(EMAIL, null);
        }
    }

    /**
     * Reconciles each download entry's stored chapter state with files on disk, saves the result,
     * and resumes downloading where needed.
     */
    private void checkDownloadManga() {
        // Each key is scanned in its own catch, so one throwable skips only that key.
        try {
            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            // Reversing makes the loop visit keys from the last stored to the first.
            Collections.reverse(downloadList);
            for (String downloadKey : downloadList) {
              try {
                if (!MangaJsonStore.hasManga(downloadKey)) continue;
                MangaInfo mangaInfo = MangaJsonStore.loadManga(downloadKey);
                if (mangaInfo == null) continue;
                
                for (MangaInfo.ChapterInfo rchap : mangaInfo.chapterList) {
                    // A finished chapter is demoted before the recount, so it becomes 2 again only
                    // if every image is found now. With 10 images and 7 found, downloadNumber is 7
                    // and the status stays 1; with all 10 found it becomes 2. An empty imageList
                    // gives 0, so the count never marks it 2.
                    if (rchap.downloadStatus == 2) rchap.downloadStatus = 1;
                    int downloadNumber = 0;
                    for (MangaInfo.ImageInfo rdlinfo : rchap.imageList) {
                        if (AppHelper.findLocalFile(rdlinfo.name, AppHelper.storageRootPath) != null)
                            downloadNumber++;
                    }
                    rchap.downloadNumber = downloadNumber;
                    if (downloadNumber > 0 && downloadNumber == rchap.imageList.size())
                        rchap.downloadStatus = 2;
                    // A chapter never started (0) whose folder already exists under the manga key
                    // is treated as in progress. This also flags the whole manga as downloading,
                    // which drives the task start below.
                    if (rchap.downloadStatus == 0 && AppHelper.fileExistsInStorage(downloadKey + "/" + rchap.name, AppHelper.storageRootPath)) {
                        rchap.downloadStatus = 1;
                        mangaInfo.isDownloading = true;
                    }
                }
                // Storage size is recomputed from the manga's folder before saving, so the stored
                // size reflects what is on disk now.
                mangaInfo.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + downloadKey);
                MangaJsonStore.saveManga(mangaInfo);
                // A task starts only when none is registered for this key, so repeated launches do
                // not run two downloads of the same manga.
                if (mangaInfo.isDownloading && AppHelper.getInstance().isTaskAbsent(downloadKey))
                    AppHelper.getInstance().startTask(downloadKey, new MangaDownloadTask(downloadKey));
              } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable e) { e.printStackTrace(); }
    }

    /**
     * Called from initMain only when notifications are disabled. It hands the current FAVORITES
     * and FOLLOW lists to MangaUpdateService as extras. Any failure is printed and ignored.
     */
    private void checkMangaUpdate() {
        try {
            Intent mangaService = new Intent(this, MangaUpdateService.class);
            mangaService.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES"));
            mangaService.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            this.startService(mangaService);
        } catch (Throwable e1) { e1.printStackTrace(); }
    }

    private void checkMessage() {
        String title = "", url = "";
        try {
            String mLink = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + this.getPackageName() + ".msg");
            String[] mResults = mLink.split("\n");
            // With fewer than two lines, title stays empty and no dialog is shown.
            if (mResults.length > 1) { title = mResults[0]; url = mResults[1]; }
            if (mResults.length > 2) {
                long versionMin = AppHelper.parseVersionNumber(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                long checkRequire = AppHelper.parseVersionNumber(mResults[2]);
                if (versionMin >= checkRequire) return;
            }
        } catch (Throwable e) { e.printStackTrace(); }
        
        if (!title.isEmpty()) {
            final String finalTitle = title, finalUrl = url;
            this.runOnUiThread(() -> {
                // The dialog is built on the UI thread. It is skipped if the activity has started
                // finishing since the fetch.
                if (this.isFinishing()) return;
                AlertDialog mBuilder = new AlertDialog.Builder(this).create();
                mBuilder.setMessage(finalTitle);
                // Button -1 is the positive button. A target without an http prefix is treated as
                // a package id. It opens the market URI first, and falls back to the Play web page
                // when no app handles that URI; this relies on startActivitySafely letting
                // ActivityNotFoundException through.
                mBuilder.setButton(-1, AppHelper.getStringRes(R.string.ok), (dialog, which) -> {
                    if (!finalUrl.startsWith("http")) {
                        try { startActivitySafely(this, new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + finalUrl))); } 
                        catch (ActivityNotFoundException e) { startActivitySafely(this, new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + finalUrl))); }
                    } else startActivitySafely(this, new Intent("android.intent.action.VIEW", Uri.parse(finalUrl)));
                });
                mBuilder.setButton(-2, AppHelper.getStringRes(R.string.no), (dialog, which) -> dialog.dismiss());
                mBuilder.show();
            });
        }
    }

    /**
     * Runs on lowPriorityExecutor. The comments badge only queues its own loader, while the
     * favorites and follow counts run here in sequence. The flag is therefore cleared while the
     * comment fetch may still be pending.
     */
    private Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up events are intercepted; key-down events and any unhandled codes fall through
        // to super. The plain & evaluates all three operands. The menu key clears focus and
        // toggles the drawer.
        if (getSupportActionBar() != null & mFragmentNavDrawer != null & event.getAction() == KeyEvent.ACTION_UP) {
            final int action = event.getKeyCode();
            if (action == KeyEvent.KEYCODE_MENU) {
                if (getCurrentFocus() != null) { getCurrentFocus().clearFocus(); }
                mFragmentNavDrawer.touchDrawer(); return true;
            }
            // While the drawer is open, the D-pad moves and opens the selection and right toggles
            // the drawer. While it is closed, left clears focus and toggles it.
            if (mFragmentNavDrawer.isDrawerOpen()) {
                switch (action) {
                    case KeyEvent.KEYCODE_DPAD_DOWN: mFragmentNavDrawer.scrollAndSelectDown(); return true;
                    case KeyEvent.KEYCODE_DPAD_UP: mFragmentNavDrawer.scrollAndSelectUp(); return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER: mFragmentNavDrawer.openSelected(); return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: mFragmentNavDrawer.touchDrawer(); return true;
                }
            } else { if (action == KeyEvent.KEYCODE_DPAD_LEFT) { if (getCurrentFocus() != null) { getCurrentFocus().clearFocus(); }; mFragmentNavDrawer.touchDrawer();return true; } }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to a newly created FragmentSetting rather than to a fragment held
        // by the fragment manager.
        FragmentSetting subFragment = FragmentSetting.newInstance();
        subFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Two presses within 3000 ms exit. A press at t=10000 shows the toast; a press at 12500
        // passes 13000 > 12500 and exits. A press at 14000 instead shows the toast again and
        // becomes the new reference time.
        if (back_pressed + 3000 > System.currentTimeMillis()) { super.onBackPressed(); finishAndRemoveTask();  }
        else Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout is inflated with it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // The locale is applied only while currentSourceCode is null, which happens at most once
        // until something resets the field.
        if (AppHelper.currentSourceCode == null) {
            String mangaSource = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(this.getApplicationContext(), mangaSource);
            AppHelper.currentSourceCode = mangaSource;
        }
        setContentView(R.layout.activity_main_pl);
        // These global names point AppHelper's preference helpers at this app's files for the rest
        // of the process.
        AppHelper.prefsName = "MangaPolishInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaPolish_preferences";
        
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class)) {
            // The stop is issued through AppHelper's current activity, not through this instance
            // directly.
            AppHelper.getInstance().getCurrentActivity().stopService(new Intent(this, NotificationIntentService.class));
        }
        
        // The drawer fragment comes from the layout, so setContentView must run first, and setUp
        // needs the DrawerLayout before initMain uses the drawer.
        mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = AppHelper.getStringRes(R.string.drawer_home);
        mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        initMain();
    }

    private void initMain() {
        AppHelper.showRatingDialog(this);
        // ConfirmSSL is forced to true on every launch.
        AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);
        if (AppHelper.getInstance().isNotificationEnabled(this)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                MangaPolishSource.getInstance().scheduleJob(this);
            else
                NotificationEventReceiver.setupAlarm(this);
        }
        AppHelper.getInstance().checkForUpdate(this);
        
        // WebView cookies for each known host are copied into AppHelper.cookieStore. Hosts with no
        // cookie are skipped, which leaves any earlier entry for them in place.
        for (String mangaHost : MangaPolishSource.hostUrls) {
            String mCookie = CookieManager.getInstance().getCookie(mangaHost);
            if (mCookie != null) AppHelper.cookieStore.put(mangaHost, mCookie);
        }
        
        AppHelper.setupStoragePaths(this, "MangaPolish_DL", "MangaPolish_CV");

        // The manga list loads on normalExecutor, separate from the low-priority badge and check
        // work.
        AppHelper.normalExecutor.execute(() -> MangaPolishSource.getInstance().getMangaList());
        
        if (!isLoadingBadge) {
            isLoadingBadge = true;
            AppHelper.lowPriorityExecutor.execute(runBadge);
        }

        // Runs only when the network is available, in a fixed order. The update service is started
        // only when notifications are disabled, when no job or alarm was scheduled above.
        AppHelper.lowPriorityExecutor.execute(() -> {
            if (AppHelper.isNetworkAvailable(this)) {
                if (!AdManager.adsRemoved) { checkAccount(); }
                checkDownloadManga();
                checkMessage();
                if (!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext())) { checkMangaUpdate(); }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, no items are inflated and the badges are refreshed instead, so
        // the counts are current when the drawer is viewed.
        if (mFragmentNavDrawer != null && mFragmentNavDrawer.isDrawerOpen()) {
            if (!isLoadingBadge) { isLoadingBadge = true; AppHelper.lowPriorityExecutor.execute(runBadge); }
            return super.onCreateOptionsMenu(menu);
        }
        
        // An empty title falls back to Home, which leads to the home menu below.
        if (AppHelper.isBlank(mTitle)) mTitle = AppHelper.getStringRes(R.string.drawer_home);
        int mSort = 0;
        
        if (AppHelper.getStringRes(R.string.drawer_recent).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_restore_config, menu);
        } else if (AppHelper.getStringRes(R.string.drawer_favorites).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_favorites, menu);
            editSetting(menu);
            // Favorites, Follow and Download share OTHER_SORT. 1 checks name, 2 checks date, and 3
            // or any other value checks the default item.
            mSort = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
            switch (mSort) {
                case 1: menu.findItem(R.id.sort_name).setChecked(true); break;
                case 2: menu.findItem(R.id.sort_date).setChecked(true); break;
                case 3: default: menu.findItem(R.id.sort_default).setChecked(true); break;
            }
        } else if (AppHelper.getStringRes(R.string.drawer_follow).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_follow, menu);
            editSetting(menu);
            mSort = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
            switch (mSort) {
                case 1: menu.findItem(R.id.sort_name).setChecked(true); break;
                case 2: menu.findItem(R.id.sort_date).setChecked(true); break;
                case 3: default: menu.findItem(R.id.sort_default).setChecked(true); break;
            }
        } else if (AppHelper.getStringRes(R.string.drawer_download).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_download, menu);
            editSetting(menu);
            mSort = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
            switch (mSort) {
                case 1: menu.findItem(R.id.sort_name).setChecked(true); break;
                case 2: menu.findItem(R.id.sort_date).setChecked(true); break;
                case 3: default: menu.findItem(R.id.sort_default).setChecked(true); break;
            }
        } else if (AppHelper.getStringRes(R.string.drawer_setting).contentEquals(mTitle) || AppHelper.getStringRes(R.string.drawer_comment).contentEquals(mTitle)) {
            // these sections have no options menu
        } else {
            getMenuInflater().inflate(R.menu.menu_home_pl, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) searchItem.getActionView();
            setupSearchView(searchItem);
            
            // The home sort is a stored string matched by suffix. Its default, sortOrders[2],
            // falls through to date. A value matching none of the first two also checks date.
            String sortSite = this.getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", MangaPolishSource.sortOrders[2]);
            if (sortSite.endsWith(MangaPolishSource.sortOrders[0])) menu.findItem(R.id.sort_name).setChecked(true);
            else if (sortSite.endsWith(MangaPolishSource.sortOrders[1])) menu.findItem(R.id.sort_rating).setChecked(true);
            else menu.findItem(R.id.sort_date).setChecked(true);
        }
        // Reached for every non-drawer case, including Settings and Comments, so the title is
        // updated even when no items were inflated.
        restoreActionBar();
        return true;
    }

    @Override
    protected void onDestroy() { super.onDestroy();  AdManager.destroy(this);; }

    @Override
    public void onNavigationDrawerItemSelected(int position, String[] itemInfo) {
        FragmentManager mgr = getSupportFragmentManager();
        // Leaving a section clears the remembered title, chapter, manga and page, so the next
        // fragment starts from empty state.
        AppHelper.lastTitle = ""; AppHelper.lastChapterId = ""; AppHelper.lastMangaId = ""; AppHelper.lastPageUrl = "";
        // A pending storage retry count overrides the tapped position and is then reset. For
        // example, a count of 3 opens Download.
        if (AppHelper.storageRetryCount > 0) { position = AppHelper.storageRetryCount; AppHelper.storageRetryCount = 0; }
        // Positions here are 0-based (0 to 6), while onSectionAttached uses 1 to 7. These branches
        // do not set mTitle; only the itemInfo branch does, taking the title and manga id from it.
        if (position == 0) mgr.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        else if (position == 1) mgr.beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
        else if (position == 2) mgr.beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
        else if (position == 3) mgr.beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
        else if (position == 4) mgr.beginTransaction().replace(R.id.container, FragmentRecent.newInstance()).commit();
        else if (position == 5) mgr.beginTransaction().replace(R.id.container, FragmentSetting.newInstance()).commit();
        else if (position == 6) mgr.beginTransaction().replace(R.id.container, FragmentComment.newInstance()).commit();
        else if (itemInfo != null) {
            mTitle = itemInfo[0]; AppHelper.lastMangaId = itemInfo[1];
            mgr.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // The search action resets the query text; the separate menu_search item opens the Search
        // activity.
        if (id == R.id.action_search) mSearchView.setQuery("", false);
        if (id == R.id.menu_search) startActivitySafely(this, new Intent(this, Search.class));
        
        // List sections map the sort items to OTHER_SORT as 1, 2 and 3. After saving, the matching
        // fragment is recreated so it rereads the order. Any other item id leaves mSort at 0 and
        // changes nothing.
        if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
            int mSort = 0;
            switch (id) { case R.id.sort_name: mSort = 1; break; case R.id.sort_date: mSort = 2; break; case R.id.sort_default: mSort = 3; break; }
            if (mSort > 0) {
                item.setChecked(true);
                SharedPreferences.Editor editor = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).edit();
                editor.putInt("OTHER_SORT", mSort); editor.apply();
                if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))) getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
                else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))) getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
                else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
            }
        } else {
            // On the home screen each sort item stores its sortOrders string, then recreates
            // FragmentHome. The call to super runs afterward for every item.
            if (id == R.id.sort_name) { item.setChecked(true); SharedPreferences.Editor editor = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).edit(); editor.putString("MANGA_SORT", MangaPolishSource.sortOrders[0]); editor.apply(); getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit(); }
            if (id == R.id.sort_rating) { item.setChecked(true); SharedPreferences.Editor editor = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).edit(); editor.putString("MANGA_SORT", MangaPolishSource.sortOrders[1]); editor.apply(); getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit(); }
            if (id == R.id.sort_date) { item.setChecked(true); SharedPreferences.Editor editor = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).edit(); editor.putString("MANGA_SORT", MangaPolishSource.sortOrders[2]); editor.apply(); getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit(); }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public boolean onQueryTextChange(String query) { return false; }
    /**
     * A non-empty query is stored in AppHelper.lastTitle for FragmentSearch to read. Returning
     * false leaves SearchView's default submit handling in place.
     */
    @Override public boolean onQueryTextSubmit(String query) { if (!query.isEmpty()) { FragmentManager mgr = getSupportFragmentManager(); AppHelper.lastTitle = query; mgr.beginTransaction().replace(R.id.container, FragmentSearch.newInstance()).commit(); mSearchView.clearFocus(); } return false; }

    @Override
    protected void onResume() {
        super.onResume();
        // The orientation preference is reapplied on every resume; failures are printed and the
        // current orientation is kept.
        AdManager.resume(this);; 
        try { this.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this)); } catch (Throwable e) { e.printStackTrace(); }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Numbers are 1-based, 1 for Home through 7 for Comments. Any other number leaves mTitle
     * unchanged.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1: mTitle = AppHelper.getStringRes(R.string.drawer_home); break;
            case 2: mTitle = AppHelper.getStringRes(R.string.drawer_favorites); break;
            case 3: mTitle = AppHelper.getStringRes(R.string.drawer_follow); break;
            case 4: mTitle = AppHelper.getStringRes(R.string.drawer_download); break;
            case 5: mTitle = AppHelper.getStringRes(R.string.drawer_recent); break;
            case 6: mTitle = AppHelper.getStringRes(R.string.drawer_setting); break;
            case 7: mTitle = AppHelper.getStringRes(R.string.drawer_comment); break;
        }
    }

    /**
     * Requires a support action bar; if getSupportActionBar() returned null this would throw.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Counts FAVORITES entries flagged in MangaJsonStore on the calling thread, then posts the
     * count to the drawer on the UI thread. If anything throws, the badge keeps its previous
     * value.
     */
    public void showBadgeFavorites() { try { int count = 0; for (String data_url : AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES")) { if (MangaJsonStore.isMangaFlagged(data_url)) count++; } final int finalCount = count; runOnUiThread(() -> { if (mFragmentNavDrawer != null) mFragmentNavDrawer.setFavoritesBadge(finalCount); }); } catch (Throwable t) { t.printStackTrace(); } }
    /**
     * Works like showBadgeFavorites, for the FOLLOW list and the follow badge.
     */
    public void showBadgeFollow() { try { int count = 0; for (String data_url : AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW")) { if (MangaJsonStore.isMangaFlagged(data_url)) count++; } final int finalCount = count; runOnUiThread(() -> { if (mFragmentNavDrawer != null) mFragmentNavDrawer.setFollowBadge(finalCount); }); } catch (Throwable t) { t.printStackTrace(); } }
    
    /**
     * Returns at once after queuing the loader. The loaded text is parsed as an integer on the UI
     * thread, and non-numeric text is caught, leaving the badge unchanged.
     */
    public void showBadgeComments() { 
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaPolish", commentsText -> runOnUiThread(() -> { 
            try { if (mFragmentNavDrawer != null) { 
                mFragmentNavDrawer.setCommentsBadge(Integer.parseInt(commentsText)); 
            } } catch (Throwable t) { t.printStackTrace(); } 
        }))); 
    }

    /**
     * Logs a fixed line, ignores a null intent and otherwise starts the activity.
     * ActivityNotFoundException propagates to the caller.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    private void setupSearchView(MenuItem searchItem) {
        mSearchView.setIconifiedByDefault(true); mSearchView.setOnQueryTextListener(this);
        // Closing the search collapses the view, clears the stored query and shows Home. Returning
        // true marks the close as handled, so SearchView skips its own close behavior.
        mSearchView.setOnCloseListener(() -> { mSearchView.onActionViewCollapsed(); AppHelper.lastTitle = ""; getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit(); return true; });
        // Losing focus hides the soft keyboard for the search field.
        mSearchView.setOnQueryTextFocusChangeListener((View v, boolean q) -> { if (!q) { InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0); } });
    }

    private void editSetting(Menu menu) {
        // Edit reveals Cancel and Remove and hides itself; Cancel and Remove restore the original
        // state. Each listener returns false, so the click still reaches the normal menu handling,
        // such as the fragment's own remove logic.
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(menuItem -> { menu.findItem(R.id.action_cancel).setVisible(true); menu.findItem(R.id.action_remove).setVisible(true); menu.findItem(R.id.action_edit).setVisible(false); return false; });
        final MenuItem.OnMenuItemClickListener oldClickListener = menuItem -> { menu.findItem(R.id.action_cancel).setVisible(false); menu.findItem(R.id.action_remove).setVisible(false); menu.findItem(R.id.action_edit).setVisible(true); return false; };
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(oldClickListener); menu.findItem(R.id.action_remove).setOnMenuItemClickListener(oldClickListener);
    }
}
