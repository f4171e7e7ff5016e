/*
 * Runs the Thai source's main screen. Drawer choices swap fragments in R.id.container, and the
 * action bar menu is picked by comparing mTitle with the drawer strings. The fragments report
 * mTitle through onSectionAttached, and a genre row sets it directly. onCreate sets the theme, the
 * locale and AppHelper's preference names, then calls initMain, which queues badge counts, a
 * rescan of saved downloads, the server message and the update service on AppHelper's executors.
 * Navigation state reaches the fragments through AppHelper's static fields such as lastSearchQuery
 * and lastTitle, so these are cleared or set before each fragment replace.
 */
package man.appworld.th.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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

import man.appworld.R;

import java.util.ArrayList;
import java.util.Collections;

import app.core.AdManager;
import app.core.ThaiDownloadTask;
import app.core.MangaJsonStore;
import app.core.MangaThaiSite;
import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.module.MangaInfo;
import man.appworld.th.service.MangaUpdateService;
import man.appworld.th.service.NotificationEventReceiver;
import man.appworld.th.service.NotificationIntentService;

/**
 * The Thai source's drawer screen: the drawer's fixed rows open Home, Favorites, Follow, Download,
 * Recent, Setting and Comment, the genre rows open Home on that category, and the action bar holds
 * each section's menu (search and the four site sorts on Home and categories, edit and list sorts
 * on the saved lists).
 */
public class Main extends AppCompatActivity implements FragmentNavDrawer.NavigationDrawerCallbacks, SearchView.OnQueryTextListener {
    /**
     * Assigned in onCreate. The key handler, the menu builder and the badge posts check it for
     * null before use.
     */
    private FragmentNavDrawer mFragmentNavDrawer;
    /**
     * Time in milliseconds of the last Back press. It is static, so it is shared by every instance
     * of this activity in the process.
     */
    private static long back_pressed;
    /**
     * Title of the current section, used for the action bar and as the key for which menu and sort
     * handling apply. A genre title matches no drawer string, so it gets the category menu.
     */
    private String mTitle;
    private SearchView mSearchView;
    /**
     * Set on the UI thread before runBadge is queued and cleared on the executor thread, so it is
     * volatile.
     */
    private volatile boolean isLoadingBadge = false;
    /**
     * Runs on lowPriorityExecutor; clearing the flag last lets only one pass be queued at a time.
     */
    private Runnable runBadge = () -> {
        // showBadgeComments only queues another loader, so the comments badge can arrive after
        // this pass has cleared the flag.
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    /**
     * Starts the VIP check only for a non-blank stored email, lower-cased and trimmed. initMain
     * calls it only while ads are not removed.
     */
    private void checkAccount() {
        String getEmail = getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).getString("Email", "").toLowerCase().trim();
        if (!AppHelper.isBlank(getEmail)) AppHelper.getInstance().checkVipStatusAsync(getEmail, null);
    }

