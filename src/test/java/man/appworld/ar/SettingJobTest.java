package man.appworld.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.PrefsHelper;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.Screens;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.FragmentNavDrawer;
import man.appworld.ar.activity.Main;
import man.appworld.module.MangaInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    private static Main main;

    private static Main openSettings() {
        Main activity = Robolectric.buildActivity(Main.class).setup().get();
        FragmentNavDrawer drawer = (FragmentNavDrawer) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        for (int i = 0; i < 5; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        ArabicApp.waitUntil("the settings", () -> activity.findViewById(R.id.list_slider_menu2) != null
                && ArabicApp.texts(activity.findViewById(R.id.list_slider_menu2), R.id.itemTitle).contains("Remove ads"));
        return activity;
    }

    private static View row(String title) {
        return ArabicApp.row(main.findViewById(R.id.list_slider_menu2), R.id.itemTitle, title);
    }

    @Test
    public void eachSettingChangesWhatTheScreensReadAndTheAccountIsBackedUpAndRestored() {
        Context context = ArabicApp.start();
        AppHelper helper = AppHelper.getInstance();
        // Signed in earlier (the sign-in stand-in cannot sign in here).
        context.getSharedPreferences("MangaArabInfo", 0).edit().putString("Email", "arabic.reader@example.com").commit();
        PrefsHelper prefs = helper.getPrefs(context);
        prefs.putStringList("FAVORITES", Collections.singletonList("Sky Blade"));
        // Page lists are kept for downloaded manga only; a sync drops the others'.
        prefs.putStringList("DOWNLOAD", Collections.singletonList("Sky Blade"));
        MangaInfo read = new MangaInfo();
        read.name = "Quiet Harbor";
        read.chapterList.add(new MangaInfo.ChapterInfo());
        read.chapterList.get(0).imageList.add(new MangaInfo.ImageInfo());
        MangaJsonStore.saveManga(read);
        main = openSettings();

        // A tap on a switch row flips its switch and the setting the screens read.
        String[] switches = {"Show adult content", "New chapter notifications", "Zoom pages", "Show page numbers", "Delete chapters after reading"};
        BooleanSupplier[] reads = {() -> helper.isAdultContentEnabled(main), () -> helper.isNotificationEnabled(main),
                () -> helper.isZoomControlsEnabled(main), () -> helper.isPageNumberEnabled(main), () -> helper.isAutoDelete(main)};
        for (int i = 0; i < switches.length; i++) {
            boolean before = reads[i].getAsBoolean();
            row(switches[i]).performClick();
            assertEquals(switches[i], !before, reads[i].getAsBoolean());
            assertEquals(switches[i], !before, ((SwitchButton) row(switches[i]).findViewById(R.id.switchButton)).isChecked());
        }
        // The notification row schedules the update job, or cancels it.
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        for (int i = 0; i < 2; i++) {
            row("New chapter notifications").performClick();
            if (helper.isNotificationEnabled(main)) assertNotNull(scheduler.getPendingJob(0));
            else assertNull(scheduler.getPendingJob(0));
        }
        // Page numbers are off and zoom on: the list recycling the page-number row's holder for the
        // zoom row leaves page numbers off.
        Screens.recycle(main.findViewById(R.id.list_slider_menu2), 9, 8);
        assertFalse(helper.isPageNumberEnabled(main));

        // Orientation: landscape, applied to the screen at once.
        ((RadioGroup) row("Screen orientation").findViewById(R.id.segment_gravity)).check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, helper.getScreenOrientation(main));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());

        // Start screen: Favorites, which the next start opens.
        // (The choice as the spinner reports it; Robolectric's own setSelection hands it no view.)
        Spinner spinner = row("Start screen").findViewById(R.id.spinner);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), 1, 1);
        assertEquals(1, helper.getDefaultScreen(main));
        Main next = Robolectric.buildActivity(Main.class).setup().get();
        next.onCreateOptionsMenu(new MenuBuilder(next));
        assertEquals("Favorites", next.getSupportActionBar().getTitle().toString());

        // Remove ads asks billing, which answers unpaid: the row keeps its price.
        String price = ((TextView) row("Remove ads").findViewById(R.id.itemValue)).getText().toString();
        row("Remove ads").performClick();
        ArabicApp.waitUntil("billing", () -> true);
        assertFalse(AdManager.adsRemoved);
        assertEquals(price, ((TextView) row("Remove ads").findViewById(R.id.itemValue)).getText().toString());

        // Sync: the favorites go to the account backup; on a fresh install a sync brings them back.
        main.findViewById(R.id.btnSync).performClick();
        ArabicApp.waitUntil("the backup", () -> !helper.getSyncDate(main).isEmpty());
        assertTrue(MangaJsonStore.loadManga("Quiet Harbor").chapterList.get(0).imageList.isEmpty());
        prefs.clear();
        main = openSettings();
        main.findViewById(R.id.btnSync).performClick();
        ArabicApp.waitUntil("the restore", () -> prefs.getStringList("FAVORITES").equals(Collections.singletonList("Sky Blade")));

        // Theme: a new one restarts Main in it, back on the settings.
        Spinner theme = row("Theme").findViewById(R.id.spinner);
        theme.getOnItemSelectedListener().onItemSelected(theme, theme.getSelectedView(), 2, 2);
        assertEquals(2, helper.getThemeIndex(main));
        assertTrue(main.isFinishing());
        Main restarted = Screens.next(main, Main.class);
        restarted.onCreateOptionsMenu(new MenuBuilder(restarted));
        assertEquals("Settings", restarted.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aDividerRowRecycledFromTheChangeSourceRowDoesNotAskToChangeTheSource() {
        ArabicApp.start();
        main = openSettings();
        RecyclerView list = main.findViewById(R.id.list_slider_menu2);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Row 1 changes the source; row 2, the divider under it, does nothing.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(1));
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 2);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        holder.itemView.performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
