/*
 * Runs the main screen of the Turkish source: a navigation drawer plus one container that shows a
 * single list fragment at a time. onCreate resolves the source language, assigns AppHelper's
 * process-wide prefs names and sets up the drawer, then initMain starts background work: loading
 * the manga list, counting badges, and checking account, downloads, messages and updates. A drawer
 * pick writes AppHelper's static last* fields and then swaps the container fragment. mTitle
 * decides which options menu is inflated, and a sort choice is saved in the "MangaTurkishInfo"
 * prefs before the visible list fragment is recreated. Badge counts run on
 * AppHelper.lowPriorityExecutor, guarded by isLoadingBadge, and are posted back to the drawer on
 * the UI thread.
 */
package man.appworld.tr.activity;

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
import androidx.fragment.app.FragmentManager;

import com.safedk.android.utils.Logger;
import man.appworld.R;

import java.util.ArrayList;
import java.util.Collections;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.tr.service.MangaUpdateService;
import man.appworld.tr.service.NotificationEventReceiver;
import man.appworld.tr.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import app.core.TurkishDownloadTask;
import app.core.MangaJsonStore;
import app.core.MangaSource;

/**
 * Receives the drawer's selection callbacks and routes D-pad keys to the drawer, so the app can be
 * driven without touch.
 */
