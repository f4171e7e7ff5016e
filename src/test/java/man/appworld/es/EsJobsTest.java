/*
 * Robolectric tests that drive the Spanish source's screens through whole user flows. Each test
 * seeds preferences or stored manga, builds Main, then builds Detail, Chapter, AddDownload or
 * SearchByAuthor from the intent the previous screen started, since Robolectric records launches
 * without running them. The helpers pump the main looper until the expected rows, files or
 * preferences appear. waitFor does the polling, open walks the drawer with key-style moves, menu
 * and pick build and dispatch options menus, and texts and row lay a RecyclerView out at a fixed
 * size to read its bound rows. Screen state lives in static AppHelper fields, so it is cleared
 * around every test, while one server rule answers network requests for the whole class.
 */
package man.appworld.es;

import static man.appworld.Screens.recycle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaSpanishSource;
import app.core.PrefsHelper;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.es.activity.AddDownload;
import man.appworld.es.activity.Chapter;
import man.appworld.es.activity.Detail;
import man.appworld.es.activity.FragmentNavDrawer;
import man.appworld.es.activity.Main;
import man.appworld.es.activity.SearchByAuthor;
import man.appworld.es.service.MangaJobService;
import man.appworld.es.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

/**
 * The jobs of the Spanish language (man.appworld.es), each from its Main against the
 * stand-in es.ninemanga.com (stubs/server/standin/sites/EsSites) rendered from the catalogue, four
 * manga to a list page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EsJobsTest {
    /**
     * As a JUnit class rule it is set up once before the first test of the class and torn down
     * after the last, so every test talks to the same server instance.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /**
     * Drawer positions as open() counts them, top row 0. Rows past COMMENT exist too: the tests
     * open 8 for a status and 11 onward for genres and letters.
     */
    static final int HOME = 0, FAVORITES = 1, FOLLOW = 2, DOWNLOAD = 3, RECENT = 4, SETTING = 5, COMMENT = 6;
    static final String SITE = "https://es.ninemanga.com/manga/";
    Context app;

    /** What Root leaves behind when the user picks ES; the drawer is known. */
    @Before
    public void chooseTheSource() {
        // Robolectric gives each test a fresh application, so the preferences below are written
        // again every time.
        app = RuntimeEnvironment.getApplication();
        // commit() rather than apply() writes synchronously, so the source choice is already on
        // disk when Main is created later in the test.
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "ES").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // Runs after both writes, so AppHelper reloads from preferences that already hold them.
        AppHelper.getInstance().reloadPreferences(app);
        // Also called before the test, so static screen state left by a test in another class
        // cannot leak into the first test here.
        forgetScreens();
    }

    /** The source, list, search and author a screen remembers in AppHelper, for this test and the next. */
    @After
    public void forgetScreens() {
        // Static fields outlive a single test in the same JVM; without this reset a later screen
        // could reopen the previous test's source, list or author.
        AppHelper.currentSourceCode = null;
        // A chained assignment: all four fields end up as the empty string.
        AppHelper.lastMangaId = AppHelper.lastPageUrl = AppHelper.lastTitle = AppHelper.lastAuthor = "";
    }

    /**
     * Polls the condition while letting background work (network, file I/O) run in real time and
     * posted UI work run on the paused main looper.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of 20 ms sleep, so about 40 seconds plus idle time before giving up;
        // it exits as soon as the condition holds.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle after the loop, then the assertion, so a timeout fails the test instead of
        // returning quietly with the condition still false.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static Main startMain() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views and fragments exist when this returns.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Opens a drawer row the way the remote's keys do (Main forwards them to the drawer). */
    static void open(Main main, int row) {
        // Looked up on each call because the drawer is a fragment inside Main rather than a field
        // the test keeps.
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // 200 upward moves reach the top row from any current selection, provided the drawer has
        // fewer rows than that, so the downward count that follows is an absolute position.
        for (int i = 0; i < 200; i++) drawer.scrollAndSelectUp();
        for (int i = 0; i < row; i++) drawer.scrollAndSelectDown();
        // The idle lets the screen change the drawer posts finish before the caller reads titles
        // or lists.
        drawer.openSelected();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu the activity builds for the screen it shows (this also sets the title). */
    static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** A menu item picked: the activity, then the screen's fragment, as the framework hands it on. */
    static void pick(Main main, int item) {
        // The item is looked up in a freshly built menu, so the id must belong to the menu of the
        // screen currently shown, otherwise findItem returns null.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(main).findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures exactly 1000 by 4000 pixels and lays out at that size so a RecyclerView binds
     * children. Only rows that fit within 4000 pixels get bound; rows past that are invisible to
     * texts() and row().
     */
    static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 4000);
        return view;
    }

    /** The texts of one view of each row the list shows, top to bottom. */
    static List<String> texts(RecyclerView list, int textId) {
        // Laid out on every call so rows added by an adapter update since the last call are bound
        // before they are read.
        laidOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // Rows without the view, or with it empty, are skipped, so loading or placeholder rows
            // do not count toward the sizes the tests wait for.
            if (text != null && text.getText().length() > 0) texts.add(text.getText().toString());
        }
        return texts;
    }

    static List<String> titles(RecyclerView list) {
        return texts(list, R.id.txtManga);
    }

    /**
     * Returns the first bound row whose view with textId matches exactly. contentEquals compares
     * the CharSequence directly, so styled text still matches.
     */
    static View row(RecyclerView list, int textId, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.contentEquals(view.getText())) return list.getChildAt(i);
        }
        // Thrown rather than returning null, so callers normally wait with waitFor until the text
        // is listed before asking for its row.
        throw new AssertionError(text + " is not listed");
    }

    static RecyclerView list(Main main) {
        // Found again on every call instead of being cached, so lambdas given to waitFor read
        // whichever list the current screen shows after a drawer switch or sort.
        return main.findViewById(R.id.mangaList);
    }

    /** Main's home list, then the row of one title tapped: Detail opens and loads it. */
    static Detail openDetail(Main main, String title) throws Exception {
        waitFor(() -> titles(list(main)).contains(title));
        // The click lands on contentLayout inside the row. Main then starts Detail with an intent
        // that Robolectric only records.
        row(list(main), R.id.txtManga, title).findViewById(R.id.contentLayout).performClick();
        // The recorded intent is taken and the activity built from it, which is how the test
        // follows the app from screen to screen.
        Detail detail = Robolectric.buildActivity(Detail.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        // Waiting for at least one named chapter row skips the moment where only a loading row is
        // bound.
        waitFor(() -> texts(chapters, R.id.txtChapterName).size() > 0);
        // The info fields are filled after the chapter list may already show: wait for them too.
        waitFor(() -> ((TextView) detail.findViewById(R.id.txtAuthor)).getText().length() > 0);
        return detail;
    }

    static PrefsHelper prefs() {
        return AppHelper.getInstance().getPrefsHelper();
    }

    /**
     * Saves a manga with only a name and a link. The object is returned so callers can add
     * chapters and save it again.
     */
    static MangaInfo stored(String name, String id) {
        MangaInfo manga = new MangaInfo();
        manga.name = name;
        manga.link = SITE + id + ".html";
        MangaJsonStore.saveManga(manga);
        return manga;
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() throws Exception {
        Main main = startMain();
        // Indexed by drawer row, HOME through COMMENT, matching the loop below.
        int[] titles = {R.string.drawer_home, R.string.drawer_favorites, R.string.drawer_follow, R.string.drawer_download,
                R.string.drawer_recent, R.string.drawer_setting, R.string.drawer_comment};
        // Parallel to titles: an item each screen's menu must contain, or 0 where the screen must
        // build an empty menu.
        int[] menuItem = {R.id.action_sort, R.id.sort_name, R.id.sort_name, R.id.sort_name, R.id.action_clear, 0, 0};
        RecyclerView rows = main.findViewById(R.id.navigation_drawer);
        for (int row = HOME; row <= COMMENT; row++) {
            open(main, row);
            MenuBuilder menu = menu(main);
            assertEquals(main.getString(titles[row]), main.getSupportActionBar().getTitle());
            // The drawer row's own label must equal the action bar title. The tall screen
            // qualifier on the class keeps all seven rows bound so
            // findViewHolderForAdapterPosition does not return null.
            assertEquals(main.getString(titles[row]), ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tvTitle)).getText());
            if (menuItem[row] == 0) assertEquals(0, menu.size());
            else assertNotNull(menu.findItem(menuItem[row]));
        }
    }

    /** The list reusing a section label's holder for an ordinary row: that row can be clicked and focused again. */
    @Test
    @SuppressWarnings("unchecked")
    public void drawerRowReusingALabelsHolderStaysSelectable() {
        Main main = startMain();
        RecyclerView rows = main.findViewById(R.id.navigation_drawer);
        RecyclerView.Adapter adapter = rows.getAdapter();
        // A holder is created for the view type of position 7, the label row, and then bound to
        // position 8, an ordinary row, which is what a RecyclerView does when it reuses holders
        // while scrolling.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(7));
        adapter.bindViewHolder(holder, 7);
        adapter.bindViewHolder(holder, 8);
        // Both flags are checked on the same view the label was first bound to.
        assertTrue(holder.itemView.isClickable() && holder.itemView.isFocusable());
    }

    @Test
    public void homeListsTheSiteWithPagingSortsAndGenres() throws Exception {
        Main main = startMain();
        // Latest updates first, four a page; reaching the bottom of the list loads page 2.
        waitFor(() -> titles(list(main)).size() == 4);
        // The first page in the order the site returns it; the helper only sees these four because
        // page 2 is not loaded yet.
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade", "Night School"), titles(list(main)));
        // Scrolls 500 pixels toward the list's end. idleFor then advances the paused clock by one
        // second so the scroll animation runs out and the list can ask for the next page.
        list(main).smoothScrollBy(0, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Six rows means page 2 brought two more titles, appended after the first four.
        waitFor(() -> titles(list(main)).size() == 6);
        assertEquals(Arrays.asList("Quiet Harbor", "Red Lantern"), titles(list(main)).subList(4, 6));

        // The sort menu: the whole list, most read first.
        assertEquals("Popular", menu(main).findItem(R.id.action_order4).getTitle().toString());
        // Choosing the sort restarts the list from the site's popularity order, which is why the
        // expected list drops back to four titles.
        pick(main, R.id.action_order4);
        waitFor(() -> titles(list(main)).equals(Arrays.asList("Iron Garden", "Sky Blade", "Star Kitchen", "Night School")));

        // Drawer rows: a status, a genre and a letter, each under its own title.
        int genres = 11, letters = genres + MangaSpanishSource.genreAliases.size() + 1;
        String[][] rows = {{"8", "Completed", "Quiet Harbor", "Red Lantern"},
                {"" + (genres + MangaSpanishSource.genreAliases.indexOf("Action")), "Action", "Iron Garden", "Sky Blade"},
                {"" + (letters + MangaSpanishSource.alphabetIndex.indexOf("S")), "S", "Sky Blade", "Star Kitchen"}};
        // Each filter row must replace the list with its two titles, hide the sort item and put
        // its own name in the title.
        for (String[] r : rows) {
            open(main, Integer.parseInt(r[0]));
            waitFor(() -> titles(list(main)).equals(Arrays.asList(r[2], r[3])));
            assertFalse(menu(main).findItem(R.id.action_sort).isVisible());
            assertEquals(r[1], main.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void searchFindsTitlesByNameAndToastsWhenNothingMatches() throws Exception {
        Main main = startMain();
        SearchView search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();
        // Passing true submits the query, the same as pressing search on the keyboard. The results
        // appear in a list with id lstDetail, not in the home list.
        search.setQuery("star", true);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView found = main.findViewById(R.id.lstDetail);
        waitFor(() -> titles(found).size() == 1);
        // Out of the site's titles only "Star Kitchen" matches "star"; the match ignores case
        // here.
        assertEquals(Arrays.asList("Star Kitchen"), titles(found));

        // Nothing on the site, nor on the other sources the search reads after it.
        search.setQuery("moon", true);
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is the only signal that the search finished with no results, so the test waits
        // for its text before checking the list.
        waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(titles(main.findViewById(R.id.lstDetail)).isEmpty());
    }

    /** A title with "&" reaches the site whole: "sky & sea" is no title there, not a search for "sky ". */
    @Test
    public void searchSendsATitleWithAnAmpersandWhole() throws Exception {
        Main main = startMain();
        SearchView search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();
        search.setQuery("sky & sea", true);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty result is expected. If the query were cut at the ampersand, "sky " would match
        // "Sky Blade" and a row would appear.
        waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(titles(main.findViewById(R.id.lstDetail)).isEmpty());
    }

    @Test
    public void detailShowsInfoAndChaptersAndFavoritesAndFollows() throws Exception {
        Detail detail = openDetail(startMain(), "Sky Blade");
        assertEquals("Rin Aoki", ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        // The count and author come from the site's detail page; the chapter list below is newest
        // first.
        assertEquals("3 chapters", ((TextView) detail.findViewById(R.id.txtChapters)).getText().toString());
        assertEquals(Arrays.asList("Chapter 3", "Chapter 2", "Chapter 1"), texts(detail.findViewById(R.id.lstDetail), R.id.txtChapterName));

        MenuBuilder menu = menu(detail);
        // Selected directly on the activity with items from a fresh menu, without the options
        // panel being shown.
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        assertEquals(Arrays.asList("Sky Blade"), prefs().getStringList("FAVORITES"));
        assertEquals(Arrays.asList("Sky Blade"), prefs().getStringList("FOLLOW"));
        // A new menu is built so the checked state is read after the follow took effect.
        assertTrue(menu(detail).findItem(R.id.action_follow).isChecked());
    }

    /** The site's chapters load in the background: the shown list keeps the stored ones until the UI thread takes them. */
    @Test
    public void detailListChangesOnlyWhenTheLoadedChaptersAreHandedOver() throws Exception {
        // The stored copy has one chapter, while the site lists three for the same link.
        MangaInfo manga = stored("Sky Blade", "sky-blade");
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "Chapter 1";
        manga.chapterList.add(chapter);
        MangaJsonStore.saveManga(manga);
        startMain();
        // Detail is built without an intent, so it works from the manga placed in
        // AppHelper.currentManga, loaded back from the store.
        AppHelper.currentManga = MangaJsonStore.loadManga("Sky Blade");
        // Only create() runs here, and the main looper is not idled, so nothing posted to the UI
        // thread can reach the list yet.
        ActivityController<Detail> detail = Robolectric.buildActivity(Detail.class).create();
        RecyclerView chapters = detail.get().findViewById(R.id.lstDetail);
        // The stored chapter under the loading row, while the UI thread stands still and the site answers the loader.
        for (int i = 0; i < 150 && chapters.getAdapter().getItemCount() == 2; i++) Thread.sleep(20);
        assertEquals(2, chapters.getAdapter().getItemCount());
        // Finishing the lifecycle and then idling in waitFor lets the loaded chapters reach the UI
        // thread, so the list grows to the site's three chapters.
        detail.start().resume().visible();
        waitFor(() -> texts(chapters, R.id.txtChapterName).size() == 3);
    }

    /** Resetting a chapter whose name leads up out of its manga's folder leaves the other folder's files. */
    @Test
    public void chapterResetKeepsFilesOutsideItsMangaFolder() throws Exception {
        Detail detail = openDetail(startMain(), "Sky Blade");
        MangaInfo manga = MangaJsonStore.loadManga("Sky Blade");
        // Changes the stored copy only. The first chapter in newest-first order is the one the
        // list shows as "Chapter 3", which is still how the row is found below.
        manga.chapterList.get(0).name = "../Star Kitchen";
        MangaJsonStore.saveManga(manga);
        // The manga's own folder is created so the reset has a folder to work from. The file is
        // written in a sibling folder that the chapter name points up to.
        assertTrue(new File(AppHelper.storageRootPath, "SkyBlade").mkdirs());
        File other = new File(AppHelper.storageRootPath, "StarKitchen/1.jpg");
        FileUtils.writeStringToFile(other, "page", "UTF-8");
        row(detail.findViewById(R.id.lstDetail), R.id.txtChapterName, "Chapter 3").findViewById(R.id.btnClear).performClick();
        assertTrue(other.exists());
    }

    /** Deleting the read chapters skips one whose name leads up out of its manga's folder. */
    @Test
    public void deletingReadChaptersKeepsFilesOutsideTheMangaFolder() throws Exception {
        Detail detail = openDetail(startMain(), "Sky Blade");
        // Here the change goes to the in-memory manga Detail is showing, not to the store. The
        // chapter is also marked read so deleting read chapters picks it.
        AppHelper.currentManga.chapterList.get(0).name = "../Star Kitchen";
        AppHelper.currentManga.chapterList.get(0).isRead = true;
        assertTrue(new File(AppHelper.storageRootPath, "SkyBlade").mkdirs());
        File other = new File(AppHelper.storageRootPath, "StarKitchen/1.jpg");
        FileUtils.writeStringToFile(other, "page", "UTF-8");
        detail.findViewById(R.id.btnStorage).performClick();
        // The storage button opens a dialog; its neutral button is the choice this test takes,
        // followed by an idle so the work it posts runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.exists());
    }

    @Test
    public void readerShowsPagesMovesBetweenChaptersAndMarksThemRead() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Sky Blade");
        row(detail.findViewById(R.id.lstDetail), R.id.txtChapterName, "Chapter 2").findViewById(R.id.contentLayout).performClick();
        // The chapter row's click starts the reader with an intent; the reader is built from that
        // intent as Detail was.
        Chapter reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        TextView pages = reader.findViewById(R.id.txtPageCount);
        // "3" is Chapter 2's page count on the site, and waiting for it means the pages have
        // loaded.
        waitFor(() -> "3".contentEquals(pages.getText()));
        // The reader hands the pages to the WebView as HTML, so the test reads the last HTML
        // loaded and looks for the third page's address in it.
        String html = shadowOf((android.webkit.WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("https://es.ninemanga.com/pic/sky-blade/2/3.png"));
        // Index 1 in the newest-first list is Chapter 2.
        assertTrue(MangaJsonStore.loadManga("Sky Blade").chapterList.get(1).isRead);
        // The title's key in this preferences file holds the title and chapter number last read.
        assertEquals("Sky Blade 2", app.getSharedPreferences("MangaSpanishInfo", 0).getString("Sky Blade", ""));

        // The page's buttons call the reader through its script bridge: the next chapter, then back
        // past this one to the previous chapter.
        Object bridge = shadowOf((android.webkit.WebView) reader.findViewById(R.id.webView)).getJavascriptInterface("AndroidFunction");
        TextView chapter = reader.findViewById(R.id.btnChapter);
        bridge.getClass().getMethod("nextChapter").invoke(bridge);
        // Chapter 3 has two pages, so both the button text and the count change once the next
        // chapter loads.
        waitFor(() -> "Chapter 3".contentEquals(chapter.getText()) && "2".contentEquals(pages.getText()));
        bridge.getClass().getMethod("previousChapter").invoke(bridge);
        // Two calls: the first goes back to Chapter 2 and the second on to Chapter 1, which has
        // three pages.
        bridge.getClass().getMethod("previousChapter").invoke(bridge);
        waitFor(() -> "Chapter 1".contentEquals(chapter.getText()) && "3".contentEquals(pages.getText()));
        // Index 2 in the newest-first list is Chapter 1, marked read once the reader showed it.
        assertTrue(MangaJsonStore.loadManga("Sky Blade").chapterList.get(2).isRead);

        open(main, RECENT);
        // Reading put the title in the recent list, which the drawer row shows.
        waitFor(() -> titles(list(main)).equals(Arrays.asList("Sky Blade")));
    }

    /** With auto delete on, reading a chapter skips a read one whose name leads up out of its manga's folder. */
    @Test
    public void autoDeleteKeepsFilesOutsideTheMangaFolder() throws Exception {
        Main main = startMain();
        // Set before Detail opens, so the reader started below runs with auto delete on.
        AppHelper.getInstance().setAutoDelete(main, true);
        Detail detail = openDetail(main, "Sky Blade");
        AppHelper.currentManga.chapterList.get(0).name = "../Star Kitchen";
        AppHelper.currentManga.chapterList.get(0).isRead = true;
        assertTrue(new File(AppHelper.storageRootPath, "SkyBlade").mkdirs());
        File other = new File(AppHelper.storageRootPath, "StarKitchen/1.jpg");
        FileUtils.writeStringToFile(other, "page", "UTF-8");
        row(detail.findViewById(R.id.lstDetail), R.id.txtChapterName, "Chapter 2").findViewById(R.id.contentLayout).performClick();
        Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup();
        // The stored manga's storage value fills in once the reader has gone through its chapters'
        // files, so this wait comes before the file check.
        waitFor(() -> !MangaJsonStore.loadManga("Sky Blade").storage.isEmpty());
        assertTrue(other.exists());
    }

    /** Right to left, the reader lays out the chapter from its last page back to its first. */
    @Test
    public void readerRightToLeftShowsTheFirstPageToo() throws Exception {
        Main main = startMain();
        // Read mode 2 is the right-to-left layout described above.
        AppHelper.getInstance().setReadMode(main, 2);
        Detail detail = openDetail(main, "Sky Blade");
        row(detail.findViewById(R.id.lstDetail), R.id.txtChapterName, "Chapter 2").findViewById(R.id.contentLayout).performClick();
        Chapter reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        waitFor(() -> "3".contentEquals(((TextView) reader.findViewById(R.id.txtPageCount)).getText()));
        String html = shadowOf((android.webkit.WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("https://es.ninemanga.com/pic/sky-blade/2/3.png"));
        // Both the last and the first page must be in the HTML, so neither end of the chapter is
        // dropped.
        assertTrue(html.contains("https://es.ninemanga.com/pic/sky-blade/2/1.png"));
    }

    @Test
    public void downloadSavesPickedChaptersShowsProgressAndDeleteFreesStorage() throws Exception {
        // Marks external storage as mounted so the download path accepts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main main = startMain();
        // Registers block counts for the app's storage path: 100000 in total, 50000 free and 50000
        // available, so space checks find room.
        ShadowStatFs.registerStats(AppHelper.getStorageInfoPart(main, false), 100000, 50000, 50000);
        Detail detail = openDetail(main, "Night School");
        detail.findViewById(R.id.btnDownload).performClick();
        // Detail starts AddDownload for a result; the recorded request intent is used to build it.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        AddDownload add = Robolectric.buildActivity(AddDownload.class, pick).setup().get();
        RecyclerView chapters = add.findViewById(R.id.lstChapters);
        // Every unread chapter comes ticked; the newest is unticked, only chapter 1 is fetched.
        row(chapters, R.id.txtChapterName, "Chapter 2").findViewById(R.id.cbxChapter).performClick();
        add.onOptionsItemSelected(menu(add).findItem(R.id.action_download));
        // Robolectric does not pass results between activities built separately, so the picker's
        // result code and intent are handed to Detail by hand.
        shadowOf(detail).receiveResult(pick, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // Index 1 is Chapter 1 in newest-first order; status 2 is what a finished download reaches
        // here.
        waitFor(() -> MangaJsonStore.loadManga("Night School").chapterList.get(1).downloadStatus == 2);
        // Index 0, the unticked newest chapter, keeps status 0 because it was never queued.
        assertEquals(0, MangaJsonStore.loadManga("Night School").chapterList.get(0).downloadStatus);
        // Two files must be in Chapter 1's folder, which sits inside the manga's folder.
        assertEquals(2, FileUtils.listFiles(new File(AppHelper.storageRootPath, "NightSchool/NightSchool1"), null, false).size());

        open(main, DOWNLOAD);
        // The download list shows one row at 100% once the finished chapter is counted.
        waitFor(() -> texts(list(main), R.id.txtPercent).equals(Arrays.asList("100%")));
        assertEquals(Arrays.asList("Night School"), titles(list(main)));

        pick(main, R.id.action_edit);
        // In edit mode each row shows a checkbox, and ticking it marks that title for the remove
        // action.
        row(list(main), R.id.txtManga, "Night School").findViewById(R.id.cbxManga).performClick();
        pick(main, R.id.action_remove);
        // Removing the title leaves no files under its folder and takes it off the DOWNLOAD list.
        assertTrue(FileUtils.listFiles(new File(AppHelper.storageRootPath, "NightSchool"), null, true).isEmpty());
        assertTrue(prefs().getStringList("DOWNLOAD").isEmpty());
        waitFor(() -> titles(list(main)).isEmpty());
    }

    /** Removing a download whose title leads up out of the storage folder leaves the files above it. */
    @Test
    public void removingADownloadKeepsFilesOutsideTheStorageFolder() throws Exception {
        // The title itself starts with "../", and it is in the download list before Main starts,
        // so the download screen lists it from the start.
        stored("../Star Kitchen", "star-kitchen");
        prefs().putStringList("DOWNLOAD", new ArrayList<>(Arrays.asList("../Star Kitchen")));
        Main main = startMain();
        // The storage root must exist so a path through it followed by ".." resolves to the folder
        // above it.
        new File(AppHelper.storageRootPath).mkdirs();
        // The file sits beside the storage root, where the title's name would lead if it were
        // followed as a path.
        File other = new File(AppHelper.storageRootPath, "../StarKitchen/1.jpg");
        FileUtils.writeStringToFile(other, "page", "UTF-8");
        open(main, DOWNLOAD);
        waitFor(() -> titles(list(main)).equals(Arrays.asList("../Star Kitchen")));
        pick(main, R.id.action_edit);
        row(list(main), R.id.txtManga, "../Star Kitchen").findViewById(R.id.cbxManga).performClick();
        pick(main, R.id.action_remove);
        waitFor(() -> titles(list(main)).isEmpty());
        assertTrue(other.exists());
    }

    @Test
    public void favoritesFollowAndRecentListSortAndRemoveEntries() throws Exception {
        // Each title is stored with its site link so its row can fetch details.
        for (String[] m : new String[][]{{"Sky Blade", "sky-blade"}, {"Star Kitchen", "star-kitchen"}, {"Iron Garden", "iron-garden"}}) {
            stored(m[0], m[1]);
        }
        // Lists are written before Main starts so each screen reads them when opened.
        prefs().putStringList("FAVORITES", Arrays.asList("Sky Blade", "Star Kitchen", "Iron Garden"));
        prefs().putStringList("FOLLOW", Arrays.asList("Iron Garden"));
        prefs().putStringList("RECENT", Arrays.asList("Star Kitchen", "Sky Blade"));
        Main main = startMain();

        open(main, FAVORITES);
        waitFor(() -> titles(list(main)).size() == 3);
        assertEquals(Arrays.asList("Sky Blade", "Star Kitchen", "Iron Garden"), titles(list(main)));
        // The rows fetch each title's details, which keep its latest chapter's date.
        android.content.SharedPreferences info = app.getSharedPreferences("MangaSpanishInfo", 0);
        // The date sort below needs every title's date, so the test waits until all three are
        // saved.
        waitFor(() -> info.contains("DATE-Sky Blade") && info.contains("DATE-Star Kitchen") && info.contains("DATE-Iron Garden"));
        // Sorting by name gives alphabetical order.
        pick(main, R.id.sort_name);
        waitFor(() -> titles(list(main)).equals(Arrays.asList("Iron Garden", "Sky Blade", "Star Kitchen")));
        pick(main, R.id.sort_date);
        // Sorting by date gives the order of the three saved dates.
        waitFor(() -> titles(list(main)).equals(Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade")));

        pick(main, R.id.action_edit);
        // In this list's edit mode, a click on contentLayout ticks the row.
        row(list(main), R.id.txtManga, "Iron Garden").findViewById(R.id.contentLayout).performClick();
        pick(main, R.id.action_remove);
        // Removing updates the stored list right away; the shown list follows once the main looper
        // runs.
        assertEquals(Arrays.asList("Sky Blade", "Star Kitchen"), prefs().getStringList("FAVORITES"));
        // The two remaining titles keep the date order chosen before removal.
        waitFor(() -> titles(list(main)).equals(Arrays.asList("Star Kitchen", "Sky Blade")));

        open(main, FOLLOW);
        waitFor(() -> titles(list(main)).equals(Arrays.asList("Iron Garden")));

        open(main, RECENT);
        waitFor(() -> titles(list(main)).equals(Arrays.asList("Star Kitchen", "Sky Blade")));
        // Clearing empties both the stored list and the shown rows without a wait.
        pick(main, R.id.action_clear);
        assertTrue(prefs().getStringList("RECENT").isEmpty());
        assertTrue(titles(list(main)).isEmpty());
    }

    @Test
    public void searchByAuthorListsTheAuthorsTitles() throws Exception {
        Detail detail = openDetail(startMain(), "Sky Blade");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthor author = Robolectric.buildActivity(SearchByAuthor.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The title ends with the author's name, with a space before it.
        assertTrue(author.getSupportActionBar().getTitle().toString().endsWith(" Rin Aoki"));
        RecyclerView list = author.findViewById(R.id.mangaList);
        // The author's titles on the site, in this order.
        waitFor(() -> titles(list).equals(Arrays.asList("Iron Garden", "Sky Blade")));
    }

    @Test
    public void settingRowsChangeWhatTheirReadersSeeBackupRestoresAndAdsStayUnpaid() throws Exception {
        // Sync needs an account, read from this preference, to store and fetch the lists.
        app.getSharedPreferences("MangaSpanishInfo", 0).edit().putString("Email", "lector@example.com").commit();
        prefs().putStringList("FAVORITES", Arrays.asList("Sky Blade", "Iron Garden"));
        Main main = startMain();
        open(main, SETTING);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        JobScheduler jobs = main.getSystemService(JobScheduler.class);
        // Main scheduled exactly one job on start; turning notifications off below must cancel it.
        assertEquals(1, jobs.getAllPendingJobs().size());

        // Orientation: Main turns to what the row says.
        ((RadioGroup) row(rows, R.id.itemTitle, main.getString(R.string.action_import)).findViewById(R.id.segment_gravity)).check(R.id.btnport);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        // Page numbers (shown by default) off for the reader; notifications off, so the update job
        // is cancelled.
        View pageNumbers = row(rows, R.id.itemTitle, main.getString(R.string.action_lang));
        // The click toggles the row's switch; one second of clock time lets the posted change
        // settle before the switch and the setting are read.
        pageNumbers.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((android.widget.CompoundButton) pageNumbers.findViewById(R.id.switchButton)).isChecked());
        assertFalse(AppHelper.getInstance().isPageNumberEnabled(main));
        // The row found by this title turns notifications off, and the pending job goes with it.
        row(rows, R.id.itemTitle, main.getString(R.string.action_source)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppHelper.getInstance().isNotificationEnabled(main));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // Page numbers are off and adult content on: the list recycling the page-number row's holder
        // for the adult-content row leaves page numbers off.
        recycle(rows, 9, 6);
        // The page-number setting must stay off after a holder is reused across these rows.
        assertFalse(AppHelper.getInstance().isPageNumberEnabled(main));

        // Removing ads asks billing, which answers unpaid: the row keeps its price.
        View removeAds = row(rows, R.id.itemTitle, main.getString(R.string.action_removds));
        removeAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Billing answers unpaid here, so the static flag stays false.
        assertFalse(AdManager.adsRemoved);
        assertEquals("$9.99", ((TextView) removeAds.findViewById(R.id.itemValue)).getText().toString());

        // Sync backs the lists up on the data server; on a fresh install the same account gets them back.
        main.findViewById(R.id.btnSync).performClick();
        waitFor(() -> !AppHelper.getInstance().getSyncDate(main).isEmpty());
        // Clears the local lists, as on a fresh install; the same account preference stays, so the
        // next sync can fetch them.
        prefs().clear();
        main.findViewById(R.id.btnSync).performClick();
        // The second sync downloads the lists, and the order saved is the order restored.
        waitFor(() -> prefs().getStringList("FAVORITES").size() == 2);
        assertEquals(Arrays.asList("Sky Blade", "Iron Garden"), prefs().getStringList("FAVORITES"));
    }

    @Test
    public void updateJobMarksAFollowedTitleNewAndNotifies() throws Exception {
        // Followed when the site had two chapters; it now has three.
        MangaInfo followed = stored("Sky Blade", "sky-blade");
        // Two chapters are stored, while the site now has three, so the update check has one new
        // chapter to find.
        for (String name : new String[]{"Sky Blade 2", "Sky Blade 1"}) {
            MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
            chapter.name = name;
            followed.chapterList.add(chapter);
        }
        MangaJsonStore.saveManga(followed);
        prefs().putStringList("FOLLOW", Arrays.asList("Sky Blade"));
        Main main = startMain();
        JobScheduler jobs = main.getSystemService(JobScheduler.class);
        // The job scheduled at Main's start is the update service.
        assertEquals(MangaJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The job is started directly with null parameters; the service itself only starts another
        // service.
        Robolectric.buildService(MangaJobService.class).create().get().onStartJob(null);
        // Robolectric records the service start without running it; the recorded intent is taken
        // here.
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs the intent's handling synchronously, so the flag and the notification exist by the
        // next line.
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();
        assertTrue(MangaJsonStore.loadManga("Sky Blade").isNew);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // Notification id 1 carries the followed title as its text.
        assertEquals("Sky Blade", shadowOf(notifications).getNotification(1).extras.getString("android.text"));
    }

    /**
     * The comment screen is Facebook's comments plugin in a WebView (which loads nothing under
     * Robolectric): the page it asks for, and the drawer's count of the comments read a moment ago.
     */
    @Test
    public void commentScreenLoadsTheSourcesCommentPage() throws Exception {
        // The key is the home URL plus "MangaSpanish". The value begins with the count 3 and ends
        // with the current time, so the count counts as read a moment ago.
        app.getSharedPreferences(AppHelper.COMMENTS_PREFS, 0).edit()
                .putString(AppHelper.HTTP_HOME_URL + "MangaSpanish", "3\u201a\u2017\u201a" + System.currentTimeMillis()).commit();
        Main main = startMain();
        open(main, COMMENT);
        // The WebView loads nothing here, so the test checks only the URL it was asked to load.
        String page = shadowOf((android.webkit.WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(page.startsWith("https://api.example/view_fbcomments.php?"));
        // The page names this source and ends with the Spanish country code.
        assertTrue(page.contains("MangaSpanish") && page.endsWith("country-code=es_ES"));
        RecyclerView rows = main.findViewById(R.id.navigation_drawer);
        // The drawer's description for the comment row shows the stored count.
        waitFor(() -> "3".contentEquals(((TextView) rows.findViewHolderForAdapterPosition(COMMENT).itemView.findViewById(R.id.tvDesc)).getText()));
    }
}
