/*
 * Drives the Vietnamese source's screens end to end under Robolectric, comparing what each screen
 * shows with the catalogue that the server rules serve. Before each test, startAsRootDoes writes
 * the source choice and preferences and reloads the static AppHelper state, so every test opens
 * Main from the same start. The helpers below lay out RecyclerViews so rows have views, tap rows,
 * and open the newest manga in Detail; tests chain them from Main through the drawer, lists,
 * Detail, the reader, downloads, settings and the background update check. Expected titles,
 * authors, genres and chapter counts are computed from the catalogue loaded for each test, not
 * written out, so the assertions follow its contents.
 */
package man.appworld.vi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static man.appworld.Screens.await;
import static man.appworld.Screens.drawer;
import static man.appworld.Screens.idle;
import static man.appworld.Screens.listed;
import static man.appworld.Screens.loaded;
import static man.appworld.Screens.menuAction;
import static man.appworld.Screens.menuOf;
import static man.appworld.Screens.next;
import static man.appworld.Screens.recycle;
import static man.appworld.Screens.section;
import static man.appworld.Screens.sectionList;
import static man.appworld.Screens.shownTitles;
import static man.appworld.Screens.tapRow;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import org.apache.commons.io.FileUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.core.AdManager;
import app.core.MangaVietSource;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.module.MangaInfo;
import man.appworld.vi.activity.AddDownload;
import man.appworld.vi.activity.Chapter;
import man.appworld.vi.activity.Detail;
import man.appworld.vi.activity.FragmentComment;
import man.appworld.vi.activity.FragmentDownload;
import man.appworld.vi.activity.FragmentFavorites;
import man.appworld.vi.activity.FragmentFollow;
import man.appworld.vi.activity.FragmentHome;
import man.appworld.vi.activity.FragmentRecent;
import man.appworld.vi.activity.FragmentSearch;
import man.appworld.vi.activity.FragmentSetting;
import man.appworld.vi.activity.Main;
import man.appworld.vi.activity.SearchByAuthor;
import man.appworld.vi.service.MangaJobService;
import man.appworld.vi.service.NotificationIntentService;
import standin.Catalogue;

/**
 * The jobs of the Vietnamese source, each run from its Main on the stand-in site
 * vi-manga.example, which renders the catalogue (four manga to a list page).
 */
@RunWith(RobolectricTestRunner.class)
public class VietnameseJobsTest {
    /**
     * A JUnit class rule: one server is set up before the first test of the class and torn down
     * after the last, and every test shares it.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    /**
     * A per-test rule of the same server class; JUnit wraps each test method with it, inside the
     * class rule above.
     */
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /**
     * Reloaded before every test; the sort orders, filters and lookups in the tests all read from
     * it.
     */
    private Catalogue catalogue;

