package app.core;

import com.google.api.services.drive.Drive;

/**
 * Holds the signed-in account's Drive service.
 */
public class DriveHelper {
    private final Drive driveService;

    public DriveHelper(Drive driveService) {
        this.driveService = driveService;
    }
}
