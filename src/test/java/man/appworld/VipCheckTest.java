package man.appworld;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.AdManager;

/**
 * Checks VIP detection for the Arabic source. An account missing from StandInServer's VIP list
 * leaves ads on and the callback uncalled. Once the server's copy lists the account as
 * "MangaArab/<email>", the same call removes ads, stores the removeads preference and runs the
 * callback.
 */
@RunWith(RobolectricTestRunner.class)
public class VipCheckTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void aKnownVipAccountRemovesAdsAndAnUnknownOneDoesNot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "AR").commit();
        AppHelper.getInstance().reloadPreferences(activity);
        // The ad flag is static and shared across tests, so it is cleared both before the checks
        // and at the end.
        AdManager.adsRemoved = false;

        AtomicBoolean called = new AtomicBoolean();
        // The server's VIP list is empty until the test's own call adds the account.
        AppHelper.getInstance().checkVipStatusAsync("vip@example.com", () -> called.set(true));
        // A negative answer has no callback to wait for. Instead the loop waits up to 100 rounds
        // of 50 ms until the executors read idle twice, 100 ms apart, which means the request has
        // finished.
        for (int i = 0; i < 100 && !(StandInServerRule.Settled.idle() && executorsIdleAfterPause()); i++) {
            Thread.sleep(50);
        }
        assertFalse(called.get());
        assertFalse(AdManager.adsRemoved);

        StandInServerRule.addVip("MangaArab/vip@example.com");
        CountDownLatch vip = new CountDownLatch(1);
        AppHelper.getInstance().checkVipStatusAsync("vip@example.com", vip::countDown);
        assertTrue(vip.await(10, TimeUnit.SECONDS));
        assertTrue(AdManager.adsRemoved);
        assertTrue(AppHelper.getInstance().getPrefsHelper().getBoolean("removeads"));
        AdManager.adsRemoved = false;
    }

    private static boolean executorsIdleAfterPause() throws InterruptedException {
        Thread.sleep(100);
        return StandInServerRule.Settled.idle();
    }
}
