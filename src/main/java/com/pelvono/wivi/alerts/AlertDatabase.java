/*
 * Keeps a persistent queue of alerts in the SQLite table queued of Alerts.db, reached through one
 * lazily created instance. enqueue stores a row stamped with the current time and, on success,
 * dispatches a QueuedAlertEvent to listeners registered through addListener. getAlert and
 * countAlertsFrom read forward from a given _id, and deleteAlert removes a single row. Every query
 * and write method is synchronized on the instance, and AUTOINCREMENT keeps ids rising, so
 * scanning by _id follows insertion order.
 */
package com.pelvono.wivi.alerts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelvono.event.EventDispatcher;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.App;
import com.pelvono.wivi.FaultTolerantDatabase;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.protocol.client.Client;

public class AlertDatabase extends FaultTolerantDatabase implements EventSource {
    public static final String TAG = null;

    private static AlertDatabase instance;
    private final EventDispatcher eventDispatcher = new EventDispatcher(this);

    /**
     * Returns true only when insert yields a row id. SQLiteDatabase.insert reports failure as -1
     * instead of throwing, so that value alone decides between logging plus event dispatch and an
     * error log. A type of "LogData" changes only the log wording.
     */
    public synchronized boolean enqueue(String type, String message) {
        ContentValues values = new ContentValues();
        values.put("time", Long.valueOf(System.currentTimeMillis()));
        values.put("type", type);
        values.put("message", message);

        long id = getWritableDatabase().insert("queued", null, values);
		if (id != -1) {
			String logTag = "AlertDb";
			if (type != null && type.equals("LogData")) {
				LogDatabase.output(logTag, "Log data: " + message, false);
			}
			else {
				LogDatabase.output(logTag, "Alert created: " + message, false);
			}
			// Dispatched after the insert has succeeded, so a listener reacting to it can already
			// read the new row.
			eventDispatcher.dispatch(new QueuedAlertEvent(id));
		}
		else {
			LogDatabase.error("AlertDb","Failed to create alert: " + message);
		}
        return id != -1;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE queued (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, time INTEGER, type TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so alerts still queued are lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS queued");
        db.execSQL("CREATE TABLE queued (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, time INTEGER, type TEXT, message TEXT)");
    }

    private AlertDatabase() {
        // Version 2 makes SQLite call onUpgrade for databases created at a lower version.
        super(App.getContext(), "Alerts.db", null, 2);
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AlertDatabase getInstance() {
        if (instance == null) {
            instance = new AlertDatabase();
        }
        return instance;
    }

    /**
     * Returns the number of rows removed: 1 when the id exists and 0 otherwise, because _id is the
     * primary key.
     */
    public synchronized int deleteAlert(long id) {
        return getWritableDatabase().delete("queued", "_id=?", new String[]{String.valueOf(id)});
    }

    public boolean addListener(EventListener listener) {
        return eventDispatcher.addListener(listener);
    }

    public synchronized Client.Alert getAlert(long id) {
        Client.Alert.Builder ab;
        Cursor cursor = null;
        try {
			String[] selectionArgs = new String[]{Long.toString(id)};
            // Picks the lowest _id at or above the requested one, limited to a single row. If row
            // 5 was deleted, asking for 5 returns row 6 when it exists. Returns null when no row
            // qualifies or the query throws.
            cursor = getReadableDatabase().query("queued", new String[]{"_id", "time", "type", "message"}, "_id>=?", selectionArgs, null, null, "_id ASC", "1");
            if (!cursor.moveToFirst()) {
                return null;
            }
            ab = Client.Alert.newBuilder();
            ab.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            ab.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
            ab.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            // A null type column leaves the builder's type unset, because protobuf setters reject
            // null.
            if (type != null) {
                ab.setType(type);
            }
        } catch (SQLException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ab.build();
    }

    public boolean removeListener(EventListener listener) {
        return eventDispatcher.removeListener(listener);
    }

    public synchronized long countAlertsFrom(long id) {
        // Counts rows at or above the given id. For example, rows 3, 4 and 7 with id 4 give 2. The
        // count is 0 if the cursor returns no row.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM queued WHERE _id >= ?", new String[]{Long.toString(id)});
        long count = cursor.moveToNext() ? cursor.getLong(0) : 0;
        cursor.close();
        return count;
    }
}
