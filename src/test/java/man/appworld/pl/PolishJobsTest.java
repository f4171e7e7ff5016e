package man.appworld.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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

import app.core.MangaJsonStore;
import app.core.PrefsHelper;
import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.module.MangaInfo;
import man.appworld.pl.activity.AddDownload;
import man.appworld.pl.activity.Chapter;
import man.appworld.pl.activity.Detail;
import man.appworld.pl.activity.FragmentComment;
import man.appworld.pl.activity.FragmentDownload;
import man.appworld.pl.activity.FragmentFavorites;
import man.appworld.pl.activity.FragmentFollow;
import man.appworld.pl.activity.FragmentHome;
import man.appworld.pl.activity.FragmentNavDrawer;
import man.appworld.pl.activity.FragmentRecent;
import man.appworld.pl.activity.FragmentSearch;
import man.appworld.pl.activity.FragmentSetting;
import man.appworld.pl.activity.Main;
import man.appworld.pl.activity.Search;
import man.appworld.pl.activity.SearchByAuthor;
import man.appworld.pl.service.MangaJobService;
import man.appworld.pl.service.NotificationIntentService;

/**
 * The jobs of the Polish language (man.appworld.pl) against the stand-in MangaDex (its API, author
 * search page, covers and @Home node), which serves the catalogue's six manga
 * (stubs/server/catalogue.json) as Polish translations; the data API's polish.tvt keeps the source's
 * title list on MangaDex.
 */