    /**
     * Reconciles each saved download record with the files on disk, then saves it back, and
     * restarts the download of a manga that still has chapters to fetch.
     */
    private void checkDownloadManga() {
        try {
            // The key list is reversed, so entries are checked and restarted from the last one to
            // the first.
            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            Collections.reverse(downloadList);
            for (String key : downloadList) {
              // A failure on one manga is logged and skipped, so the remaining keys are still
              // checked.
              try {
                // A key with no stored JSON, or one whose load returns null, is skipped and
                // nothing is saved for it.
                if (!MangaJsonStore.hasManga(key)) continue;
                MangaInfo manga = MangaJsonStore.loadManga(key);
                if (manga == null) continue;
                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    // A finished chapter returns to 2 only if all its files are still present.
                    if (chapter.downloadStatus == 2)
                        chapter.downloadStatus = 1;
                    // Example: a chapter at status 2 with 20 images of which 12 are found gets
                    // downloadNumber 12 and stays at status 1. With all 20 found it goes back to
                    // 2. The count > 0 check keeps a chapter with an empty image list from being
                    // marked finished.
                    int count = 0;
                    for (MangaInfo.ImageInfo img : chapter.imageList) {
                        if (AppHelper.findLocalFile(img.name, AppHelper.storageRootPath) != null) count++;
                    }
                    chapter.downloadNumber = count;
                    if (count > 0 && count == chapter.imageList.size())
                        chapter.downloadStatus = 2;
                    // A chapter at status 0 that has a folder key/chapter name on disk counts as
                    // started. It moves to 1 and the manga is flagged for a restart.
                    if (chapter.downloadStatus == 0 && AppHelper.fileExistsInStorage(key + "/" + chapter.name, AppHelper.storageRootPath)) {
                        chapter.downloadStatus = 1;
                        manga.isDownloading = true;
                    }
                }
                // The stored size is recomputed from the manga's folder on every pass, before the
                // record is saved.
                manga.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + key);
                MangaJsonStore.saveManga(manga);
                // isDownloading can come from the stored JSON or from the folder check above.
                // isTaskPending keeps a second task from starting for the same key.
                if (manga.isDownloading && !AppHelper.getInstance().isTaskPending(key))
                    AppHelper.getInstance().startTask(key, new ThaiDownloadTask(key));
              } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Passes the current FAVORITES and FOLLOW key lists to MangaUpdateService as extras. Failures
     * are only logged.
     */
    private void checkMangaUpdate() {
        try {
            Intent updateIntent = new Intent(this, MangaUpdateService.class);
            updateIntent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES"));
            updateIntent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            startService(updateIntent);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Shows the message the data server gives for this package (text, link, and the version below
     * which it is shown).
     */
    private void checkMessage() {
        String err = "";
        String link = "";
        try {
            // The first line of the fetched text is the message, the second the link, and an
            // optional third a version. With fewer than two lines err stays empty and no dialog
            // shows. If the installed version parses to at least the third line's value, the
            // method returns early. If an exception comes after err is set, the dialog is still
            // shown.
            String[] array = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + getPackageName() + ".msg").split("\n");
            if (array.length > 1) {
                err = array[0];
                link = array[1];
            }
            if (array.length > 2) {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (AppHelper.parseVersionNumber(pInfo.versionName) >= AppHelper.parseVersionNumber(array[2])) return;
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        if (!err.isEmpty()) {
            String finalErr = err;
            String finalLink = link;
            // This runs off the UI thread, so the dialog is built on the UI thread and skipped
            // once the activity is finishing.
            runOnUiThread(() -> {
                if (isFinishing()) return;
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(finalErr);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (d, which) -> {
                    // A link that does not start with "http" is a package id for the store.
                    if (!finalLink.startsWith("http")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + finalLink)));
                        } catch (ActivityNotFoundException anfe) {
                            // Without a store app to handle the market URI, the store's web page
                            // for the same id is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + finalLink)));
                        }
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink)));
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), (d, which) -> d.dismiss());
                alertDialog.show();
            });
        }
    }

    /**
     * Edit shows Remove and Done; either of them hides them again. The fragments act on the same
     * items.
     */
    private void editSetting(Menu menu) {
        // Each listener returns false, so the click is not consumed and normal menu dispatch
        // through onOptionsItemSelected still runs for the item.
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(item -> {
            menu.findItem(R.id.action_remove).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        MenuItem.OnMenuItemClickListener done = item -> {
            menu.findItem(R.id.action_remove).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_remove).setOnMenuItemClickListener(done);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(done);
    }

    /**
     * Runs once from onCreate. UI-thread setup comes first, then work is queued on the executors.
     * ConfirmSSL is set to true on every start.
     */
    private void initMain() {
        AppHelper.showRatingDialog(this);
        AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);
        // When notifications are on, any shown notifications are cleared and the periodic update
        // is scheduled again.
        if (AppHelper.getInstance().isNotificationEnabled(this)) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // API 26 and above use the scheduled job; older versions fall back to an alarm.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) MangaThaiSite.getInstance().scheduleUpdateJob(this);
            else NotificationEventReceiver.setupAlarm(this);
        }
        AppHelper.getInstance().checkForUpdate(this);

        // Copies the WebView's cookies of each site into AppHelper.cookieStore.
        for (String url : MangaThaiSite.hosts) {
            // A host with no WebView cookie leaves any existing cookieStore entry unchanged.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                AppHelper.cookieStore.put(url, cookie);
            }
        }

        // Storage paths are set before the background task below, because checkDownloadManga reads
        // storageRootPath.
        AppHelper.setupStoragePaths(this, "MangaThai_DL", "MangaThai_CV");
        // Remote config loads on normalExecutor, apart from the low-priority queue used below.
        AppHelper.normalExecutor.execute(() -> MangaThaiSite.getInstance().loadRemoteConfig());

        // The same guard as in onCreateOptionsMenu: nothing is queued while a badge pass is queued
        // or running.
        if (!isLoadingBadge) {
            isLoadingBadge = true;
            AppHelper.lowPriorityExecutor.execute(runBadge);
        }

        // The update service runs here only when notifications are off; otherwise the job does it.
        AppHelper.lowPriorityExecutor.execute(() -> {
            // Without a network none of these run. With one they run in order on one task, so
            // checkMessage waits until the download scan is done.
            if (AppHelper.isNetworkAvailable(this)) {
                if (!AdManager.adsRemoved) checkAccount();
                checkDownloadManga();
                checkMessage();
                if (!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext()))
                    checkMangaUpdate();
            }
        });
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String[] data) {
        // The shared navigation fields are cleared first, so the next fragment does not inherit
        // the last screen's search, manga, chapter or page.
        FragmentManager fragmentManager = getSupportFragmentManager();
        AppHelper.lastSearchQuery = "";
        AppHelper.lastMangaId = "";
        AppHelper.lastTitle = "";
        AppHelper.lastAuthor = "";
        AppHelper.lastChapterId = "";
        AppHelper.lastPageUrl = "";
        // A pending storageRetryCount replaces the chosen position and is consumed once.
        if (AppHelper.storageRetryCount > 0) {
            position = AppHelper.storageRetryCount;
            AppHelper.storageRetryCount = 0;
        }
        // Positions 0 to 6 are fixed screens. Higher positions are genre rows and need data; if
        // data is null nothing is replaced. Example: with storageRetryCount 3, any tap opens
        // Download and the count drops to 0.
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
        } else if (data != null) {
            // A genre row {title, genre}: Home lists that category, with the sort path appended.
            mTitle = data[0];
            // The category URL is set after the clearing above, so it survives for FragmentHome.
            // mTitle is set first so the next menu build picks the category menu.
            AppHelper.lastSearchQuery = String.format(MangaThaiSite.categoryUrlFormat, data[1]);
            fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        }
    }

    /**
     * mSearchView must be assigned before this is called, as onCreateOptionsMenu does from the
     * item's action view.
     */
    private void setupSearchView(MenuItem searchItem) {
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        // Closing collapses the view, clears lastTitle (the submitted query) and reloads Home.
        // Returning true skips the SearchView's default close handling.
        mSearchView.setOnCloseListener(() -> {
            mSearchView.onActionViewCollapsed();
            AppHelper.lastTitle = "";
            getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
            return true;
        });
        // Hides the keyboard whenever the query field loses focus, including after clearFocus in
        // onQueryTextSubmit.
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // key navigation of the drawer (TV remotes and keyboards)
        if (getSupportActionBar() != null && mFragmentNavDrawer != null && event.getAction() == KeyEvent.ACTION_UP) {
            // Only key-up events are handled here. Key-down events and any unhandled key fall
            // through to super.
            int keyCode = event.getKeyCode();
            // Menu calls touchDrawer whether or not the drawer is open, after clearing the current
            // focus.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                mFragmentNavDrawer.touchDrawer();
                return true;
            }
            // While the drawer is open, Up and Down move the selection, Center opens it and Right
            // calls touchDrawer. Other keys go on to super.
            if (mFragmentNavDrawer.isDrawerOpen()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_DOWN: mFragmentNavDrawer.scrollAndSelectDown(); return true;
                    case KeyEvent.KEYCODE_DPAD_UP: mFragmentNavDrawer.scrollAndSelectUp(); return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER: mFragmentNavDrawer.openSelected(); return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: mFragmentNavDrawer.touchDrawer(); return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                mFragmentNavDrawer.touchDrawer();
                return true;
            }
        }
        // Every event not consumed above, including all key-down events, is handled normally.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        FragmentSetting fragmentSetting = FragmentSetting.newInstance();
        fragmentSetting.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * The fragments report 1 Home, 2 Favorites, 3 Follow, 4 Download, 5 Recent, 6 Setting and
     * 7 Comment; any other number leaves the title unchanged.
     */
    public void onSectionAttached(int number) {
        // These numbers are one above the drawer positions: position 0 (Home) reports 1 and
        // position 6 (Comment) reports 7.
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
     * Called at the end of onCreateOptionsMenu, so the title follows mTitle each time the menu is
     * rebuilt.
     */
    public void restoreActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the inflated layout resolves the theme
        // attributes.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // Locale and source code are set only while currentSourceCode is still null. After that
        // the first value stays.
        if (AppHelper.currentSourceCode == null) {
            String mangaLang = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mangaLang);
            AppHelper.currentSourceCode = mangaLang;
        }
        setContentView(R.layout.activity_main_th);
        // These preference names must be set before initMain and the fragments read preferences.
        AppHelper.prefsName = "MangaThaiInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaThai_preferences";
        // Stops NotificationIntentService if it is running when this screen starts.
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class)) {
            stopService(new Intent(Main.this, NotificationIntentService.class));
        }
        // Needs the layout from setContentView, since the drawer fragment is declared in it.
        // mTitle starts at Home.
        mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = AppHelper.getStringRes(R.string.drawer_home);
        mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // Called after the drawer is set up, so the badge pass it queues finds mFragmentNavDrawer
        // assigned.
        initMain();
    }

    /** Checks the item of the site sort stored under MANGA_SORT (default: last updated). */
    private void checkHomeSort(Menu menu) {
        // Example: a stored sortOrders[1] checks Popular. sortOrders[3], the default, or any
        // string that matches none of the first three checks the date item.
        String sort = getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).getString("MANGA_SORT", MangaThaiSite.sortOrders[3]);
        if (sort.equals(MangaThaiSite.sortOrders[0])) {
            menu.findItem(R.id.sort_name).setChecked(true);
        } else if (sort.equals(MangaThaiSite.sortOrders[1])) {
            menu.findItem(R.id.action_sort_popular).setChecked(true);
        } else if (sort.equals(MangaThaiSite.sortOrders[2])) {
            menu.findItem(R.id.action_sort_a_z).setChecked(true);
        } else {
            menu.findItem(R.id.sort_date).setChecked(true);
        }
    }

    /** Checks the item of the list sort OTHER_SORT shared by Favorites, Follow and Download. */
    private void checkListSort(Menu menu) {
        // 1 checks name and 2 checks date. 3, the default, and any other value check sort_default.
        int i = getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
        if (i == 1) menu.findItem(R.id.sort_name).setChecked(true);
        else if (i == 2) menu.findItem(R.id.sort_date).setChecked(true);
        else menu.findItem(R.id.sort_default).setChecked(true);
    }

    /**
     * Compares with the localized drawer strings, so mTitle must come from the same resources.
     */
    private boolean isListSection() {
        return mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))
                || mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))
                || mTitle.equals(AppHelper.getStringRes(R.string.drawer_download));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer open, no screen menu is built; only a badge refresh is queued.
        if (mFragmentNavDrawer != null && mFragmentNavDrawer.isDrawerOpen()) {
            if (!isLoadingBadge) {
                isLoadingBadge = true;
                AppHelper.lowPriorityExecutor.execute(runBadge);
            }
            // restoreActionBar is not called on this path, and no items are added.
            return super.onCreateOptionsMenu(menu);
        }
        // A blank title falls back to Home. Setting and Comment add no items but still get
        // restoreActionBar.
        if (AppHelper.isBlank(mTitle)) mTitle = AppHelper.getStringRes(R.string.drawer_home);
        if (AppHelper.getStringRes(R.string.drawer_favorites).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_favorites, menu);
            editSetting(menu);
            checkListSort(menu);
        } else if (AppHelper.getStringRes(R.string.drawer_follow).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_follow, menu);
            editSetting(menu);
            checkListSort(menu);
        } else if (AppHelper.getStringRes(R.string.drawer_download).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_download, menu);
            editSetting(menu);
            checkListSort(menu);
        } else if (AppHelper.getStringRes(R.string.drawer_recent).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.recent, menu);
        } else if (!AppHelper.getStringRes(R.string.drawer_setting).contentEquals(mTitle)
                && !AppHelper.getStringRes(R.string.drawer_comment).contentEquals(mTitle)) {
            // Home, or a genre's category page.
            getMenuInflater().inflate(AppHelper.getStringRes(R.string.drawer_home).contentEquals(mTitle) ? R.menu.menu_home_th : R.menu.category, menu);
            // mSearchView is replaced on every menu build, so it always points at the current
            // menu's view.
            MenuItem searchItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) searchItem.getActionView();
            setupSearchView(searchItem);
            checkHomeSort(menu);
        }
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // action_search exists only in the Home and category menus, which are also where
        // mSearchView is assigned.
        if (id == R.id.action_search) {
            // Opening search always starts from an empty query.
            mSearchView.setQuery("", false);
        }
        // sort_name and sort_date appear in both kinds of menu, so the section decides their
        // meaning. Example: sort_date in Favorites stores 2 and reloads FragmentFavorites.
        if (isListSection()) {
            int sort = id == R.id.sort_name ? 1 : id == R.id.sort_date ? 2 : id == R.id.sort_default ? 3 : 0;
            if (sort > 0) {
                item.setChecked(true);
                getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).edit().putInt("OTHER_SORT", sort).apply();
                if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
                } else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
                }
            }
        } else {
            // The four site sorts, in the order of MangaThaiSite.sortOrders.
            int sort = id == R.id.sort_name ? 1 : id == R.id.action_sort_popular ? 2 : id == R.id.action_sort_a_z ? 3 : id == R.id.sort_date ? 4 : 0;
            if (sort > 0) {
                item.setChecked(true);
                // Example: action_sort_a_z maps to 3 and stores sortOrders[2]. sort_date maps to 4
                // and stores sortOrders[3], the default that checkHomeSort falls back to.
                getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).edit().putString("MANGA_SORT", MangaThaiSite.sortOrders[sort - 1]).apply();
                // lastTitle is cleared so the reloaded Home does not reuse a previous search
                // query.
                AppHelper.lastTitle = "";
                getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
            }
        }
        // super runs for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty query is ignored. The query goes into lastTitle before FragmentSearch is
        // created, so the new fragment can read it.
        if (!query.isEmpty()) {
            AppHelper.lastTitle = query;
            getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentSearch.newInstance()).commit();
            mSearchView.clearFocus();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // A second press within 3 seconds exits.
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            // finishAndRemoveTask also removes this task from the recent tasks list.
            finishAndRemoveTask();
        } else
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        // The stamp updates on every press. Example: a press at 0 ms shows the toast, a press at
        // 2500 ms exits, and a press at 3500 ms instead would show the toast again.
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AdManager is resumed here and destroyed in onDestroy, for the ads tied to this activity.
        AdManager.resume(this);
        try {
            // Orientation is applied on every resume, so a changed preference takes effect when
            // the screen returns. A failure is only logged.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.destroy(this);
    }

    /**
     * Counts the followed titles marked new; runs on a background executor and posts the count.
     */
    public void showBadgeFollow() {
        // Counts FOLLOW keys that MangaJsonStore flags and posts the total to the drawer on the UI
        // thread. An empty list posts 0.
        try {
            int count = 0;
            for (String name : AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW")) {
                if (MangaJsonStore.isMangaFlagged(name)) count++;
            }
            int finalCount = count;
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null) mFragmentNavDrawer.setFollowBadge(finalCount);
            });
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Same as showBadgeFollow, but over the FAVORITES list, and it sets the favorites badge.
     */
    public void showBadgeFavorites() {
        try {
            int count = 0;
            for (String name : AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES")) {
                if (MangaJsonStore.isMangaFlagged(name)) count++;
            }
            int finalCount = count;
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null) mFragmentNavDrawer.setFavoritesBadge(finalCount);
            });
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    public void showBadgeComments() {
        // A count that does not parse leaves the badge as it was.
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaThai", count -> runOnUiThread(() -> {
            try {
                if (mFragmentNavDrawer != null) mFragmentNavDrawer.setCommentsBadge(Integer.parseInt(count));
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        })));
    }
}
