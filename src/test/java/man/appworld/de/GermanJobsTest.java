/*
 * Drives the German source's screens under Robolectric and checks what they show against the
 * Catalogue loaded before each test. startAsRootDoes prepares preferences and AppHelper state as
 * Root would, and forgetScreens clears AppHelper's statics afterwards. Tests open Main and move
 * through it with synthetic taps, drags, clicks and direct onOptionsItemSelected calls. The
 * helpers lay out RecyclerViews at fixed sizes so their rows get views, and await drains the main
 * looper until background loads have posted their results. Covered are the drawer sections,
 * search, Detail, the reader, downloads, deletes that must keep files outside a manga or storage
 * folder, the saved lists, settings, the update job and the comment page.
 */
package man.appworld.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static man.appworld.Screens.drawer;
import static man.appworld.Screens.idle;
import static man.appworld.Screens.listed;
import static man.appworld.Screens.loaded;
import static man.appworld.Screens.menuAction;
import static man.appworld.Screens.menuOf;
import static man.appworld.Screens.next;
import static man.appworld.Screens.recycle;
import static man.appworld.Screens.section;
import static man.appworld.Screens.shownTitles;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.core.AdManager;
import app.core.MangaDeutschSource;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.de.activity.AddDownload;
import man.appworld.de.activity.Chapter;
import man.appworld.de.activity.Detail;
import man.appworld.de.activity.FragmentComment;
import man.appworld.de.activity.FragmentDownload;
import man.appworld.de.activity.FragmentFavorites;
import man.appworld.de.activity.FragmentFollow;
import man.appworld.de.activity.FragmentHome;
import man.appworld.de.activity.FragmentRecent;
import man.appworld.de.activity.FragmentSearch;
import man.appworld.de.activity.FragmentSetting;
import man.appworld.de.activity.Main;
import man.appworld.de.activity.SearchByAuthor;
import man.appworld.de.service.MangaJobService;
import man.appworld.de.service.NotificationIntentService;
import man.appworld.module.MangaInfo;
import standin.Catalogue;

/**
 * The jobs of the German source, each run from its Main on the stand-in site
 * de.ninemanga.com, which renders the catalogue (four manga to a list page).
 */
@RunWith(RobolectricTestRunner.class)
public class GermanJobsTest {
    /**
     * The class rule serves every test in this class; Settled is an instance rule, applied around
     * each test.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /** Drawer rows: 0-6 the sections, 8 and 9 the statuses, 11 on the genres, then A-Z ("S" is row 71). */
    private static final int GENRES = 11, LETTERS = GENRES + MangaDeutschSource.genres.size() + 1;

    /**
     * Reloaded before every test; the expected titles, counts and orders in the assertions are
     * computed from it rather than written out.
     */
    private Catalogue catalogue;

