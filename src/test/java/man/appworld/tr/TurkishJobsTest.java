/*
 * Robolectric tests that drive the Turkish source's activities through their own views, menus and
 * drawer against a local server, and check what they show against the Catalogue loaded before each
 * test. startAsRootDoes selects the source and reloads the AppHelper singleton, then each test
 * opens Main through openMain and moves on to Detail, Chapter, Search and the other screens by
 * taps and menu calls. Expected titles, authors and chapters are never written out by hand: titles
 * and newest derive them from the catalogue with the same filters and orders the site uses.
 * Preferences, MangaJsonStore and AppHelper's static fields are shared state that tests write
 * directly and read back.
 */
package man.appworld.tr;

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
import static man.appworld.Screens.removeAdsRowAfterSignIn;
import static man.appworld.Screens.tapRow;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaSource;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.module.MangaInfo;
import man.appworld.tr.activity.AddDownload;
import man.appworld.tr.activity.Chapter;
import man.appworld.tr.activity.Detail;
import man.appworld.tr.activity.FragmentComment;
import man.appworld.tr.activity.FragmentDownload;
import man.appworld.tr.activity.FragmentFavorites;
import man.appworld.tr.activity.FragmentFollow;
import man.appworld.tr.activity.FragmentHome;
import man.appworld.tr.activity.FragmentRecent;
import man.appworld.tr.activity.FragmentSetting;
import man.appworld.tr.activity.Main;
import man.appworld.tr.activity.Search;
import man.appworld.tr.activity.SearchByAuthor;
import man.appworld.tr.service.MangaJobService;
import man.appworld.tr.service.NotificationIntentService;
import standin.Catalogue;

/**
 * The jobs of the Turkish source, each run from its Main on the stand-in site
 * puzzmos.com, which renders the catalogue (four manga to a directory page).
 */
@RunWith(RobolectricTestRunner.class)
public class TurkishJobsTest {
    /**
     * A class rule, so one server instance runs around every test in this class, while the Settled
     * rule below is applied around each single test.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /**
     * Loaded again before each test; every expected title, author, chapter and count in the tests
     * is taken from it.
     */
    private Catalogue catalogue;

