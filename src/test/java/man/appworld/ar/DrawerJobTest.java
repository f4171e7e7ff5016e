package man.appworld.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.Menu;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import androidx.appcompat.view.menu.MenuBuilder;

import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.FragmentNavDrawer;
import man.appworld.ar.activity.Main;

@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /**
     * Finds the drawer fragment by its container id. The cast assumes the fragment held there is a
     * FragmentNavDrawer.
     */
    private static FragmentNavDrawer drawer(Main main) {
        return (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    @Test
    public void theDrawerOpensEachSectionWithItsOwnTitleAndMenu() {
        ArabicApp.start();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Title and an item of its menu per drawer row, from Home down to Comment.
        String[] titles = {"Home", "Favorites", "Follow", "Downloads", "Recent", "Settings", "Comments"};
        // A zero marks a section with no expected item. For those sections the loop checks instead
        // that the search item is absent.
        int[] items = {R.id.action_search, R.id.action_update_only, R.id.action_update_only, R.id.action_update_only, R.id.action_clear, 0, 0};
        FragmentNavDrawer drawer = drawer(main);
        for (int row = 0; row < titles.length; row++) {
            // What the D-pad keys do in the open drawer: down moves the highlight, center opens the row.
            if (row > 0) drawer.scrollAndSelectDown();
            drawer.openSelected();
            ArabicApp.waitUntil("the section", () -> true);
            // A fresh menu on each pass, so items built for an earlier section cannot satisfy this
            // section's checks.
            Menu menu = new MenuBuilder(main);
            main.onCreateOptionsMenu(menu);
            assertEquals(titles[row], main.getSupportActionBar().getTitle().toString());
            if (items[row] != 0) assertNotNull(titles[row], menu.findItem(items[row]));
            else assertNull(titles[row], menu.findItem(R.id.action_search));
        }
    }
}
