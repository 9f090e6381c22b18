package com.pelvono.wivi.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvono.event.EventDispatcher;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.App;
import com.pelvono.wivi.FaultTolerantDatabase;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Download queue kept in the table "queued"; public methods synchronize on this instance.
 */
public class DownloadDb extends FaultTolerantDatabase implements EventSource {

    private static DownloadDb instance;
    private final EventDispatcher listeners = new EventDispatcher(this);

    public static synchronized DownloadDb getInstance() {
        if (instance == null) {
            instance = new DownloadDb();
        }
        return instance;
    }

    public DownloadDb() {
        super(App.getContext(), "Downloads.db", null, 1);
    }

    public boolean addListener(EventListener listener) {
        return listeners.addListener(listener);
    }

    public boolean removeListener(EventListener listener) {
        return listeners.removeListener(listener);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql = "CREATE TABLE queued"
                + " (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT,"
                + " size INTEGER,"
                + " md5 BLOB NULL,"
                + " status TEXT)";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        // Any version change drops every queued row; nothing is migrated.
        String sql = "DROP TABLE IF EXISTS queued";
        sqLiteDatabase.execSQL(sql);
        onCreate(sqLiteDatabase);
    }

    /**
     * Keeps only the newest downloaded item of each file type and deletes
     * the older ones.
     */
    public synchronized void deleteSupersededDownloads() {
        Set<String> fileTypes = new HashSet<String>();
        List<DownloadItem> items = getByStatus(DownloadStatus.DOWNLOADED);
        // Walks from the highest _id down, so the newest item per extension is kept. For a.bin
        // with id 3 and b.bin with id 7, b.bin stays and a.bin is deleted.
        for (int i = items.size() - 1; i >= 0; i--) {
            DownloadItem item = items.get(i);
            // Get file extension from item name; a name without a dot is its own type
            String fileType = item.name.substring(item.name.lastIndexOf('.') + 1);
            if (fileTypes.contains(fileType)) {
                LogDatabase.output("DownloadDb", "Skipping download \"" + item.name + "\", newer file of same type has been downloaded", false);
                // The list was read up front, so deleting rows here does not disturb the loop.
                delete(item.id);
            }
            else {
                fileTypes.add(fileType);
            }
        }
    }

    /**
     * Deletes downloads that are still marked as downloading and are older than frontId.
     *
     * @param frontId Items with an id lower than frontId are considered old/stale
     * @return always true
     */
    synchronized public boolean deleteStaleDownloads(long frontId) {
        DownloadItem item = getOldestByStatus(DownloadStatus.DOWNLOADING);
        // Re-queries after each delete because the oldest row changes; stops at the first
        // DOWNLOADING item with id at or above frontId.
        while (item != null && item.id < frontId) {
            LogDatabase.output("DownloadDb", "Deleting canceled download \"" + item.name + "\"", false);
            delete(item.id);
            item = getOldestByStatus(DownloadStatus.DOWNLOADING);
        }
        return true;
    }

