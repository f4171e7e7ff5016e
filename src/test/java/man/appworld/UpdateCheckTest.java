package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Checks the update path against StandInServer, which publishes version 4.14.2. An installed
 * version equal to it counts as up to date and marks the data valid in the RootInfo preferences. A
 * newer installed version does not count as up to date. An older one makes checkForUpdate show an
 * update dialog that names the published version.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void offersTheNewerVersionAndChecksValidity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is the shadow's mutable PackageInfo for the app itself, so setting versionName
        // below changes what the version checks read.
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());

        // The published version (4.14.2) is the installed one: valid.
        assertTrue(AppHelper.getInstance().isAppUpToDate(activity));
        assertTrue(activity.getSharedPreferences("RootInfo", 0).getBoolean("ValidData", false));
        installed.versionName = "4.15.0";
        assertFalse(AppHelper.getInstance().isAppUpToDate(activity));

        installed.versionName = "4.13.0";
        AppHelper.getInstance().checkForUpdate(activity);
        AlertDialog dialog = null;
        // The check runs off the main thread and posts the dialog back. The loop idles the main
        // looper for up to 200 rounds of 50 ms, about 10 s, before the assertion gives up.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("4.14.2"));
    }
}
