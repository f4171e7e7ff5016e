package man.appworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.MangaArabSource;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    @Test
    public void loadsTheSourcesRemoteConfigAndNameMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "AR").commit();
        AppHelper.getInstance().reloadPreferences(activity);

        AppHelper.getInstance().loadMangaSourceData();
        assertEquals("ar,en;q=0.8", AppHelper.ACCEPT_ALL);
        assertEquals("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36",
                AppHelper.getUserAgentFor(MangaArabSource.hostUrl));
        assertArrayEquals(new String[]{"Old Harbor", "Quiet Harbor", "/quiet-harbor/"}, AppHelper.chapterNameMap.get("Old Harbor"));
    }
}
