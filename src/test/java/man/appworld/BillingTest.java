/*
 * Checks that initializing and connecting billing, then running the main looper, leaves ads
 * enabled and the "removeads" preference false.
 */
package man.appworld;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.core.AdManager;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Test
    public void billingAnswersUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.getInstance().reloadPreferences(activity);
        AppHelper.getInstance().initBilling(activity);
        AppHelper.getInstance().connectBilling(activity);
        // Billing callbacks posted to the main looper run here, before the asserts read their
        // result.
        ShadowLooper.idleMainLooper();
        assertFalse(AdManager.adsRemoved);
        assertFalse(AppHelper.getInstance().getPrefsHelper().getBoolean("removeads"));
    }
}
