/*
 * Saves a manga record through MangaJsonStore, loads it back by name, then hands
 * AppHelper.mergeMangaInfo a freshly built record with the same name and checks how the two
 * combine. The calls must run in order: preferences are reloaded first, and the save comes before
 * both the load and the merge, because the merge takes its reading state and missing fields from
 * the stored record.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.MangaJsonStore;
import man.appworld.module.MangaInfo;

@RunWith(RobolectricTestRunner.class)
public class MangaStoreTest {
    /**
     * Sets only name and link, so the read flag and download status keep ChapterInfo's defaults
     * and the scraped chapters carry no reading state of their own.
     */
    private static MangaInfo.ChapterInfo chapter(String name, String link) {
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.name = name;
        chapter.link = link;
        return chapter;
    }

    @Test
    public void savesLoadsAndMergesMangaRecords() {
        // Loads AppHelper's preferences from the Robolectric application before any store call in
        // this test.
        AppHelper.getInstance().reloadPreferences(RuntimeEnvironment.getApplication());
        MangaInfo stored = new MangaInfo();
        stored.name = "Blue Harbor";
        stored.desc = "A port town.";
        stored.isFavorites = true;
        MangaInfo.ChapterInfo read = chapter("Chapter 1", "https://old.example/1");
        read.isRead = true;
        // The download status 2 has to come through the merge unchanged, as checked on the merged
        // chapter below.
        read.downloadStatus = 2;
        stored.chapterList.add(read);
        MangaJsonStore.saveManga(stored);

        MangaInfo loaded = MangaJsonStore.loadManga("Blue Harbor");
        assertEquals("A port town.", loaded.desc);
        assertTrue(loaded.chapterList.get(0).isRead);

        // A fresh scrape keeps its new chapters and links, and takes the reading state and the
        // fields it lacks from the stored record.
        MangaInfo scraped = new MangaInfo();
        scraped.name = "Blue Harbor";
        scraped.chapterList.add(chapter("Chapter 2", "https://new.example/2"));
        // Chapter 1 is second here but first in the stored list, so the merge must match chapters
        // by name, not position; index 1 of the result shows the stored read flag and status with
        // the new link.
        scraped.chapterList.add(chapter("Chapter 1", "https://new.example/1"));
        MangaInfo merged = AppHelper.getInstance().mergeMangaInfo(scraped);
        assertEquals("A port town.", merged.desc);
        assertTrue(merged.isFavorites);
        // Both scraped chapters stay, in scraped order; the stored Chapter 1 is not added a second
        // time.
        assertEquals(2, merged.chapterList.size());
        assertTrue(merged.chapterList.get(1).isRead);
        assertEquals(2, merged.chapterList.get(1).downloadStatus);
        assertEquals("https://new.example/1", merged.chapterList.get(1).link);
    }
}