    /** What Root does before it starts this language's Main. */
    @Before
    public void startAsRootDoes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the chosen source is on disk before any activity is
        // built below.
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "VI").commit();
        // Stored before Main is created, so Main reads this value on its first creation in each
        // test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // AppHelper's state is static and survives from one test to the next, so the source code
        // and the reloaded preferences and source data are set again here for every test.
        AppHelper.currentSourceCode = "vi";
        AppHelper.getInstance().reloadPreferences(app);
        AppHelper.getInstance().loadMangaSourceData();
        // A fresh catalogue per test keeps one test's reading of it from reaching another.
        catalogue = Catalogue.load();
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible; the idle()
     * after it lets the work posted during those steps run before a test inspects the screen.
     */
    private static Main openMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    /**
     * Looks the list up through the current section on each call, so it follows a replaced
     * fragment; lambdas given to await call it on every check and see the newest list.
     */
    private static RecyclerView homeList(Main main) {
        return section(main).getView().findViewById(R.id.mangaListView);
    }

    /**
     * Sorts the whole catalogue by the given order (the filter accepts every manga) and keeps
     * positions from inclusive to exclusive; for example BY_DATE, 0, 4 gives the four most
     * recently updated titles, the size of one list page.
     */
    private List<String> titles(Comparator<Catalogue.Manga> order, int from, int to) {
        List<String> titles = new ArrayList<>();
        for (Catalogue.Manga m : catalogue.select(m -> true, order).subList(from, to)) {
            titles.add(m.title);
        }
        return titles;
    }

    /** Lays a list out at full length, so that every row has its view. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // A second pass lays out what the first one changed (Detail refreshes its list on layout).
        for (int pass = 0; pass < 2; pass++) {
            // idle() runs first in each pass so that pending updates reach the adapter before the
            // layout measures it.
            idle();
            // An exact 480 by 8000 pixel frame is taller than these short lists need, so the
            // layout binds a holder for every position rather than only those a phone-sized window
            // would show.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 8000);
        }
        // Returns null if the position has no holder after the two passes, for example a position
        // past the end of the list.
        return list.findViewHolderForAdapterPosition(position);
    }

    /** A row as the screen shows it, scrolled into view. */
    private static RecyclerView.ViewHolder shownRow(RecyclerView list, int position) {
        // Unlike row, this keeps the list's own size and scrolls to the position, so the holder is
        // the one the screen binds in normal use.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Lays the whole list out through row, then clicks the child view with the given id inside
     * that row; the idle() afterwards lets the navigation or fragment change that the click starts
     * run.
     */
    private static void click(RecyclerView list, int position, int viewId) {
        row(list, position).itemView.findViewById(viewId).performClick();
        idle();
    }

    /** Opens the Home list's first manga (the newest update) in Detail and waits for its chapters. */
    private Detail openFirstManga(Main main) {
        // Four rows means the first page of the home list has arrived, so row 0 exists to be
        // clicked.
        await(() -> listed(homeList(main)).size() == 4);
        // Row 0 is the newest by date, the same manga that firstManga() returns.
        click(homeList(main), 0, R.id.contentLayout);
        Detail detail = next(main, Detail.class);
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        // An exact match with the catalogue's chapter count shows that Detail holds the site's
        // full chapter list, not a stored or partial one.
        await(() -> chapters.getAdapter().getItemCount() == firstManga().chapters.size());
        // The info fields are filled after the chapter list may already show: wait for them too.
        await(() -> ((TextView) detail.findViewById(R.id.txtAuthor)).getText().length() > 0);
        return detail;
    }

    /**
     * With no filter and BY_DATE ordering, index 0 is the most recently updated manga, the one in
     * Home's first row.
     */
    private Catalogue.Manga firstManga() {
        return catalogue.select(m -> true, Catalogue.BY_DATE).get(0);
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() {
        Main main = openMain();
        Class<?>[] sections = {FragmentHome.class, FragmentFavorites.class, FragmentFollow.class, FragmentDownload.class,
                FragmentRecent.class, FragmentSetting.class, FragmentComment.class};
        int[] titles = {R.string.drawer_home, R.string.drawer_favorites, R.string.drawer_follow, R.string.drawer_download, R.string.drawer_recent, R.string.drawer_setting, R.string.drawer_comment};
        // Walks from the last drawer row down to 0, so Home, which is shown at start, is reopened
        // only after it has been left and each tap changes the section.
        for (int position = sections.length - 1; position >= 0; position--) {
            tapRow(drawer(main), position);
            assertEquals(sections[position], section(main).getClass());
            MenuBuilder menu = menuOf(main);
            assertEquals(main.getString(titles[position]), main.getSupportActionBar().getTitle().toString());
            // Expected menus by drawer position: search only on Home (0), edit on Favorites,
            // Follow and Download (1 to 3), clear only on Recent (4), and an empty menu on Setting
            // and Comment (5 and 6); for position 2, edit is present, search and clear are absent,
            // and the menu is not empty.
            assertEquals(position == 0, menu.findItem(R.id.action_search) != null);
            assertEquals(position >= 1 && position <= 3, menu.findItem(R.id.action_edit) != null);
            assertEquals(position == 4, menu.findItem(R.id.action_clear) != null);
            assertEquals(position >= 5, menu.size() == 0);
        }
    }

    @Test
    public void homeListsTheSiteWithPagingSortingAndGenres() {
        Main main = openMain();
        await(() -> listed(homeList(main)).size() == 4);
        // The site's own order (latest update), four to a page.
        assertEquals(titles(Catalogue.BY_DATE, 0, 4), shownTitles(homeList(main)));
        // The full catalogue size, which the list must reach once all pages are loaded.
        int all = catalogue.manga.size();

        // Scrolled to the bottom, the list asks for page 2.
        RecyclerView list = homeList(main);
        // A 200-pixel-high frame holds fewer rows than a page, so scrolling 10000 pixels down
        // reaches the last row and makes the list ask for the next page.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
        list.smoothScrollBy(0, 10000);
        // Waiting on the full catalogue size passes only once every page the scrolling asked for
        // has been appended.
        await(() -> listed(homeList(main)).size() == all);

        // The sort menu: A-Z.
        assertEquals("A-Z", menuOf(main).findItem(R.id.action_sort_a_z).getTitle().toString());
        // Choosing A-Z loads from the first page again, so the list drops back to four rows, which
        // must be the first four titles in BY_TITLE order.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_a_z));
        idle();
        await(() -> listed(homeList(main)).size() == 4);
        assertEquals(titles(Catalogue.BY_TITLE, 0, 4), shownTitles(homeList(main)));

        // A genre row of the drawer lists that genre.
        tapRow(drawer(main), 8 + 2);  // after the eight fixed rows
        // Waiting only for a non-empty list; the loop and the count check below then check what
        // arrived.
        await(() -> listed(homeList(main)).size() > 0);
        // Every shown manga must have the genre, and the count must equal the catalogue's manga
        // with it, so the genre list holds all of them and nothing else.
        for (MangaInfo m : listed(homeList(main))) {
            assertTrue(catalogue.findByTitle(m.name).hasGenre(MangaVietSource.linksEn[2]));
        }
        // BY_DATE is passed only because select takes an order; the size comparison does not
        // depend on it.
        assertEquals(catalogue.select(m -> m.hasGenre(MangaVietSource.linksEn[2]), Catalogue.BY_DATE).size(), listed(homeList(main)).size());
    }

    @Test
    public void searchFindsMangaByNameAndShowsWhenNothingMatches() {
        Main main = openMain();
        SearchView search = (SearchView) menuOf(main).findItem(R.id.action_search).getActionView();
        // The second argument true submits the query, which switches the section to
        // FragmentSearch; the lowercase "kitchen" is expected to match "Star Kitchen" and nothing
        // else.
        search.setQuery("kitchen", true);
        idle();
        assertEquals(FragmentSearch.class, section(main).getClass());
        await(() -> listed(sectionList(main, R.id.mangaList)).size() == 1);
        assertEquals("Star Kitchen", listed(sectionList(main, R.id.mangaList)).get(0).name);

        // With no hit, the toast text shows the search has finished; an empty list alone would
        // also hold before any result came in.
        search.setQuery("no such manga", true);
        await(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(listed(sectionList(main, R.id.mangaList)).isEmpty());
    }

    @Test
    public void detailShowsInfoAndChaptersAndFavouritesAndFollows() {
        Main main = openMain();
        Detail detail = openFirstManga(main);
        Catalogue.Manga expected = firstManga();
        assertEquals(expected.author, ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        // Genres are expected joined by a comma and a space, in the catalogue's order.
        assertEquals(String.join(", ", expected.genres), ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        assertEquals(expected.description, ((TextView) detail.findViewById(R.id.txtDesc)).getText().toString());
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        // row(...) lays the list out in full first, so row 0, the newest chapter, has a bound view
        // to read.
        TextView newest = row(chapters, 0).itemView.findViewById(R.id.txtChapterName);
        assertEquals("Ch\u01b0\u01a1ng " + expected.latest().number, newest.getText().toString());

        // A MenuBuilder filled by onCreateOptionsMenu gives real menu items to pass to
        // onOptionsItemSelected, with no toolbar needed.
        MenuBuilder menu = new MenuBuilder(detail);
        detail.onCreateOptionsMenu(menu);
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        // Favouriting and following add the title to the FAVORITES and FOLLOW lists; the stored
        // copy then holds every chapter, showing the manga was saved with the list Detail had
        // loaded.
        assertTrue(AppHelper.getInstance().getPrefs(detail).getStringList("FAVORITES").contains(expected.title));
        assertTrue(AppHelper.getInstance().getPrefs(detail).getStringList("FOLLOW").contains(expected.title));
        assertEquals(expected.chapters.size(), MangaJsonStore.loadManga(expected.title).chapterList.size());
    }

    @Test
    public void searchSendsATitleWithAnAmpersandWhole() {
        Main main = openMain();
        SearchView search = (SearchView) menuOf(main).findItem(R.id.action_search).getActionView();
        // No title holds "Sky & Blade"; cut at the "&", the query would find "Sky Blade".
        search.setQuery("Sky & Blade", true);
        // The toast shows the search finished; an empty list then shows the whole string,
        // ampersand included, reached the site as one query.
        await(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(listed(sectionList(main, R.id.mangaList)).isEmpty());
    }

    @Test
    public void rightToLeftNewestChapterNumbersPagesLikeTheSeekBarAndOffersOnlyTheOlderChapter() {
        // Set before Main is built, so Detail and the reader started from it read the new mode.
        AppHelper.getInstance().setReadMode(RuntimeEnvironment.getApplication(), 2);
        Main main = openMain();
        Detail detail = openFirstManga(main);
        Catalogue.Manga manga = firstManga();
        // The catalogue's chapters run oldest first, so the last element is the newest, which
        // appears as row 0 in Detail.
        Catalogue.Chapter newest = manga.chapters.get(manga.chapters.size() - 1);
        click(detail.findViewById(R.id.lstDetail), 0, R.id.contentLayout);
        WebView web = next(detail, Chapter.class).findViewById(R.id.webView);
        // The path of page 1 contains the manga id and the chapter number, so finding it shows
        // that the newest chapter's pages were written into the WebView's content.
        await(() -> loaded(web).contains("/trang/" + manga.id + "/" + newest.number + "/1.png"));
        // The seek bar scrolls to 'img-<page>' counted from 1.
        assertTrue(loaded(web).contains("id='img-" + newest.pages + "'"));
        assertFalse(loaded(web).contains("id='img-0'"));
        // On the newest chapter there is no newer one to go to: only the older chapter's button.
        assertTrue(loaded(web).contains("onClick=\"previousChap()\""));
        assertFalse(loaded(web).contains("onClick=\"nextChap()\""));
    }

    @Test
    public void readerShowsPagesMovesBetweenChaptersMarksReadAndAddsToRecent() throws Exception {
        Main main = openMain();
        Detail detail = openFirstManga(main);
        Catalogue.Manga manga = firstManga();
        // Opening row 1 is expected to mark index 1 of the stored chapter list as read, so the
        // stored list and Detail's rows share one order.
        click(detail.findViewById(R.id.lstDetail), 1, R.id.contentLayout);
        Chapter reader = next(detail, Chapter.class);
        WebView web = reader.findViewById(R.id.webView);
        String pages = "/trang/" + manga.id + "/" + manga.chapters.get(1).number + "/";
        // The file name of the last page (the page count followed by .png) being present shows the
        // whole chapter was written, not only its start.
        await(() -> loaded(web).contains(pages + manga.chapters.get(1).pages + ".png"));
        assertTrue(MangaJsonStore.loadManga(manga.title).chapterList.get(1).isRead);

        // The page's buttons call the reader through its JavaScript bridge: next is the newer chapter.
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        // Calling the bridge method by reflection does what the page's button does; the newer
        // chapter, catalogue index 2, is expected to open at page 1.
        bridge.getClass().getMethod("nextChapter").invoke(bridge);
        await(() -> loaded(web).contains("/trang/" + manga.id + "/" + manga.chapters.get(2).number + "/1.png"));
        bridge.getClass().getMethod("previousChapter").invoke(bridge);
        await(() -> loaded(web).contains(pages + "1.png"));
        // After the newer chapter has been shown, index 0 of the stored list is read too, which
        // puts the newest chapter first in that list.
        assertTrue(MangaJsonStore.loadManga(manga.title).chapterList.get(0).isRead);

        // Drawer row 4 is Recent; though several chapters were opened, the manga is expected to
        // appear there once.
        tapRow(drawer(main), 4);
        await(() -> listed(sectionList(main, R.id.mangaList)).size() == 1);
        assertEquals(manga.title, listed(sectionList(main, R.id.mangaList)).get(0).name);
    }

    @Test
    public void downloadSavesPagesShowsProgressAndDeletingFreesStorage() {
        // The mounted state and the StatFs figures for the storage path are set up before the
        // download flow, so every storage check it makes sees a mounted card with free blocks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main main = openMain();
        ShadowStatFs.registerStats(AppHelper.getStorageInfoPart(main, false), 100000, 50000, 50000);
        Detail detail = openFirstManga(main);
        Catalogue.Manga manga = firstManga();

        detail.findViewById(R.id.btnDownload).performClick();
        AddDownload add = next(detail, AddDownload.class);
        ((CompoundButton) add.findViewById(R.id.cbxCheckAll)).setChecked(true);
        // A tap on the first chapter's row drops it, a tap on its box picks it again.
        View first = row(add.findViewById(R.id.lstChapters), 0).itemView;
        first.performClick();
        CompoundButton box = first.findViewById(R.id.cbxChapter);
        box.performClick();
        assertTrue(box.isChecked());
        // The download action finishes AddDownload; Robolectric does not pass that result back by
        // itself, so receiveResult hands Detail the RESULT_OK that the system would deliver.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        assertTrue(add.isFinishing());
        shadowOf(detail).receiveResult(new Intent(detail, AddDownload.class), Activity.RESULT_OK, new Intent());

        // Every stored chapter reaching status 2 is the condition the test takes as the downloads
        // having ended.
        await(() -> MangaJsonStore.loadManga(manga.title).chapterList.stream().allMatch(c -> c.downloadStatus == 2));
        // Files are named as the app names them: characters a file name cannot hold are dropped.
        File folder = new File(AppHelper.storageRootPath, manga.title.replaceAll("[^\\w]", ""));
        for (MangaInfo.ChapterInfo c : MangaJsonStore.loadManga(manga.title).chapterList) {
            // Each chapter's folder must hold exactly one file per entry of its image list.
            assertEquals(c.imageList.size(), new File(folder, c.name.replaceAll("[^\\w]", "")).list().length);
        }

        // Drawer row 3 is the Download section.
        tapRow(drawer(main), 3);
        RecyclerView list = sectionList(main, R.id.mangaList);
        await(() -> listed(list).size() == 1);
        // The row reads the progress once per bind, so it is bound again (as scrolling would) until it shows it.
        await(() -> {
            list.getAdapter().notifyItemChanged(0);
            return ((TextView) row(list, 0).itemView.findViewById(R.id.txtPercent)).getText().toString().equals("100%");
        });
        assertEquals(manga.title, listed(list).get(0).name);

        // Edit mode, a click that selects row 0, then remove: the list empties, the manga's folder
        // is left with no entries, and DOWNLOAD no longer holds the title.
        menuAction(main, R.id.action_edit);
        click(list, 0, R.id.contentLayout);
        menuAction(main, R.id.action_remove);
        await(() -> listed(sectionList(main, R.id.mangaList)).isEmpty());
        assertEquals(0, folder.list().length);
        assertFalse(AppHelper.getInstance().getPrefs(main).getStringList("DOWNLOAD").contains(manga.title));
    }

    /** Deleting read chapters keeps another manga's pages ("../" in a name) and unread chapters (a name the filter empties). */
    @Test
    public void deletingReadChaptersKeepsOtherPagesAndUnreadChapters() throws Exception {
        Main main = openMain();
        Detail detail = openFirstManga(main);
        MangaInfo manga = AppHelper.currentManga;
        // Two files that must survive: one in a sibling folder named Other, which chapter 0's new
        // name reaches with "../", and one in the folder of chapter 2, which stays unread.
        File other = new File(AppHelper.storageRootPath, "Other/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        File unread = new File(AppHelper.storageRootPath, manga.name.replaceAll("[^\\w]", "") + "/" + manga.chapterList.get(2).name.replaceAll("[^\\w]", "") + "/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(unread, "page", "UTF-8");
        // The names and read flags are changed on AppHelper.currentManga in memory only; unlike
        // the auto-delete test below, nothing is saved.
        manga.chapterList.get(0).name = "../Other";
        manga.chapterList.get(0).isRead = true;
        // None of its characters is in \w, so replaceAll reduces this name to nothing and its
        // chapter path collapses onto the manga's own folder, where the unread chapter's page
        // lies.
        manga.chapterList.get(1).name = "\u756a\u5916";
        manga.chapterList.get(1).isRead = true;
        detail.findViewById(R.id.btnStorage).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(other.exists());
        assertTrue(unread.exists());
    }

    /** The auto delete of read chapters leaves alone what a "../" in a read chapter's name points at. */
    @Test
    public void autoDeleteOfReadChaptersKeepsWhatAParentStepNamePointsAt() throws Exception {
        // Set before Main is built, so the reader opened later reads it.
        AppHelper.getInstance().setAutoDelete(RuntimeEnvironment.getApplication(), true);
        Main main = openMain();
        Detail detail = openFirstManga(main);
        MangaInfo manga = AppHelper.currentManga;
        File other = new File(AppHelper.storageRootPath, "Other/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        File read = new File(AppHelper.storageRootPath, manga.name.replaceAll("[^\\w]", "") + "/" + manga.chapterList.get(2).name.replaceAll("[^\\w]", "") + "/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(read, "page", "UTF-8");
        manga.chapterList.get(0).name = "../Other";
        manga.chapterList.get(0).isRead = true;
        // Chapter 2 is marked read and the changes are saved this time, so its folder is the one
        // expected to go while the "../" target stays.
        manga.chapterList.get(2).isRead = true;
        MangaJsonStore.saveManga(manga);
        // Opening a chapter in the reader is what starts the auto delete here.
        click(detail.findViewById(R.id.lstDetail), 1, R.id.contentLayout);
        WebView web = next(detail, Chapter.class).findViewById(R.id.webView);
        // The read chapter after the "../" one loses its folder: the auto delete has passed both.
        await(() -> !read.exists());
        assertTrue(other.exists());
        // The reader's page load ends here, not in the next test.
        await(() -> loaded(web).contains(".png"));
    }

    /** The site's chapters load in the background: the shown list keeps the stored one until the UI thread takes them. */
    @Test
    public void detailListChangesOnlyWhenTheLoadedChaptersAreHandedOver() throws Exception {
        openMain();
        Catalogue.Manga manga = firstManga();
        // A stored copy with one chapter and the manga's real link, so Detail first shows the
        // stored chapter and then fetches the site's list.
        MangaInfo stored = new MangaInfo();
        stored.name = manga.title;
        stored.link = MangaVietSource.baseUrl + "/truyen/" + manga.id;
        stored.chapterList.add(new MangaInfo.ChapterInfo());
        stored.chapterList.get(0).name = "Ch\u01b0\u01a1ng 1";
        MangaJsonStore.saveManga(stored);
        AppHelper.currentManga = MangaJsonStore.loadManga(manga.title);
        // Only create() runs here, so the activity is not yet started or resumed while the
        // background load proceeds.
        org.robolectric.android.controller.ActivityController<Detail> detail = Robolectric.buildActivity(Detail.class).create();
        RecyclerView chapters = detail.get().findViewById(R.id.lstDetail);
        // The stored chapter under the loading row, while the UI thread stands still and the site answers the loader.
        for (int i = 0; i < 150 && chapters.getAdapter().getItemCount() == 2; i++) Thread.sleep(20);
        // Still 2 after the wait shows the loaded chapters were not put into the adapter while the
        // UI thread stood still.
        assertEquals(2, chapters.getAdapter().getItemCount());
        // Moving the activity through start, resume and visible lets the UI thread run, after
        // which the count reaches the site's chapter count.
        detail.start().resume().visible();
        await(() -> chapters.getAdapter().getItemCount() == manga.chapters.size());
    }

    @Test
    public void favoritesFollowAndRecentListSortAndRemoveWhatWasAdded() {
        Main main = openMain();
        await(() -> listed(homeList(main)).size() == 4);
        // The first three titles on the home page, captured in the order they are about to be
        // favourited.
        List<String> added = shownTitles(homeList(main)).subList(0, 3);
        for (int i = 0; i < 3; i++) {
            click(homeList(main), i, R.id.btnFavorites);
        }
        // Only row 0 is followed, so the Follow list is expected to hold just added.get(0).
        click(homeList(main), 0, R.id.btnFollow);

        tapRow(drawer(main), 1);
        await(() -> listed(sectionList(main, R.id.mangaList)).size() == 3);
        // Added last comes first; sorted by name they are in order.
        assertEquals(added.get(2), listed(sectionList(main, R.id.mangaList)).get(0).name);
        main.onOptionsItemSelected(menuOf(main).findItem(R.id.sort_name));
        idle();
        await(() -> listed(sectionList(main, R.id.mangaList)).size() == 3);
        // Sorting a copy in String order gives the order sort_name is expected to show.
        List<String> byName = new ArrayList<>(added);
        Collections.sort(byName);
        assertEquals(byName, shownTitles(sectionList(main, R.id.mangaList)));

        menuAction(main, R.id.action_edit);
        click(sectionList(main, R.id.mangaList), 0, R.id.contentLayout);
        // Row 0 of the name-sorted list is byName.get(0), so that title is the one expected to
        // leave FAVORITES.
        menuAction(main, R.id.action_remove);
        await(() -> listed(sectionList(main, R.id.mangaList)).size() == 2);
        assertFalse(AppHelper.getInstance().getPrefs(main).getStringList("FAVORITES").contains(byName.get(0)));

        tapRow(drawer(main), 2);
        await(() -> listed(sectionList(main, R.id.mangaList)).size() == 1);
        assertEquals(added.get(0), listed(sectionList(main, R.id.mangaList)).get(0).name);

        // RECENT is written directly, giving the Recent section three entries to clear without
        // opening any chapters.
        AppHelper.getInstance().getPrefs(main).putStringList("RECENT", added);
        tapRow(drawer(main), 4);
        await(() -> listed(sectionList(main, R.id.mangaList)).size() == 3);
        menuAction(main, R.id.action_clear);
        await(() -> listed(sectionList(main, R.id.mangaList)).isEmpty());
        assertTrue(AppHelper.getInstance().getPrefs(main).getStringList("RECENT").isEmpty());
    }

    @Test
    public void searchByAuthorListsTheAuthorsManga() {
        Main main = openMain();
        Detail detail = openFirstManga(main);
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthor author = next(detail, SearchByAuthor.class);
        RecyclerView list = author.findViewById(R.id.lstManga);
        String name = firstManga().author;
        // Counts every catalogue manga by this author; the list must reach that size, and each row
        // must belong to that author.
        long count = catalogue.manga.stream().filter(m -> m.author.equals(name)).count();
        await(() -> listed(list).size() == count);
        for (MangaInfo m : listed(list)) {
            assertEquals(name, catalogue.findByTitle(m.name).author);
        }
    }

    @Test
    public void settingRowsChangeWhatTheyReadBackupRestoresAndAdsStayUnpaid() {
        String email = "reader@example.com";
        Context app = RuntimeEnvironment.getApplication();
        // Stored before Main is built, so an account is already known when the sync button is
        // pressed below.
        app.getSharedPreferences("MangaVietInfo", 0).edit().putString("Email", email).commit();
        Main main = openMain();
        tapRow(drawer(main), 5);
        RecyclerView rows = sectionList(main, R.id.listSetting);

        // The notifications switch: off, the update check is no longer scheduled, and a new start
        // of Main schedules none.
        JobScheduler jobs = main.getSystemService(JobScheduler.class);
        // Main's start is expected to schedule exactly one job, the update check.
        assertEquals(1, jobs.getAllPendingJobs().size());
        // Row 7 of the settings list is the notifications row; clicking its switch turns
        // notifications off.
        shownRow(rows, 7).itemView.findViewById(R.id.switchButton).performClick();
        idle();
        // The list recycling the notifications row's holder for the adult-content row (on) leaves
        // notifications off and schedules nothing.
        recycle(rows, 7, 6);
        // Both the stored flag and the scheduler are checked after the recycling, then a second
        // Main is built to check that its start schedules nothing either.
        assertFalse(AppHelper.getInstance().isNotificationEnabled(main));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        openMain();
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // Backup to the account on the stand-in server, then restore it.
        AppHelper.getInstance().getPrefs(main).putStringList("FAVORITES", Arrays.asList("Sky Blade", "Red Lantern"));
        main.findViewById(R.id.btnSync).performClick();
        await(() -> !AppHelper.getInstance().getSyncDate(main).isEmpty());
        // As on a fresh install: nothing stored, so the server's copy is the newer one.
        AppHelper.getInstance().getPrefs(main).clear();
        main.findViewById(R.id.btnSync).performClick();
        await(() -> AppHelper.getInstance().getPrefs(main).getStringList("FAVORITES").size() == 2);

        // Remove ads asks billing, which answers unpaid.
        shownRow(sectionList(main, R.id.listSetting), 16).itemView.performClick();
        idle();
        assertFalse(AdManager.adsRemoved);
    }

    /** Removing a download whose name climbs out of the storage folder ("../") empties nothing outside it. */
    @Test
    public void removingADownloadNamedWithParentStepsKeepsFilesOutsideTheStorage() throws Exception {
        Main main = openMain();
        MangaInfo stored = new MangaInfo();
        // A name starting with "../" resolves, under the storage root, to a sibling folder outside
        // it.
        stored.name = "../Outside";
        stored.link = "http://truyenqq.example/outside";
        stored.loadTime = System.currentTimeMillis();
        MangaJsonStore.saveManga(stored);
        AppHelper.getInstance().getPrefs(main).putStringList("DOWNLOAD", Arrays.asList(stored.name));
        // The file path goes through storageRootPath and then "..", which the file system resolves
        // only when that folder exists, so it is created first.
        new File(AppHelper.storageRootPath).mkdirs();
        File outside = new File(AppHelper.storageRootPath, "../Outside/1.jpg");
        FileUtils.writeStringToFile(outside, "page", "UTF-8");
        tapRow(drawer(main), 3);
        await(() -> listed(sectionList(main, R.id.mangaList)).size() == 1);
        menuAction(main, R.id.action_edit);
        click(sectionList(main, R.id.mangaList), 0, R.id.contentLayout);
        menuAction(main, R.id.action_remove);
        await(() -> listed(sectionList(main, R.id.mangaList)).isEmpty());
        assertTrue(outside.exists());
    }

    /** With adult content off, an adult manga shows no chapters; making it a favourite or followed keeps its stored ones. */
    @Test
    public void hiddenAdultMangaKeepsItsStoredChaptersWhenFavouredAndFollowed() {
        Main main = openMain();
        MangaInfo stored = new MangaInfo();
        stored.name = "Night Bloom";
        stored.link = "http://truyenqq.example/night-bloom";
        // The genre string includes Adult, which is what makes this manga's chapters hidden once
        // adult content is turned off.
        stored.genres = "Romance, Adult";
        stored.loadTime = System.currentTimeMillis();
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "Chapter 1";
        // Status 2 is stored on the one chapter so that the check at the end can see whether this
        // stored chapter survived.
        chapter.downloadStatus = 2;
        stored.chapterList.add(chapter);
        MangaJsonStore.saveManga(stored);
        AppHelper.getInstance().setAdultContent(main, false);
        AppHelper.currentManga = MangaJsonStore.loadManga("Night Bloom");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        // No chapters are shown although one is stored.
        await(() -> chapters.getAdapter().getItemCount() == 0);
        MenuBuilder menu = new MenuBuilder(detail);
        detail.onCreateOptionsMenu(menu);
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        assertTrue(AppHelper.getInstance().getPrefs(main).getStringList("FAVORITES").contains("Night Bloom"));
        // The stored chapter still has status 2, so favouriting and following did not replace the
        // stored list with the empty list shown.
        assertEquals(2, MangaJsonStore.loadManga("Night Bloom").chapterList.get(0).downloadStatus);
    }

    /** The orientation row's Portrait button locks the screen upright, its Auto button lets it turn. */
    @Test
    public void orientationRowStoresWhatEachButtonSays() {
        Main main = openMain();
        tapRow(drawer(main), 5);
        // Row 3 of the settings list is the orientation row; its views are the ones the screen
        // binds after scrolling.
        View orientation = shownRow(sectionList(main, R.id.listSetting), 3).itemView;
        orientation.findViewById(R.id.vertical).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, AppHelper.getInstance().getScreenOrientation(main));
        // The button with id horizon_reverse is the one expected to store
        // SCREEN_ORIENTATION_SENSOR, which lets the screen turn.
        orientation.findViewById(R.id.horizon_reverse).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AppHelper.getInstance().getScreenOrientation(main));
    }

    @Test
    public void updateCheckIsScheduledAndMarksAFollowedMangaWithANewChapter() {
        Main main = openMain();
        List<JobInfo> jobs = main.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        // The single pending job must point at MangaJobService.
        assertEquals(MangaJobService.class.getName(), jobs.get(0).getService().getClassName());

        // The stored copy of a followed manga still ends at its second-to-last chapter.
        Catalogue.Manga manga = firstManga();
        MangaInfo stored = new MangaInfo();
        stored.name = manga.title;
        stored.link = MangaVietSource.baseUrl + "/truyen/" + manga.id;
        // Copies from index size-2 down to 0, newest first, leaving out only the newest; for
        // chapters numbered 1, 2, 3 it stores 2 then 1.
        for (int i = manga.chapters.size() - 2; i >= 0; i--) {
            MangaInfo.ChapterInfo c = new MangaInfo.ChapterInfo();
            c.name = "Ch\u01b0\u01a1ng " + manga.chapters.get(i).number;
            stored.chapterList.add(c);
        }
        MangaJsonStore.saveManga(stored);
        AppHelper.getInstance().getPrefs(main).putStringList("FOLLOW", Arrays.asList(manga.title));

        // onStartJob(null) runs the job directly; Robolectric only records the service it starts,
        // so that intent is taken from the shadow application and run by hand.
        Robolectric.buildService(MangaJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand passes flags 0 and start id 1, as a first start request would.
        Robolectric.buildService(NotificationIntentService.class, check).create().startCommand(0, 1);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // One notification, the stored copy's isNew flag set, and the notification's big text
        // naming the manga together show the new chapter was found.
        await(() -> shadowOf(notifications).size() == 1);
        assertTrue(MangaJsonStore.loadManga(manga.title).isNew);
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getBigText().toString().contains(manga.title));
    }

    @Test
    public void commentLoadsTheSourcesCommentPageInTheWebView() {
        Main main = openMain();
        tapRow(drawer(main), 6);
        WebView web = section(main).getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded URL must begin with the first 20 characters of the template formatted with
        // empty arguments, name the source, and end with the locale tag vi_VN.
        assertTrue(url.startsWith(String.format(AppHelper.FB_COMMENTS_URL, "", "", "").substring(0, 20)));
        assertTrue(url.contains("MangaViet") && url.endsWith("vi_VN"));
    }

    /** A sign-in by an account that bought ad removal checks the remove-ads row already on screen. */
    @Test
    public void signInOfAPayingAccountChecksTheShownRemoveAdsRow() throws Exception {
        // Registered on the server before Main starts, so the account counts as a buyer from its
        // first sign-in.
        StandInServerRule.addVip("MangaViet/buyer@example.com");
        Main main = openMain();
        tapRow(drawer(main), 5);
        RecyclerView rows = sectionList(main, R.id.listSetting);
        // The helper signs in with the given account and returns what row 16 shows afterwards; the
        // expected value is the escaped mark string.
        assertEquals("\u2714", man.appworld.Screens.removeAdsRowAfterSignIn(main, main.findViewById(R.id.btnSignIn), rows, 16, "buyer@example.com"));
    }
}
