package com.pelvono.wivi;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.protocol.client.Client;

import java.io.File;
import java.io.IOException;

public class LogDatabase extends FaultTolerantDatabase {

    /**
     * Created when the class loads. The constructor and logDir both use App.getContext(), so
     * App.onCreate must run before this class is first touched.
     */
    private static final LogDatabase instance = new LogDatabase();

    private static LogHandlerThread logThread;

    /**
     * Reused by every writeEntry call, so each call overwrites the previous entry's values.
     */
    private final ContentValues values = new ContentValues(4);
    private final Intent broadcastIntent = new Intent();

    private boolean disabled;
    /**
     * -1 means nothing has been written yet, which forces a trim on the first write.
     */
    private int entryCount = -1;
    private int maxEntries = 50000;

    private final File logDir = new File(App.getContext().getExternalFilesDir(null), "Logs");

    /**
     * When retainWhileAppClosed is true, the entry is written synchronously on the calling thread
     * instead of being queued, so it reaches the database before the process can exit.
     */
    public static void debug(String TAG, String message, boolean retainWhileAppClosed) {
        if (retainWhileAppClosed) {
            instance.writeEntry(LogLevel.DEBUG, TAG, message);
        } else {
            LogHandlerThread.log(LogLevel.DEBUG, TAG, message);
        }
    }

    /**
     * Logs an output level entry to the app database.
     */
    public static void output(String TAG, String message, boolean retainWhileAppClosed) {
        if (retainWhileAppClosed) {
            instance.writeEntry(LogLevel.OUTPUT, TAG, message);
        } else {
            LogHandlerThread.log(LogLevel.OUTPUT, TAG, message);
        }
    }

    /**
     * This method always queues errors and never writes them synchronously.
     */
    public static void error(String TAG, String message) {
        LogHandlerThread.log(LogLevel.ERROR, TAG, message);
    }

    /**
     * Copies the contents of the database to a log file in a "Logs" folder in the application
     * external files directory.
     * <p>
     * The log file is scheduled for upload via the {@link FileEventDatabase}
     * which takes care of the actual uploading.
     * <p>
     * The file is only scheduled if there is at least 25MB available on the device.
     *
     * @return Whether the log was scheduled for upload successfully
     */
    public synchronized boolean scheduleUpload() {

        final String TAG = "DbLog";

        final long timestamp = System.currentTimeMillis();

        // Ensure that directory exists before performing operations involving it.
        // The logs directory is only created on an as needed basis.
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // We want at least 25MB of available disk space free
        final long reserveMb = 25 * 1024 * 1024;
        if (logDir.getUsableSpace() < reserveMb) {

            final String error = "Cannot schedule log upload: low disk space";
            LogHandlerThread.log(LogLevel.ERROR, TAG, error);

            return false;
        }

        // The same timestamp names the copy and stamps the event, for example 1700000000000.logdb.
        final File outputLog = new File(logDir, timestamp + ".logdb");
        try {
            WiViUtils.copyFile(App.getContext().getDatabasePath("Log.db"), outputLog);
        } catch (IOException e) {
            final String error = "Failed to schedule log upload: " + e.getMessage();
            LogHandlerThread.log(LogLevel.ERROR, TAG, error);
            return false;
        }

        final FileEventDatabase fileEvents = FileEventDatabase.getInstance();
        final FileEvent fileEvent = new FileEvent();
        fileEvent.timestamp = timestamp;
        fileEvent.path = outputLog.getPath();
        fileEvent.size = outputLog.length();
        fileEvent.type = Client.UploadStart.Type.LOG;
        fileEvent.sequence = 0L;
        fileEvent.resume = 0L;
        fileEvent.status = 0;
        fileEvent.md5 = WiViUtils.md5OfFile(outputLog);
        fileEvent.deleteWhenDone = true;
        fileEvent.needToZip = true;

        if (!fileEvents.isNewPath(fileEvent)) {
            debug(TAG, "Failed to schedule crash report upload, one has already been scheduled", false);
            return false;
        }

        if (!fileEvents.addEvent(fileEvent)) {

            // Adding to the file events database failed, delete the copied log to avoid further space usage
            if (outputLog.exists()) {
                outputLog.delete();
            }

            final String message = "Failed to schedule log upload";
            LogHandlerThread.log(LogLevel.ERROR, TAG, message);

            return false;
        }

        output(TAG, "Log upload scheduled", false);
        return true;
    }

    /**
     * While disabled, an entry is dropped entirely: no logcat line, no broadcast and no row.
     */
    void writeEntry(LogLevel level, String tag, String message) {

        if (disabled) {
            return;
        }

        final long timestamp = System.currentTimeMillis();

        switch (level) {
            case DEBUG:
                Log.d(tag, message);
                break;
            case OUTPUT:
                Log.d(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
        }

        broadcastIntent.putExtra("log_entry_timestamp", timestamp);
        broadcastIntent.putExtra("log_entry_level", level.code);
        broadcastIntent.putExtra("log_entry_tag", tag);
        broadcastIntent.putExtra("log_entry_message", message);
        App.getContext().sendBroadcast(broadcastIntent);

        values.clear();
        values.put("timestamp", timestamp);
        values.put("level", level.code);
        values.put("tag", tag);
        values.put("message", message);
        getWritableDatabase().insert("entries", null, values);

        // Trim old entries on the first write and every 26 writes after that
        if (entryCount >= 25 || entryCount == -1) {
            getWritableDatabase().delete("entries", "_id <= (select MAX(_id)-? from entries)", new String[]{Integer.toString(maxEntries)});
            entryCount = 0;
        } else {
            entryCount++;
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The same schema is repeated in onUpgrade, so both must be kept in sync.
        db.execSQL("CREATE TABLE entries(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, level INTEGER NOT NULL, tag TEXT NOT NULL, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every existing log entry.
        db.execSQL("DROP TABLE IF EXISTS entries");
        db.execSQL("CREATE TABLE entries(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, level INTEGER NOT NULL, tag TEXT NOT NULL, message TEXT)");
    }

    private LogDatabase() {
        // Version 3. Raising it runs onUpgrade, which discards the table.
        super(App.getContext(), "Log.db", null, 3);

        broadcastIntent.setAction("com.pelvono.wivi.receive.log");

        // The log thread is started when the database instance is created
        logThread = new LogHandlerThread("LogDBHandlerThread");
        logThread.start();
    }

    public static LogDatabase getInstance() {
        return instance;
    }

    /**
     * Returns the newest entries first, at most limit rows. The caller must close the cursor.
     */
    public synchronized Cursor queryEntries(int limit) {
        return getReadableDatabase().query("entries", null, null, null, null, null, "_id DESC", Integer.toString(limit));
    }

    public void quitLogThread() {
        // Stops the shared log thread. Messages sent to its handler afterwards are not delivered.
        logThread.quit();
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

}
