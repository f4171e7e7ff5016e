/*
 * Runs the source configuration against the server that StandInServerRule starts for the class.
 * The first test loads the Arabic source's remote config and checks the accept-language, user
 * agent and chapter name map that AppHelper keeps in static fields. The second lists the Polish
 * source's titles and checks that the first Catalogue title is among them. Each test picks its
 * source by writing MANGA-SOURCE into the RootInfo preferences and reloading AppHelper before any
 * network call.
 */
package man.appworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.core.MangaArabSource;
import app.core.MangaPolishSource;
import man.appworld.module.MangaInfo;
import standin.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void loadsTheSourcesRemoteConfigAndNameMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "AR").commit();
        AppHelper.getInstance().reloadPreferences(activity);

        // The assertions read static fields that this call sets, so they hold only after it has
        // returned.
        AppHelper.getInstance().loadMangaSourceData();
        assertEquals("ar,en;q=0.8", AppHelper.ACCEPT_ALL);
        assertEquals("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36",
                AppHelper.getUserAgentFor(MangaArabSource.hostUrl));
        // The map's entry for a title is a three-string array, checked here as a whole.
        assertArrayEquals(new String[]{"Old Harbor", "Quiet Harbor", "/quiet-harbor/"}, AppHelper.chapterNameMap.get("Old Harbor"));
    }

    @Test
    public void listsThePolishTitlesWithTheDefaultListUrlsBeforeAnyConfigIsApplied() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "PL").commit();
        AppHelper.getInstance().reloadPreferences(activity);
        // mangaList is static, so it is cleared before the listing and again in the finally block,
        // to keep these titles out of other tests.
        AppHelper.mangaList.clear();
        // The original array is kept so the finally block can restore the static field even when
        // the assertion fails.
        String[] listUrls = MangaPolishSource.listUrls;
        // only the MangaDex list: the stand-in serves no other host of the defaults
        MangaPolishSource.listUrls = new String[]{listUrls[0]};
        try {
            List<MangaInfo> list = MangaPolishSource.getInstance().getMangaList();
            String title = Catalogue.load().manga.get(0).title;
            assertTrue(list.stream().anyMatch(m -> m.name.equals(title)));
        } finally {
            MangaPolishSource.listUrls = listUrls;
            AppHelper.mangaList.clear();
        }
    }
}
