/*
 * Runs the app's main screen for one manga source. On creation it applies the theme and locale,
 * fixes the preference names, sets up the drawer and calls initMain, which schedules update
 * checks, copies site cookies, sets storage paths and queues background work. Drawer selections
 * and sort choices from the options menu both end in a fragment replacing the one in the single
 * container. mTitle decides which menu onCreateOptionsMenu inflates. Listing filters and sort
 * orders reach fragments through static AppHelper fields and the MangaIndoInfo preferences, not
 * through fragment arguments. Badge counts are worked out on a low-priority executor and posted
 * back to the UI thread.
 */
package man.appworld.id.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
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
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import man.appworld.R;

import java.util.ArrayList;
import java.util.Collections;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.id.service.MangaUpdateService;
import man.appworld.id.service.NotificationEventReceiver;
import man.appworld.id.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import app.core.MangaIndoSource;
import app.core.MangaJsonStore;
import app.core.IndoDownloadTask;

/**
 * Single activity hosting the navigation drawer and one container into which each section fragment
 * is swapped (after fr Main, its plain-site branch). mTitle names the current section and selects
 * its options menu.
 */
public class Main extends AppCompatActivity
        implements FragmentNavDrawer.NavigationDrawerCallbacks {

    /**
     * Looked up in onCreate once the layout is inflated; the badge and key handlers check it for
     * null before use.
     */
    private FragmentNavDrawer mFragmentNavDrawer;

    /**
     * Compared by content with the drawer string resources in onCreateOptionsMenu and
     * onOptionsItemSelected. Any other title, such as a status or genre name taken from item[0],
     * gets the home sort menu.
     */
    private String mTitle;

    /**
     * Set on the UI thread before runBadge is queued and cleared by runBadge, so only one badge
     * refresh is queued at a time.
     */
    private volatile boolean isLoadingBadge = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, so the inflated views use the stored theme.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // Load the saved manga source once per process.
        if (AppHelper.currentSourceCode == null) {
            // An unset MANGA-SOURCE gives an empty code. Because the stored value is then
            // non-null, this block runs only on the first creation in the process.
            String lang = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), lang);
            AppHelper.currentSourceCode = lang;
        }
        // The preference names are set before the layout: the drawer reads the default screen
        // through them while it is inflated.
        AppHelper.prefsName = "MangaIndoInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaIndo_preferences";
        setContentView(R.layout.activity_main_id);

        // Shut down the notification service if it is running.
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class))
            stopService(new Intent(this, NotificationIntentService.class));

        // setUp ties the drawer fragment to the DrawerLayout, and its selections come back through
        // the NavigationDrawerCallbacks methods of this class.
        mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // mTitle is null on a freshly created activity, so the first title is the home name.
        if (AppHelper.isBlank(mTitle))
            mTitle = AppHelper.getStringRes(R.string.drawer_home);
        mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // Runs last, after the preference names, storage-independent setup and the drawer are in
        // place.
        initMain();
    }

    /**
     * replace drops whatever fragment the container held, and no back-stack entry is added, so
     * Back never returns to an earlier section.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String[] item) {
        // Clears the previous listing filters; a status or genre row sets one of them again.
        AppHelper.lastMangaId = "";
        AppHelper.lastTitle = "";
        AppHelper.lastAuthor = "";
        AppHelper.lastChapterId = "";
        AppHelper.lastPageUrl = "";

        // Use a pending drawer position if one was set.
        int pendingPosition = AppHelper.storageRetryCount;
        // A positive storageRetryCount overrides the tapped position once and is reset to zero, so
        // later taps use their own position. For example, a stored 3 turns a tap on home into the
        // download section.
        if (pendingPosition > 0) {
            AppHelper.storageRetryCount = 0;
            position = pendingPosition;
        }
        // Positions 0 to 6 are the fixed sections. A higher position shows something only when
        // item is non-null, and then always a FragmentHome listing.
        if (position == 0) {
            showFragment(FragmentHome.newInstance());
        } else if (position == 1) {
            showFragment(FragmentFavorites.newInstance());
        } else if (position == 2) {
            showFragment(FragmentFollow.newInstance());
        } else if (position == 3) {
            showFragment(FragmentDownload.newInstance());
        } else if (position == 4) {
            showFragment(FragmentRecent.newInstance());
        } else if (position == 5) {
            showFragment(FragmentSetting.newInstance());
        } else if (position == 6) {
            showFragment(FragmentComment.newInstance());
        } else if (item != null) {
            // The two rows after the status header (MAX_PREVIEW_ITEMS) give the status filter,
            // the genre rows below the genre header the genre slug; FragmentHome puts them into
            // MangaIndoSource.searchUrlFormat.
            mTitle = item[0];
            // With MAX_PREVIEW_ITEMS equal to n, only positions n+1 and n+2 set lastChapterId.
            // Every other row above 6 sets lastMangaId, and the other field stays empty because of
            // the clearing above.
            if (position > AppHelper.MAX_PREVIEW_ITEMS && position < (AppHelper.MAX_PREVIEW_ITEMS + 3))
                AppHelper.lastChapterId = item[1];
            else
                AppHelper.lastMangaId = item[1];
            showFragment(FragmentHome.newInstance());
        }
    }

    /**
     * Numbers run one above the drawer positions: 1 is home (position 0) and 7 is comments
     * (position 6). Any other number leaves mTitle as it is, so a status or genre title set from
     * item[0] is kept.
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

    /**
     * Called at the end of onCreateOptionsMenu, so the bar title follows mTitle each time the menu
     * is rebuilt.
     */
    public void restoreActionBar() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(mTitle);
    }

    /**
     * Checks the OTHER_SORT item (1 name, 2 date, else stored order) of the favorites, follow and
     * download menus.
     */
    private void checkOtherSort(Menu menu) {
        // An unset value gives 3, which checks sort_default.
        int sortId = getSharedPreferences("MangaIndoInfo", Activity.MODE_PRIVATE).getInt("OTHER_SORT", 3);
        menu.findItem(sortId == 1 ? R.id.sort_name : (sortId == 2 ? R.id.sort_date : R.id.sort_default)).setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // While the drawer is open no section menu is inflated; the badges are refreshed instead.
        if (mFragmentNavDrawer != null && mFragmentNavDrawer.isDrawerOpen()) {
            if (!isLoadingBadge) {
                isLoadingBadge = true;
                AppHelper.lowPriorityExecutor.execute(runBadge);
            }
            // Returns with no items inflated and without calling restoreActionBar, so the bar
            // title is left unchanged while the drawer is open.
            return super.onCreateOptionsMenu(menu);
        }

        if (AppHelper.isBlank(mTitle)) {
            mTitle = AppHelper.getStringRes(R.string.drawer_home);
        }
        // Settings and comments match none of these branches, so they get no menu items but still
        // get the title.
        if (AppHelper.getStringRes(R.string.drawer_recent).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_restore_config, menu);
        } else if (AppHelper.getStringRes(R.string.drawer_favorites).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_favorites, menu);
            editSetting(menu);
            checkOtherSort(menu);
        } else if (AppHelper.getStringRes(R.string.drawer_follow).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_follow, menu);
            editSetting(menu);
            checkOtherSort(menu);
        } else if (AppHelper.getStringRes(R.string.drawer_download).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_download, menu);
            editSetting(menu);
            checkOtherSort(menu);
        } else if ((!AppHelper.getStringRes(R.string.drawer_setting).contentEquals(mTitle)) && (!AppHelper.getStringRes(R.string.drawer_comment).contentEquals(mTitle))) {
            // Home and the status or genre listings: search opens the Search activity, and the
            // sort items stand for MangaIndoSource.sortOptions ("title", "update", "latest",
            // "popular"; default "update").
            getMenuInflater().inflate(R.menu.menu_home_sort, menu);
            // Falls back to sortOptions[1] when nothing is stored.
            String sort = getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", MangaIndoSource.sortOptions[1]);
            int[] sortItems = {R.id.sort_name, R.id.opt_sort_update, R.id.sort_date, R.id.opt_sort_popularity};
            int checked = R.id.opt_sort_update;
            // sortItems lists the items in the same order as sortOptions, so index i links a
            // stored option to its item. For example, "popular" matches index 3 and checks
            // opt_sort_popularity. A value that matches nothing leaves update checked.
            for (int i = 0; i < sortItems.length; i++) {
                if (sort.equalsIgnoreCase(MangaIndoSource.sortOptions[i]))
                    checked = sortItems[i];
            }
            menu.findItem(checked).setChecked(true);
        }
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            // Only opens Search; the current section and its filters are kept.
            Main.startActivitySafely(this, new Intent(this, Search.class));
            return super.onOptionsItemSelected(item);
        }
        // Favorites, follow and download share the single OTHER_SORT value, so a choice made in
        // one applies to all three.
        if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
            // s matches the OTHER_SORT values read in onCreateOptionsMenu; 0 is not a sort item.
            int s = (id == R.id.sort_name) ? 1 : ((id == R.id.sort_date) ? 2 : ((id == R.id.sort_default) ? 3 : 0));
            if (s > 0) {
                item.setChecked(true);
                getSharedPreferences("MangaIndoInfo", Activity.MODE_PRIVATE).edit().putInt("OTHER_SORT", s).apply();
                if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))) {
                    // A new fragment instance replaces the current one, so the section is shown
                    // again after the order is stored.
                    showFragment(FragmentFavorites.newInstance());
                } else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))) {
                    showFragment(FragmentFollow.newInstance());
                } else {
                    showFragment(FragmentDownload.newInstance());
                }
            }
        } else {
            // s is a one-based index into sortOptions, in the same order as sortItems in
            // onCreateOptionsMenu. For example, opt_sort_popularity gives 4 and stores
            // sortOptions[3].
            int s = (id == R.id.sort_name) ? 1 : ((id == R.id.opt_sort_update) ? 2 : ((id == R.id.sort_date) ? 3 : ((id == R.id.opt_sort_popularity) ? 4 : 0)));
            if (s > 0) {
                item.setChecked(true);
                getSharedPreferences("MangaIndoInfo", Activity.MODE_PRIVATE).edit().putString("MANGA_SORT", MangaIndoSource.sortOptions[s - 1]).apply();
                // The listing filters (status, genre) stay; only the order changes.
                AppHelper.lastTitle = "";
                // Same replace as showFragment, which also leaves no back-stack entry.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FragmentHome.newInstance())
                        .commit();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Edit hides itself and shows remove and cancel; remove and cancel both restore the edit item.
     * The listeners return false so the click still reaches the fragment.
     */
    private void editSetting(final Menu menu) {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(menuItemEdit -> {
            menu.findItem(R.id.action_remove).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        // One listener is shared by remove and cancel because both end edit mode the same way.
        MenuItem.OnMenuItemClickListener actionMenuItemClick = menuItemSaveCancel -> {
            menu.findItem(R.id.action_remove).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_remove).setOnMenuItemClickListener(actionMenuItemClick);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(actionMenuItemClick);
    }

    // User taps back twice to exit.
    private static long back_pressed;

    @Override
    public void onBackPressed() {
        // Exits only when the previous press came less than 3000 ms ago. The time is stored after
        // either branch, so each press starts a new window. The field is static and starts at 0,
        // so the first press in a process only shows the toast.
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            // finishAndRemoveTask also takes the task off the recent-apps list.
            finishAndRemoveTask();
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        back_pressed = System.currentTimeMillis();
    }

    // Enable D-Pad and remote control.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ActionBar actionBar = getSupportActionBar();
        // Only key-up events are handled here. Key-downs, and any event before the action bar and
        // drawer exist, go to the default dispatch.
        if (actionBar == null || mFragmentNavDrawer == null || event.getAction() != KeyEvent.ACTION_UP)
            return super.dispatchKeyEvent(event);
        // Right, down, up and center act on the drawer only while it is open. Left opens it only
        // while it is closed, and menu always toggles it.
        boolean open = mFragmentNavDrawer.isDrawerOpen();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!open) return super.dispatchKeyEvent(event);
                mFragmentNavDrawer.touchDrawer();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!open) return super.dispatchKeyEvent(event);
                mFragmentNavDrawer.scrollAndSelectDown();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!open) return super.dispatchKeyEvent(event);
                mFragmentNavDrawer.scrollAndSelectUp();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (!open) return super.dispatchKeyEvent(event);
                mFragmentNavDrawer.openSelected();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (open) return super.dispatchKeyEvent(event);
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                mFragmentNavDrawer.touchDrawer();
                break;
            case KeyEvent.KEYCODE_MENU:
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                mFragmentNavDrawer.touchDrawer();
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        // Returning true consumes the key-up, so the focused view does not also act on it.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resume(this);
        try {
            // An orientation from the settings that cannot be applied is only logged, and the
            // screen keeps its current orientation.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.destroy(this);
    }

    /**
     * The counting runs on the calling thread, which is the low-priority executor when called from
     * runBadge. Only the drawer update is posted to the UI thread.
     */
    public void showBadgeFavorites() {
        try {
            final int badgeCount = countFlagged("FAVORITES");
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null)
                    mFragmentNavDrawer.setFavoritesBadge(badgeCount);
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void showBadgeFollow() {
        try {
            final int badgeCount = countFlagged("FOLLOW");
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null)
                    mFragmentNavDrawer.setFollowBadge(badgeCount);
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the names of a stored list that MangaJsonStore marks new.
     */
    private int countFlagged(String listName) {
        // An empty list gives 0, and an ID listed twice is counted twice if it is flagged.
        int count = 0;
        for (String mangaId : AppHelper.getInstance().getPrefs(this).getStringList(listName)) {
            if (MangaJsonStore.isMangaFlagged(mangaId))
                count++;
        }
        return count;
    }

    /**
     * Queues its own loader instead of loading inline, so runBadge goes on to the other badges
     * without waiting for the comment count.
     */
    public void showBadgeComments() {
        // The loaded text must be a whole number; anything else leaves the badge as it was.
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaIndo",
                s -> runOnUiThread(() -> {
                    try {
                        if (mFragmentNavDrawer != null)
                            mFragmentNavDrawer.setCommentsBadge(Integer.parseInt(s));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                })));
    }

    /**
     * isLoadingBadge is cleared once the three calls return, even though the comment count may
     * still be loading on its own task.
     */
    private final Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    /**
     * Only a null intent is skipped. Exceptions from startActivity, such as
     * ActivityNotFoundException, reach the caller, which is why checkMessage catches it around the
     * market link.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        if (intent == null) return;
        activity.startActivity(intent);
    }

    private void initMain() {
        AppHelper.showRatingDialog(this);
        // Set again on every creation of this activity.
        AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);

        // With notifications on, shown notifications are cleared and the update check is
        // scheduled: a job from SDK 26, an alarm below.
        if (AppHelper.getInstance().isNotificationEnabled(this)) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                MangaIndoSource.getInstance().scheduleUpdateJob(this);
            } else {
                NotificationEventReceiver.setupAlarm(this);
            }
        }

        AppHelper.getInstance().checkForUpdate(this);

        // Keep the WebView cookies of the sites for the plain fetches.
        for (String host : MangaIndoSource.hosts) {
            // getCookie returns null for a host with no cookies; such a host gets no new entry,
            // and any entry it already has is kept.
            String cookie = CookieManager.getInstance().getCookie(host);
            if (cookie != null)
                AppHelper.cookieStore.put(host, cookie);
        }

        // Must run before the background work below, because checkDownloadManga reads
        // storageRootPath.
        AppHelper.setupStoragePaths(this, "MangaIndo_DL", "MangaIndo_CV");

        // Uses the normal executor, separate from the low-priority one that runs the badge and
        // startup checks.
        AppHelper.normalExecutor.execute(() -> MangaIndoSource.getInstance().loadMangaList());

        if (!isLoadingBadge) {
            isLoadingBadge = true;
            AppHelper.lowPriorityExecutor.execute(runBadge);
        }

        // All four checks depend on the network check inside the task, so with no connection none
        // of them runs. The update service starts only when notifications are off, because the job
        // or alarm scheduled above covers the other case.
        AppHelper.lowPriorityExecutor.execute(() -> {
            if (AppHelper.isNetworkAvailable(this)) {
                if (!AdManager.adsRemoved) checkAccount();
                checkDownloadManga();
                checkMessage();
                if (!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext())) {
                    checkMangaUpdate();
                }
            }
        });
    }

    /**
     * Recounts the saved pages of every manga in the download list and resumes the download of
     * those still marked downloading.
     */
    private void checkDownloadManga() {
        try {
            // Walked in reverse stored order, so the last entry in the list is checked and resumed
            // first.
            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            Collections.reverse(downloadList);
            for (String mangaId : downloadList) {
              // Each manga has its own try, so one unreadable record does not stop the rest of the
              // list.
              try {
                if (!MangaJsonStore.hasManga(mangaId))
                    continue;
                MangaInfo info = MangaJsonStore.loadManga(mangaId);
                if (info == null)
                    continue;
                for (MangaInfo.ChapterInfo chapterInfo : info.chapterList) {
                    // Status 2 is kept only when every page of the chapter is found again.
                    if (chapterInfo.downloadStatus == 2)
                        chapterInfo.downloadStatus = 1;
                    int downloadCount = 0;
                    for (MangaInfo.ImageInfo imageInfo : chapterInfo.imageList) {
                        if (AppHelper.findLocalFile(imageInfo.name, AppHelper.storageRootPath) != null)
                            downloadCount++;
                    }
                    // For example, with 20 images and 20 found the chapter becomes status 2. With
                    // 12 found it keeps status 1 and a count of 12. A chapter with no images
                    // always has a count of 0, so it never reaches status 2.
                    chapterInfo.downloadNumber = downloadCount;
                    if (chapterInfo.downloadNumber > 0 && chapterInfo.downloadNumber == chapterInfo.imageList.size())
                        chapterInfo.downloadStatus = 2;
                    // A chapter with no status but a folder in storage counts as started.
                    if (chapterInfo.downloadStatus == 0 && AppHelper.fileExistsInStorage(mangaId + "/" + chapterInfo.name, AppHelper.storageRootPath)) {
                        chapterInfo.downloadStatus = 1;
                        info.isDownloading = true;
                    }
                }
                // The record is saved with the new counts, statuses and storage size before any
                // download task is started for it.
                info.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + mangaId);
                MangaJsonStore.saveManga(info);
                // isTaskPending stops a second task from being queued for a manga that already has
                // one.
                if (info.isDownloading && !AppHelper.getInstance().isTaskPending(mangaId))
                    AppHelper.getInstance().startTask(mangaId, new IndoDownloadTask(mangaId));
              } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkAccount() {
        // The stored email is lowercased and trimmed before use. A blank email skips the check,
        // and the null callback means the result is not handled here.
        String lastEmail = getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE).getString("Email", "");
        lastEmail = lastEmail.toLowerCase().trim();
        if (!AppHelper.isBlank(lastEmail)) AppHelper.getInstance().checkVipStatusAsync(lastEmail, null);
    }

    private void checkMangaUpdate() {
        try {
            // The service receives the current favorites and follow lists as extras rather than
            // reading them itself.
            Intent intent = new Intent(this, MangaUpdateService.class);
            intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES"));
            intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server's message for this app: line 1 the text, line 2 the link, an optional line
     * 3 the version below which it is shown.
     */
    private void checkMessage() {
        // Both strings stay empty when the fetch fails or the content has only one line, and in
        // that case no dialog is shown.
        String message = "", link = "";
        try {
            String content = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + getPackageName() + ".msg");
            String[] strArray = content.split("\n");
            if (strArray.length > 1) {
                message = strArray[0];
                link = strArray[1];
            }
            if (strArray.length > 2) {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (AppHelper.parseVersionNumber(pInfo.versionName) >= AppHelper.parseVersionNumber(strArray[2]))
                    return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (message.isEmpty()) return;
        final String s = message;
        final String key = link;
        runOnUiThread(() -> {
            // The fetch ran on a background executor, so the activity may already be closing when
            // this runs; in that case no dialog is built.
            if (isFinishing()) return;
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage(s);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok),
                    (dialog, which) -> {
                        // A link without "http" is taken as a package id of the store.
                        if (!key.startsWith("http")) {
                            try {
                                // Tries the store app's market scheme first. If no app handles it,
                                // the same package ID is opened on the store's web page.
                                Main.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + key)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                Main.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + key)));
                            }
                        } else {
                            Main.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse(key)));
                        }
                    });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (dialog, which) -> dialog.dismiss());
            alert.show();
        });
    }
}
