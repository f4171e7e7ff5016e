/*
 * Robolectric tests that drive the Russian source of the app screen by screen against the server
 * that the class rule SERVER provides, and check what each screen shows and stores. Each test
 * begins at Main through start(), which builds, sets up and records an activity controller.
 * follow() then opens whatever screen the current one asked for, row() binds list rows the way the
 * adapters do, and waitFor() pumps the main looper while background loaders answer.
 * chooseRussian() runs before every test and selects the "RU" source through shared preferences
 * before any screen reads them. closeScreens() runs after every test and drains late work,
 * destroys the recorded screens newest first, and blanks AppHelper's static last-* fields, so no
 * state passes from one test to the next.
 */
package man.appworld.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static man.appworld.Screens.recycle;
import static man.appworld.Screens.section;
import static man.appworld.Screens.removeAdsRowAfterSignIn;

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
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.PrefsHelper;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaHolder;
import man.appworld.module.MangaInfo;
import man.appworld.module.MenuHolder;
import man.appworld.module.SettingHolder;
import man.appworld.ru.activity.AddDownload;
import man.appworld.ru.activity.Chapter;
import man.appworld.ru.activity.Detail;
import man.appworld.ru.activity.FragmentNavDrawer;
import man.appworld.ru.activity.Main;
import man.appworld.ru.activity.SearchByAuthor;
import man.appworld.ru.service.MangaJobService;
import man.appworld.ru.service.NotificationIntentService;

/**
 * The RU jobs, each from the Russian Main (or the screen it opens) on the stand-in native site.
 */
@RunWith(RobolectricTestRunner.class)
public class RussianJobsTest {
    /**
     * A JUnit class rule, so one SERVER instance spans every test of the class rather than being
     * made per test.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    /**
     * A per-test rule, applied around each test method, unlike SERVER, which wraps the whole
     * class.
     */
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /**
     * The Robolectric application context; chooseRussian() and the tests read and write its
     * preferences and system services directly.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every controller that start() builds, in start order; closeScreens() walks this list
     * backwards so the newest screen is torn down first.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void chooseRussian() {
        // A static field outlives a single test, so it is blanked here before the new source
        // choice is written and reloaded.
        AppHelper.currentSourceCode = null;
        // Reports external storage as mounted in the shadow environment before any screen checks
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the first external files directory 100000 blocks in all, with 50000 free and 50000
        // available, so storage checks see room to write.
        ShadowStatFs.registerStats(app.getExternalFilesDirs(null)[0], 100000, 50000, 50000);
        // commit() rather than apply() writes synchronously, so the "RU" choice is on disk before
        // reloadPreferences reads it two lines down.
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "RU").commit();
        // Set in the default preferences before any Main starts, so the first screen already reads
        // it as true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // Runs last, after both preference writes, so AppHelper picks up the values that were just
        // committed.
        AppHelper.getInstance().reloadPreferences(app);
    }

    /**
     * Main started with no intent, as a launch from the home screen would start it.
     */
    Main startMain() {
        return start(Main.class, null);
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned screen is
        // fully shown before the caller uses it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Recorded so closeScreens() can destroy it even when the test fails midway.
        started.add(controller);
        return controller.get();
    }

