/*
 * Checks AppHelper.saveImage, fileExistsInStorage and loadBitmap on files written into a JUnit
 * temporary folder, then BrasilCoverLoader's fallbacks when a cover link is blank. Native graphics
 * mode makes Bitmap write and decode real PNG data. StandInServerRule runs a server for the whole
 * class.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.core.BrasilCoverLoader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveImageTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesAnImageIntoStorageAndRefusesOtherFiles() throws Exception {
        File picture = folder.newFile("page.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8x12 ARGB bitmap compressed to PNG gives a real image that saveImage should
            // accept.
            Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File text = folder.newFile("page.html");
        // HTML bytes give a response that is not an image; saveImage must return false and write
        // no file.
        Files.write(text.toPath(), "<html>not found</html>".getBytes());
        String storage = folder.newFolder("storage").getAbsolutePath();

        // The target path has spaces, and the stored file drops them: "Blue Harbor/Chapter
        // 1/1.jpg" becomes BlueHarbor/Chapter1/1.jpg. fileExistsInStorage and loadBitmap still
        // take the spaced path.
        assertTrue(AppHelper.getInstance().saveImage(picture.toURI().toURL(), null, "Blue Harbor/Chapter 1/1.jpg", storage, null));
        assertTrue(new File(storage, "BlueHarbor/Chapter1/1.jpg").exists());
        assertTrue(AppHelper.fileExistsInStorage("Blue Harbor/Chapter 1/1.jpg", storage));
        assertNotNull(AppHelper.getInstance().loadBitmap("Blue Harbor/Chapter 1/1.jpg", storage));

        // The refused download must leave nothing behind, checked on the space-stripped path.
        assertFalse(AppHelper.getInstance().saveImage(text.toURI().toURL(), null, "Blue Harbor/Chapter 1/2.jpg", storage, null));
        assertFalse(new File(storage, "BlueHarbor/Chapter1/2.jpg").exists());
    }

    @Test
    public void coverWithBlankLinkFallsBackToTheThumbnailElseTheErrorImage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView known = new ImageView(activity);
        ImageView unknown = new ImageView(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(known);
        layout.addView(unknown);
        activity.setContentView(layout);
        String covers = folder.newFolder("covers").getAbsolutePath();

        // run() is called directly on the test thread with an empty link. The two loaders differ
        // only in title: one gets a thumbnail and the other does not, as the assertions show.
        new BrasilCoverLoader(known, null, "", "Sky Blade.jpg", covers).run();
        new BrasilCoverLoader(unknown, null, "", "No Such Title.jpg", covers).run();
        // Idling the main looper lets the image updates posted by the loaders reach the views
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The cover name drops its space as well: "Sky Blade.jpg" is saved as SkyBlade.jpg.
        assertTrue(new File(covers, "SkyBlade.jpg").exists());
        assertTrue(known.getDrawable() instanceof BitmapDrawable);
        // The known view holds a decoded bitmap rather than the placeholder; the unknown view
        // falls back to ic_error_image.
        assertNotEquals(R.drawable.placeholder, shadowOf(known.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_error_image, shadowOf(unknown.getDrawable()).getCreatedFromResId());
    }
}
