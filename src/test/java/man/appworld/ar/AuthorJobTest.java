package man.appworld.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import man.appworld.R;
import man.appworld.Screens;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.Detail;
import man.appworld.ar.activity.SearchByAuthor;

/**
 * Checks that the author button on a manga's Detail screen opens the author search titled with the
 * author's name. It then checks that the search lists that author's two manga from StandInServer,
 * in the order shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void searchByAuthorListsTheAuthorsManga() {
        Detail detail = DetailJobTest.openDetail("Sky Blade", 3);
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthor author = Screens.next(detail, SearchByAuthor.class);
        assertTrue(author.getSupportActionBar().getTitle().toString().endsWith(" Rin Aoki"));
        // The list fills after a background load, so the main looper runs until exactly two titles
        // show, and only then is their order compared.
        ArabicApp.waitUntil("the author's manga", () -> ArabicApp.texts(author.findViewById(R.id.lv), R.id.txtManga).size() == 2);
        assertEquals(Arrays.asList("Iron Garden", "Sky Blade"), ArabicApp.texts(author.findViewById(R.id.lv), R.id.txtManga));
    }
}
