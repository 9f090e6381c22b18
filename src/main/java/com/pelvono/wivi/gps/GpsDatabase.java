package com.pelvono.wivi.gps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.pelvono.event.EventDispatcher;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.App;
import com.pelvono.wivi.FaultTolerantDatabase;
import com.pelvono.wivi.protocol.client.Client;

public class GpsDatabase extends FaultTolerantDatabase implements EventSource {

    private static GpsDatabase instance;
    private final EventDispatcher listeners = new EventDispatcher(this);

    public static synchronized GpsDatabase getInstance() {
        if (instance == null) {
            instance = new GpsDatabase();
        }
        return instance;
    }

    public GpsDatabase() {
        // Version 2; any version change drops all stored locations.
        super(App.getContext(), "GPS.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql = "CREATE TABLE queued"
                + " (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + " time INTEGER,"
                + " longitude REAL,"
                + " latitude REAL,"
                + " altitude REAL,"
                + " speed REAL,"
                + " accuracy REAL)";

        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        String sql = "DROP TABLE IF EXISTS queued";
        sqLiteDatabase.execSQL(sql);
        onCreate(sqLiteDatabase);
    }

    private ContentValues toValues(Location loc) {
        ContentValues values = new ContentValues();
        // Time comes from Location.getTime(), milliseconds since the epoch, stored as INTEGER.
        values.put("time", loc.getTime());
        values.put("longitude", loc.getLongitude());
        values.put("latitude", loc.getLatitude());
        values.put("altitude", loc.getAltitude());
        values.put("speed", loc.getSpeed());
        values.put("accuracy", loc.getAccuracy());

        return values;
    }

    /**
     * Counts rows with _id at or above id; for ids 5 to 9 and id 7 the result is 3.
     */
    public synchronized long countFrom(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM queued WHERE _id >= ?",
                new String[]{ Long.toString(id) });

        long out = 0;
        if (c.moveToNext()) {
            out = c.getLong(0);
        }
        c.close();
        return out;
    }

    public synchronized boolean insert(Location loc) {
        long id = getWritableDatabase().insert("queued", null, toValues(loc));
        if (id != -1) {
            // The event is sent only after the row was stored.
            listeners.dispatch(new LocationEvent(loc));
            return true;
        }
        return false;
    }

    /**
     * Returns up to limit rows from _id start inclusive, oldest first. Each field is a parallel
     * list, so index i of every list belongs to the same row.
     */
    public synchronized Client.Location getLocations(long start, int limit) {
        Cursor c = getReadableDatabase().query("queued",
                new String[]{"_id", "time", "longitude", "latitude",
                        "altitude", "speed", "accuracy"},
                "_id>=?", new String[]{Long.toString(start)}, null, null,
                "_id ASC", Integer.toString(limit));

        Client.Location.Builder builder = Client.Location.newBuilder();
        while (c.moveToNext()) {
            builder.addId(c.getLong(c.getColumnIndex("_id")));
            builder.addTimestamp(c.getLong(c.getColumnIndex("time")));
            builder.addLongitude(c.getDouble(c.getColumnIndex("longitude")));
            builder.addLatitude(c.getDouble(c.getColumnIndex("latitude")));
            builder.addAltitude(c.getDouble(c.getColumnIndex("altitude")));
            builder.addSpeed(c.getFloat(c.getColumnIndex("speed")));
            builder.addAccuracy(c.getFloat(c.getColumnIndex("accuracy")));
        }
        c.close();

        return builder.build();
    }

    /**
     * Inclusive: deleteUpTo(9) also removes row 9. Returns how many rows were deleted.
     */
    synchronized public int deleteUpTo(long id) {
        int count = getWritableDatabase().delete("queued",
                "_id<=?", new String[]{ Long.toString(id) });

        return count;
    }

    public boolean addListener(EventListener listener) {
        return listeners.addListener(listener);
    }

    public boolean removeListener(EventListener listener) {
        return listeners.removeListener(listener);
    }

    /**
     * Returns the number of queued locations.
     */
    public synchronized long getLocationCount() {
        // Only counts the rows; nothing is changed or removed.
        SQLiteDatabase db = getReadableDatabase();

        long count = DatabaseUtils.queryNumEntries(db, "queued");
        return count;
    }
}
