/*
 * Hosts the manga screens for the Russian source: the navigation drawer picks which fragment fills
 * R.id.container, and the options menu is rebuilt for each screen by comparing mTitle with the
 * drawer string resources. onCreate applies the theme and locale, sets the preference names, wires
 * the drawer and calls initMain. initMain restores cookies, schedules update notifications and
 * pushes account, download, message and update checks onto background executors. Much state is
 * shared through static AppHelper fields such as lastTitle, lastMangaId and lastSearchQuery, which
 * are cleared or set here before a fragment is swapped in. Badge counts for the drawer are
 * computed off the UI thread and posted back with runOnUiThread, and sort choices are saved in the
 * MangaRussianInfo preferences and read back to check the matching menu item.
 */
package man.appworld.ru.activity;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import man.appworld.R;

import java.util.ArrayList;
import java.util.Collections;

import app.core.AdManager;
import app.core.MangaRussianSource;
import app.core.RussianDownloadTask;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.module.MangaInfo;
import man.appworld.ru.service.MangaUpdateService;
import man.appworld.ru.service.NotificationEventReceiver;
import man.appworld.ru.service.NotificationIntentService;

/**
 * Serves as the drawer's selection callback and as the search view's query listener, which
 * setupSearchView registers on each freshly inflated SearchView.
 */