    /** What Root does before it starts this language's Main (the data API's turkish.tvt keeps the first host). */
    @Before
    public void startAsRootDoes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The source code is written under RootInfo before any Main is built, so Main starts with
        // the Turkish source already chosen.
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "TR").commit();
        // Marks the navigation drawer as already learned in the default preferences before Main is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // The static source code is set first and the AppHelper preferences and source data are
        // loaded after it, in the order the Javadoc gives for Root.
        AppHelper.currentSourceCode = "tr";
        AppHelper.getInstance().reloadPreferences(app);
        AppHelper.getInstance().loadMangaSourceData();
        catalogue = Catalogue.load();
    }

    private static Main openMain() {
        // setup() takes the activity through create, start and resume, and the looper is then
        // idled so that work posted during startup runs before the test looks at the screen.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    /** A finger drag upwards over the list, as when the reader pulls up its last rows. */
    private static void dragUp(RecyclerView list) {
        // The list needs a size and a layout before it can scroll; 480 by 800 gives a screen whose
        // last rows are below the touch points.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        long t = SystemClock.uptimeMillis();
        // Down at y 700, then ten moves of 50 pixels each, 10 ms apart, end at 700 - 10 * 50 =
        // 200, where the finger lifts after 120 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 700, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 240, 700 - i * 50, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 240, 200, 0));
        // Two seconds of main looper time let the scroll settle and any load it triggered post its
        // results.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Lays a list out at full length, so that every row has its view. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // The 8000 pixel height gives each row a view, since findViewHolderForAdapterPosition
        // returns null for a position without a laid-out view; the idle and layout run twice so
        // rows added after the first pass are laid out as well.
        for (int pass = 0; pass < 2; pass++) {
            idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 8000);
        }
        return list.findViewHolderForAdapterPosition(position);
    }

    private static void click(RecyclerView list, int position, int viewId) {
        // Fails with a null pointer if the row has no holder or the view id is not in that row.
        row(list, position).itemView.findViewById(viewId).performClick();
        idle();
    }

    /**
     * Selects the catalogue manga matching the filter in the given order and keeps the slice
     * from..to, clamping to at the list size: with 6 manga, from 0 to 10 gives all 6, while a from
     * past the size throws.
     */
    private List<String> titles(BooleanFilter filter, java.util.Comparator<Catalogue.Manga> order, int from, int to) {
        List<String> titles = new ArrayList<>();
        List<Catalogue.Manga> all = catalogue.select(filter::test, order);
        for (Catalogue.Manga m : all.subList(from, Math.min(to, all.size()))) {
            titles.add(m.title);
        }
        return titles;
    }

    /**
     * Adapted to what Catalogue.select takes through the method reference filter::test in titles.
     */
    private interface BooleanFilter {
        boolean test(Catalogue.Manga m);
    }

    /**
     * The first manga in BY_DATE order, the one the home list shows first; throws if the catalogue
     * is empty.
     */
    private Catalogue.Manga newest() {
        return catalogue.select(m -> true, Catalogue.BY_DATE).get(0);
    }

    /** Opens the home list's first manga (the newest update) in Detail and waits for its chapters. */
    private Detail openNewest(Main main) {
        RecyclerView home = sectionList(main, R.id.mangaList);
        // The first directory page holds four manga, so the home list is full once it lists four.
        await(() -> listed(home).size() == 4);
        click(home, 0, R.id.contentLayout);
        Detail detail = next(main, Detail.class);
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        // Detail is returned only once its chapter list counts as many chapters as the newest
        // manga has in the catalogue.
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
        int[] titles = {R.string.drawer_home, R.string.drawer_favorites, R.string.drawer_follow, R.string.drawer_download, R.string.drawer_recent, R.string.drawer_setting, R.string.drawer_comment};
        // Walked from the last drawer row to the first so the loop ends on home, whose menu holds
        // the search item used after the loop.
        for (int position = sections.length - 1; position >= 0; position--) {
            tapRow(drawer(main), position);
            assertEquals(sections[position], section(main).getClass());
            MenuBuilder menu = menuOf(main);
            assertEquals(main.getString(titles[position]), main.getSupportActionBar().getTitle().toString());
            // Menu by position: 0 has search, 1 to 3 have edit, 4 has clear, and 5 and 6 have an
            // empty menu.
            assertEquals(position == 0, menu.findItem(R.id.menu_search) != null);
            assertEquals(position >= 1 && position <= 3, menu.findItem(R.id.action_edit) != null);
            assertEquals(position == 4, menu.findItem(R.id.action_clear) != null);
            assertEquals(position >= 5, menu.size() == 0);
        }
        // The search item opens the Search activity.
        main.onOptionsItemSelected(menuOf(main).findItem(R.id.menu_search));
        // The search item only starts Search; the started intent is read from Main's shadow rather
        // than by building the activity.
        assertEquals(Search.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeListsTheSitesMangaWithPagingSortingAndGenres() {
        Main main = openMain();
        RecyclerView home = sectionList(main, R.id.mangaList);
        await(() -> listed(home).size() == 4);
        // The directory's default order is the last update, four to a page.
        assertEquals(titles(m -> true, Catalogue.BY_DATE, 0, 4), shownTitles(home));
        // Each row shows its manga's views.
        assertEquals(String.format("%,d views", newest().views), ((TextView) row(home, 0).itemView.findViewById(R.id.txtViews)).getText().toString());
        // Pulling up the last rows loads the next directory page, after which every catalogue
        // manga is listed.
        dragUp(home);
        await(() -> listed(home).size() == catalogue.manga.size());
        // The slice to 6 is clamped to the catalogue size by titles.
        assertEquals(titles(m -> true, Catalogue.BY_DATE, 0, 6), shownTitles(home));

        // A plain RoboMenuItem is enough here because only the item id is passed to the handler.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.sort_name));
        idle();
        await(() -> listed(sectionList(main, R.id.mangaList)).size() == 4);
        // Re-sorting starts again from the first page, so four rows are expected and not the full
        // list.
        assertEquals(titles(m -> true, Catalogue.BY_TITLE, 0, 4), shownTitles(sectionList(main, R.id.mangaList)));

        // Drawer rows 8 to 10 are the statuses, 12 on the genres ("Aksiyon" first), still sorted by name.
        tapRow(drawer(main), 12);
        await(() -> listed(sectionList(main, R.id.mangaList)).size() > 0);
        menuOf(main);
        // The bar title comes from MangaSource.genreNames, while the catalogue is filtered by its
        // own name for the genre, so the two must name the same genre.
        assertEquals(MangaSource.genreNames[0], main.getSupportActionBar().getTitle().toString());
        assertEquals(titles(m -> m.hasGenre("Action"), Catalogue.BY_TITLE, 0, 4), shownTitles(sectionList(main, R.id.mangaList)));
        tapRow(drawer(main), 8);
        await(() -> listed(sectionList(main, R.id.mangaList)).size() > 0);
        // The status filter keeps the name order chosen earlier, so its first page is the
        // completed manga sorted by title.
        assertEquals(titles(m -> m.status.equals("Completed"), Catalogue.BY_TITLE, 0, 4), shownTitles(sectionList(main, R.id.mangaList)));
    }

    @Test
    public void searchFindsMangaByNameAndShowsNothingWhenNothingMatches() {
        Main main = openMain();
        main.onOptionsItemSelected(menuOf(main).findItem(R.id.menu_search));
        Search search = next(main, Search.class);
        RecyclerView results = search.findViewById(R.id.listView);
        // Search lists every catalogue manga before any query is typed.
        await(() -> listed(results).size() == catalogue.manga.size());

        SearchView query = (SearchView) menuOf(search).findItem(R.id.action_search).getActionView();
        // The query is upper case and the title is not, so the match here ignores case.
        query.setQuery("GARDEN", false);
        assertEquals(Arrays.asList("Iron Garden"), shownTitles(results));
        query.setQuery("no such manga", false);
        // A query matching no title leaves the list empty rather than keeping the earlier results.
        assertTrue(listed(results).isEmpty());

        query.setQuery("sky", false);
        row(results, 0).itemView.performClick();
        Detail detail = next(search, Detail.class);
        // The bar title of the opened Detail is the tapped manga's title.
        assertEquals("Sky Blade", detail.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void detailShowsInfoAndChaptersAndFavouritesAndFollows() {
        Main main = openMain();
        Detail detail = openNewest(main);
        Catalogue.Manga expected = newest();
        assertEquals(expected.author, ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        // The genres are shown by their Turkish names, joined with a comma and a space.
        assertEquals("Komedi, Günlük Yaşam", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        assertEquals(expected.description, ((TextView) detail.findViewById(R.id.txtDesc)).getText().toString());
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        TextView latest = row(chapters, 0).itemView.findViewById(R.id.txtChapterName);
        // A chapter row reads "Bölüm", the chapter number, a dash and its title, with the newest
        // chapter at row 0.
        assertEquals("Bölüm " + expected.latest().number + " - " + expected.latest().title, latest.getText().toString());

        MenuBuilder menu = menuOf(detail);
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        // Favouriting and following add the manga's title to the FAVORITES and FOLLOW lists in the
        // preferences.
        assertTrue(AppHelper.getInstance().getPrefs(detail).getStringList("FAVORITES").contains(expected.title));
        assertTrue(AppHelper.getInstance().getPrefs(detail).getStringList("FOLLOW").contains(expected.title));
        // The stored copy of the manga holds all its chapters after the two actions.
        assertEquals(expected.chapters.size(), MangaJsonStore.loadManga(expected.title).chapterList.size());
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
        String pages = "/pages/" + manga.id + "/" + second.number + "/";
        // The chapter is loaded once the last page image, numbered by the chapter's page count,
        // appears in the WebView.
        await(() -> loaded(web).contains(pages + second.pages + ".png"));
        // The stored chapter list has the same newest-first order as the rows, so index 1 is the
        // chapter just opened, marked read by opening it.
        assertTrue(MangaJsonStore.loadManga(manga.title).chapterList.get(1).isRead);

        // The page's buttons call the reader through its JavaScript bridge: next is the newer chapter.
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        // The bridge object is registered under "AndroidFunction" in the WebView, and its methods
        // are looked up and called by name, as the page's script calls them.
        bridge.getClass().getMethod("nextChapter").invoke(bridge);
        await(() -> loaded(web).contains("/pages/" + manga.id + "/" + manga.latest().number + "/1.png"));
        // Moving to the newer chapter marks it read as well, at index 0.
        assertTrue(MangaJsonStore.loadManga(manga.title).chapterList.get(0).isRead);
        bridge.getClass().getMethod("previousChapter").invoke(bridge);
        await(() -> loaded(web).contains(pages + "1.png"));

        tapRow(drawer(main), 4);
        // The Recent section (drawer row 4) then holds the one manga read.
        await(() -> listed(sectionList(main, R.id.recycle_view)).size() == 1);
        assertEquals(manga.title, listed(sectionList(main, R.id.recycle_view)).get(0).name);
    }

    /** A chapter left for the next one and opened again goes back to where the reader was, not to its top. */
    @Test
    public void readerReturningToAChapterKeepsTheSpotLeft() throws Exception {
        Main main = openMain();
        Detail detail = openNewest(main);
        Catalogue.Manga manga = newest();
        click(detail.findViewById(R.id.lstDetail), 1, R.id.contentLayout);
        WebView web = next(detail, Chapter.class).findViewById(R.id.webView);
        String pages = "/pages/" + manga.id + "/" + manga.newestFirst().get(1).number + "/";
        await(() -> loaded(web).contains(pages + "1.png"));
        // The page is scrolled 400 pixels down before leaving, so a reset to the top on return
        // would show in the loaded content.
        web.scrollTo(0, 400);
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        bridge.getClass().getMethod("nextChapter").invoke(bridge);
        await(() -> loaded(web).contains("/pages/" + manga.id + "/" + manga.latest().number + "/1.png"));
        bridge.getClass().getMethod("previousChapter").invoke(bridge);
        await(() -> loaded(web).contains(pages + "1.png"));
        // The content loaded on return must not contain the script that scrolls the page to its
        // top.
        assertFalse(loaded(web).contains("window.scrollTo(0, 0)"));
    }

    @Test
    public void rightToLeftNewestChapterOffersOnlyTheOlderChapterButton() {
        // The read mode is set before Main starts, so the reader reads it when it builds its page.
        AppHelper.getInstance().setReadMode(RuntimeEnvironment.getApplication(), 2);
        Main main = openMain();
        Detail detail = openNewest(main);
        Catalogue.Manga manga = newest();
        click(detail.findViewById(R.id.lstDetail), 0, R.id.contentLayout);
        WebView web = next(detail, Chapter.class).findViewById(R.id.webView);
        await(() -> loaded(web).contains("/pages/" + manga.id + "/" + manga.latest().number + "/1.png"));
        // On the newest chapter there is no newer one to go to: only the older chapter's button.
        assertTrue(loaded(web).contains("onClick=\"previousChap()\""));
        assertFalse(loaded(web).contains("onClick=\"nextChap()\""));
    }

    @Test
    public void autoScrollGoesOnWhenTheReaderComesBack() {
        AppHelper.getInstance().setAutoScroll(RuntimeEnvironment.getApplication(), true);
        Main main = openMain();
        Detail detail = openNewest(main);
        Catalogue.Manga manga = newest();
        click(detail.findViewById(R.id.lstDetail), 0, R.id.contentLayout);
        // The reader is built from the intent Detail started, under its own controller, so the
        // test can drive its lifecycle.
        ActivityController<Chapter> reader = Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup();
        WebView web = reader.get().findViewById(R.id.webView);
        await(() -> loaded(web).contains("/pages/" + manga.id + "/" + manga.latest().number + "/1.png"));
        // Leaving the app and coming back: the button still shows auto scroll on, and it scrolls on.
        reader.pause().stop().restart().start().resume();
        int top = web.getScrollY();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With auto scroll on, one second of looper time must move the page further down than it
        // was right after resume.
        assertTrue(web.getScrollY() > top);
    }

    @Test
    public void downloadSavesPagesShowsProgressAndDeletingFreesStorage() {
        // Downloads need external storage mounted and space on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main main = openMain();
        // ShadowStatFs reports 100000 blocks in all, 50000 free and 50000 available for the
        // storage path the app reads.
        ShadowStatFs.registerStats(AppHelper.getStorageInfoPart(main, false), 100000, 50000, 50000);
        Detail detail = openNewest(main);
        Catalogue.Manga manga = newest();

        detail.findViewById(R.id.btnDownload).performClick();
        AddDownload add = next(detail, AddDownload.class);
        ((CompoundButton) add.findViewById(R.id.cbxCheckAll)).setChecked(true);
        // A tap on the first chapter's row drops it, a tap on its box picks it again.
        View first = row(add.findViewById(R.id.lstChapters), 0).itemView;
        // The row tap unchecks the first chapter after check-all, and the box tap checks it again,
        // so every chapter ends selected.
        first.performClick();
        CompoundButton box = first.findViewById(R.id.cbxChapter);
        box.performClick();
        assertTrue(box.isChecked());
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        assertTrue(add.isFinishing());
        // Detail receives RESULT_OK as if AddDownload had returned it, which starts the download.
        shadowOf(detail).receiveResult(new Intent(detail, AddDownload.class), Activity.RESULT_OK, new Intent());

        await(() -> MangaJsonStore.loadManga(manga.title).chapterList.stream().allMatch(c -> c.downloadStatus == 2));
        // Files are named as the app names them: characters outside [\w/.-] are dropped.
        File folder = new File(AppHelper.storageRootPath, manga.title.replaceAll("[^\\w]", ""));
        for (MangaInfo.ChapterInfo c : MangaJsonStore.loadManga(manga.title).chapterList) {
            // Chapter file names keep only ASCII word characters, dots and dashes, so "Bölüm 3 -
            // Rain" becomes "Blm3-Rain"; each chapter's folder holds one file per image.
            assertEquals(c.imageList.size(), new File(folder, c.name.replaceAll("[^\\w.-]", "")).list().length);
        }

        // The Download section (drawer row 3) lists the one downloaded manga.
        tapRow(drawer(main), 3);
        RecyclerView list = sectionList(main, R.id.mangaList);
        await(() -> listed(list).size() == 1);
        // The row reads the progress once per bind, so it is bound again (as scrolling would) until it shows it.
        await(() -> {
            // notifyItemChanged forces a new bind of row 0 on each poll, and row lays it out again
            // before its percent is read.
            list.getAdapter().notifyItemChanged(0);
            return ((TextView) row(list, 0).itemView.findViewById(R.id.txtPercent)).getText().toString().equals("100%");
        });
        assertEquals(manga.title, listed(list).get(0).name);

        // Edit mode, a tap selecting row 0, then remove: the row, the files in the folder and the
        // DOWNLOAD entry all go.
        menuAction(main, R.id.action_edit);
        click(list, 0, R.id.contentLayout);
        menuAction(main, R.id.action_remove);
        await(() -> listed(sectionList(main, R.id.mangaList)).isEmpty());
        assertEquals(0, folder.list().length);
        assertFalse(AppHelper.getInstance().getPrefs(main).getStringList("DOWNLOAD").contains(manga.title));
    }

    @Test
    public void favoritesFollowAndRecentListSortAndRemoveWhatWasAdded() {
        Main main = openMain();
        RecyclerView home = sectionList(main, R.id.mangaList);
        await(() -> listed(home).size() == 4);
        // The first three home titles are the ones liked in the loop below; only the first of them
        // is followed.
        List<String> added = shownTitles(home).subList(0, 3);
        for (int i = 0; i < 3; i++) {
            click(home, i, R.id.btnLike);
        }
        click(home, 0, R.id.btnFollow);

        tapRow(drawer(main), 1);
        await(() -> listed(sectionList(main, R.id.listview)).size() == 3);
        // Added last comes first; sorted by name they are in order.
        assertEquals(added.get(2), listed(sectionList(main, R.id.listview)).get(0).name);
        main.onOptionsItemSelected(menuOf(main).findItem(R.id.sort_name));
        idle();
        await(() -> listed(sectionList(main, R.id.listview)).size() == 3);
        List<String> byName = new ArrayList<>(added);
        // A null comparator sorts the titles in their natural String order, the order expected
        // after sort by name.
        byName.sort(null);
        assertEquals(byName, shownTitles(sectionList(main, R.id.listview)));

        menuAction(main, R.id.action_edit);
        click(sectionList(main, R.id.listview), 0, R.id.contentLayout);
        menuAction(main, R.id.action_remove);
        await(() -> listed(sectionList(main, R.id.listview)).size() == 2);
        // The first title by name is the one removed, from the list and from FAVORITES in the
        // preferences.
        assertFalse(AppHelper.getInstance().getPrefs(main).getStringList("FAVORITES").contains(byName.get(0)));

        tapRow(drawer(main), 2);
        await(() -> listed(sectionList(main, R.id.mangaList)).size() == 1);
        // The Follow section (drawer row 2) holds only the one followed title.
        assertEquals(added.get(0), listed(sectionList(main, R.id.mangaList)).get(0).name);

        // RECENT is written straight into the preferences, so the Recent section lists these three
        // without any chapter being read.
        AppHelper.getInstance().getPrefs(main).putStringList("RECENT", added);
        tapRow(drawer(main), 4);
        await(() -> listed(sectionList(main, R.id.recycle_view)).size() == 3);
        // Clear empties the list and the RECENT entry in the preferences.
        menuAction(main, R.id.action_clear);
        await(() -> listed(sectionList(main, R.id.recycle_view)).isEmpty());
        assertTrue(AppHelper.getInstance().getPrefs(main).getStringList("RECENT").isEmpty());
    }

    @Test
    public void searchByAuthorListsTheAuthorsManga() {
        Main main = openMain();
        Detail detail = openNewest(main);
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthor author = next(detail, SearchByAuthor.class);
        RecyclerView list = author.findViewById(R.id.list_manga);
        String name = newest().author;
        // The list is complete once it has as many rows as the catalogue has manga by the newest
        // manga's author.
        await(() -> listed(list).size() == catalogue.manga.stream().filter(m -> m.author.equals(name)).count());
        for (MangaInfo m : listed(list)) {
            // Each listed name is looked up in the catalogue by title and must have that same
            // author.
            assertEquals(name, catalogue.findByTitle(m.name).author);
        }
    }

    @Test
    public void settingRowsChangeWhatTheyReadBackupRestoresAndAdsStayUnpaid() {
        String email = "reader@example.com";
        Context app = RuntimeEnvironment.getApplication();
        // An account email is stored in the source's own preferences before Main starts, for the
        // sync below.
        app.getSharedPreferences("MangaTurkishInfo", 0).edit().putString("Email", email).commit();
        Main main = openMain();
        tapRow(drawer(main), 5);
        RecyclerView rows = sectionList(main, R.id.settings_list);

        // The notifications switch (row 7): off, the update check is no longer scheduled, and a new
        // start of Main schedules none.
        JobScheduler jobs = main.getSystemService(JobScheduler.class);
        // Main schedules exactly one job on start while notifications are on.
        assertEquals(1, jobs.getAllPendingJobs().size());
        // Row 7's switch turns notifications off and cancels the pending update check.
        row(rows, 7).itemView.findViewById(R.id.switchButton).performClick();
        idle();
        // The list recycling the notifications row's holder for the adult-content row (on) leaves
        // notifications off and schedules nothing.
        recycle(rows, 7, 6);
        assertFalse(AppHelper.getInstance().isNotificationEnabled(main));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // A second Main built after the switch is off must not schedule the job again.
        openMain();
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // Backup to the account on the stand-in server, then restore it.
        AppHelper.getInstance().getPrefs(main).putStringList("FAVORITES", Arrays.asList("Sky Blade", "Red Lantern"));
        main.findViewById(R.id.btnSync).performClick();
        // The backup is done once a sync date is stored.
        await(() -> !AppHelper.getInstance().getSyncDate(main).isEmpty());
        // As on a fresh install: nothing stored, so the server's copy is the newer one.
        AppHelper.getInstance().getPrefs(main).clear();
        main.findViewById(R.id.btnSync).performClick();
        // The restore is done once both favourites are back in the preferences.
        await(() -> AppHelper.getInstance().getPrefs(main).getStringList("FAVORITES").size() == 2);

        // Remove ads (row 15) asks billing, which answers unpaid.
        row(sectionList(main, R.id.settings_list), 15).itemView.performClick();
        idle();
        assertFalse(AdManager.adsRemoved);
    }

    /** A sign-in by an account that bought ad removal checks the remove-ads row already on screen. */
    @Test
    public void signInOfAPayingAccountChecksTheShownRemoveAdsRow() throws Exception {
        // The account is added to the server's paying accounts before Main starts, so the sign-in
        // below finds it.
        StandInServerRule.addVip("MangaTurkish/buyer@example.com");
        Main main = openMain();
        tapRow(drawer(main), 5);
        RecyclerView rows = sectionList(main, R.id.settings_list);
        // The first stats load redraws the whole list: it is over before the sign-in.
        await(() -> !((TextView) row(rows, 11).itemView.findViewById(R.id.itemValue)).getText().toString().equals("...KB"));
        // U+2714 is a check mark, the value row 15 must show once the paying account has signed
        // in.
        assertEquals("\u2714", removeAdsRowAfterSignIn(main, main.findViewById(R.id.main_sign_in_button), rows, 15, "buyer@example.com"));
    }

    @Test
    public void updateCheckIsScheduledAndMarksAFollowedMangaWithANewChapter() {
        Main main = openMain();
        List<JobInfo> jobs = main.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        // The single pending job runs MangaJobService.
        assertEquals(MangaJobService.class.getName(), jobs.get(0).getService().getClassName());

        // The stored copy of a followed manga still ends at its second-to-last chapter.
        Catalogue.Manga manga = newest();
        MangaInfo stored = new MangaInfo();
        stored.name = manga.title;
        stored.link = MangaSource.baseUrl + "manga/" + manga.id;
        // Skipping index 0 of the newest-first list leaves the stored copy without the newest
        // chapter, so the site has one chapter more than the copy.
        for (Catalogue.Chapter c : manga.newestFirst().subList(1, manga.chapters.size())) {
            MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
            // Chapter names are built in the same "Bölüm number - title" form the app shows.
            chapter.name = "Bölüm " + c.number + " - " + c.title;
            stored.chapterList.add(chapter);
        }
        MangaJsonStore.saveManga(stored);
        AppHelper.getInstance().getPrefs(main).putStringList("FOLLOW", Arrays.asList(manga.title));

        // onStartJob is called directly with no job parameters; the service it starts is taken
        // from the application's shadow and run with flags 0 and start id 1.
        Robolectric.buildService(MangaJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(NotificationIntentService.class, check).create().startCommand(0, 1);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The check is done once one notification has been posted.
        await(() -> shadowOf(notifications).size() == 1);
        // The stored manga is flagged new, and the notification's big text names it.
        assertTrue(MangaJsonStore.loadManga(manga.title).isNew);
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getBigText().toString().contains(manga.title));
    }

    @Test
    public void commentLoadsTheSourcesCommentPageInTheWebView() {
        Main main = openMain();
        // The Comment section (drawer row 6) loads its page into the WebView of the shown
        // fragment.
        tapRow(drawer(main), 6);
        WebView web = section(main).getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the first 20 characters of the comments URL format, filled with three empty
        // arguments, are compared, so the check holds as long as the arguments are placed after
        // that prefix.
        assertTrue(url.startsWith(String.format(AppHelper.FB_COMMENTS_URL, "", "", "").substring(0, 20)));
        // The URL names the source and ends with the Turkish locale.
        assertTrue(url.contains("MangaTurkish") && url.endsWith("tr_TR"));
    }
}
