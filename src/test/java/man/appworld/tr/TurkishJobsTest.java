package man.appworld.tr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaHolder;
import man.appworld.tr.activity.*;

/** The Turkish source's jobs, each started from its Main against the stand-in site puzzmos.com. */
@RunWith(RobolectricTestRunner.class)
public class TurkishJobsTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void source() {
        RuntimeEnvironment.getApplication().getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "TR").commit();
        AppHelper.getInstance().reloadPreferences(RuntimeEnvironment.getApplication());
        AppHelper.mangaList.clear();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Main startMain() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    /**
     * Picks drawer row n the way the remote control does: up to the top, down n times, center.
     * The drawer's slide animation needs drawing, which Robolectric does not do, so the test ends
     * the slide itself.
     */
    static void openDrawerRow(Main main, int row) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        for (int i = 0; i < 20; i++) main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        for (int i = 0; i < row; i++) main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The names the list shows, row by row (its loading row left out). */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row instanceof MangaHolder && ((MangaHolder) row).txtManga != null)
                names.add(((MangaHolder) row).txtManga.getText().toString());
        }
        return names;
    }

    /** A finger drag upwards over the list, as when the reader pulls up its last rows. */
    static void dragUp(RecyclerView list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * list.getHeight() * 0.06f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - list.getHeight() * 0.6f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Waits until the current screen's list shows exactly these names. */
    static void awaitNames(Main main, int listId, String... expected) {
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        while (!seen.equals(List.of(expected))) {
            if (System.currentTimeMillis() > end) assertEquals(List.of(expected), seen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            seen = names(list(main, listId));
        }
    }

    static RecyclerView list(Main main, int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(id);
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() {
        Main main = startMain();
        int[] titles = {2131951927, 2131951925, 2131951926, 2131951924, 2131951928, 2131951929, 2131951923};
        Class<?>[] screens = {FragmentHome.class, FragmentFavorites.class, FragmentFollow.class, FragmentDownload.class,
                FragmentRecent.class, FragmentSetting.class, FragmentComment.class};
        int[] menuItems = {R.id.menu_search, R.id.action_edit, R.id.action_edit, R.id.action_edit, R.id.action_clear, 0, 0};
        for (int row = 0; row < titles.length; row++) {
            openDrawerRow(main, row);
            assertEquals(screens[row], main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
            assertEquals(AppHelper.getStringRes(titles[row]), main.getSupportActionBar().getTitle());
            Menu menu = shadowOf(main).getOptionsMenu();
            if (menuItems[row] == 0) assertEquals(0, menu.size());
            else assertNotNull(menu.findItem(menuItems[row]));
        }
    }

    @Test
    public void homeListsTheSitesMangaWithPagingSortingAndGenres() {
        Main main = startMain();
        // Newest update first, four to a page: the second page comes when the list is pulled past its end.
        awaitNames(main, R.id.mangaList, "Star Kitchen", "Iron Garden", "Sky Blade", "Night School");
        dragUp(list(main, R.id.mangaList));
        awaitNames(main, R.id.mangaList, "Star Kitchen", "Iron Garden", "Sky Blade", "Night School", "Quiet Harbor", "Red Lantern");

        shadowOf(main).clickMenuItem(R.id.sort_name);
        awaitNames(main, R.id.mangaList, "Iron Garden", "Night School", "Quiet Harbor", "Red Lantern");

        // Row 12 is the first genre, "Aksiyon"; row 8 the first status, "Tamamlanmış".
        openDrawerRow(main, 12);
        awaitNames(main, R.id.mangaList, "Iron Garden", "Sky Blade");
        assertEquals("Aksiyon", main.getSupportActionBar().getTitle());
        openDrawerRow(main, 8);
        awaitNames(main, R.id.mangaList, "Quiet Harbor", "Red Lantern");
    }
}