public class Main extends AppCompatActivity implements FragmentNavDrawer.NavigationDrawerCallbacks, SearchView.OnQueryTextListener {
    private FragmentNavDrawer mFragmentNavDrawer;
    /**
     * Time in milliseconds of the last back press. It is static, so it is kept in the process
     * rather than in this instance and starts at 0, which makes the very first press only show the
     * toast.
     */
    private static long back_pressed;
    /**
     * Title of the current screen. onCreateOptionsMenu and onOptionsItemSelected compare it with
     * drawer string resources, so it also selects which menu and sort handling apply.
     */
    private String mTitle;
    private SearchView mSearchView;
    /**
     * Set before runBadge is queued and cleared at its end, so initMain and onCreateOptionsMenu do
     * not queue a second badge refresh while one is running. It is volatile because the clear
     * happens on an executor thread. The comments count is fetched by a further task that
     * showBadgeComments queues, so that count can arrive after the flag is already cleared.
     */
    private volatile boolean isLoadingBadge = false;
    /**
     * Runs the three badge refreshes one after another on the low priority executor and then
     * clears the guard flag.
     */
    private Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    /**
     * Reads the saved email in lower case with surrounding spaces trimmed. A blank value skips the
     * check, and no callback is passed, so nothing here waits for the result.
     */
    private void checkAccount() {
        String getEmail = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).getString("Email", "").toLowerCase().trim();
        if (!AppHelper.isBlank(getEmail)) AppHelper.getInstance().checkVipStatusAsync(getEmail, null);
    }

    /**
     * Brings the stored download state of each manga in the DOWNLOAD list in line with the files
     * on disk, saves it, and starts a download task where work is left. Example: a chapter with 20
     * images and all 20 files found gets downloadNumber 20 and status 2. With 15 found it gets 15
     * and keeps status 1, or 0 if it had 0 and its folder is missing.
     */
    private void checkDownloadManga() {
        try {
            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            // The list is walked from its last entry to its first, which is also the order in
            // which download tasks get started.
            Collections.reverse(downloadList);
            for (String key : downloadList) {
              // Each manga has its own try, so one broken or unreadable entry is logged and the
              // loop moves on to the next key.
              try {
                if (!MangaJsonStore.hasManga(key)) continue;
                MangaInfo manga = MangaJsonStore.loadManga(key);
                if (manga == null) continue;
                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    // Status 2 is first lowered to 1, so a chapter ends up at 2 again only if the
                    // file count below proves that every image is present.
                    if (chapter.downloadStatus == 2)
                        chapter.downloadStatus = 1;
                    int count = 0;
                    for (MangaInfo.ImageInfo img : chapter.imageList) {
                        if (AppHelper.findLocalFile(img.name, AppHelper.storageRootPath) != null) count++;
                    }
                    chapter.downloadNumber = count;
                    // The count > 0 test keeps a chapter with an empty image list at its old
                    // status, since 0 == 0 would otherwise mark it as complete.
                    if (count > 0 && count == chapter.imageList.size())
                        chapter.downloadStatus = 2;
                    // A chapter still at 0 whose folder key/chapterName exists is moved to 1 and
                    // flags the whole manga as downloading, which leads to a task being started
                    // below.
                    if (chapter.downloadStatus == 0 && AppHelper.fileExistsInStorage(key + "/" + chapter.name, AppHelper.storageRootPath)) {
                        chapter.downloadStatus = 1;
                        manga.isDownloading = true;
                    }
                }
                // The storage size is recomputed from the manga's folder under storageRootPath on
                // every run.
                manga.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + key);
                // The corrected state is saved before any task for this key is started.
                MangaJsonStore.saveManga(manga);
                // A task is started only for a downloading manga, and not when isTaskPending reports
                // true for its key.
                if (manga.isDownloading && !AppHelper.getInstance().isTaskPending(key))
                    AppHelper.getInstance().startTask(key, new RussianDownloadTask(key));
              } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable ignored) {
            // The outer catch covers reading the list itself; failures inside a single manga are
            // caught by the inner try.
            ignored.printStackTrace();
        }
    }

    /**
     * Hands the current FAVORITES and FOLLOW lists to MangaUpdateService as string array extras.
     * initMain calls it only when notifications are disabled.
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
     * Fetches a text message named after the package and shows it in a dialog. Line one is the
     * message, line two is the link, and an optional line three is a version. Example: with "3.0"
     * on line three and an installed version parsing lower, the dialog is shown; an equal or
     * higher version returns early. With fewer than two lines err stays empty and nothing is
     * shown. It runs on a background executor, so the network call is allowed here and the dialog
     * has to be posted to the UI thread.
     */
    private void checkMessage() {
        String err = "";
        String link = "";
        try {
            String message = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + getPackageName() + ".msg");
            String[] array = message.split("\n");
            if (array.length > 1) {
                err = array[0];
                link = array[1];
            }
            if(array.length > 2) {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                String serVersion = array[2];

                // the message is only shown to versions older than the one given on the third line
                if (AppHelper.parseVersionNumber(version) >= AppHelper.parseVersionNumber(serVersion)) return;
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        if (!err.isEmpty()) {
            String finalErr = err;
            String finalLink = link;
            runOnUiThread(() -> {
                // The fetch can finish after the activity started closing, and showing a dialog on
                // a finishing activity can fail, so that case is skipped.
                if (isFinishing()) return;
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(finalErr);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (d, which) -> {
                    // A link without an http prefix is treated as a package id. The market scheme
                    // is tried first, and the web store page is opened when no app handles that
                    // scheme.
                    if(!finalLink.startsWith("http")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + finalLink)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + finalLink)));
                        }
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink)));
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), (d, which) -> {
                    d.dismiss();
                });
                alertDialog.show();
            });
        }
    }

    /**
     * Switches the edit mode items. Edit shows remove and cancel and hides itself, and remove or
     * cancel restore the opposite. Each listener returns false, so the click is not consumed and
     * normal menu handling such as onOptionsItemSelected still runs.
     */
    private void editSetting(Menu menu) {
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
     * Startup work that onCreate calls after the drawer is set up. Steps that fill shared state
     * run first on this thread: cookies, session reset and storage paths. Only then are background
     * tasks queued, since checkDownloadManga reads AppHelper.storageRootPath.
     */
    private void initMain() {
        AppHelper.showRatingDialog(this);
        AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL",true);
        if (AppHelper.getInstance().isNotificationEnabled(this)) {
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) MangaRussianSource.getInstance().scheduleUpdateJob(this);
            else NotificationEventReceiver.setupAlarm(this);
        }
        AppHelper.getInstance().checkForUpdate(this);

        // Copies each WebView cookie found for the source's cookie URLs into
        // AppHelper.cookieStore; URLs with no cookie are skipped.
        for (String url : MangaRussianSource.cookieUrls) {
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                AppHelper.cookieStore.put(url, cookie);
            }
        }
        // The session cookie and token are reset on each start of this activity.
        MangaRussianSource.sessionCookie = "";
        MangaRussianSource.sessionToken = "";

        AppHelper.setupStoragePaths(this, "MangaRussian_DL", "MangaRussian_CV2");
        AppHelper.normalExecutor.execute(() -> MangaRussianSource.getInstance().loadConfig());

        // Queues a badge refresh unless one is already running.
        if(!isLoadingBadge) {
            isLoadingBadge = true;
            AppHelper.lowPriorityExecutor.execute(runBadge);
        }

        // Every check in this task is skipped when no network is available. The update service is
        // started only when notifications are disabled, since otherwise the job or alarm scheduled
        // above covers updates.
        AppHelper.lowPriorityExecutor.execute(() -> {
            if (AppHelper.isNetworkAvailable(this)) {
                if (!AdManager.adsRemoved) checkAccount();
                checkDownloadManga();
                checkMessage();
                if (!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext()))
                    checkMangaUpdate();
            }
        });
    }

    /**
     * Positions 0 to 6 open fixed screens, from Home to Comments. Higher positions are list
     * entries that need data, where data[0] is the title and data[1] a query. A higher position
     * with null data does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, String[] data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Clears the shared search and manga fields, so the next screen does not start with a
        // query or manga left from the previous one.
        AppHelper.lastSearchQuery = "";
        AppHelper.lastMangaId = "";
        AppHelper.lastTitle = "";
        AppHelper.lastAuthor = "";
        AppHelper.lastChapterId = "";
        AppHelper.lastPageUrl = "";
        // A positive storageRetryCount replaces the tapped position once and is then reset.
        // Example: a count of 3 opens the Download screen whatever item was tapped.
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
        } else if (data != null) {
            // A list entry title never equals a drawer string, so onCreateOptionsMenu later takes
            // its last branch for this screen.
            mTitle = data[0];
            if (MangaRussianSource.siteId.equalsIgnoreCase("9")) {
                // For source "9", the index into linkUrls is position - (MAX_PREVIEW_ITEMS +
                // 1). Example: with MAX_PREVIEW_ITEMS of 10, positions 11 and 12 map to indexes 0
                // and 1, and 13 and up go to search or letter URLs.
                if (position > AppHelper.MAX_PREVIEW_ITEMS && position < (AppHelper.MAX_PREVIEW_ITEMS + 3)) {
                    AppHelper.lastMangaId = MangaRussianSource.linkUrls[position- (AppHelper.MAX_PREVIEW_ITEMS + 1)];
                } else {
                    // A title longer than one character is searched with spaces turned into plus
                    // signs, and a single character opens the letter page. Example: "Dr Stone"
                    // gives searchUrl + "Dr+Stone", and "A" gives letterUrl + "A".
                    if (mTitle.length() > 1)
                        AppHelper.lastMangaId = MangaRussianSource.searchUrl + mTitle.replaceAll(" ", "+");
                    else AppHelper.lastMangaId = MangaRussianSource.letterUrl + mTitle;
                }
            } else {
                // Other sources keep the query from data[1] with "?lang=ru" appended, and
                // lastMangaId stays empty.
                AppHelper.lastSearchQuery = data[1] + "?lang=ru";
            }
            fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        }
    }

    /**
     * Registers this activity as the query listener and adds close and focus handling to the
     * SearchView that was just inflated into mSearchView.
     */
    private void setupSearchView(MenuItem searchItem) {
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        // Closing the search collapses it, clears lastTitle and reloads Home. Returning true marks
        // the close as handled, so the SearchView skips its own default close handling.
        mSearchView.setOnCloseListener(() -> {
            mSearchView.onActionViewCollapsed();
            AppHelper.lastTitle = "";
            getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
            return true;
        });
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            // The keyboard is hidden when the search field loses focus.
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
            // Only key releases are handled. Every branch that acts returns true to consume the
            // key, and any other key goes to the normal dispatch.
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
                // The menu key opens or closes the drawer whether it is open or not, after
                // dropping focus from the current view.
                mFragmentNavDrawer.touchDrawer();
                return true;
            }
            if (mFragmentNavDrawer.isDrawerOpen()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    mFragmentNavDrawer.scrollAndSelectDown();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    mFragmentNavDrawer.scrollAndSelectUp();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    mFragmentNavDrawer.openSelected();
                    return true;
                }
                // While the drawer is open, right toggles it, which closes it. While it is closed,
                // left opens it.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mFragmentNavDrawer.touchDrawer();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
                mFragmentNavDrawer.touchDrawer();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Only the fragment currently in the container is checked, and the result is forwarded
        // only when it is the settings screen; other screens do not get it from here.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof FragmentSetting) {
            FragmentSetting fragmentSetting = (FragmentSetting) current;
            fragmentSetting.onActivityResult(requestCode, resultCode, returnedIntent);
        }
    }

    /**
     * Maps section numbers 1 to 7, in drawer order from Home to Comments, to the title strings.
     * Any other number leaves mTitle unchanged.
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
     * Called at the end of onCreateOptionsMenu to show mTitle in the action bar.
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
        // The theme is applied before super content is built, right after super.onCreate, so the
        // layout inflated below uses it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // The null check makes the locale set up only once per process. The source language string
        // is then stored in currentSourceCode.
        if (AppHelper.currentSourceCode == null) {
            String mangaLang = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mangaLang);
            AppHelper.currentSourceCode = mangaLang;
        }
        setContentView(R.layout.activity_main_ru);
        // The preference names are set before initMain and the menu code read any settings through
        // AppHelper.
        AppHelper.prefsName = "MangaRussianInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaRussian_preferences";
        // A running NotificationIntentService is stopped when this screen is created.
        if(AppHelper.getInstance().isServiceRunning(NotificationIntentService.class)) {
            AppHelper.getInstance().getCurrentActivity().stopService(new Intent(Main.this, NotificationIntentService.class));
        }
        // The drawer fragment comes from the layout, so it can be looked up only after
        // setContentView. Its setUp gets the drawer layout, and mTitle starts at Home.
        mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = AppHelper.getStringRes(R.string.drawer_home);
        mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        initMain();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, no screen menu is inflated and a badge refresh is queued
        // instead. While it is closed, the menu is picked by mTitle, and a blank mTitle falls back
        // to Home.
        if (mFragmentNavDrawer == null || !mFragmentNavDrawer.isDrawerOpen()) {
            if (AppHelper.isBlank(mTitle)) mTitle = AppHelper.getStringRes(R.string.drawer_home);
            if (AppHelper.getStringRes(R.string.drawer_home).contentEquals(mTitle)) {
                if (MangaRussianSource.siteId.equalsIgnoreCase("9")) {
                    getMenuInflater().inflate(R.menu.menu_home_alt, menu);
                    MenuItem searchItem = menu.findItem(R.id.action_search);
                    mSearchView = (SearchView) searchItem.getActionView();
                    setupSearchView(searchItem);
                    menu.findItem(R.id.action_page).setVisible(true);
                    // Source "9" reads MANGA_SORT with altSortOrders[0] as the default. Indexes 0,
                    // 1 and 2 check action_self, sort_default and action_pop, the same order
                    // onOptionsItemSelected saves with sort - 1, and an unknown value checks
                    // action_self.
                    String sort = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).getString("MANGA_SORT", MangaRussianSource.altSortOrders[0]);
                    if (sort.equals(MangaRussianSource.altSortOrders[0])) {
                        menu.findItem(R.id.action_self).setChecked(true);
                    } else if (sort.equals(MangaRussianSource.altSortOrders[1])) {
                        menu.findItem(R.id.sort_default).setChecked(true);
                    } else if (sort.equals(MangaRussianSource.altSortOrders[2])) {
                        menu.findItem(R.id.action_pop).setChecked(true);
                    } else {
                        menu.findItem(R.id.action_self).setChecked(true);
                    }
                } else {
                    getMenuInflater().inflate(R.menu.menu_home, menu);
                    menu.findItem(R.id.action_page).setVisible(true);
                    MenuItem searchItem = menu.findItem(R.id.action_search);
                    mSearchView = (SearchView) searchItem.getActionView();
                    setupSearchView(searchItem);
                    // Other sources default to sortOrders[1]. Indexes 0 to 4 check added, self,
                    // latest, popular and news, matching sort - 1 in onOptionsItemSelected.
                    // Example: a saved sortOrders[3] checks action_pop.
                    String sort = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).getString("MANGA_SORT", MangaRussianSource.sortOrders[1]);
                    if (sort.equals(MangaRussianSource.sortOrders[0])) {
                        menu.findItem(R.id.action_added).setChecked(true);
                    } else if (sort.equals(MangaRussianSource.sortOrders[1])) {
                        menu.findItem(R.id.action_self).setChecked(true);
                    } else if (sort.equals(MangaRussianSource.sortOrders[2])) {
                        menu.findItem(R.id.action_latest).setChecked(true);
                    } else if (sort.equals(MangaRussianSource.sortOrders[3])) {
                        menu.findItem(R.id.action_pop).setChecked(true);
                    } else if (sort.equals(MangaRussianSource.sortOrders[4])) {
                        menu.findItem(R.id.action_news).setChecked(true);
                    } else {
                        menu.findItem(R.id.action_self).setChecked(true);
                    }
                }
            } else if (AppHelper.getStringRes(R.string.drawer_favorites).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.menu_favorites, menu);
                editSetting(menu);
                // OTHER_SORT is one value shared by Favorites, Follow and Downloads. 1 checks
                // name, 2 checks date, and 3 or any other value checks the default.
                int i = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
                switch (i) {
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
            } else if (AppHelper.getStringRes(R.string.drawer_follow).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.menu_follow, menu);
                editSetting(menu);
                int i = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
                switch (i) {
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
            } else if (AppHelper.getStringRes(R.string.drawer_download).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.menu_download, menu);
                editSetting(menu);
                int i = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
                switch (i) {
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
            } else if (AppHelper.getStringRes(R.string.drawer_recent).contentEquals(mTitle)) {
                // The recent screen gets the restore config menu, and the comments screen gets no
                // menu items.
                getMenuInflater().inflate(R.menu.menu_restore_config, menu);
            } else if (AppHelper.getStringRes(R.string.drawer_comment).contentEquals(mTitle)) {
            } else if (AppHelper.getStringRes(R.string.drawer_setting).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.menu_setting, menu);
            } else {
                // This branch covers list and search titles set from drawer data. Source "9" drops
                // the search action view, while other sources reuse the home menu with the page
                // item hidden and a fresh search view.
                if (MangaRussianSource.siteId.equalsIgnoreCase("9")) {
                    getMenuInflater().inflate(R.menu.main2, menu);
                    menu.findItem(R.id.action_search).setActionView(null);
                } else {
                    getMenuInflater().inflate(R.menu.menu_home, menu);
                    menu.findItem(R.id.action_page).setVisible(false);
                    MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                    mSearchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView(searchMenuItem);
                }
            }
        } else {
            if(!isLoadingBadge) {
                isLoadingBadge = true;
                AppHelper.lowPriorityExecutor.execute(runBadge);
            }
            return super.onCreateOptionsMenu(menu);
        }
        // Reached only when the drawer is closed, so the title is refreshed together with the new
        // menu.
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item starts from an empty query each time it is opened.
        if (id == R.id.action_search) {
            mSearchView.setQuery("", false);
        }
        // On the Favorites, Follow and Downloads screens, name, date and default map to 1, 2 and 3
        // in OTHER_SORT, and the current list fragment is recreated. Ids that map to none of these
        // leave sort at 0, which saves nothing.
        if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))
                || mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))
                || mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
            int sort = 0;
            if (id == R.id.sort_name) {
                sort = 1;
            }
            if (id == R.id.sort_date) {
                sort = 2;
            }
            if (id == R.id.sort_default) {
                sort = 3;
            }
            if (sort > 0) {
                item.setChecked(true);
                SharedPreferences.Editor editor = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).edit();
                editor.putInt("OTHER_SORT", sort);
                editor.apply();
                if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
                } else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
                } else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
                }
            }
        } else {
            // On other screens the same sort_default id means 2 for source "9". Example:
            // action_pop gives 3 and saves altSortOrders[2].
            if (MangaRussianSource.siteId.equalsIgnoreCase("9")) {
                int sort = 0;
                if (id == R.id.action_self) {
                    sort = 1;
                }
                if (id == R.id.sort_default) {
                    sort = 2;
                }
                if (id == R.id.action_pop) {
                    sort = 3;
                }
                if (sort > 0) {
                    item.setChecked(true);
                    SharedPreferences.Editor editor = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).edit();
                    editor.putString("MANGA_SORT", MangaRussianSource.altSortOrders[sort - 1]);
                    editor.apply();
                    // lastTitle is cleared before Home is recreated with the new sort.
                    AppHelper.lastTitle = "";
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
                }
            } else {

                int sort = 0;
                if (id == R.id.action_added) {
                    sort = 1;
                }
                if (id == R.id.action_self) {
                    sort = 2;
                }
                if (id == R.id.action_latest) {
                    sort = 3;
                }
                if (id == R.id.action_pop) {
                    sort = 4;
                }
                if (id == R.id.action_news) {
                    sort = 5;
                }

                if (sort > 0) {
                    item.setChecked(true);
                    SharedPreferences.Editor editor = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).edit();
                    // The index is sort - 1, so ids 1 to 5 store sortOrders[0] to sortOrders[4].
                    // Example: action_latest gives 3 and saves sortOrders[2].
                    editor.putString("MANGA_SORT", MangaRussianSource.sortOrders[sort - 1]);
                    editor.apply();
                    AppHelper.lastTitle = "";
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
                }
            }
        }
        // The super result is returned for every item, including sorts already handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does not filter anything; only a submitted query starts a search.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty query is ignored. Otherwise the query is stored in lastTitle before the search
        // fragment replaces the container, and focus is cleared, which also hides the keyboard
        // through the focus listener. Returning false leaves the SearchView's default submit
        // handling in place.
        if (!query.isEmpty()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AppHelper.lastTitle = query;
            fragmentManager.beginTransaction().replace(R.id.container, FragmentSearch.newInstance()).commit();
            mSearchView.clearFocus();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Exits only when two presses come within 3000 ms. Example: a press at 10000 saves it; a
        // press at 12000 passes 13000 > 12000 and exits, while a press at 14000 shows the toast
        // again and moves the saved time.
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            // finishAndRemoveTask also removes the task from the recent apps list.
            finishAndRemoveTask();
        } else
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads are resumed first, then the saved screen orientation is applied, and a failure there
        // is only logged.
        AdManager.resume(this);
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ads are released after super.onDestroy.
        AdManager.destroy(this);
    }

    /**
     * Runs on the badge executor. The drawer may be gone by the time the count is posted, so it is
     * checked for null on the UI thread.
     */
    public void showBadgeFollow() {
        try {
            int count = 0;
            ArrayList<String> list = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
            // Counts the followed entries that MangaJsonStore flags. This runs on a background
            // executor, and only the final count is posted to the UI thread.
            for(String name : list) if(MangaJsonStore.isMangaFlagged(name)) {
                count++;
            }
            int finalCount = count;
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null) {
                    mFragmentNavDrawer.setFollowBadge(finalCount);
                }
            });
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Same counting as showBadgeFollow, over the FAVORITES list, setting the favorites badge.
     */
    public void showBadgeFavorites() {
        try {
            int count = 0;
            ArrayList<String> list = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            for(String name : list) if(MangaJsonStore.isMangaFlagged(name)) {
                count++;
            }
            int finalCount = count;
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null) {
                    mFragmentNavDrawer.setFavoritesBadge(finalCount);
                }
            });
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Queues its own loader task instead of counting here, so it returns at once and runBadge goes
     * on. The count comes back as a string, and a value that does not parse as an integer is
     * caught and logged on the UI thread, leaving the badge unchanged.
     */
    public void showBadgeComments() {
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaRussian", count -> {
            runOnUiThread(() -> {
                try {
                    if (mFragmentNavDrawer != null) {
                        mFragmentNavDrawer.setCommentsBadge(Integer.parseInt(count));
                    }
                } catch (Throwable ignored2) {
                    ignored2.printStackTrace();
                }
            });
        }));
    }

}
