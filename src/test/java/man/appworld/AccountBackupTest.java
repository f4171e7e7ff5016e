/*
 * Checks that account data written through the PrefsHelper and MangaJsonStore can be backed up
 * under a source name and account, then loaded and merged back after local preferences are
 * cleared. The source preference is set to "AR" and preferences are reloaded before any helper is
 * read.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.core.MangaJsonStore;
import app.core.PrefsHelper;
import man.appworld.module.MangaInfo;

@RunWith(RobolectricTestRunner.class)
public class AccountBackupTest {
    /**
     * A class rule is applied once around the whole class, which is why the field is static. The
     * Settled rule is an instance rule and wraps each test.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void backsUpAccountDataToTheServerAndRestoresIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the value is stored before the reload on the next
        // line.
        activity.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "AR").commit();
        // The PrefsHelper is fetched only after this reload, so it reflects the "AR" source.
        AppHelper.getInstance().reloadPreferences(activity);
        PrefsHelper prefs = AppHelper.getInstance().getPrefsHelper();
        List<String> favorites = Arrays.asList("Sky Blade", "Quiet Harbor", "Iron Garden");
        prefs.putStringList("FAVORITES", favorites);
        MangaInfo manga = new MangaInfo();
        manga.name = "Sky Blade";
        manga.link = "https://manga.ae/sky-blade/";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = "1";
        chapter.isRead = true;
        // One image is added so that the empty list checked at the end shows pages were dropped
        // from the backup, not that there were none.
        chapter.imageList.add(new MangaInfo.ImageInfo());
        manga.chapterList.add(chapter);
        MangaJsonStore.saveManga(manga);

        // A true return and a non-empty sync date together show the backup went through and
        // recorded when.
        assertTrue(AppHelper.backupAccountData("MangaArab", "reader@example.com"));
        assertFalse(AppHelper.getInstance().getSyncDate(activity).isEmpty());

        // On a fresh install nothing is stored, so the server's copy is the newer one.
        prefs.clear();
        // The loaded map is keyed by preference names; the manga record sits under "MANGA-" plus
        // its name as a JSON string.
        HashMap<String, ?> data = AppHelper.loadAccountData("MangaArab", "reader@example.com");
        // With preferences cleared, the merge must yield the original three names in the same
        // order, since list equality is order-sensitive.
        AppHelper.getInstance().mergeStringList(data, "FAVORITES");
        assertEquals(favorites, prefs.getStringList("FAVORITES"));
        MangaInfo restored = MangaJsonStore.parseManga((String) data.get("MANGA-Sky Blade"));
        assertEquals("https://manga.ae/sky-blade/", restored.link);
        assertTrue(restored.chapterList.get(0).isRead);
        // Page lists are left out of the backup.
        assertTrue(restored.chapterList.get(0).imageList.isEmpty());
    }
}
