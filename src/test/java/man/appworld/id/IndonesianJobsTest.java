/*
 * Drives the Indonesian source's screens, update job and notification service under Robolectric
 * against the local HTTP server held by the class rule, and checks what a reader sees and what the
 * app stores. The @Before method writes the source choice into shared preferences and AppHelper
 * statics and sets up external storage before any test builds an activity. The @After method
 * clears the statics that screens leave behind, so one test's current manga or last ids don't
 * reach the next. Static helpers idle the main looper while the app's worker threads run, drag
 * lists, fetch laid-out rows and walk the navigation drawer with D-pad steps, and the tests chain
 * these to move from screen to screen.
 */
package man.appworld.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static man.appworld.Screens.loaded;
import static man.appworld.Screens.menuOf;
import static man.appworld.Screens.names;
import static man.appworld.Screens.next;
import static man.appworld.Screens.recycle;
import static man.appworld.Screens.removeAdsRowAfterSignIn;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.MangaIndoSource;
import app.core.MangaJsonStore;
import app.core.PrefsHelper;
import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.id.activity.AddDownload;
import man.appworld.id.activity.Chapter;
import man.appworld.id.activity.Detail;
import man.appworld.id.activity.FragmentComment;
import man.appworld.id.activity.FragmentDownload;
import man.appworld.id.activity.FragmentFavorites;
import man.appworld.id.activity.FragmentFollow;
import man.appworld.id.activity.FragmentHome;
import man.appworld.id.activity.FragmentNavDrawer;
import man.appworld.id.activity.FragmentRecent;
import man.appworld.id.activity.FragmentSetting;
import man.appworld.id.activity.Main;
import man.appworld.id.activity.Search;
import man.appworld.id.activity.SearchByAuthor;
import man.appworld.id.service.MangaJobService;
import man.appworld.id.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

/**
 * The jobs of the Indonesian language (man.appworld.id) against the stand-in komikcast.me, which
 * renders the catalogue's six manga (stubs/server/catalogue.json), four to a listing page.
 */
@RunWith(RobolectricTestRunner.class)
public class IndonesianJobsTest {
    /**
     * Static, so one server answers every test in the class.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    private Context context;
    /**
     * Fetched only after reloadPreferences, so it is the helper AppHelper holds for the source
     * chosen in the same method.
     */
    private PrefsHelper prefs;