    private DownloadItem fromCursor(Cursor cursor) {
        return new DownloadItem(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("size")),
                cursor.getBlob(cursor.getColumnIndex("md5")),
                cursor.getString(cursor.getColumnIndex("name")),
                DownloadStatus.fromString(cursor.getString(cursor.getColumnIndex("status")))
        );
    }

    public synchronized long insert(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.name);
        values.put("size", item.size);
        values.put("md5", item.md5);
        // Every new row starts as DOWNLOADING; the item's id is ignored and SQLite assigns _id.
        values.put("status", DownloadStatus.DOWNLOADING.toString());
        long id = getWritableDatabase().insert("queued", null, values);
        // insert returns -1 on failure, and then no event is sent.
        if (id != -1) {
            listeners.dispatch(new DownloadAddedEvent(id));
        }
        return id;
    }

    /**
     * Oldest first by _id; the caller must close the cursor.
     */
    private synchronized Cursor queryByStatus(DownloadStatus status) {
        return getReadableDatabase().query("queued", null,
                "status=?", new String[]{ status.toString() },
                null, null, "_id ASC");
    }

    public synchronized DownloadItem getById(long id) {
        Cursor c = null;
        try {
            c = getReadableDatabase().query("queued", null,
                    "_id=?", new String[]{Long.toString(id)},
                    null, null, null);
            // No matching row gives null.
            if (!c.moveToFirst())
                return null;

            return fromCursor(c);
        } catch (SQLException ex) {
            Log.e("DownloadDb", "get: " + ex.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        // Reached only after an SQLException, which is logged and not rethrown.
        return null;
    }

    public synchronized List<DownloadItem> getByStatus(DownloadStatus status) {
        List<DownloadItem> out = new ArrayList<DownloadItem>();

        Cursor c = null;
        try {
            c = getReadableDatabase().query("queued", null,
                    "status=?", new String[]{status.toString() },
                    null, null, "_id ASC");
            // Rows come oldest first; no rows or an SQLException give an empty list.
            while (c.moveToNext()) {
                out.add(fromCursor(c));
            }
        } catch (SQLException ex) {
            Log.e("DownloadDb", "getByStatus: " + ex.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        return out;
    }

    public synchronized boolean delete(long id) {
        DownloadItem entry = getById(id);
        // Unknown ids return false without touching files.
        if (entry == null)
            return false;

        // Files go before the row, so a failed row delete leaves a row whose directory is already
        // gone.
        WiViUtils.deleteRecursive(entry.getDownloadDirectory());

        boolean success = true;
        try {
            getWritableDatabase().delete("queued", "_id=?", new String[]{Long.toString(id)});
        } catch (SQLException ex) {
            success = false;
        }

        return success;
    }

    public synchronized int updateStatus(long id, DownloadStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.toString());

        // Zero rows when the id does not exist; then no event is sent.
        int rows = getWritableDatabase().update("queued", values,
                "_id=?", new String[]{Long.toString(id)});

        if (rows > 0) {
            listeners.dispatch(new DownloadStatusEvent(id, status));
        }
        return rows;
    }

    /**
     * Gets the oldest item with the status specified.
     * The item is not removed from the database.
     *
     * @param status the status of the item to get.
     * @return the oldest downloads item with the specified status.
     */
    public synchronized DownloadItem getOldestByStatus(DownloadStatus
                                                               status) {
        Cursor c = null;
        try {
            c = queryByStatus(status);
            // The first row is the lowest _id, hence the oldest.
            if (!c.moveToFirst())
                return null;

            return fromCursor(c);
        } catch (SQLException ex) {
            Log.e("DownloadDb", "getOldestByStatus: " + ex.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        return null;
    }

    /**
     * Gets the oldest item with the status specified.
     * The item is not removed from the database. Unless ignoreVnet is set,
     * items ending in "vs3zip", which wait for a Vnet connection, are skipped.
     *
     * @param status the status of the item to get.
     * @param ignoreVnet return the oldest item even if it waits for a Vnet connection
     * @return the oldest downloads item with the specified status.
     */
    public synchronized DownloadItem getOldestByStatusAndVnet(
            DownloadStatus status, boolean ignoreVnet) {
        Cursor c = null;
        try {
            c = queryByStatus(status);
            if (!c.moveToFirst())
                return null;

            // With ignoreVnet the first row is returned even if it ends in "vs3zip".
            if (ignoreVnet) {
                return fromCursor(c);
            }

            // Skips items ending in "vs3zip"; null if every item does.
            do {
                DownloadItem downloadItem = fromCursor(c);

                if (!downloadItem.name.endsWith("vs3zip")) {
                    return downloadItem;
                }
                else {
                    LogDatabase.output("DownloadDb", "Waiting to process " + downloadItem.name + " until there is a Vnet connection", false);
                }

            } while (c.moveToNext() && !c.isAfterLast());
        } catch (SQLException ex) {
            Log.e("DownloadDb", "getOldestByStatusAndVnetConnection: " + ex.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        return null;
    }
}
