package man.appworld.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.module.MangaHolder;
import man.appworld.module.MenuHolder;
import man.appworld.ru.activity.FragmentNavDrawer;
import man.appworld.ru.activity.Main;

/**
 * The RU jobs, each from the Russian Main (or the screen it opens) on the stand-in native site.
 */
@RunWith(RobolectricTestRunner.class)
public class RussianJobsTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<Main> started;

    @Before
    public void chooseRussian() {
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "RU").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
    }

    Main startMain() {
        started = Robolectric.buildActivity(Main.class).setup();
        return started.get();
    }

    /** Lets the background work of the test post its results, then closes the screen, so none of it reaches the next test. */
    @After
    public void closeMain() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (started != null) started.pause().stop().destroy();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static RecyclerView list(Main main, int id) {
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return screen.getView().findViewById(id);
    }

    /** The titles the list shows, each bound as the screen binds it. */
    static List<String> titles(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            if (row instanceof MangaHolder && ((MangaHolder) row).txtManga != null) {
                adapter.bindViewHolder(row, i);
                titles.add(((MangaHolder) row).txtManga.getText().toString());
            }
        }
        return titles;
    }

    static List<String> waitForTitles(Main main, int id, int count) throws InterruptedException {
        waitFor(() -> list(main, id).getAdapter().getItemCount() >= count && titles(list(main, id)).size() >= count);
        return titles(list(main, id));
    }

    @Test
    public void drawerOpensEachSectionWithItsOwnTitleAndMenu() throws Exception {
        Main main = startMain();
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        RecyclerView rows = (RecyclerView) drawer.getView();
        int[] titles = {R.string.drawer_home, R.string.drawer_favorites, R.string.drawer_follow, R.string.drawer_download,
                R.string.drawer_recent, R.string.drawer_setting, R.string.drawer_comment};
        int[] menuItem = {R.id.action_search, R.id.action_edit, R.id.action_edit, R.id.action_edit, R.id.action_clear, 0, 0};
        for (int i = 0; i < titles.length; i++) {
            if (i > 0) drawer.scrollAndSelectDown();
            drawer.openSelected();
            shadowOf(Looper.getMainLooper()).idle();
            Menu menu = new MenuBuilder(main);
            main.onCreateOptionsMenu(menu);
            String title = main.getString(titles[i]);
            assertEquals(title, main.getSupportActionBar().getTitle());
            assertEquals(title, ((MenuHolder) rows.findViewHolderForAdapterPosition(i)).tvTitle.getText().toString());
            if (menuItem[i] != 0) assertNotNull(title, menu.findItem(menuItem[i]));
            else assertEquals(title, 0, menu.size());
        }
    }

    @Test
    public void homeListsTheSiteWithPagingSortingAndGenres() throws Exception {
        Main main = startMain();
        // pages of four, by name
        assertEquals(Arrays.asList("Iron Garden", "Night School", "Quiet Harbor", "Red Lantern"), waitForTitles(main, R.id.mangaListView, 4));
        RecyclerView home = list(main, R.id.mangaListView);
        home.scrollToPosition(3);
        home.fling(0, 8000);
        assertEquals(Arrays.asList("Iron Garden", "Night School", "Quiet Harbor", "Red Lantern", "Sky Blade", "Star Kitchen"),
                waitForTitles(main, R.id.mangaListView, 6));

        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.action_pop));
        waitFor(() -> list(main, R.id.mangaListView) != home);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade", "Star Kitchen", "Night School"), waitForTitles(main, R.id.mangaListView, 4));

        // the first genre row (Боевик, action) lists that genre in the chosen order
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        for (int i = 0; i < 8; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        shadowOf(Looper.getMainLooper()).idle();
        main.onCreateOptionsMenu(new MenuBuilder(main));
        assertEquals("Боевик", main.getSupportActionBar().getTitle());
        waitFor(() -> list(main, R.id.mangaListView).getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), titles(list(main, R.id.mangaListView)));
    }

    @Test
    public void searchFindsMangaByNameAndShowsNoMatch() throws Exception {
        Main main = startMain();
        main.onCreateOptionsMenu(new MenuBuilder(main));
        main.onQueryTextSubmit("star");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Star Kitchen"), waitForTitles(main, R.id.list, 1));

        main.onQueryTextSubmit("no such manga");
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, titles(list(main, R.id.list)).size());
    }
}