    /** The screen the given one started last, now started. */
    <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Reads the started-activity intent from the shadow of the given screen, so only intents
        // that screen started are seen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Compares class names first, so a tap that opened the wrong screen fails here with both
        // names instead of later with a confusing lookup.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The same intent is handed on, so the new screen gets the extras the tap put in it.
        return start(screen, intent);
    }

    /** Row i of a list, bound as the screen binds it. */
    static RecyclerView.ViewHolder row(RecyclerView list, int i) {
        // The adapter is used raw, so any row type, including a loading row, can be created and
        // bound.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A fresh holder of the row's view type rather than one on screen, so rows that the list
        // has not laid out can still be read and clicked.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
        // Binding runs the adapter's own code for position i, so texts and click listeners match
        // what a shown row would have.
        adapter.bindViewHolder(row, i);
        return row;
    }

    /** Detail of a manga of the home list, as a tap on its row opens it, loaded from the site. */
    Detail openDetail(Main main, String title) throws InterruptedException {
        // Waits for a full page of four before looking the title up; a title missing from the list
        // gives indexOf -1, and row() then fails on that position.
        List<String> titles = waitForTitles(main, R.id.mangaListView, 4);
        ((MangaHolder) row(list(main, R.id.mangaListView), titles.indexOf(title))).contentLayout.performClick();
        // The row tap starts Detail through an intent, which follow() checks and starts.
        Detail detail = follow(main, Detail.class);
        // An author text that is no longer empty is the sign that the site's data has reached the
        // screen; the tests then read the other fields.
        waitFor(() -> ((TextView) detail.findViewById(R.id.txt_author)).getText().length() > 0);
        return detail;
    }

    /** Opens drawer row i as the remote's D-pad does: up to the first row, down to row i, select. */
    void openSection(Main main, int row) {
        // The drawer fragment sits in the navigation_drawer container of Main.
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Thirty presses up bring the selection to the first row from wherever it was, for drawers
        // up to thirty-one rows deep; this way each call starts from row 0 whatever the previous
        // call selected.
        for (int i = 0; i < 30; i++) drawer.scrollAndSelectUp();
        while (row-- > 0) drawer.scrollAndSelectDown();
        // Opens only after the moves, so exactly the selected row's section is shown.
        drawer.openSelected();
        // Runs the work the section switch posts to the main looper before the caller reads the
        // new section.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String page(WebView web) {
        // Gives an empty string when nothing was loaded yet, so the contains() checks inside
        // waitFor() stay false instead of throwing on null.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    PrefsHelper prefs() {
        // Read through AppHelper on each call, so every read sees the helper's current
        // preferences.
        return AppHelper.getInstance().getPrefs(app);
    }

    /** Lets the background work of the test post its results, then closes the screens, so none of it reaches the next test. */
    @After
    public void closeScreens() throws InterruptedException {
        // Forty rounds of 20 ms of looper time plus 20 ms of real sleep, about 800 ms, let loader
        // threads finish and their posted results run while the screens still exist.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Newest first, each taken through pause, stop and destroy, the order a real activity
        // stack unwinds.
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        // what the screens remember for the next one, as a new process starts
        AppHelper.lastSearchQuery = AppHelper.lastMangaId = AppHelper.lastTitle = "";
        AppHelper.lastAuthor = AppHelper.lastChapterId = AppHelper.lastPageUrl = "";
    }

    /**
     * A bounded poll: up to 2000 rounds of 20 ms, roughly 40 seconds, before it gives up.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so a condition that already holds costs no
        // wait at all.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            // idleFor runs main-looper tasks due within the next 20 ms of shadow time, while the
            // real sleep lets background threads make progress and post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A final idle runs any task posted in the last round, so the caller sees the settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Asserts the condition once more, so a timeout shows as a failed assertion here rather
        // than as a silent pass.
        assertTrue(done.getAsBoolean());
    }

    static RecyclerView list(Main main, int id) {
        // Looks the list up in the view of whatever section Main shows now, so calls made after a
        // section switch find the new list.
        return section(main).getView().findViewById(id);
    }

    /** The titles the list shows, each bound as the screen binds it. */
    static List<String> titles(RecyclerView list) {
        // Every adapter position is bound through row(), loading row included, then filtered
        // below.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = row(list, i);
            // the loading row at the end has no title
            if (row instanceof MangaHolder && ((MangaHolder) row).txtManga != null) {
                titles.add(((MangaHolder) row).txtManga.getText().toString());
            }
        }
        // Titles come back in adapter order, so tests can compare both the sort order and the
        // content.
        return titles;
    }

    static List<String> waitForTitles(Main main, int id, int count) throws InterruptedException {
        // Both counts are needed: the adapter count includes the loading row, which has no title.
        // Four items could therefore be three titles plus the loader.
        waitFor(() -> list(main, id).getAdapter().getItemCount() >= count && titles(list(main, id)).size() >= count);
        // Titles are read again after the wait, so the result reflects the settled list.
        return titles(list(main, id));
    }

    @Test
    public void drawerOpensEachSectionWithItsOwnTitleAndMenu() throws Exception {
        Main main = startMain();
        // The drawer's view is its RecyclerView of rows, read below for each row's label.
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        RecyclerView rows = (RecyclerView) drawer.getView();
        // The first seven drawer rows in order; index i here is the row that openSection(main, i)
        // selects.
        int[] titles = {R.string.drawer_home, R.string.drawer_favorites, R.string.drawer_follow, R.string.drawer_download,
                R.string.drawer_recent, R.string.drawer_setting, R.string.drawer_comment};
        // The menu item each section must offer, in the same order as titles; 0 marks a section
        // whose menu must be empty.
        int[] menuItem = {R.id.action_search, R.id.action_edit, R.id.action_edit, R.id.action_edit, R.id.action_clear, 0, 0};
        for (int i = 0; i < titles.length; i++) {
            openSection(main, i);
            // A fresh MenuBuilder for each section, so items left over from the previous section
            // cannot make the check pass.
            Menu menu = new MenuBuilder(main);
            // Main fills the menu for the section now shown, as the system would when the action
            // bar is drawn.
            main.onCreateOptionsMenu(menu);
            String title = main.getString(titles[i]);
            assertEquals(title, main.getSupportActionBar().getTitle());
            // The drawer row's own label must match the action bar title of the section it opened.
            assertEquals(title, ((MenuHolder) rows.findViewHolderForAdapterPosition(i)).tvTitle.getText().toString());
            // The section's title is the assertion message, so a failure names the section at
            // fault.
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
        // Moves to the last of the four loaded rows and flings down, which makes the list ask the
        // site for its next page; the expected six titles show that the second page, Sky Blade and
        // Star Kitchen, came back.
        home.scrollToPosition(3);
        home.fling(0, 8000);
        assertEquals(Arrays.asList("Iron Garden", "Night School", "Quiet Harbor", "Red Lantern", "Sky Blade", "Star Kitchen"),
                waitForTitles(main, R.id.mangaListView, 6));

        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        // Choosing action_pop changes the sort order, and the section then shows a new list.
        main.onOptionsItemSelected(menu.findItem(R.id.action_pop));
        // Waits for a different RecyclerView instance than home, which shows the section was
        // rebuilt before its titles are read.
        waitFor(() -> list(main, R.id.mangaListView) != home);
        // The same first page in a new order: Iron Garden, then Sky Blade, Star Kitchen and Night
        // School.
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade", "Star Kitchen", "Night School"), waitForTitles(main, R.id.mangaListView, 4));

        // the first genre row (Боевик, action) lists that genre in the chosen order
        openSection(main, 8);
        // The options menu is built first, as in the other checks, before the title is read.
        main.onCreateOptionsMenu(new MenuBuilder(main));
        assertEquals("Боевик", main.getSupportActionBar().getTitle());
        // Exactly two rows, not two or more, so no loading row or extra title is left in this
        // list.
        waitFor(() -> list(main, R.id.mangaListView).getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), titles(list(main, R.id.mangaListView)));
    }

    @Test
    public void searchFindsMangaByNameAndShowsNoMatch() throws Exception {
        Main main = startMain();
        // The menu must exist before a query is submitted, since Main's search handling is reached
        // through it.
        main.onCreateOptionsMenu(new MenuBuilder(main));
        // Called directly, as the search field's listener would call it on submit.
        main.onQueryTextSubmit("star");
        // Runs the main-looper work of the submit before the test waits on the result list.
        shadowOf(Looper.getMainLooper()).idle();
        // Only Star Kitchen of the site's six titles matches "star", so the match is
        // case-insensitive and by name.
        assertEquals(Arrays.asList("Star Kitchen"), waitForTitles(main, R.id.list, 1));

        main.onQueryTextSubmit("no such manga");
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text is the only signal of an empty result; the wait lasts until it is the
        // latest one shown.
        waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        // The previous result, Star Kitchen, must be gone from the list too.
        assertEquals(0, titles(list(main, R.id.list)).size());
    }

    /** A title with "&" reaches the site whole: "sky & sea" is no title there, not a search for "sky ". */
    @Test
    public void searchSendsATitleWithAnAmpersandWhole() throws Exception {
        Main main = startMain();
        main.onCreateOptionsMenu(new MenuBuilder(main));
        main.onQueryTextSubmit("sky & sea");
        shadowOf(Looper.getMainLooper()).idle();
        // The same "No manga found!" toast as for a title the site lacks, which shows the query
        // reached the site as one value.
        waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        // A cut query "sky " would have listed Sky Blade here, so an empty list confirms the
        // ampersand did not split it.
        assertEquals(0, titles(list(main, R.id.list)).size());
    }

    @Test
    public void detailShowsInfoAndChaptersAndFavouritesAndFollows() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Iron Garden");
        assertEquals("Rin Aoki", ((TextView) detail.findViewById(R.id.txt_author)).getText().toString());
        assertEquals("Mecha, Sci-fi, Action", ((TextView) detail.findViewById(R.id.txt_genres)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.txt_desc)).getText().toString().startsWith("In a city of machines"));
        // The chapter count text begins with the number, so "4 " matches the four chapters checked
        // below.
        assertTrue(((TextView) detail.findViewById(R.id.txt_chapters)).getText().toString().startsWith("4 "));
        RecyclerView chapters = detail.findViewById(R.id.lst_detail);
        // Four rows and no loading row, so the site's chapters have fully replaced any
        // placeholder.
        assertEquals(4, chapters.getAdapter().getItemCount());
        // Row 0 holds chapter 4, "Rust", so the list runs newest first.
        assertTrue(((ChapterHolder) row(chapters, 0)).txtChapterName.getText().toString().endsWith("4 - Rust"));

        Menu menu = new MenuBuilder(detail);
        detail.onCreateOptionsMenu(menu);
        // Favourite and follow are chosen from the same menu instance built on the line before.
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        assertEquals(Arrays.asList("Iron Garden"), prefs().getStringList("FAVORITES"));
        assertEquals(Arrays.asList("Iron Garden"), prefs().getStringList("FOLLOW"));
        // The stored copy already holds all four of the site's chapters, so opening Detail saved
        // what it loaded.
        assertEquals(4, MangaJsonStore.loadManga("Iron Garden").chapterList.size());
    }

    /** The site's chapters load in the background: the shown list keeps the stored ones until the UI thread takes them. */
    @Test
    public void detailListChangesOnlyWhenTheLoadedChaptersAreHandedOver() throws Exception {
        // A stored copy with a single chapter, saved before Main starts, so Detail first shows
        // this local data.
        MangaInfo stored = new MangaInfo();
        stored.name = "Iron Garden";
        stored.link = "https://manga-ru.example/iron-garden";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "Глава 1";
        stored.chapterList.add(chapter);
        MangaJsonStore.saveManga(stored);
        startMain();
        // Detail reads the manga from this static field, so it is set after Main starts and before
        // Detail is created.
        AppHelper.currentManga = MangaJsonStore.loadManga("Iron Garden");
        // Only create() runs and start and resume are held back, so the UI thread does not yet run
        // the loader's hand-over.
        ActivityController<Detail> detail = Robolectric.buildActivity(Detail.class).create();
        started.add(detail);
        RecyclerView chapters = detail.get().findViewById(R.id.lst_detail);
        // The stored chapter under the loading row, while the UI thread stands still and the site answers the loader.
        for (int i = 0; i < 150 && chapters.getAdapter().getItemCount() == 2; i++) Thread.sleep(20);
        // Still 2 after that time, so the list changed neither from the loader's thread nor before
        // the main looper ran.
        assertEquals(2, chapters.getAdapter().getItemCount());
        // The screen now goes on to resume and show, and waitFor()'s idling lets the loaded list
        // be handed over.
        detail.start().resume().visible();
        // Four chapters replace the one stored chapter and the loading row.
        waitFor(() -> chapters.getAdapter().getItemCount() == 4);
    }

    /** Deleting the read chapters skips one whose name leads up out of its manga's folder. */
    @Test
    public void deletingReadChaptersKeepsFilesOutsideTheMangaFolder() throws Exception {
        Detail detail = openDetail(startMain(), "Iron Garden");
        // The first chapter's name is given a parent step, and the chapter is marked read so the
        // delete of read chapters picks it.
        AppHelper.currentManga.chapterList.get(0).name = "../Night School";
        AppHelper.currentManga.chapterList.get(0).isRead = true;
        // The manga's own folder, IronGarden, under the storage root; mkdirs must create it here
        // for the test to go on.
        assertTrue(new File(AppHelper.storageRootPath, "IronGarden").mkdirs());
        // A file in the sibling folder NightSchool, which the name "../Night School" would reach
        // if it were followed.
        File other = new File(AppHelper.storageRootPath, "NightSchool/1.jpg");
        assertTrue(other.getParentFile().mkdirs() && other.createNewFile());
        detail.findViewById(R.id.btn_storage).performClick();
        // The neutral button of the dialog that the storage button opens is the choice that
        // deletes read chapters.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file outside the manga's folder must still exist after the delete.
        assertTrue(other.exists());
    }

    /** With adult content off, an adult manga shows no chapters; making it a favourite or followed keeps its stored ones. */
    @Test
    public void hiddenAdultMangaKeepsItsStoredChaptersWhenFavouredAndFollowed() throws Exception {
        MangaInfo stored = new MangaInfo();
        stored.name = "Night Bloom";
        stored.link = "https://manga-ru.example/night-bloom";
        stored.genres = "Romance, Ecchi";
        // Stamped with the current time, so the stored copy carries a fresh load time.
        stored.loadTime = System.currentTimeMillis();
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "Глава 1";
        // Status 2, the value the download test below finds on a fully saved chapter.
        chapter.downloadStatus = 2;
        stored.chapterList.add(chapter);
        MangaJsonStore.saveManga(stored);
        // Adult content is switched off before Main starts, so every screen reads it as off.
        prefs().putBoolean("Adult-Content", false);

        startMain();
        AppHelper.currentManga = MangaJsonStore.loadManga("Night Bloom");
        Detail detail = start(Detail.class, null);
        RecyclerView chapters = detail.findViewById(R.id.lst_detail);
        // Zero rows, so neither the stored chapter nor a loading row is shown.
        waitFor(() -> chapters.getAdapter().getItemCount() == 0);
        Menu menu = new MenuBuilder(detail);
        detail.onCreateOptionsMenu(menu);
        // Favourite and follow both store the manga from the screen that shows no chapters.
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        assertEquals(Arrays.asList("Night Bloom"), prefs().getStringList("FAVORITES"));
        // The stored chapter still has status 2, so saving the hidden manga did not overwrite it
        // with the empty shown list.
        assertEquals(2, MangaJsonStore.loadManga("Night Bloom").chapterList.get(0).downloadStatus);
    }

    @Test
    public void readerShowsPagesMovesBetweenChaptersMarksReadAndRecentListsIt() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Iron Garden");
        ((ChapterHolder) row(detail.findViewById(R.id.lst_detail), 0)).contentLayout.performClick();
        Chapter reader = follow(detail, Chapter.class);
        WebView web = reader.findViewById(R.id.webView);
        // Waits until the second page's image URL is in the HTML that the reader loaded.
        waitFor(() -> page(web).contains("img.manga-ru.example/pages/iron-garden/4/2.png"));
        // Splitting on "<img " gives one more piece than there are tags, so a length of 3 minus 1
        // counts two images.
        assertEquals(2, page(web).split("<img ").length - 1);
        // Chapter 4 is index 0 of the stored list and is marked read as soon as it is shown.
        assertTrue(MangaJsonStore.loadManga("Iron Garden").chapterList.get(0).isRead);
        // The last chapter read is kept per manga in the MangaRussianInfo preferences, keyed by
        // the manga's name.
        assertEquals("Глава 4 - Rust", app.getSharedPreferences("MangaRussianInfo", 0).getString("Iron Garden", ""));

        // the page's arrows call the bridge: previous is the older chapter, next the newer
        Chapter.ScriptBridge bridge = (Chapter.ScriptBridge) shadowOf(web).getJavascriptInterface("AndroidFunction");
        // previousChapter loads chapter 3, whose page 3 image the wait looks for.
        bridge.previousChapter();
        waitFor(() -> page(web).contains("/iron-garden/3/3.png"));
        // nextChapter goes from chapter 3 back to chapter 4.
        bridge.nextChapter();
        waitFor(() -> page(web).contains("/iron-garden/4/1.png"));
        // Index 1, chapter 3, was marked read on the way.
        assertTrue(MangaJsonStore.loadManga("Iron Garden").chapterList.get(1).isRead);

        // Drawer row 4 is the recent list, which must now hold the manga just read.
        openSection(main, 4);
        assertEquals(Arrays.asList("Iron Garden"), waitForTitles(main, R.id.lv_Manga, 1));
    }

    /** A chapter left for the next one and opened again goes back to where the reader was, not to its top. */
    @Test
    public void readerReturningToAChapterKeepsTheSpotLeft() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Iron Garden");
        ((ChapterHolder) row(detail.findViewById(R.id.lst_detail), 1)).contentLayout.performClick();
        WebView web = follow(detail, Chapter.class).findViewById(R.id.webView);
        waitFor(() -> page(web).contains("/iron-garden/3/3.png"));
        // Leaves a non-zero spot, y = 400, before going on to the next chapter.
        web.scrollTo(0, 400);
        Chapter.ScriptBridge bridge = (Chapter.ScriptBridge) shadowOf(web).getJavascriptInterface("AndroidFunction");
        bridge.nextChapter();
        waitFor(() -> page(web).contains("/iron-garden/4/2.png"));
        bridge.previousChapter();
        waitFor(() -> page(web).contains("/iron-garden/3/3.png"));
        // The page loaded on return carries no scroll-to-top script.
        assertFalse(page(web).contains("window.scrollTo(0, 0)"));
    }

    /** Auto scroll on, the reader leaves the app and comes back: the page goes on scrolling. */
    @Test
    public void autoScrollGoesOnWhenTheReaderComesBack() throws Exception {
        // Set before Main starts, so the reader sees auto scroll on when it opens.
        AppHelper.getInstance().setAutoScroll(app, true);
        Main main = startMain();
        Detail detail = openDetail(main, "Iron Garden");
        ((ChapterHolder) row(detail.findViewById(R.id.lst_detail), 0)).contentLayout.performClick();
        // Built by hand rather than through follow(), to keep the controller for the lifecycle
        // calls below; it is still recorded for teardown.
        ActivityController<Chapter> reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup();
        started.add(reader);
        WebView web = reader.get().findViewById(R.id.webView);
        waitFor(() -> page(web).contains("/iron-garden/4/2.png"));
        // Pause and stop, then restart, start and resume: the calls a screen gets when the user
        // leaves the app and comes back.
        reader.pause().stop().restart().start().resume();
        // The position at return, compared with the position after half a second.
        int y = web.getScrollY();
        // Only shadow time advances, by 500 ms, so any scrolling comes from the reader's own
        // posted steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(web.getScrollY() > y);
    }

    /** Right to left, the reader lays out the chapter from its last page back to its first. */
    @Test
    public void readerRightToLeftShowsTheFirstPageToo() throws Exception {
        Main main = startMain();
        // Read mode 2, set on Main before the reader opens, is the right-to-left mode that the
        // Javadoc above refers to.
        AppHelper.getInstance().setReadMode(main, 2);
        Detail detail = openDetail(main, "Iron Garden");
        ((ChapterHolder) row(detail.findViewById(R.id.lst_detail), 0)).contentLayout.performClick();
        WebView web = follow(detail, Chapter.class).findViewById(R.id.webView);
        waitFor(() -> page(web).contains("img.manga-ru.example/pages/iron-garden/4/2.png"));
        // The first page must be in the HTML along with the last, so the reversed layout leaves no
        // page out.
        assertTrue(page(web).contains("img.manga-ru.example/pages/iron-garden/4/1.png"));
    }

    @Test
    public void downloadSavesTheChosenChapterListsItAndDeletingFreesStorage() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Night School");
        // The download button starts AddDownload for a result, taken on the next line from the
        // shadow's started-for-result intent.
        detail.findViewById(R.id.btn_download).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        AddDownload add = start(AddDownload.class, pick);
        ((CheckBox) add.findViewById(R.id.cbxCheckAll)).setChecked(false);
        // A tap on row 0 picks chapter 0.
        row(add.findViewById(R.id.lstChapters), 0).itemView.performClick();
        // A tap on row 1's box picks it, listed once: a tap on the row then drops it again.
        RecyclerView.ViewHolder other = row(add.findViewById(R.id.lstChapters), 1);
        CheckBox box = other.itemView.findViewById(R.id.cbxChapter);
        box.performClick();
        assertTrue(box.isChecked());
        // The row tap after the box tap drops row 1 again, so chapter 0 is the only chapter
        // chosen.
        other.itemView.performClick();
        Menu menu = new MenuBuilder(add);
        add.onCreateOptionsMenu(menu);
        // The download action ends AddDownload with its result.
        add.onOptionsItemSelected(menu.findItem(R.id.action_download));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Hands AddDownload's result back to Detail as the system would when the screen finishes;
        // this is what starts the download.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent());

        // isDownloading in the stored copy turns false when the download ends.
        waitFor(() -> !MangaJsonStore.loadManga("Night School").isDownloading);
        MangaInfo saved = MangaJsonStore.loadManga("Night School");
        // Status 2 for the downloaded chapter and 0 for row 1, which was dropped.
        assertEquals(2, saved.chapterList.get(0).downloadStatus);
        assertEquals(0, saved.chapterList.get(1).downloadStatus);
        for (MangaInfo.ImageInfo image : saved.chapterList.get(0).imageList) {
            // Each saved image is found by name under the storage root; the image name is the
            // assertion message.
            assertNotNull(image.name, AppHelper.findLocalFile(image.name, AppHelper.storageRootPath));
        }

        // Drawer row 3 is the download list.
        openSection(main, 3);
        assertEquals(Arrays.asList("Night School"), waitForTitles(main, R.id.mangaList, 1));
        RecyclerView downloads = list(main, R.id.mangaList);
        // The row shows the share of pages saved, which must reach "100%".
        waitFor(() -> ((MangaHolder) downloads.findViewHolderForAdapterPosition(0)).txtPercent.getText().toString().equals("100%"));

        Fragment screen = section(main);
        Menu listMenu = new MenuBuilder(main);
        main.onCreateOptionsMenu(listMenu);
        // Edit mode comes from the section fragment's own handler, not from Main's.
        screen.onOptionsItemSelected(listMenu.findItem(R.id.action_edit));
        ((MangaHolder) row(downloads, 0)).cbxManga.performClick();
        // Removing checked rows deletes their files from storage and takes them off the DOWNLOAD
        // list.
        screen.onOptionsItemSelected(listMenu.findItem(R.id.action_remove));
        // The folder must still exist, since File.list() would return null otherwise, and it must
        // be empty.
        assertEquals(0, new File(AppHelper.storageRootPath, "NightSchool").list().length);
        assertTrue(prefs().getStringList("DOWNLOAD").isEmpty());
        waitFor(() -> list(main, R.id.mangaList).getAdapter().getItemCount() == 0);
    }

    @Test
    public void favoritesFollowAndRecentListSortAndRemoveEntries() throws Exception {
        Main main = startMain();
        List<String> titles = waitForTitles(main, R.id.mangaListView, 4);
        RecyclerView home = list(main, R.id.mangaListView);
        for (String title : Arrays.asList("Iron Garden", "Quiet Harbor")) {
            ((MangaHolder) row(home, titles.indexOf(title))).swipeLayout.findViewById(R.id.btnFavorites).performClick();
        }
        ((MangaHolder) row(home, titles.indexOf("Night School"))).swipeLayout.findViewById(R.id.btnFollow).performClick();
        // The recent list is written directly, since no manga is opened in this test.
        prefs().putStringList("RECENT", Arrays.asList("Red Lantern", "Sky Blade"));

        openSection(main, 1);
        // Quiet Harbor, favoured last, comes first: the list runs from newest to oldest.
        assertEquals(Arrays.asList("Quiet Harbor", "Iron Garden"), waitForTitles(main, R.id.mangaList, 2));
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        // sort_name sorts the favourites by name, which puts Iron Garden first.
        main.onOptionsItemSelected(menu.findItem(R.id.sort_name));
        waitFor(() -> titles(list(main, R.id.mangaList)).equals(Arrays.asList("Iron Garden", "Quiet Harbor")));
        Fragment favorites = section(main);
        favorites.onOptionsItemSelected(menu.findItem(R.id.action_edit));
        ((MangaHolder) row(list(main, R.id.mangaList), 0)).contentLayout.performClick();
        favorites.onOptionsItemSelected(menu.findItem(R.id.action_remove));
        // The stored FAVORITES list loses only the selected entry.
        assertEquals(Arrays.asList("Quiet Harbor"), prefs().getStringList("FAVORITES"));
        waitFor(() -> titles(list(main, R.id.mangaList)).equals(Arrays.asList("Quiet Harbor")));

        openSection(main, 2);
        // Drawer row 2, the follow list, holds only the manga followed above.
        assertEquals(Arrays.asList("Night School"), waitForTitles(main, R.id.mangaList, 1));

        openSection(main, 4);
        // The recent list shows the written entries in their stored order.
        assertEquals(Arrays.asList("Red Lantern", "Sky Blade"), waitForTitles(main, R.id.lv_Manga, 2));
        Menu recentMenu = new MenuBuilder(main);
        main.onCreateOptionsMenu(recentMenu);
        // action_clear empties the stored RECENT list and the shown list alike.
        section(main).onOptionsItemSelected(recentMenu.findItem(R.id.action_clear));
        assertTrue(prefs().getStringList("RECENT").isEmpty());
        assertEquals(0, titles(list(main, R.id.lv_Manga)).size());
    }

    @Test
    public void searchByAuthorListsTheAuthorsManga() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Iron Garden");
        // Called directly with the button's view, as the layout's click handler would call it.
        detail.searchByAuthor(detail.findViewById(R.id.btn_search_by_author));
        SearchByAuthor works = follow(detail, SearchByAuthor.class);
        // The screen's title ends with the author's name, after a space.
        assertTrue(works.getSupportActionBar().getTitle().toString().endsWith(" Rin Aoki"));
        RecyclerView list = works.findViewById(R.id.list);
        // Waits for exactly two works by Rin Aoki.
        waitFor(() -> titles(list).size() == 2);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), titles(list));
    }

    @Test
    public void settingRowsChangeWhatTheScreensReadBackupRestoreAndUnpaidAds() throws Exception {
        Main main = startMain();
        // The account email is kept in the MangaRussianInfo preferences that the sync reads.
        app.getSharedPreferences("MangaRussianInfo", 0).edit().putString("Email", "reader@example.com").commit();
        // A favourite for the backup to carry over to the simulated second device.
        prefs().putStringList("FAVORITES", Arrays.asList("Sky Blade"));
        openSection(main, 5);
        // FragmentSetting's rows: 3 orientation, 4 start screen, 7 notifications, 9 page numbers, 16 remove ads
        RecyclerView rows = section(main).getView().findViewById(R.id.listSetting);

        ((SettingHolder) row(rows, 3)).segmentControl.check(R.id.landscape);
        // Choosing landscape takes effect on Main at once.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        ((SettingHolder) row(rows, 9)).switchButton.setChecked(true);
        // The page-number switch writes straight to the value the reader checks.
        assertTrue(AppHelper.getInstance().isPageNumberEnabled(main));
        Spinner screens = ((SettingHolder) row(rows, 4)).spinner;
        // Position 3 of the start-screen spinner chooses Downloads, matching drawer row 3, as
        // checked on the next start below.
        screens.getOnItemSelectedListener().onItemSelected(screens, screens, 3, 3);
        ((SettingHolder) row(rows, 7)).switchButton.setChecked(false);
        // The list recycling the notifications row's holder for the adult-content row (on) leaves
        // notifications off and schedules nothing.
        recycle(rows, 7, 6);
        // The notifications row stays off after recycling, so no job is pending in the
        // JobScheduler.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        // backup: the sync button merges the account copy and uploads; a second device restores it
        section(main).getView().findViewById(R.id.btnSync).performClick();
        // A sync date that is no longer empty marks the first sync, the backup, as done.
        waitFor(() -> !AppHelper.getInstance().getSyncDate(main).isEmpty());
        // Cleared preferences make this device act as a second device with no data.
        prefs().clear();
        // A local follow entry that the restore must keep.
        prefs().putStringList("FOLLOW", Arrays.asList("Night School"));
        // Switching to home and back shows the setting section again over the cleared preferences.
        openSection(main, 0);
        openSection(main, 5);
        section(main).getView().findViewById(R.id.btnSync).performClick();
        // The restore writes the settings after the lists: wait for the start screen too.
        waitFor(() -> prefs().getStringList("FAVORITES").contains("Sky Blade") && prefs().hasKey("Default-Screen"));
        // The local FOLLOW entry is still there after the restore.
        assertEquals(Arrays.asList("Night School"), prefs().getStringList("FOLLOW"));

        // Row 16, remove ads, is tapped by an account with no purchase.
        row(section(main).getView().findViewById(R.id.listSetting), 16).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Ads stay on both in AdManager and in the stored "removeads" flag.
        assertFalse(AdManager.adsRemoved);
        assertFalse(prefs().getBoolean("removeads"));

        // the next start opens the chosen screen (Downloads), in landscape
        Main again = startMain();
        // The menu is built before the title is read, as with Main above.
        again.onCreateOptionsMenu(new MenuBuilder(again));
        // The new Main opens the Downloads section chosen in the spinner.
        assertEquals(main.getString(R.string.drawer_download), again.getSupportActionBar().getTitle());
        // The landscape choice is kept for the next start too.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, again.getRequestedOrientation());
    }

    /** A sign-in by an account that bought ad removal checks the remove-ads row already on screen. */
    @Test
    public void signInOfAPayingAccountChecksTheShownRemoveAdsRow() throws Exception {
        // The account key is the source name, "MangaRussian", followed by a slash and the email.
        StandInServerRule.addVip("MangaRussian/buyer@example.com");
        Main main = startMain();
        openSection(main, 5);
        RecyclerView settings = section(main).getView().findViewById(R.id.listSetting);
        // The remove-ads row must show the check mark right after the sign-in, without reopening
        // the section.
        assertEquals("\u2714", removeAdsRowAfterSignIn(main, section(main).getView().findViewById(R.id.btnSignIn), settings, 16, "buyer@example.com"));
    }

    @Test
    public void updateCheckIsScheduledAndMarksAFollowedMangaWithANewChapter() throws Exception {
        Main main = startMain();
        // Starting Main schedules the update job under id 0.
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(0);
        assertEquals(MangaJobService.class.getName(), job.getService().getClassName());
        // 3 * 3600000 ms is three hours of minimum latency.
        assertEquals(3 * 3600000L, job.getMinLatencyMillis());

        // followed when the site had three chapters
        MangaInfo followed = new MangaInfo();
        followed.name = "Iron Garden";
        followed.link = "https://manga-ru.example/iron-garden";
        // Three chapters, newest first; the site lists four for this manga, so the check finds one
        // new chapter.
        for (String name : Arrays.asList("Глава 3 - Bloom", "Глава 2 - Roots", "Глава 1 - Scrap")) {
            MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
            chapter.name = name;
            followed.chapterList.add(chapter);
        }
        MangaJsonStore.saveManga(followed);
        prefs().putStringList("FOLLOW", Arrays.asList("Iron Garden"));

        // onStartJob is called directly with no job parameters; it hands the check to another
        // service.
        Robolectric.buildService(MangaJobService.class).create().get().onStartJob(null);
        // The job service starts its work by starting another service, taken here from the
        // application's started services.
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        // Runs that service's command with flags 0 and start id 1, as the system would deliver it.
        Robolectric.buildService(NotificationIntentService.class, check).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Exactly one notification, for the one followed manga.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The notification text is the manga's name.
        assertEquals("Iron Garden", shadowOf(posted).getContentText());
        // The stored copy is marked new, as the list screens then read it.
        assertTrue(MangaJsonStore.loadManga("Iron Garden").isNew);
    }

    @Test
    public void commentLoadsTheCommentsPageOfTheRussianSource() throws Exception {
        Main main = startMain();
        // Drawer row 6 is the comment section.
        openSection(main, 6);
        WebView web = section(main).getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL is the assertion message, so a failure shows what was loaded.
        assertTrue(url, url.startsWith("https://api.example/view_fbcomments.php?"));
        // The page address is passed URL-encoded in UTF-8, built from HTTP_HOME_URL and
        // "MangaRussian".
        assertTrue(url, url.contains(URLEncoder.encode(AppHelper.HTTP_HOME_URL + "MangaRussian", "UTF-8")));
        // The query ends with the Russian country code.
        assertTrue(url, url.endsWith("country-code=ru_RU"));
    }
}
