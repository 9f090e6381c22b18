package com.pelvono.wivi;

import android.os.Environment;

import java.io.File;

/**
 * Removes old MIC audio files and databases.
 */
public class ExternalStorageCleaner implements Runnable {

    @Override
    public void run() {

        final File externalStorage = Environment.getExternalStorageDirectory();

        // Clear out old MIC audio recordings and databases.
        final File audioRecordings = new File(externalStorage, "neoVI MIC Recordings");
        if (audioRecordings.exists()) {
            WiViUtils.deleteRecursive(audioRecordings.getPath());
        }

        // Only the top level of external storage is scanned. listFiles returns null when the
        // directory cannot be read.
        final File[] dbFiles = externalStorage.listFiles(new DbFileFilter());
        if (dbFiles != null) {
            for (final File db : dbFiles) {
                // A failed delete is ignored.
                db.delete();
            }
        }
    }


}
