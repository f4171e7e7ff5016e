/*
 * Hosts the Vietnamese source's sections in one container, replacing the fragment whenever the
 * drawer, a sort choice or a search calls for it, and rebuilds the action bar menu from mTitle
 * each time the menu is invalidated. mTitle is the shared state: onSectionAttached and category
 * rows set it, and onCreateOptionsMenu and onOptionsItemSelected compare it with the drawer string
 * resources to pick the menu and where a sort applies. onCreate applies the theme and preference
 * names before the drawer is set up. initMain then sets up notifications, copies cookies and sets
 * storage paths. It also queues badge counting, download repair, account, message and update
 * checks on a low-priority executor. Sort choices persist in the MangaVietInfo preferences, and a
 * fresh fragment is created after each change.
 */
package man.appworld.vi.activity;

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
import man.appworld.vi.service.MangaUpdateService;
import man.appworld.vi.service.NotificationEventReceiver;
import man.appworld.vi.service.NotificationIntentService;

import app.core.AdManager;
import app.core.MangaVietSource;
import app.core.ChapterTask;
import app.core.MangaJsonStore;

/**
 * The Vietnamese source's drawer screen: the drawer picks the section, the action bar carries the
 * section's menu (search and site sort on Home, list sort and edit on Favorites, Follow and
 * Download, history on Recent).
 */
public class Main extends AppCompatActivity implements FragmentNavDrawer.NavigationDrawerCallbacks, SearchView.OnQueryTextListener {

    /**
     * Static, so the last Back time is shared by every instance of this activity and survives its
     * recreation within the process; it is 0 until the first press.
     */
    private static long      back_pressed;
    /**
     * The current section's drawer label; menu building and sort handling compare it with the
     * drawer string resources, so it must hold the exact resource text.
     */
    private        String        mTitle;
    private        SearchView    mSearchView;
    private        FragmentNavDrawer mFragmentNavDrawer;
    /**
     * Keeps runBadge from being queued twice; it is set on the UI thread and cleared on the
     * executor thread, hence volatile.
     */
    private volatile boolean          isLoadingBadge = false;

    /**
     * Runs on the executor thread; the stored email is lowercased and trimmed, and a blank or
     * missing one skips the check.
     */
    private void checkAccount() {
        String EMAIL = getSharedPreferences("MangaVietInfo", 0).getString("Email", "").toLowerCase().trim();
        if (!AppHelper.isBlank(EMAIL)) {
            AppHelper.getInstance().checkVipStatusAsync(EMAIL, null);
        }
    }

    /**
     * Rebuilds each downloaded manga's per-chapter status from the files on disk and saves it
     * back. It restarts a download task for any manga left marked as downloading that has no
     * pending task.
     */
    private void checkDownloadManga() {
        // Each name is scanned in its own catch, so one throwable skips only that name.
        try {
            ArrayList<String> arrayList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            // Reversed so names are scanned from the last stored one to the first.
            Collections.reverse(arrayList);
            for (String downloadKey : arrayList) {
              try {
                // Names with no saved entry, or whose entry loads as null, are skipped unchanged.
                if (!MangaJsonStore.hasManga(downloadKey)) continue;
                MangaInfo mangaInfo = MangaJsonStore.loadManga(downloadKey);
                if (mangaInfo == null) continue;

                for (MangaInfo.ChapterInfo rchap : mangaInfo.chapterList) {
                    // Status 2 is first dropped to 1 and must be earned again from the file count
                    // below, so a chapter whose images were deleted stops counting as complete.
                    if (rchap.downloadStatus == 2) rchap.downloadStatus = 1;
                    // Counts this chapter's images found under the storage root. For example, 12
                    // images with 12 found gives status 2, and 7 found leaves it at 1, or at 0 if
                    // it began at 0. An empty image list gives 0 found and never reaches 2.
                    int downloadNumber = 0;
                    for (MangaInfo.ImageInfo rdlinfo : rchap.imageList) {
                        if (AppHelper.findLocalFile(rdlinfo.name, AppHelper.storageRootPath) != null)
                            downloadNumber++;
                    }
                    rchap.downloadNumber = downloadNumber;
                    if (downloadNumber > 0 && downloadNumber == rchap.imageList.size())
                        rchap.downloadStatus = 2;
                    // A chapter still at 0 whose folder already exists is treated as partly
                    // downloaded, and the manga's download is resumed below.
                    if (rchap.downloadStatus == 0 && AppHelper.fileExistsInStorage(downloadKey + "/" + rchap.name, AppHelper.storageRootPath)) {
                        rchap.downloadStatus = 1;
                        mangaInfo.isDownloading = true;
                    }
                }
                // The folder size is recomputed and the repaired info is saved before any task is
                // started.
                mangaInfo.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + downloadKey);
                MangaJsonStore.saveManga(mangaInfo);
                // isDownloading may come from the saved file or be set just above; isTaskPending
                // stops a second task for the same name from starting.
                if (mangaInfo.isDownloading && !AppHelper.getInstance().isTaskPending(downloadKey))
                    AppHelper.getInstance().startTask(downloadKey, new ChapterTask(downloadKey));
              } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable e) { e.printStackTrace(); }
    }

