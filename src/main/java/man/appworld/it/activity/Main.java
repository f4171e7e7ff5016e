/*
 * Main screen of the app: it hosts a navigation drawer and one content container, and swaps
 * fragments into that container as drawer rows, menu items and search queries are chosen. onCreate
 * applies the theme and locale, inflates the layout, wires the drawer and then calls initMain,
 * which schedules update checks and queues background work on AppHelper's executors. Results from
 * that work come back through runOnUiThread. mTitle is the shared state here: drawer selection and
 * onSectionAttached write it, and onCreateOptionsMenu and onOptionsItemSelected read it to pick
 * the menu and where a sort choice goes. Parameters for the next fragment travel in static
 * AppHelper fields such as lastTitle, lastMangaId and lastChapterId.
 */
package man.appworld.it.activity;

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
import app.core.ItalianoDownloadTask;
import app.core.MangaJsonStore;
import app.core.MangaItalianoSource;
import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.it.service.MangaUpdateService;
import man.appworld.it.service.NotificationEventReceiver;
import man.appworld.it.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

/**
 * Receives drawer callbacks through FragmentNavDrawer.NavigationDrawerCallbacks and search input
 * through SearchView.OnQueryTextListener; both feed fragment replacement in R.id.container.
 */
public class Main extends AppCompatActivity implements FragmentNavDrawer.NavigationDrawerCallbacks, SearchView.OnQueryTextListener {

    /**
     * Guards runBadge against being queued twice. The main thread sets it to true before queueing,
     * and runBadge clears it on the executor thread when it ends, so it is volatile to make that
     * write visible to the main thread.
     */
    private volatile boolean isLoadingBadge = false;
    private FragmentNavDrawer mFragmentNavDrawer;
    /**
     * Reassigned each time onCreateOptionsMenu inflates a menu that has action_search3, and null
     * until the first such menu exists.
     */
    private SearchView mSearchView;
    /**
     * Title of the current section. It is compared by content with the title_section strings to
     * choose the options menu and the target of sort choices, and it is shown in the action bar by
     * restoreActionBar.
     */
    private String mTitle;
    /**
     * Time in milliseconds of the last back press. Being static, it is shared by every instance in
     * the process and starts at 0.
     */
    private static long back_pressed;

    /**
     * Returns without doing anything for a null intent and otherwise starts the activity directly.
     * An ActivityNotFoundException thrown by startActivity still reaches the caller, which the
     * store fallback in checkMessage relies on.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null){
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Runs on a background executor from initMain, and only while ads are not removed. The stored
     * email is lowercased and trimmed before the blank check, so a value made only of spaces skips
     * the VIP check. No callback is passed.
     */
    private void checkAccount() {
        SharedPreferences prefs = getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
        String username = prefs.getString("Email", "").toLowerCase().trim();
        if (!AppHelper.isBlank(username)) {
            AppHelper.getInstance().checkVipStatusAsync(username, null);
        }
    }

