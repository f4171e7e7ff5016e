/*
 * Covers both ways HtmlSource gets a page: getDocumentFromFetch, checking the user agent and
 * cookies it sends and the cookie it keeps from the reply, and getDocumentFromLoad, checking that
 * no thread named "HtmlSource" outlives three loads.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.jsoup.nodes.Document;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HtmlSourceFetchTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void fetchesAPageWithCookiesAndUserAgent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.getInstance().reloadPreferences(activity);
        AppHelper.putUserAgent("https://manga.ae/manga/", "MangaWorldTest/1.0");
        // The cookie is keyed by scheme and host with no trailing slash; the lookup below uses the
        // same key.
        AppHelper.cookieStore.put("https://manga.ae", "cf_clearance=abc");

        Document listing = new HtmlSource("https://manga.ae/manga/page:1").getDocumentFromFetch();
        assertEquals(4, listing.getElementsByClass("mangacontainer").size());
        // Header names in this map are lower case, as the "user-agent" and "cookie" lookups show.
        Map<String, String> sent = StandInServerRule.lastHeaders("manga.ae");
        assertEquals("MangaWorldTest/1.0", sent.get("user-agent"));
        assertTrue(sent.get("cookie").contains("cf_clearance=abc"));
        // The cookie the site set is kept for the host and sent with the next page.
        assertTrue(AppHelper.cookieStore.get("https://manga.ae").contains("visitor="));

        // Following a link from the first page makes a second request, which must carry the
        // visitor cookie set by the first reply.
        String link = listing.getElementsByClass("manga").first().attr("href");
        Document detail = new HtmlSource(link).getDocumentFromFetch();
        assertEquals(1, detail.getElementsByClass("manga-details").size());
        assertTrue(StandInServerRule.lastHeaders("manga.ae").get("cookie").contains("visitor="));
    }

    /**
     * This test runs with the PageLoadingWebView shadow for WebView.
     */
    @Test
    @Config(shadows = PageLoadingWebView.class)
    public void pagesReadThroughTheWebViewLeaveNoLoaderThreadBehind() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.getInstance().reloadPreferences(activity);
        // Three loads in a row, so a loader thread left behind by each call would show up in the
        // count.
        for (int i = 0; i < 3; i++) {
            Document listing = new HtmlSource("https://manga.ae/manga/page:1").getDocumentFromLoad();
            assertEquals(4, listing.getElementsByClass("mangacontainer").size());
        }
        long loaders = 0;
        // Polls up to 100 times with 20 ms sleeps, about two seconds, because loader threads may
        // still be ending after the document returns; it stops as soon as none remain.
        for (int i = 0; i < 100; i++) {
            loaders = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("HtmlSource")).count();
            if (loaders == 0) break;
            Thread.sleep(20);
        }
        assertEquals(0, loaders);
    }
}