@RunWith(RobolectricTestRunner.class)
public class PolishJobsTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    private Context context;
    private PrefsHelper prefs;

    /** What Root leaves behind when the reader picks PL, for a reader who has opened the drawer before. */
    @Before
    public void choosePolish() {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "PL").commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
        AppHelper.currentSourceCode = "pl";
        AppHelper.mangaLoaded = false;
        AppHelper.getInstance().reloadPreferences(context);
        AppHelper.getInstance().loadMangaSourceData();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHelper.setupStoragePaths(context, "MangaPolish_DL", "MangaPolish_CV");
        ShadowStatFs.registerStats(context.getExternalFilesDirs(null)[0], 100000, 50000, 50000);
        prefs = AppHelper.getInstance().getPrefsHelper();
    }

    /** What the screens remember in statics is gone for the next test class, as in a new process. */
    @After
    public void forgetScreens() {
        AppHelper.currentManga = null;
        AppHelper.lastAuthor = AppHelper.lastChapterId = AppHelper.lastMangaId = AppHelper.lastPageUrl = AppHelper.lastTitle = "";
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

    /** The list the screen shows once pending work on the main thread has run. */
    static RecyclerView listOf(Activity activity, int id) throws InterruptedException {
        waitFor(() -> true);
        return activity.findViewById(id);
    }

    /** Whether the adapter still shows its loading row (more pages may come). */
    static boolean loading(RecyclerView list) {
        try {
            return list.getAdapter().getClass().getField("isLoading").getBoolean(list.getAdapter());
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

    /** Main opening on Home, once Home's load is done. */
    static Main startHome() throws InterruptedException {
        Main main = startMain();
        homeList(main, 6);
        return main;
    }

    /** The D-pad path through the drawer: move the highlight down by steps rows and open that row. */
    static void openDrawerRow(Main main, int steps) throws InterruptedException {
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        for (int i = 0; i < steps; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        waitFor(() -> true);
    }

    /** Home's first load: every title, then the empty second page that ends the paging. */
    static RecyclerView homeList(Main main, int count) throws InterruptedException {
        RecyclerView list = listOf(main, R.id.lv_fav);
        waitFor(() -> names(list).size() == count && !loading(list));
        return list;
    }

    /** Detail as a list row opens it (a name and a link), once its load has shown the chapters. */
    Detail openDetail(String name, String id, int chapterCount) throws InterruptedException {
        MangaInfo manga = new MangaInfo();
        manga.name = name;
        manga.link = "https://mangadex.org/title/" + id;
        AppHelper.currentManga = manga;
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        waitFor(() -> !((man.appworld.pl.adapter.DetailAdap) chapters.getAdapter()).isLoading);
        assertEquals(chapterCount, chapters.getAdapter().getItemCount());
        // The info fields are filled after the chapter list may already show: wait for them too.
        waitFor(() -> ((TextView) detail.findViewById(R.id.txtAuthor)).getText().length() > 0);
        return detail;
    }

    @Test
    public void drawerOpensEachSectionWithItsTitleAndMenu() throws Exception {
        Main main = startHome();
        Class<?>[] screens = {FragmentHome.class, FragmentFavorites.class, FragmentFollow.class, FragmentDownload.class,
                FragmentRecent.class, FragmentSetting.class, FragmentComment.class};
        String[] titles = {"Home", "Favorites", "Follow", "Downloads", "Recent", "Settings", "Comments"};
        int[] menuItems = {R.id.action_search, R.id.sort_default, R.id.sort_default, R.id.sort_default, R.id.action_clear, 0, 0};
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
        // Default order: latest uploaded chapter first; page 2 (offset 32) is empty and ends the paging.
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Sky Blade", "Night School", "Quiet Harbor", "Red Lantern"),
                names(homeList(main, 6)));

        shadowOf(main).clickMenuItem(R.id.sort_name);
        assertEquals("[title]=asc", main.getSharedPreferences("MangaPolishInfo", 0).getString("MANGA_SORT", ""));
        assertEquals(Arrays.asList("Iron Garden", "Night School", "Quiet Harbor", "Red Lantern", "Sky Blade", "Star Kitchen"),
                names(homeList(main, 6)));
        shadowOf(main).clickMenuItem(R.id.sort_rating);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade", "Star Kitchen", "Night School", "Quiet Harbor", "Red Lantern"),
                names(homeList(main, 6)));

        // Drawer rows: 7 the genre header, 8.. the genres ("Action" first).
        openDrawerRow(main, 8);
        menuOf(main);
        assertEquals("Action", main.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), names(homeList(main, 2)));
    }

    @Test
    public void searchFindsMangaByNameAndFilterAndTheSearchActivityFiltersTheList() throws Exception {
        Main main = startHome();
        main.onQueryTextSubmit("ar");
        waitFor(() -> true);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentSearch);
        RecyclerView found = listOf(main, R.id.mangaList);
        waitFor(() -> !loading(found));
        assertEquals(Arrays.asList("Star Kitchen", "Iron Garden", "Quiet Harbor"), names(found));
        // Within a genre the search keeps the genre: "Action" titles with "ar".
        openDrawerRow(main, 8);
        homeList(main, 2);
        main.onQueryTextSubmit("ar");
        RecyclerView inGenre = listOf(main, R.id.mangaList);
        waitFor(() -> !loading(inGenre));
        assertEquals(Arrays.asList("Iron Garden"), names(inGenre));
        // No match: an empty list and a toast.
        main.onQueryTextSubmit("zzz");
        RecyclerView none = listOf(main, R.id.mangaList);
        waitFor(() -> !loading(none));
        assertEquals(0, none.getAdapter().getItemCount());
        assertEquals("No manga found!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // Main's menu opens the Search activity, which filters the source's whole title list as the reader types.
        main.onOptionsItemSelected(menuOf(main).findItem(R.id.menu_search));
        Search search = next(main, Search.class);
        RecyclerView list = search.findViewById(R.id.lstDetail);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        search.onQueryTextChange("sky");
        assertEquals(Arrays.asList("Sky Blade"), names(list));
        search.onQueryTextChange("zzz");
        assertEquals(0, list.getAdapter().getItemCount());
        search.onQueryTextChange("red");
        row(list, 0).performClick();
        assertEquals("Red Lantern", AppHelper.currentManga.name);
        assertEquals("https://mangadex.org/title/red-lantern", AppHelper.currentManga.link);
        Detail detail = next(search, Detail.class);
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        waitFor(() -> !((man.appworld.pl.adapter.DetailAdap) chapters.getAdapter()).isLoading);
    }

    @Test
    public void detailShowsInfoAndChaptersAndIsFavouritedAndFollowed() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        assertEquals("Rin Aoki", ((TextView) detail.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals("Action, Adventure, Fantasy", ((TextView) detail.findViewById(R.id.txtGenres)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.txtDesc)).getText().toString().startsWith("A young swordsman"));
        // The Polish feed, newest first.
        MangaInfo stored = MangaJsonStore.loadManga("Sky Blade");
        assertEquals("3", stored.chapterList.get(0).name);
        assertEquals("https://mangadex.org/chapter/sky-blade-ch3", stored.chapterList.get(0).link);

        shadowOf(detail).clickMenuItem(R.id.action_favorite);
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        assertEquals(Arrays.asList("Sky Blade"), prefs.getStringList("FAVORITES"));
        assertEquals(Arrays.asList("Sky Blade"), prefs.getStringList("FOLLOW"));
    }

    /** Turning the phone keeps the detail screen open: it takes the rotation itself and is not rebuilt and finished. */
    @Test
    public void detailStaysOpenWhenThePhoneTurns() throws Exception {
        MangaInfo manga = new MangaInfo();
        manga.name = "Sky Blade";
        manga.link = "https://mangadex.org/title/sky-blade";
        AppHelper.currentManga = manga;
        ActivityController<Detail> controller = Robolectric.buildActivity(Detail.class).setup();
        Detail detail = controller.get();
        RecyclerView chapters = detail.findViewById(R.id.lstDetail);
        waitFor(() -> !((man.appworld.pl.adapter.DetailAdap) chapters.getAdapter()).isLoading);
        Configuration turned = new Configuration(detail.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned, detail.getResources().getDisplayMetrics(), ActivityInfo.CONFIG_ORIENTATION);
        assertSame(detail, controller.get());
        assertFalse(detail.isFinishing());
    }

    /** With adult content off, an adult manga shows no chapters; making it a favourite or followed keeps its stored ones. */
    @Test
    public void hiddenAdultMangaKeepsItsStoredChaptersWhenFavouredAndFollowed() throws Exception {
        MangaInfo stored = new MangaInfo();
        stored.name = "Sky Blade";
        stored.link = "https://mangadex.org/title/sky-blade";
        stored.genres = "Seinen";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "3";
        chapter.downloadStatus = 2;
        stored.chapterList.add(chapter);
        MangaJsonStore.saveManga(stored);
        prefs.putBoolean("Adult-Content", false);
        AppHelper.currentManga = MangaJsonStore.loadManga("Sky Blade");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        waitFor(() -> ((TextView) detail.findViewById(R.id.txtAuthor)).getText().length() > 0);
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter().getItemCount());
        shadowOf(detail).clickMenuItem(R.id.action_favorite);
        shadowOf(detail).clickMenuItem(R.id.action_follow);
        assertEquals(Arrays.asList("Sky Blade"), prefs.getStringList("FAVORITES"));
        assertEquals(2, MangaJsonStore.loadManga("Sky Blade").chapterList.get(0).downloadStatus);
    }

    /** The site's chapters load in the background: the shown list keeps the stored ones until the UI thread takes them. */
    @Test
    public void detailListChangesOnlyWhenTheLoadedChaptersAreHandedOver() throws Exception {
        MangaInfo stored = new MangaInfo();
        stored.name = "Sky Blade";
        stored.link = "https://mangadex.org/title/sky-blade";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "3";
        stored.chapterList.add(chapter);
        MangaJsonStore.saveManga(stored);
        AppHelper.currentManga = MangaJsonStore.loadManga("Sky Blade");
        ActivityController<Detail> detail = Robolectric.buildActivity(Detail.class).create();
        RecyclerView chapters = detail.get().findViewById(R.id.lstDetail);
        // The stored chapter under the loading row, while the UI thread stands still and the site answers the loader.
        for (int i = 0; i < 150 && chapters.getAdapter().getItemCount() == 2; i++) Thread.sleep(20);
        assertEquals(2, chapters.getAdapter().getItemCount());
        detail.start().resume().visible();
        waitFor(() -> !loading(chapters) && chapters.getAdapter().getItemCount() == 3);
    }

    /** Detail's comments page and its sign-in popup load no plain-http part into their secure pages. */
    @Test
    public void detailCommentsAndTheirPopupAllowNoInsecureContent() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        detail.showComment(null);
        MyWebView web = detail.findViewById(R.id.webComment);
        android.webkit.WebView.WebViewTransport transport = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, android.os.Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, transport));
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, transport.getWebView().getSettings().getMixedContentMode());
    }

    @Test
    public void chapterShowsPagesMovesBetweenChaptersMarksReadAndGoesToRecent() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        // The list is newest first: row 1 is chapter 2, three pages.
        row(detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.contentLayout).performClick();
        Chapter chapter = next(detail, Chapter.class);
        TextView pages = chapter.findViewById(R.id.txtPageCount);
        waitFor(() -> pages.getText().toString().equals("3"));
        assertTrue(MangaJsonStore.loadManga("Sky Blade").chapterList.get(1).isRead);
        assertTrue(MangaJsonStore.loadManga("Sky Blade").chapterList.get(1).imageList.get(0).link
                .startsWith("https://node1.mangadex.network/"));

        Chapter.JsBridge bridge = (Chapter.JsBridge) shadowOf((MyWebView) chapter.findViewById(R.id.webView)).getJavascriptInterface("AndroidFunction");
        bridge.nextChapter();
        waitFor(() -> pages.getText().toString().equals("2"));
        assertTrue(MangaJsonStore.loadManga("Sky Blade").chapterList.get(0).isRead);
        bridge.previousChapter();
        bridge.previousChapter();
        waitFor(() -> MangaJsonStore.loadManga("Sky Blade").chapterList.get(2).isRead);

        Main main = startHome();
        openDrawerRow(main, 4);
        RecyclerView recent = listOf(main, R.id.mangaList);
        waitFor(() -> names(recent).equals(Arrays.asList("Sky Blade")));
    }

    /** Right to left, the reader lays out the chapter from its last page back to its first. */
    @Test
    public void readerRightToLeftShowsTheFirstPageToo() throws Exception {
        AppHelper.getInstance().setReadMode(context, 2);
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        row(detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.contentLayout).performClick();
        Chapter chapter = next(detail, Chapter.class);
        waitFor(() -> ((TextView) chapter.findViewById(R.id.txtPageCount)).getText().toString().equals("3"));
        String html = shadowOf((MyWebView) chapter.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        for (MangaInfo.ImageInfo page : MangaJsonStore.loadManga("Sky Blade").chapterList.get(1).imageList)
            assertTrue(page.link, html.contains(android.text.TextUtils.htmlEncode(AppHelper.escapeUrlChars(page.link))));
    }

    /** A chapter left for the next one and opened again goes back to where the reader was, not to its top. */
    @Test
    public void readerReturningToAChapterKeepsTheSpotLeft() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        row(detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.contentLayout).performClick();
        Chapter chapter = next(detail, Chapter.class);
        TextView pages = chapter.findViewById(R.id.txtPageCount);
        waitFor(() -> pages.getText().toString().equals("3"));
        MyWebView web = chapter.findViewById(R.id.webView);
        web.scrollTo(0, 400);
        Chapter.JsBridge bridge = (Chapter.JsBridge) shadowOf(web).getJavascriptInterface("AndroidFunction");
        bridge.nextChapter();
        waitFor(() -> pages.getText().toString().equals("2"));
        bridge.previousChapter();
        waitFor(() -> pages.getText().toString().equals("3"));
        assertFalse(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("window.scrollTo(0, 0)"));
    }

    /** Auto-scroll on, the reader leaves the app and comes back: the page goes on scrolling. */
    @Test
    public void readerAutoScrollGoesOnAfterTheAppComesBack() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        row(detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.contentLayout).performClick();
        org.robolectric.android.controller.ActivityController<Chapter> reader =
                Robolectric.buildActivity(Chapter.class, shadowOf(detail).getNextStartedActivity()).setup();
        Chapter chapter = reader.get();
        waitFor(() -> ((TextView) chapter.findViewById(R.id.txtPageCount)).getText().toString().equals("3"));
        chapter.findViewById(R.id.btnAutoScroll).performClick();
        reader.pause().stop().restart().start().resume();
        MyWebView web = chapter.findViewById(R.id.webView);
        int y = web.getScrollY();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(web.getScrollY() > y);
    }

    @Test
    public void downloadSavesChapterPagesListsThemAndDeletingFreesStorage() throws Exception {
        Detail detail = openDetail("Quiet Harbor", "quiet-harbor", 2);
        detail.findViewById(R.id.btnDownload).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        AddDownload addDownload = Robolectric.buildActivity(AddDownload.class, pick).setup().get();
        // The unread chapters come picked; the reader drops chapter 1 (row 1).
        row(addDownload.findViewById(R.id.lstChapters), 1).performClick();
        // A tap on its box picks it again, listed once: a tap on the row then drops it for good.
        android.widget.CheckBox box = row(addDownload.findViewById(R.id.lstChapters), 1).findViewById(R.id.cbxChapter);
        box.performClick();
        assertTrue(box.isChecked());
        row(addDownload.findViewById(R.id.lstChapters), 1).performClick();
        shadowOf(addDownload).clickMenuItem(R.id.action_download);
        assertEquals(Activity.RESULT_OK, shadowOf(addDownload).getResultCode());
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent());

        // Chapter 2's two pages end up in storage.
        File folder = new File(AppHelper.storageRootPath, "QuietHarbor");
        waitFor(() -> !MangaJsonStore.loadManga("Quiet Harbor").isDownloading);
        List<MangaInfo.ChapterInfo> saved = MangaJsonStore.loadManga("Quiet Harbor").chapterList;
        assertEquals(2, saved.get(0).downloadStatus);
        assertEquals(0, saved.get(1).downloadStatus);
        assertEquals(2, org.apache.commons.io.FileUtils.listFiles(folder, null, true).size());

        Main main = startHome();
        openDrawerRow(main, 3);
        RecyclerView downloads = listOf(main, R.id.listview_manga);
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
        row(downloads, 0).findViewById(R.id.contentLayout).performClick();
        shadowOf(main).clickMenuItem(R.id.action_remove);
        assertEquals(0, org.apache.commons.io.FileUtils.listFiles(folder, null, true).size());
        assertTrue(prefs.getStringList("DOWNLOAD").isEmpty());
    }

    /** A downloaded manga whose name climbs out of the storage folder ("../"): removing it empties no folder outside it. */
    @Test
    public void removingADownloadWithAParentFolderNameKeepsTheFolderOutsideStorage() throws Exception {
        MangaInfo manga = new MangaInfo();
        manga.name = "../Quiet Harbor";
        MangaJsonStore.saveManga(manga);
        prefs.putStringList("DOWNLOAD", Arrays.asList(manga.name));
        File outside = new File(new File(AppHelper.storageRootPath).getParentFile(), "QuietHarbor/2/0.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(outside, "page", "UTF-8");
        // Other downloads are in storage already.
        assertTrue(new File(AppHelper.storageRootPath).mkdirs());
        Main main = startHome();
        openDrawerRow(main, 3);
        RecyclerView downloads = listOf(main, R.id.listview_manga);
        waitFor(() -> names(downloads).equals(Arrays.asList(manga.name)));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        row(downloads, 0).findViewById(R.id.contentLayout).performClick();
        shadowOf(main).clickMenuItem(R.id.action_remove);
        assertTrue(prefs.getStringList("DOWNLOAD").isEmpty());
        assertTrue(outside.exists());
    }

    /** Deleting the read chapters skips one whose name climbs out of its manga's folder ("../"). */
    @Test
    public void deletingReadChaptersKeepsFilesOutsideTheMangaFolder() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        AppHelper.currentManga.chapterList.get(0).name = "../Quiet Harbor";
        AppHelper.currentManga.chapterList.get(0).isRead = true;
        assertTrue(new File(AppHelper.storageRootPath, "SkyBlade").mkdirs());
        File other = new File(AppHelper.storageRootPath, "QuietHarbor/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        detail.findViewById(R.id.btnStorage).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.exists());
    }

    /** Resetting a chapter whose name climbs out of its manga's folder ("../") leaves the other folder's pages. */
    @Test
    public void chapterResetKeepsFilesOutsideItsMangaFolder() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        MangaInfo stored = MangaJsonStore.loadManga("Sky Blade");
        stored.chapterList.get(0).name = "../Quiet Harbor";
        MangaJsonStore.saveManga(stored);
        assertTrue(new File(AppHelper.storageRootPath, "SkyBlade").mkdirs());
        File other = new File(AppHelper.storageRootPath, "QuietHarbor/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        row(detail.findViewById(R.id.lstDetail), 0).findViewById(R.id.btn_download).performClick();
        assertTrue(other.exists());
    }

    /** With auto delete on, reading a chapter skips a read one whose name climbs out of its manga's folder ("../"). */
    @Test
    public void autoDeleteKeepsFilesOutsideTheMangaFolder() throws Exception {
        AppHelper.getInstance().setAutoDelete(RuntimeEnvironment.getApplication(), true);
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        AppHelper.currentManga.chapterList.get(0).name = "../Quiet Harbor";
        AppHelper.currentManga.chapterList.get(0).isRead = true;
        assertTrue(new File(AppHelper.storageRootPath, "SkyBlade").mkdirs());
        File other = new File(AppHelper.storageRootPath, "QuietHarbor/1.jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        row(detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.contentLayout).performClick();
        next(detail, Chapter.class);
        waitFor(() -> !MangaJsonStore.loadManga("Sky Blade").storage.isEmpty());
        assertTrue(other.exists());
    }

    @Test
    public void favoritesFollowAndRecentListSortEditAndRemove() throws Exception {
        prefs.putStringList("FAVORITES", Arrays.asList("Sky Blade", "Iron Garden", "Quiet Harbor"));
        prefs.putStringList("FOLLOW", Arrays.asList("Red Lantern"));
        prefs.putStringList("RECENT", Arrays.asList("Night School"));
        Main main = startHome();
        openDrawerRow(main, 1);
        waitFor(() -> names(main.findViewById(R.id.listview_manga)).size() == 3);

        shadowOf(main).clickMenuItem(R.id.sort_name);
        RecyclerView favorites = listOf(main, R.id.listview_manga);
        waitFor(() -> names(favorites).equals(Arrays.asList("Iron Garden", "Quiet Harbor", "Sky Blade")));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        row(favorites, 0).findViewById(R.id.contentLayout).performClick();
        shadowOf(main).clickMenuItem(R.id.action_remove);
        assertEquals(Arrays.asList("Sky Blade", "Quiet Harbor"), prefs.getStringList("FAVORITES"));
        waitFor(() -> names(favorites).equals(Arrays.asList("Quiet Harbor", "Sky Blade")));

        openDrawerRow(main, 1);
        waitFor(() -> names(main.findViewById(R.id.listview_manga)).equals(Arrays.asList("Red Lantern")));
        openDrawerRow(main, 2);
        RecyclerView recent = listOf(main, R.id.mangaList);
        waitFor(() -> names(recent).equals(Arrays.asList("Night School")));
        shadowOf(main).clickMenuItem(R.id.action_clear);
        waitFor(() -> prefs.getStringList("RECENT").isEmpty());
    }

    @Test
    public void searchByAuthorListsTheAuthorsManga() throws Exception {
        Detail detail = openDetail("Sky Blade", "sky-blade", 3);
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        assertEquals("Rin Aoki", AppHelper.lastAuthor);
        SearchByAuthor byAuthor = next(detail, SearchByAuthor.class);
        RecyclerView list = byAuthor.findViewById(R.id.mangaList);
        waitFor(() -> names(list).size() == 2);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), names(list));
    }

    @Test
    public void settingRowsChangeWhatTheScreensReadBackupRestoreAndUnpaidRemoveAds() throws Exception {
        context.getSharedPreferences("MangaPolishInfo", 0).edit().putString("Email", "reader@example.com").commit();
        prefs.putStringList("FAVORITES", Arrays.asList("Sky Blade"));
        Main main = startHome();
        openDrawerRow(main, 5);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        // Rows of FragmentSetting: 3 orientation, 4 default screen, 6 adult, 7 notifications,
        // 8 zoom, 9 page number, 13 auto delete, 16 remove ads.
        ((android.widget.RadioGroup) row(rows, 3).findViewById(R.id.segment_gravity)).check(R.id.btnLandscape);
        assertEquals(6, main.getRequestedOrientation());
        android.widget.Spinner screen = row(rows, 4).findViewById(R.id.spinner);
        screen.getOnItemSelectedListener().onItemSelected(screen, screen, 1, 1);
        AppHelper helper = AppHelper.getInstance();
        int[] switches = {6, 7, 8, 9, 13};
        List<BooleanSupplier> reads = Arrays.asList(() -> helper.isAdultContentEnabled(main), () -> helper.isNotificationEnabled(main),
                () -> helper.isZoomControlsEnabled(main), () -> helper.isPageNumberEnabled(main), () -> helper.isAutoDelete(main));
        for (int i = 0; i < switches.length; i++) {
            android.widget.CompoundButton toggle = row(rows, switches[i]).findViewById(R.id.switchButton);
            boolean before = reads.get(i).getAsBoolean();
            toggle.toggle();
            assertEquals(!before, reads.get(i).getAsBoolean());
        }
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
        waitFor(() -> !AppHelper.getInstance().getSyncDate(again).isEmpty());
        prefs.clear();
        again.findViewById(R.id.btnSync).performClick();
        waitFor(() -> prefs.getStringList("FAVORITES").equals(Arrays.asList("Sky Blade")));

        // Remove ads asks billing, which answers unpaid.
        RecyclerView settings = again.findViewById(R.id.listSetting);
        View removeAds = row(settings, 16);
        removeAds.performClick();
        waitFor(() -> true);
        assertFalse(app.core.AdManager.adsRemoved);
        assertEquals("$9.99", ((TextView) removeAds.findViewById(R.id.itemValue)).getText().toString());
    }

    /** A sign-in by an account that bought ad removal checks the remove-ads row already on screen. */
    @Test
    public void signInOfAPayingAccountChecksTheShownRemoveAdsRow() throws Exception {
        StandInServerRule.addVip("MangaPolish/buyer@example.com");
        Main main = startHome();
        openDrawerRow(main, 5);
        RecyclerView settings = main.findViewById(R.id.listSetting);
        assertEquals("\u2714", removeAdsRowAfterSignIn(main, main.findViewById(R.id.btnSignIn), settings, 16, "buyer@example.com"));
    }

    /** A holder that showed the change-source row, reused for the orientation row: a tap there asks nothing. */
    @Test
    @SuppressWarnings("unchecked")
    public void settingRowReusingAnActionRowsHolderRunsNoStaleAction() throws Exception {
        Main main = startHome();
        openDrawerRow(main, 5);
        RecyclerView rows = main.findViewById(R.id.listSetting);
        RecyclerView.Adapter adapter = rows.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(1));
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 3);
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        holder.itemView.performClick();
        waitFor(() -> true);
        assertTrue(before == org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateCheckMarksTheFollowedMangaNewAndNotifies() throws Exception {
        // Stored when the site had two chapters; the site now has a third.
        MangaInfo stored = new MangaInfo();
        stored.name = "Sky Blade";
        stored.link = "https://mangadex.org/title/sky-blade";
        for (String n : new String[]{"2", "1"}) {
            MangaInfo.ChapterInfo c = new MangaInfo.ChapterInfo();
            c.name = n;
            stored.chapterList.add(c);
        }
        MangaJsonStore.saveManga(stored);
        prefs.putStringList("FOLLOW", Arrays.asList("Sky Blade"));

        startHome();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(MangaJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        Robolectric.buildService(MangaJobService.class).create().get().onStartJob(null);
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, check).create().handleIntent();

        assertTrue(MangaJsonStore.isMangaFlagged("Sky Blade"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Sky Blade", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void commentLoadsTheCommentsPageForThisLanguage() throws Exception {
        Main main = startHome();
        openDrawerRow(main, 6);
        MyWebView web = main.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains(java.net.URLEncoder.encode(AppHelper.HTTP_HOME_URL + "MangaPolish", "UTF-8")));
        assertTrue(url, url.contains("pl_PL"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The comments page opens two popups and the first one closes: the second stays open on top. */
    @Test
    public void commentPopupClosingKeepsTheOtherPopupOpen() throws Exception {
        Main main = startHome();
        openDrawerRow(main, 6);
        MyWebView web = main.findViewById(R.id.webView);
        android.webkit.WebChromeClient client = shadowOf(web).getWebChromeClient();
        android.webkit.WebView[] popups = new android.webkit.WebView[2];
        for (int i = 0; i < 2; i++) {
            android.webkit.WebView.WebViewTransport transport = web.new WebViewTransport();
            client.onCreateWindow(web, false, true, android.os.Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, transport));
            popups[i] = transport.getWebView();
        }
        // Neither the page nor its popups load plain-http parts into their secure pages.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, popups[1].getSettings().getMixedContentMode());
        client.onCloseWindow(popups[0]);
        assertNull(popups[0].getParent());
        assertTrue(popups[1].getParent() == web.getParent());
        assertEquals(View.GONE, web.getVisibility());
    }
}
