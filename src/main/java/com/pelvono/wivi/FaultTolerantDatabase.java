/*
 * Wraps SQLiteOpenHelper so that a failure while opening the database triggers one recovery
 * attempt. The database file and its rollback journal are copied into a CorruptDatabases folder
 * under the external files directory, with a timestamp prefix, and the originals are deleted. The
 * open is then retried, letting the helper build a fresh database. The retry is not guarded, so a
 * second failure reaches the caller.
 */
package com.pelvono.wivi;

import common.util.text.log.LogText;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;

/**
 * Database that attempts to recover when it becomes corrupted.
 * <p>
 * The original database is archived and removed, and replaced with a new database.
 */
public abstract class FaultTolerantDatabase extends SQLiteOpenHelper {

    /**
     * Kept so resetCorruptDatabase can locate the database file and its journal by name.
     */
    private final String databaseName;

    public FaultTolerantDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.databaseName = name;
    }

    private final void resetCorruptDatabase() {

        final String TAG = "FaultTolerantSQLite";

        final long timestamp = System.currentTimeMillis();

        final File db = App.getContext().getDatabasePath(databaseName);
        final File journalFile = new File(db.getPath() + "-journal");

        final File corruptDbDir = new File(App.getContext().getExternalFilesDir(null), "CorruptDatabases");
        // A timestamp of 12345 and a database named Log.db give 12345.Log.db, so archives from
        // resets at different milliseconds do not overwrite each other.
        final File archivedDb = new File(corruptDbDir, timestamp + "." + db.getName());
        final File archivedJournalFile = new File(archivedDb.getPath() + "-journal");

        corruptDbDir.mkdirs();
        try {
            if (db.exists()) {
                WiViUtils.copyFile(db, archivedDb);
            }

            if (journalFile.exists()) {
                WiViUtils.copyFile(journalFile, archivedJournalFile);
            }

        } catch (IOException e) {
            // A failed archive is only logged; the deletes below still run so the app can keep
            // working.
            LogText.logError(e, LogText.newBuilder("Failed to archive corrupted database: "), "FaultTolerantSQLite");
        }

        // Removing both the file and its journal makes the retried open start from an empty
        // database, which runs onCreate to rebuild the schema.
        db.delete();
        journalFile.delete();

        LogDatabase.error(TAG, "Database \"" + databaseName + "\" was corrupted.  Database was archived as "
                + archivedDb.getName() + " and reset to allow device to continue to function");

    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase();
        } catch (Throwable t) {
            resetCorruptDatabase();
            return super.getReadableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (Throwable t) {
            resetCorruptDatabase();
            return super.getWritableDatabase();
        }
    }

}
