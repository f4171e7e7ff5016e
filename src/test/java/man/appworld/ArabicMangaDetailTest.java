/*
 * Checks that MangaArabSource reads a manga's detail page and its latest chapter for the first
 * entry of the Catalogue. The test sets the "AR" source, reloads preferences and loads source data
 * before any request.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.core.MangaArabSource;
import man.appworld.module.MangaInfo;
import standin.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class ArabicMangaDetailTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void readsTheDetailAndChapterPagesTheSiteRendersFromTheCatalogue() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "AR").commit();
        AppHelper.getInstance().reloadPreferences(activity);
        AppHelper.getInstance().loadMangaSourceData();
        Catalogue.Manga expected = Catalogue.load().manga.get(0);

        MangaInfo info = new MangaInfo();
        info.name = expected.title;
        // The detail URL is hostUrl, a slash, the catalogue id and a trailing slash; updateManga
        // fills info in place.
        MangaArabSource.getInstance().updateManga(info.name, info, MangaArabSource.hostUrl + "/" + expected.id + "/");
        assertEquals(expected.author, info.author);
        // Genres are compared as one string joined by ", ", so two genres "A" and "B" must give
        // "A, B".
        assertEquals(String.join(", ", expected.genres), info.genres);
        assertEquals(expected.description, info.desc);
        assertEquals(expected.chapters.size(), info.chapterList.size());
        // The latest chapter label is its number, " - ", then its title.
        assertEquals(expected.latest().number + " - " + expected.latest().title, info.chapter);

        // chapterLink is set by updateManga above, so this call has to come after it.
        List<MangaInfo.ImageInfo> pages = MangaArabSource.getInstance().getPages(info.name, expected.latest().number, info.chapterLink);
        assertEquals(expected.latest().pages, pages.size());
        // Requests the first page link itself and expects HTTP 200.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(pages.get(0).link).openConnection()).getResponseCode());
    }
}
