/*
 * Robolectric test of search in Main. A query over the whole site pages like the home list, and a
 * query inside a genre keeps to that genre. A query with no match shows a toast and an empty list.
 * Queries go straight to onQueryTextSubmit once the options menu is built.
 */
package man.appworld.ar;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.FragmentNavDrawer;
import man.appworld.ar.activity.Main;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void searchFindsMangaByNameWithinTheChosenGenreAndSaysWhenNothingMatches() {
        ArabicApp.start();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Waits for the first home page, so each search replaces a list that has already loaded.
        HomeJobTest.shown(main, 4);
        // Builds the options menu, which holds the search item on Home, before the first query is
        // sent.
        main.onCreateOptionsMenu(new MenuBuilder(main));

        // Five titles hold an "a": a page of four, and the end of the list brings the fifth.
        main.onQueryTextSubmit("a");
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade", "Quiet Harbor"), HomeJobTest.shown(main, 4));
        ArabicApp.scrollToEnd(main.findViewById(R.id.mangaList));
        assertEquals("Red Lantern", HomeJobTest.shown(main, 5).get(4));

        // Within a genre (Action, the first genre row).
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Nine steps down from Home. Seven sections and two headings take rows 0 to 8, so row 9 is
        // the first genre.
        for (int i = 0; i < 9; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        HomeJobTest.shown(main, 2);
        main.onQueryTextSubmit("sky");
        // Of the genre's two manga only Sky Blade matches, and the lowercase "sky" query finds it.
        assertEquals(Collections.singletonList("Sky Blade"), HomeJobTest.shown(main, 1));

        main.onQueryTextSubmit("zzz");
        ArabicApp.waitUntil("the toast", () -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, HomeJobTest.shown(main, 0).size());
        // The failed query is still recorded as AppHelper.lastTitle.
        assertEquals("zzz", AppHelper.lastTitle);
    }
}
