/*
 * Hosts a navigation drawer and swaps one fragment at a time into the container view, keeping the
 * current section's title in mTitle. That title is the key for most later behaviour:
 * onCreateOptionsMenu picks the menu and checked sort option from it, and onOptionsItemSelected
 * decides whether a sort choice goes to OTHER_SORT or MANGA_SORT before reloading the fragment.
 * Startup work runs from onCreate through initMain in a fixed order: theme, locale, layout,
 * preference names, drawer setup, then notifications, cookies, storage paths and background tasks
 * on AppHelper executors. Badge counts are computed off the UI thread and posted back with
 * runOnUiThread, and the isLoadingBadge flag keeps one badge pass from starting while another is
 * running.
 */
package man.appworld.fr.activity;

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
import androidx.fragment.app.FragmentManager;

import com.safedk.android.utils.Logger;
import man.appworld.R;

import java.util.ArrayList;
import java.util.Collections;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.fr.service.MangaUpdateService;
import man.appworld.fr.service.NotificationEventReceiver;
import man.appworld.fr.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import app.core.FrenchDownloadTask;
import app.core.MangaJsonStore;
import app.core.MangaSiteScraper;

public class Main extends AppCompatActivity
        implements FragmentNavDrawer.NavigationDrawerCallbacks {

    /**
     * Looked up from the layout in onCreate; the menu, key handling and badge callbacks all check
     * it for null before using it.
     */
    private FragmentNavDrawer mFragmentNavDrawer;

    /**
     * Compared by string content against drawer title resources, so a title that matches none of
     * them (for example a category name taken from instalArray[0]) is treated as a browsing page
     * in the menu code.
     */
    private String mTitle;

    /**
     * Set to true on the UI thread just before runBadge is queued and cleared at the end of
     * runBadge on the executor thread; volatile makes that clear visible to the UI thread's next
     * check.
     */
    private volatile boolean isLoadingBadge = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, because a theme set after the views are
        // inflated does not restyle them.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // A null currentSourceCode means the source was not yet loaded in this process. A missing
        // preference yields a non-null empty string, so the load still runs only once.
        String lang = AppHelper.currentSourceCode;

        // Load the saved manga source once.
        if (lang == null) {
            lang = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            // Runs before setContentView, so the layout is inflated after the locale has been
            // changed.
            AppHelper.setLocale(getApplicationContext(), lang);
            AppHelper.currentSourceCode = lang;
        }
        setContentView(R.layout.activity_main_fr);

        // These static names are assigned before initMain and any menu code run, so AppHelper code
        // that reads them during those calls sees this section's values.
        AppHelper.prefsName = "MangaFrenchInfo";
        AppHelper.DEFAULT_PREFS_NAME = "MangaFrench_preferences";

        // Shut down notification service if currently active.
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class))
            AppHelper.getInstance().getCurrentActivity().stopService(new Intent(this, NotificationIntentService.class));

        // First load navigation drawer fragment.
        mFragmentNavDrawer = (FragmentNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Home is the default title until a fragment reports itself through onSectionAttached or a
        // drawer entry supplies its own title.
        mTitle = AppHelper.getStringRes(R.string.drawer_home);
        mFragmentNavDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // Runs only after the drawer exists, because runBadge posts badge counts to
        // mFragmentNavDrawer.
        initMain();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String[] instalArray) {
        // The static navigation fields are reset first, so a fragment opened from here does not
        // inherit a manga, chapter or page left over from the previous section.
        FragmentManager fragmentManager = getSupportFragmentManager();

        AppHelper.lastMangaId = "";
        AppHelper.lastTitle = "";
        AppHelper.lastAuthor = "";
        AppHelper.lastChapterId = "";
        AppHelper.lastPageUrl = "";

        // Use a pending drawer position if one was set.
        int pendingPosition = AppHelper.storageRetryCount;
        // A positive pending value overrides the tapped position once and is reset to 0, so the
        // next drawer tap behaves normally; with a pending value of 3, any tap opens the download
        // manager.
        if (pendingPosition > 0) {
            AppHelper.storageRetryCount = 0;
            position = pendingPosition;
        }
        // Open home fragment.
        if (position == 0) {
            // Positions 0 to 6 map to fixed sections; any higher position is handled only when
            // instalArray is non-null, and otherwise nothing is replaced.
            fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        }
        // Open favorites fragment.
        else if (position == 1) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentFavorites.newInstance()).commit();
        }
        // Open follow fragment.
        else if (position == 2) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentFollow.newInstance()).commit();
        }
        // Open download manager fragment.
        else if (position == 3) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentDownload.newInstance()).commit();
        }
        // Open recent fragment.
        else if (position == 4) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentRecent.newInstance()).commit();
        }
        // Open setting fragment.
        else if (position == 5) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentSetting.newInstance()).commit();
        }
        // Open comment fragment.
        else if (position == 6) {
            fragmentManager.beginTransaction().replace(R.id.container, FragmentComment.newInstance()).commit();
        } else if (instalArray != null) {
            // The entry's first element becomes the action bar title, and its second element (when
            // present) identifies what the home fragment should show.
            mTitle = instalArray[0];
            if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
                // With MAX_PREVIEW_ITEMS as M, only positions M+1 and M+2 pass this test, and the
                // subtraction maps them to indices 0 and 1 of the category URL array.
                if (position > AppHelper.MAX_PREVIEW_ITEMS && position < (AppHelper.MAX_PREVIEW_ITEMS + 3))
                    AppHelper.lastMangaId = MangaSiteScraper.ninemangaCategoryUrls[position - (1 + AppHelper.MAX_PREVIEW_ITEMS)];
                else if (mTitle.length() > 1)
                    AppHelper.lastMangaId = MangaSiteScraper.ninemangaCategoryBase + mTitle.replaceAll(" ", "+");
                else
                    AppHelper.lastMangaId = MangaSiteScraper.ninemangaNameSearchUrl + mTitle;
            } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
                // For this template and the default one, the same two positions after M store a
                // chapter id, while every other position stores a manga id.
                if (position > AppHelper.MAX_PREVIEW_ITEMS && position < (AppHelper.MAX_PREVIEW_ITEMS + 3))
                    AppHelper.lastChapterId = instalArray[1];
                else
                    AppHelper.lastMangaId = instalArray[1];
            } else {
                if (position > AppHelper.MAX_PREVIEW_ITEMS && position < (AppHelper.MAX_PREVIEW_ITEMS + 3))
                    AppHelper.lastChapterId = instalArray[1];
                else
                    AppHelper.lastMangaId = instalArray[1];
            }
            // Every such entry, whatever the template, reloads the home fragment, which runs after
            // the static fields above have been set.
            fragmentManager.beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        }
    }

    /**
     * Section numbers here are one-based (1 to 7) while drawer positions are zero-based (0 to 6);
     * any other number leaves mTitle unchanged.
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
     * Only reached from onCreateOptionsMenu when the drawer is closed, so an open drawer keeps
     * whatever title the drawer itself shows.
     */
    public void restoreActionBar() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // While the drawer is open, no menu is inflated and the title is not restored; the call
        // only starts a badge refresh if none is already running.
        if (mFragmentNavDrawer != null && mFragmentNavDrawer.isDrawerOpen()) {
            if (!isLoadingBadge) {
                isLoadingBadge = true;
                AppHelper.lowPriorityExecutor.execute(runBadge);
            }

            return super.onCreateOptionsMenu(menu);
        }

        // Use the default title when none is set.
        if (AppHelper.isBlank(mTitle)) {
            mTitle = AppHelper.getStringRes(R.string.drawer_home);
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        if (AppHelper.getStringRes(R.string.drawer_recent).contentEquals(mTitle)) {
            // The recent section gets its own menu, with no sort options.
            getMenuInflater().inflate(R.menu.menu_restore_config, menu);
        } else if (AppHelper.getStringRes(R.string.drawer_favorites).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_favorites, menu);
            // Favorites, follow and download all read the same OTHER_SORT key, so a sort chosen in
            // one list applies to all three; values 3 and anything unknown both check the default
            // option.
            editSetting(menu);
            int sortId = getSharedPreferences("MangaFrenchInfo", Activity.MODE_PRIVATE).getInt("OTHER_SORT", 3);
            switch (sortId) {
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
        } else if (AppHelper.getStringRes(R.string.drawer_follow).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_follow, menu);
            editSetting(menu);
            int sortId = getSharedPreferences("MangaFrenchInfo", Activity.MODE_PRIVATE).getInt("OTHER_SORT", 3);
            switch (sortId) {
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
        } else if (AppHelper.getStringRes(R.string.drawer_download).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.menu_download, menu);
            editSetting(menu);
            int sortId = getSharedPreferences("MangaFrenchInfo", Activity.MODE_PRIVATE).getInt("OTHER_SORT", 3);
            switch (sortId) {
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
        } else if ((!AppHelper.getStringRes(R.string.drawer_setting).contentEquals(mTitle)) && (!AppHelper.getStringRes(R.string.drawer_comment).contentEquals(mTitle))) {
            if (AppHelper.getStringRes(R.string.drawer_home).contentEquals(mTitle)) {
                if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
                    getMenuInflater().inflate(R.menu.menu_home_nine, menu);
                    // Removing the search action view makes a tap on the search item reach
                    // onOptionsItemSelected, which opens the Search activity.
                    menu.findItem(R.id.menu_search).setActionView(null);
                    menu.findItem(R.id.menu_filter).setVisible(true);
                    SharedPreferences prefs = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                    // For this template the stored sort is a full index URL compared with equals,
                    // so only an exact match with one of the first three URLs checks an option
                    // other than the popularity fallback.
                    String sort = prefs.getString("MANGA_SORT", MangaSiteScraper.ninemangaIndexUrls[0]);
                    if (sort.equals(MangaSiteScraper.ninemangaIndexUrls[0])) {
                        menu.findItem(R.id.opt_sort_popularity).setChecked(true);
                    } else if (sort.equals(MangaSiteScraper.ninemangaIndexUrls[1])) {
                        menu.findItem(R.id.sort_default).setChecked(true);
                    } else if (sort.equals(MangaSiteScraper.ninemangaIndexUrls[2])) {
                        menu.findItem(R.id.opt_nm_lasted).setChecked(true);
                    } else {
                        menu.findItem(R.id.opt_sort_popularity).setChecked(true);
                    }
                } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
                    getMenuInflater().inflate(R.menu.menu_home_sort, menu);
                    SharedPreferences prefs = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                    // The other templates compare with endsWith against sort suffixes; the
                    // default, element 3, is not tested explicitly and lands in the final branch
                    // that checks sort_date.
                    String sort = prefs.getString("MANGA_SORT", MangaSiteScraper.scantradSortOrders[3]);
                    if (sort.endsWith(MangaSiteScraper.scantradSortOrders[0])) {
                        menu.findItem(R.id.sort_name).setChecked(true);
                    } else if (sort.endsWith(MangaSiteScraper.scantradSortOrders[1])) {
                        menu.findItem(R.id.opt_sort_popularity).setChecked(true);
                    } else if (sort.endsWith(MangaSiteScraper.scantradSortOrders[2])) {
                        menu.findItem(R.id.opt_sort_update).setChecked(true);
                    } else {
                        menu.findItem(R.id.sort_date).setChecked(true);
                    }
                } else {
                    getMenuInflater().inflate(R.menu.menu_home_sort, menu);
                    SharedPreferences prefs = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                    String sort = prefs.getString("MANGA_SORT", MangaSiteScraper.sortOrders[3]);
                    if (sort.endsWith(MangaSiteScraper.sortOrders[0])) {
                        menu.findItem(R.id.sort_name).setChecked(true);
                    } else if (sort.endsWith(MangaSiteScraper.sortOrders[1])) {
                        menu.findItem(R.id.opt_sort_popularity).setChecked(true);
                    } else if (sort.endsWith(MangaSiteScraper.sortOrders[2])) {
                        menu.findItem(R.id.opt_sort_update).setChecked(true);
                    } else {
                        menu.findItem(R.id.sort_date).setChecked(true);
                    }
                }
            } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
                // A title that is not a section name (a category page) gets only a search menu for
                // this template, while the other templates keep their sort menu.
                getMenuInflater().inflate(R.menu.menu_home_search, menu);
                menu.findItem(R.id.menu_search).setActionView(null);
            } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
                getMenuInflater().inflate(R.menu.menu_home_sort, menu);
                SharedPreferences prefs = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                String sort = prefs.getString("MANGA_SORT", MangaSiteScraper.scantradSortOrders[3]);
                if (sort.endsWith(MangaSiteScraper.scantradSortOrders[0])) {
                    menu.findItem(R.id.sort_name).setChecked(true);
                } else if (sort.endsWith(MangaSiteScraper.scantradSortOrders[1])) {
                    menu.findItem(R.id.opt_sort_popularity).setChecked(true);
                } else if (sort.endsWith(MangaSiteScraper.scantradSortOrders[2])) {
                    menu.findItem(R.id.opt_sort_update).setChecked(true);
                } else {
                    menu.findItem(R.id.sort_date).setChecked(true);
                }
            } else {
                getMenuInflater().inflate(R.menu.menu_home_sort, menu);
                SharedPreferences prefs = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                String sort = prefs.getString("MANGA_SORT", MangaSiteScraper.sortOrders[3]);
                if (sort.endsWith(MangaSiteScraper.sortOrders[0])) {
                    menu.findItem(R.id.sort_name).setChecked(true);
                } else if (sort.endsWith(MangaSiteScraper.sortOrders[1])) {
                    menu.findItem(R.id.opt_sort_popularity).setChecked(true);
                } else if (sort.endsWith(MangaSiteScraper.sortOrders[2])) {
                    menu.findItem(R.id.opt_sort_update).setChecked(true);
                } else {
                    menu.findItem(R.id.sort_date).setChecked(true);
                }
            }
        }
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item starts Search and returns straight away, so it never changes a stored
        // sort.
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            Intent intent;
            intent = new Intent(this, Search.class);
            Main.startActivitySafely(this, intent);
            return super.onOptionsItemSelected(item);
        }
        if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow)) || mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
            // Maps the list sort items to 1 (name), 2 (date) or 3 (default), the same numbers
            // onCreateOptionsMenu reads back; any other item gives 0 and stores nothing.
            int s = (id == R.id.sort_name) ? 1 : ((id == R.id.sort_date) ? 2 : ((id == R.id.sort_default) ? 3 : 0));
            if (s > 0) {
                item.setChecked(true);
                SharedPreferences.Editor editor = getSharedPreferences("MangaFrenchInfo", Activity.MODE_PRIVATE).edit();
                editor.putInt("OTHER_SORT", s);
                editor.apply();
                if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_favorites))) {
                    // Replacing the fragment with a new instance is how the list is redrawn after
                    // the stored sort changes; the other sections are left alone.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentFavorites.newInstance())
                            .commit();
                } else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_follow))) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentFollow.newInstance())
                            .commit();
                } else if (mTitle.equals(AppHelper.getStringRes(R.string.drawer_download))) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentDownload.newInstance())
                            .commit();
                }
            }
        } else {
            if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
                // The number minus one indexes the index URL array in the same order
                // onCreateOptionsMenu tests it: popularity is 1 and stores element 0, the default
                // item is 2 and stores element 1, the latest item is 3 and stores element 2.
                int s = (id == R.id.opt_sort_popularity) ? 1 : ((id == R.id.sort_default) ? 2 : ((id == R.id.opt_nm_lasted) ? 3 : 0));
                if (s > 0) {
                    item.setChecked(true);
                    SharedPreferences.Editor editor = getSharedPreferences("MangaFrenchInfo", Activity.MODE_PRIVATE).edit();
                    editor.putString("MANGA_SORT", MangaSiteScraper.ninemangaIndexUrls[s - 1]);
                    editor.apply();
                    // The last title is cleared before the home fragment is recreated, so the new
                    // instance does not reuse the previous listing's title.
                    AppHelper.lastTitle = "";
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentHome.newInstance())
                            .commit();
                }
            } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
                int s = (id == R.id.sort_name) ? 1 : ((id == R.id.opt_sort_popularity) ? 2 : ((id == R.id.opt_sort_update) ? 3 : 0));
                // sort_date maps to 4 and stores element 3, the same element onCreateOptionsMenu
                // uses as its default; for example, sort_date stores scantradSortOrders[3].
                s = (id == R.id.sort_date) ? 4 : s;
                if (s > 0) {
                    item.setChecked(true);
                    SharedPreferences.Editor editor = getSharedPreferences("MangaFrenchInfo", Activity.MODE_PRIVATE).edit();
                    editor.putString("MANGA_SORT", MangaSiteScraper.scantradSortOrders[s - 1]);
                    editor.apply();
                    AppHelper.lastTitle = "";
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentHome.newInstance())
                            .commit();
                }
            } else {
                int s = (id == R.id.sort_name) ? 1 : ((id == R.id.opt_sort_popularity) ? 2 : ((id == R.id.opt_sort_update) ? 3 : 0));
                s = (id == R.id.sort_date) ? 4 : s;
                if (s > 0) {
                    item.setChecked(true);
                    SharedPreferences.Editor editor = getSharedPreferences("MangaFrenchInfo", Activity.MODE_PRIVATE).edit();
                    editor.putString("MANGA_SORT", MangaSiteScraper.sortOrders[s - 1]);
                    editor.apply();
                    AppHelper.lastTitle = "";
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, FragmentHome.newInstance())
                            .commit();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the edit, remove and cancel items between two states: edit shows remove and cancel,
     * and either of those restores edit.
     */
    private void editSetting(final Menu menu) {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItemEdit) {
                menu.findItem(R.id.action_remove).setVisible(true);
                menu.findItem(R.id.action_cancel).setVisible(true);
                menu.findItem(R.id.action_edit).setVisible(false);
                // Returning false leaves the click unconsumed, so it still goes through normal
                // menu dispatch after the visibility change.
                return false;
            }
        });
        MenuItem.OnMenuItemClickListener actionMenuItemClick = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItemSaveCancel) {
                menu.findItem(R.id.action_remove).setVisible(false);
                menu.findItem(R.id.action_cancel).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(true);
                return false;
            }
        };
        menu.findItem(R.id.action_remove).setOnMenuItemClickListener(actionMenuItemClick);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(actionMenuItemClick);
    }

    // User tap back button twice to exit.
    private static long back_pressed;

    @Override
    public void onBackPressed() {
        // The timestamp is static and 0 at first, so the first press only shows the toast; a
        // second press within 3000 ms finishes the task. Pressing at t and again at t+2000 exits,
        // while t+4000 shows the toast again.
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finishAndRemoveTask();
        }
        else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, including the one that exits, so the 3-second window is always
        // measured from the latest press.
        back_pressed = System.currentTimeMillis();
    }

    // Enable D-Pad and remote control.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ActionBar actionBar = getSupportActionBar();
        // Only key releases are handled here; presses and any event arriving before the action bar
        // or drawer exists go to the default dispatch.
        if (actionBar == null || mFragmentNavDrawer == null || event.getAction() != KeyEvent.ACTION_UP)
            return super.dispatchKeyEvent(event);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right, down, up and centre act on the drawer only while it is open and otherwise
                // fall through to normal focus navigation.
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
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mFragmentNavDrawer.isDrawerOpen()) {
                    return super.dispatchKeyEvent(event);
                } else {
                    // Focus is cleared before calling touchDrawer, so the view that had focus does
                    // not keep it while the drawer is being driven.
                    if (getCurrentFocus() != null)
                        getCurrentFocus().clearFocus();
                    mFragmentNavDrawer.touchDrawer();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
                // The menu key calls touchDrawer whether or not the drawer is open.
                mFragmentNavDrawer.touchDrawer();
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        // Handled keys are consumed, so the default dispatch does not also move focus.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resume(this);
        // Set screen orientation setting (auto, landscape, or portrait).
        try {
            // Re-applied on each resume, so an orientation changed in settings takes effect when
            // the user returns; any failure is logged and the current orientation stays.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result, whatever its requestCode, is handed to a newly created FragmentSetting
        // rather than one found through the fragment manager.
        FragmentSetting.newInstance().onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.destroy(this);
    }

    /**
     * Runs on the executor thread from runBadge. It counts only favorite ids that MangaJsonStore
     * reports as flagged, so an empty list gives a badge of 0. Only the drawer update is posted to
     * the UI thread.
     */
    public void showBadgeFavorites() {
        int count = 0;
        try {
            ArrayList<String> arrayFavorites = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            for (String mangaId : arrayFavorites) {
                if (MangaJsonStore.isMangaFlagged(mangaId))
                    count++;
            }
            final int badgeCount = count;
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null)
                    mFragmentNavDrawer.setFavoritesBadge(badgeCount);
            });
        } catch (Throwable e) {
            // Any failure while reading or counting is logged, and the favorites badge keeps its
            // previous value.
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the favorites badge, but over the FOLLOW list and updating the follow badge.
     */
    public void showBadgeFollow() {
        int count = 0;
        try {
            ArrayList<String> arrayFollow = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
            for (String mangaId : arrayFollow) {
                if (MangaJsonStore.isMangaFlagged(mangaId))
                    count++;
            }
            final int badgeCount = count;
            runOnUiThread(() -> {
                if (mFragmentNavDrawer != null)
                    mFragmentNavDrawer.setFollowBadge(badgeCount);
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A null intent is skipped without starting anything; exceptions from startActivity are not
     * caught here, so callers such as checkMessage can catch ActivityNotFoundException themselves.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }

    private final Runnable runBadge = () -> {
        // Comments are counted in a separate executor task, so isLoadingBadge is cleared once the
        // favorites and follow counts are posted, possibly before the comment count arrives.
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    public void showBadgeComments() {
        // The loader hands back its result as a string, which must parse as an integer; anything
        // else is caught and logged, and the comments badge keeps its old value.
        AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(AppHelper.HTTP_HOME_URL + "MangaFrench",
                s -> runOnUiThread(() -> {
                    try {
                        if (mFragmentNavDrawer != null)
                            mFragmentNavDrawer.setCommentsBadge(Integer.parseInt(s));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                })));
    }

    private void initMain() {
        // Show rating section.
        AppHelper.showRatingDialog(this);
        // Sets the ConfirmSSL flag to true on every start of this activity.
        AppHelper.getInstance().getPrefsHelper().putBoolean("ConfirmSSL", true);

        // Clear all current showed notifications.
        if (AppHelper.getInstance().isNotificationEnabled(this)) {
            // Shown notifications are cleared only when notifications are enabled; the update
            // checks are then scheduled as a job on API 26 and above (above N_MR1) and through an
            // alarm on older releases.
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                MangaSiteScraper.getInstance().scheduleMangaJob(this);
            } else {
                NotificationEventReceiver.setupAlarm(this);
            }
        }

        // Check for latest update.
        AppHelper.getInstance().checkForUpdate(this);

        // Save cookies.
        for (String host : MangaSiteScraper.mangaHosts) {
            // Hosts with no cookie in the WebView cookie store are skipped, so existing
            // cookieStore entries for them stay as they are.
            String cookie = CookieManager.getInstance().getCookie(host);
            if (cookie != null)
                AppHelper.cookieStore.put(host, cookie);
        }

        // Set up storage folders.
        AppHelper.setupStoragePaths(this, "MangaFrench_DL", "MangaFrench_CV2");

        // The manga list loads on the normal executor, separate from the low-priority badge and
        // maintenance tasks below.
        AppHelper.normalExecutor.execute(() -> {
            MangaSiteScraper.getInstance().loadMangaList();
        });

        // The same guard as in onCreateOptionsMenu, so opening the drawer during startup does not
        // queue a second badge pass.
        if (!isLoadingBadge) {
            isLoadingBadge = true;
            AppHelper.lowPriorityExecutor.execute(runBadge);
        }

        // Other background tasks.
        AppHelper.lowPriorityExecutor.execute(() -> {
            // The maintenance tasks run only when the network is available at that moment; they
            // are not retried later.
            if (AppHelper.isNetworkAvailable(this)) {
                if (!AdManager.adsRemoved) checkAccount();
                checkDownloadManga();
                checkMessage();
                // The update service is started only when notifications are off, because with
                // notifications on the job or alarm scheduled above does that work.
                if (!AppHelper.getInstance().isNotificationEnabled(MyApplication.getContext())) {
                    checkMangaUpdate();
                }
            }
        });
    }

    private void checkDownloadManga() {
        try {
            // Ids are processed in reverse of their stored order, and each manga is handled inside
            // its own try block, so one failing record does not stop the rest.
            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            Collections.reverse(downloadList);
            for (String mangaId : downloadList) {
              try {
                // Ids without a stored record are skipped instead of being loaded.
                if (!MangaJsonStore.hasManga(mangaId))
                    continue;
                MangaInfo info = MangaJsonStore.loadManga(mangaId);
                if (info != null) {
                    for (MangaInfo.ChapterInfo chapterInfo : info.chapterList) {
                        // A chapter marked complete (2) is first lowered to 1 and only restored to
                        // 2 if every image file is still found; for example, 20 of 20 images gives
                        // 2, while 12 of 20 leaves it at 1.
                        if (chapterInfo.downloadStatus == 2)
                            chapterInfo.downloadStatus = 1;
                        int downloadCount = 0;
                        for (MangaInfo.ImageInfo lazyInfo : chapterInfo.imageList) {
                            if (AppHelper.findLocalFile(lazyInfo.name, AppHelper.storageRootPath) != null)
                                downloadCount++;
                        }
                        chapterInfo.downloadNumber = downloadCount;
                        // The count must be above zero, so a chapter with an empty image list is
                        // never marked complete.
                        if (chapterInfo.downloadNumber > 0 && chapterInfo.downloadNumber == chapterInfo.imageList.size())
                            chapterInfo.downloadStatus = 2;
                        // A chapter still at 0 whose folder already exists is treated as started,
                        // which also marks the whole manga as downloading so the task below
                        // resumes it.
                        if (chapterInfo.downloadStatus == 0 && AppHelper.fileExistsInStorage(mangaId + "/" + chapterInfo.name, AppHelper.storageRootPath)) {
                            chapterInfo.downloadStatus = 1;
                            info.isDownloading = true;
                        }
                    }

                    // The storage size is recalculated from the folder on disk before the
                    // corrected record is saved, so the saved record reflects what is actually
                    // stored.
                    info.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + mangaId);
                    MangaJsonStore.saveManga(info);
                    // Resumes a FrenchDownloadTask task for a manga still marked downloading when
                    // isTaskNew is false for it.
                    if (info.isDownloading && !AppHelper.getInstance().isTaskPending(mangaId))
                        AppHelper.getInstance().startTask(mangaId, new FrenchDownloadTask(mangaId));
                }
              } catch (Throwable e) { e.printStackTrace(); }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkAccount() {
        SharedPreferences prefs = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        String lastEmail = prefs.getString("Email", "");
        // The stored email is lowercased and trimmed before the check; a missing or blank value
        // means no status request is made.
        lastEmail = lastEmail.toLowerCase().trim();
        if (!AppHelper.isBlank(lastEmail)) AppHelper.getInstance().checkVipStatusAsync(lastEmail, null);
    }

    private void checkMangaUpdate() {
        Intent intent;
        try {
            // Both id lists are passed as extras, so the service gets the lists as they were when
            // it was started.
            intent = new Intent(this, MangaUpdateService.class);
            ArrayList<String> arrayFavorites = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            intent.putStringArrayListExtra("FAVORITES", arrayFavorites);
            ArrayList<String> arrayFollow = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
            intent.putStringArrayListExtra("FOLLOW", arrayFollow);
            startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkMessage() {
        String message = "", version, link = "";
        try {
            String content = AppHelper.fetchUrl(AppHelper.SETTING_CONFIG_URL + getPackageName() + ".msg");
            String[] strArray = content.split("\n");
            // With fewer than two lines the message stays empty and nothing is shown.
            if (strArray.length > 1) {
                message = strArray[0];
                link = strArray[1];
            }
            if (strArray.length > 2) {
                version = strArray[2];
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // When a version line exists, the installed version and that version are compared
                // as numbers from parseVersionNumber, and the message is skipped if the installed
                // one is equal or newer.
                long v1 = AppHelper.parseVersionNumber(pInfo.versionName);
                long v2 = AppHelper.parseVersionNumber(version);
                if (v1 >= v2)
                    return;
            }
        } catch (Throwable e) {
            // A fetch failure leaves the message empty and nothing is shown, but a failure after
            // the message was read (for example while reading package info) still lets the dialog
            // appear.
            e.printStackTrace();
        }

        if (message.isEmpty()) return;
        final String s = message;
        final String key = link;
        runOnUiThread(() -> {
            // The dialog is built on the UI thread after a network wait, so it is dropped if the
            // activity is already finishing.
            if (isFinishing()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alert = builder.create();
            alert.setMessage(s);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok),
                (dialog, which) -> {
                    // A link that does not start with http is treated as an app package id and
                    // opened in the store app; if no activity can handle that, the same id is
                    // opened as a web store page instead.
                    if (!key.startsWith("http")) {
                        try {
                            Main.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + key)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Main.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + key)));
                        }
                    } else {
                        Main.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse(key)));
                    }
                });
            // The negative button only dismisses the dialog, so the message comes back on the next
            // start unless the fetched text changes.
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (dialog, which) -> dialog.dismiss());
            alert.show();
        });
    }
}