    /** What Root does before it starts this language's Main. */
    @Before
    public void startAsRootDoes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the source choice is stored before Main or AppHelper
        // read it.
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "DE").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // The source code is set first, so that reloadPreferences and loadMangaSourceData both run
        // with "de" already current.
        AppHelper.currentSourceCode = "de";
        AppHelper.getInstance().reloadPreferences(app);
        AppHelper.getInstance().loadMangaSourceData();
        catalogue = Catalogue.load();
    }

    /** What the screens remember in statics is gone for the next test, as in a new process. */
    @After
    public void forgetScreens() {
        // These statics outlive a test in the same JVM; left set, the next test's Detail or
        // Chapter would start from this test's manga, author, chapter or page.
        AppHelper.currentManga = null;
        // The chained assignment sets all five fields to the empty string.
        AppHelper.lastAuthor = AppHelper.lastChapterId = AppHelper.lastMangaId = AppHelper.lastPageUrl = AppHelper.lastTitle = "";
    }

    private static Main openMain() {
        // setup runs create, start, resume and visible, and idle then drains whatever those steps
        // posted to the main looper.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    /** Runs the main looper until the condition holds (background loads post their results to it). */
    private static void await(BooleanSupplier condition) {
        // At most 2000 rounds with a 25 ms sleep each, so about 50 seconds plus idle time pass
        // before the test fails.
        for (int i = 0; i < 2000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep gives background loaders time to finish between looper drains; idle
                // alone would spin without waiting for them.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so that lambdas and callers need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    private static void layOut(RecyclerView list, int height) {
        // Measured exactly at 480 by the given height, then laid out from the origin; without a
        // size, the RecyclerView creates no row views under Robolectric.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    /** A tap on a list row, as a finger gives it (down and up on the row's centre). */
    private static void tapRow(RecyclerView list, int position) {
        // Scrolling first brings the row into the laid-out range; findViewByPosition returns null
        // for a position that has no view.
        list.scrollToPosition(position);
        layOut(list, 800);
        View row = list.getLayoutManager().findViewByPosition(position);
        // The row's centre in the list's own coordinates, since the row's left and top are
        // relative to the list.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time, and the up comes 50 ms later, so the list sees one
        // short press at a single point.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger drag upwards over the list, as when the reader pulls up its last rows. */
    private static void dragUp(RecyclerView list) {
        // The finger goes down at y 700 and moves up 50 px per step over ten steps to y 200, then
        // lifts; the home test relies on this drag to make the list fetch its next page.
        layOut(list, 800);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 700, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 240, 700 - i * 50, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 240, 200, 0));
        // Runs tasks posted within two seconds of looper time, so that scrolling and any scroll
        // listener have finished before the caller checks the list.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static RecyclerView sectionList(Main main) {
        // section(main) is looked up on every call, so after a drawer tap or a re-sort a new call
        // returns the current fragment's list; this is why tests call it again instead of keeping
        // an old reference.
        return section(main).getView().findViewById(R.id.mangaList);
    }

    /** Lays a list out at full length, so that every row has its view. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Two passes of idle and an 8000 px layout: the first may bind data that arrived, and the
        // second lays out any rows that the binding added.
        for (int pass = 0; pass < 2; pass++) {
            idle();
            layOut(list, 8000);
        }
        // Returns null if no holder exists for the position, for example while the adapter is
        // still empty.
        return list.findViewHolderForAdapterPosition(position);
    }

    private static void click(RecyclerView list, int position, int viewId) {
        // Clicks a view inside the row by its id, so a row's button (favourite, follow, checkbox)
        // is hit rather than the row itself.
        row(list, position).itemView.findViewById(viewId).performClick();
        idle();
    }

    /**
     * Keeps the first count titles in the order select returns, and fewer when fewer manga pass
     * the filter.
     */
    private List<String> titles(Predicate<Catalogue.Manga> filter, Comparator<Catalogue.Manga> order, int count) {
        List<String> titles = new ArrayList<>();
        for (Catalogue.Manga m : catalogue.select(filter, order)) {
            if (titles.size() < count) titles.add(m.title);
        }
        return titles;
    }

    private Catalogue.Manga newest() {
        // The newest by date is the home list's first row, which openNewest clicks; tests use it
        // as the manga they expect to see.
        return catalogue.select(m -> true, Catalogue.BY_DATE).get(0);
    }

    /** Opens the home list's first manga (the newest update) in Detail and waits for its chapters. */
    private Detail openNewest(Main main) {
        RecyclerView home = sectionList(main);
        // Four rows is the first page of the home list.
        await(() -> listed(home).size() == 4);
        click(home, 0, R.id.contentLayout);
        Detail detail = next(main, Detail.class);
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        // The chapter count must match the catalogue entry before Detail is returned, so callers
        // can index chapter rows safely by position.
        await(() -> chapters.getAdapter().getItemCount() == newest().chapters.size());
        // The info fields are filled after the chapter list may already show: wait for them too.
        await(() -> ((TextView) detail.findViewById(R.id.txtAuthor)).getText().length() > 0);
        return detail;
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() {
        Main main = openMain();
        Class<?>[] sections = {FragmentHome.class, FragmentFavorites.class, FragmentFollow.class, FragmentDownload.class,
                FragmentRecent.class, FragmentSetting.class, FragmentComment.class};
        int[] titles = {R.string.nav_manga, R.string.nav_favorites, R.string.nav_follow, R.string.nav_download,
                R.string.drawer_recent, R.string.nav_settings, R.string.nav_comments};
        // The loop walks from the last section (6) back to Home (0), tapping each drawer row and
        // reading that section's menu.
        for (int position = sections.length - 1; position >= 0; position--) {
            tapRow(drawer(main), position);
            assertEquals(sections[position], section(main).getClass());
            MenuBuilder menu = menuOf(main);
            assertEquals(main.getString(titles[position]), main.getSupportActionBar().getTitle().toString());
            // Taken together, the four checks say: only Home has search, rows 1 to 3 have edit,
            // row 4 has clear, and rows 5 and 6 have an empty menu. For position 4, for example,
            // search and edit are absent, clear is present and the menu is not empty.
            assertEquals(position == 0, menu.findItem(R.id.action_search) != null);
            assertEquals(position >= 1 && position <= 3, menu.findItem(R.id.action_edit) != null);
            assertEquals(position == 4, menu.findItem(R.id.action_clear) != null);
            assertEquals(position >= 5, menu.size() == 0);
        }
    }

    @Test
    public void homeListsTheSitesMangaWithPagingSortingAndGenres() {
        Main main = openMain();
        RecyclerView home = sectionList(main);
        await(() -> listed(home).size() == 4);
        // The default list is the latest updates, four to a page.
        assertEquals(titles(m -> true, Catalogue.BY_DATE, 4), shownTitles(home));
        // The drag loads the next page, and the wait lasts until the list holds the whole
        // catalogue; the next check expects six titles in date order.
        dragUp(home);
        await(() -> listed(home).size() == catalogue.manga.size());
        assertEquals(titles(m -> true, Catalogue.BY_DATE, 6), shownTitles(home));

        // The sort menu's first order is the site's directory, most viewed first.
        assertEquals("Popular", menuOf(main).findItem(R.id.action_order4).getTitle().toString());
        // A new order reloads the list from its first page, hence the wait for four rows again.
        main.onOptionsItemSelected(menuOf(main).findItem(R.id.action_order4));
        idle();
        await(() -> listed(sectionList(main)).size() == 4);
        assertEquals(titles(m -> true, Catalogue.BY_VIEWS, 4), shownTitles(sectionList(main)));

        // A genre ("Action", row 12) and a status (row 8, completed) of the drawer.
        tapRow(drawer(main), GENRES + MangaDeutschSource.genres.indexOf("Action"));
        await(() -> listed(sectionList(main)).size() > 0);
        menuOf(main);
        assertEquals("Action", main.getSupportActionBar().getTitle().toString());
        // The genre list keeps the popularity order chosen from the sort menu above, so it is
        // compared against BY_VIEWS.
        assertEquals(titles(m -> m.hasGenre("Action"), Catalogue.BY_VIEWS, 4), shownTitles(sectionList(main)));
        tapRow(drawer(main), 8);
        await(() -> listed(sectionList(main)).size() > 0);
        // The status list is also expected in BY_VIEWS order, so the chosen sort still holds after
        // two drawer changes.
        assertEquals(titles(m -> m.status.equals("Completed"), Catalogue.BY_VIEWS, 4), shownTitles(sectionList(main)));
    }

    @Test
    public void searchFindsMangaByNameAndFirstLetterAndShowsWhenNothingMatches() {
        Main main = openMain();
        SearchView query = (SearchView) menuOf(main).findItem(R.id.action_search).getActionView();
        // Submitting the query (true) replaces the current section with FragmentSearch, which the
        // next check confirms.
        query.setQuery("garden", true);
        idle();
        assertEquals(FragmentSearch.class, section(main).getClass());
        await(() -> listed(sectionList(main)).size() == 1);
        assertEquals(Arrays.asList("Iron Garden"), shownTitles(sectionList(main)));

        // No match: the loading row goes and the screen says so.
        query = (SearchView) menuOf(main).findItem(R.id.action_search).getActionView();
        query.setQuery("no such manga", true);
        await(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        // An item count of zero means no manga rows and no loading row.
        assertEquals(0, sectionList(main).getAdapter().getItemCount());

        // The drawer's letters list the titles that begin with one.
        tapRow(drawer(main), LETTERS + MangaDeutschSource.alphabet.indexOf("S"));
        await(() -> listed(sectionList(main)).size() > 0);
        assertEquals(titles(m -> m.title.startsWith("S"), Catalogue.BY_TITLE, 4), shownTitles(sectionList(main)));
    }

    @Test
    public void searchSendsATitleWithAnAmpersandWhole() {
        Main main = openMain();
        SearchView query = (SearchView) menuOf(main).findItem(R.id.action_search).getActionView();
        // No title contains "Sky & Blade"; cut at the "&", the query would list Sky Blade.
        query.setQuery("Sky & Blade", true);
        // Waits for either outcome and then asserts the empty one, so a wrongly filled list fails
        // at once instead of waiting for the timeout.
        await(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()) || !listed(sectionList(main)).isEmpty());
        assertTrue(listed(sectionList(main)).isEmpty());
    }

    @Test
    public void detailShowsInfoAndChaptersAndFavouritesAndFollows() {
        Main main = openMain();
        Detail detail = openNewest(main);
        Catalogue.Manga expected = newest();
        assertEquals(expected.author, ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals("Comedy, Slice Of Life", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        assertEquals(expected.description, ((TextView) detail.findViewById(R.id.txtDesc)).getText().toString());
        TextView latest = row(detail.findViewById(R.id.lstDetail), 0).itemView.findViewById(R.id.txtChapterName);
        // Row 0 is the newest chapter; its name is the chapter string, a space, and the latest
        // chapter's number.
        assertEquals(detail.getString(R.string.chapter) + " " + expected.latest().number, latest.getText().toString());

        MenuBuilder menu = menuOf(detail);
        // Favourite and follow are selected directly; afterwards the title is in both preference
        // lists and the store holds every catalogue chapter.
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        assertTrue(AppHelper.getInstance().getPrefs(detail).getStringList("FAVORITES").contains(expected.title));
        assertTrue(AppHelper.getInstance().getPrefs(detail).getStringList("FOLLOW").contains(expected.title));
        assertEquals(expected.chapters.size(), MangaJsonStore.loadManga(expected.title).chapterList.size());
    }

    /** With adult content off, an adult manga shows no chapters; making it a favourite or followed keeps its stored ones. */
    @Test
    public void hiddenAdultMangaKeepsItsStoredChaptersWhenFavouredAndFollowed() {
        MangaInfo stored = new MangaInfo();
        stored.name = "Nachtblume";
        stored.link = MangaDeutschSource.baseUrl + "/manga/nachtblume.html";
        stored.genres = "Romance, Hentai";
        stored.loadTime = System.currentTimeMillis();
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "Nachtblume 1";
        // A stored chapter with downloadStatus 2; the last assertion checks that this value
        // survives the favourite and follow actions.
        chapter.downloadStatus = 2;
        stored.chapterList.add(chapter);
        MangaJsonStore.saveManga(stored);
        Main main = openMain();
        // Adult content is switched off after Main starts and before Detail is built, so Detail
        // reads the setting as off.
        AppHelper.getInstance().getPrefs(main).putBoolean("Adult-Content", false);
        AppHelper.currentManga = MangaJsonStore.loadManga("Nachtblume");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        // The chapter list stays empty for this manga while adult content is off.
        await(() -> chapters.getAdapter().getItemCount() == 0);
        MenuBuilder menu = menuOf(detail);
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        // The list holds this title and nothing else, and the stored chapter keeps its status, so
        // saving did not replace it with the empty shown list.
        assertEquals(Arrays.asList("Nachtblume"), AppHelper.getInstance().getPrefs(detail).getStringList("FAVORITES"));
        assertEquals(2, MangaJsonStore.loadManga("Nachtblume").chapterList.get(0).downloadStatus);
    }

    /** The site's chapters load in the background: the shown list keeps the stored ones until the UI thread takes them. */
    @Test
    public void detailListChangesOnlyWhenTheLoadedChaptersAreHandedOver() throws Exception {
        Main main = openMain();
        Catalogue.Manga manga = newest();
        MangaInfo stored = new MangaInfo();
        stored.name = manga.title;
        // The link is built from the base URL and the catalogue id, so the loader fetches this
        // manga's page from the server.
        stored.link = MangaDeutschSource.baseUrl + "/manga/" + manga.id + ".html";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        // The one stored chapter is the second-newest, so it differs from the site's full list
        // that loads later.
        chapter.name = manga.title + " " + manga.newestFirst().get(1).number;
        stored.chapterList.add(chapter);
        MangaJsonStore.saveManga(stored);
        AppHelper.currentManga = MangaJsonStore.loadManga(manga.title);
        // Only create is run and the main looper is not idled, so results posted by the background
        // load wait in the queue.
        ActivityController<Detail> detail = Robolectric.buildActivity(Detail.class).create();
        RecyclerView chapters = detail.get().findViewById(R.id.lstDetail);
        // The stored chapter under the loading row, while the UI thread stands still and the site answers the loader.
        for (int i = 0; i < 150 && chapters.getAdapter().getItemCount() == 2; i++) Thread.sleep(20);
        assertEquals(2, chapters.getAdapter().getItemCount());
        detail.start().resume().visible();
        // await idles the main looper, which lets the posted chapter list through to the adapter.
        await(() -> chapters.getAdapter().getItemCount() == manga.chapters.size());
    }

    @Test
    public void readerShowsPagesMovesBetweenChaptersMarksReadAndAddsToRecent() throws Exception {
        Main main = openMain();
        Detail detail = openNewest(main);
        Catalogue.Manga manga = newest();
        // Row 1 is the second-newest chapter.
        click(detail.findViewById(R.id.lstDetail), 1, R.id.contentLayout);
        Chapter reader = next(detail, Chapter.class);
        WebView web = reader.findViewById(R.id.webView);
        Catalogue.Chapter second = manga.newestFirst().get(1);
        // Page paths follow /pages/<id>/<chapter number>/<page>.png; waiting for the page numbered
        // second.pages means the chapter's last page has loaded.
        String pages = "/pages/" + manga.id + "/" + second.number + "/";
        await(() -> loaded(web).contains(pages + second.pages + ".png"));
        // Index 1 in the stored list is the row just opened; opening it marks it read.
        assertTrue(MangaJsonStore.loadManga(manga.title).chapterList.get(1).isRead);

        // The page's buttons call the reader through its JavaScript bridge: next is the newer chapter.
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        // The methods are looked up by reflection on the object registered as "AndroidFunction",
        // the same entry points the page's buttons call.
        bridge.getClass().getMethod("nextChapter").invoke(bridge);
        await(() -> loaded(web).contains("/pages/" + manga.id + "/" + manga.latest().number + "/1.png"));
        assertTrue(MangaJsonStore.loadManga(manga.title).chapterList.get(0).isRead);
        // previousChapter goes back to the older chapter, and the wait for its page 1 confirms it.
        bridge.getClass().getMethod("previousChapter").invoke(bridge);
        await(() -> loaded(web).contains(pages + "1.png"));

        // Row 4 is Recent; the manga is listed once even though two of its chapters were read.
        tapRow(drawer(main), 4);
        await(() -> listed(sectionList(main)).size() == 1);
        assertEquals(manga.title, listed(sectionList(main)).get(0).name);
    }

    @Test
    public void rightToLeftReaderOnTheNewestChapterOffersOnlyTheOlderChapter() {
        Main main = openMain();
        // Read mode 2 is set before Detail opens, so the reader page is built in that mode.
        AppHelper.getInstance().setReadMode(main, 2);
        Detail detail = openNewest(main);
        Catalogue.Manga manga = newest();
        click(detail.findViewById(R.id.lstDetail), 0, R.id.contentLayout);
        WebView web = next(detail, Chapter.class).findViewById(R.id.webView);
        await(() -> loaded(web).contains("/pages/" + manga.id + "/" + manga.latest().number + "/1.png"));
        // There is no newer chapter, so the page has the button to the older one (previousChap) alone.
        assertTrue(loaded(web).contains("onClick=\"previousChap()\""));
        assertFalse(loaded(web).contains("onClick=\"nextChap()\""));
    }

    @Test
    public void readerRecreatedAfterAChapterChangeStaysOnThatChapter() throws Exception {
        Main main = openMain();
        Detail detail = openNewest(main);
        Catalogue.Manga manga = newest();
        click(detail.findViewById(R.id.lstDetail), 1, R.id.contentLayout);
        // The reader is built by hand from the intent Detail started, so the test holds a
        // controller that it can recreate.
        ActivityController<Chapter> reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup();
        WebView web = reader.get().findViewById(R.id.webView);
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        bridge.getClass().getMethod("nextChapter").invoke(bridge);
        String latest = "/pages/" + manga.id + "/" + manga.latest().number + "/1.png";
        await(() -> loaded(web).contains(latest));
        // Recreated (as on a rotation), the reader reopens the chapter it was on, not the one it was started with.
        reader.recreate();
        WebView again = reader.get().findViewById(R.id.webView);
        // Waits for any page in the recreated reader, then checks that it is the latest chapter's
        // first page.
        await(() -> loaded(again).contains(".png"));
        assertTrue(loaded(again).contains(latest));
    }

    @Test
    public void downloadSavesTheTickedChapterShowsProgressAndDeletingFreesStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main main = openMain();
        // Registers block stats for the storage path (100000 blocks, 50000 free, 50000 available),
        // so the download code sees free space.
        ShadowStatFs.registerStats(AppHelper.getStorageInfoPart(main, false), 100000, 50000, 50000);
        Detail detail = openNewest(main);
        Catalogue.Manga manga = newest();

        // Untick all, then tick the newest chapter's box alone.
        detail.findViewById(R.id.btnDownload).performClick();
        AddDownload add = next(detail, AddDownload.class);
        ((CompoundButton) add.findViewById(R.id.cbxCheckAll)).setChecked(false);
        row(add.findViewById(R.id.lstChapters), 0).itemView.findViewById(R.id.cbxChapter).performClick();
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        assertTrue(add.isFinishing());
        // AddDownload has finished; receiveResult hands RESULT_OK back to Detail as though the
        // user had returned from it, which starts the download.
        shadowOf(detail).receiveResult(new Intent(detail, AddDownload.class), Activity.RESULT_OK, new Intent());

        // Waits for chapter 0's downloadStatus to reach 2; the unticked chapter 1 must still be 0.
        await(() -> MangaJsonStore.loadManga(manga.title).chapterList.get(0).downloadStatus == 2);
        List<MangaInfo.ChapterInfo> chapters = MangaJsonStore.loadManga(manga.title).chapterList;
        assertEquals(0, chapters.get(1).downloadStatus);
        // Files are named as the app names them: characters outside [\w/.-] are dropped.
        File folder = new File(AppHelper.storageRootPath, manga.title.replaceAll("[^\\w]", ""));
        assertEquals(manga.latest().pages, new File(folder, chapters.get(0).name.replaceAll("[^\\w.-]", "")).list().length);
        // A page whose direct fetch failed is fetched again as the download's later attempts do, through
        // the app's image proxy.
        MangaInfo.ImageInfo image = chapters.get(0).imageList.get(0);
        // The image name is a path relative to the storage root; its slashes are kept by the
        // pattern.
        File page = new File(AppHelper.storageRootPath, image.name.replaceAll("[^\\w/.-]", ""));
        assertTrue(page.delete());
        // The proxy URL is formatted with the image link and the chapter link; saveImage returning
        // true and the file reappearing show the proxy fetch wrote the same page.
        assertTrue(AppHelper.getInstance().saveImage(new java.net.URL(String.format(AppHelper.IMAGE_PROXY_URL, image.link, chapters.get(0).link)),
                chapters.get(0).link, image.name, AppHelper.storageRootPath, null));
        assertTrue(page.exists());

        tapRow(drawer(main), 3);
        RecyclerView list = sectionList(main);
        await(() -> listed(list).size() == 1);
        // The row reads the progress once per bind, so it is bound again (as scrolling would) until it shows it.
        await(() -> {
            // notifyItemChanged forces the row to bind again on each poll, so its percentage text
            // is re-read.
            list.getAdapter().notifyItemChanged(0);
            return ((TextView) row(list, 0).itemView.findViewById(R.id.txtPercent)).getText().toString().equals("100%");
        });
        assertEquals(manga.title, listed(list).get(0).name);

        menuAction(main, R.id.action_edit);
        // In edit mode, clicking row 0 selects it for removal instead of opening it.
        click(list, 0, R.id.contentLayout);
        menuAction(main, R.id.action_remove);
        await(() -> listed(sectionList(main)).isEmpty());
        // The manga folder is emptied and the title leaves the DOWNLOAD list.
        assertEquals(0, folder.list().length);
        assertFalse(AppHelper.getInstance().getPrefs(main).getStringList("DOWNLOAD").contains(manga.title));
    }

    /** Deleting the read chapters leaves what a "../" in a read chapter's name points at. */
    @Test
    public void deletingReadChaptersKeepsFilesOutsideTheMangaFolder() throws Exception {
        Detail detail = openNewest(openMain());
        // The manga's folder is created under the same name-stripping rule the app uses, so the
        // delete has a real folder to work in.
        assertTrue(new File(AppHelper.storageRootPath, AppHelper.currentManga.name.replaceAll("[^\\w]", "")).mkdirs());
        File other = new File(AppHelper.storageRootPath, "Other/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        // The chapter is changed only in AppHelper.currentManga, the object Detail works on; the
        // change is not saved to the store.
        AppHelper.currentManga.chapterList.get(0).name = "../Other";
        AppHelper.currentManga.chapterList.get(0).isRead = true;
        detail.findViewById(R.id.btnStorage).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(other.exists());
    }

    /** The auto delete of read chapters leaves what a "../" in a read chapter's name points at. */
    @Test
    public void autoDeleteOfReadChaptersKeepsWhatAParentStepNamePointsAt() throws Exception {
        AppHelper.getInstance().setAutoDelete(RuntimeEnvironment.getApplication(), true);
        Detail detail = openNewest(openMain());
        MangaInfo manga = AppHelper.currentManga;
        File other = new File(AppHelper.storageRootPath, "Other/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        // A page file in read chapter 2's folder; its removal is the sign that the auto delete has
        // run.
        File read = new File(AppHelper.storageRootPath, manga.name.replaceAll("[^\\w]", "") + "/" + manga.chapterList.get(2).name.replaceAll("[^\\w.-]", "") + "/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(read, "page", "UTF-8");
        manga.chapterList.get(0).name = "../Other";
        manga.chapterList.get(0).isRead = true;
        manga.chapterList.get(2).isRead = true;
        // Saved, so the reader started next sees both read marks and the "../" name.
        MangaJsonStore.saveManga(manga);
        // Opening chapter 1 in the reader is the event after which the auto delete is awaited.
        click(detail.findViewById(R.id.lstDetail), 1, R.id.contentLayout);
        next(detail, Chapter.class);
        // The read chapter after the "../" one loses its folder: the auto delete has passed both.
        await(() -> !read.exists());
        assertTrue(other.exists());
    }

    /** Removing a download whose name climbs out of the storage folder ("../") empties nothing outside it. */
    @Test
    public void removingADownloadNamedWithParentStepsKeepsFilesOutsideTheStorage() throws Exception {
        Main main = openMain();
        MangaInfo stored = new MangaInfo();
        stored.name = "../Outside";
        stored.loadTime = System.currentTimeMillis();
        MangaJsonStore.saveManga(stored);
        AppHelper.getInstance().getPrefs(main).putStringList("DOWNLOAD", Arrays.asList(stored.name));
        new File(AppHelper.storageRootPath).mkdirs();
        // storageRootPath/../Outside sits beside the storage folder, where the download named
        // "../Outside" would point; the mkdirs above makes the ".." step go through a directory
        // that exists.
        File outside = new File(AppHelper.storageRootPath, "../Outside/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(outside, "page", "UTF-8");
        tapRow(drawer(main), 3);
        await(() -> listed(sectionList(main)).size() == 1);
        menuAction(main, R.id.action_edit);
        click(sectionList(main), 0, R.id.contentLayout);
        menuAction(main, R.id.action_remove);
        await(() -> listed(sectionList(main)).isEmpty());
        assertTrue(outside.exists());
    }

    @Test
    public void favoritesFollowAndRecentListSortAndRemoveWhatWasAdded() {
        Main main = openMain();
        RecyclerView home = sectionList(main);
        await(() -> listed(home).size() == 4);
        // The first three home titles in the order shown, newest first.
        List<String> added = new ArrayList<>(shownTitles(home).subList(0, 3));
        for (int i = 0; i < 3; i++) {
            click(home, i, R.id.btn_favorites);
        }
        // Only row 0 is followed, so the Follow section later lists just added.get(0).
        click(home, 0, R.id.btn_follow);
        // Favouriting fetches each manga's details (its update date among them) in the background.
        await(() -> added.stream().allMatch(n -> !MangaJsonStore.loadManga(n).updateDate.isEmpty()));

        tapRow(drawer(main), 1);
        await(() -> listed(sectionList(main)).size() == 3);
        // Added last comes first.
        assertEquals(added.get(2), listed(sectionList(main)).get(0).name);
        Context prefs = RuntimeEnvironment.getApplication();
        // Date sorting is checked only after every added title has a DATE- entry in the
        // MangaDeutschInfo preferences, written by the background detail fetch.
        await(() -> added.stream().allMatch(n -> !prefs.getSharedPreferences("MangaDeutschInfo", 0).getString("DATE-" + n, "").isEmpty()));
        main.onOptionsItemSelected(menuOf(main).findItem(R.id.sort_date));
        idle();
        await(() -> listed(sectionList(main)).size() == 3);
        // By date the list matches the home order, newest first.
        assertEquals(added, shownTitles(sectionList(main)));
        main.onOptionsItemSelected(menuOf(main).findItem(R.id.sort_name));
        idle();
        await(() -> listed(sectionList(main)).size() == 3);
        List<String> byName = new ArrayList<>(added);
        // sort(null) uses the strings' natural order; after sorting by name, row 0 is
        // byName.get(0), the one removed below.
        byName.sort(null);
        assertEquals(byName, shownTitles(sectionList(main)));

        menuAction(main, R.id.action_edit);
        click(sectionList(main), 0, R.id.contentLayout);
        menuAction(main, R.id.action_remove);
        await(() -> listed(sectionList(main)).size() == 2);
        assertFalse(AppHelper.getInstance().getPrefs(main).getStringList("FAVORITES").contains(byName.get(0)));

        tapRow(drawer(main), 2);
        await(() -> listed(sectionList(main)).size() == 1);
        assertEquals(added.get(0), listed(sectionList(main)).get(0).name);

        // RECENT is filled directly, so the Recent section has three rows for the clear action to
        // empty.
        AppHelper.getInstance().getPrefs(main).putStringList("RECENT", added);
        tapRow(drawer(main), 4);
        await(() -> listed(sectionList(main)).size() == 3);
        menuAction(main, R.id.action_clear);
        await(() -> listed(sectionList(main)).isEmpty());
        assertTrue(AppHelper.getInstance().getPrefs(main).getStringList("RECENT").isEmpty());
    }

    @Test
    public void searchByAuthorListsTheAuthorsManga() {
        Main main = openMain();
        Detail detail = openNewest(main);
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthor author = next(detail, SearchByAuthor.class);
        RecyclerView list = author.findViewById(R.id.mangaList);
        String name = newest().author;
        // The expected count is the number of catalogue manga by the same author; the int size is
        // widened to long for the comparison.
        await(() -> listed(list).size() == catalogue.manga.stream().filter(m -> m.author.equals(name)).count());
        for (MangaInfo m : listed(list)) {
            assertEquals(name, catalogue.findByTitle(m.name).author);
        }
    }

    @Test
    public void settingRowsChangeWhatTheyReadBackupRestoresAndAdsStayUnpaid() {
        Context app = RuntimeEnvironment.getApplication();
        // The account email is stored before Main starts, so the sync button has an account to
        // back up to.
        app.getSharedPreferences("MangaDeutschInfo", 0).edit().putString("Email", "leser@example.com").commit();
        Main main = openMain();
        tapRow(drawer(main), 5);
        RecyclerView rows = section(main).getView().findViewById(R.id.listSetting);

        // The notifications switch (row 7): off, the update check is no longer scheduled, and a new
        // start of Main schedules none.
        JobScheduler jobs = main.getSystemService(JobScheduler.class);
        // With notifications at their default, Main has registered exactly one job.
        assertEquals(1, jobs.getAllPendingJobs().size());
        row(rows, 7).itemView.findViewById(R.id.switchButton).performClick();
        idle();
        // The list recycling the notifications row's holder for the adult-content row (on) leaves
        // notifications off and schedules nothing.
        recycle(rows, 7, 6);
        assertFalse(AppHelper.getInstance().isNotificationEnabled(main));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // A second Main start must not schedule the job again while notifications are off.
        openMain();
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // Backup to the account on the stand-in server, then restore it.
        AppHelper.getInstance().getPrefs(main).putStringList("FAVORITES", Arrays.asList("Sky Blade", "Red Lantern"));
        main.findViewById(R.id.btnSync).performClick();
        // A non-empty sync date marks the backup as done.
        await(() -> !AppHelper.getInstance().getSyncDate(main).isEmpty());
        // As on a fresh install: nothing stored, so the server's copy is the one restored.
        AppHelper.getInstance().getPrefs(main).clear();
        main.findViewById(R.id.btnSync).performClick();
        // Two favourites back after the clear show the server's copy was restored.
        await(() -> AppHelper.getInstance().getPrefs(main).getStringList("FAVORITES").size() == 2);

        // Remove ads (row 16) asks billing, which answers unpaid.
        row(section(main).getView().findViewById(R.id.listSetting), 16).itemView.performClick();
        idle();
        // adsRemoved is a static flag that stays false when billing reports no purchase.
        assertFalse(AdManager.adsRemoved);
    }

    @Test
    public void updateCheckIsScheduledAndMarksAFollowedMangaWithANewChapter() {
        Main main = openMain();
        List<JobInfo> jobs = main.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(MangaJobService.class.getName(), jobs.get(0).getService().getClassName());

        // The stored copy of a followed manga still ends at its second-to-last chapter.
        Catalogue.Manga manga = newest();
        MangaInfo stored = new MangaInfo();
        stored.name = manga.title;
        stored.link = MangaDeutschSource.baseUrl + "/manga/" + manga.id + ".html";
        // subList(1, size) skips the newest chapter: chapters 3, 2, 1 (newest first) store as 2
        // and 1.
        for (Catalogue.Chapter c : manga.newestFirst().subList(1, manga.chapters.size())) {
            MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
            chapter.name = manga.title + " " + c.number;
            stored.chapterList.add(chapter);
        }
        MangaJsonStore.saveManga(stored);
        AppHelper.getInstance().getPrefs(main).putStringList("FOLLOW", Arrays.asList(manga.title));

        // onStartJob is called with null parameters, the same way as in the Arabic job test.
        Robolectric.buildService(MangaJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(NotificationIntentService.class, check).create().startCommand(0, 1);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        await(() -> shadowOf(notifications).size() == 1);
        assertTrue(MangaJsonStore.loadManga(manga.title).isNew);
        // Here the title is read from the notification's big text rather than from EXTRA_TEXT.
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getBigText().toString().contains(manga.title));
    }

    @Test
    public void commentLoadsTheSourcesCommentPageInTheWebView() {
        Main main = openMain();
        tapRow(drawer(main), 6);
        WebView web = section(main).getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the first 20 characters of FB_COMMENTS_URL, formatted with empty arguments, are
        // compared, so the checked prefix does not depend on the filled-in values; the source name
        // and the "de_DE" ending are checked separately.
        assertTrue(url.startsWith(String.format(AppHelper.FB_COMMENTS_URL, "", "", "").substring(0, 20)));
        assertTrue(url.contains("MangaDeutsch") && url.endsWith("de_DE"));
    }
}
