/*
 * Resolves the application's folders and database file under external storage. Every path starts
 * at getDatabaseFolder, which creates that folder as it resolves it.
 */
package com.dalsato.dbcontoller;

import android.os.Environment;

import com.dalsato.services.FleetBioForHYFService;

import java.io.File;

/*
 * The application's files under external storage
 */
public class DbFileManager {

    public static File getDatabaseFolder() {
        // mkdirs runs on every call. Its result is ignored, so a folder that cannot be created is
        // still returned.
        File folder = new File(Environment.getExternalStorageDirectory(), FleetBioForHYFService.APPLICATION_DATABASE_FOLDER);
        folder.mkdirs();
        return folder;
    }

    public static File getFingerTemplateFolder() {
        return new File(getDatabaseFolder(), FleetBioForHYFService.FINGERS_FOLDER);
    }

    public static File getFingerTemplateFolder(int matchingType) {
        // Only 1 selects the ANSI folder; any other value falls back to the default finger folder.
        if (matchingType == 1) { // Cross match
            return new File(getDatabaseFolder(), FleetBioForHYFService.FINGERS_ANSI_FOLDER);
        }
        return getFingerTemplateFolder();
    }

    /**
     * Fixed file name inside the database folder, shared by the service and the tests.
     */
    public static File dyanamicDbfile() {
        return new File(getDatabaseFolder(), "CredenceFleet.db");
    }
}
