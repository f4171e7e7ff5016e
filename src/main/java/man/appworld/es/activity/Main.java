/*
 * Hosts the Spanish-source main screen, made of a navigation drawer that swaps fragments into
 * R.id.container, an options menu chosen by the current page title, and a search field. onCreate
 * applies the theme and locale, inflates the layout, sets the preference names and the drawer, and
 * then calls initMain. initMain schedules update notifications, copies WebView cookies, starts
 * loading the manga list and queues background work for badges, downloads, the account, a server
 * message and update checks. mTitle links the pieces: drawer callbacks set it, onCreateOptionsMenu
 * picks a menu from it, and onOptionsItemSelected uses it to choose which sort preference to store
 * and which fragment to reload. Static AppHelper fields such as lastTitle and lastMangaId are set
 * or cleared here before fragments are replaced.
 */
package man.appworld.es.activity;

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
import man.appworld.es.service.MangaUpdateService;
import man.appworld.es.service.NotificationEventReceiver;
import man.appworld.es.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import app.core.SpanishDownloadTask;
import app.core.MangaSpanishSource;
import app.core.MangaJsonStore;

public class Main extends AppCompatActivity
                  implements FragmentNavDrawer.NavigationDrawerCallbacks, SearchView.OnQueryTextListener {

    private FragmentNavDrawer mFragmentNavDrawer;
    private SearchView mSearchView;
    private String mTitle;
    /**
     * Static, so the last back-press time survives a recreation of this activity within the same
     * process. Only onBackPressed reads or writes it.
     */
    private static long back_pressed;
    /**
     * It is set on the UI thread before runBadge is queued and cleared at the end of runBadge, so
     * initMain and onCreateOptionsMenu never have two runBadge tasks queued or running at once. It
     * is volatile because an executor thread clears it.
     */
    private volatile boolean isLoadingBadge = false;
    /**
     * Runs on lowPriorityExecutor. showBadgeComments only queues its own loader, so the flag is
     * cleared before the comment count arrives.
     */
    private Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    /**
     * Only a stored, non-blank email, lowercased and trimmed, starts the asynchronous VIP check,
     * and no callback is passed. initMain calls this only when ads are not removed.
     */
    private void checkAccount() {
        SharedPreferences sharedPref = this.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
        String email = sharedPref.getString("Email", "").toLowerCase().trim();
        if(!AppHelper.isBlank(email)) {
            AppHelper.getInstance().checkVipStatusAsync(email, null);
        }
    }

    /**
     * Runs on a background executor. It rebuilds the download state of each stored download key,
     * in reverse of the stored order, and restarts downloads that end up marked as downloading.
     */
    private void checkDownloadManga() {
        try {
            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            Collections.reverse(downloadList);

            for(String key : downloadList) {
              try {
                // A key with no stored record, or whose record loads as null, is skipped. Each key
                // has its own try block, so one bad record does not stop the rest.
                if(!MangaJsonStore.hasManga(key)) continue;
                MangaInfo mangaInfo = MangaJsonStore.loadManga(key);
                if(mangaInfo == null) continue;
                for(MangaInfo.ChapterInfo chapterInfo : mangaInfo.chapterList) {
                    // Status 2 is first lowered to 1 and is set again below only if every image is
                    // found locally. For example, 20 images with 19 files found give
                    // downloadNumber 19 and status 1, while 20 found restore status 2. An empty
                    // image list counts 0 and never gets status 2.
                    if(chapterInfo.downloadStatus == 2) {
                        chapterInfo.downloadStatus = 1;
                    }
                    int downCount = 0;
                    for(MangaInfo.ImageInfo imageInfo : chapterInfo.imageList) {
                        String file = AppHelper.findLocalFile(imageInfo.name, AppHelper.storageRootPath);
                        if(file != null) downCount++;
                    }

                    chapterInfo.downloadNumber = downCount;
                    if(downCount > 0 && downCount == chapterInfo.imageList.size()) {
                        chapterInfo.downloadStatus = 2;
                    }

                    // A chapter still at status 0 whose folder key/chapterName already exists
                    // moves to 1 and marks the whole manga as downloading, which leads to the
                    // restart below.
                    if(chapterInfo.downloadStatus == 0 && AppHelper.fileExistsInStorage(key +"/"+ chapterInfo.name, AppHelper.storageRootPath)) {
                        chapterInfo.downloadStatus = 1;
                        mangaInfo.isDownloading = true;
                    }
                }

                // The storage size is recomputed from the key's folder, and the record is saved
                // before any download task is started.
                mangaInfo.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath +"/"+ key);
                MangaJsonStore.saveManga(mangaInfo);

                // isDownloading can be true from the stored record as well as from the scan above.
                if(mangaInfo.isDownloading) {
                    // A new task is started only when isTaskPending(key) returns false.
                    if(!AppHelper.getInstance().isTaskPending(key)) {
                        SpanishDownloadTask downloadTask = new SpanishDownloadTask(key);
                        AppHelper.getInstance().startTask(key, downloadTask);
                    }
                }
              } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * initMain uses this only when notifications are disabled. The favorite and follow lists go to
     * MangaUpdateService as extras, and the download list is not included.
     */
    private void checkMangaUpdate() {
        try {
            Intent mangaService = new Intent(this, MangaUpdateService.class);
            mangaService.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES"));
            mangaService.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            startService(mangaService);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkMessage() {
        String msg = "";
        String packageName = "";
        try {
            String content = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + getPackageName() +".msg");
            String[] messages = content.split("\n");

            // With fewer than two lines msg stays empty and no dialog appears. If msg is set and a
            // later step throws, for example the package lookup, the catch falls through and the
            // dialog is still shown.
            if(messages.length > 1) {
                msg = messages[0];
                packageName = messages[1];
            }

            if(messages.length > 2) {
                String checkVersion = messages[2];
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String currentVersion = pInfo.versionName;
                long verInt = AppHelper.parseVersionNumber(currentVersion);
                long verReq = AppHelper.parseVersionNumber(checkVersion);
                if(verInt >= verReq) return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (!msg.isEmpty()) {
            String finalMessage = msg;
            String finalPackageName = packageName;
            // This method runs on a background executor, so the dialog is built on the UI thread
            // and skipped if the activity is finishing.
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                AlertDialog alertDialog = new AlertDialog.Builder(Main.this).create();
                alertDialog.setMessage(finalMessage);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialog1, which) -> {
                    // A target that does not start with "http" is treated as a package id and
                    // opened through the market: scheme, falling back to the web store page when
                    // no app handles that scheme. Any other target is opened directly as a URL.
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
     * Toggles edit mode on list pages: Edit shows Remove and Cancel and hides itself, and either
     * of those restores the original state.
     */
    private void editSetting(Menu menu) {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(menuItem -> {
            menu.findItem(R.id.action_remove).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            // Returning false leaves the click unconsumed, so it still reaches
            // onOptionsItemSelected.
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

    private void initMain() {
        AppHelper.showRatingDialog(this);
        AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);

        //Setup notification
        if(AppHelper.getInstance().isNotificationEnabled(this)) {
            NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // All of the app's posted notifications are cleared before scheduling again, so an
            // earlier update summary disappears when this screen opens.
            notifManager.cancelAll();

            // API 26 and later use scheduleJob; API 25 and below fall back to the alarm receiver.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                MangaSpanishSource.getInstance().scheduleJob(this);
            } else {
                NotificationEventReceiver.setupAlarm(this);
            }
        }

        AppHelper.getInstance().checkForUpdate(this);

        // Cookies that the WebView holds for each source host are copied into
        // AppHelper.cookieStore. A host with no cookies leaves any existing entry untouched.
        for(String host : MangaSpanishSource.hosts) {
            String cookies = CookieManager.getInstance().getCookie(host);
            if(cookies != null) {
                AppHelper.cookieStore.put(host, cookies);
            }
        }

        MangaSpanishSource.unusedText = "";
        MangaSpanishSource.link = "";
        // Storage is set up before the tasks queued below, and checkDownloadManga reads
        // AppHelper.storageRootPath.
        AppHelper.setupStoragePaths(this, "MangaSpanish_DL", "MangaSpanish_CV2");

        AppHelper.normalExecutor.execute(() -> {
            MangaSpanishSource.getInstance().getMangaList();
        });

        if(!isLoadingBadge) {
            isLoadingBadge = true;
            AppHelper.lowPriorityExecutor.execute(runBadge);
        }

        // Without a network none of this runs. checkMangaUpdate runs only when notifications are
        // disabled, which is the case in which no job or alarm was scheduled above.
        AppHelper.lowPriorityExecutor.execute(() -> {
            if(AppHelper.isNetworkAvailable(this)) {
                if(!AdManager.adsRemoved) {
                    checkAccount();
                }

                checkDownloadManga();
                checkMessage();

                if(!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext())) {
                    checkMangaUpdate();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated layout uses it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // currentSourceCode is static, so the locale is applied once per process. A stored empty
        // source also ends up non-null and is not re-read.
        if(AppHelper.currentSourceCode == null) {
            SharedPreferences sharedPref = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String mangaSource = sharedPref.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mangaSource);
            AppHelper.currentSourceCode = mangaSource;
        }

        setContentView(R.layout.activity_main_es);

        AppHelper.prefsName = "MangaSpanishInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaSpanish_preferences";

        // A running NotificationIntentService is stopped through the activity that AppHelper
        // reports as current.
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class)) {
            Context context = AppHelper.getInstance().getCurrentActivity();
            context.stopService(new Intent(this, NotificationIntentService.class));
        }

        // The drawer fragment must be found and set up before initMain, because the badge tasks
        // queued there call into mFragmentNavDrawer.
        mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = AppHelper.getStringRes(R.string.drawer_home);
        mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        initMain();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open no page menu is inflated. Building the menu then only queues a
        // badge refresh, unless one is already pending.
        if (mFragmentNavDrawer != null && mFragmentNavDrawer.isDrawerOpen()) {
            if(!isLoadingBadge) {
                isLoadingBadge = true;
                AppHelper.lowPriorityExecutor.execute(runBadge);
            }
            return super.onCreateOptionsMenu(menu);
        }

        if(AppHelper.isBlank(mTitle)) {
            mTitle = AppHelper.getStringRes(R.string.drawer_home);
        }

        // The page is identified by comparing mTitle with the drawer string resources, so mTitle
        // must hold one of those exact strings. Any other title, such as a category name, falls to
        // the last branch, which shows search but no sort.
        if(AppHelper.getStringRes(R.string.drawer_recent).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_restore_config, menu);
        } else if(AppHelper.getStringRes(R.string.drawer_favorites).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_favorites, menu);
            editSetting(menu);
            SharedPreferences sharedPref = getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
            // OTHER_SORT is shared by Favorites, Follow and Download and defaults to 3. A value
            // outside 1 to 3 checks sort_default.
            int orderIndex = sharedPref.getInt("OTHER_SORT", 3);
            switch(orderIndex) {
                case 1 -> menu.findItem(R.id.sort_name).setChecked(true);
                case 2 -> menu.findItem(R.id.sort_date).setChecked(true);
                case 3 -> menu.findItem(R.id.sort_default).setChecked(true);
                default -> menu.findItem(R.id.sort_default).setChecked(true);
            }
        }else if(AppHelper.getStringRes(R.string.drawer_follow).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_follow, menu);
            editSetting(menu);
            SharedPreferences sharedPref = getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
            int orderIndex = sharedPref.getInt("OTHER_SORT", 3);
            switch(orderIndex) {
                case 1 -> menu.findItem(R.id.sort_name).setChecked(true);
                case 2 -> menu.findItem(R.id.sort_date).setChecked(true);
                case 3 -> menu.findItem(R.id.sort_default).setChecked(true);
                default -> menu.findItem(R.id.sort_default).setChecked(true);
            }
        }else if(AppHelper.getStringRes(R.string.drawer_download).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_download, menu);
            editSetting(menu);
            SharedPreferences sharedPref = getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
            int orderIndex = sharedPref.getInt("OTHER_SORT", 3);
            switch(orderIndex) {
                case 1 -> menu.findItem(R.id.sort_name).setChecked(true);
                case 2 -> menu.findItem(R.id.sort_date).setChecked(true);
                case 3 -> menu.findItem(R.id.sort_default).setChecked(true);
                default -> menu.findItem(R.id.sort_default).setChecked(true);
            }
        }else if(AppHelper.getStringRes(R.string.drawer_setting).contentEquals(mTitle)
                || AppHelper.getStringRes(R.string.drawer_comment).contentEquals(mTitle)) {
            // These pages have no options menu
        }else if(AppHelper.getStringRes(R.string.drawer_home).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_order2, menu);
            menu.findItem(R.id.action_sort).setVisible(true);

            final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) myActionMenuItem.getActionView();
            setupSearchView(myActionMenuItem);

            SharedPreferences sharedPref = getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
            // The home sort is stored as the list URL itself and defaults to
            // listUrls[defaultPage]. It round-trips with onOptionsItemSelected: action_order4
            // matches listUrls[0], sort_default matches listUrls[1] and action_order6 matches
            // listUrls[2]. An unmatched stored URL checks action_order4.
            String sort = sharedPref.getString("MANGA_SORT", MangaSpanishSource.listUrls[MangaSpanishSource.defaultPage]);

            if(sort.equals(MangaSpanishSource.listUrls[0])){
                menu.findItem(R.id.action_order4).setChecked(true);
            }else if(sort.equals(MangaSpanishSource.listUrls[1])) {
                menu.findItem(R.id.sort_default).setChecked(true);
            }else if(sort.equals(MangaSpanishSource.listUrls[2])) {
                menu.findItem(R.id.action_order6).setChecked(true);
            }else {
                menu.findItem(R.id.action_order4).setChecked(true);
            }
        }else {
            getMenuInflater().inflate(R.menu.menu_order2, menu);
            menu.findItem(R.id.action_sort).setVisible(false);
            final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) myActionMenuItem.getActionView();
            setupSearchView(myActionMenuItem);
        }

        // The action bar title is refreshed after each menu build. The drawer-open path returns
        // earlier and skips this.
        restoreActionBar();
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        ActionBar actionBar = getSupportActionBar();
        // Only key-up events are handled here, and key-down events go to super. The menu key
        // clears focus and calls touchDrawer whether or not the drawer is open.
        if(actionBar != null && (mFragmentNavDrawer != null) & (event.getAction() == KeyEvent.ACTION_UP)) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_MENU)
            {
                if(getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }

                mFragmentNavDrawer.touchDrawer();
                return true;
            }

            // With the drawer open, D-pad up and down move the selection, center opens it and
            // right calls touchDrawer. With it closed, D-pad left clears focus and calls
            // touchDrawer. Returning true consumes the key.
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

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // Opening search clears any previous query text without submitting it.
            mSearchView.setQuery("", false);
        }

        int orderIndex = 0;

        // On the three list pages the ids map to OTHER_SORT values 1 to 3. Elsewhere they select a
        // home sort URL. sort_default means 3 on a list page but 2 on the home page. For example,
        // sort_date on Favorites stores 2, and action_order6 on Home stores listUrls[2].
        if(mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
            if(id == R.id.sort_name) {
                orderIndex = 1;
            } else if(id == R.id.sort_date) {
                orderIndex = 2;
            } else if(id == R.id.sort_default) {
                orderIndex = 3;
            }

            // Any other item id leaves orderIndex at 0, so nothing is stored or reloaded.
            if(orderIndex > 0) {
                item.setChecked(true);

                SharedPreferences sharedPref = getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("OTHER_SORT", orderIndex);
                editor.apply();

                // Replacing the current list fragment with a new instance rebuilds it after the
                // new order is saved.
                if(mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentFavorites.newInstance())
                            .commit();
                } else if(mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentFollow.newInstance())
                            .commit();
                } else if(mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentDownload.newInstance())
                            .commit();
                }
            }
        }else {
            if(id == R.id.action_order4) {
                orderIndex = 1;
            } else if(id == R.id.sort_default) {
                orderIndex = 2;
            } else if(id == R.id.action_order6) {
                orderIndex = 3;
            }

            if(orderIndex > 0) {
                item.setChecked(true);

                SharedPreferences sharedPref = getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("MANGA_SORT", MangaSpanishSource.listUrls[orderIndex - 1]);
                editor.apply();

                // lastTitle, which onQueryTextSubmit sets to the search text, is cleared before
                // the home fragment is recreated with the new sort.
                AppHelper.lastTitle = "";
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FragmentHome.newInstance())
                        .commit();
            }
        }

        // super is called, and its result returned, for every id, including the ones handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty submissions are ignored. Returning false leaves the SearchView's default submit
        // handling in place.
        if(!query.isEmpty()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AppHelper.lastTitle = query;
            fragmentManager.beginTransaction().replace(R.id.container, FragmentSearch.newInstance()).commit();
            mSearchView.clearFocus();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Two presses within 3000 ms exit. For example, a press at t=10,000 after none gives
        // 0+3000 < 10,000, so only the toast shows. A second press at t=12,000 gives 13,000 >
        // 12,000, which finishes the activity and removes the task.
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finishAndRemoveTask();
        }else{
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, including the one that exits.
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
        AdManager.destroy(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The orientation is re-read from the stored setting on each resume. A failure is printed
        // and the current orientation is kept.
        AdManager.resume(this);

        try {
            int orientation = AppHelper.getInstance().getScreenOrientation(this);
            setRequestedOrientation(orientation);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AppHelper.lastMangaId = "";
        AppHelper.lastPageUrl = "";
        // A pending position replaces the selected one once
        if(AppHelper.storageRetryCount > 0) {
            // For example, a storageRetryCount of 5 turns any selection into position 5, the
            // settings page, and resets the count to 0, so the next selection is used as given.
            position = AppHelper.storageRetryCount;
            AppHelper.storageRetryCount = 0;
        }

        if(position == 0) {
            fragmentManager.beginTransaction()
                           .replace(R.id.container, FragmentHome.newInstance())
                           .commit();
        } else if(position == 1) {
            fragmentManager.beginTransaction()
                           .replace(R.id.container, FragmentFavorites.newInstance())
                           .commit();
        } else if(position == 2) {
            fragmentManager.beginTransaction()
                           .replace(R.id.container, FragmentFollow.newInstance())
                           .commit();
        } else if(position == 3) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, FragmentDownload.newInstance())
                    .commit();
        } else if(position == 4) {
            fragmentManager.beginTransaction()
                           .replace(R.id.container, FragmentRecent.newInstance())
                           .commit();
        } else if(position == 5) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, FragmentSetting.newInstance())
                    .commit();
        } else if(position == 6) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, FragmentComment.newInstance())
                    .commit();
        }else {
            // Positions 0 to 6 leave mTitle unchanged, while higher positions take the drawer
            // entry's title, which later makes onCreateOptionsMenu use its final branch.
            mTitle = title;

            // These positions index statusUrls, offset by 1 + MAX_PREVIEW_ITEMS. For example, if
            // MAX_PREVIEW_ITEMS is 5, position 7 passes 7 < 8 and uses statusUrls[1], while
            // position 8 goes to the category branch.
            if(position < 3 + AppHelper.MAX_PREVIEW_ITEMS) {
                AppHelper.lastMangaId = MangaSpanishSource.statusUrls[position - (1 + AppHelper.MAX_PREVIEW_ITEMS)];
                fragmentManager.beginTransaction()
                        .replace(R.id.container, FragmentHome.newInstance())
                        .commit();
            }else{
                // A title longer than one character is a category, with spaces replaced, so "Slice
                // of Life" gives categoryUrl + "Slice+of+Life". A one-character title such as "A"
                // is appended to beginSearchUrl.
                if(title.length() > 1) {
                    AppHelper.lastMangaId = MangaSpanishSource.categoryUrl + mTitle.replaceAll(" ", "+");
                } else {
                    AppHelper.lastMangaId = MangaSpanishSource.beginSearchUrl + mTitle;
                }

                fragmentManager.beginTransaction()
                        .replace(R.id.container, FragmentHome.newInstance())
                        .commit();
            }
        }
    }

    /**
     * Maps section numbers 1 to 7 to the drawer titles that onCreateOptionsMenu compares against.
     * Any other number leaves mTitle unchanged.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1: mTitle = AppHelper.getStringRes(R.string.drawer_home); break;
            case 2: mTitle = AppHelper.getStringRes(R.string.drawer_favorites);break;
            case 3: mTitle = AppHelper.getStringRes(R.string.drawer_follow);break;
            case 4: mTitle = AppHelper.getStringRes(R.string.drawer_download);break;
            case 5: mTitle = AppHelper.getStringRes(R.string.drawer_recent); break;
            case 6: mTitle = AppHelper.getStringRes(R.string.drawer_setting); break;
            case 7: mTitle = AppHelper.getStringRes(R.string.drawer_comment); break;
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Assumes the activity has a support action bar. The title shown is the current mTitle.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    public void showBadgeComments() {
        // The loader runs on lowPriorityExecutor and its result is parsed as an integer on the UI
        // thread. A non-numeric result is caught, and the badge is left as it was.
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaSpanish", result -> runOnUiThread(() -> {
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
     * Runs on a background thread through runBadge. It counts favorite keys whose stored record is
     * flagged; for example, 10 favorites with 3 flagged post 3 to the drawer on the UI thread. A
     * failure, such as a null list, is printed and posts nothing.
     */
    public void showBadgeFavorites() {
        int badge = 0;

        try {
            ArrayList<String> favoritesList = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            for(String key : favoritesList) {
                if(!MangaJsonStore.isMangaFlagged(key)) {
                    continue;
                }

                badge++;
            }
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

    /**
     * Works like showBadgeFavorites but over the FOLLOW list, and sets the follow badge.
     */
    public void showBadgeFollow() {
        int badge = 0;

        try {
            ArrayList<String> followList = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
            for(String key : followList) {
                if(!MangaJsonStore.isMangaFlagged(key)) {
                    continue;
                }

                badge++;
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

    private void setupSearchView(MenuItem searchMenuItem) {

        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);

        // Closing search collapses the view, clears lastTitle and reloads home. Returning true
        // consumes the close, so the SearchView's own close handling does not run.
        mSearchView.setOnCloseListener(() -> {
            mSearchView.onActionViewCollapsed();
            AppHelper.lastTitle = "";
            getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
            return true;
        });

        mSearchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
            // The keyboard is hidden whenever the query field loses focus.
            if (!hasFocus) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }

    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // The trace line is logged before the null check, so a null intent is still logged but
        // starts nothing.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