public class Main extends AppCompatActivity
        implements FragmentNavDrawer.NavigationCallbacks {

    /**
     * Set in onCreate from the layout. The UI-thread badge callbacks and key handling still check
     * it for null before use.
     */
    private FragmentNavDrawer mFragmentNavDrawer;

    /**
     * Holds either a localized section title or a category name from the drawer. Menu building and
     * menu handling compare it against the drawer string resources to decide what to show and
     * which sort key to write.
     */
    private String mTitle;

    /**
     * Set on the UI thread before runBadge is queued and cleared by runBadge on the executor, so
     * only one badge refresh is queued at a time.
     */
    private volatile boolean isLoadingBadge = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the layout is inflated with it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // A null currentSourceCode means the source was not yet loaded in this process.
        String lang = AppHelper.currentSourceCode;

        if (lang == null) {
            // A missing "MANGA-SOURCE" pref gives an empty string. The lowercased code is cached
            // in currentSourceCode, so a later onCreate in the same process skips this read and
            // the setLocale call.
            lang = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), lang);
            AppHelper.currentSourceCode = lang;
        }
        setContentView(R.layout.activity_main_tr);

        // These static assignments run on every creation, before the drawer is set up and before
        // initMain reads prefs through AppHelper.
        AppHelper.prefsName = "MangaTurkishInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaTurkish_preferences";

        // Shut down notification service if currently active.
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class))
            AppHelper.getInstance().getCurrentActivity().stopService(new Intent(this, NotificationIntentService.class));

        // First load navigation drawer fragment.
        mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // With the home title as the default, the first menu build takes the home branch in
        // onCreateOptionsMenu.
        mTitle = AppHelper.getStringRes(R.string.drawer_home);
        // The drawer is set up before initMain, because the badge runnable that initMain queues
        // posts its counts to mFragmentNavDrawer.
        mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // Runs last, once the layout, theme, locale and drawer are all in place.
        initMain();
    }

    /**
     * Positions 0 to 6 are the fixed sections, and higher positions are category rows that come
     * with categoryValue. A position above 6 with a null categoryValue replaces nothing, but it
     * still clears the last* fields.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, String[] categoryValue) {
        // The fixed branches do not touch mTitle. onSectionAttached maps 1 to 7 to the same
        // sections, in the same order as positions 0 to 6.
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Clears the previous list context. A status or genre row sets one value again below.
        AppHelper.lastMangaId = "";
        AppHelper.lastTitle = "";
        AppHelper.lastAuthor = "";
        AppHelper.lastChapterId = "";
        AppHelper.lastPageUrl = "";

        // Use a pending drawer position if one was set.
        int pendingPosition = AppHelper.storageRetryCount;
        // The pending value is used once and then reset to 0, so the next selection uses the real
        // position. A pending value of 0 cannot override anything, because only values above 0
        // count.
        if (pendingPosition > 0) {
            AppHelper.storageRetryCount = 0;
            position = pendingPosition;
        }
        // Each branch builds a new fragment instance, so reselecting the current section reloads
        // it.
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
        } else if (categoryValue != null) {
            // Element 0 is the row's display name. A name that matches none of the section titles
            // gets the home sort menu in onCreateOptionsMenu.
            mTitle = categoryValue[0];
            // The rows after the status header (position MAX_PREVIEW_ITEMS) are the statuses, the
            // directory's status filter. The rows after the type header are genres, its genre
            // filter. Each row's second element is the value FragmentHome puts into the URL.
            if (position > AppHelper.MAX_PREVIEW_ITEMS && position <= AppHelper.MAX_PREVIEW_ITEMS + MangaSource.statusNames.length)
                AppHelper.lastChapterId = categoryValue[1];
            else
                AppHelper.lastMangaId = categoryValue[1];
            // Every status or genre row reuses the home fragment; only the values set above differ.
            fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        }
    }

    /**
     * Any number outside 1 to 7 leaves mTitle as it was.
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
     * This assumes the activity has a support action bar, because the result is used without a
     * null check. It is called only when the drawer is closed, after the menu is built.
     */
    public void restoreActionBar() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(mTitle);
    }

    /**
     * OTHER_SORT is shared by the three saved lists: 1 sorts by name, 2 by date, 3 keeps the
     * stored order. A missing or unknown value checks the last item.
     */
    private void checkListSort(Menu menu) {
        // The three saved-list menus must contain action_edit, action_remove and action_cancel,
        // because editSetting uses each findItem result without a null check.
        editSetting(menu);
        // Example: with no stored value the default is 3, so sort_default is checked.
        int sortId = getSharedPreferences("MangaTurkishInfo", Activity.MODE_PRIVATE).getInt("OTHER_SORT", 3);
        if (sortId == 1) {
            menu.findItem(R.id.sort_name).setChecked(true);
        } else if (sortId == 2) {
            menu.findItem(R.id.sort_date).setChecked(true);
        } else {
            menu.findItem(R.id.sort_default).setChecked(true);
        }
    }

    /**
     * While the drawer is open, no items are inflated and a badge refresh is queued instead.
     * Otherwise the menu is chosen by mTitle, and returning true shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (mFragmentNavDrawer != null && mFragmentNavDrawer.isDrawerOpen()) {
            // The flag is cleared only at the end of runBadge, so reopening the drawer while a
            // refresh is still queued or running does not queue another one.
            if (!isLoadingBadge) {
                isLoadingBadge = true;
                AppHelper.lowPriorityExecutor.execute(runBadge);
            }

            // Returns before restoreActionBar, so the bar title is not reset while the drawer is
            // open.
            return super.onCreateOptionsMenu(menu);
        }

        // A blank title falls back to the home menu.
        if (AppHelper.isBlank(mTitle)) {
            mTitle = AppHelper.getStringRes(R.string.drawer_home);
        }
        // Recent gets only its restore menu, with no sort items. Settings and Comments match no
        // branch, so nothing is inflated for them.
        if (AppHelper.getStringRes(R.string.drawer_recent).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_restore_config, menu);
        } else if (AppHelper.getStringRes(R.string.drawer_favorites).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_favorites, menu);
            checkListSort(menu);
        } else if (AppHelper.getStringRes(R.string.drawer_follow).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_follow, menu);
            checkListSort(menu);
        } else if (AppHelper.getStringRes(R.string.drawer_download).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_download, menu);
            checkListSort(menu);
        } else if ((!AppHelper.getStringRes(R.string.drawer_setting).contentEquals(mTitle)) && (!AppHelper.getStringRes(R.string.drawer_comment).contentEquals(mTitle))) {
            // Home and every status or genre list: search, and the directory's three sort orders.
            getMenuInflater().inflate(R.menu.menu_home_sort, menu);
            // The directory's sort orders are name, popularity and last update, so the date item
            // shared with the saved lists is hidden.
            menu.findItem(R.id.sort_date).setVisible(false);
            SharedPreferences prefs = getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
            // FragmentHome reads the same key and falls back to sortNames[2].
            String sort = prefs.getString("MANGA_SORT", MangaSource.sortNames[2]);
            // Matching ignores case. Example: a stored sortNames[1] checks popularity, and any
            // unknown string checks last update.
            if (sort.equalsIgnoreCase(MangaSource.sortNames[0])) {
                menu.findItem(R.id.sort_name).setChecked(true);
            } else if (sort.equalsIgnoreCase(MangaSource.sortNames[1])) {
                menu.findItem(R.id.opt_sort_popularity).setChecked(true);
            } else {
                menu.findItem(R.id.opt_sort_update).setChecked(true);
            }
        }
        restoreActionBar();
        return true;
    }

    /**
     * Sort items are told apart by mTitle: Favorites, Follow and Downloads write the int
     * OTHER_SORT, and every other title writes the string MANGA_SORT.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Search opens as its own activity, whatever section is showing.
        if (id == R.id.menu_search) {
            Main.startActivitySafely(this, new Intent(this, Search.class));
            return super.onOptionsItemSelected(item);
        }
        // mTitle is not null here, because onCreate sets it before any menu exists.
        if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
            // s must match the OTHER_SORT values read in checkListSort. 0 means the item is not a
            // sort choice, so nothing is saved.
            int s = (id == R.id.sort_name) ? 1 : ((id == R.id.sort_date) ? 2 : ((id == R.id.sort_default) ? 3 : 0));
            // Example: tapping sort_date gives s = 2, so OTHER_SORT becomes 2. The section
            // fragment is then rebuilt. apply() updates the in-memory prefs at once, so the new
            // fragment already sees the new value.
            if (s > 0) {
                item.setChecked(true);
                SharedPreferences.Editor editor = getSharedPreferences("MangaTurkishInfo", Activity.MODE_PRIVATE).edit();
                editor.putInt("OTHER_SORT", s);
                editor.apply();
                if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentFavorites.newInstance())
                            .commit();
                } else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))) {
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
            // s - 1 indexes MangaSource.sortNames: name 0, views 1, last update 2.
            int s = (id == R.id.sort_name) ? 1 : ((id == R.id.opt_sort_popularity) ? 2 : ((id == R.id.opt_sort_update) ? 3 : 0));
            // Example: opt_sort_popularity gives s = 2, which stores sortNames[1]. An item that is
            // not a sort choice gives 0 and saves nothing.
            if (s > 0) {
                item.setChecked(true);
                SharedPreferences.Editor editor = getSharedPreferences("MangaTurkishInfo", Activity.MODE_PRIVATE).edit();
                editor.putString("MANGA_SORT", MangaSource.sortNames[s - 1]);
                editor.apply();
                AppHelper.lastTitle = "";
                // The status or genre chosen in the drawer stays set, so that list is sorted again.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FragmentHome.newInstance())
                        .commit();
            }
        }
        // Sort items also pass through to the default handling after being handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The edit item shows remove and cancel and hides itself, and either of those two restores the
     * original state. Each listener returns false, so the click still reaches
     * onOptionsItemSelected and any fragment handlers.
     */
    private void editSetting(final Menu menu) {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(menuItemEdit -> {
            menu.findItem(R.id.action_remove).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        MenuItem.OnMenuItemClickListener actionMenuItemClick = menuItemSaveCancel -> {
            menu.findItem(R.id.action_remove).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_remove).setOnMenuItemClickListener(actionMenuItemClick);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(actionMenuItemClick);
    }

    // User tap back button twice to exit.
    private static long back_pressed;

    /**
     * back_pressed is static and starts at 0, so the first press in a process always shows the
     * toast. Example: presses at t and t + 2000 ms exit, because t + 3000 is greater than t +
     * 2000.
     */
    @Override
    public void onBackPressed() {
        // A second press within 3000 ms exits.
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            // The default back handling runs first, then the whole task is removed rather than
            // only this activity.
            super.onBackPressed();
            finishAndRemoveTask();
        }
        else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // This is updated on every press, so after a slow press the next press has a fresh 3000 ms
        // window.
        back_pressed = System.currentTimeMillis();
    }

    // Enable D-Pad and remote control.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up events are handled. Key-down events and cases without an action bar or
        // drawer go to the default dispatch.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null || mFragmentNavDrawer == null || event.getAction() != KeyEvent.ACTION_UP)
            return super.dispatchKeyEvent(event);
        // Right, down, up and center act on the drawer only while it is open, and otherwise fall
        // through to normal focus handling. Any key handled here is consumed by returning true.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mFragmentNavDrawer.isDrawerOpen()) {
                    mFragmentNavDrawer.touchDrawer();
                } else {
                    return super.dispatchKeyEvent(event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mFragmentNavDrawer.isDrawerOpen()) {
                    mFragmentNavDrawer.scrollAndSelectDown();
                } else {
                    return super.dispatchKeyEvent(event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mFragmentNavDrawer.isDrawerOpen()) {
                    mFragmentNavDrawer.scrollAndSelectUp();
                } else {
                    return super.dispatchKeyEvent(event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mFragmentNavDrawer.isDrawerOpen()) {
                    mFragmentNavDrawer.openSelected();
                } else {
                    return super.dispatchKeyEvent(event);
                }
                break;
            // Left is the reverse: while the drawer is closed, it clears focus and calls
            // touchDrawer, and while open it passes the event on.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mFragmentNavDrawer.isDrawerOpen()) {
                    return super.dispatchKeyEvent(event);
                } else {
                    if (getCurrentFocus() != null)
                        getCurrentFocus().clearFocus();
                    mFragmentNavDrawer.touchDrawer();
                }
                break;
            // The menu key always clears focus and calls touchDrawer, whether the drawer is open
            // or not.
            case KeyEvent.KEYCODE_MENU:
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                mFragmentNavDrawer.touchDrawer();
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads are resumed on every return to the activity and released again in onDestroy.
        AdManager.resume(this);
        try {
            // Any failure while applying the saved orientation is caught and logged, and the
            // current orientation is kept.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a FragmentSetting in the container gets the result passed on. Any other fragment
        // there does not receive it.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof FragmentSetting)
            current.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.destroy(this);
    }

    /**
     * Runs off the UI thread and counts favorites that MangaJsonStore flags as new.
     */
    public void showBadgeFavorites() {
        // Any exception while reading the list or checking a flag is caught, and then the badge is
        // not updated.
        int count = 0;
        try {
            ArrayList<String> arrayFavorites = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            for (String mangaId : arrayFavorites) {
                if (MangaJsonStore.isMangaFlagged(mangaId))
                    count++;
            }
            final int b = count;
            // The count is made on the executor thread, but the drawer may only be touched on the
            // UI thread.
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null)
                    mFragmentNavDrawer.setFavoritesBadge(b);
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Works the same way as showBadgeFavorites, but reads the "FOLLOW" list and sets the follow
     * badge.
     */
    public void showBadgeFollow() {
        int count = 0;
        try {
            ArrayList<String> arrayFollow = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
            for (String mangaId : arrayFollow) {
                if (MangaJsonStore.isMangaFlagged(mangaId))
                    count++;
            }
            final int b = count;
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null)
                    mFragmentNavDrawer.setFollowBadge(b);
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A null intent is ignored. ActivityNotFoundException is not caught here and reaches the
     * caller, which checkMessage relies on for its store fallback.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }

    /**
     * showBadgeComments only queues its own loader, so isLoadingBadge is cleared before the
     * comment count has arrived.
     */
    private final Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    public void showBadgeComments() {
        // The loader's string result is parsed as an int. A non-numeric result throws, is caught
        // and logged, and leaves the comments badge as it was.
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaTurkish",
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
     * The order matters: storage paths and cookies are set on the UI thread before the background
     * tasks below are queued, and checkDownloadManga depends on storageRootPath.
     */
    private void initMain() {
        AppHelper.showRatingDialog(this);
        AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);

        // Clear all current showed notifications.
        if (AppHelper.getInstance().isNotificationEnabled(this)) {
            // Shown notifications are cleared, and update checks are scheduled, only when
            // notifications are enabled.
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
            // SDK levels above 25 use the scheduled job; older ones use an alarm.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                MangaSource.getInstance().scheduleUpdateJob(this);
            } else {
                NotificationEventReceiver.setupAlarm(this);
            }
        }

        AppHelper.getInstance().checkForUpdate(this);

        // Save cookies.
        for (String host : MangaSource.hostUrls) {
            String cookie = CookieManager.getInstance().getCookie(host);
            if (cookie != null)
                AppHelper.cookieStore.put(host, cookie);
        }

        AppHelper.setupStoragePaths(this, "MangaTurkish_DL", "MangaTurkish_CV");

        // The manga list loads on the normal executor, apart from the low-priority network checks.
        AppHelper.normalExecutor.execute(() -> {
            MangaSource.getInstance().loadMangaList();
        });

        // This is the same guard used in onCreateOptionsMenu, so opening the drawer early does not
        // start a second refresh.
        if (!isLoadingBadge) {
            isLoadingBadge = true;
            AppHelper.lowPriorityExecutor.execute(runBadge);
        }

        // All of these run in one low-priority task and only when the network is available. The
        // update service starts here only when notifications are off, since with them on, initMain
        // already scheduled the job or alarm above.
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
     * Recounts the files of every queued manga and resumes the download of those still marked
     * downloading.
     */
    private void checkDownloadManga() {
        try {
            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            // The list is walked from its end backwards. Each manga has its own try, so one bad
            // entry does not stop the rest.
            Collections.reverse(downloadList);
            for (String mangaId : downloadList) {
              try {
                if (!MangaJsonStore.hasManga(mangaId))
                    continue;
                MangaInfo info = MangaJsonStore.loadManga(mangaId);
                if (info != null) {
                    for (MangaInfo.ChapterInfo chapterInfo : info.chapterList) {
                        // Status 2 is kept only if every image of the chapter is found locally.
                        if (chapterInfo.downloadStatus == 2)
                            chapterInfo.downloadStatus = 1;
                        int downloadCount = 0;
                        for (MangaInfo.ImageInfo lazyInfo : chapterInfo.imageList) {
                            if (AppHelper.findLocalFile(lazyInfo.name, AppHelper.storageRootPath) != null)
                                downloadCount++;
                        }
                        chapterInfo.downloadNumber = downloadCount;
                        if (chapterInfo.downloadNumber > 0 && chapterInfo.downloadNumber == chapterInfo.imageList.size())
                            chapterInfo.downloadStatus = 2;
                        // A chapter not yet marked, but whose folder exists, is marked 1 and flags
                        // the whole manga as downloading.
                        if (chapterInfo.downloadStatus == 0 && AppHelper.fileExistsInStorage(mangaId + "/" + chapterInfo.name, AppHelper.storageRootPath)) {
                            chapterInfo.downloadStatus = 1;
                            info.isDownloading = true;
                        }
                    }

                    // The storage size is recomputed from the manga's folder and saved together
                    // with the chapter states.
                    info.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + mangaId);
                    MangaJsonStore.saveManga(info);
                    // A download task is started only if none is already pending for this id, so
                    // repeated launches do not queue duplicates.
                    if (info.isDownloading && !AppHelper.getInstance().isTaskPending(mangaId))
                        AppHelper.getInstance().startTask(mangaId, new TurkishDownloadTask(mangaId));
                }
              } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkAccount() {
        SharedPreferences prefs = getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
        String lastEmail = prefs.getString("Email", "");
        // The email is lowercased and trimmed before the blank check, so a value made only of
        // spaces is skipped.
        lastEmail = lastEmail.toLowerCase().trim();
        if (!AppHelper.isBlank(lastEmail)) AppHelper.getInstance().checkVipStatusAsync(lastEmail, null);
    }

    private void checkMangaUpdate() {
        try {
            Intent intent = new Intent(this, MangaUpdateService.class);
            intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES"));
            intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkMessage() {
        String message = "", version, link = "";
        try {
            // If the fetch or parse throws, the message stays empty and no dialog is shown.
            String content = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + getPackageName() + ".msg");
            // The first line is the message and the second the link. A third line hides the
            // message unless the installed version is lower.
            String[] strArray = content.split("\n");
            // A reply with a single line sets nothing, so no dialog appears.
            if (strArray.length > 1) {
                message = strArray[0];
                link = strArray[1];
            }
            if (strArray.length > 2) {
                version = strArray[2];
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                long v1 = AppHelper.parseVersionNumber(pInfo.versionName);
                long v2 = AppHelper.parseVersionNumber(version);
                // Example: if the installed version parses to a value greater than or equal to the
                // third line's value, the method returns without showing the dialog.
                if (v1 >= v2)
                    return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // If the version step throws after the message was read, the message is still shown.
        if (message.isEmpty()) return;
        final String s = message;
        final String key = link;
        runOnUiThread(() -> {
            // The dialog is skipped if the activity is closing by the time the UI thread runs
            // this.
            if (isFinishing()) return;
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage(s);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok),
                (dialog, which) -> {
                    // A link without "http" is taken as a package id.
                    if (!key.startsWith("http")) {
                        try {
                            // If no app handles the store scheme, the ActivityNotFoundException
                            // from startActivitySafely falls back to the store's web page for the
                            // same id.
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
