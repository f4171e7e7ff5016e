/*
 * Robolectric tests that drive the PT source's screens from end to end against the server that the
 * class rule starts. Each test seeds preferences and the JSON store, starts Main, or builds a
 * screen directly from AppHelper's static fields. It then steers through the drawer, the options
 * menu and row taps, and polls the main looper until the background loads have reached the views.
 * The helpers do the driving: waitFor polls, open steps the drawer, menu and pick stand in for the
 * framework's options menu, and texts, titles and row read a RecyclerView after forcing a layout.
 * State shared between tests (static AppHelper fields and the prefs helper) is reset by
 * chooseTheSource before each test.
 */
package man.appworld.pt;

import static man.appworld.Screens.recycle;
import static man.appworld.Screens.removeAdsRowAfterSignIn;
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
import app.core.PrefsHelper;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.module.MangaInfo;
import man.appworld.pt.activity.AddDownload;
import man.appworld.pt.activity.Chapter;
import man.appworld.pt.activity.Detail;
import man.appworld.pt.activity.FragmentNavDrawer;
import man.appworld.pt.activity.Main;
import man.appworld.pt.activity.SearchByAuthor;
import man.appworld.pt.service.MangaJobService;
import man.appworld.pt.service.NotificationIntentService;

/**
 * The jobs of the Brazilian Portuguese language (man.appworld.pt), each from its Main against the
 * stand-in site mangahosted.com (stubs/server/standin/sites/PtSites) and its catalogue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PtJobsTest {
    /**
     * One server for the whole class, started once before the first test and reached by every test
     * through the site links the screens follow.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /**
     * Drawer row positions as open() counts them from the top, and also adapter positions in the
     * drawer list; rows past COMMENT are genre rows, so open(main, 9) lands on a genre.
     */
    static final int HOME = 0, FAVORITES = 1, FOLLOW = 2, DOWNLOAD = 3, RECENT = 4, SETTING = 5, COMMENT = 6;
    /**
     * Set anew before each test, so the SharedPreferences reads in the tests go to the application
     * Robolectric built for that test.
     */
    Context app;

    @Before
    public void chooseTheSource() {
        // Both preference writes use commit, not apply, so they are on disk before Main or
        // AppHelper read them below.
        app = RuntimeEnvironment.getApplication();
        // What Root leaves behind when the user picks PT; the drawer is known.
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "PT").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // The field is static and survives from one test to the next in the same JVM; clearing it
        // keeps a source chosen earlier from carrying into reloadPreferences.
        AppHelper.currentSourceCode = null;
        AppHelper.getInstance().reloadPreferences(app);
    }

    /**
     * Polls at most 2000 times, each time running the main looper's queued work and then sleeping
     * 20 ms of real time. Background threads talking to the server get real time to answer, while
     * their posted UI callbacks run on each idle. The wait is at most about 40 s plus the idle
     * work; a condition that is already true skips the loop.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle and a fresh check: a condition that was true but turns false during this
        // idle still fails, and a timeout ends as an AssertionError here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static Main startMain() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // first loads are already under way when this returns.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Opens a drawer row the way the remote's keys do (Main forwards them to the drawer). */
    static void open(Main main, int row) {
        // The drawer is the fragment in the navigation_drawer container; steering it by key calls
        // reaches rows that a tap would need to be scrolled to.
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // 200 steps up pin the selection to row 0 wherever it stood, as long as the drawer has
        // fewer rows. Then row steps down reach the target: open(main, 9) is 200 ups, then 9
        // downs, then open.
        for (int i = 0; i < 200; i++) drawer.scrollAndSelectUp();
        for (int i = 0; i < row; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        // Lets the fragment transaction and the new screen's first posted work run before the
        // caller looks for its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu Main builds for the screen it shows (this also sets the title). */
    static MenuBuilder menu(Activity activity) {
        // Built fresh on each call so that its items match the screen shown now; callers rebuild
        // it after every navigation instead of keeping an old one.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** A menu item picked: the activity, then the screen's fragment, as the framework hands it on. */
    static void pick(Main main, int item) {
        // The item comes from a freshly built menu, so an id the current screen does not offer
        // gives findItem null here. The idle lets the work the item posts, such as a reload or
        // fragment change, run.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(main).findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No window lays the views out under Robolectric. A forced exact measure of 1000 by 4000 px
     * and a layout at that size make a RecyclerView bind the rows that fit. Rows beyond 4000 px
     * stay unbound and unseen by texts and row.
     */
    static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 4000);
        return view;
    }

    /** The texts of one view of each row the list shows, top to bottom. */
    static List<String> texts(RecyclerView list, int textId) {
        laidOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // Skips rows without that view, such as loading rows, and rows whose text is still
            // empty, so a row bound before its data arrives does not count.
            if (text != null && text.getText().length() > 0) texts.add(text.getText().toString());
        }
        return texts;
    }

    static List<String> titles(RecyclerView list) {
        return texts(list, R.id.txtManga);
    }

    /**
     * Lays the list out and returns the first child whose view under textId holds exactly the
     * text; contentEquals compares the characters whatever CharSequence type the TextView holds.
     */
    static View row(RecyclerView list, int textId, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.contentEquals(view.getText())) return list.getChildAt(i);
        }
        // A missing row fails the test at once with the text in the message rather than returning
        // null.
        throw new AssertionError(text + " is not listed");
    }

    /** Main's home list, then the row of one title tapped: Detail opens and loads it. */
    static Detail openDetail(Main main, String title) throws Exception {
        RecyclerView list = main.findViewById(R.id.mangaListView);
        waitFor(() -> titles(list).contains(title));
        // The click goes to contentLayout inside the row, the part that takes taps, not to the
        // row's root view.
        row(list, R.id.txtManga, title).findViewById(R.id.contentLayout).performClick();
        // Robolectric records the started Intent without launching anything, so Detail is built
        // here from that Intent just as the framework would start it.
        Detail detail = Robolectric.buildActivity(Detail.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        waitFor(() -> texts(chapters, R.id.txtChapterName).size() > 0);
        // The info fields are filled after the chapter list may already show: wait for them too.
        waitFor(() -> ((TextView) detail.findViewById(R.id.txtAuthor)).getText().length() > 0);
        return detail;
    }

    static PrefsHelper prefs() {
        // The lists (FAVORITES, FOLLOW, RECENT, DOWNLOAD) and boolean settings that the tests seed
        // and check all go through this one helper of the AppHelper singleton.
        return AppHelper.getInstance().getPrefsHelper();
    }

    static MangaInfo stored(String name, String link) {
        // Saves a title with only its name and link; callers that add chapters or genres
        // afterwards call saveManga again so the store holds them.
        MangaInfo manga = new MangaInfo();
        manga.name = name;
        manga.link = link;
        MangaJsonStore.saveManga(manga);
        return manga;
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() throws Exception {
        Main main = startMain();
        // Both arrays are indexed by drawer row: titles[row] is the expected action bar and row
        // label, and menuItem[row] is one item that section's menu must hold.
        int[] titles = {R.string.drawer_home, R.string.drawer_favorites, R.string.drawer_follow, R.string.drawer_download,
                R.string.drawer_recent, R.string.drawer_setting, R.string.drawer_comment};
        // A 0 means that section shows an empty menu, as for SETTING and COMMENT; RECENT (row 4),
        // for example, must offer action_clear.
        int[] menuItem = {R.id.action_sort, R.id.sort_name, R.id.sort_name, R.id.sort_name, R.id.action_clear, 0, 0};
        RecyclerView rows = main.findViewById(R.id.navigation_drawer);
        for (int row = HOME; row <= COMMENT; row++) {
            open(main, row);
            // Building the menu sets the action bar title, so the title check below depends on
            // this call coming first.
            MenuBuilder menu = menu(main);
            assertEquals(main.getString(titles[row]), main.getSupportActionBar().getTitle());
            // The drawer row at that same adapter position must carry the same label as the action
            // bar.
            assertEquals(main.getString(titles[row]), ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tvTitle)).getText());
            if (menuItem[row] == 0) assertEquals(0, menu.size());
            else assertNotNull(menu.findItem(menuItem[row]));
        }
    }

    @Test
    public void homeListsTheSiteWithPagingSortsAndGenres() throws Exception {
        Main main = startMain();
        RecyclerView list = main.findViewById(R.id.mangaListView);
        // Most viewed first, four a page; reaching the bottom of the list loads page 2.
        waitFor(() -> titles(list).size() == 4);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade", "Star Kitchen", "Night School"), titles(list));
        // The 500 px scroll reaches past the four laid-out rows. One second of looper time lets
        // the smooth scroll finish and the list see its bottom, which starts the page 2 load.
        list.smoothScrollBy(0, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Page 2 adds two titles after the first four, making six, so subList(4, 6) holds only the
        // new ones.
        waitFor(() -> titles(list).size() == 6);
        assertEquals(Arrays.asList("Quiet Harbor", "Red Lantern"), titles(list).subList(4, 6));

        // The sort menu: "New" lists the newest titles first.
        assertEquals("Popular", menu(main).findItem(R.id.action_order4).getTitle().toString());
        assertEquals("New", menu(main).findItem(R.id.action_order6).getTitle().toString());
        pick(main, R.id.action_order6);
        // Looked up again after the pick, since the sort reloads the screen and the earlier
        // reference may be a different list.
        RecyclerView newest = main.findViewById(R.id.mangaListView);
        waitFor(() -> titles(newest).size() == 4);
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Night School", "Sky Blade"), titles(newest));

        // A genre row of the drawer lists that genre's titles under the genre's name.
        open(main, 9);
        RecyclerView genre = main.findViewById(R.id.mangaListView);
        waitFor(() -> titles(genre).size() == 2);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), titles(genre));
        // Only building the menu sets the title, so the genre's name is checked after this call.
        menu(main);
        assertEquals("A\u00e7\u00e3o", main.getSupportActionBar().getTitle());
    }

    @Test
    public void searchFindsTitlesByNameAndToastsWhenNothingMatches() throws Exception {
        Main main = startMain();
        // The search box is the action view of the menu's search item; setQuery with submit true
        // sends the query as a user's Enter would.
        SearchView search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();
        search.setQuery("star", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Results show in rv_manga, a list other than the home mangaListView.
        RecyclerView found = main.findViewById(R.id.rv_manga);
        waitFor(() -> titles(found).size() == 1);
        assertEquals(Arrays.asList("Star Kitchen"), titles(found));

        search.setQuery("moon", true);
        shadowOf(Looper.getMainLooper()).idle();
        // A query with no match shows a toast instead of a list, so the wait is on the latest
        // toast's text.
        waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(titles(main.findViewById(R.id.rv_manga)).isEmpty());
    }

    /** A title with "?" reaches the site whole: "sky ? sea" is no title there, not a search for "sky ". */
    @Test
    public void searchSendsATitleWithAQuestionMarkWhole() throws Exception {
        Main main = startMain();
        SearchView search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();
        search.setQuery("sky ? sea", true);
        shadowOf(Looper.getMainLooper()).idle();
        // The empty-result toast shows that the site saw the whole query; had the query been cut
        // at "?", it would have searched for a prefix that other titles match.
        waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(titles(main.findViewById(R.id.rv_manga)).isEmpty());
    }

    @Test
    public void detailShowsInfoAndChaptersAndFavoritesAndFollows() throws Exception {
        Detail detail = openDetail(startMain(), "Sky Blade");
        // openDetail has already waited for the author field, so these reads see the loaded info.
        assertEquals("Rin Aoki", ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals("3 chapters", ((TextView) detail.findViewById(R.id.txtChapters)).getText().toString());
        assertEquals(Arrays.asList("Chapter #3", "Chapter #2", "Chapter #1"), texts(detail.findViewById(R.id.lstDetail), R.id.txtChapterName));

        MenuBuilder menu = menu(detail);
        // Both items come from one menu built before either is picked, so the follow pick does not
        // rely on a rebuild after the favourite pick.
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        assertEquals(Arrays.asList("Sky Blade"), prefs().getStringList("FAVORITES"));
        assertEquals(Arrays.asList("Sky Blade"), prefs().getStringList("FOLLOW"));
        // A menu built after the picks reads the follow state back, which shows that the state was
        // kept and not only toggled on screen.
        assertTrue(menu(detail).findItem(R.id.action_follow).isChecked());
    }

    /** With adult content off, an adult manga shows no chapters; making it a favourite or followed keeps its stored ones. */
    @Test
    public void hiddenAdultMangaKeepsItsStoredChaptersWhenFavouredAndFollowed() throws Exception {
        MangaInfo manga = stored("Night Bloom", "https://mangahosted.com/manga/night-bloom");
        // The genres mark the title as adult; with loadTime now, Detail finds a fresh stored copy
        // of it.
        manga.genres = "Romance, Ecchi";
        manga.loadTime = System.currentTimeMillis();
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "Chapter #1";
        // Status 2 is the value the download test waits for on a finished chapter, so this stored
        // chapter counts as downloaded.
        chapter.downloadStatus = 2;
        manga.chapterList.add(chapter);
        MangaJsonStore.saveManga(manga);
        prefs().putBoolean("Adult-Content", false);
        startMain();
        // Built with no Intent, Detail works from AppHelper.currentManga, loaded here from the
        // store as the app would hand it over.
        AppHelper.currentManga = MangaJsonStore.loadManga("Night Bloom");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        // The hidden list shows as "0 chapters" even though the stored copy holds one.
        waitFor(() -> "0 chapters".contentEquals(((TextView) detail.findViewById(R.id.txtChapters)).getText()));
        MenuBuilder menu = menu(detail);
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        assertEquals(Arrays.asList("Night Bloom"), prefs().getStringList("FAVORITES"));
        // The store still holds the chapter with its status after the favourite and follow picks,
        // though the screen showed none.
        assertEquals(2, MangaJsonStore.loadManga("Night Bloom").chapterList.get(0).downloadStatus);
    }

    /** The site's chapters load in the background: the shown list keeps the stored ones until the UI thread takes them. */
    @Test
    public void detailListChangesOnlyWhenTheLoadedChaptersAreHandedOver() throws Exception {
        MangaInfo manga = stored("Sky Blade", "https://mangahosted.com/manga/sky-blade");
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "Chapter #1";
        manga.chapterList.add(chapter);
        MangaJsonStore.saveManga(manga);
        startMain();
        AppHelper.currentManga = MangaJsonStore.loadManga("Sky Blade");
        // Only created, not started or resumed, so the screen is live but none of its looper work
        // runs until the loop below ends.
        ActivityController<Detail> detail = Robolectric.buildActivity(Detail.class).create();
        RecyclerView chapters = detail.get().findViewById(R.id.lstDetail);
        // The stored chapter under the loading row, while the UI thread stands still and the site answers the loader.
        for (int i = 0; i < 150 && chapters.getAdapter().getItemCount() == 2; i++) Thread.sleep(20);
        assertEquals(2, chapters.getAdapter().getItemCount());
        // The rest of the lifecycle and waitFor's idling deliver the loaded list, and the site's
        // three chapters replace the stored one.
        detail.start().resume().visible();
        waitFor(() -> texts(chapters, R.id.txtChapterName).size() == 3);
    }

    @Test
    public void readerShowsPagesMovesBetweenChaptersAndMarksThemRead() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Sky Blade");
        row(detail.findViewById(R.id.lstDetail), R.id.txtChapterName, "Chapter #2").findViewById(R.id.contentLayout).performClick();
        Chapter reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        TextView pages = reader.findViewById(R.id.txtPageCount);
        // The reader's page count turns to 3 once chapter 2's pages have loaded into the page.
        waitFor(() -> "3".contentEquals(pages.getText()));
        // The reader renders its own HTML into the WebView with loadDataWithBaseURL, so the page
        // image links are checked in that data.
        String html = shadowOf((android.webkit.WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("https://img-host.filestatic2.xyz/pages/sky-blade/2/3.png"));
        // With three chapters, index 1 is Chapter #2 whichever way the store orders them.
        assertTrue(MangaJsonStore.loadManga("Sky Blade").chapterList.get(1).isRead);
        // The last chapter read is kept under the title's name in the MangaBrasilInfo preferences,
        // which the favourites test also reads.
        assertEquals("Chapter #2", app.getSharedPreferences("MangaBrasilInfo", 0).getString("Sky Blade", ""));

        // The page's buttons call the reader through its script bridge: the next chapter, then back
        // past this one to the previous chapter.
        Object bridge = shadowOf((android.webkit.WebView) reader.findViewById(R.id.webView)).getJavascriptInterface("AndroidFunction");
        TextView chapter = reader.findViewById(R.id.btnChapter);
        // The bridge's class is not on the test's compile path, so its methods are called by
        // reflection as the page's script would call them.
        bridge.getClass().getMethod("nextChapter").invoke(bridge);
        waitFor(() -> "Chapter #3".contentEquals(chapter.getText()) && "2".contentEquals(pages.getText()));
        // From Chapter #3 the first call goes back to #2 and the second to #1; #1 has three pages,
        // the same count as #2.
        bridge.getClass().getMethod("previousChapter").invoke(bridge);
        bridge.getClass().getMethod("previousChapter").invoke(bridge);
        waitFor(() -> "Chapter #1".contentEquals(chapter.getText()) && "3".contentEquals(pages.getText()));
        // Index 0 is either #3 or #1 depending on the store's order, and both have been opened by
        // now, so either must be marked read.
        assertTrue(MangaJsonStore.loadManga("Sky Blade").chapterList.get(0).isRead);

        open(main, RECENT);
        // The recent screen uses its own list id, manga_listview, not the mangaList of the other
        // sections.
        RecyclerView recent = main.findViewById(R.id.manga_listview);
        waitFor(() -> titles(recent).equals(Arrays.asList("Sky Blade")));
    }

    /** A chapter left for the next one and opened again goes back to where the reader was, not to its top. */
    @Test
    public void readerReturningToAChapterKeepsTheSpotLeft() throws Exception {
        Detail detail = openDetail(startMain(), "Sky Blade");
        row(detail.findViewById(R.id.lstDetail), R.id.txtChapterName, "Chapter #2").findViewById(R.id.contentLayout).performClick();
        Chapter reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        TextView chapter = reader.findViewById(R.id.btnChapter);
        android.webkit.WebView web = reader.findViewById(R.id.webView);
        waitFor(() -> "3".contentEquals(((TextView) reader.findViewById(R.id.txtPageCount)).getText()));
        // Leaves chapter 2 at a spot below its top before moving to chapter 3.
        web.scrollTo(0, 400);
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        bridge.getClass().getMethod("nextChapter").invoke(bridge);
        waitFor(() -> "Chapter #3".contentEquals(chapter.getText()));
        bridge.getClass().getMethod("previousChapter").invoke(bridge);
        // Waits for chapter 2's own HTML to reload, not just its button label, so the check below
        // reads chapter 2's page and not chapter 3's.
        waitFor(() -> "Chapter #2".contentEquals(chapter.getText()) && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/sky-blade/2/"));
        // The reloaded page must not carry a scroll to the top, which would lose the spot left at
        // 400 px.
        assertFalse(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("window.scrollTo(0, 0)"));
    }

    /** Auto scroll on, the reader leaves the app and comes back: the page goes on scrolling. */
    @Test
    public void readerAutoScrollGoesOnWhenTheReaderComesBack() throws Exception {
        // Set before the reader exists, so the reader starts with auto scroll on.
        AppHelper.getInstance().setAutoScroll(app, true);
        Detail detail = openDetail(startMain(), "Sky Blade");
        row(detail.findViewById(R.id.lstDetail), R.id.txtChapterName, "Chapter #2").findViewById(R.id.contentLayout).performClick();
        ActivityController<Chapter> reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup();
        waitFor(() -> "3".contentEquals(((TextView) reader.get().findViewById(R.id.txtPageCount)).getText()));
        // The reader leaves and comes back through the full lifecycle, the order the framework
        // uses when the user switches apps and returns.
        reader.pause().stop().restart().start().resume();
        View web = reader.get().findViewById(R.id.webView);
        // The offset is read after the return, so only scrolling that happens once the reader is
        // back counts.
        int top = web.getScrollY();
        // Half a second of looper time is the whole window for the scroll to move past the
        // recorded offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(web.getScrollY() > top);
    }

    /** Right to left, the reader lays out the chapter from its last page back to its first. */
    @Test
    public void readerRightToLeftShowsTheFirstPageToo() throws Exception {
        Main main = startMain();
        // Mode 2 is stored before Detail and the reader start, so the reader lays out with it from
        // its first page load.
        AppHelper.getInstance().setReadMode(main, 2);
        Detail detail = openDetail(main, "Sky Blade");
        row(detail.findViewById(R.id.lstDetail), R.id.txtChapterName, "Chapter #2").findViewById(R.id.contentLayout).performClick();
        Chapter reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        waitFor(() -> "3".contentEquals(((TextView) reader.findViewById(R.id.txtPageCount)).getText()));
        String html = shadowOf((android.webkit.WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // Both the last and the first page of chapter 2 must be in the HTML, so neither end of the
        // chapter is left out.
        assertTrue(html.contains("https://img-host.filestatic2.xyz/pages/sky-blade/2/3.png"));
        assertTrue(html.contains("https://img-host.filestatic2.xyz/pages/sky-blade/2/1.png"));
    }

    @Test
    public void downloadSavesPickedChaptersShowsProgressAndDeleteFreesStorage() throws Exception {
        // Without mounted external storage the downloader has nowhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main main = startMain();
        // Robolectric reports 100000 blocks, 50000 free and 50000 available for the storage path,
        // so the free-space check sees room.
        ShadowStatFs.registerStats(AppHelper.getStorageInfoPart(main, false), 100000, 50000, 50000);
        Detail detail = openDetail(main, "Night School");
        detail.findViewById(R.id.btnDownload).performClick();
        // Detail started the picker for a result; Robolectric neither runs it nor returns its
        // result, so both are done by hand below.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        AddDownload add = Robolectric.buildActivity(AddDownload.class, pick).setup().get();
        RecyclerView chapters = add.findViewById(R.id.lstChapters);
        // Every unread chapter comes ticked; the newest is unticked, only chapter 1 is fetched.
        row(chapters, R.id.txtChapterName, "Chapter #2").performClick();
        // A tap on its box picks it again, listed once: a tap on the row then drops it for good.
        android.widget.CheckBox box = row(chapters, R.id.txtChapterName, "Chapter #2").findViewById(R.id.cbxChapter);
        // A tap on the box ticks it again, and the check that follows shows it held.
        box.performClick();
        assertTrue(box.isChecked());
        row(chapters, R.id.txtChapterName, "Chapter #2").performClick();
        add.onOptionsItemSelected(menu(add).findItem(R.id.action_download));
        // Hands the picker's result back to Detail as the framework would once the picker
        // finishes, which starts the download.
        shadowOf(detail).receiveResult(pick, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // Status 2 marks a finished chapter; index 1 reaches it while index 0 stays at 0 because
        // it was never queued.
        waitFor(() -> MangaJsonStore.loadManga("Night School").chapterList.get(1).downloadStatus == 2);
        assertEquals(0, MangaJsonStore.loadManga("Night School").chapterList.get(0).downloadStatus);
        // The chapter folder name drops the spaces and "#" of the names; the chapter's two page
        // images are stored there.
        assertEquals(2, FileUtils.listFiles(new File(AppHelper.storageRootPath, "NightSchool/Chapter1"), null, false).size());

        open(main, DOWNLOAD);
        RecyclerView downloads = main.findViewById(R.id.mangaList);
        // The download screen lists the title with its percent once the files are counted as
        // complete.
        waitFor(() -> texts(downloads, R.id.txtPercent).equals(Arrays.asList("100%")));
        assertEquals(Arrays.asList("Night School"), titles(downloads));

        // Edit mode shows each row's checkbox; ticking one and picking remove deletes its files
        // and its DOWNLOAD entry.
        pick(main, R.id.action_edit);
        row(downloads, R.id.txtManga, "Night School").findViewById(R.id.cbxManga).performClick();
        pick(main, R.id.action_remove);
        assertTrue(FileUtils.listFiles(new File(AppHelper.storageRootPath, "NightSchool"), null, true).isEmpty());
        assertTrue(prefs().getStringList("DOWNLOAD").isEmpty());
        // The files and the list entry go at once, while the list view catches up on a later
        // looper pass.
        waitFor(() -> titles(downloads).isEmpty());
    }

    /** Backing out of the chapter picker queues nothing; a chapter queued before and unticked now is not queued. */
    @Test
    public void addDownloadQueuesOnlyTickedChaptersAndBackQueuesNone() throws Exception {
        MangaInfo manga = stored("Night School", "https://mangahosted.com/manga/night-school");
        for (String name : new String[]{"Chapter #2", "Chapter #1"}) {
            MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
            chapter.name = name;
            manga.chapterList.add(chapter);
        }
        // Chapter #2, index 0, starts out queued with status 1, while Chapter #1 does not.
        manga.chapterList.get(0).downloadStatus = 1;
        AppHelper.currentManga = manga;
        // Back from a picker opened with no Intent, which works from AppHelper.currentManga like
        // Detail.
        Robolectric.buildActivity(AddDownload.class).setup().get().onBackPressed();
        // Backing out queues nothing, so the unqueued chapter stays at status 0.
        assertEquals(0, manga.chapterList.get(1).downloadStatus);

        AddDownload add = Robolectric.buildActivity(AddDownload.class).setup().get();
        // Chapter #2 came ticked because it was queued; this tap unticks it while Chapter #1 stays
        // ticked.
        row(add.findViewById(R.id.lstChapters), R.id.txtChapterName, "Chapter #2").performClick();
        add.onOptionsItemSelected(menu(add).findItem(R.id.action_download));
        // Read back from the store, so the picker saved the change: the unticked chapter drops
        // back to 0 and the ticked one is queued with status 1.
        assertEquals(0, MangaJsonStore.loadManga("Night School").chapterList.get(0).downloadStatus);
        assertEquals(1, MangaJsonStore.loadManga("Night School").chapterList.get(1).downloadStatus);
    }

    @Test
    public void favoritesFollowAndRecentListSortAndRemoveEntries() throws Exception {
        for (String[] m : new String[][]{{"Sky Blade", "sky-blade"}, {"Star Kitchen", "star-kitchen"}, {"Iron Garden", "iron-garden"}}) {
            stored(m[0], "https://mangahosted.com/manga/" + m[1]);
        }
        // The lists are written before Main starts, so each section reads them on its first load.
        prefs().putStringList("FAVORITES", Arrays.asList("Sky Blade", "Star Kitchen", "Iron Garden"));
        prefs().putStringList("FOLLOW", Arrays.asList("Iron Garden"));
        prefs().putStringList("RECENT", Arrays.asList("Star Kitchen", "Sky Blade"));
        Main main = startMain();

        open(main, FAVORITES);
        RecyclerView favorites = main.findViewById(R.id.mangaList);
        waitFor(() -> titles(favorites).size() == 3);
        // Unsorted, the favourites show in the order the list was stored.
        assertEquals(Arrays.asList("Sky Blade", "Star Kitchen", "Iron Garden"), titles(favorites));
        // The rows fetch each title's details, which keep its latest chapter's date.
        android.content.SharedPreferences info = app.getSharedPreferences("MangaBrasilInfo", 0);
        // Date sorting needs the dates; until every row's details have stored a DATE- key,
        // sort_date would have nothing to order some titles by.
        waitFor(() -> info.contains("DATE-Sky Blade") && info.contains("DATE-Star Kitchen") && info.contains("DATE-Iron Garden"));
        pick(main, R.id.sort_name);
        RecyclerView byName = main.findViewById(R.id.mangaList);
        waitFor(() -> titles(byName).equals(Arrays.asList("Iron Garden", "Sky Blade", "Star Kitchen")));
        pick(main, R.id.sort_date);
        RecyclerView byDate = main.findViewById(R.id.mangaList);
        // Newest latest chapter first, from the dates just stored; by name the order is plain
        // alphabetical.
        waitFor(() -> titles(byDate).equals(Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade")));

        pick(main, R.id.action_edit);
        // In edit mode a tap on the row's content ticks it for removal rather than opening Detail.
        row(byDate, R.id.txtManga, "Iron Garden").findViewById(R.id.contentLayout).performClick();
        pick(main, R.id.action_remove);
        // Only the ticked title leaves the stored list; the others keep their relative order.
        assertEquals(Arrays.asList("Sky Blade", "Star Kitchen"), prefs().getStringList("FAVORITES"));
        // The list drops the removed row and keeps the date order, since Star Kitchen still comes
        // before Sky Blade.
        waitFor(() -> titles(byDate).equals(Arrays.asList("Star Kitchen", "Sky Blade")));

        open(main, FOLLOW);
        RecyclerView follow = main.findViewById(R.id.mangaList);
        waitFor(() -> titles(follow).equals(Arrays.asList("Iron Garden")));

        open(main, RECENT);
        RecyclerView recent = main.findViewById(R.id.manga_listview);
        waitFor(() -> titles(recent).equals(Arrays.asList("Star Kitchen", "Sky Blade")));
        // Clearing empties the stored list and the shown list in the same pick, so no wait is
        // needed before the checks.
        pick(main, R.id.action_clear);
        assertTrue(prefs().getStringList("RECENT").isEmpty());
        assertTrue(titles(recent).isEmpty());
    }

    @Test
    public void searchByAuthorListsTheAuthorsTitles() throws Exception {
        Detail detail = openDetail(startMain(), "Sky Blade");
        // The button searches by the author that openDetail waited to see filled in.
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthor author = Robolectric.buildActivity(SearchByAuthor.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The title ends with a space and the author's name, whatever prefix the screen gives it.
        assertTrue(author.getSupportActionBar().getTitle().toString().endsWith(" Rin Aoki"));
        RecyclerView list = author.findViewById(R.id.rv_manga);
        waitFor(() -> titles(list).equals(Arrays.asList("Iron Garden", "Sky Blade")));
    }

    /** A second author screen opened while the first still loads: each lists the author's titles once. */
    @Test
    public void twoAuthorScreensEachListTheirOwnTitles() throws Exception {
        startMain();
        // With no Detail to set it, the author is put straight into the static field both screens
        // read when created.
        AppHelper.lastAuthor = "Rin Aoki";
        // The second is created before the first's titles arrive.
        ActivityController<SearchByAuthor> first = Robolectric.buildActivity(SearchByAuthor.class).create();
        ActivityController<SearchByAuthor> second = Robolectric.buildActivity(SearchByAuthor.class).create();
        RecyclerView firstList = first.start().resume().visible().get().findViewById(R.id.rv_manga);
        RecyclerView secondList = second.start().resume().visible().get().findViewById(R.id.rv_manga);
        // Waits until each list holds the two titles; the exact checks below then catch a title
        // listed twice or lost.
        waitFor(() -> titles(firstList).size() == 2 && titles(secondList).size() == 2);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), titles(firstList));
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), titles(secondList));
    }

    @Test
    public void settingRowsChangeWhatTheirReadersSeeBackupRestoresAndAdsStayUnpaid() throws Exception {
        // A stored email gives the sync below an account to back up to and restore from.
        app.getSharedPreferences("MangaBrasilInfo", 0).edit().putString("Email", "leitor@example.com").commit();
        prefs().putStringList("FAVORITES", Arrays.asList("Sky Blade", "Iron Garden"));
        Main main = startMain();
        open(main, SETTING);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        JobScheduler jobs = main.getSystemService(JobScheduler.class);
        // Main scheduled one job, the update job, while notifications are still on by default.
        assertEquals(1, jobs.getAllPendingJobs().size());

        // Orientation: Main turns to what the row says.
        ((RadioGroup) row(rows, R.id.itemTitle, main.getString(R.string.mode_night)).findViewById(R.id.segment_gravity)).check(R.id.btnPortrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        // Page numbers (shown by default) off for the reader; notifications off, so the update job
        // is cancelled.
        View pageNumbers = row(rows, R.id.itemTitle, main.getString(R.string.remove_water_mark_sub_title));
        pageNumbers.performClick();
        // A second of looper time lets the click's posted work finish before the switch and the
        // stored setting are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((android.widget.CompoundButton) pageNumbers.findViewById(R.id.switchButton)).isChecked());
        assertFalse(AppHelper.getInstance().isPageNumberEnabled(main));
        // The row titled by R.string.menu_user_agent turns notifications off, and that also
        // cancels the pending update job.
        row(rows, R.id.itemTitle, main.getString(R.string.menu_user_agent)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppHelper.getInstance().isNotificationEnabled(main));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // Page numbers are off and adult content on: the list recycling the page-number row's holder
        // for the adult-content row leaves page numbers off.
        recycle(rows, 9, 6);
        assertFalse(AppHelper.getInstance().isPageNumberEnabled(main));

        // Removing ads asks billing, which answers unpaid: the row keeps its price.
        View removeAds = row(rows, R.id.itemTitle, main.getString(R.string.dl_remove_ads));
        removeAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Billing answers unpaid, so ads stay on and the row keeps showing its price.
        assertFalse(AdManager.adsRemoved);
        assertEquals("$9.99", ((TextView) removeAds.findViewById(R.id.itemValue)).getText().toString());

        // Sync backs the lists up on the data server; on a fresh install the same account gets them back.
        main.findViewById(R.id.btnSync).performClick();
        // The first sync uploads the lists and records a sync date; waiting on the date shows that
        // it finished.
        waitFor(() -> !AppHelper.getInstance().getSyncDate(main).isEmpty());
        // Clearing the prefs leaves the same state as a fresh install with the account kept, so
        // the next sync has to restore the lists from the server.
        prefs().clear();
        main.findViewById(R.id.btnSync).performClick();
        waitFor(() -> prefs().getStringList("FAVORITES").size() == 2);
        // The restored list keeps the order it had when backed up.
        assertEquals(Arrays.asList("Sky Blade", "Iron Garden"), prefs().getStringList("FAVORITES"));
    }

    /** A sign-in by an account that bought ad removal checks the remove-ads row already on screen. */
    @Test
    public void signInOfAPayingAccountChecksTheShownRemoveAdsRow() throws Exception {
        // The account is marked as having paid before Main starts, so the sign-in response reports
        // the purchase.
        StandInServerRule.addVip("MangaBrasil/buyer@example.com");
        Main main = startMain();
        open(main, SETTING);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        assertEquals("\u2714", removeAdsRowAfterSignIn(main, main.findViewById(R.id.btnSignIn), rows, 16, "buyer@example.com"));
    }

    /** The clear-data dialog's third choice, the recent list, empties the history and keeps the favorites. */
    @Test
    public void clearingTheRecentListKeepsTheFavorites() throws Exception {
        prefs().putStringList("FAVORITES", Arrays.asList("Sky Blade"));
        prefs().putStringList("RECENT", Arrays.asList("Star Kitchen"));
        Main main = startMain();
        open(main, SETTING);
        row(main.findViewById(R.id.listSetting), R.id.itemTitle, main.getString(R.string.clean_data)).performClick();
        // Items count from 0, so 2 is the dialog's third choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Ends on either list emptying, so a choice that cleared the favourites instead ends the
        // wait and fails the checks below rather than timing out.
        waitFor(() -> prefs().getStringList("RECENT").isEmpty() || prefs().getStringList("FAVORITES").isEmpty());
        assertTrue(prefs().getStringList("RECENT").isEmpty());
        assertEquals(Arrays.asList("Sky Blade"), prefs().getStringList("FAVORITES"));
    }

    @Test
    public void updateJobMarksAFollowedTitleNewAndNotifies() throws Exception {
        // Followed when the site had two chapters; it now has three.
        MangaInfo followed = stored("Sky Blade", "https://mangahosted.com/manga/sky-blade");
        for (String name : new String[]{"Chapter #2", "Chapter #1"}) {
            MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
            chapter.name = name;
            // The stored copy has two chapters while the site now has three, the gap the update
            // job must notice.
            followed.chapterList.add(chapter);
        }
        MangaJsonStore.saveManga(followed);
        prefs().putStringList("FOLLOW", Arrays.asList("Sky Blade"));
        Main main = startMain();
        JobScheduler jobs = main.getSystemService(JobScheduler.class);
        // The job Main scheduled runs MangaJobService, the service started by hand below.
        assertEquals(MangaJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The job is started directly, without the scheduler; it checks through a service Intent,
        // captured next from the application.
        Robolectric.buildService(MangaJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The captured Intent is run synchronously, so the stored flag and the notification are
        // set when this returns.
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();
        assertTrue(MangaJsonStore.loadManga("Sky Blade").isNew);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The notification with id 1 carries the title as its text.
        assertEquals("Sky Blade", shadowOf(notifications).getNotification(1).extras.getString("android.text"));
    }

    @Test
    public void commentScreenLoadsTheSourcesCommentPageAndDetailShowsTheMangasCommentCount() throws Exception {
        Main main = startMain();
        // Read through FacebookCommentsLoader from the comments plugin: the catalogue's count of Sky Blade.
        TextView count = openDetail(main, "Sky Blade").findViewById(R.id.lblCommentCount);
        // The count comes from the comments page and reaches Detail after its info has loaded, so
        // it is waited on separately.
        waitFor(() -> "12".contentEquals(count.getText()));
        open(main, COMMENT);
        // The comment screen loads a URL into its WebView rather than HTML data, so the last
        // loaded URL is what it asked for.
        String page = shadowOf((android.webkit.WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(page.startsWith("https://api.example/view_fbcomments.php?"));
        // The URL names the source and ends with the country code parameter for this language.
        assertTrue(page.contains("MangaBrasil") && page.endsWith("country-code=pt_PT"));
    }
}
