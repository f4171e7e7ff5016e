/*
 * Robolectric tests of the Chapter reader, opened from Sky Blade's Detail screen. The first test
 * waits for a chapter's pages in the WebView and moves back and forward through the page's
 * JavaScript bridge. It then checks which chapters the store marks read and finds the manga in
 * Main's Recent section. The second test turns auto delete on and checks that a read chapter named
 * with "../" leaves a file outside the manga's folder in place.
 */
package man.appworld.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

import app.core.MangaJsonStore;
import man.appworld.R;
import man.appworld.Screens;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.Chapter;
import man.appworld.ar.activity.Detail;
import man.appworld.ar.activity.FragmentNavDrawer;
import man.appworld.ar.activity.Main;
import man.appworld.module.MangaInfo;

@RunWith(RobolectricTestRunner.class)
public class ReaderJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /** Waits until the reader shows the given chapter's pages and returns its page. */
    static String pages(Chapter chapter, String number, int count) {
        // Reads the HTML the reader last handed to loadDataWithBaseURL, through Robolectric's
        // shadow; nothing is rendered.
        ShadowWebView web = shadowOf((WebView) chapter.findViewById(R.id.webView));
        // The chapter's last page URL, for example /pages/sky-blade/3/2.png for chapter 3 with two
        // pages. Waiting for it ensures the whole chapter's HTML has arrived, not an earlier load.
        String last = "/pages/sky-blade/" + number + "/" + count + ".png";
        // The null check covers the time before the reader has loaded anything.
        ArabicApp.waitUntil("chapter " + number, () -> web.getLastLoadDataWithBaseURL() != null
                && web.getLastLoadDataWithBaseURL().data.contains(last));
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theReaderShowsPagesMovesBetweenChaptersMarksThemReadAndTheMangaIsRecent() throws Exception {
        Detail detail = DetailJobTest.openDetail("Sky Blade", 3);
        // The newest chapter, at the top of the list.
        ArabicApp.row(detail.findViewById(R.id.lstDetail), R.id.txtChapterName, "3 - The First Gate").findViewById(R.id.contentLayout).performClick();
        Chapter chapter = Screens.next(detail, Chapter.class);
        String page = pages(chapter, "3", 2);
        // No third page, so the HTML holds only chapter 3's two pages, matching the page count of
        // 2 below.
        assertFalse(page.contains("/pages/sky-blade/3/3.png"));
        assertEquals("2", ((android.widget.TextView) chapter.findViewById(R.id.txtPageCount)).getText().toString());

        // The page's buttons call the bridge: back to chapter 2, then on to 3 again.
        Object bridge = shadowOf((WebView) chapter.findViewById(R.id.webView)).getJavascriptInterface("AndroidFunction");
        bridge.getClass().getMethod("previousChapter").invoke(bridge);
        pages(chapter, "2", 3);
        bridge.getClass().getMethod("nextChapter").invoke(bridge);
        pages(chapter, "3", 2);

        // The list runs newest first. Index 0 (chapter 3) and index 1 (chapter 2) were both opened
        // above; index 2 was never opened.
        MangaInfo stored = MangaJsonStore.loadManga("Sky Blade");
        assertTrue(stored.chapterList.get(0).isRead);
        assertTrue(stored.chapterList.get(1).isRead);
        assertFalse(stored.chapterList.get(2).isRead);

        // Recent, from the drawer of Main.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Four steps down from Home reaches Recent, the fifth section.
        for (int i = 0; i < 4; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        assertEquals(Collections.singletonList("Sky Blade"), HomeJobTest.shown(main, 1));
    }

    /** With auto delete on, reading a chapter skips a read one whose name climbs out of its manga's folder ("../"). */
    @Test
    public void autoDeleteKeepsFilesOutsideTheMangaFolder() throws Exception {
        Detail detail = DetailJobTest.openDetail("Sky Blade", 3);
        man.appworld.AppHelper.getInstance().setAutoDelete(detail, true);
        MangaInfo manga = man.appworld.AppHelper.currentManga;
        // Index 2, the bottom chapter, is renamed to climb out of the manga's folder. It is marked
        // read so that auto delete considers it when another chapter is read.
        manga.chapterList.get(2).name = "../Red Lantern";
        manga.chapterList.get(2).isRead = true;
        MangaJsonStore.saveManga(manga);
        // Only Sky Blade's folder is created. RedLantern/1.png sits beside it under the storage
        // root, which is where "../Red Lantern" would lead from inside it.
        assertTrue(new java.io.File(man.appworld.AppHelper.storageRootPath, "SkyBlade").mkdirs());
        java.io.File other = new java.io.File(man.appworld.AppHelper.storageRootPath, "RedLantern/1.png");
        org.apache.commons.io.FileUtils.writeStringToFile(other, "page", "UTF-8");
        ArabicApp.row(detail.findViewById(R.id.lstDetail), R.id.txtChapterName, "3 - The First Gate").findViewById(R.id.contentLayout).performClick();
        Screens.next(detail, Chapter.class);
        // A non-empty storage value in the saved manga shows the reader has got past its storage
        // step. Only then is the outside file checked.
        ArabicApp.waitUntil("the auto delete", () -> !MangaJsonStore.loadManga("Sky Blade").storage.isEmpty());
        assertTrue(other.exists());
    }
}
