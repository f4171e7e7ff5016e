/*
 * Robolectric test of Main's Favorites, Follow and Recent sections. The data is stored before the
 * sections read it: three manga saved with update dates and a new flag, and the same three names
 * under each list key in PrefsHelper. open moves the drawer to a section and returns a freshly
 * built options menu, and select fires items from that menu. One Main serves every section, and
 * removals are checked both on screen and in the stored list.
 */
package man.appworld.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import app.core.MangaJsonStore;
import app.core.PrefsHelper;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.FragmentNavDrawer;
import man.appworld.ar.activity.Main;
import man.appworld.module.MangaInfo;

@RunWith(RobolectricTestRunner.class)
public class ListsJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /**
     * Returns the menu built after the section is shown. Items are later found in it by id, so it
     * must match the open section.
     */
    private static MenuBuilder open(Main main, int row) {
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Up to the top row, then down to the section.
        for (int i = 0; i < 10; i++) drawer.scrollAndSelectUp();
        for (int i = 0; i < row; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        // The section counts as shown once its manga list view exists.
        ArabicApp.waitUntil("the section", () -> main.findViewById(R.id.mangaList) != null);
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void select(Main main, MenuBuilder menu, int item) {
        // Goes through onMenuItemSelected with the options-panel feature id, the path an
        // options-menu tap takes, rather than calling onOptionsItemSelected directly.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item));
    }

    @Test
    public void favoritesFollowAndRecentListSortFilterAndRemoveTheirEntries() {
        Context context = ArabicApp.start();
        PrefsHelper prefs = AppHelper.getInstance().getPrefs(context);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Stored as their Detail left them, with the update dates a data-API record gave, in the
        // form the lists read (their rows copy them to "DATE-" + name); Iron Garden gained a
        // chapter at the last check.
        SimpleDateFormat format = new SimpleDateFormat("yyyy ,MMM dd");
        String[][] manga = {{"sky-blade", "Sky Blade", "2024-03-01"}, {"iron-garden", "Iron Garden", "2024-04-30"},
                {"quiet-harbor", "Quiet Harbor", "2023-07-08"}};
        for (String[] m : manga) {
            MangaInfo info = ArabicApp.stored(m[0], m[1]);
            // java.sql.Date.valueOf parses the ISO yyyy-mm-dd text, and the pattern above then
            // formats that date into the stored string.
            info.updateDate = format.format(java.sql.Date.valueOf(m[2]));
            // Only Iron Garden is flagged new, so it is the single row the updated-only filter
            // must keep.
            info.isNew = m[1].equals("Iron Garden");
            MangaJsonStore.saveManga(info);
        }
        for (String key : new String[]{"FAVORITES", "FOLLOW", "RECENT"}) {
            // All three keys hold the same order. That order is the default, as-added order each
            // section shows first.
            prefs.putStringList(key, Arrays.asList("Quiet Harbor", "Sky Blade", "Iron Garden"));
        }

        // Row 1 is Favorites and row 2 is Follow. Both run the same checks, each against its own
        // prefs key.
        for (int row = 1; row <= 2; row++) {
            String key = row == 1 ? "FAVORITES" : "FOLLOW";
            MenuBuilder menu = open(main, row);
            assertEquals(Arrays.asList("Quiet Harbor", "Sky Blade", "Iron Garden"), HomeJobTest.shown(main, 3));
            select(main, menu, R.id.sort_name);
            assertEquals(Arrays.asList("Iron Garden", "Quiet Harbor", "Sky Blade"), HomeJobTest.shown(main, 3));
            select(main, menu, R.id.sort_date);
            // By date, newest first: 2024-04-30 (Iron Garden), 2024-03-01 (Sky Blade), 2023-07-08
            // (Quiet Harbor).
            assertEquals(Arrays.asList("Iron Garden", "Sky Blade", "Quiet Harbor"), HomeJobTest.shown(main, 3));
            // Updated only: the one marked new.
            select(main, menu, R.id.action_update_only);
            assertEquals(Collections.singletonList("Iron Garden"), HomeJobTest.shown(main, 1));
            // Selecting the item a second time turns the filter off, and all three rows return.
            select(main, menu, R.id.action_update_only);
            HomeJobTest.shown(main, 3);
            // Edit, tick Sky Blade, remove.
            select(main, menu, R.id.action_edit);
            // In edit mode a tap on a row's content area ticks that row for removal.
            ArabicApp.row(main.findViewById(R.id.mangaList), R.id.txtManga, "Sky Blade").findViewById(R.id.contentLayout).performClick();
            select(main, menu, R.id.action_remove);
            assertEquals(Arrays.asList("Iron Garden", "Quiet Harbor"), HomeJobTest.shown(main, 2));
            // The screen keeps the date sort (Iron Garden before Quiet Harbor), while the stored
            // list keeps the as-added order with Sky Blade dropped.
            assertEquals(Arrays.asList("Quiet Harbor", "Iron Garden"), prefs.getStringList(key));
            // Back to the order they were added in.
            select(main, menu, R.id.sort_default);
            assertEquals(Arrays.asList("Quiet Harbor", "Iron Garden"), HomeJobTest.shown(main, 2));
        }

        // Row 4 is Recent. Its stored list still holds all three names, since only Favorites and
        // Follow had removals.
        MenuBuilder menu = open(main, 4);
        assertEquals(Arrays.asList("Quiet Harbor", "Sky Blade", "Iron Garden"), HomeJobTest.shown(main, 3));
        select(main, menu, R.id.action_update_only);
        assertEquals(Collections.singletonList("Iron Garden"), HomeJobTest.shown(main, 1));
        // Clear is chosen while the filter is on, yet it empties the whole stored RECENT list, not
        // just the one row shown.
        select(main, menu, R.id.action_clear);
        HomeJobTest.shown(main, 0);
        assertTrue(prefs.getStringList("RECENT").isEmpty());
    }
}
