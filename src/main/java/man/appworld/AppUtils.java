/*
 * getStorageVolumes walks the app-specific external files directory of each mounted volume. It
 * wraps each one in a StorageEntry that records its absolute path, whether the app can write to
 * it, and whether the volume is removable.
 */
package man.appworld;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the storage volumes the app can keep its downloads on (the app's external files folder
 * on each volume, first the internal one).
 */
public class AppUtils {
    /**
     * One storage choice; getLabel derives its display text from the removable flag alone.
     */
    public static class StorageEntry {
        public String path;
        public boolean readOnly;
        private final boolean removable;

        StorageEntry(String path, boolean readOnly, boolean removable) {
            this.path = path;
            this.readOnly = readOnly;
            this.removable = removable;
        }

        public String getPath() {
            return path;
        }

        public String getLabel() {
            return removable ? "SD card" : "Internal storage";
        }
    }

    public static List<StorageEntry> getStorageVolumes(Context context) {
        List<StorageEntry> entries = new ArrayList<>();
        // The array can hold null for a volume that is not available, so those slots are skipped.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            // readOnly is true when the directory is not writable by the app at the time of
            // listing.
            entries.add(new StorageEntry(dir.getAbsolutePath(), !dir.canWrite(), Environment.isExternalStorageRemovable(dir)));
        }
        return entries;
    }
}
