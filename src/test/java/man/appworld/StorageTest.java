/*
 * Checks, under Robolectric with external storage mounted, that AppHelper puts the download root
 * on the first external files volume and the current download path under the cache folder. It also
 * checks that AppHelper reports that volume as the storage info, and that it formats and judges
 * free space from the StatFs figures registered for the volume.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void setsUpStoragePathsAndReportsFreeSpace() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.getInstance().reloadPreferences(activity);
        String volume = activity.getExternalFilesDirs(null)[0].getAbsolutePath();

        AppHelper.setupStoragePaths(activity, "MangaTest_DL", "MangaTest_CV");
        assertTrue(AppHelper.storageRootPath.startsWith(volume + "/"));
        assertTrue(AppHelper.storageRootPath.endsWith("/MangaTest_DL"));
        assertTrue(AppHelper.currentDownloadPath.startsWith(activity.getCacheDir().getAbsolutePath()));
        assertTrue(AppHelper.currentDownloadPath.endsWith("/MangaTest_CV"));
        assertEquals(volume, AppHelper.getStorageInfoPart(activity, false));

        // registerStats takes the path, total, free and available block counts. The expected text
        // comes from the shadow's block size applied to the 150 available and 1000 total blocks.
        ShadowStatFs.registerStats(volume, 1000, 200, 150);
        assertEquals("600 KB / 3 MB", AppHelper.getInstance().getStorageSpaceText(volume));
        assertTrue(AppHelper.getInstance().hasEnoughSpace());
        // Registering the same path again replaces its figures, so this check sees zero available
        // blocks.
        ShadowStatFs.registerStats(volume, 1000, 0, 0);
        assertFalse(AppHelper.getInstance().hasEnoughSpace());
    }
}