    /**
     * Hands the current FAVORITES and FOLLOW lists to the update service as extras; a failure to
     * start it is only printed.
     */
    private void checkMangaUpdate() {
        try {
            Intent mangaService = new Intent(this, MangaUpdateService.class);
            mangaService.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES"));
            mangaService.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            this.startService(mangaService);
        } catch (Throwable e1) { e1.printStackTrace(); }
    }

    /**
     * Fetches a text message for this package on the executor thread and, when it applies, shows a
     * two-button dialog on the UI thread.
     */
    private void checkMessage() {
        String title = "", url = "";
        try {
            String mLink = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + this.getPackageName() + ".msg");
            String[] mResults = mLink.split("\n");
            // Expected lines: title, url, then an optional minimum version. With fewer than two
            // lines the title stays empty and no dialog appears.
            if (mResults.length > 1) { title = mResults[0]; url = mResults[1]; }
            if (mResults.length > 2) {
                // If the installed version parses to a value at or above the required one, the
                // method returns with no dialog, so the message reaches only older installs. A
                // failure after title and url are read, such as a bad version string, is caught
                // and still lets the dialog show.
                long versionMin = AppHelper.parseVersionNumber(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                long checkRequire = AppHelper.parseVersionNumber(mResults[2]);
                if (versionMin >= checkRequire) return;
            }
        } catch (Throwable e) { e.printStackTrace(); }

        // An empty fetch, a one-line reply or a failed fetch leaves title empty, so nothing is
        // shown.
        if (!title.isEmpty()) {
            final String finalTitle = title, finalUrl = url;
            this.runOnUiThread(() -> {
                // The activity may have finished while the fetch ran; no dialog is built on it
                // then.
                if (this.isFinishing()) return;
                AlertDialog mBuilder = new AlertDialog.Builder(this).create();
                mBuilder.setMessage(finalTitle);
                // -1 is the positive button; it opens the url from the message's second line.
                mBuilder.setButton(-1, AppHelper.getStringRes(R.string.ok), (dialog, which) -> {
                    // A value not starting with "http" is a package id, opened in the store.
                    if (!finalUrl.startsWith("http")) {
                        try { startActivitySafely(this, new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + finalUrl))); }
                        catch (ActivityNotFoundException e) { startActivitySafely(this, new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + finalUrl))); }
                    } else startActivitySafely(this, new Intent("android.intent.action.VIEW", Uri.parse(finalUrl)));
                });
                // -2 is the negative button, which only closes the dialog.
                mBuilder.setButton(-2, AppHelper.getStringRes(R.string.no), (dialog, which) -> dialog.dismiss());
                mBuilder.show();
            });
        }
    }

    /**
     * Runs on lowPriorityExecutor. The comments count is queued as its own executor task, so
     * isLoadingBadge clears once the favorites and follow counts are posted, possibly before the
     * comments badge arrives.
     */
    private Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        // Cleared last, so a new run can be queued only after this one has posted its counts.
        isLoadingBadge = false;
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_UP is intercepted; DOWN events for the same keys still reach super.
        if (getSupportActionBar() != null & mFragmentNavDrawer != null & event.getAction() == KeyEvent.ACTION_UP) {
            // Named action but holds the key code.
            final int action = event.getKeyCode();
            // Menu toggles the drawer from either state; focus is cleared first.
            if (action == KeyEvent.KEYCODE_MENU) {
                if (getCurrentFocus() != null) { getCurrentFocus().clearFocus(); }
                mFragmentNavDrawer.touchDrawer(); return true;
            }
            // While the drawer is open, the D-pad drives the drawer list. While it is closed, only
            // DPAD_LEFT is taken.
            if (mFragmentNavDrawer.isDrawerOpen()) {
                switch (action) {
                    case KeyEvent.KEYCODE_DPAD_DOWN: mFragmentNavDrawer.scrollAndSelectDown(); return true;
                    case KeyEvent.KEYCODE_DPAD_UP: mFragmentNavDrawer.scrollAndSelectUp(); return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER: mFragmentNavDrawer.openSelected(); return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: mFragmentNavDrawer.touchDrawer(); return true;
                }
            } else { if (action == KeyEvent.KEYCODE_DPAD_LEFT) { if (getCurrentFocus() != null) { getCurrentFocus().clearFocus(); } mFragmentNavDrawer.touchDrawer(); return true; } }
        }
        // Keys not consumed above, every ACTION_DOWN, and all events before the drawer or action
        // bar exists take the normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-in result goes to a new FragmentSetting, not to an instance in the container.
        FragmentSetting subFragment = FragmentSetting.newInstance();
        subFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A second press within 3 seconds exits.
        if (back_pressed + 3000 > System.currentTimeMillis()) { super.onBackPressed(); finishAndRemoveTask(); }
        else Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        // Recorded on every press, including the exiting one. Presses at 10,000 ms and 12,500 ms
        // exit because 10,000 + 3,000 > 12,500. A second press at 13,500 ms only shows the toast
        // again and starts a new window.
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the layout inflates with it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // Only when no source code is set yet in this process are the locale and code taken from
        // RootInfo's MANGA-SOURCE, lowercased; an empty value is still stored.
        if (AppHelper.currentSourceCode == null) {
            String mSource1 = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(this.getApplicationContext(), mSource1);
            AppHelper.currentSourceCode = mSource1;
        }
        // The preference names are set before the drawer is set up, since it reads settings.
        AppHelper.prefsName = "MangaVietInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaViet_preferences";
        setContentView(R.layout.activity_main_vi);

        // A notification service left running is stopped when this screen opens.
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class)) {
            MyApplication.getContext().stopService(new Intent(this, NotificationIntentService.class));
        }

        // The drawer fragment comes from the inflated layout, so setContentView must run first.
        mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The title defaults to the home label until a section attaches.
        if (AppHelper.isBlank(mTitle)) mTitle = AppHelper.getStringRes(R.string.drawer_home);
        mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        initMain();
    }

    private void initMain() {
        AppHelper.showRatingDialog(this);
        AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);
        if (AppHelper.getInstance().isNotificationEnabled(this)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            // SDK levels above 25 use the job scheduler. Older ones fall back to an alarm.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                MangaVietSource.getInstance().scheduleNotifications(this);
            else
                NotificationEventReceiver.setupAlarm(this);
        }
        AppHelper.getInstance().checkForUpdate(this);

        // Cookies already held by the WebView are copied per host.
        for (String mangaHost : MangaVietSource.hostUrls) {
            String mCookie = CookieManager.getInstance().getCookie(mangaHost);
            if (mCookie != null) AppHelper.cookieStore.put(mangaHost, mCookie);
        }

        // Storage paths are set here, before the executor task below queues checkDownloadManga,
        // which reads storageRootPath.
        AppHelper.setupStoragePaths(this, "MangaViet_DL", "MangaViet_CV");

        // The first badge run is queued here unless one is already in progress.
        if (!isLoadingBadge) {
            isLoadingBadge = true;
            AppHelper.lowPriorityExecutor.execute(runBadge);
        }

        // All network-dependent checks run one after another in a single executor task, and only
        // if a network is available at that moment; with none, nothing here retries.
        AppHelper.lowPriorityExecutor.execute(() -> {
            if (AppHelper.isNetworkAvailable(this)) {
                // The update service is started here only when notifications are off; otherwise
                // the job or alarm set above covers it.
                if (!AdManager.adsRemoved) { checkAccount(); }
                // Runs after checkAccount and before checkMessage on the same thread, so a slow
                // step delays the ones after it.
                checkDownloadManga();
                checkMessage();
                if (!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext())) { checkMangaUpdate(); }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer open no section menu is inflated, and the badges are refreshed.
        if (mFragmentNavDrawer != null && mFragmentNavDrawer.isDrawerOpen()) {
            // Checked and set on the UI thread, so reopening the drawer queues at most one badge
            // run at a time.
            if (!isLoadingBadge) { isLoadingBadge = true; AppHelper.lowPriorityExecutor.execute(runBadge); }
            return super.onCreateOptionsMenu(menu);
        }

        if (AppHelper.isBlank(mTitle)) mTitle = AppHelper.getStringRes(R.string.drawer_home);

        // Sections are recognised by label text, so a title from a category row matches none of
        // these and falls to the last branch, with search and the site sort.
        if (AppHelper.getStringRes(R.string.drawer_recent).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_restore_config, menu);
        } else if (AppHelper.getStringRes(R.string.drawer_favorites).contentEquals(mTitle) || AppHelper.getStringRes(R.string.drawer_follow).contentEquals(mTitle) || AppHelper.getStringRes(R.string.drawer_download).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_favorites, menu);
            editSetting(menu);
            // The three list sections share one OTHER_SORT: 1 by name, 2 by date, 3 as added.
            switch (getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
                case 1: menu.findItem(R.id.sort_name).setChecked(true); break;
                case 2: menu.findItem(R.id.sort_date).setChecked(true); break;
                default: menu.findItem(R.id.sort_default).setChecked(true); break;
            }
        } else if (AppHelper.getStringRes(R.string.drawer_setting).contentEquals(mTitle) || AppHelper.getStringRes(R.string.drawer_comment).contentEquals(mTitle)) {
            // these sections have no options menu
        } else {
            // Home, search results and category rows get search and the site sort.
            getMenuInflater().inflate(R.menu.main, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) searchItem.getActionView();
            // mSearchView is set first because setupSearchView attaches its listeners to it.
            setupSearchView(searchItem);

            // MANGA_SORT is the site's sort id (FragmentHome reads it as an int): 0 A-Z, 1 newest,
            // 2 most viewed, 5 latest update (the default).
            switch (getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).getInt("MANGA_SORT", 5)) {
                case 0: menu.findItem(R.id.action_sort_a_z).setChecked(true); break;
                // sort_name is reused for site sort id 1, so the same item id means by name in the
                // list sections but stores 1 here.
                case 1: menu.findItem(R.id.sort_name).setChecked(true); break;
                case 2: menu.findItem(R.id.action_sort_popular).setChecked(true); break;
                default: menu.findItem(R.id.sort_date).setChecked(true); break;
            }
        }
        // Setting and Comment skip inflation but still reach this, so their title is still shown.
        restoreActionBar();
        return true;
    }

    @Override
    protected void onDestroy() { super.onDestroy(); AdManager.destroy(this); }

    @Override
    public void onNavigationDrawerItemSelected(int position, String[] itemInfo) {
        FragmentManager mgr = getSupportFragmentManager();
        // The last-viewed values are cleared before every navigation so the new fragment starts
        // from empty.
        AppHelper.lastTitle = ""; AppHelper.lastChapterId = ""; AppHelper.lastMangaId = ""; AppHelper.lastPageUrl = "";
        // A positive storageRetryCount overrides the tapped position once and is then reset to 0.
        if (AppHelper.storageRetryCount > 0) { position = AppHelper.storageRetryCount; AppHelper.storageRetryCount = 0; }
        // Positions 0 to 6 are fixed sections. Any other position needs itemInfo; with null
        // itemInfo nothing is replaced, but the menu is still invalidated.
        if (position == 0) mgr.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        else if (position == 1) mgr.beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
        else if (position == 2) mgr.beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
        else if (position == 3) mgr.beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
        else if (position == 4) mgr.beginTransaction().replace(R.id.container, FragmentRecent.newInstance()).commit();
        else if (position == 5) mgr.beginTransaction().replace(R.id.container, FragmentSetting.newInstance()).commit();
        else if (position == 6) mgr.beginTransaction().replace(R.id.container, FragmentComment.newInstance()).commit();
        else if (itemInfo != null) {
            // A category row: its link is the category FragmentHome lists.
            mTitle = itemInfo[0]; AppHelper.lastMangaId = itemInfo[1];
            mgr.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        }
        // Rebuilds the options menu, which reads mTitle to choose its branch.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Clears any previous query text without submitting it.
        if (id == R.id.action_search) mSearchView.setQuery("", false);

        if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
            // 0 marks a click that is not a sort choice; ids 1 to 3 are stored as OTHER_SORT, and
            // the visible list fragment is then recreated.
            int mSort = 0;
            switch (id) { case R.id.sort_name: mSort = 1; break; case R.id.sort_date: mSort = 2; break; case R.id.sort_default: mSort = 3; break; }
            if (mSort > 0) {
                item.setChecked(true);
                getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).edit().putInt("OTHER_SORT", mSort).apply();
                if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))) getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
                else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))) getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
                else getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
            }
        } else {
            // -1 marks no sort choice, since 0 is a valid site sort; for example,
            // action_sort_popular stores 2 and reloads home.
            int mSort = -1;
            switch (id) { case R.id.action_sort_a_z: mSort = 0; break; case R.id.sort_name: mSort = 1; break; case R.id.action_sort_popular: mSort = 2; break; case R.id.sort_date: mSort = 5; break; }
            if (mSort >= 0) {
                item.setChecked(true);
                getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).edit().putInt("MANGA_SORT", mSort).apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
            }
        }
        // Always defers to super, so the fragments see the item too.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false leaves typing to the SearchView's default handling.
     */
    @Override public boolean onQueryTextChange(String query) { return false; }

    /**
     * An empty query is ignored. The query is kept in lastTitle before the search fragment is
     * created.
     */
    @Override public boolean onQueryTextSubmit(String query) { if (!query.isEmpty()) { FragmentManager mgr = getSupportFragmentManager(); AppHelper.lastTitle = query; mgr.beginTransaction().replace(R.id.container, FragmentSearch.newInstance()).commit(); mSearchView.clearFocus(); } return false; }

    @Override
    protected void onResume() {
        super.onResume();
        // The orientation setting is read again on every resume, so a changed setting applies the
        // next time this screen resumes; a failure there is only printed.
        AdManager.resume(this);
        try { this.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this)); } catch (Throwable e) { e.printStackTrace(); }
    }

    /**
     * Section numbers are 1-based, drawer positions 0-based. Numbers outside 1-7 keep the title.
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

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The action bar is not null-checked here, so the theme must supply one.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Runs on a background executor; only the count is posted to the UI thread.
     */
    public void showBadgeFavorites() { try { int count = 0; for (String name : AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES")) { if (MangaJsonStore.isMangaFlagged(name)) count++; } final int finalCount = count; runOnUiThread(() -> { if (mFragmentNavDrawer != null) mFragmentNavDrawer.setFavoritesBadge(finalCount); }); } catch (Throwable t) { t.printStackTrace(); } }
    /**
     * Same count as showBadgeFavorites over the FOLLOW list; 5 names with 2 flagged in
     * MangaJsonStore gives a badge of 2.
     */
    public void showBadgeFollow() { try { int count = 0; for (String name : AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW")) { if (MangaJsonStore.isMangaFlagged(name)) count++; } final int finalCount = count; runOnUiThread(() -> { if (mFragmentNavDrawer != null) mFragmentNavDrawer.setFollowBadge(finalCount); }); } catch (Throwable t) { t.printStackTrace(); } }

    /**
     * Queues its own executor task and returns at once; the loader's text is parsed on the UI
     * thread.
     */
    public void showBadgeComments() {
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaViet", commentsText -> runOnUiThread(() -> {
            try { if (mFragmentNavDrawer != null) {
                // Non-numeric text throws here and is caught, leaving the badge unchanged.
                mFragmentNavDrawer.setCommentsBadge(Integer.parseInt(commentsText));
            } } catch (Throwable t) { t.printStackTrace(); }
        })));
    }

    /**
     * A null intent is ignored. Otherwise the activity starts it directly, so an
     * ActivityNotFoundException still reaches the caller; checkMessage relies on this to fall back
     * to the web store page.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    private void setupSearchView(MenuItem searchItem) {
        // Collapsed to an icon by default, with this activity receiving submit and change
        // callbacks.
        mSearchView.setIconifiedByDefault(true); mSearchView.setOnQueryTextListener(this);
        // Closing the search clears lastTitle and returns to home.
        mSearchView.setOnCloseListener(() -> { mSearchView.onActionViewCollapsed(); AppHelper.lastTitle = ""; getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit(); return true; });
        // The keyboard is hidden whenever the search view loses focus.
        mSearchView.setOnQueryTextFocusChangeListener((View v, boolean q) -> { if (!q) { InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0); } });
    }

    /**
     * Edit shows Remove and Done in its place; Remove and Done bring Edit back. Each listener
     * returns false, so the click still reaches the fragment.
     */
    private void editSetting(Menu menu) {
        // The listeners close over this menu instance, so they are set again each time the menu is
        // inflated.
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(menuItem -> { menu.findItem(R.id.action_cancel).setVisible(true); menu.findItem(R.id.action_remove).setVisible(true); menu.findItem(R.id.action_edit).setVisible(false); return false; });
        // Cancel and Remove share one listener that returns the menu to the Edit-only state.
        final MenuItem.OnMenuItemClickListener doneListener = menuItem -> { menu.findItem(R.id.action_cancel).setVisible(false); menu.findItem(R.id.action_remove).setVisible(false); menu.findItem(R.id.action_edit).setVisible(true); return false; };
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(doneListener); menu.findItem(R.id.action_remove).setOnMenuItemClickListener(doneListener);
    }
}
