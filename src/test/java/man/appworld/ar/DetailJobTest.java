package man.appworld.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.Screens;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.Detail;
import man.appworld.ar.activity.Main;
import man.appworld.module.MangaInfo;

import app.core.MangaArabSource;
import app.core.MangaJsonStore;

/**
 * Checks the Arabic Detail screen against StandInServer: the manga's info and chapters, and the
 * favourite and follow toggles. It also checks that adult content is hidden without losing stored
 * chapters, and that the loaded chapters reach the list only on the UI thread. Further tests cover
 * refusing mixed content in the comments tab and keeping chapter deletion inside the manga's
 * folder. openDetail, which the author and download tests also use, starts the source, opens Main
 * and taps a title on the home list. It then waits until both the chapters and the info fields are
 * filled.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /** Home, then a tap on a manga: its Detail once the chapters are in. */
    static Detail openDetail(String title, int chapters) {
        ArabicApp.start();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // row() throws an AssertionError listing the shown titles when the wanted title is not
        // among them.
        HomeJobTest.shown(main, 4);
        ArabicApp.row(main.findViewById(R.id.mangaList), R.id.txtManga, title).findViewById(R.id.contentLayout).performClick();
        Detail detail = Screens.next(main, Detail.class);
        RecyclerView list = detail.findViewById(R.id.lstDetail);
        ArabicApp.waitUntil("the chapters", () -> ArabicApp.texts(list, R.id.txtChapterName).size() == chapters);
        // The info fields are filled after the chapter list may already show: wait for them too.
        ArabicApp.waitUntil("the info", () -> text(detail, R.id.txtAuthor).length() > 0);
        return detail;
    }

    /**
     * Reads a TextView as a plain string, so an empty result means the field is not filled yet.
     */
    static String text(Detail detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheMangaAndItsChaptersAndFavoritesAndFollowsIt() {
        Detail detail = openDetail("Sky Blade", 3);
        assertEquals("Rin Aoki", text(detail, R.id.txtAuthor));
        assertEquals("Action, Adventure, Fantasy", text(detail, R.id.txtGenres));
        assertEquals("3 chapters", text(detail, R.id.txtChapters));
        assertTrue(text(detail, R.id.txtDesc).startsWith("A young swordsman"));
        assertEquals(Arrays.asList("3 - The First Gate", "2 - Wind Road", "1 - The Island Below"),
                ArabicApp.texts(detail.findViewById(R.id.lstDetail), R.id.txtChapterName));

        MenuBuilder menu = new MenuBuilder(detail);
        // A MenuBuilder replaces the action bar menu, so the test can select items directly
        // without a visible toolbar.
        detail.onCreateOptionsMenu(menu);
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        // Both lists are kept by manga name in the app's preferences.
        assertEquals(Arrays.asList("Sky Blade"), AppHelper.getInstance().getPrefs(detail).getStringList("FAVORITES"));
        assertEquals(Arrays.asList("Sky Blade"), AppHelper.getInstance().getPrefs(detail).getStringList("FOLLOW"));
        // Tapped again, the favorite goes.
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        assertTrue(AppHelper.getInstance().getPrefs(detail).getStringList("FAVORITES").isEmpty());
    }

    /** With adult content off, an adult manga shows no chapters; making it a favourite or followed keeps its stored ones. */
    @Test
    public void hiddenAdultMangaKeepsItsStoredChaptersWhenFavouredAndFollowed() {
        ArabicApp.start();
        Robolectric.buildActivity(Main.class).setup();
        MangaInfo stored = new MangaInfo();
        stored.name = "Night Bloom";
        stored.link = MangaArabSource.hostUrl + "/night-bloom/";
        // The 18+ genre, together with Adult-Content set to false below, is the case under test:
        // the chapter list must stay empty.
        stored.genres = "Romance, 18+";
        stored.loadTime = System.currentTimeMillis();
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "1";
        // Status 2 is the value the download test reads for a downloaded chapter; this test checks
        // that the value survives favouring and following.
        chapter.downloadStatus = 2;
        stored.chapterList.add(chapter);
        MangaJsonStore.saveManga(stored);
        AppHelper.getInstance().getPrefsHelper().putBoolean("Adult-Content", false);
        // Detail is built without an intent, so the manga it shows is set in
        // AppHelper.currentManga from the store beforehand.
        AppHelper.currentManga = MangaJsonStore.loadManga("Night Bloom");
        Detail detail = Robolectric.buildActivity(Detail.class).setup().get();
        ArabicApp.waitUntil("the info", () -> text(detail, R.id.txtGenres).length() > 0);
        // The list has no rows at all, not even a loading row.
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.lstDetail)).getAdapter().getItemCount());
        MenuBuilder menu = new MenuBuilder(detail);
        detail.onCreateOptionsMenu(menu);
        detail.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        detail.onOptionsItemSelected(menu.findItem(R.id.action_follow));
        assertEquals(Arrays.asList("Night Bloom"), AppHelper.getInstance().getPrefs(detail).getStringList("FAVORITES"));
        // Reloading from the store shows that the saved chapter keeps its downloaded status after
        // the toggles have written the manga.
        assertEquals(2, MangaJsonStore.loadManga("Night Bloom").chapterList.get(0).downloadStatus);
    }

    /** The site's chapters load in the background: the shown list keeps the stored ones until the UI thread takes them. */
    @Test
    public void detailListChangesOnlyWhenTheLoadedChaptersAreHandedOver() throws Exception {
        ArabicApp.start();
        Robolectric.buildActivity(Main.class).setup();
        MangaInfo stored = new MangaInfo();
        stored.name = "Sky Blade";
        stored.link = MangaArabSource.hostUrl + "/sky-blade/";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "1 - The Island Below";
        stored.chapterList.add(chapter);
        MangaJsonStore.saveManga(stored);
        AppHelper.currentManga = MangaJsonStore.loadManga("Sky Blade");
        // Only create() runs and the looper is never idled, so the UI thread stands still and
        // anything the loader posts back waits in the queue.
        ActivityController<Detail> detail = Robolectric.buildActivity(Detail.class).create();
        RecyclerView chapters = detail.get().findViewById(R.id.lstDetail);
        // The stored chapter under the loading row, while the UI thread stands still and the site answers the loader.
        for (int i = 0; i < 150 && chapters.getAdapter().getItemCount() == 2; i++) Thread.sleep(20);
        assertEquals(2, chapters.getAdapter().getItemCount());
        // Resuming, and the looper idling inside waitUntil, let the posted result through, so the
        // three site chapters replace the stored one.
        detail.start().resume().visible();
        ArabicApp.waitUntil("the chapters", () -> ArabicApp.texts(chapters, R.id.txtChapterName).size() == 3);
    }

    /** The comments tab and its sign-in popup load no plain-http parts into their secure pages. */
    @Test
    public void commentsAndTheirPopupAllowNoInsecureContent() {
        Detail detail = openDetail("Sky Blade", 3);
        detail.showComment(null);
        android.webkit.WebView web = detail.findViewById(R.id.webComment);
        android.webkit.WebView.WebViewTransport transport = web.new WebViewTransport();
        // As on Main, the popup is created through the chrome client with a transport message, and
        // the new WebView's settings are checked alongside the tab's own.
        org.robolectric.Shadows.shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true,
                android.os.Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 0, transport));
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, transport.getWebView().getSettings().getMixedContentMode());
    }

    /** Deleting the read chapters skips one whose name climbs out of its manga's folder ("../"). */
    @Test
    public void deletingReadChaptersKeepsFilesOutsideTheMangaFolder() throws Exception {
        Detail detail = openDetail("Sky Blade", 3);
        // Renaming the first chapter to climb one level and marking it read makes it a candidate
        // for the read-chapter deletion.
        AppHelper.currentManga.chapterList.get(0).name = "../Red Lantern";
        AppHelper.currentManga.chapterList.get(0).isRead = true;
        // The manga's folder is its name without the space. A page for another title sits beside
        // it in the storage root, which a deletion that followed ../ would reach.
        assertTrue(new java.io.File(AppHelper.storageRootPath, "SkyBlade").mkdirs());
        java.io.File other = new java.io.File(AppHelper.storageRootPath, "RedLantern/1.png");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        detail.findViewById(R.id.btnStorage).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(other.exists());
    }
}
