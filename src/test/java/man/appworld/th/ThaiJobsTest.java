/*
 * Robolectric tests that drive the Thai source's screens from the user's side and check what they
 * show and store. Each test seeds shared preferences or stored manga, starts Main or a screen
 * reached from it, and then polls the main looper until background loads have posted their
 * results. The helpers share one approach: a RecyclerView is laid out at a fixed tall size so its
 * rows exist as children, and those rows are then read, tapped or clicked. Screens opened by a
 * click are captured from the shadow's next started intent and built with Robolectric, so their
 * extras arrive as the app sent them. setUp runs before every test and resets the source choice
 * and AppHelper's static search state.
 */
package man.appworld.th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static man.appworld.Screens.drawer;
import static man.appworld.Screens.menuOf;
import static man.appworld.Screens.recycle;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.MangaThaiSite;
import app.core.AdManager;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.PageLoadingWebView;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.th.activity.FragmentComment;
import man.appworld.th.activity.FragmentDownload;
import man.appworld.th.activity.FragmentFavorites;
import man.appworld.th.activity.FragmentFollow;
import man.appworld.th.activity.FragmentHome;
import man.appworld.th.activity.FragmentRecent;
import man.appworld.th.activity.FragmentSearch;
import man.appworld.th.activity.FragmentSetting;
import man.appworld.th.activity.AddDownload;
import man.appworld.th.activity.Chapter;
import man.appworld.th.activity.Detail;
import man.appworld.th.activity.Main;
import man.appworld.th.activity.SearchByAuthor;
import man.appworld.th.service.MangaJobService;
import man.appworld.th.service.NotificationIntentService;

