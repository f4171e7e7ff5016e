package man.appworld;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveImageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesAnImageIntoStorageAndRefusesOtherFiles() throws Exception {
        File picture = folder.newFile("page.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File text = folder.newFile("page.html");
        Files.write(text.toPath(), "<html>not found</html>".getBytes());
        String storage = folder.newFolder("storage").getAbsolutePath();

        assertTrue(AppHelper.getInstance().saveImage(picture.toURI().toURL(), null, "Blue Harbor/Chapter 1/1.jpg", storage, null));
        assertTrue(new File(storage, "BlueHarbor/Chapter1/1.jpg").exists());
        assertTrue(AppHelper.fileExistsInStorage("Blue Harbor/Chapter 1/1.jpg", storage));
        assertNotNull(AppHelper.getInstance().loadBitmap("Blue Harbor/Chapter 1/1.jpg", storage));

        assertFalse(AppHelper.getInstance().saveImage(text.toURI().toURL(), null, "Blue Harbor/Chapter 1/2.jpg", storage, null));
        assertFalse(new File(storage, "BlueHarbor/Chapter1/2.jpg").exists());
    }
}