    /** What Root leaves behind when the reader picks ID, for a reader who has opened the drawer before. */
    @Before
    public void chooseIndonesian() {
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the AppHelper calls a few lines down already see the
        // chosen source and the drawer flag.
        context.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "ID").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
        // These statics outlive a single test in the same JVM, so they are set on every run
        // instead of relying on their initial values.
        AppHelper.currentSourceCode = "id";
        AppHelper.mangaLoaded = false;
        AppHelper.getInstance().reloadPreferences(context);
        AppHelper.getInstance().loadMangaSourceData();
        // External storage is reported as mounted before the storage paths are set up and before
        // any download writes pages.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHelper.setupStoragePaths(context, "MangaIndo_DL", "MangaIndo_CV");
        // Gives a free-space query on the first external files directory a non-zero answer (100000
        // blocks in all, 50000 free and available), so code that checks space before saving has
        // room.
        ShadowStatFs.registerStats(context.getExternalFilesDirs(null)[0], 100000, 50000, 50000);
        prefs = AppHelper.getInstance().getPrefsHelper();
    }

    /** What the screens remember in statics is gone for the next test class, as in a new process. */
    @After
    public void forgetScreens() {
        AppHelper.currentManga = null;
        // One chained assignment sets all five last-visited strings to the empty string.
        AppHelper.lastAuthor = AppHelper.lastChapterId = AppHelper.lastMangaId = AppHelper.lastPageUrl = AppHelper.lastTitle = "";
    }

    /** Runs the main looper until done holds; the app's background threads run meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 30 second wall-clock deadline; a condition that never holds fails with "timed out" and
        // does not hang the run.
        long end = System.currentTimeMillis() + 30000;
        // do-while makes at least one pass, so waitFor(() -> true) runs exactly one round of
        // pending main-thread work; listOf and openDrawerRow rely on this.
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper by 100 ms of its own clock and runs what falls due, such as
            // results posted by worker threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real sleep, so worker threads get wall-clock time to make progress between looper
            // rounds.
            Thread.sleep(20);
        } while (!done.getAsBoolean());
    }

    /** Finger drags upwards over the list until it reaches its end, as a reader scrolls. */
    static void swipeUp(RecyclerView list) throws InterruptedException {
        // At most ten drags, ending early once canScrollVertically(1) says nothing is left below;
        // a list that fits on screen is never dragged.
        for (int i = 0; i < 10 && list.canScrollVertically(1); i++) drag(list);
    }

    /**
     * One finger gesture: down at y=400, fifteen moves in 20 px steps from 380 to 100, up at 100,
     * all at the list's horizontal centre.
     */
    static void drag(RecyclerView list) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 400, 0));
        for (int y = 380; y >= 100; y -= 20)
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400 - y, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x, 100, 0));
        // Waits for any fling to settle, so a page load the scroll triggers starts before the
        // caller checks the list.
        waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    /** The list the screen shows once pending work on the main thread has run. */
    static RecyclerView listOf(Activity activity, int id) throws InterruptedException {
        // One looper round so a pending fragment switch is done; callers look the list up again
        // after a sort or section change and don't reuse an earlier reference.
        waitFor(() -> true);
        return activity.findViewById(id);
    }

    /** The row's view, laid out by the list. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        // findViewHolderForAdapterPosition gives null until the list has laid out that position,
        // hence the scroll and the wait before taking its view.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static Main startMain() {
        // setup() runs create, start, postCreate, resume and visible, so the returned Main is
        // fully on screen.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** The D-pad path through the drawer: move the highlight down by steps rows and open that row. */
    static void openDrawerRow(Main main, int steps) throws InterruptedException {
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Steps are counted from the row already highlighted, not from the top: in the drawer test
        // each call with 1 opens the next section, and a fresh Main that opens on Favorites (row
        // 1) reaches Settings (row 5) with 4.
        for (int i = 0; i < steps; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        // One looper round so the section the drawer opened is attached before the caller reads
        // it.
        waitFor(() -> true);
    }

    /**
     * Opens Detail for the given name and site id the way a list tap would, by setting
     * AppHelper.currentManga first, then waits until chapterCount chapters and the author field
     * have loaded.
     */
    Detail openDetail(String name, String id, int chapterCount) throws InterruptedException {
        MangaInfo manga = new MangaInfo();
        manga.name = name;
        // The link is the source's base URL plus "/komik/<id>/"; for "sky-blade" that is baseUrl +
        // "/komik/sky-blade/".
        manga.link = MangaIndoSource.baseUrl + "/komik/" + id + "/";
        AppHelper.currentManga = manga;
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        waitFor(() -> chapters.getAdapter().getItemCount() == chapterCount);
        // The info fields are filled after the chapter list may already show: wait for them too.
        waitFor(() -> ((TextView) detail.findViewById(R.id.txtAuthor)).getText().length() > 0);
        return detail;
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() throws Exception {
        Main main = startMain();
        // Three parallel arrays indexed by drawer row 0 to 6: the fragment class, action-bar title
        // and one menu item each section must show, where 0 means the menu must be empty.
        Class<?>[] screens = {FragmentHome.class, FragmentFavorites.class, FragmentFollow.class, FragmentDownload.class,
                FragmentRecent.class, FragmentSetting.class, FragmentComment.class};
        String[] titles = {"Home", "Favorites", "Follow", "Downloads", "Recent", "Settings", "Comments"};
        int[] menuItems = {R.id.menu_search, R.id.sort_default, R.id.sort_default, R.id.sort_default, R.id.action_clear, 0, 0};
        for (int row = 0; row < 7; row++) {
            // Row 0 is the Home screen Main opens on; each later row is one step down from the
            // previous one.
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
        RecyclerView list = main.findViewById(R.id.mangaList);
        // Default order "update": newest chapter first, four to a page.
        waitFor(() -> names(list).size() == 4);
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade", "Night School"), names(list));
        // Scrolling to the end loads page 2.
        swipeUp(list);
        waitFor(() -> names(list).size() == 6);

        // Sorting by name is stored as "title" under MANGA_SORT in the MangaIndoInfo preferences,
        // and the list is then fetched again by listOf.
        shadowOf(main).clickMenuItem(R.id.sort_name);
        assertEquals("title", main.getSharedPreferences("MangaIndoInfo", 0).getString("MANGA_SORT", ""));
        RecyclerView byName = listOf(main, R.id.mangaList);
        waitFor(() -> names(byName).size() == 4);
        assertEquals(Arrays.asList("Iron Garden", "Night School", "Quiet Harbor", "Red Lantern"), names(byName));

        // Drawer rows: 8-9 statuses, 11.. genres ("Action" is row 12).
        openDrawerRow(main, 12);
        menuOf(main);
        assertEquals("Action", main.getSupportActionBar().getTitle().toString());
        RecyclerView action = listOf(main, R.id.mangaList);
        waitFor(() -> names(action).size() == 2);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), names(action));
    }

    @Test
    public void searchFindsMangaByNameAndOpensDetail() throws Exception {
        Main main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_search);
        Search search = next(main, Search.class);
        RecyclerView list = search.findViewById(R.id.lstDetail);
        // All six manga are loaded before any query, so the filter calls below work on the full
        // catalogue.
        waitFor(() -> list.getAdapter().getItemCount() == 6);

        // Each query is asserted at once with no waitFor, so the filter must be applied
        // synchronously.
        search.onQueryTextChange("sky");
        assertEquals(Arrays.asList("Sky Blade"), names(list));
        search.onQueryTextChange("zzz");
        assertEquals(0, list.getAdapter().getItemCount());
        // "ar" matches Garden, Harbor and Star, case-insensitively, and the results come in name
        // order, so row 2 is "Star Kitchen".
        search.onQueryTextChange("ar");
        assertEquals(Arrays.asList("Iron Garden", "Quiet Harbor", "Star Kitchen"), names(list));

        row(list, 2).performClick();
        // The row tap sets AppHelper.currentManga before Detail starts, which is what lets Detail
        // know which manga to load.
        assertEquals("Star Kitchen", AppHelper.currentManga.name);
        RecyclerView chapters = next(search, Detail.class).findViewById(R.id.lstDetail);
        waitFor(() -> chapters.getAdapter() != null && chapters.getAdapter().getItemCount() > 0);
    }

    /** With adult content off, an adult manga shows no chapters; making it a favourite or followed keeps its stored ones. */
    @Test
    public void hiddenAdultMangaKeepsItsStoredChaptersWhenFavouredAndFollowed() throws Exception {
        MangaInfo stored = new MangaInfo();
        stored.name = "Night Bloom";
        stored.link = MangaIndoSource.baseUrl + "/komik/night-bloom/";
        // Genres are the only thing that marks this manga as adult; the chapter is saved with
        // downloadStatus 2, the value the last assertion checks is still there.
        stored.genres = "Romance, Mature";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "Chapter 1";
        chapter.downloadStatus = 2;
        stored.chapterList.add(chapter);
        stored.loadTime = System.currentTimeMillis();
        MangaJsonStore.saveManga(stored);
        // Adult content is turned off after the save but before Detail opens, so Detail sees the
        // setting from its start.
        prefs.putBoolean("Adult-Content", false);
        AppHelper.currentManga = MangaJsonStore.loadManga("Night Bloom");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        // No chapters are shown; the favourite and follow clicks below must not overwrite the
        // stored chapter list with that empty one.
        waitFor(() -> chapters.getAdapter().getItemCount() == 0);
        shadowOf(detail).clickMenuItem(R.id.action_favorite);
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        assertEquals(Arrays.asList("Night Bloom"), prefs.getStringList("FAVORITES"));
        assertEquals(2, MangaJsonStore.loadManga("Night Bloom").chapterList.get(0).downloadStatus);
    }

    /** The site's chapters load in the background: the shown list keeps the stored ones until the UI thread takes them. */
    @Test
    public void detailListChangesOnlyWhenTheLoadedChaptersAreHandedOver() throws Exception {
        MangaInfo stored = new MangaInfo();
        stored.name = "Sky Blade";
        stored.link = MangaIndoSource.baseUrl + "/komik/sky-blade/";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "Chapter 1";
        stored.chapterList.add(chapter);
        MangaJsonStore.saveManga(stored);
        AppHelper.currentManga = MangaJsonStore.loadManga("Sky Blade");
        // Only create() runs: the activity is not resumed and the main looper is not idled, so
        // results the loader posts stay queued.
        ActivityController<Detail> detail = Robolectric.buildActivity(Detail.class).create();
        RecyclerView chapters = detail.get().findViewById(R.id.lstDetail);
        // The stored chapter under the loading row, while the UI thread stands still and the site answers the loader.
        for (int i = 0; i < 150 && chapters.getAdapter().getItemCount() == 2; i++) Thread.sleep(20);
        assertEquals(2, chapters.getAdapter().getItemCount());
        detail.start().resume().visible();
        // Once the lifecycle runs and the looper turns, the site's three chapters replace the
        // stored one.
        waitFor(() -> chapters.getAdapter().getItemCount() == 3);
    }

    @Test
    public void detailShowsInfoAndChaptersAndIsFavouritedAndFollowed() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        assertEquals("Rin Aoki", ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals("Action, Adventure, Fantasy", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.txtDesc)).getText().toString().startsWith("A young swordsman"));
        // Stored chapters are newest first, so index 0 is "Chapter 3".
        assertEquals("Chapter 3", MangaJsonStore.loadManga("Sky Blade").chapterList.get(0).name);

        shadowOf(detail).clickMenuItem(R.id.action_favorite);
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        assertEquals(Arrays.asList("Sky Blade"), prefs.getStringList("FAVORITES"));
        assertEquals(Arrays.asList("Sky Blade"), prefs.getStringList("FOLLOW"));
    }

    /** With auto delete on, reading a chapter skips a read one whose name climbs out of its manga's folder ("../"). */
    @Test
    public void autoDeleteKeepsFilesOutsideTheMangaFolder() throws Exception {
        // Auto delete is turned on before Detail opens, so opening a chapter from Detail runs the
        // delete step.
        AppHelper.getInstance().setAutoDelete(RuntimeEnvironment.getApplication(), true);
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        // The newest chapter, read and renamed so its name climbs out of the manga's folder into
        // the sibling "QuietHarbor" folder.
        AppHelper.currentManga.chapterList.get(0).name = "../Quiet Harbor";
        AppHelper.currentManga.chapterList.get(0).isRead = true;
        // Folders are named after the manga with spaces removed ("Sky Blade" becomes "SkyBlade"),
        // the same naming the download test uses for "QuietHarbor".
        assertTrue(new File(AppHelper.storageRootPath, "SkyBlade").mkdirs());
        File other = new File(AppHelper.storageRootPath, "QuietHarbor/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        // Row 1 opens "Chapter 2", the chapter that is not renamed.
        row(detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.contentLayout).performClick();
        next(detail, Chapter.class);
        // A non-empty storage field on the stored manga is taken as the sign that the reader has
        // finished opening the chapter, delete step included.
        waitFor(() -> !MangaJsonStore.loadManga("Sky Blade").storage.isEmpty());
        assertTrue(other.exists());
    }

    @Test
    public void chapterShowsPagesMovesBetweenChaptersMarksReadAndGoesToRecent() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        // The list is newest first: row 1 is "Chapter 2", three pages.
        row(detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.contentLayout).performClick();
        Chapter chapter = next(detail, Chapter.class);
        TextView pages = chapter.findViewById(R.id.txtPageCount);
        waitFor(() -> pages.getText().toString().equals("3"));
        // Opening a chapter marks it read in the store at once; list index 1 is "Chapter 2".
        assertTrue(MangaJsonStore.loadManga("Sky Blade").chapterList.get(1).isRead);

        // The bridge is the JavaScript interface the reader registered on its web view as
        // "AndroidFunction"; calling it stands for a page script's call.
        Chapter.JsBridge bridge = (Chapter.JsBridge) shadowOf((MyWebView) chapter.findViewById(R.id.webView)).getJavascriptInterface("AndroidFunction");
        // Newest first, so the next chapter is index 0, "Chapter 3", with two pages.
        bridge.nextChapter();
        waitFor(() -> pages.getText().toString().equals("2"));
        assertTrue(MangaJsonStore.loadManga("Sky Blade").chapterList.get(0).isRead);
        // Two steps back, from Chapter 3 through Chapter 2 to Chapter 1 at index 2, which must end
        // up marked read too.
        bridge.previousChapter();
        bridge.previousChapter();
        waitFor(() -> MangaJsonStore.loadManga("Sky Blade").chapterList.get(2).isRead);

        Main main = startMain();
        // A fresh Main opens on Home, so four steps reach Recent, which must list the manga just
        // read.
        openDrawerRow(main, 4);
        RecyclerView recent = listOf(main, R.id.recyclerView);
        waitFor(() -> names(recent).equals(Arrays.asList("Sky Blade")));
    }

    /** Right to left, the reader lays out every page of the chapter, its first page too. */
    @Test
    public void chapterRightToLeftShowsEveryPage() throws Exception {
        // Read mode 2 is set before the reader opens, so the chapter is laid out in that mode from
        // its first load.
        AppHelper.getInstance().setReadMode(context, 2);
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        row(detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.contentLayout).performClick();
        Chapter chapter = next(detail, Chapter.class);
        TextView pages = chapter.findViewById(R.id.txtPageCount);
        waitFor(() -> pages.getText().toString().equals("3"));
        String html = shadowOf((android.webkit.WebView) chapter.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the count of
        // page divs: three pages give four pieces.
        assertEquals(3, html.split("<div class='image'>", -1).length - 1);
    }

    /** A chapter left for the next one and opened again goes back to where the reader was, not to its top. */
    @Test
    public void chapterLeftAndOpenedAgainKeepsTheSpotLeft() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        row(detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.contentLayout).performClick();
        MyWebView web = next(detail, Chapter.class).findViewById(R.id.webView);
        // Waiting for the chapter's last page URL makes sure its whole HTML has loaded before the
        // scroll.
        waitFor(() -> loaded(web).contains("/sky-blade/2/3.png"));
        // Moves 400 px down the page, a spot other than the top.
        web.scrollTo(0, 400);
        Chapter.JsBridge bridge = (Chapter.JsBridge) shadowOf(web).getJavascriptInterface("AndroidFunction");
        bridge.nextChapter();
        waitFor(() -> loaded(web).contains("/sky-blade/3/1.png"));
        bridge.previousChapter();
        waitFor(() -> loaded(web).contains("/sky-blade/2/3.png"));
        // Reopening Chapter 2 must not load a script that scrolls it back to the top.
        assertFalse(loaded(web).contains("window.scrollTo(0, 0)"));
    }

    /** Auto scroll on, the reader leaves the app and comes back: the page goes on scrolling. */
    @Test
    public void autoScrollGoesOnWhenTheReaderComesBack() throws Exception {
        AppHelper.getInstance().setAutoScroll(context, true);
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        row(detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.contentLayout).performClick();
        // The reader is built from the intent Detail started, so the test holds its controller and
        // can drive its lifecycle.
        ActivityController<Chapter> reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup();
        MyWebView web = reader.get().findViewById(R.id.webView);
        waitFor(() -> loaded(web).contains("/sky-blade/2/3.png"));
        // The full leave-and-return path: pause, stop, restart, start, resume.
        reader.pause().stop().restart().start().resume();
        int top = web.getScrollY();
        // 500 ms of looper time is given for the scroller to move the page below the spot recorded
        // just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(web.getScrollY() > top);
    }

    @Test
    public void downloadSavesChapterPagesListsThemAndDeletingFreesStorage() throws Exception {
        Detail detail = openDetail("Quiet Harbor", "quiet-harbor", 2);
        detail.findViewById(R.id.btnDownload).performClick();
        // The download button starts AddDownload for a result; the test builds that activity
        // itself from the same intent.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        AddDownload addDownload = Robolectric.buildActivity(AddDownload.class, pick).setup().get();
        // The unread chapters come picked; the reader drops "Chapter 1" (row 1).
        row(addDownload.findViewById(R.id.lstChapters), 1).performClick();
        // A tap on its box picks it again, listed once: a tap on the row then drops it for good.
        android.widget.CheckBox box = row(addDownload.findViewById(R.id.lstChapters), 1).findViewById(R.id.cbxChapter);
        box.performClick();
        // The box click picked the chapter again, so it is checked; the row click after it drops
        // it once more, leaving only Chapter 2 picked.
        assertTrue(box.isChecked());
        row(addDownload.findViewById(R.id.lstChapters), 1).performClick();
        shadowOf(addDownload).clickMenuItem(R.id.action_download);
        assertEquals(Activity.RESULT_OK, shadowOf(addDownload).getResultCode());
        // Hands AddDownload's result back to Detail by hand, the step that starts the download of
        // the picked chapters.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent());

        // Chapter 2's two pages end up in storage.
        File folder = new File(AppHelper.storageRootPath, "QuietHarbor");
        waitFor(() -> !MangaJsonStore.loadManga("Quiet Harbor").isDownloading);
        List<MangaInfo.ChapterInfo> saved = MangaJsonStore.loadManga("Quiet Harbor").chapterList;
        // Only Chapter 2, at index 0, reaches downloadStatus 2; Chapter 1 stays at 0.
        assertEquals(2, saved.get(0).downloadStatus);
        assertEquals(0, saved.get(1).downloadStatus);
        // listFiles with null extensions and recursion counts every file below the folder: Chapter
        // 2's two pages.
        assertEquals(2, org.apache.commons.io.FileUtils.listFiles(folder, null, true).size());

        Main main = startMain();
        // A fresh Main opens on Home, so three steps reach Downloads.
        openDrawerRow(main, 3);
        RecyclerView downloads = listOf(main, R.id.mangaList);
        waitFor(() -> names(downloads).equals(Arrays.asList("Quiet Harbor")));
        // The row reads the progress once per bind: bind it again (as scrolling would), in place, and read
        // the holder on screen until it shows the finished download.
        downloads.setItemAnimator(null);
        waitFor(() -> {
            downloads.getAdapter().notifyItemChanged(0);
            RecyclerView.ViewHolder shown = downloads.findViewHolderForAdapterPosition(0);
            return shown != null && ((TextView) shown.itemView.findViewById(R.id.txtPercent)).getText().toString().equals("100%");
        });

        shadowOf(main).clickMenuItem(R.id.action_edit);
        // In edit mode a tap on the row's content selects it for removal instead of opening it.
        row(downloads, 0).findViewById(R.id.contentLayout).performClick();
        shadowOf(main).clickMenuItem(R.id.action_remove);
        assertEquals(0, org.apache.commons.io.FileUtils.listFiles(folder, null, true).size());
        assertTrue(prefs.getStringList("DOWNLOAD").isEmpty());
    }

    @Test
    public void favoritesFollowAndRecentListSortEditAndRemove() throws Exception {
        // Favourites are stored in an order that is not by name, so the sort and the removal below
        // can be told apart.
        prefs.putStringList("FAVORITES", Arrays.asList("Sky Blade", "Iron Garden", "Quiet Harbor"));
        prefs.putStringList("FOLLOW", Arrays.asList("Red Lantern"));
        prefs.putStringList("RECENT", Arrays.asList("Night School"));
        Main main = startMain();
        openDrawerRow(main, 1);
        waitFor(() -> names(main.findViewById(R.id.mangaList)).size() == 3);

        shadowOf(main).clickMenuItem(R.id.sort_name);
        RecyclerView favorites = listOf(main, R.id.mangaList);
        waitFor(() -> names(favorites).equals(Arrays.asList("Iron Garden", "Quiet Harbor", "Sky Blade")));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        // Sorted by name, row 0 is "Iron Garden".
        row(favorites, 0).findViewById(R.id.contentLayout).performClick();
        shadowOf(main).clickMenuItem(R.id.action_remove);
        // The stored list keeps its own order without the removed manga, while the shown list
        // stays sorted by name.
        assertEquals(Arrays.asList("Sky Blade", "Quiet Harbor"), prefs.getStringList("FAVORITES"));
        waitFor(() -> names(favorites).equals(Arrays.asList("Quiet Harbor", "Sky Blade")));

        // From Favorites (row 1), one step reaches Follow at row 2, and two more reach Recent at
        // row 4.
        openDrawerRow(main, 1);
        waitFor(() -> names(main.findViewById(R.id.mangaList)).equals(Arrays.asList("Red Lantern")));
        openDrawerRow(main, 2);
        RecyclerView recent = listOf(main, R.id.recyclerView);
        waitFor(() -> names(recent).equals(Arrays.asList("Night School")));
        // Clearing Recent empties the stored RECENT list, which the wait checks instead of the
        // shown rows.
        shadowOf(main).clickMenuItem(R.id.action_clear);
        waitFor(() -> prefs.getStringList("RECENT").isEmpty());
    }

    @Test
    public void searchByAuthorListsTheAuthorsManga() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        // The author button copies the shown author into AppHelper.lastAuthor before
        // SearchByAuthor starts.
        assertEquals("Rin Aoki", AppHelper.lastAuthor);
        SearchByAuthor byAuthor = next(detail, SearchByAuthor.class);
        RecyclerView list = byAuthor.findViewById(R.id.activity_list_manga);
        waitFor(() -> names(list).size() == 2);
        // The author has two of the six manga, listed in name order.
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), names(list));
    }

    @Test
    public void settingRowsChangeWhatTheScreensReadBackupRestoreAndUnpaidRemoveAds() throws Exception {
        context.getSharedPreferences("MangaIndoInfo", 0).edit().putString("Email", "reader@example.com").commit();
        prefs.putStringList("FAVORITES", Arrays.asList("Sky Blade"));
        Main main = startMain();
        // From Home, five steps reach Settings.
        openDrawerRow(main, 5);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        // Rows of FragmentSetting: 3 orientation, 4 default screen, 6 adult, 7 notifications,
        // 8 zoom, 9 page number, 13 auto delete, 16 remove ads.
        ((android.widget.RadioGroup) row(rows, 3).findViewById(R.id.segment_gravity)).check(R.id.btnLandscape);
        assertEquals(6, main.getRequestedOrientation());
        android.widget.Spinner screen = row(rows, 4).findViewById(R.id.spinner);
        // Calls the spinner's own listener with position 1, which picks Favorites as the default
        // screen, as the new start below proves.
        screen.getOnItemSelectedListener().onItemSelected(screen, screen, 1, 1);
        AppHelper helper = AppHelper.getInstance();
        // Parallel with reads: each switch row index matches the AppHelper read that must flip
        // when that row's switch toggles.
        int[] switches = {6, 7, 8, 9, 13};
        List<BooleanSupplier> reads = Arrays.asList(() -> helper.isAdultContentEnabled(main), () -> helper.isNotificationEnabled(main),
                () -> helper.isZoomControlsEnabled(main), () -> helper.isPageNumberEnabled(main), () -> helper.isAutoDelete(main));
        for (int i = 0; i < switches.length; i++) {
            android.widget.CompoundButton toggle = row(rows, switches[i]).findViewById(R.id.switchButton);
            boolean before = reads.get(i).getAsBoolean();
            // Each toggle is checked against the value read just before it, so the loop holds
            // whatever each setting started at.
            toggle.toggle();
            assertEquals(!before, reads.get(i).getAsBoolean());
        }
        // Notifications started on, so after their toggle they are off, which is why the new start
        // below schedules no job.
        assertFalse(helper.isNotificationEnabled(main));
        // Page numbers are off and zoom on: the list recycling the page-number row's holder for the
        // zoom row leaves page numbers off.
        recycle(rows, 9, 8);
        assertFalse(helper.isPageNumberEnabled(main));
        // A new start reads them: it opens on Favorites, in landscape, and schedules no update job.
        Main again = startMain();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentFavorites);
        assertEquals(6, again.getRequestedOrientation());
        assertTrue(((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());

        // Backup to the data API, then restore it into an emptied store (as on a new device).
        openDrawerRow(again, 4);
        again.findViewById(R.id.btnSync).performClick();
        // A non-empty sync date marks the backup as done.
        waitFor(() -> !AppHelper.getInstance().getSyncDate(again).isEmpty());
        // Clearing the store stands for a new device, so favourites that come back can only come
        // from the restore.
        prefs.clear();
        again.findViewById(R.id.btnSync).performClick();
        waitFor(() -> prefs.getStringList("FAVORITES").equals(Arrays.asList("Sky Blade")));

        // Remove ads asks billing, which answers unpaid.
        RecyclerView settings = again.findViewById(R.id.listSetting);
        View removeAds = row(settings, 16);
        removeAds.performClick();
        // One looper round lets the billing answer reach the row before the checks.
        waitFor(() -> true);
        assertFalse(app.core.AdManager.adsRemoved);
        assertEquals("$9.99", ((TextView) removeAds.findViewById(R.id.itemValue)).getText().toString());
    }

    /** A sign-in by an account that bought ad removal checks the remove-ads row already on screen. */
    @Test
    public void signInOfAPayingAccountChecksTheShownRemoveAdsRow() throws Exception {
        // The account key joins "MangaIndo/" with the address, so the server treats that account
        // as having bought ad removal.
        StandInServerRule.addVip("MangaIndo/buyer@example.com");
        Main main = startMain();
        openDrawerRow(main, 5);
        RecyclerView settings = main.findViewById(R.id.listSetting);
        // Row 16 is the remove-ads row; after sign-in its text must be the check mark.
        assertEquals("\u2714", removeAdsRowAfterSignIn(main, main.findViewById(R.id.btnSignIn), settings, 16, "buyer@example.com"));
    }

    @Test
    public void updateCheckMarksTheFollowedMangaNewAndNotifies() throws Exception {
        // Stored when the site had two chapters; the site now has a third.
        MangaInfo stored = new MangaInfo();
        stored.name = "Sky Blade";
        stored.link = MangaIndoSource.baseUrl + "/komik/sky-blade/";
        // Stored newest first, like the chapter lists the app saves: "Chapter 2", then "Chapter
        // 1".
        for (String n : new String[]{"2", "1"}) {
            MangaInfo.ChapterInfo c = new MangaInfo.ChapterInfo();
            c.name = "Chapter " + n;
            stored.chapterList.add(c);
        }
        MangaJsonStore.saveManga(stored);
        // Only followed manga are checked, so the manga goes on the follow list before Main
        // starts.
        prefs.putStringList("FOLLOW", Arrays.asList("Sky Blade"));

        // Notifications are on, so starting Main schedules the update job, which the next
        // assertion finds first in the pending list.
        startMain();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(MangaJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The job is started by hand with null parameters; its only observable effect here is
        // starting the notification service.
        Robolectric.buildService(MangaJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        // handleIntent runs the service's work synchronously, so the checks below need no waiting.
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();

        // The site now has a third chapter, so the manga is flagged new and one notification names
        // it.
        assertTrue(MangaJsonStore.isMangaFlagged("Sky Blade"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Sky Blade", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void commentLoadsTheCommentsPageForThisLanguage() throws Exception {
        Main main = startMain();
        // From Home, six steps reach Comments.
        openDrawerRow(main, 6);
        MyWebView web = main.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The comment page's URL must carry the URL-encoded home address with "MangaIndo" added,
        // and the "id_ID" locale.
        assertTrue(url, url.contains(java.net.URLEncoder.encode(AppHelper.HTTP_HOME_URL + "MangaIndo", "UTF-8")));
        assertTrue(url, url.contains("id_ID"));
        // The page loads in the section's own web view; no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