/**
 * The Thai source's jobs, each started from its Main (or the screen the job opens) against the
 * stand-in site niceoppai.net rendered from the stand-in catalogue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class ThaiJobsTest {
    /**
     * A JUnit class rule, so one instance wraps the whole class rather than each test.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    /**
     * A per-test rule, so a fresh instance wraps each test method.
     */
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /**
     * The Robolectric application, set again in setUp before every test.
     */
    private Context app;

    @Before
    public void setUp() {
        // What Root leaves behind when Thai is picked, and a drawer the user has opened before.
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the source choice is stored before any activity in the
        // test reads it.
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "TH").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // Called after both writes so that the helper singleton, shared by every screen, sees the
        // values written above.
        AppHelper.getInstance().reloadPreferences(app);
        // These are static fields and outlive a single test in the same JVM, so they are cleared
        // here before each test.
        AppHelper.lastSearchQuery = "";
        AppHelper.lastTitle = "";
    }

    /** Runs the main looper until the condition holds (background threads post their results to it). */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline covers the whole wait. The condition is checked before the first idle, so a
        // condition that already holds returns at once without running the looper.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each pass advances the main looper by 20 ms of virtual time, then sleeps 20 ms of
            // real time so worker threads can finish and post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * The supplier is called once per check, and the value that ended the wait is the one
     * returned; it is not read a second time. found gets exactly one element, because it is added
     * to only on the check that returns true.
     */
    static <T> T waitFor(String what, java.util.function.Supplier<T> value) throws InterruptedException {
        List<T> found = new ArrayList<>();
        waitUntil(what, () -> {
            T v = value.get();
            if (v != null) found.add(v);
            return v != null;
        });
        return found.get(0);
    }

    /** Lays the list out tall enough for all its rows. */
    static void layout(RecyclerView rv) {
        rv.requestLayout();
        // Exact measure specs of 720 by 8000 px: the lists in these tests are short enough that
        // every row fits and is bound as a child, which names and row rely on. Rows beyond 8000 px
        // would not be laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 8000);
    }

    /** The names the list shows, top to bottom. */
    static List<String> names(RecyclerView rv) {
        // Only laid-out children are read. Rows without a txtManga view, such as a loading row,
        // are skipped, so they never count toward a list's size.
        layout(rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.txtManga);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    static View row(RecyclerView rv, int position) {
        // A list may refresh itself once more while it is laid out (Detail's does), so twice.
        layout(rv);
        layout(rv);
        // findViewHolderForAdapterPosition gives null for a position with no laid-out holder, so
        // asking for a row that is not shown fails here with a NullPointerException.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger tap on a row of a list that reports taps through RecyclerItemClickListener. */
    static void tap(RecyclerView rv, int position) {
        View row = row(rv, position);
        // The centre of the row in the list's own coordinates, which is where the list expects
        // touch events dispatched to it.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and then UP at the same point 10 ms later, which the item-click listener's gesture
        // detection reads as a single tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Two taps close together would make a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    Main startMain() throws InterruptedException {
        // setup() runs the full create, start and resume sequence and makes the activity visible.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The first screen is added by Main asynchronously, so callers must not read the container
        // before this wait returns.
        waitUntil("the first screen", () -> shown(main) != null);
        return main;
    }

    static Fragment shown(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Opens the drawer and taps one of its rows; the screen changes as the drawer closes. Robolectric
     * draws no frames, so the drawer's slide animations are finished at once here.
     */
    static void pick(Main main, int position) throws InterruptedException {
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // false skips the slide animation, so the drawer's rows are laid out and tappable at once.
        layout.openDrawer(GravityCompat.START, false);
        tap(drawer(main), position);
        layout.closeDrawer(GravityCompat.START, false);
        // Runs the screen change that was posted when the drawer closed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names the list of the screen in the container shows. */
    static List<String> shownNames(Main main, int listId) {
        Fragment screen = shown(main);
        // Gives an empty list while the container has no fragment or the fragment has no view yet,
        // so callers can poll this before the screen exists.
        return screen == null || screen.getView() == null ? List.of() : names(screen.getView().findViewById(listId));
    }

    /** The list of the screen in the container, once it shows the given number of manga. */
    static RecyclerView list(Main main, int listId, int count) throws InterruptedException {
        // The count must match exactly. Because names skips rows with no manga name, a loading row
        // at the end does not stop the wait from ending.
        waitUntil(count + " manga", () -> shownNames(main, listId).size() == count);
        return shown(main).getView().findViewById(listId);
    }

    static List<String> menuTitles(Activity activity) {
        // A fresh MenuBuilder is filled by calling onCreateOptionsMenu directly.
        // onPrepareOptionsMenu is not run, and MenuBuilder.size counts hidden items too, so the
        // titles include items the screen may be hiding at that moment (for example "Done").
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() throws Exception {
        Main main = startMain();
        // The three arrays are parallel and indexed by drawer row: for p = 4 the screen must be
        // FragmentRecent, titled "Recent", with the menu "Updated only" and "Clear".
        Class<?>[] screens = {FragmentHome.class, FragmentFavorites.class, FragmentFollow.class, FragmentDownload.class,
                FragmentRecent.class, FragmentSetting.class, FragmentComment.class};
        String[] titles = {"Home", "Favorites", "Follow", "Downloads", "Recent", "Settings", "Comments"};
        List<List<String>> menus = Arrays.asList(Arrays.asList("Search", "Sort"), Arrays.asList("Updated only", "Edit", "Remove", "Done", "Sort"),
                Arrays.asList("Updated only", "Edit", "Remove", "Done", "Sort"), Arrays.asList("Updated only", "Edit", "Remove", "Done", "Sort"),
                Arrays.asList("Updated only", "Clear"), List.of(), List.of());
        for (int p = 0; p < 7; p++) {
            pick(main, p);
            // Copied into an effectively final local so the lambda below can read it.
            int position = p;
            waitUntil(titles[p], () -> screens[position].isInstance(shown(main)));
            assertEquals(titles[p], main.getSupportActionBar().getTitle());
            assertEquals(menus.get(p), menuTitles(main));
        }
        // Row 8 on is one genre each (row 7 is their header): Home on that category.
        pick(main, 8 + Arrays.asList(MangaThaiSite.genres).indexOf("Comedy"));
        // list() waits for the genre's two results before their names are read.
        assertEquals(Arrays.asList("Star Kitchen", "Night School"), names(list(main, R.id.gv_manga_main, 2)));
        assertEquals("Comedy", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Search", "Sort"), menuTitles(main));
    }

    @Test
    public void homeListsTheSiteWithPagingSortsAndGenres() throws Exception {
        Main main = startMain();
        // Latest update first, four a page.
        RecyclerView home = list(main, R.id.gv_manga_main, 4);
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade", "Night School"), names(home));
        // At the bottom of the list the next page is appended.
        home.scrollToPosition(4);
        // scrollToPosition alone reports no scroll state change when the list is already idle, so
        // each listener is told the list went idle at the bottom. That is the call that makes the
        // screen fetch the next page.
        for (RecyclerView.OnScrollListener l : scrollListeners(home)) l.onScrollStateChanged(home, RecyclerView.SCROLL_STATE_IDLE);
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade", "Night School", "Quiet Harbor", "Red Lantern"),
                names(list(main, R.id.gv_manga_main, 6)));

        // Sorting by name is expected to show in two places: the menu item's title becomes "A-Z"
        // and the choice is saved under MANGA_SORT in MangaThaiInfo.
        shadowOf(main).clickMenuItem(R.id.sort_name);
        assertEquals("A-Z", menuOf(main).findItem(R.id.sort_name).getTitle().toString());
        assertEquals("name-az", main.getSharedPreferences("MangaThaiInfo", 0).getString("MANGA_SORT", ""));
        // The sorted list reloads in the background, so the test polls for it. The page holds
        // four, so the first four names in alphabetical order are expected.
        waitUntil("the list by name", () -> shownNames(main, R.id.gv_manga_main).equals(Arrays.asList("Iron Garden", "Night School", "Quiet Harbor", "Red Lantern")));

        // A genre picked after the name sort still lists its own manga, here the two Action
        // titles.
        pick(main, 8 + Arrays.asList(MangaThaiSite.genres).indexOf("Action"));
        waitUntil("the Action genre", () -> "Action".contentEquals(main.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), names(list(main, R.id.gv_manga_main, 2)));
    }

    @SuppressWarnings("unchecked")
    static List<RecyclerView.OnScrollListener> scrollListeners(RecyclerView rv) throws Exception {
        // This reads a private RecyclerView field by its library-internal name, so the helper
        // depends on that name staying the same in the RecyclerView library version in use.
        java.lang.reflect.Field field = RecyclerView.class.getDeclaredField("mScrollListeners");
        field.setAccessible(true);
        // A copy, so listeners that add or remove listeners while they are called do not disturb
        // the loop in the caller.
        return new ArrayList<>((List<RecyclerView.OnScrollListener>) field.get(rv));
    }

    @Test
    public void searchFindsMangaByNameAndSortAndShowsNoMatchAsAnEmptyList() throws Exception {
        // Written before Main starts, so the search runs with the most-popular order; that order
        // is why the three hits come out by views rather than by name.
        app.getSharedPreferences("MangaThaiInfo", 0).edit().putString("MANGA_SORT", "most-popular").commit();
        Main main = startMain();
        // Calls Main's query handler directly, as the search view would on submit.
        main.onQueryTextSubmit("ar");
        waitUntil("the search screen", () -> shown(main) instanceof FragmentSearch);
        // "ar" is in three titles, most viewed first.
        assertEquals(Arrays.asList("Iron Garden", "Star Kitchen", "Quiet Harbor"), names(list(main, R.id.list, 3)));

        Fragment first = shown(main);
        main.onQueryTextSubmit("nothing like it");
        // Each submit puts a new fragment in the container. The wait accepts only a fragment that
        // differs from the first search and is resumed, so the first search's results are not
        // mistaken for the second's.
        Fragment search = waitFor("the second search", () -> shown(main) != first && shown(main).isResumed() ? shown(main) : null);
        // loadingMore is a private flag read by reflection. The wait ends only when it is false,
        // meaning the search has come back.
        java.lang.reflect.Field loading = FragmentSearch.class.getDeclaredField("loadingMore");
        loading.setAccessible(true);
        waitUntil("the search to end", () -> {
            try {
                return !loading.getBoolean(search);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // No row: the loading row goes once the combined search is back, and the notice shows.
        RecyclerView results = search.getView().findViewById(R.id.list);
        // With no match the adapter ends with zero items, and the loading row counts as an item
        // until it goes, so the test waits for a count of 0 rather than an empty names list.
        waitUntil("the loading row to go", () -> results.getAdapter().getItemCount() == 0);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }

    /** Taps a row of the shown list and starts the screen it opens. */
    static <T extends Activity> T open(Activity from, RecyclerView rv, int position, Class<T> screen) {
        // The click goes to the row's contentLayout, the view that carries the click handler, and
        // not to the row itself.
        row(rv, position).findViewById(R.id.contentLayout).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Built from the captured intent, so the new activity gets exactly the extras the click
        // put in.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The chapter names the Detail list shows, once it shows the given number and no loading row. */
    static List<String> chapters(RecyclerView rv, int count) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        waitUntil(count + " chapters", () -> {
            layout(rv);
            shown.clear();
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView name = rv.getChildAt(i).findViewById(R.id.txtChapterName);
                // Hidden or empty name views are skipped, so a row that exists but is not filled
                // yet does not count as a chapter.
                if (name != null && name.getVisibility() == View.VISIBLE && name.getText().length() > 0) shown.add(name.getText().toString());
            }
            // The chapters can show before the loading row goes (the list fills in place): taps
            // wait for it, since it shifts the rows by one.
            return shown.size() == count && rv.getAdapter().getItemCount() == count;
        });
        return shown;
    }

    Detail openSkyBlade() throws InterruptedException {
        Main main = startMain();
        RecyclerView home = list(main, R.id.gv_manga_main, 4);
        // The row is found by name, so the test does not depend on where Sky Blade falls in the
        // update order.
        return open(main, home, names(home).indexOf("Sky Blade"), Detail.class);
    }

    @Test
    public void detailShowsInfoAndChaptersAndFavouritesAndFollows() throws Exception {
        Detail detail = openSkyBlade();
        // Chapters are listed newest first.
        assertEquals(Arrays.asList("Chapter 3", "Chapter 2", "Chapter 1"), chapters(detail.findViewById(R.id.lst_detail), 3));
        // The fields are filled as the detail page loads; the chapter rows may come first.
        waitUntil("the author", () -> "Rin Aoki".contentEquals(((TextView) detail.findViewById(R.id.txt_author)).getText()));
        assertTrue(((TextView) detail.findViewById(R.id.txt_desc)).getText().toString().startsWith("A young swordsman climbs"));
        // The update date and view count are checked as the screen formats them, with the views
        // grouped by thousands.
        assertEquals("2024-03-01", ((TextView) detail.findViewById(R.id.txt_update)).getText().toString());
        assertEquals("98,210 views", ((TextView) detail.findViewById(R.id.txt_views)).getText().toString());

        // Each menu action adds the manga's name to its own stored list. The stored manga already
        // holds all three chapters, which shows the detail load is saved as well as shown.
        shadowOf(detail).clickMenuItem(R.id.action_favorite);
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        assertEquals(List.of("Sky Blade"), AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES"));
        assertEquals(List.of("Sky Blade"), AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
        assertEquals(3, MangaJsonStore.loadManga("Sky Blade").chapterList.size());
    }

    /** The page the reader shows, once it holds the given chapter's pages. */
    static String readerPage(Chapter reader, String chapter, int pages) throws InterruptedException {
        // The reader's HTML is read from the last loadDataWithBaseURL call. A page counts only if
        // it has this chapter's last page image and not the next one, so for chapter 2 with three
        // pages, page 3 must be present and page 4 absent. This keeps an earlier, longer or
        // half-built page from matching.
        WebView web = reader.findViewById(R.id.webView);
        return waitFor("chapter " + chapter, () -> {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
            return page != null && page.data.contains("/sky-blade/" + chapter + "/" + pages + ".png")
                    && !page.data.contains("/sky-blade/" + chapter + "/" + (pages + 1) + ".png") ? page.data : null;
        });
    }

    @Test
    public void readerShowsPagesMovesBetweenChaptersMarksReadAndFillsRecent() throws Exception {
        Detail detail = openSkyBlade();
        RecyclerView chapters = detail.findViewById(R.id.lst_detail);
        chapters(chapters, 3);
        // Chapter 2 of three: the reader fetches its three pages from the site's paged reader.
        Chapter reader = open(detail, chapters, 1, Chapter.class);
        String page = readerPage(reader, "2", 3);
        for (int p = 1; p <= 3; p++) assertTrue(page.contains("https://www.niceoppai.net/pages/sky-blade/2/" + p + ".png"));
        // A middle chapter's page carries both the previous and the next chapter calls.
        assertTrue(page.contains("previousChap()") && page.contains("nextChap()"));

        // The object the page's script reaches as "AndroidFunction". Calling its methods directly
        // stands for a tap on the page's chapter buttons.
        Chapter.ScriptBridge bridge = (Chapter.ScriptBridge) shadowOf((WebView) reader.findViewById(R.id.webView)).getJavascriptInterface("AndroidFunction");
        bridge.nextChapter();
        // Chapter 3 is the newest and has two pages. Chapter 1, the oldest, is reached with two
        // steps back through chapter 2.
        assertTrue(readerPage(reader, "3", 2).contains("previousChap()"));
        bridge.previousChapter();
        readerPage(reader, "2", 3);
        bridge.previousChapter();
        assertTrue(readerPage(reader, "1", 3).contains("nextChap()"));

        // After visiting chapters 2, 3, 2 and 1, every stored chapter is marked read. Index 1
        // (chapter 2) keeps the three image links the reader fetched.
        MangaInfo stored = MangaJsonStore.loadManga("Sky Blade");
        for (MangaInfo.ChapterInfo c : stored.chapterList) assertTrue(c.name, c.isRead);
        assertEquals(3, stored.chapterList.get(1).imageList.size());

        // A new Main reads the Recent list that the reader filled; drawer row 4 is Recent.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        pick(main, 4);
        assertEquals(List.of("Sky Blade"), names(list(main, R.id.mangaList, 1)));
    }

    /** A chapter left for the next one and opened again goes back to where the reader was, not to its top. */
    @Test
    public void readerReturningToAChapterKeepsTheSpotLeft() throws Exception {
        Detail detail = openSkyBlade();
        RecyclerView chapters = detail.findViewById(R.id.lst_detail);
        chapters(chapters, 3);
        // Row 1 is chapter 2 once the list no longer shows its loading row.
        waitUntil("chapter 2 in row 1", () -> ((TextView) row(chapters, 1).findViewById(R.id.txtChapterName)).getText().toString().equals("Chapter 2"));
        Chapter reader = open(detail, chapters, 1, Chapter.class);
        readerPage(reader, "2", 3);
        WebView web = reader.findViewById(R.id.webView);
        // Leaves chapter 2 scrolled down 400 px before moving on, so the return can be told apart
        // from a fresh open.
        web.scrollTo(0, 400);
        Chapter.ScriptBridge bridge = (Chapter.ScriptBridge) shadowOf(web).getJavascriptInterface("AndroidFunction");
        bridge.nextChapter();
        readerPage(reader, "3", 2);
        bridge.previousChapter();
        // A page built to restore the spot left must not contain the script call that jumps back
        // to the top.
        assertFalse(readerPage(reader, "2", 3).contains("window.scrollTo(0, 0)"));
    }

    @Test
    public void autoScrollGoesOnWhenTheReaderComesBack() throws Exception {
        // Auto-scroll is switched on before the reader is opened.
        AppHelper.getInstance().setAutoScroll(app, true);
        Detail detail = openSkyBlade();
        RecyclerView chapters = detail.findViewById(R.id.lst_detail);
        chapters(chapters, 3);
        row(chapters, 1).findViewById(R.id.contentLayout).performClick();
        // The controller is kept, not only the activity, so that the lifecycle can be driven
        // below.
        ActivityController<Chapter> reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup();
        readerPage(reader.get(), "2", 3);
        // Stops and restarts the reader as leaving and returning would. Then 400 ms of looper time
        // must raise the scroll position, which shows auto-scroll started again on return.
        reader.pause().stop().restart().start().resume();
        WebView web = reader.get().findViewById(R.id.webView);
        int y = web.getScrollY();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(web.getScrollY() > y);
    }

    @Test
    public void searchByAuthorListsTheAuthorsManga() throws Exception {
        Detail detail = openSkyBlade();
        chapters(detail.findViewById(R.id.lst_detail), 3);
        // The author button starts SearchByAuthor, which is built from that intent. The author has
        // two manga in the catalogue.
        detail.findViewById(R.id.btn_search_by_author).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        SearchByAuthor byAuthor = Robolectric.buildActivity(SearchByAuthor.class, started).setup().get();
        RecyclerView list = byAuthor.findViewById(R.id.mangaList);
        waitUntil("the author's manga", () -> names(list).size() == 2);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), names(list));
    }

    @Test
    public void downloadSavesPickedChaptersShowsThemAndDeletingFreesStorage() throws Exception {
        // A mounted card with room on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs takes the block count, free blocks and available blocks, here 1000, 500 and
        // 500, so the storage check sees free space.
        ShadowStatFs.registerStats(app.getExternalFilesDirs(null)[0], 1000, 500, 500);
        Detail detail = openSkyBlade();
        chapters(detail.findViewById(R.id.lst_detail), 3);
        detail.findViewById(R.id.btn_download).performClick();
        // Started for a result. The intent is kept, so that the result can be delivered for it
        // below.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        AddDownload add = Robolectric.buildActivity(AddDownload.class, pick).setup().get();
        RecyclerView rows = add.findViewById(R.id.lstChapters);
        // Every chapter not read yet comes ticked; chapter 2 is unticked.
        row(rows, 1).performClick();
        // A tap on its box picks it again, listed once: a tap on the row then drops it for good.
        CompoundButton box = row(rows, 1).findViewById(R.id.cbxChapter);
        box.performClick();
        // The box click ticks chapter 2 again after the row click had unticked it.
        assertTrue(box.isChecked());
        row(rows, 1).performClick();
        // Confirming closes the picker and adds the manga to the stored DOWNLOAD list.
        shadowOf(add).clickMenuItem(R.id.action_download);
        assertTrue(add.isFinishing());
        assertEquals(List.of("Sky Blade"), AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
        // Hands Detail the picker's OK result, as the system would once AddDownload finishes.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent());

        // Chapters 3 (two pages) and 1 (three pages) are saved; chapter 2 is left alone.
        waitUntil("the download", () -> !MangaJsonStore.loadManga("Sky Blade").isDownloading);
        MangaInfo saved = MangaJsonStore.loadManga("Sky Blade");
        // Statuses run newest first: chapters 3 and 1, both picked, share one status, and chapter
        // 2 keeps another.
        assertEquals(Arrays.asList(2, 0, 2), Arrays.asList(saved.chapterList.get(0).downloadStatus,
                saved.chapterList.get(1).downloadStatus, saved.chapterList.get(2).downloadStatus));
        // The folder name is the manga's name with its space dropped. Each chapter folder is that
        // name plus the chapter number (SkyBlade3), with pages numbered from 1.jpg.
        File manga = new File(AppHelper.storageRootPath, "SkyBlade");
        // File.list gives no guaranteed order, so the names are sorted before they are compared.
        assertEquals(Arrays.asList("1.jpg", "2.jpg"), sorted(new File(manga, "SkyBlade3").list()));
        assertEquals(Arrays.asList("1.jpg", "2.jpg", "3.jpg"), sorted(new File(manga, "SkyBlade1").list()));

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Drawer row 3 is Downloads.
        pick(main, 3);
        RecyclerView downloads = list(main, R.id.mangaList, 1);
        waitUntil("the progress", () -> "100%".contentEquals(((TextView) row(downloads, 0).findViewById(R.id.txtPercent)).getText()));

        // Edit mode shows the row boxes. Ticking one and removing it deletes the manga's saved
        // pages and drops it from the stored list.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        row(downloads, 0).findViewById(R.id.cbxManga).performClick();
        shadowOf(main).clickMenuItem(R.id.action_remove);
        waitUntil("the emptied list", () -> shownNames(main, R.id.mangaList).isEmpty());
        assertEquals(0, FileUtils.sizeOfDirectory(manga));
        assertEquals(List.of(), AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
    }

    /** Removing downloads named in Thai letters only (their folder names keep none) leaves the other downloads alone. */
    @Test
    public void removingMangaWithThaiOnlyNamesKeepsTheOtherDownloads() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getExternalFilesDirs(null)[0], 1000, 500, 500);
        // Two names written only in Thai letters. One is removed with the row's swipe delete
        // button and the other with edit and remove.
        String swiped = "\u0e14\u0e32\u0e1a\u0e1f\u0e49\u0e32", removed = "\u0e17\u0e30\u0e40\u0e25";
        for (String name : new String[]{swiped, removed}) {
            // Only the stored records and the DOWNLOAD list are set up; neither manga has any
            // files on storage.
            MangaInfo manga = new MangaInfo();
            manga.name = name;
            MangaJsonStore.saveManga(manga);
        }
        AppHelper.getInstance().getPrefsHelper().putStringList("DOWNLOAD", Arrays.asList(swiped, removed));
        Main main = startMain();
        // Another manga's saved page under the storage root. It must survive both removals.
        File other = new File(AppHelper.storageRootPath, "SkyBlade/SkyBlade3/1.jpg");
        FileUtils.writeStringToFile(other, "page", "UTF-8");
        pick(main, 3);
        RecyclerView downloads = list(main, R.id.mangaList, 2);
        // The row's swipe delete, then edit and remove.
        row(downloads, shownNames(main, R.id.mangaList).indexOf(swiped)).findViewById(R.id.btnClear).performClick();
        waitUntil("the delete", () -> !AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD").contains(swiped));
        assertTrue(other.exists());
        // Waits for the list to drop to one row. The same RecyclerView is then reused for edit and
        // remove.
        list(main, R.id.mangaList, 1);
        shadowOf(main).clickMenuItem(R.id.action_edit);
        row(downloads, 0).findViewById(R.id.cbxManga).performClick();
        shadowOf(main).clickMenuItem(R.id.action_remove);
        waitUntil("the removal", () -> shownNames(main, R.id.mangaList).isEmpty());
        assertTrue(other.exists());
    }

    /** Removing downloads whose names climb out of the storage folder ("../") empties no folder outside it. */
    @Test
    public void removingMangaWithParentFolderNamesKeepsTheFoldersOutsideStorage() throws Exception {
        // Two names that start with a parent-folder step.
        String swiped = "../Sky Blade", removed = "../Red Lantern";
        for (String name : new String[]{swiped, removed}) {
            MangaInfo manga = new MangaInfo();
            manga.name = name;
            MangaJsonStore.saveManga(manga);
        }
        AppHelper.getInstance().getPrefsHelper().putStringList("DOWNLOAD", Arrays.asList(swiped, removed));
        Main main = startMain();
        // Files in the storage root's parent, in folders named as these manga would be with their
        // spaces dropped and the "../" followed.
        File parent = new File(AppHelper.storageRootPath).getParentFile();
        File[] outside = {new File(parent, "SkyBlade/1.jpg"), new File(parent, "RedLantern/1.jpg")};
        for (File file : outside) FileUtils.writeStringToFile(file, "page", "UTF-8");
        // Creates the storage root itself, since the writes above only created folders in its
        // parent.
        new File(AppHelper.storageRootPath).mkdirs();
        pick(main, 3);
        RecyclerView downloads = list(main, R.id.mangaList, 2);
        row(downloads, shownNames(main, R.id.mangaList).indexOf(swiped)).findViewById(R.id.btnClear).performClick();
        waitUntil("the delete", () -> !AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD").contains(swiped));
        // The first outside file is checked after the swipe delete, and the second after edit and
        // remove.
        assertTrue(outside[0].exists());
        list(main, R.id.mangaList, 1);
        shadowOf(main).clickMenuItem(R.id.action_edit);
        row(downloads, 0).findViewById(R.id.cbxManga).performClick();
        shadowOf(main).clickMenuItem(R.id.action_remove);
        waitUntil("the removal", () -> shownNames(main, R.id.mangaList).isEmpty());
        assertTrue(outside[1].exists());
    }

    /**
     * Sorts a copy, because File.list order is unspecified.
     */
    static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void favoritesFollowAndRecentListSortAndRemove() throws Exception {
        // What Detail and the reader leave behind: the stored manga and the lists, newest first.
        for (String name : Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade", "Night School", "Quiet Harbor")) {
            MangaInfo manga = new MangaInfo();
            manga.name = name;
            // The link is the name lowercased with spaces turned into hyphens; "Star Kitchen"
            // gives star-kitchen.
            manga.link = "https://www.niceoppai.net/" + name.toLowerCase().replace(" ", "-") + "/";
            MangaJsonStore.saveManga(manga);
        }
        AppHelper.getInstance().getPrefsHelper().putStringList("FAVORITES", Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade"));
        AppHelper.getInstance().getPrefsHelper().putStringList("FOLLOW", List.of("Night School"));
        AppHelper.getInstance().getPrefsHelper().putStringList("RECENT", Arrays.asList("Quiet Harbor", "Sky Blade"));
        Main main = startMain();

        // Drawer row 1 is Favorites, shown in the stored order before any sort.
        pick(main, 1);
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade"), names(list(main, R.id.gv_manga_main, 3)));
        shadowOf(main).clickMenuItem(R.id.sort_name);
        waitUntil("favorites by name", () -> shownNames(main, R.id.gv_manga_main).equals(Arrays.asList("Iron Garden", "Sky Blade", "Star Kitchen")));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        RecyclerView favorites = shown(main).getView().findViewById(R.id.gv_manga_main);
        // In edit mode a click on the row's content ticks it. Row 1 of the name-sorted list is Sky
        // Blade.
        row(favorites, 1).findViewById(R.id.contentLayout).performClick();
        shadowOf(main).clickMenuItem(R.id.action_remove);
        waitUntil("Sky Blade removed", () -> shownNames(main, R.id.gv_manga_main).equals(Arrays.asList("Iron Garden", "Star Kitchen")));
        // The stored list keeps its own order, with only Sky Blade taken out, and not the sorted
        // order on screen.
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden"), AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES"));

        // Drawer row 2 is Follow and row 4 is Recent.
        pick(main, 2);
        assertEquals(List.of("Night School"), names(list(main, R.id.gv_manga_main, 1)));

        pick(main, 4);
        assertEquals(Arrays.asList("Quiet Harbor", "Sky Blade"), names(list(main, R.id.mangaList, 2)));
        // Clear empties both the shown list and the stored RECENT list at once, so there is no
        // wait before the checks.
        shadowOf(main).clickMenuItem(R.id.action_clear);
        assertEquals(List.of(), shownNames(main, R.id.mangaList));
        assertEquals(List.of(), AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));
    }

    @Test
    public void settingRowsChangeWhatScreensReadBackUpAndRestoreAndAdsStayUnpaid() throws Exception {
        // An account signed in before (sign-in itself stays signed out here) with one favourite.
        app.getSharedPreferences("MangaThaiInfo", 0).edit().putString("Email", "reader@example.com").commit();
        MangaInfo manga = new MangaInfo();
        manga.name = "Sky Blade";
        manga.link = "https://www.niceoppai.net/sky-blade/";
        MangaJsonStore.saveManga(manga);
        AppHelper.getInstance().getPrefsHelper().putStringList("FAVORITES", List.of("Sky Blade"));
        Main main = startMain();
        pick(main, 5);
        RecyclerView rows = waitFor("the settings", () -> shown(main) instanceof FragmentSetting && shown(main).getView() != null
                && ((RecyclerView) shown(main).getView().findViewById(R.id.listSetting)).getAdapter() != null
                ? (RecyclerView) shown(main).getView().findViewById(R.id.listSetting) : null);

        // Each switch row flips the setting the other screens read.
        AppHelper helper = AppHelper.getInstance();
        // readers and switchRows pair by index: row 6 goes with the adult content setting, 7 with
        // notifications, 8 with zoom controls, 9 with page numbers and 13 with auto-delete.
        List<BooleanSupplier> readers = Arrays.asList(() -> helper.isAdultContentEnabled(main), () -> helper.isNotificationEnabled(main),
                () -> helper.isZoomControlsEnabled(main), () -> helper.isPageNumberEnabled(main), () -> helper.isAutoDelete(main));
        int[] switchRows = {6, 7, 8, 9, 13};
        for (int i = 0; i < switchRows.length; i++) {
            // Each flip is checked against the value read just before, so the test holds whatever
            // the starting values are. The switch view must agree with the setting afterwards.
            boolean before = readers.get(i).getAsBoolean();
            row(rows, switchRows[i]).performClick();
            assertEquals(!before, readers.get(i).getAsBoolean());
            assertEquals(!before, ((CompoundButton) row(rows, switchRows[i]).findViewById(R.id.switchButton)).isChecked());
        }
        // Page numbers are off and zoom on: the list recycling the page-number row's holder for the
        // zoom row leaves page numbers off.
        recycle(rows, 9, 8);
        assertFalse(helper.isPageNumberEnabled(main));
        // Landscape locks to landscape, and auto follows the sensor again (what the reader reads as unlocked).
        row(rows, 3).findViewById(R.id.landscapeOrientation).performClick();
        // The orientation choice is applied to the activity at once, not only stored.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        row(rows, 3).findViewById(R.id.autoOrientation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
        // Picking "Downloads" in the spinner (what the spinner calls when a choice is made).
        Spinner screens = row(rows, 4).findViewById(R.id.spinner);
        // Position 3 and id 3 are both passed, which the listener stores as the default screen; 3
        // is also the drawer index of Downloads.
        screens.getOnItemSelectedListener().onItemSelected(screens, screens.getSelectedView(), 3, 3);
        assertEquals(3, helper.getDefaultScreen(main));
        // The next start opens on Downloads.
        Main next = Robolectric.buildActivity(Main.class).setup().get();
        waitUntil("Downloads first", () -> shown(next) instanceof FragmentDownload);

        // Removing ads asks billing, which answers unpaid: the row keeps its price.
        row(rows, 16).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdManager.adsRemoved);
        assertEquals("$9.99", ((TextView) row(rows, 16).findViewById(R.id.itemValue)).getText().toString());

        // Sync backs the account up to the server ...
        Fragment settings = shown(main);
        // Syncing replaces the settings fragment, so the wait looks for a new instance with a
        // view. A stored sync date shows the backup ran.
        settings.getView().findViewById(R.id.btnSync).performClick();
        Fragment synced = waitFor("the sync", () -> shown(main) != settings && shown(main).getView() != null ? shown(main) : null);
        assertFalse(AppHelper.getInstance().getSyncDate(main).isEmpty());
        // ... and brings it back into a fresh install of the same account.
        AppHelper.getInstance().getPrefsHelper().clear();
        synced.getView().findViewById(R.id.btnSync).performClick();
        Fragment restored = waitFor("the restore", () -> shown(main) != synced && shown(main).getView() != null ? shown(main) : null);
        assertEquals(List.of("Sky Blade"), AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES"));
        // The restore brings back the stored manga record as well as the favourites list.
        assertEquals("https://www.niceoppai.net/sky-blade/", MangaJsonStore.loadManga("Sky Blade").link);
        // The restored screen's favourites count updates in the background, so the test polls for
        // it.
        waitUntil("the count", () -> "1".contentEquals(((TextView) restored.getView().findViewById(R.id.txtFavorites)).getText()));
    }

    @Test
    public void updateCheckIsScheduledAndMarksAndNotifiesAFollowedMangaWithANewChapter() throws Exception {
        // Sky Blade was followed (and last loaded) when the site had chapters 1 and 2.
        MangaInfo followed = new MangaInfo();
        followed.name = "Sky Blade";
        followed.link = "https://www.niceoppai.net/sky-blade/";
        // Stored newest first, like the site lists them, with one link per chapter under the
        // manga's link.
        for (String n : Arrays.asList("2", "1")) {
            MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
            chapter.name = "Sky Blade " + n;
            chapter.link = followed.link + n + "/";
            followed.chapterList.add(chapter);
        }
        MangaJsonStore.saveManga(followed);
        AppHelper.getInstance().getPrefsHelper().putStringList("FOLLOW", List.of("Sky Blade"));

        // Notifications are on by default: starting Main schedules the job.
        startMain();
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(MangaJobService.class.getName(), job.getService().getClassName());
        // Three hours in milliseconds (3 × 3,600,000).
        assertEquals(3 * 3600000L, job.getMinLatencyMillis());

        // Its run starts the check, which finds chapter 3 on the site.
        Robolectric.setupService(MangaJobService.class).onStartJob(null);
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        // create and then one start command (flags 0, start id 1) run the check with the captured
        // intent.
        Robolectric.buildService(NotificationIntentService.class, check).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitUntil("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        // The notification's text is the manga's name.
        assertEquals("Sky Blade", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        MangaInfo checked = MangaJsonStore.loadManga("Sky Blade");
        assertTrue(checked.isNew);
        // The new chapter is stored at the head of the list, and the manga is flagged as new.
        assertEquals("Sky Blade 3", checked.chapterList.get(0).name);
        // The job stays scheduled for the next run.
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test
    public void commentScreenLoadsTheCommentsPageOfTheThaiSource() throws Exception {
        // The comments are a web page; Robolectric's WebView loads nothing, so this checks what it is asked to load.
        Main main = startMain();
        // Drawer row 6 is Comments.
        pick(main, 6);
        WebView comments = waitFor("the comments", () -> shown(main) instanceof FragmentComment && shown(main).getView() != null
                ? (WebView) shown(main).getView().findViewById(R.id.webView) : null);
        // The expected address is the format constant filled with the page address and the app's
        // home address plus "MangaThai", both URL-encoded, followed by the Thai locale code.
        assertEquals(String.format(AppHelper.FB_COMMENTS_URL, URLEncoder.encode("https://social.example/readerpage/", "UTF-8"),
                URLEncoder.encode(AppHelper.HTTP_HOME_URL + "MangaThai", "UTF-8"), "th_TH"), shadowOf(comments).getLastLoadedUrl());
    }
}