    /**
     * Brings each downloaded manga's chapter statuses in line with the files on disk, then
     * restarts downloads that were left unfinished. The DOWNLOAD list is walked in reverse order.
     * Each manga has its own try, so one bad record is logged and the loop goes on to the next
     * folder.
     */
    private void checkDownloadManga() {
        try {
            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            // Collections.reverse works in place on the list that getStringList returned.
            Collections.reverse(downloadList);
            for (String folderName : downloadList) {
              try {
                // Folders with no stored record, or whose record fails to load, are skipped
                // without changes.
                if (!MangaJsonStore.hasManga(folderName))
                    continue;
                MangaInfo manga = MangaJsonStore.loadManga(folderName);
                if (manga == null)
                    continue;
                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    // A chapter already at 2 is moved back to 1, so it reaches 2 again only if
                    // every image is still found on disk below.
                    if (chapter.downloadStatus == 2)
                        chapter.downloadStatus = 1;
                    // Counts the chapter's images that exist under storageRootPath; the count
                    // becomes downloadNumber.
                    int downloaded = 0;
                    for (MangaInfo.ImageInfo image : chapter.imageList) {
                        if (AppHelper.findLocalFile(image.name, AppHelper.storageRootPath) != null)
                            downloaded++;
                    }
                    chapter.downloadNumber = downloaded;
                    // The downloaded > 0 check keeps a chapter with an empty image list from
                    // counting as complete, since 0 would equal its size of 0. Example: 12 of 12
                    // images found gives status 2; 7 of 12 leaves the chapter at 1 if it was 2
                    // before.
                    if (downloaded > 0 && downloaded == chapter.imageList.size())
                        chapter.downloadStatus = 2;
                    // A chapter still at 0 whose folder exists under the manga folder moves to 1
                    // and flags the whole manga as downloading, which makes the resume check below
                    // start a task.
                    if (chapter.downloadStatus == 0 && AppHelper.fileExistsInStorage(folderName + "/" + chapter.name, AppHelper.storageRootPath)) {
                        chapter.downloadStatus = 1;
                        manga.isDownloading = true;
                    }
                }
                // Storage size is recomputed from the manga folder on every pass, before the
                // record is saved.
                manga.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + folderName);
                // The record is saved before any task for the same folder is started, so a task
                // that loads the record by folder name sees the updated statuses.
                MangaJsonStore.saveManga(manga);
                // Resume unfinished downloads that have no running task
                if (manga.isDownloading && !AppHelper.getInstance().isTaskPending(folderName))
                    AppHelper.getInstance().startTask(folderName, new ItalianoDownloadTask(folderName));
              } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the FAVORITES and FOLLOW lists to MangaUpdateService as string-list extras. initMain
     * calls this only when notifications are disabled. Any failure is logged and no service is
     * started.
     */
    private void checkMangaUpdate() {
        try {
            Intent service = new Intent(this, MangaUpdateService.class);
            service.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES"));
            service.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            startService(service);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkMessage() {
        String message = "";
        String replacement = "";
        try {
            String[] messageLines = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + getPackageName() + ".msg").split("\n");
            // Fewer than two lines, or a failed fetch, leave message empty, so no dialog is shown.
            if (messageLines.length > 1) {
                message = messageLines[0];
                replacement = messageLines[1];
            }
            // Skip the message when the installed version is already up to date
            if (messageLines.length > 2) {
                long current = AppHelper.parseVersionNumber(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                long latest = AppHelper.parseVersionNumber(messageLines[2]);
                if (current >= latest)
                    return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (!message.isEmpty()) {
            final String targetMessage = message;
            final String targetReplacement = replacement;
            runOnUiThread(() -> {
                // The fetch can finish after the activity has started closing; showing a dialog
                // then is skipped.
                if (isFinishing())
                    return;
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setMessage(targetMessage);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.btn_rename), (unused, which) -> {
                    // A target that does not start with "http" (a prefix "https" also matches) is
                    // treated as a package id. It first tries the market: scheme and falls back to
                    // the store web page when no app handles that scheme. A target with the prefix
                    // is opened as a plain URL.
                    if (!targetReplacement.startsWith("http")) {
                        try {
                            startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + targetReplacement)));
                        } catch (ActivityNotFoundException e) {
                            startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + targetReplacement)));
                        }
                    } else
                        startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse(targetReplacement)));
                });
                // The negative button only dismisses the dialog.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), (dialogInterface, which) -> dialogInterface.dismiss());
                dialog.show();
            });
        }
    }

    /**
     * Toggles the edit state of a list menu. Edit shows remove and cancel and hides itself, and
     * either of those two restores the first state. The listeners return false, so the click is
     * not consumed and still reaches onOptionsItemSelected and any fragment handlers.
     */
    private void editSetting(final Menu menu) {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(item -> {
            menu.findItem(R.id.action_remove).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        MenuItem.OnMenuItemClickListener listener = item -> {
            menu.findItem(R.id.action_remove).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_remove).setOnMenuItemClickListener(listener);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(listener);
    }

    /**
     * Startup work that runs once per onCreate. ConfirmSSL is set to true on every start. When
     * notifications are enabled, any showing notifications are cleared before the periodic check
     * is scheduled.
     */
    private void initMain() {
        AppHelper.showRatingDialog(this);
        AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);
        if (AppHelper.getInstance().isNotificationEnabled(this)) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // API 26 and above use the scheduler from MangaItalianoSource; older versions use the alarm
            // receiver.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                MangaItalianoSource.getInstance().scheduleUpdateJob(this);
            else
                NotificationEventReceiver.setupAlarm(this);
        }
        // Copies WebView cookies for each host in hostList into AppHelper.cookieStore, keyed by
        // host URL. Hosts with no cookie are skipped and keep whatever entry they already had.
        AppHelper.getInstance().checkForUpdate(this);
        for (String url : MangaItalianoSource.hostList) {
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null)
                AppHelper.cookieStore.put(url, cookie);
        }
        // Called before any background task is queued below; checkDownloadManga builds its paths
        // from AppHelper.storageRootPath.
        AppHelper.setupStoragePaths(this, "MangaItaliano_DL", "MangaItaliano_CV2");
        // The manga list is loaded on normalExecutor, while badges and the checks below use
        // lowPriorityExecutor.
        AppHelper.normalExecutor.execute(() -> MangaItalianoSource.getInstance().loadMangaList());
        if (!isLoadingBadge) {
            isLoadingBadge = true;
            AppHelper.lowPriorityExecutor.execute(runBadge);
        }
        // All checks here need the network and are skipped as a group when none is available. The
        // account check runs only with ads present, and the update service only when notifications
        // are off. It is read through MyApplication's context, since this lambda runs off the main
        // thread.
        AppHelper.lowPriorityExecutor.execute(() -> {
            if (AppHelper.isNetworkAvailable(this)) {
                if (!AdManager.adsRemoved)
                    checkAccount();
                checkDownloadManga();
                checkMessage();
                if (!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext()))
                    checkMangaUpdate();
            }
        });
    }

    // Refreshes the drawer badge counters
    private Runnable runBadge = () -> {
        // Runs on lowPriorityExecutor. showBadgeComments only queues another task, so the comment
        // count can arrive after this runnable has ended; favorites and follow are counted right
        // here.
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        // Cleared last, so a new refresh can be queued only after the favorites and follow counts
        // are posted, even if the comment load is still in progress.
        isLoadingBadge = false;
    };

    /**
     * Wires mSearchView, which the caller must have assigned before this call. Closing the search
     * clears lastTitle, which holds the query, and goes back to FragmentHome. The close listener
     * returns true, so SearchView does not run its own close handling.
     */
    private void setupSearchView(MenuItem searchItem) {
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(() -> {
            mSearchView.onActionViewCollapsed();
            AppHelper.lastTitle = "";
            getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
            return true;
        });
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                // "input_method" is the value of Context.INPUT_METHOD_SERVICE. When the field
                // loses focus, for example through clearFocus in onQueryTextSubmit, the soft
                // keyboard is hidden.
                InputMethodManager input = (InputMethodManager)getSystemService("input_method");
                input.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }

    /**
     * Lets a keypad or remote drive the drawer. Only key releases are handled, so each press acts
     * once, and key-down events always go to super. When the drawer is open, up, down, center and
     * right are used by the drawer. When it is closed, only left is taken and it opens the drawer;
     * every other key falls through to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each key is handled once, on release.
        if (getSupportActionBar() != null && mFragmentNavDrawer != null & event.getAction() == KeyEvent.ACTION_UP) {
            int currentActionKey = event.getKeyCode();
            if (KeyEvent.KEYCODE_MENU == currentActionKey) {
                // Focus is cleared before the drawer toggles, so the previously focused view does
                // not keep receiving keys.
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                mFragmentNavDrawer.touchDrawer();
                return true;
            }
            if (mFragmentNavDrawer.isDrawerOpen()) {
                if (currentActionKey == KeyEvent.KEYCODE_DPAD_DOWN) {
                    mFragmentNavDrawer.scrollAndSelectDown();
                    return true;
                }
                if (currentActionKey == KeyEvent.KEYCODE_DPAD_UP) {
                    mFragmentNavDrawer.scrollAndSelectUp();
                    return true;
                }
                if (currentActionKey == KeyEvent.KEYCODE_DPAD_CENTER) {
                    mFragmentNavDrawer.openSelected();
                    return true;
                }
                if (currentActionKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mFragmentNavDrawer.touchDrawer();
                    return true;
                }
            } else if (currentActionKey == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                mFragmentNavDrawer.touchDrawer();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result is also passed to the FragmentSetting returned by
        // FragmentSetting.newInstance().
        FragmentSetting.newInstance().onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Exits only on a second back press within 3000 ms of the previous one. Example: a press at
     * t=10000 with back_pressed=0 shows the toast and stores 10000; a press at 11500 finds 13000 >
     * 11500 and exits. The timestamp is updated on every press, including the one that exits.
     */
    @Override
    public void onBackPressed() {
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            // finishAndRemoveTask also removes the task from the recent-apps list.
            finishAndRemoveTask();
        } else
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied after super.onCreate but before setContentView, so the layout
        // inflates with it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // A null currentSourceCode marks the first creation in this process. The locale is set
        // from the stored source language only once, and that language is then kept in
        // currentSourceCode.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences rootPrefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String language = rootPrefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), language);
            AppHelper.currentSourceCode = language;
        }
        setContentView(R.layout.activity_main_it);
        // The preference names are set before initMain and the menus, which read and write
        // preferences through AppHelper.
        AppHelper.prefsName = "MangaItalianoInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaItaliano_preferences";
        // A running NotificationIntentService is stopped through the context returned by
        // getCurrentActivity.
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class)) {
            Context serviceContext = AppHelper.getInstance().getCurrentActivity();
            serviceContext.stopService(new Intent(this, NotificationIntentService.class));
        }
        // The drawer fragment is declared in the layout, so this lookup only works after
        // setContentView. setUp must run before initMain, whose badge refresh posts results to
        // mFragmentNavDrawer.
        mFragmentNavDrawer = (FragmentNavDrawer)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = AppHelper.getStringRes(R.string.title_section1);
        mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout)findViewById(R.id.drawerLayout));
        initMain();
    }

    /**
     * While the drawer is open, no section menu is inflated: a badge refresh is queued and super's
     * result is returned, without restoreActionBar. Otherwise the menu is chosen by mTitle.
     * Section 5 gets the restore menu; sections 2, 3 and 4 get list menus with an OTHER_SORT
     * check; sections 6 and 7 get no items; section 1 gets a main menu by template. Any other
     * title, such as a genre name set from the drawer, gets a home menu by template.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mFragmentNavDrawer != null && mFragmentNavDrawer.isDrawerOpen()) {
            if (!isLoadingBadge) {
                isLoadingBadge = true;
                AppHelper.lowPriorityExecutor.execute(runBadge);
            }
            return super.onCreateOptionsMenu(menu);
        }
        // A blank title falls back to section 1, so a menu is built even before any section is
        // attached.
        if (AppHelper.isBlank(mTitle))
            mTitle = AppHelper.getStringRes(R.string.title_section1);
        SharedPreferences prefs = getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
        if (AppHelper.getStringRes(R.string.title_section5).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_restore_config, menu);
        } else if (AppHelper.getStringRes(R.string.title_section2).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_favorite, menu);
            editSetting(menu);
            // OTHER_SORT maps 1 to sort_name, 2 to sort_date, and every other value, including the
            // default 3, to sort_default. Example: a stored 5 checks sort_default.
            int sortId = prefs.getInt("OTHER_SORT", 3);
            if (sortId != 1) {
                if (sortId != 2) {
                    if (sortId != 3)
                        menu.findItem(R.id.sort_default).setChecked(true);
                    else
                        menu.findItem(R.id.sort_default).setChecked(true);
                } else
                    menu.findItem(R.id.sort_date).setChecked(true);
            } else
                menu.findItem(R.id.sort_name).setChecked(true);
        } else if (AppHelper.getStringRes(R.string.title_section3).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_follow, menu);
            editSetting(menu);
            // Same OTHER_SORT mapping as for favorites; one key serves the favorites, follow and
            // download lists.
            int sortId = prefs.getInt("OTHER_SORT", 3);
            if (sortId != 1) {
                if (sortId != 2) {
                    if (sortId != 3)
                        menu.findItem(R.id.sort_default).setChecked(true);
                    else
                        menu.findItem(R.id.sort_default).setChecked(true);
                } else
                    menu.findItem(R.id.sort_date).setChecked(true);
            } else
                menu.findItem(R.id.sort_name).setChecked(true);
        } else if (AppHelper.getStringRes(R.string.title_section4).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_download, menu);
            editSetting(menu);
            // Same OTHER_SORT mapping again, for the download list.
            int sortId = prefs.getInt("OTHER_SORT", 3);
            if (sortId != 1) {
                if (sortId != 2) {
                    if (sortId != 3)
                        menu.findItem(R.id.sort_default).setChecked(true);
                    else
                        menu.findItem(R.id.sort_default).setChecked(true);
                } else
                    menu.findItem(R.id.sort_date).setChecked(true);
            } else
                menu.findItem(R.id.sort_name).setChecked(true);
        } else if (!AppHelper.getStringRes(R.string.title_section6).contentEquals(mTitle)) {
            if (!AppHelper.getStringRes(R.string.title_section7).contentEquals(mTitle)) {
                if (AppHelper.getStringRes(R.string.title_section1).contentEquals(mTitle)) {
                    // homeTemplate selects the menu layout and which sort array applies: "9" uses
                    // indexUrls, "0" uses listSortCodes, and any other value uses sortOptions.
                    if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
                        getMenuInflater().inflate(R.menu.menu_main_2, menu);
                        MenuItem searchViewItem = menu.findItem(R.id.action_search3);
                        mSearchView = (SearchView)searchViewItem.getActionView();
                        setupSearchView(searchViewItem);
                        menu.findItem(R.id.action_setting2).setVisible(true);
                        // indexUrls[0] checks radio_sort_viewsweek, [1] checks sort_default and
                        // [2] checks radio_sort_likes; unknown values fall back to
                        // radio_sort_viewsweek. This matches the order stored by
                        // onOptionsItemSelected for template "9".
                        String prefSort = prefs.getString("MANGA_SORT", MangaItalianoSource.indexUrls[0]);
                        if (prefSort.equals(MangaItalianoSource.indexUrls[0]))
                            menu.findItem(R.id.radio_sort_viewsweek).setChecked(true);
                        else if (prefSort.equals(MangaItalianoSource.indexUrls[1]))
                            menu.findItem(R.id.sort_default).setChecked(true);
                        else if (prefSort.equals(MangaItalianoSource.indexUrls[2]))
                            menu.findItem(R.id.radio_sort_likes).setChecked(true);
                        else
                            menu.findItem(R.id.radio_sort_viewsweek).setChecked(true);
                    } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
                        getMenuInflater().inflate(R.menu.menu_main_multi_1, menu);
                        menu.findItem(R.id.action_setting2).setVisible(true);
                        MenuItem searchViewItem = menu.findItem(R.id.action_search3);
                        mSearchView = (SearchView)searchViewItem.getActionView();
                        setupSearchView(searchViewItem);
                        // In mode "0" the default sort is listSortCodes[3]. Any unknown stored value
                        // checks the same item as that default.
                        String prefSort = prefs.getString("MANGA_SORT", MangaItalianoSource.listSortCodes[3]);
                        if (prefSort.equals(MangaItalianoSource.listSortCodes[0]))
                            menu.findItem(R.id.radio_sort_title).setChecked(true);
                        else if (prefSort.equals(MangaItalianoSource.listSortCodes[1]))
                            menu.findItem(R.id.radio_sort_updated).setChecked(true);
                        else if (prefSort.equals(MangaItalianoSource.listSortCodes[2]))
                            menu.findItem(R.id.radio_sort_views).setChecked(true);
                        else if (prefSort.equals(MangaItalianoSource.listSortCodes[3]))
                            menu.findItem(R.id.radio_sort_likes2).setChecked(true);
                        else
                            menu.findItem(R.id.radio_sort_likes2).setChecked(true);
                    } else {
                        getMenuInflater().inflate(R.menu.menu_main_3, menu);
                        menu.findItem(R.id.action_setting2).setVisible(true);
                        MenuItem searchViewItem = menu.findItem(R.id.action_search3);
                        mSearchView = (SearchView)searchViewItem.getActionView();
                        setupSearchView(searchViewItem);
                        // In the other modes the default sort is sortOptions[0], and unknown values
                        // fall back to it.
                        String prefSort = prefs.getString("MANGA_SORT", MangaItalianoSource.sortOptions[0]);
                        // sortOptions indices 0 to 3 check updated1, likes, viewsweek and title,
                        // the same order that onOptionsItemSelected stores.
                        if (prefSort.equals(MangaItalianoSource.sortOptions[0]))
                            menu.findItem(R.id.radio_sort_updated1).setChecked(true);
                        else if (prefSort.equals(MangaItalianoSource.sortOptions[1]))
                            menu.findItem(R.id.radio_sort_likes).setChecked(true);
                        else if (prefSort.equals(MangaItalianoSource.sortOptions[2]))
                            menu.findItem(R.id.radio_sort_viewsweek).setChecked(true);
                        else if (prefSort.equals(MangaItalianoSource.sortOptions[3]))
                            menu.findItem(R.id.radio_sort_title).setChecked(true);
                        else
                            menu.findItem(R.id.radio_sort_updated1).setChecked(true);
                    }
                } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
                    getMenuInflater().inflate(R.menu.menu_home_2, menu);
                    MenuItem searchViewItem = menu.findItem(R.id.action_search3);
                    mSearchView = (SearchView)searchViewItem.getActionView();
                    setupSearchView(searchViewItem);
                } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
                    getMenuInflater().inflate(R.menu.menu_home_multi_1, menu);
                    menu.findItem(R.id.action_setting2).setVisible(true);
                    MenuItem searchViewItem = menu.findItem(R.id.action_search3);
                    mSearchView = (SearchView)searchViewItem.getActionView();
                    setupSearchView(searchViewItem);
                    // Same listSortCodes mapping as the section-1 menu for template "0", with
                    // listSortCodes[3] as the default.
                    String prefSort = prefs.getString("MANGA_SORT", MangaItalianoSource.listSortCodes[3]);
                    if (prefSort.equals(MangaItalianoSource.listSortCodes[0]))
                        menu.findItem(R.id.radio_sort_title).setChecked(true);
                    else if (prefSort.equals(MangaItalianoSource.listSortCodes[1]))
                        menu.findItem(R.id.radio_sort_updated).setChecked(true);
                    else if (prefSort.equals(MangaItalianoSource.listSortCodes[2]))
                        menu.findItem(R.id.radio_sort_views).setChecked(true);
                    else if (prefSort.equals(MangaItalianoSource.listSortCodes[3]))
                        menu.findItem(R.id.radio_sort_likes2).setChecked(true);
                    else
                        menu.findItem(R.id.radio_sort_likes2).setChecked(true);
                } else {
                    getMenuInflater().inflate(R.menu.menu_home_3, menu);
                    menu.findItem(R.id.action_setting2).setVisible(true);
                    MenuItem searchViewItem = menu.findItem(R.id.action_search3);
                    mSearchView = (SearchView)searchViewItem.getActionView();
                    setupSearchView(searchViewItem);
                    // Same sortOptions mapping as the section-1 menu for other templates.
                    String prefSort = prefs.getString("MANGA_SORT", MangaItalianoSource.sortOptions[0]);
                    if (prefSort.equals(MangaItalianoSource.sortOptions[0]))
                        menu.findItem(R.id.radio_sort_updated1).setChecked(true);
                    else if (prefSort.equals(MangaItalianoSource.sortOptions[1]))
                        menu.findItem(R.id.radio_sort_likes).setChecked(true);
                    else if (prefSort.equals(MangaItalianoSource.sortOptions[2]))
                        menu.findItem(R.id.radio_sort_viewsweek).setChecked(true);
                    else if (prefSort.equals(MangaItalianoSource.sortOptions[3]))
                        menu.findItem(R.id.radio_sort_title).setChecked(true);
                    else
                        menu.findItem(R.id.radio_sort_updated1).setChecked(true);
                }
            }
        }
        // Every path that inflates a section menu sets the action bar title from mTitle, including
        // sections 6 and 7, which add no items.
        restoreActionBar();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AdManager is released after the activity's own teardown.
        AdManager.destroy(this);
    }

    /**
     * Clears the last* fields first, so the new fragment starts with no leftover query, filter or
     * page. Positions 0 to 6 open fixed screens and leave mTitle as it is. Higher positions set
     * mTitle to the row name and open FragmentHome with a filter placed in lastMangaId or
     * lastChapterId.
     */
    @Override
    public void onNavigationDrawerItemSelected(int number, String name) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AppHelper.lastTitle = "";
        AppHelper.lastChapterId = "";
        AppHelper.lastMangaId = "";
        AppHelper.lastPageUrl = "";
        // A positive storageRetryCount replaces the requested position once and is then reset to
        // 0, so the next selection is used as given.
        if (AppHelper.storageRetryCount > 0) {
            number = AppHelper.storageRetryCount;
            AppHelper.storageRetryCount = 0;
        }
        if (number == 0)
            fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        else if (number == 1)
            fragmentManager.beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
        else if (number == 2)
            fragmentManager.beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
        else if (number == 3)
            fragmentManager.beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
        else if (number == 4)
            fragmentManager.beginTransaction().replace(R.id.container, FragmentRecent.newInstance()).commit();
        else if (number == 5)
            fragmentManager.beginTransaction().replace(R.id.container, FragmentSetting.newInstance()).commit();
        else if (number == 6)
            fragmentManager.beginTransaction().replace(R.id.container, FragmentComment.newInstance()).commit();
        else {
            mTitle = name;
            if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
                // Covers exactly two positions. Example: if MAX_PREVIEW_ITEMS were 10, position 11
                // uses statusUrls[0] and 12 uses statusUrls[1].
                if (number >= 1 +AppHelper.MAX_PREVIEW_ITEMS && number < 3 +AppHelper.MAX_PREVIEW_ITEMS) {
                    // Positions 1+MAX_PREVIEW_ITEMS and 2+MAX_PREVIEW_ITEMS map to statusUrls
                    // indices 0 and 1.
                    AppHelper.lastMangaId = MangaItalianoSource.statusUrls[number - (1 +AppHelper.MAX_PREVIEW_ITEMS)];
                    fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
                } else {
                    // A name longer than one character becomes a category URL with spaces turned
                    // into "+", so "Slice of Life" becomes categoryUrl + "Slice+of+Life". A
                    // one-character name is appended to nameSearchUrl as it is.
                    if (mTitle.length() > 1)
                        AppHelper.lastMangaId = MangaItalianoSource.categoryUrl + mTitle.replaceAll(" ", "+");
                    else
                        AppHelper.lastMangaId = MangaItalianoSource.nameSearchUrl + mTitle;
                    fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
                }
            } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
                if (number >= 1 +AppHelper.MAX_PREVIEW_ITEMS && number < 3 +AppHelper.MAX_PREVIEW_ITEMS) {
                    // The same two status positions are told apart by title: the nav_genres_4
                    // title gives "&status=2", and the other gives "&status=1".
                    AppHelper.lastChapterId = getString(R.string.nav_genres_4).contentEquals(mTitle) ? "&status=2" : "&status=1";
                    fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
                } else {
                    try {
                        // If the title is not in genreNamesAlt, indexOf returns -1, get throws, and
                        // the catch leaves the current screen in place.
                        AppHelper.lastMangaId = MangaItalianoSource.genreCategoryParams.get(MangaItalianoSource.genreNamesAlt.indexOf(mTitle));
                        fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (number >= 1 +AppHelper.MAX_PREVIEW_ITEMS && number < 1 +AppHelper.MAX_PREVIEW_ITEMS + MangaItalianoSource.statusCodes.length) {
                // Same index mapping as the genre case, but the value goes into lastChapterId. The
                // drawer lists one row per status (statusNames), so every status row is mapped.
                AppHelper.lastChapterId = MangaItalianoSource.statusCodes[number - (1 +AppHelper.MAX_PREVIEW_ITEMS)];
                fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
            } else {
                try {
                    // genreSlugs and genreNamesIt are parallel lists matched by index. A title not
                    // found gives index -1 and get throws. The screen then stays unchanged,
                    // although mTitle is already set and the last* fields are already cleared.
                    AppHelper.lastMangaId = MangaItalianoSource.genreSlugs.get(MangaItalianoSource.genreNamesIt.indexOf(mTitle));
                    fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Selecting the search item clears its text. Sort choices are stored under MANGA_SORT by
     * template, except on the favorites, follow and download sections, which store OTHER_SORT; the
     * affected fragment is then recreated so it reloads with the new sort. Items that are not sort
     * choices change nothing here. The result is always super's.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.action_search3)
            mSearchView.setQuery("", false);
        if (!mTitle.equals(AppHelper.getStringRes(R.string.title_section2)) && !mTitle.equals(AppHelper.getStringRes(R.string.title_section3)) && !mTitle.equals(AppHelper.getStringRes(R.string.title_section4))) {
            if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
                // sortIndex stays 0 for items that are not sort choices. Otherwise key sortIndex-1
                // is stored, so radio_Asc gives 2 and stores indexUrls[1].
                int sortIndex = (menuItemId == R.id.radio_sort_viewsweek) ? 1 : 0;
                if (menuItemId == R.id.sort_default)
                    sortIndex = 2;
                if (menuItemId == R.id.radio_sort_likes)
                    sortIndex = 3;
                if (sortIndex > 0) {
                    item.setChecked(true);
                    SharedPreferences.Editor editor = getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE).edit();
                    editor.putString("MANGA_SORT", MangaItalianoSource.indexUrls[sortIndex - 1]);
                    editor.apply();
                    // Only template "9" clears lastTitle before reloading FragmentHome.
                    AppHelper.lastTitle = "";
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
                }
            } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
                // For example, radio_sort_views gives 3 and stores listSortCodes[2]. This order must
                // stay in line with the checked-item mapping in onCreateOptionsMenu.
                int sortIndex = (menuItemId == R.id.radio_sort_title) ? 1 : 0;
                if (menuItemId == R.id.radio_sort_updated)
                    sortIndex = 2;
                if (menuItemId == R.id.radio_sort_views)
                    sortIndex = 3;
                if (menuItemId == R.id.radio_sort_likes2)
                    sortIndex = 4;
                if (sortIndex > 0) {
                    item.setChecked(true);
                    SharedPreferences.Editor editor = getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE).edit();
                    editor.putString("MANGA_SORT", MangaItalianoSource.listSortCodes[sortIndex - 1]);
                    editor.apply();
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
                }
            } else {
                // Example: radio_sort_viewsweek gives 3 and stores sortOptions[2], the item
                // onCreateOptionsMenu checks for that value.
                int sortIndex = (menuItemId == R.id.radio_sort_updated1) ? 1 : 0;
                if (menuItemId == R.id.radio_sort_likes)
                    sortIndex = 2;
                if (menuItemId == R.id.radio_sort_viewsweek)
                    sortIndex = 3;
                if (menuItemId == R.id.radio_sort_title)
                    sortIndex = 4;
                if (sortIndex > 0) {
                    item.setChecked(true);
                    SharedPreferences.Editor editor = getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE).edit();
                    editor.putString("MANGA_SORT", MangaItalianoSource.sortOptions[sortIndex - 1]);
                    editor.apply();
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
                }
            }
        } else {
            // Stores 1, 2 or 3, the same numbers onCreateOptionsMenu reads back. The key is
            // shared, so a choice made on one list also applies to the other two.
            int sortIndex = (menuItemId == R.id.sort_name) ? 1 : 0;
            if (menuItemId == R.id.sort_date)
                sortIndex = 2;
            if (menuItemId == R.id.sort_default)
                sortIndex = 3;
            if (sortIndex > 0) {
                item.setChecked(true);
                SharedPreferences.Editor editor = getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE).edit();
                editor.putInt("OTHER_SORT", sortIndex);
                editor.apply();
                // Only the list for the current section is reloaded.
                if (mTitle.equals(AppHelper.getStringRes(R.string.title_section2)))
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
                else if (mTitle.equals(AppHelper.getStringRes(R.string.title_section3)))
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
                else if (mTitle.equals(AppHelper.getStringRes(R.string.title_section4)))
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty query does nothing. Otherwise the query is passed to FragmentSearch through
        // AppHelper.lastTitle, and clearing focus hides the keyboard through the focus listener.
        if (!query.isEmpty()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AppHelper.lastTitle = query;
            fragmentManager.beginTransaction().replace(R.id.container, FragmentSearch.newInstance()).commit();
            mSearchView.clearFocus();
        }
        // Returns false, so SearchView still carries out its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing triggers nothing; searches start only on submit.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the stored orientation cannot be applied, the error is logged and the current
        // orientation is kept.
        AdManager.resume(this);
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps section numbers 1 to 7 to their titles. Any other number leaves mTitle unchanged.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = AppHelper.getStringRes(R.string.title_section1);
                return;
            case 2:
                mTitle = AppHelper.getStringRes(R.string.title_section2);
                return;
            case 3:
                mTitle = AppHelper.getStringRes(R.string.title_section3);
                return;
            case 4:
                mTitle = AppHelper.getStringRes(R.string.title_section4);
                return;
            case 5:
                mTitle = AppHelper.getStringRes(R.string.title_section5);
                return;
            case 6:
                mTitle = AppHelper.getStringRes(R.string.title_section6);
                return;
            case 7:
                mTitle = AppHelper.getStringRes(R.string.title_section7);
                return;
            default:
                return;
        }
    }

    public void restoreActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        // Mode 0 is ActionBar.NAVIGATION_MODE_STANDARD. This assumes the activity has a support
        // action bar.
        supportActionBar.setNavigationMode(0);
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setTitle(mTitle);
    }

    /**
     * Queues a loader on lowPriorityExecutor and posts its result to the drawer. The result
     * arrives as a string and is parsed as an int; if parsing fails, the error is logged and the
     * badge keeps its old value.
     */
    public void showBadgeComments() {
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaItaliano", comments -> runOnUiThread(() -> {
            try {
                if (mFragmentNavDrawer != null)
                    mFragmentNavDrawer.setCommentsBadge(Integer.parseInt(comments));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        })));
    }

    /**
     * Runs on the caller's thread, the executor when called from runBadge. It counts FAVORITES
     * entries that MangaJsonStore reports as flagged and posts the total to the drawer. An
     * exception while counting means no update is posted.
     */
    public void showBadgeFavorites() {
        int count = 0;
        try {
            for (String folderName : AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES")) {
                if (MangaJsonStore.isMangaFlagged(folderName))
                    count++;
            }
            final int finalCount = count;
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null)
                    mFragmentNavDrawer.setFavoritesBadge(finalCount);
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same counting as showBadgeFavorites, over the FOLLOW list, posted to the follow badge.
     */
    public void showBadgeFollow() {
        int count = 0;
        try {
            for (String folderName : AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW")) {
                if (MangaJsonStore.isMangaFlagged(folderName))
                    count++;
            }
            final int finalCount = count;
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null)
                    mFragmentNavDrawer.setFollowBadge(finalCount);
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // No work here beyond the default pause handling.
        super.onPause();
    }
}
