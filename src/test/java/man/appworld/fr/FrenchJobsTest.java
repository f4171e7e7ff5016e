package man.appworld.fr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.MangaJsonStore;
import app.core.MangaSiteScraper;
import app.core.PrefsHelper;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.fr.activity.Detail;
import man.appworld.fr.activity.FragmentComment;
import man.appworld.fr.activity.FragmentDownload;
import man.appworld.fr.activity.FragmentFavorites;
import man.appworld.fr.activity.FragmentFollow;
import man.appworld.fr.activity.FragmentHome;
import man.appworld.fr.activity.FragmentNavDrawer;
import man.appworld.fr.activity.FragmentRecent;
import man.appworld.fr.activity.FragmentSetting;
import man.appworld.fr.activity.Main;
import man.appworld.fr.activity.Search;
import man.appworld.module.MangaInfo;

/**
 * The jobs of the French language (man.appworld.fr) against the stand-in fr.ninemanga.com (the
 * source's template 9, which the data API's french.tvt lists alone), rendering the catalogue's six
 * manga (stubs/server/catalogue.json), four to a listing page.
 */
@RunWith(RobolectricTestRunner.class)
public class FrenchJobsTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    private Context context;
    private PrefsHelper prefs;

    /** What Root leaves behind when the reader picks FR, for a reader who has opened the drawer before. */
    @Before
    public void chooseFrench() {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "FR").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
        AppHelper.userAgentOverride = "fr";
        AppHelper.mangaLoaded = false;
        AppHelper.getInstance().reloadPreferences(context);
        AppHelper.getInstance().loadMangaSourceData();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHelper.setupStoragePaths(context, "MangaFrench_DL", "MangaFrench_CV2");
        ShadowStatFs.registerStats(context.getExternalFilesDirs(null)[0], 100000, 50000, 50000);
        prefs = AppHelper.getInstance().getPrefsHelper();
    }

    /** What the screens remember in statics is gone for the next test class, as in a new process. */
    @After
    public void forgetScreens() {
        AppHelper.currentManga = null;
        AppHelper.lastChapterUrl = AppHelper.lastChapterId = AppHelper.lastMangaId = AppHelper.lastPageUrl = AppHelper.lastTitle = "";
    }

    /** Runs the main looper until done holds; the app's background threads run meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        } while (!done.getAsBoolean());
    }

    /** Finger drags upwards over the list until it reaches its end, as a reader scrolls. */
    static void swipeUp(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 10 && list.canScrollVertically(1); i++) drag(list);
    }

    static void drag(RecyclerView list) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 400, 0));
        for (int y = 380; y >= 100; y -= 20)
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400 - y, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x, 100, 0));
        waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    /** The list the screen shows once pending work on the main thread has run. */
    static RecyclerView listOf(Activity activity, int id) throws InterruptedException {
        waitFor(() -> true);
        return activity.findViewById(id);
    }

    /** The names a list screen's adapter holds. */
    @SuppressWarnings("unchecked")
    static List<String> names(RecyclerView list) {
        try {
            Field field = list.getAdapter().getClass().getDeclaredField("mangaList");
            field.setAccessible(true);
            List<String> names = new ArrayList<>();
            for (MangaInfo m : new ArrayList<>((List<MangaInfo>) field.get(list.getAdapter()))) names.add(m.name);
            return names;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row's view, laid out by the list. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static Main startMain() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** The D-pad path through the drawer: move the highlight down by steps rows and open that row. */
    static void openDrawerRow(Main main, int steps) throws InterruptedException {
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        for (int i = 0; i < steps; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        waitFor(() -> true);
    }

    static Menu menuOf(Activity activity) {
        Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    <T extends Activity> T startFrom(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    Detail openDetail(String name, String id, int chapterCount) throws InterruptedException {
        MangaInfo manga = new MangaInfo();
        manga.name = name;
        manga.link = MangaSiteScraper.ninemangaHost + "/manga/" + id + ".html";
        AppHelper.currentManga = manga;
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView chapters = detail.findViewById(2131427922);
        waitFor(() -> chapters.getAdapter().getItemCount() == chapterCount);
        return detail;
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() throws Exception {
        Main main = startMain();
        Class<?>[] screens = {FragmentHome.class, FragmentFavorites.class, FragmentFollow.class, FragmentDownload.class,
                FragmentRecent.class, FragmentSetting.class, FragmentComment.class};
        String[] titles = {"Home", "Favorites", "Follow", "Downloads", "Recent", "Settings", "Comments"};
        int[] menuItems = {R.id.opt_nm_lasted, R.id.sort_default, R.id.sort_default, R.id.sort_default, R.id.action_clear, 0, 0};
        for (int row = 0; row < 7; row++) {
            if (row > 0) openDrawerRow(main, 1);
            assertEquals(screens[row], main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
            Menu menu = menuOf(main);
            assertEquals(titles[row], main.getSupportActionBar().getTitle());
            if (menuItems[row] == 0) assertEquals(0, menu.size());
            else assertNotNull(menu.findItem(menuItems[row]));
        }
    }

    @Test
    public void homeListsTheSitesMangaWithPagingSortAndGenres() throws Exception {
        Main main = startMain();
        RecyclerView list = main.findViewById(R.id.list);
        // Default order "category/index": most viewed first, four to a page.
        waitFor(() -> names(list).size() == 4);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade", "Star Kitchen", "Night School"), names(list));
        // Scrolling to the end loads page 2.
        swipeUp(list);
        waitFor(() -> names(list).size() == 6);

        shadowOf(main).clickMenuItem(R.id.opt_nm_lasted);
        assertEquals(MangaSiteScraper.ninemangaIndexUrls[2], main.getSharedPreferences("MangaFrenchInfo", 0).getString("MANGA_SORT", ""));
        RecyclerView newest = listOf(main, R.id.list);
        waitFor(() -> names(newest).size() == 4);
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Night School", "Sky Blade"), names(newest));

        // Drawer rows: 8-9 statuses, 11.. genres ("Action" is row 11).
        openDrawerRow(main, 11);
        menuOf(main);
        assertEquals("Action", main.getSupportActionBar().getTitle().toString());
        RecyclerView action = listOf(main, R.id.list);
        waitFor(() -> names(action).size() == 2);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), names(action));
    }
}
