/*
 * Robolectric tests that drive the English source's screens end to end, each starting Main and
 * then clicking rows, menu items, drawer entries and web bridges. They check what the adapters
 * bind, what MangaJsonStore and the preference lists hold, and which files remain on disk. setUp
 * chooses the EN source and mounted storage before any screen starts, and forgetScreens clears
 * AppHelper's static fields around every test so one test's list, search or author cannot leak
 * into another. waitFor idles the main looper while background loads finish, and row and shownRow
 * read rows either as the adapter binds them or as the list lays them out.
 */
package man.appworld.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static man.appworld.Screens.next;
import static man.appworld.Screens.recycle;
import static man.appworld.Screens.section;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaEnglishSource;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.en.activity.AddDownload;
import man.appworld.en.activity.Chapter;
import man.appworld.en.activity.Detail;
import man.appworld.en.activity.FragmentComment;
import man.appworld.en.activity.FragmentDownload;
import man.appworld.en.activity.FragmentFavorites;
import man.appworld.en.activity.FragmentFollow;
import man.appworld.en.activity.FragmentHome;
import man.appworld.en.activity.FragmentNavDrawer;
import man.appworld.en.activity.FragmentRecent;
import man.appworld.en.activity.FragmentSearch;
import man.appworld.en.activity.FragmentSetting;
import man.appworld.en.activity.Main;
import man.appworld.en.activity.SearchByAuthor;
import man.appworld.en.adapter.MangaAdap;
import man.appworld.en.service.MangaJobService;
import man.appworld.en.service.NotificationIntentService;
import man.appworld.module.MangaInfo;

/**
 * The English source's jobs, each started from its Main (or from the screen a job opens) against
 * the stand-in's en.ninemanga.com, whose catalogue holds six manga, four to a list page.
 */
@RunWith(RobolectricTestRunner.class)
public class EnglishJobsTest {
    /**
     * A single instance serves every test in the class; the per-test Settled rule below is a
     * nested rule of the same class and wraps each test method.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    private Application app;

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh Application, so the preference writes below start
        // from an empty state.
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the EN choice is already stored when reloadPreferences
        // reads it two lines down; apply could leave it pending.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("MANGA-SOURCE", "EN").commit();
        // The drawer stays closed, as after the first launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // Marked mounted before the helper reloads and before any screen starts, so the download
        // and storage tests run against mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must follow the preference writes above; reloading first would leave the helper holding
        // the values from before this test's setup.
        AppHelper.getInstance().reloadPreferences(app);
        // Clearing here as well as after each test also removes values left in these static fields
        // by anything that ran earlier in the same JVM.
        forgetScreens();
    }

    /** The source, list, search and author a screen remembers in AppHelper, for this test and the next. */
    @After
    public void forgetScreens() {
        // Static fields outlive the activities and tests, so without this reset a later Main would
        // reopen the previous test's list, search or author.
        AppHelper.currentSourceCode = null;
        AppHelper.lastMangaId = AppHelper.lastPageUrl = AppHelper.lastTitle = AppHelper.lastAuthor = "";
    }

