/*
 * Hosts the English source's main screen and turns drawer choices, menu items, search submits and
 * remote-control keys into fragment swaps in R.id.container. Most shared state lives in AppHelper
 * statics (lastTitle, lastMangaId, lastPageUrl, the prefs names), which this activity writes
 * before it creates the fragment that reads them. mTitle is set by onSectionAttached or by a
 * drawer list row. It picks the options menu that onCreateOptionsMenu inflates and the sort
 * preference that onOptionsItemSelected writes. onCreate applies the theme and prefs names before
 * inflating the layout. initMain then queues the badge, download, message and update work on the
 * low-priority executor.
 */
package man.appworld.en.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import com.safedk.android.utils.Logger;
import man.appworld.R;

import java.util.ArrayList;
import java.util.Collections;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.en.service.MangaUpdateService;
import man.appworld.en.service.NotificationEventReceiver;
import man.appworld.en.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.EnglishDownloadTask;
import app.core.MangaEnglishSource;

/**
 * The English source's main screen: the drawer with the sections (Home, Favorites, Follow,
 * Download, Recent, Setting, Comment) and the site's lists, the search box and the section menus.
 * On start it schedules the update check, resumes unfinished downloads and shows the badges.
 */
public class Main extends AppCompatActivity
                  implements FragmentNavDrawer.NavDrawerListener, SearchView.OnQueryTextListener {

    /**
     * Looked up from the layout in onCreate. The badge callbacks and key handling check it for
     * null before using it.
     */
    private FragmentNavDrawer mFragmentNavDrawer;
    private SearchView mSearchView;
    private String mTitle;
    /**
     * Static, so the time of the last back press outlives this activity instance. It starts at 0,
     * so the first press always takes the toast branch.
     */
    private static long back_pressed;
    /**
     * Stops runBadge from being queued twice. It is set true on the UI thread before execute and
     * cleared by runBadge on the executor thread, which is why it is volatile.
     */
    private volatile boolean isLoadingBadge = false;
    /**
     * Runs on the low-priority executor. showBadgeComments only queues another loader, while the
     * favorites and follow counts read the store on this thread and post their results to the UI.
     * The flag is cleared once these three calls return, not when the comments count arrives.
     */
    private Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    /**
     * Reached only from initMain's background task, when the network is up and ads are not
     * removed. The email is lowercased and trimmed, so stored values that differ only in case or
     * surrounding spaces give the same lookup.
     */
    private void checkAccount() {
        SharedPreferences sharedPref = this.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
        // A blank email skips the VIP check.
        String email = sharedPref.getString("Email", "").toLowerCase().trim();
        if(!AppHelper.isBlank(email)) {
            AppHelper.getInstance().checkVipStatusAsync(email, null);
        }
    }

    /**
     * Recounts the files of every manga in DOWNLOAD and starts the download task again for each
     * one still downloading.
     */
    private void checkDownloadManga() {
        try {
            // The saved list of manga keys is reversed, so keys are processed from its last entry
            // to its first, which is also the order in which startTask is called.
            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            Collections.reverse(downloadList);

            for(String key : downloadList) {
              // This inner catch keeps one failing manga from stopping the scan of the rest.
              try {
                // Keys with no saved JSON, or whose JSON loads as null, are skipped and left
                // unchanged.
                if(!MangaJsonStore.hasManga(key)) continue;
                MangaInfo mangaInfo = MangaJsonStore.loadManga(key);
                if(mangaInfo == null) continue;
                for(MangaInfo.ChapterInfo chapterInfo : mangaInfo.chapterList) {
                    // A complete chapter stays complete only if every image is still on disk.
                    if(chapterInfo.downloadStatus == 2) {
                        chapterInfo.downloadStatus = 1;
                    }
                    int downCount = 0;
                    for(MangaInfo.ImageInfo imageInfo : chapterInfo.imageList) {
                        if(AppHelper.findLocalFile(imageInfo.name, AppHelper.storageRootPath) != null) downCount++;
                    }

                    // downloadNumber is recounted from disk on every run. Example: 12 images with
                    // 9 files found gives 9, and a chapter that was at status 2 stays at the 1 it
                    // was lowered to above.
                    chapterInfo.downloadNumber = downCount;
                    // The downCount > 0 test keeps a chapter with an empty image list from being
                    // marked complete just because 0 equals 0.
                    if(downCount > 0 && downCount == chapterInfo.imageList.size()) {
                        chapterInfo.downloadStatus = 2;
                    }

                    // A chapter folder on disk with status 0 is taken as a download to finish.
                    if(chapterInfo.downloadStatus == 0 && AppHelper.fileExistsInStorage(key +"/"+ chapterInfo.name, AppHelper.storageRootPath)) {
                        chapterInfo.downloadStatus = 1;
                        // This loop only ever raises isDownloading. A flag saved as true stays
                        // true here even when every chapter is now complete.
                        mangaInfo.isDownloading = true;
                    }
                }

                // The storage size is recomputed from the manga's folder under the root path, so
                // the saved value reflects the files found now.
                mangaInfo.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath +"/"+ key);
                // Saved whether or not anything changed, so every manga that loads is rewritten.
                MangaJsonStore.saveManga(mangaInfo);

                if(mangaInfo.isDownloading) {
                    // A task already pending for this key is left alone, so the same key is not
                    // queued a second time from here.
                    if(!AppHelper.getInstance().isTaskPending(key)) {
                        AppHelper.getInstance().startTask(key, new EnglishDownloadTask(key));
                    }
                }
              } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkMangaUpdate() {
        try {
            Intent mangaService = new Intent(this, MangaUpdateService.class);
            // The FAVORITES and FOLLOW key lists read at this moment are what the service receives
            // as extras.
            mangaService.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES"));
            mangaService.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            startService(mangaService);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The app's server may hold a message for this package: its text, a package id or address,
     * and an optional version from which on it is no longer shown.
     */
    private void checkMessage() {
        // Both stay empty unless the reply has at least two lines. An empty msg means no dialog,
        // including when the fetch throws.
        String msg = "";
        String packageName = "";
        try {
            String content = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + getPackageName() +".msg");
            String[] messages = content.split("\n");

            if(messages.length > 1) {
                msg = messages[0];
                packageName = messages[1];
            }

            if(messages.length > 2) {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // For a three-line reply, the installed versionName is compared with the third
                // line. If it parses as equal or higher, the method returns and nothing is shown.
                // If the lookup or parsing throws, the catch is reached with msg already set, so
                // the dialog is still shown.
                if(AppHelper.parseVersionNumber(pInfo.versionName) >= AppHelper.parseVersionNumber(messages[2])) return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (!msg.isEmpty()) {
            String finalMessage = msg;
            String finalPackageName = packageName;
            // This method runs on the executor thread, so the dialog is built on the UI thread.
            // isFinishing keeps it from being shown on an activity that is closing.
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                AlertDialog alertDialog = new AlertDialog.Builder(Main.this).create();
                alertDialog.setMessage(finalMessage);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialog1, which) -> {
                    // Anything not starting with http is taken as a package id and opened in the
                    // store app. When no activity handles the market scheme, the store's web page
                    // is opened instead.
                    if (!finalPackageName.startsWith("http")) {
                        try {
                            safedkStartActivity(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + finalPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            safedkStartActivity(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + finalPackageName)));
                        }
                    } else {
                        safedkStartActivity(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse(finalPackageName)));
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), (dialog12, which) -> dialog12.dismiss());
                alertDialog.show();
            });
        }
    }

    /**
     * Each listener returns false, so the click is not consumed and normal menu dispatch still
     * runs for these items.
     */
    private void editSetting(Menu menu) {
        // Edit shows remove and done; either of those shows edit again.
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(menuItem -> {
            menu.findItem(R.id.action_remove).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        MenuItem.OnMenuItemClickListener listener = menuItem -> {
            menu.findItem(R.id.action_remove).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_remove).setOnMenuItemClickListener(listener);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(listener);
    }

    /**
     * The sort orders of the home list: ninemanga lists in mangadexMode, else the site's sort
     * keys, with the default FragmentHome uses.
     */
    private static String[] homeSorts() {
        // onOptionsItemSelected indexes this array with orderIndex - 1 (0 to 2), and
        // onCreateOptionsMenu compares against entries 1 and 2, so both arrays are read at indices
        // 0 to 2.
        return MangaEnglishSource.mangadexMode ? MangaEnglishSource.MANGADEX_SORTS : MangaEnglishSource.SORT_KEYS;
    }

    private static String defaultHomeSort() {
        // In mangadexMode the default is entry 0, which onCreateOptionsMenu shows as
        // action_order4, since it matches neither entry 1 nor 2. Otherwise the default is entry 1,
        // shown as sort_default.
        return MangaEnglishSource.mangadexMode ? MangaEnglishSource.MANGADEX_SORTS[0] : MangaEnglishSource.SORT_KEYS[1];
    }

    private void checkOtherSort(Menu menu) {
        // With no saved value, the default 3 falls into the default branch, which also catches any
        // value other than 1 or 2.
        int orderIndex = getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
        switch(orderIndex) {
            case 1 -> menu.findItem(R.id.sort_name).setChecked(true);
            case 2 -> menu.findItem(R.id.sort_date).setChecked(true);
            default -> menu.findItem(R.id.sort_default).setChecked(true);
        }
    }

    private void initMain() {
        // Called only from onCreate, so everything here runs again whenever the activity is
        // recreated.
        AppHelper.showRatingDialog(this);
        AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);

        if(AppHelper.getInstance().isNotificationEnabled(this)) {
            NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notifications already shown are cleared before notifications are scheduled again
            // below.
            notifManager.cancelAll();

            // API 26 and later schedule the job; older ones use the repeating alarm.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                MangaEnglishSource.getInstance().startNotifications(this);
            } else {
                NotificationEventReceiver.setupAlarm(this);
            }
        }

        AppHelper.getInstance().checkForUpdate(this);

        // Copies any WebView cookie saved for each source host into AppHelper.cookieStore. A host
        // with no cookie keeps whatever the store already holds for it.
        for(String host : MangaEnglishSource.sourceNames) {
            String cookies = CookieManager.getInstance().getCookie(host);
            if(cookies != null) {
                AppHelper.cookieStore.put(host, cookies);
            }
        }

        // The storage paths are set before the background work is queued, because
        // checkDownloadManga reads storageRootPath.
        AppHelper.setupStoragePaths(this, "MangaOnline_DL", "MangaOnline_CV2");

        // The check and set happen only on the UI thread, here and in onCreateOptionsMenu, so
        // these two places do not queue a second badge run while one is pending.
        if(!isLoadingBadge) {
            isLoadingBadge = true;
            AppHelper.lowPriorityExecutor.execute(runBadge);
        }

        // All network-dependent work shares one runnable, so none of it runs when the device is
        // offline at this moment. checkMessage posts its dialog back through runOnUiThread.
        AppHelper.lowPriorityExecutor.execute(() -> {
            if(AppHelper.isNetworkAvailable(this)) {
                if(!AdManager.adsRemoved) {
                    checkAccount();
                }

                checkDownloadManga();
                checkMessage();

                // With notifications on, the scheduled check above runs instead.
                if(!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext())) {
                    checkMangaUpdate();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView, so the inflated views use the chosen theme.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // Only the first activity in the process sets the source code. It is read from RootInfo,
        // lowercased, and also used for the locale. A missing value becomes an empty string, not
        // null, so this block runs once per process.
        if(AppHelper.currentSourceCode == null) {
            SharedPreferences sharedPref = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String mangaSource = sharedPref.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mangaSource);
            AppHelper.currentSourceCode = mangaSource;
        }

        // The prefs names are set before the layout, whose drawer reads the default screen.
        AppHelper.prefsName = "MangaOnlineInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaOnline_preferences";

        setContentView(R.layout.activity_main);

        // A running NotificationIntentService is stopped whenever the main screen is created.
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class)) {
            stopService(new Intent(this, NotificationIntentService.class));
        }

        mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // If nothing has set mTitle yet, Home is assumed.
        if(AppHelper.isBlank(mTitle)) {
            mTitle = AppHelper.getStringRes(R.string.drawer_home);
        }
        mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        initMain();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer open only the badges are refreshed.
        if (mFragmentNavDrawer != null && mFragmentNavDrawer.isDrawerOpen()) {
            if(!isLoadingBadge) {
                isLoadingBadge = true;
                AppHelper.lowPriorityExecutor.execute(runBadge);
            }
            // Nothing is inflated in this branch, so the menu stays empty while the drawer is
            // open.
            return super.onCreateOptionsMenu(menu);
        }

        if(AppHelper.isBlank(mTitle)) {
            mTitle = AppHelper.getStringRes(R.string.drawer_home);
        }

        // The menu follows the section title; a list title from the drawer gets the search box
        // without sorting.
        if(AppHelper.getStringRes(R.string.drawer_recent).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_restore_config, menu);
        } else if(AppHelper.getStringRes(R.string.drawer_favorites).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_favorites, menu);
            editSetting(menu);
            checkOtherSort(menu);
        } else if(AppHelper.getStringRes(R.string.drawer_follow).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_follow, menu);
            editSetting(menu);
            checkOtherSort(menu);
        } else if(AppHelper.getStringRes(R.string.drawer_download).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_download, menu);
            editSetting(menu);
            checkOtherSort(menu);
        } else if(AppHelper.getStringRes(R.string.drawer_setting).contentEquals(mTitle)
                || AppHelper.getStringRes(R.string.drawer_comment).contentEquals(mTitle)) {
            // These pages have no options menu
        } else {
            boolean home = AppHelper.getStringRes(R.string.drawer_home).contentEquals(mTitle);
            getMenuInflater().inflate(R.menu.menu_home_en, menu);
            menu.findItem(R.id.action_sort).setVisible(home);
            // mSearchView is assigned only in this branch. The other section menus leave the
            // earlier reference in place.
            mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            setupSearchView();

            if(home) {
                String[] sorts = homeSorts();
                // Example: outside mangadexMode with no MANGA_SORT saved, the default is
                // SORT_KEYS[1], which equals sorts[1] and checks sort_default.
                String sort = getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", defaultHomeSort());
                if(sort.equals(sorts[1])) {
                    menu.findItem(R.id.sort_default).setChecked(true);
                } else if(sort.equals(sorts[2])) {
                    menu.findItem(R.id.action_order6).setChecked(true);
                } else {
                    menu.findItem(R.id.action_order4).setChecked(true);
                }
            }
        }

        // After each rebuild outside the drawer-open case, the action bar title is set again from
        // mTitle.
        restoreActionBar();
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        ActionBar actionBar = getSupportActionBar();
        // The remote's keys move through the drawer, on key-up only.
        if(actionBar != null && mFragmentNavDrawer != null && event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            // MENU toggles the drawer in either state, after clearing any focused view.
            if (keyCode == KeyEvent.KEYCODE_MENU)
            {
                if(getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }

                mFragmentNavDrawer.touchDrawer();
                return true;
            }

            // While the drawer is open, up and down move its selection, center opens the selected
            // row and right calls touchDrawer as MENU does. Other keys fall through to normal
            // dispatch.
            if (mFragmentNavDrawer.isDrawerOpen()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    mFragmentNavDrawer.scrollAndSelectDown();
                    return true;
                }else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    mFragmentNavDrawer.scrollAndSelectUp();
                    return true;
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    mFragmentNavDrawer.openSelected();
                    return true;
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mFragmentNavDrawer.touchDrawer();
                    return true;
                }
            } else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if(getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }

                mFragmentNavDrawer.touchDrawer();
                return true;
            }
        }

        // Key-down events and keys not handled above go through the normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // Opening the search clears any earlier query without submitting it.
            mSearchView.setQuery("", false);
        }

        // orderIndex stays 0 for items that are not sort choices, so nothing is saved or reloaded
        // for them.
        int orderIndex = 0;
        SharedPreferences sharedPref = getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);

        // The title, not the visible fragment, decides which preference a sort item writes.
        if(mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
            // Favorites, Follow and Download share OTHER_SORT: 1 by name, 2 by date, 3 as added.
            if(id == R.id.sort_name) {
                orderIndex = 1;
            } else if(id == R.id.sort_date) {
                orderIndex = 2;
            } else if(id == R.id.sort_default) {
                orderIndex = 3;
            }

            if(orderIndex > 0) {
                item.setChecked(true);
                sharedPref.edit().putInt("OTHER_SORT", orderIndex).apply();

                if(mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))) {
                    // The section fragment is replaced with a new instance, created after
                    // OTHER_SORT has been saved.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentFavorites.newInstance())
                            .commit();
                } else if(mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentFollow.newInstance())
                            .commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentDownload.newInstance())
                            .commit();
                }
            }
        } else {
            // Home maps action_order4, sort_default and action_order6 to 1, 2 and 3, and saves the
            // sort string at orderIndex - 1. Example: sort_default gives 2 and saves
            // homeSorts()[1].
            if(id == R.id.action_order4) {
                orderIndex = 1;
            } else if(id == R.id.sort_default) {
                orderIndex = 2;
            } else if(id == R.id.action_order6) {
                orderIndex = 3;
            }

            if(orderIndex > 0) {
                item.setChecked(true);
                sharedPref.edit().putString("MANGA_SORT", homeSorts()[orderIndex - 1]).apply();

                // lastTitle, where a search query is kept, is cleared before the home list is
                // recreated.
                AppHelper.lastTitle = "";
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FragmentHome.newInstance())
                        .commit();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves typing to the SearchView's own handling. Nothing is searched
        // until submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is kept in lastTitle, where the search fragment reads it.
        if(!query.isEmpty()) {
            // An empty submit is ignored. Returning false lets the SearchView run its own submit
            // handling too.
            AppHelper.lastTitle = query;
            getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentSearch.newInstance()).commit();
            mSearchView.clearFocus();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // A second press within three seconds exits.
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finishAndRemoveTask();
        }else{
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // The time is stored on every press, so the window restarts from each one. Two presses 2 s
        // apart exit, while a press 4 s later only shows the toast again.
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        FragmentSetting.newInstance().onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ad resources tied to this activity are released after the base onDestroy.
        AdManager.destroy(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdManager.resume(this);

        try {
            // The orientation setting is applied again on every resume. A failure is only logged,
            // and the current orientation stays.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions 0 to 6 are the sections. The later rows are the site's lists: completed and
     * ongoing, the genres and the letters. In mangadexMode each becomes a ninemanga address,
     * otherwise a path under MangaEnglishSource.BASE_URL.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both are cleared on every selection. Only the list branch below sets lastMangaId again.
        AppHelper.lastMangaId = "";
        AppHelper.lastPageUrl = "";
        // A pending position replaces the selected one once
        if(AppHelper.storageRetryCount > 0) {
            // Example: a storageRetryCount of 3 turns any selection into the Download section, and
            // the count is then reset to 0.
            position = AppHelper.storageRetryCount;
            AppHelper.storageRetryCount = 0;
        }

        if(position == 0) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        } else if(position == 1) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
        } else if(position == 2) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
        } else if(position == 3) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
        } else if(position == 4) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentRecent.newInstance()).commit();
        } else if(position == 5) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentSetting.newInstance()).commit();
        } else if(position == 6) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentComment.newInstance()).commit();
        } else {
            // Section rows leave mTitle as it is here, since onSectionAttached sets those titles.
            mTitle = title;

            if(!MangaEnglishSource.mangadexMode) {
                // Example: the title 'Slice of Life' becomes 'slice-of-life/'.
                AppHelper.lastMangaId = title.toLowerCase().replaceAll(" ", "-") + "/";
            } else if(position > AppHelper.MAX_PREVIEW_ITEMS && position < 3 + AppHelper.MAX_PREVIEW_ITEMS) {
                // Rows 8 and 9, after the status header, are the completed and ongoing lists.
                AppHelper.lastMangaId = MangaEnglishSource.statusUrls[position - (1 + AppHelper.MAX_PREVIEW_ITEMS)];
            } else if(title.length() > 1) {
                // Titles longer than one character keep their case, and spaces become '+': 'Slice
                // of Life' is appended as 'Slice+of+Life'.
                AppHelper.lastMangaId = MangaEnglishSource.categoryUrl + title.replaceAll(" ", "+");
            } else {
                // A one-character title is appended to searchBeginUrl as it is. An empty title
                // also lands here.
                AppHelper.lastMangaId = MangaEnglishSource.searchBeginUrl + title;
            }

            fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        }
    }

    /**
     * Section numbers run from 1 to 7, one above the drawer positions.
     */
    public void onSectionAttached(int number) {
        // Numbers outside 1 to 7 leave mTitle unchanged.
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
        // Switches the bar to standard navigation with the title shown, so mTitle is visible after
        // each menu rebuild.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    public void showBadgeComments() {
        // The loader runs on the executor and its callback posts to the UI. A result that is not
        // an integer makes parseInt throw, which is only logged, and the badge stays as it was.
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaOnline", result -> runOnUiThread(() -> {
            try {
                if(mFragmentNavDrawer != null) {
                    mFragmentNavDrawer.setCommentsBadge(Integer.parseInt(result));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        })));
    }

    /**
     * Counts the favorites that the update check marked new; runs off the UI thread.
     */
    public void showBadgeFavorites() {
        try {
            int badge = 0;
            // Example: five favorites, two of them flagged, give a badge of 2.
            for(String key : AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES")) {
                if(MangaJsonStore.isMangaFlagged(key)) {
                    badge++;
                }
            }
            // Copied to an effectively final local so the UI lambda can capture it.
            int finalNumber = badge;
            runOnUiThread(() -> {
                if(mFragmentNavDrawer != null) {
                    mFragmentNavDrawer.setFavoritesBadge(finalNumber);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void showBadgeFollow() {
        try {
            int badge = 0;
            // The same count as for favorites, taken over the FOLLOW list.
            for(String key : AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW")) {
                if(MangaJsonStore.isMangaFlagged(key)) {
                    badge++;
                }
            }
            int finalNumber = badge;
            runOnUiThread(() -> {
                if(mFragmentNavDrawer != null) {
                    mFragmentNavDrawer.setFollowBadge(finalNumber);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void setupSearchView() {
        // Iconified by default, so the view shows as an icon until the search item is expanded.
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);

        // Closing the search clears the query and goes back to the home list.
        mSearchView.setOnCloseListener(() -> {
            mSearchView.onActionViewCollapsed();
            AppHelper.lastTitle = "";
            getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
            // Returning true marks the close as handled, so onActionViewCollapsed above does the
            // collapsing instead of the default close.
            return true;
        });

        mSearchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
            // The keyboard is hidden whenever the query field loses focus, which includes the
            // clearFocus after a submit.
            if (!hasFocus) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }

    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored after the log line. Otherwise the activity is started from the
        // given activity.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
