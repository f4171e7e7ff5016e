/*
 * Drives the two launchers, Root and RootTV, in Robolectric against the server that
 * StandInServerRule starts. The tests check the rows each launcher lists and that a tap stores the
 * source code and name in RootInfo and starts that source's Main. They also check that a fresh
 * start reopens a saved code and refuses an unknown one, and that nothing opens when the network
 * is off or the version check fails. setUp grants storage and clears currentSourceCode before each
 * test. The static helpers await, rows, tap and CODES are also used by RunApp.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Root and RootTV, the launchers: the list of the 14 sources, the tap that saves and opens one,
 * the start that reopens the saved one, and the validity check that the stand-in server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class RootJobsTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /**
     * CODES and NAMES are parallel and follow the launcher list's order: index 7 is PL with the
     * Polish name. The tap test relies on that order matching the rows.
     */
    static final String[] CODES = {"AR", "DE", "EN", "ES", "FR", "ID", "IT", "PL", "PT", "TH", "TR", "RU", "VI", "ZH"};
    static final String[] NAMES = {"عرب مانجا", "Manga auf Deutsch", "Manga Online", "Manga Español", "Manga Français",
            "Manga Indonesia", "Manga Italiano", "Mangi po Polsku", "Brasil Mangás", "มังงะออนไลน์", "Manga Türkçe",
            "Русская Манга", "Manga Việt", "漫画在线"};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The reader has allowed storage, so Root does not wait on the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Static, so it is reset here to keep one test's source from carrying into the next.
        AppHelper.currentSourceCode = null;
    }

    /**
     * Each round advances the main looper by 100 ms and then sleeps 20 ms of real time, so both
     * delayed posts and background threads move on. The condition is checked first, so a true one
     * returns at once. The assertion fails once i reaches 1200, that is after 120 s of looper
     * time.
     */
    static void await(String what, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue("timed out waiting for " + what, i < 1200);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Each row as the list's adapter shows it: title, flag, favourites count. */
    static List<String> rows(ListView list, int title, int flag, int count) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with a null convertView, so no recycled row state affects what is
            // read.
            android.view.View row = list.getAdapter().getView(i, null, list);
            // The flag is read as the resource id its drawable was created from, turned into its
            // entry name, so rows compare by drawable name rather than by pixels.
            int flagId = shadowOf(((ImageView) row.findViewById(flag)).getDrawable()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(title)).getText() + " " + list.getResources().getResourceEntryName(flagId)
                    + " " + ((TextView) row.findViewById(count)).getText());
        }
        return rows;
    }

    static List<String> expected(String flags, String counts) {
        List<String> rows = new ArrayList<>();
        // Both strings are split on single spaces for every row, so each needs exactly 14 words in
        // NAMES order, or the index runs out of range.
        for (int i = 0; i < NAMES.length; i++) rows.add(NAMES[i] + " " + flags.split(" ")[i] + " " + counts.split(" ")[i]);
        return rows;
    }

    /** The reader saves two favourites in the Spanish source (its preferences, as its screens write them). */
    void twoSpanishFavourites() {
        // The favourites are written while ES is the current source, so they count for ES. The
        // RootInfo clear afterwards leaves no saved source, so Root shows its list instead of
        // starting a Main.
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "ES").commit();
        AppHelper.getInstance().reloadPreferences(app);
        AppHelper.getInstance().getPrefs(app).putStringList("FAVORITES", Arrays.asList("Iron Garden", "Night School"));
        app.getSharedPreferences("RootInfo", 0).edit().clear().commit();
    }

    /** Taps the row and waits for the Main it starts (the start comes a second later). */
    static Intent tap(Activity root, ListView list, int position) {
        // The start comes later, so await polls peekNextStartedActivity. getNextStartedActivity
        // then consumes the intent, so a following tap in a loop sees only its own start.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        await("a started Main", () -> shadowOf(root).peekNextStartedActivity() != null);
        return shadowOf(root).getNextStartedActivity();
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty string when no dialog exists, so the await conditions can call startsWith
        // or equals without a null check.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void listsTheFourteenSourcesWithFlagAndFavouritesCount() {
        twoSpanishFavourites();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        // Only the ES row, index 3, shows 2: the two favourites saved by twoSpanishFavourites.
        assertEquals(expected("twemoji_eg twemoji_de twemoji_us twemoji_es twemoji_fr twemoji_id twemoji_it twemoji_pl"
                        + " twemoji_br twemoji_th twemoji_tr twemoji_ru twemoji_vn twemoji_cn", "0 0 0 2 0 0 0 0 0 0 0 0 0 0"),
                rows(root.findViewById(R.id.List_Root_Manga), R.id.txtTitle, R.id.txtIcon, R.id.txtCount));
    }

    @Test
    public void tapSavesTheSourceAndOpensItsMain() {
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView list = root.findViewById(R.id.List_Root_Manga);
        // All 14 rows are tapped in the same Root. The class name is built from the lowercased
        // code, so "ES" gives man.appworld.es.activity.Main, and both RootInfo entries must then
        // hold that row's code and name.
        for (int i = 0; i < CODES.length; i++) {
            Intent started = tap(root, list, i);
            assertEquals("man.appworld." + CODES[i].toLowerCase() + ".activity.Main", started.getComponent().getClassName());
            assertEquals(CODES[i], app.getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE", ""));
            assertEquals(NAMES[i], app.getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE-NAME", ""));
        }
        // The first tap ran the validity check, which the server's published version passed.
        assertTrue(app.getSharedPreferences("RootInfo", 0).getBoolean("ValidData", false));
    }

    @Test
    public void startAgainReopensTheSavedSourceAndRefusesAnUnknownOne() {
        // The name is given a wrong value, so the assertion below shows that Root rewrites it from
        // the code.
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "PL").putString("MANGA-SOURCE-NAME", "old").commit();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        await("the saved source's Main", () -> shadowOf(root).peekNextStartedActivity() != null);
        assertEquals("man.appworld.pl.activity.Main", shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Mangi po Polsku", app.getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE-NAME", ""));

        // Only the code changes; XX matches no entry of CODES.
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "XX").commit();
        Root again = Robolectric.buildActivity(Root.class).setup().get();
        await("the not-supported dialog", () -> dialogMessage().startsWith("The application does not support your language"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkOrValidDataTheTapAsksForTheInternet() {
        // Clearing the active network info makes the device look offline before Root is built.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView list = root.findViewById(R.id.List_Root_Manga);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await("the internet dialog", () -> dialogMessage().equals("Please connect to the internet and try again!"));
        // Two more seconds of looper time let any delayed start run, so the null check below also
        // covers a late start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(root).getNextStartedActivity());
        // The failed tap stored no source code.
        assertFalse(app.getSharedPreferences("RootInfo", 0).contains("MANGA-SOURCE"));
    }

    @Test
    public void aBuildTheCheckCallsOutdatedOpensNoSource() {
        // Installed newer than the published 4.14.2, so the check says the app is not up to date.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "4.15.0";
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView list = root.findViewById(R.id.List_Root_Manga);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Here Root finishes instead of showing a dialog, so the wait is on isFinishing.
        await("Root to finish", root::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(root).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("RootInfo", 0).contains("MANGA-SOURCE"));
    }

    @Test
    public void rootTVDoesTheSameOnATelevision() {
        // The leanback feature makes the package manager report a television for RootTV.
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        twoSpanishFavourites();
        RootTV root = Robolectric.buildActivity(RootTV.class).setup().get();
        ListView list = root.findViewById(R.id.listOfManga);
        assertEquals(expected("arab deutsch united_kingdom spain france indonesia italy poland brasil thai turkish russian viet"
                + " chinese", "0 0 0 2 0 0 0 0 0 0 0 0 0 0"), rows(list, R.id.textView, R.id.imageView, R.id.textViewTitleCount));
        // Rows are striped on a television.
        assertEquals(Color.parseColor("#CAE1FF"), ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());

        // Position 13 is ZH, the last entry of CODES.
        assertEquals("man.appworld.zh.activity.Main", tap(root, list, 13).getComponent().getClassName());
        assertEquals("ZH", app.getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE", ""));
        assertTrue(app.getSharedPreferences("RootInfo", 0).getBoolean("ValidData", false));

        // Started again, it reopens the saved source without a tap.
        RootTV again = Robolectric.buildActivity(RootTV.class).setup().get();
        // This start uses the ZH code saved by the tap above.
        await("the saved source's Main", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("man.appworld.zh.activity.Main", shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