    /**
     * Polls up to 60000 ms with a 20 ms sleep per pass, so at most about 3000 passes. The
     * condition is checked before idling, so one that already holds returns at once. Each pass
     * runs the main looper's queued tasks, which is where results posted from background loads get
     * applied, then sleeps so those threads can make progress.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            // fail throws an AssertionError, which ends both the loop and the test.
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * setup() takes the activity through create, start and resume; four rows is the size of the
     * catalogue's first list page, so at least four means the first page has been bound.
     */
    private Main startMain() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> shown(main).size() >= 4);
        return main;
    }

    /**
     * Depth-first search in child order; it returns the first RecyclerView found, or null when the
     * tree holds none.
     */
    private static RecyclerView firstList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The looper is idled first so pending fragment transactions are applied; Main's list sits
     * under its fragment container, while any other activity is searched from the content root.
     */
    private static RecyclerView list(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return firstList(activity instanceof Main ? activity.findViewById(R.id.container) : activity.findViewById(android.R.id.content));
    }

    /** A row of the screen's list, bound by its adapter. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        // Creates and binds a holder that is never attached to the list, so it works for any
        // position, laid out or not, and the click listeners set during binding are live on the
        // returned view.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The text of one view in every row of the screen's list, as its adapter binds them. */
    private static List<String> texts(Activity activity, int textId) {
        // An empty result when there is no list or adapter yet lets waitFor poll before a screen
        // is ready; rows lacking the view are skipped, so the count can fall short of the
        // adapter's item count.
        List<String> shown = new ArrayList<>();
        RecyclerView list = list(activity);
        if (list == null || list.getAdapter() == null) return shown;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = row(list, i).findViewById(textId);
            if (text != null) shown.add(text.getText().toString());
        }
        return shown;
    }

    private static List<String> shown(Activity activity) {
        return texts(activity, R.id.txtManga);
    }

    /** A row as the screen lays it out (views posted to from other threads need an attached row). */
    private static View shownRow(Activity activity, int position) {
        // Null when that position has no laid-out holder, for example when it is scrolled off or
        // not yet laid out.
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        // A null row gives "", so a waitFor on a row's text keeps polling until the row is laid
        // out; a row whose view is not a TextView fails the cast.
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Every image must be found under the storage root.
     */
    private static boolean stored(MangaInfo.ChapterInfo chapter) {
        for (MangaInfo.ImageInfo image : chapter.imageList) {
            if (AppHelper.findLocalFile(image.name, AppHelper.storageRootPath) == null) return false;
        }
        // The loop passes trivially for a chapter with no images, so this check makes an empty
        // chapter count as not stored.
        return !chapter.imageList.isEmpty();
    }

    private static Menu menu(Activity activity) {
        // The menu kind AppCompat hands an activity.
        Menu menu = new MenuBuilder(activity);
        // Each call builds a new menu from the activity's current section, so items and visibility
        // reflect the state at that moment.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The end of the list is reached: its scroll listener asks for the next page. */
    private static void scrollToEnd(Activity activity) {
        RecyclerView list = list(activity);
        // Jumps to the last row, lets layout settle, then scrolls a further 1000 pixels so the
        // list's scroll callbacks fire at the end.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.smoothScrollBy(0, 1000);
    }

    private Detail openDetail(Main main, String title) throws InterruptedException {
        // indexOf gives -1 for a title that is not shown, and binding row -1 then fails, so
        // callers must pass a listed title.
        int position = shown(main).indexOf(title);
        row(list(main), position).findViewById(R.id.contentLayout).performClick();
        Detail detail = next(main, Detail.class);
        // Waits for both the author text and at least one chapter row, so callers can read either
        // part of the detail screen.
        waitFor(() -> ((TextView) detail.findViewById(R.id.txtAuthor)).getText().length() > 0 && texts(detail, R.id.txtChapterName).size() > 0);
        return detail;
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() throws Exception {
        Main main = startMain();
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // sections, titles and menuItems are parallel arrays in drawer order; a 0 in menuItems
        // means that section's menu must be empty.
        Class<?>[] sections = {FragmentHome.class, FragmentFavorites.class, FragmentFollow.class, FragmentDownload.class,
                FragmentRecent.class, FragmentSetting.class, FragmentComment.class};
        String[] titles = {"Home", "Favorites", "Follow", "Downloads", "Recent", "Settings", "Comments"};
        int[] menuItems = {R.id.action_sort, R.id.action_edit, R.id.action_edit, R.id.action_edit, R.id.action_clear, 0, 0};
        for (int i = 0; i < sections.length; i++) {
            // Opens the highlighted entry; scrollAndSelectDown at the end of each pass moves the
            // highlight down, so the loop visits the sections in drawer order starting at Home.
            drawer.openSelected();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sections[i], section(main).getClass());
            Menu menu = menu(main);
            assertEquals(titles[i], main.getSupportActionBar().getTitle().toString());
            if (menuItems[i] == 0) assertEquals(0, menu.size());
            else assertTrue(menu.findItem(menuItems[i]).isVisible());
            drawer.scrollAndSelectDown();
        }
        // Search is the Home menu's search box.
        for (int i = 0; i < sections.length; i++) drawer.scrollAndSelectUp();
        // After seven moves up the highlight is back on Home, so this reopens Home.
        drawer.openSelected();
        shadowOf(Looper.getMainLooper()).idle();
        // Home's menu, which holds the search box, is built before the query is submitted.
        menu(main);
        main.onQueryTextSubmit("Night");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentSearch.class, section(main).getClass());
    }

    @Test
    public void homeListsTheSitesMangaWithPagingSortingAndGenres() throws Exception {
        Main main = startMain();
        // The first page holds four titles; after scrolling to the end the second page adds the
        // remaining two, giving 4 + 2 = 6.
        assertEquals(Arrays.asList("Iron Garden", "Night School", "Quiet Harbor", "Red Lantern"), shown(main));
        scrollToEnd(main);
        waitFor(() -> shown(main).size() == 6);
        assertEquals(Arrays.asList("Sky Blade", "Star Kitchen"), shown(main).subList(4, 6));

        // "New" is the newest first chapter.
        Menu menu = menu(main);
        assertEquals("A-Z", menu.findItem(R.id.action_order4).getTitle().toString());
        assertEquals("New", menu.findItem(R.id.action_order6).getTitle().toString());
        main.onOptionsItemSelected(menu.findItem(R.id.action_order6));
        // The six-row list stays shown until the sorted page arrives, so the wait needs both a
        // size of four and the new first title.
        waitFor(() -> shown(main).size() == 4 && shown(main).get(0).equals("Star Kitchen"));
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Night School", "Sky Blade"), shown(main));

        // A genre row of the drawer lists that genre.
        int comedy = 11 + MangaEnglishSource.NAV_ITEMS_MANGADEX.indexOf("Comedy");
        main.onNavigationDrawerItemSelected(comedy, "Comedy");
        waitFor(() -> shown(main).size() == 2);
        assertEquals(Arrays.asList("Night School", "Star Kitchen"), shown(main));
        // The menu is rebuilt before the title is read, and the title is checked only after that.
        menu(main);
        assertEquals("Comedy", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void searchFindsMangaByNameAndSaysWhenNothingMatches() throws Exception {
        Main main = startMain();
        menu(main);
        main.onQueryTextSubmit("Sky");
        waitFor(() -> shown(main).contains("Sky Blade"));
        // Once the site's pages end, the other ninemanga source is asked too.
        scrollToEnd(main);
        // isLoading turns false once the requested page has been handled, so the rows read next
        // are final.
        waitFor(() -> !((MangaAdap) list(main).getAdapter()).isLoading);
        // The same title appears twice, once from this site's search and once from the other
        // ninemanga source asked after the site's pages ran out.
        assertEquals(Arrays.asList("Sky Blade", "Sky Blade"), shown(main));

        menu(main);
        main.onQueryTextSubmit("Nothing like it");
        waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main).isEmpty());
    }

    @Test
    public void searchSendsATitleWithAnAmpersandWhole() throws Exception {
        Main main = startMain();
        menu(main);
        // No title holds "Sky & Blade"; cut at the "&", the query would find "Sky Blade".
        main.onQueryTextSubmit("Sky & Blade");
        // The screen shows no rows on an empty result, so the wait is on the toast rather than on
        // the list.
        waitFor(() -> "No manga found!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main).isEmpty());
    }

    @Test
    public void detailShowsInfoAndChaptersAndFavouritesAndFollows() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Iron Garden");
        assertEquals("Iron Garden", ((TextView) detail.findViewById(R.id.txtManga)).getText().toString());
        assertEquals("Rin Aoki", ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals("Mecha, Sci-fi, Action", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        // Chapters are listed newest first, so index 0 is Chapter 4; the reading and update tests
        // below rely on this order.
        assertEquals(Arrays.asList("Chapter 4", "Chapter 3", "Chapter 2", "Chapter 1"), texts(detail, R.id.txtChapterName));

        Menu menu = menu(detail);
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        assertEquals(Arrays.asList("Iron Garden"), AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES"));
        assertEquals(Arrays.asList("Iron Garden"), AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
        assertEquals(4, MangaJsonStore.loadManga("Iron Garden").chapterList.size());
    }

    /** Resetting a chapter whose name climbs out of its manga's folder leaves the other manga's pages alone. */
    @Test
    public void resettingAChapterNamedWithParentSegmentsKeepsAnotherMangasPages() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Iron Garden");
        // A page of another manga, placed where a path built from the renamed chapter below would
        // point.
        java.io.File other = new java.io.File(AppHelper.storageRootPath, "NightSchool/NightSchool1/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        // The manga's own folder exists so the reset has a real folder to work from.
        new java.io.File(AppHelper.storageRootPath, "IronGarden").mkdirs();
        MangaInfo stored = MangaJsonStore.loadManga("Iron Garden");
        // The stored name is changed rather than the screen's row, and the row is then bound
        // afresh from the list, with the renamed chapter at index 0.
        stored.chapterList.get(0).name = "../NightSchool";
        MangaJsonStore.saveManga(stored);
        // The bookmark button on the first row resets that chapter; the assertion only checks that
        // the other manga's page is still there.
        row(list(detail), 0).findViewById(R.id.ibBookmark).performClick();
        assertTrue(other.exists());
    }

    @Test
    public void chapterShowsPagesMovesBetweenChaptersAndMarksRead() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Iron Garden");
        // The second row is chapter 3.
        row(list(detail), 1).findViewById(R.id.contentLayout).performClick();
        Chapter chapter = next(detail, Chapter.class);
        android.webkit.WebView web = chapter.findViewById(R.id.webView);
        // The WebView may be loaded before the page list arrives, so the wait is for HTML that
        // already names a page image.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/pages/"));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("https://en.ninemanga.com/pages/iron-garden/3/3.png"));
        // Page 3 is present and page 4 is not, so the chapter is shown with exactly its own pages
        // and nothing from past its end.
        assertFalse(page.contains("/pages/iron-garden/3/4.png"));

        // The bridge is the object the page's script calls under the name AndroidFunction; calling
        // it directly stands in for the reader's swipe.
        Chapter.WebBridge bridge = (Chapter.WebBridge) shadowOf(web).getJavascriptInterface("AndroidFunction");
        // Moves 3 → 4, then 3, then 2; each wait checks the HTML for the chapter reached.
        bridge.nextChapter();
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/pages/iron-garden/4/"));
        bridge.previousChapter();
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/pages/iron-garden/3/"));
        bridge.previousChapter();
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/pages/iron-garden/2/"));

        MangaInfo stored = MangaJsonStore.loadManga("Iron Garden");
        // In newest-first order, indices 0 to 2 are chapters 4, 3 and 2, all opened above; index
        // 3, chapter 1, was never opened.
        assertTrue(stored.chapterList.get(0).isRead && stored.chapterList.get(1).isRead && stored.chapterList.get(2).isRead);
        assertFalse(stored.chapterList.get(3).isRead);
        assertEquals(Arrays.asList("Iron Garden"), AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));
    }

    @Test
    public void rightToLeftChapterShowsEveryPageNumberedLikeTheSeekBar() throws Exception {
        // Read mode 2 is stored before Main starts, so the chapter screen reads it when it opens.
        AppHelper.getInstance().setReadMode(app, 2);
        Main main = startMain();
        Detail detail = openDetail(main, "Iron Garden");
        row(list(detail), 1).findViewById(R.id.contentLayout).performClick();
        Chapter chapter = next(detail, Chapter.class);
        android.webkit.WebView web = chapter.findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/pages/"));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("/pages/iron-garden/3/1.png"));
        // Image ids run from img-1 to img-3 for the chapter's three pages, numbered from 1 like
        // the seek bar.
        assertTrue(page.contains("id='img-1'") && page.contains("id='img-3'"));
    }

    @Test
    public void downloadSavesPagesShowsProgressAndDeletingFreesStorage() throws Exception {
        Main main = startMain();
        // ShadowStatFs gives the first external files folder 1000 blocks, 200 free and 150
        // available, so any free-space check during the download reads these figures.
        ShadowStatFs.registerStats(app.getExternalFilesDirs(null)[0], 1000, 200, 150);
        Detail detail = openDetail(main, "Night School");
        detail.findViewById(R.id.btnDownload).performClick();
        Intent pick = shadowOf(detail).peekNextStartedActivityForResult().intent;
        AddDownload add = next(detail, AddDownload.class);
        // Unread chapters come checked; the older one is unticked.
        android.widget.CheckBox older = row(list(add), 1).findViewById(R.id.cbxChapter);
        assertTrue(older.isChecked());
        older.performClick();
        assertFalse(((android.widget.CheckBox) row(list(add), 1).findViewById(R.id.cbxChapter)).isChecked());
        // Picking download in AddDownload only records the choice; the result sent to Detail with
        // RESULT_OK is what starts the download.
        add.onOptionsItemSelected(menu(add).findItem(R.id.action_download));
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent());
        waitFor(() -> {
            MangaInfo manga = MangaJsonStore.loadManga("Night School");
            // The kept chapter, index 0, must reach status 2 with the manga no longer downloading;
            // the unticked chapter must stay at status 0.
            return !manga.isDownloading && manga.chapterList.get(0).downloadStatus == 2;
        });
        MangaInfo manga = MangaJsonStore.loadManga("Night School");
        assertTrue(stored(manga.chapterList.get(0)));
        assertEquals(2, manga.chapterList.get(0).imageList.size());
        assertEquals(0, manga.chapterList.get(1).downloadStatus);

        // Drawer index 3 is Downloads, by the order checked in the first test: Home 0, Favorites
        // 1, Follow 2, Downloads 3, Recent 4, Settings 5, Comments 6.
        main.onNavigationDrawerItemSelected(3, "");
        // shownRow is used because progress is posted to the laid-out row; a freshly bound row
        // would never show the update.
        waitFor(() -> text(shownRow(main, 0), R.id.txtPercent).equals("100%"));
        assertEquals("Night School", text(shownRow(main, 0), R.id.txtManga));
        // 1/1 counts the one chapter chosen out of the one queued.
        assertTrue(text(shownRow(main, 0), R.id.txtDownload).contains(": 1/1 "));

        FragmentDownload downloads = (FragmentDownload) section(main);
        Menu menu = menu(main);
        // Edit mode shows the rows' check boxes; the row is ticked on the laid-out holder so the
        // fragment sees the tick.
        downloads.onOptionsItemSelected(menu.findItem(R.id.action_edit));
        shadowOf(Looper.getMainLooper()).idle();
        shownRow(main, 0).findViewById(R.id.cbxManga).performClick();
        downloads.onOptionsItemSelected(menu.findItem(R.id.action_remove));
        // Uses the manga loaded before removal, since its image names are still needed to look for
        // leftover files.
        for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
            for (MangaInfo.ImageInfo image : chapter.imageList) {
                assertNull(AppHelper.findLocalFile(image.name, AppHelper.storageRootPath));
            }
        }
        assertTrue(AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD").isEmpty());
        waitFor(() -> shown(main).isEmpty());
    }

    /** Deleting a download from its row, or removing it, when its name climbs out of the storage folder ("../") empties nothing outside it. */
    @Test
    public void removingDownloadsNamedWithParentStepsKeepsFilesOutsideTheStorage() throws Exception {
        Main main = startMain();
        String swiped = "../Sky Blade", removed = "../Red Lantern";
        for (String name : new String[]{swiped, removed}) {
            MangaInfo manga = new MangaInfo();
            manga.name = name;
            MangaJsonStore.saveManga(manga);
        }
        AppHelper.getInstance().getPrefsHelper().putStringList("DOWNLOAD", Arrays.asList(swiped, removed));
        // The storage root's parent lies outside the storage folder, which is where names starting
        // with "../" would lead.
        java.io.File parent = new java.io.File(AppHelper.storageRootPath).getParentFile();
        java.io.File swipedPage = new java.io.File(parent, "SkyBlade/1.jpg"), removedPage = new java.io.File(parent, "RedLantern/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(swipedPage, "page", "UTF-8");
        org.apache.commons.io.FileUtils.writeStringToFile(removedPage, "page", "UTF-8");
        // The storage root exists, so any path built from a name resolves against a real folder.
        new java.io.File(AppHelper.storageRootPath).mkdirs();
        main.onNavigationDrawerItemSelected(3, "");
        // Two laid-out rows means both downloads are shown before one is deleted from its row.
        waitFor(() -> shownRow(main, 1) != null);
        shownRow(main, shown(main).indexOf(swiped)).findViewById(R.id.btnClear).performClick();
        // The row delete runs without a return value to check, so the test waits until the
        // DOWNLOAD list drops the name.
        waitFor(() -> !AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD").contains(swiped));
        assertTrue(swipedPage.exists());
        FragmentDownload downloads = (FragmentDownload) section(main);
        Menu menu = menu(main);
        downloads.onOptionsItemSelected(menu.findItem(R.id.action_edit));
        shadowOf(Looper.getMainLooper()).idle();
        // With the row-deleted entry gone, only "../Red Lantern" remains, at position 0.
        shownRow(main, 0).findViewById(R.id.cbxManga).performClick();
        downloads.onOptionsItemSelected(menu.findItem(R.id.action_remove));
        assertTrue(removedPage.exists());
    }

    @Test
    public void favoritesFollowAndRecentListSortAndRemoveEntries() throws Exception {
        Main main = startMain();
        scrollToEnd(main);
        waitFor(() -> shown(main).size() == 6);
        // The home rows' swipe buttons add to the lists, the latest first.
        for (String title : Arrays.asList("Star Kitchen", "Red Lantern")) {
            // Star Kitchen is added before Red Lantern; newest first, the list then reads Red
            // Lantern, Star Kitchen.
            row(list(main), shown(main).indexOf(title)).findViewById(R.id.btnFavorites).performClick();
        }
        row(list(main), shown(main).indexOf("Quiet Harbor")).findViewById(R.id.btnFollow).performClick();
        // RECENT is written directly; the Recent section reads it when opened below.
        AppHelper.getInstance().getPrefsHelper().putStringList("RECENT", Arrays.asList("Iron Garden"));
        // Adding to the lists also saves each manga with its chapters; waiting here means the
        // favourites section starts with both stored.
        waitFor(() -> MangaJsonStore.loadManga("Red Lantern").chapterList.size() > 0 && MangaJsonStore.loadManga("Star Kitchen").chapterList.size() > 0);

        main.onNavigationDrawerItemSelected(1, "");
        // Rows load their manga's details, and with them the update date.
        waitFor(() -> shown(main).equals(Arrays.asList("Red Lantern", "Star Kitchen"))
                && app.getSharedPreferences("MangaOnlineInfo", 0).contains("DATE-Red Lantern")
                && app.getSharedPreferences("MangaOnlineInfo", 0).contains("DATE-Star Kitchen"));
        // By date: the latest chapter first.
        main.onOptionsItemSelected(menu(main).findItem(R.id.sort_date));
        // By date, Star Kitchen's newest chapter is later than Red Lantern's, so it comes first;
        // sorting by name then restores the alphabetical order.
        waitFor(() -> shown(main).equals(Arrays.asList("Star Kitchen", "Red Lantern")));
        main.onOptionsItemSelected(menu(main).findItem(R.id.sort_name));
        waitFor(() -> shown(main).equals(Arrays.asList("Red Lantern", "Star Kitchen")));
        // Edit, tick a row, remove.
        FragmentFavorites favorites = (FragmentFavorites) section(main);
        Menu menu = menu(main);
        favorites.onOptionsItemSelected(menu.findItem(R.id.action_edit));
        shadowOf(Looper.getMainLooper()).idle();
        // After the name sort, row 0 is Red Lantern, so removing it leaves Star Kitchen alone in
        // both the screen and FAVORITES.
        shownRow(main, 0).findViewById(R.id.cbxManga).performClick();
        favorites.onOptionsItemSelected(menu.findItem(R.id.action_remove));
        waitFor(() -> shown(main).equals(Arrays.asList("Star Kitchen")));
        assertEquals(Arrays.asList("Star Kitchen"), AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES"));

        main.onNavigationDrawerItemSelected(2, "");
        waitFor(() -> shown(main).equals(Arrays.asList("Quiet Harbor")));
        main.onNavigationDrawerItemSelected(4, "");
        waitFor(() -> shown(main).equals(Arrays.asList("Iron Garden")));
        ((FragmentRecent) section(main)).onOptionsItemSelected(menu(main).findItem(R.id.action_clear));
        // Clearing empties the list at once, with no background load, so no wait is needed.
        assertTrue(shown(main).isEmpty());
        assertTrue(AppHelper.getInstance().getPrefsHelper().getStringList("RECENT").isEmpty());
    }

    @Test
    public void searchByAuthorListsTheAuthorsManga() throws Exception {
        Main main = startMain();
        Detail detail = openDetail(main, "Night School");
        detail.searchByAuthor(detail.findViewById(R.id.btnSearchByAuthor));
        SearchByAuthor author = next(detail, SearchByAuthor.class);
        waitFor(() -> shown(author).size() == 2);
        assertEquals(Arrays.asList("Night School", "Star Kitchen"), shown(author));
    }

    @Test
    public void commentShowsTheSourcesCommentPage() throws Exception {
        Main main = startMain();
        main.onNavigationDrawerItemSelected(6, "");
        shadowOf(Looper.getMainLooper()).idle();
        // The comments are a Facebook plugin page in a WebView, which loads nothing here: the
        // screen asks for the English source's page in the English locale.
        android.webkit.WebView web = section(main).getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("https://api.example/view_fbcomments.php?"));
        assertTrue(url.contains(java.net.URLEncoder.encode(AppHelper.HTTP_HOME_URL + "MangaOnline", "UTF-8")));
        assertTrue(url.endsWith("country-code=en_EN"));
    }

    @Test
    public void settingRowsChangeWhatTheScreensReadBackupRestoresAndRemovingAdsStaysUnpaid() throws Exception {
        // An email is stored under MangaOnlineInfo before Main starts, so it is present when the
        // sync step below runs.
        app.getSharedPreferences("MangaOnlineInfo", 0).edit().putString("Email", "reader@example.com").commit();
        Main main = startMain();
        main.onNavigationDrawerItemSelected(5, "");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list(main);

        // The switch rows, in the screen's order: adult content, notifications, zoom, page number, auto delete.
        AppHelper helper = AppHelper.getInstance();
        // Each supplier reads the setting again on every call, so it sees the value after the
        // click as well as before it; positions in the array below match these suppliers by index.
        List<BooleanSupplier> reads = Arrays.asList(() -> helper.isAdultContentEnabled(main), () -> helper.isNotificationEnabled(main),
                () -> helper.isZoomControlsEnabled(main), () -> helper.isPageNumberEnabled(main), () -> helper.isAutoDelete(main));
        int[] positions = {6, 7, 8, 9, 13};
        for (int i = 0; i < positions.length; i++) {
            boolean before = reads.get(i).getAsBoolean();
            android.widget.CompoundButton toggle = row(rows, positions[i]).findViewById(R.id.switchButton);
            // The switch must first show the stored value; one click must then flip the stored
            // value.
            assertEquals(before, toggle.isChecked());
            toggle.performClick();
            assertEquals(!before, reads.get(i).getAsBoolean());
        }
        // Page numbers are off and zoom on: the list recycling the page-number row's holder for the
        // zoom row leaves page numbers off.
        recycle(rows, 9, 8);
        assertFalse(helper.isPageNumberEnabled(main));
        // Notifications off: the update check is no longer scheduled.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        // The default screen row: the next start opens Favorites.
        rows.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.Spinner screen = shownRow(main, 4).findViewById(R.id.spinner);
        // What the spinner reports when a choice is picked (Robolectric's own setSelection reports no view).
        screen.getOnItemSelectedListener().onItemSelected(screen, screen.getSelectedView(), 1, 1);
        // Choice 1 matches Favorites' drawer index, which is why the new Main below must open
        // FragmentFavorites.
        waitFor(() -> helper.getDefaultScreen(main) == 1);
        // A second Main built in the same test reads the saved default screen on creation.
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentFavorites.class, section(again).getClass());

        // Sync backs the lists up to the app's server; on a fresh install it brings them back.
        helper.getPrefsHelper().putStringList("FAVORITES", Arrays.asList("Sky Blade"));
        main.findViewById(R.id.btnSync).performClick();
        // The sync date stays empty until a backup finishes, so a non-empty date means the lists
        // were sent.
        waitFor(() -> !helper.getSyncDate(main).isEmpty());
        helper.getPrefsHelper().clear();
        // After the local lists are cleared, the wait is for the settings section with its view,
        // so its sync button can be found and pressed.
        waitFor(() -> section(main) instanceof FragmentSetting && section(main).getView() != null);
        section(main).getView().findViewById(R.id.btnSync).performClick();
        waitFor(() -> helper.getPrefsHelper().getStringList("FAVORITES").equals(Arrays.asList("Sky Blade")));

        // Removing ads asks billing, which answers unpaid.
        RecyclerView settings = list(main);
        // Row 16 is the remove-ads row, which shows its price in itemValue.
        View removeAds = row(settings, 16);
        assertEquals("$9.99", ((TextView) removeAds.findViewById(R.id.itemValue)).getText().toString());
        removeAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdManager.adsRemoved);
        // Both the static ad flag and the stored removeads flag must stay false after the billing
        // answer.
        assertFalse(helper.getPrefsHelper().getBoolean("removeads"));
    }

    @Test
    public void updateCheckIsScheduledAndMarksAFollowedMangaNewWithANotification() throws Exception {
        Main main = startMain();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Main schedules the update check on start; the first pending job is bound to
        // MangaJobService.
        assertEquals(MangaJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());

        Detail detail = openDetail(main, "Iron Garden");
        detail.onOptionsItemSelected(menu(detail).findItem(R.id.action_follow));
        // Stored as it was before its latest chapter came out, and loaded hours ago.
        MangaInfo before = MangaJsonStore.loadManga("Iron Garden");
        // Index 0 is the newest chapter, so the stored copy lacks it and the next check finds a
        // chapter it has not seen.
        before.chapterList.remove(0);
        before.loadTime = 0;
        MangaJsonStore.saveManga(before);

        // The job's run starts the check.
        Robolectric.setupService(MangaJobService.class).onStartJob(null);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class, check).create().get();
        // onHandleIntent is protected in IntentService, so reflection reaches it; the service is
        // only created here, so the check runs exactly once, on the test thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, check);

        // The check marks the followed manga new and posts one notification whose text is the
        // manga's title.
        assertTrue(MangaJsonStore.loadManga("Iron Garden").isNew);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Iron Garden", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
    }
}
