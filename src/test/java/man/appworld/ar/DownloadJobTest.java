package man.appworld.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import app.core.MangaJsonStore;
import app.core.PrefsHelper;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.AddDownload;
import man.appworld.ar.activity.Detail;
import man.appworld.ar.activity.FragmentNavDrawer;
import man.appworld.ar.activity.Main;
import man.appworld.module.MangaInfo;

/**
 * Checks downloads for the Arabic source end to end against StandInServer. Chapters ticked in
 * AddDownload are handed back to Detail and fetched into the manga's folder under the storage
 * root. The manga is then listed at 100% in Main's download section, and edit mode removes it
 * together with its files. Two more tests fill the DOWNLOAD preference with names whose folder
 * forms keep no letters or climb with ../. They remove one entry with the row's delete button and
 * the other through edit mode, and check that pages in other folders, inside or beside storage,
 * survive.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void chaptersPickedAreSavedIntoStorageListedWithProgressAndDeletedAgain() {
        Detail detail = DetailJobTest.openDetail("Sky Blade", 3);
        detail.findViewById(R.id.btnDownload).performClick();
        // Detail starts AddDownload for a result. The recorded intent is used both to build
        // AddDownload and to deliver its result back to Detail.
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        AddDownload add = Robolectric.buildActivity(AddDownload.class, request.intent).setup().get();
        // Every chapter starts ticked; the oldest is unticked.
        RecyclerView chapters = add.findViewById(R.id.lstChapters);
        ArabicApp.row(chapters, R.id.txtChapterName, "1 - The Island Below").findViewById(R.id.cbxChapter).performClick();
        MenuBuilder menu = new MenuBuilder(add);
        add.onCreateOptionsMenu(menu);
        add.onOptionsItemSelected(menu.findItem(R.id.action_download));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The result is not returned automatically here, so the result intent AddDownload set is
        // passed to Detail by hand, and Detail then starts the download.
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());

        // isDownloading is saved with the manga, so reloading it from the store is how the test
        // sees the job end.
        ArabicApp.waitUntil("the download", () -> !MangaJsonStore.loadManga("Sky Blade").isDownloading);
        MangaInfo manga = MangaJsonStore.loadManga("Sky Blade");
        // Chapters run newest first: chapters 3 and 2 have status 2, and the unticked chapter 1
        // stays at 0.
        assertEquals(2, manga.chapterList.get(0).downloadStatus);
        assertEquals(2, manga.chapterList.get(1).downloadStatus);
        assertEquals(0, manga.chapterList.get(2).downloadStatus);
        File folder = new File(AppHelper.storageRootPath, "SkyBlade");
        // Chapter 3 has two pages, chapter 2 three.
        assertEquals(5, FileUtils.listFiles(folder, null, true).size());

        // The Download section lists it, finished.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Three steps down the drawer reach the download section.
        for (int i = 0; i < 3; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        ArabicApp.waitUntil("the list", () -> main.findViewById(R.id.listview_manga) != null);
        RecyclerView list = main.findViewById(R.id.listview_manga);
        // A singleton list means exactly one visible progress text, so a second row or a partial
        // percentage keeps the wait going.
        ArabicApp.waitUntil("the progress", () -> ArabicApp.texts(list, R.id.txtPercent).equals(Collections.singletonList("100%")));
        assertEquals(Collections.singletonList("Sky Blade"), ArabicApp.texts(list, R.id.txtManga));

        // Edit, tick it, remove: the files go.
        MenuBuilder mainMenu = new MenuBuilder(main);
        main.onCreateOptionsMenu(mainMenu);
        // Menu items are sent through onMenuItemSelected with the options-panel feature. In edit
        // mode, a tap on a row ticks that row for removal.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mainMenu.findItem(R.id.action_edit));
        ArabicApp.row(list, R.id.txtManga, "Sky Blade").findViewById(R.id.contentLayout).performClick();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mainMenu.findItem(R.id.action_remove));
        ArabicApp.waitUntil("the removal", () -> ArabicApp.texts(list, R.id.txtManga).isEmpty());
        assertTrue(AppHelper.getInstance().getPrefs(main).getStringList("DOWNLOAD").isEmpty());
        assertEquals(0, FileUtils.listFiles(folder, null, true).size());
        assertFalse(MangaJsonStore.loadManga("Sky Blade").chapterList.get(0).downloadStatus > 0);
    }

    @Test
    public void removingMangaWithArabicOnlyNamesKeepsTheOtherDownloads() throws Exception {
        ArabicApp.start();
        // Their folder names keep none of their letters.
        String swiped = "\u0633\u064a\u0641 \u0627\u0644\u0633\u0645\u0627\u0621", removed = "\u0628\u062d\u0631";
        for (String name : new String[]{swiped, removed}) {
            MangaInfo manga = new MangaInfo();
            manga.name = name;
            // A MangaInfo holding only a name is enough for the download section to list it from
            // DOWNLOAD.
            MangaJsonStore.saveManga(manga);
        }
        PrefsHelper prefs = AppHelper.getInstance().getPrefs(RuntimeEnvironment.getApplication());
        prefs.putStringList("DOWNLOAD", Arrays.asList(swiped, removed));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // This page belongs to another manga inside the storage root, and both removals must leave
        // it in place.
        File other = new File(AppHelper.storageRootPath, "SkyBlade/3/1.png");
        FileUtils.writeStringToFile(other, "page", "UTF-8");

        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        for (int i = 0; i < 3; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        // main.findViewById is read again on each round, because the section's list appears only
        // after the drawer commit, and texts() returns an empty list until then.
        ArabicApp.waitUntil("the list", () -> ArabicApp.texts(main.findViewById(R.id.listview_manga), R.id.txtManga).contains(removed));
        RecyclerView list = main.findViewById(R.id.listview_manga);
        // The row's swipe delete, then edit and remove.
        ArabicApp.row(list, R.id.txtManga, swiped).findViewById(R.id.btnDelFEPS).performClick();
        ArabicApp.waitUntil("the delete", () -> !prefs.getStringList("DOWNLOAD").contains(swiped));
        assertTrue(other.exists());
        MenuBuilder mainMenu = new MenuBuilder(main);
        main.onCreateOptionsMenu(mainMenu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mainMenu.findItem(R.id.action_edit));
        ArabicApp.row(list, R.id.txtManga, removed).findViewById(R.id.contentLayout).performClick();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mainMenu.findItem(R.id.action_remove));
        ArabicApp.waitUntil("the removal", () -> ArabicApp.texts(list, R.id.txtManga).isEmpty());
        assertTrue(other.exists());
    }

    @Test
    public void removingMangaWithParentFolderNamesKeepsTheFoldersOutsideStorage() throws Exception {
        ArabicApp.start();
        // Their folder names climb out of the storage folder.
        String swiped = "../Sky Blade", removed = "../Red Lantern";
        for (String name : new String[]{swiped, removed}) {
            MangaInfo manga = new MangaInfo();
            manga.name = name;
            MangaJsonStore.saveManga(manga);
        }
        PrefsHelper prefs = AppHelper.getInstance().getPrefs(RuntimeEnvironment.getApplication());
        prefs.putStringList("DOWNLOAD", Arrays.asList(swiped, removed));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The pages sit in the storage root's parent, under the space-free forms of the two names,
        // where such folders would land.
        File[] outside = {new File(new File(AppHelper.storageRootPath).getParentFile(), "SkyBlade/3/1.png"), new File(new File(AppHelper.storageRootPath).getParentFile(), "RedLantern/1/1.png")};
        for (File file : outside) FileUtils.writeStringToFile(file, "page", "UTF-8");
        // Other downloads are in storage already.
        assertTrue(new File(AppHelper.storageRootPath).mkdirs());

        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        for (int i = 0; i < 3; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        ArabicApp.waitUntil("the list", () -> ArabicApp.texts(main.findViewById(R.id.listview_manga), R.id.txtManga).contains(removed));
        RecyclerView list = main.findViewById(R.id.listview_manga);
        // The row's swipe delete, then edit and remove.
        ArabicApp.row(list, R.id.txtManga, swiped).findViewById(R.id.btnDelFEPS).performClick();
        ArabicApp.waitUntil("the delete", () -> !prefs.getStringList("DOWNLOAD").contains(swiped));
        assertTrue(outside[0].exists());
        MenuBuilder mainMenu = new MenuBuilder(main);
        main.onCreateOptionsMenu(mainMenu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mainMenu.findItem(R.id.action_edit));
        ArabicApp.row(list, R.id.txtManga, removed).findViewById(R.id.contentLayout).performClick();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mainMenu.findItem(R.id.action_remove));
        ArabicApp.waitUntil("the removal", () -> ArabicApp.texts(list, R.id.txtManga).isEmpty());
        // Each outside page is checked after its own removal: the first after the single delete,
        // the second after the edit-mode removal.
        assertTrue(outside[1].exists());
    }
}
