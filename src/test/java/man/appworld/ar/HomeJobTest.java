package man.appworld.ar;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.FragmentNavDrawer;
import man.appworld.ar.activity.Main;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /**
     * Waits until exactly count rows carry a txtManga text, then reads the titles again. Callers
     * thus get the list only once its size matches; a count that is never reached leaves the
     * outcome to ArabicApp.waitUntil.
     */
    static List<String> shown(Main main, int count) {
        ArabicApp.waitUntil(count + " manga", () -> ArabicApp.texts(main.findViewById(R.id.mangaList), R.id.txtManga).size() == count);
        return ArabicApp.texts(main.findViewById(R.id.mangaList), R.id.txtManga);
    }

    @Test
    public void homeListsTheSiteWithPagingSortOrdersAndGenres() {
        ArabicApp.start();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Newest first, four to a page; the end of the list brings the next page.
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade", "Night School"), shown(main, 4));
        ArabicApp.scrollToEnd(main.findViewById(R.id.mangaList));
        // The list now holds six rows. Only the two appended ones are compared, since the first
        // four were checked above.
        assertEquals(Arrays.asList("Quiet Harbor", "Red Lantern"), shown(main, 6).subList(4, 6));

        // The sort menu: by name.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.sort_name));
        assertEquals("A-Z", menu.findItem(R.id.sort_name).getTitle().toString());
        // Sorting by name starts again from the first page, which is why four rows are expected,
        // not six.
        assertEquals(Arrays.asList("Iron Garden", "Night School", "Quiet Harbor", "Red Lantern"), shown(main, 4));

        // A genre row of the drawer (Comedy, the third genre after the seven sections and two headings).
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Eleven steps down from row 0. The seven sections fill rows 0 to 6 and the two headings
        // rows 7 and 8, so row 9 is the first genre and row 11 the third.
        for (int i = 0; i < 11; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        assertEquals(Arrays.asList("Night School", "Star Kitchen"), shown(main, 2));
        // Rebuilds the options menu before the title is read; the other tests do the same before
        // their title checks.
        main.onCreateOptionsMenu(new MenuBuilder(main));
        assertEquals("كوميديا", main.getSupportActionBar().getTitle().toString());
    }
}
