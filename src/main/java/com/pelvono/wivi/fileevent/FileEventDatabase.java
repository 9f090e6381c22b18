package com.pelvono.wivi.fileevent;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvono.event.EventDispatcher;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.App;
import com.pelvono.wivi.FaultTolerantDatabase;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.statemachine.LiveDataStartRequest;
import com.pelvono.wivi.statemachine.LiveDataStopRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton that stores FileEvent objects into a SQLite database.
 * 
 * Database access is synchronized.
 * 
 * Observers can listen for changes to the database using the
 * EventSource interface (using the getInstance() method to access
 * the singleton object).
 */
public class FileEventDatabase extends FaultTolerantDatabase implements EventSource {
    
    private static final String scriptEventsQuery =
            new StringBuilder("SELECT * FROM ").append("events")
            .append(" WHERE type=").append(Client.UploadStart.Type.SCRIPT.getNumber())
            .toString();

    /**
     * Created eagerly when the class loads, so App.getContext() must already be available then.
     */
    private static final FileEventDatabase instance = new FileEventDatabase();
    
    /**
     * Every dispatched event names this singleton as its source, including the live-data requests.
     */
    private final EventDispatcher eventBus = new EventDispatcher(this);
    
    private FileEventDatabase() {
        // Raising the schema version runs onUpgrade, which drops the table and loses every stored
        // event.
        super(App.getContext(), "FileEvents.db", null, 7);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "+"events" + "("+
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
                "timestamp INTEGER NOT NULL, "+
                "type INTEGER, "+
                "size INTEGER, "+
                "path TEXT, "+
                "md5 BLOB NULL, "+
                "sequence INTEGER, "+
                "resume INTEGER, "+
                "status INTEGER, " +
                "delete_when_done INTEGER, " +
                "need_to_zip INTEGER"+
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Whatever the old version, all rows are discarded. The statement below must stay
        // identical to onCreate so both paths build the same table.
        db.execSQL("DROP TABLE IF EXISTS "+"events");

        db.execSQL("CREATE TABLE "+"events" + "("+
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
                "timestamp INTEGER NOT NULL, "+
                "type INTEGER, "+
                "size INTEGER, "+
                "path TEXT, " +
                "md5 BLOB NULL, "+
                "sequence INTEGER, "+
                "resume INTEGER, "+
                "status INTEGER, "+
                "delete_when_done INTEGER, "+
                "need_to_zip INTEGER"+
                ")");
    }
    
    /**
     * Booleans are stored as 1 or 0 by toContentValues. Any other stored value reads back as
     * false.
     */
    private FileEvent cursorToEvent(Cursor cursor) {
        FileEvent event = new FileEvent();
        event.timestamp         = cursor.getLong(cursor.getColumnIndex("timestamp")); 
        // Paired with getNumber() in toContentValues. The stored number must map back through
        // valueOf.
        event.type              = Client.UploadStart.Type.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
        event.size              = cursor.getLong(cursor.getColumnIndex("size"));
        event.path              = cursor.getString(cursor.getColumnIndex("path"));
        event.md5               = cursor.getBlob(cursor.getColumnIndex("md5"));
        event.sequence          = cursor.getInt(cursor.getColumnIndex("sequence"));
        event.resume            = cursor.getLong(cursor.getColumnIndex("resume"));
        event.status            = (byte) cursor.getInt(cursor.getColumnIndex("status"));
        event.deleteWhenDone    = cursor.getInt(cursor.getColumnIndex("delete_when_done")) == 1;
        event.needToZip         = cursor.getInt(cursor.getColumnIndex("need_to_zip")) == 1;
        return event;
    }
    
    /**
     * Execute a query that contains where clause to find all events. 
     * 
     * @param completeQuery Text of the database query to submit.
     * 
     * @return List of matching events or empty list.
     */
    private synchronized List<FileEvent> queryEvents(String completeQuery) {
        
        List<FileEvent> resultList = new ArrayList<FileEvent>();
        Cursor cursor = null;
        
        try {
            
            // The first open may run onCreate or onUpgrade, which is why even read-only queries
            // use the writable database.
            SQLiteDatabase database = getWritableDatabase();
            cursor = database.rawQuery(completeQuery, null);
            
            // Load the matching events into a list
            while (cursor.moveToNext()) {
                resultList.add(cursorToEvent(cursor));
            }
            
        } catch (SQLException e) {
            
            // SQL errors are not logged; the events found so far are returned.
            
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        
        return resultList;
    }
    
    /**
     * Execute a query that contains where clause to find a singular event. 
     * 
     * @param completeQuery Text of the database query to submit.
     * 
     * @return First event matches or null.
     */
    private synchronized FileEvent queryEvent(String completeQuery) {
        
        FileEvent event = null;
        Cursor cursor = null;
        
        try {
            
            SQLiteDatabase database = getWritableDatabase();
            cursor = database.rawQuery(completeQuery, null);
            
            // If something was found, load it into the event variable
            if (cursor.moveToFirst()) {
                // Only the first row is read. With ORDER BY _id this is the row with the lowest
                // _id.
                event = cursorToEvent(cursor);
            }
            
        } catch (SQLException e) {
            
            // SQL errors are not logged; null is returned.
            
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        
        return event;
    }

    /**
     * Converts a FileEvent into column values.
     *
     * @param event The FileEvent object to write to the database
     *
     * @return The object that's ready for saving to a database.
     */
    private ContentValues toContentValues(FileEvent event) {
        ContentValues values = new ContentValues();
        values.put("timestamp", event.timestamp);
        // A null type throws here. insertEvent checks only path and md5 before calling this.
        values.put("type", event.type.getNumber());
        values.put("size", event.size);
        values.put("path", event.path);
        values.put("md5", event.md5);
        values.put("sequence", event.sequence);
        values.put("resume", event.resume);
        values.put("status", event.status);
        values.put("delete_when_done", event.deleteWhenDone ? 1 : 0);
        values.put("need_to_zip", event.needToZip ? 1 : 0);
        return values;
    }
    
    /**
     * @return The singleton instance associated with this class.
     */
    public static FileEventDatabase getInstance() {
        return instance;
    }
    
    /**
     * Updates a single field of a single FileEvent in the database
     * and notifies listeners if a row was changed.
     * 
     * @param timestamp File event ID
     * @param column one of the column names of the events table
     * @param value the new value of the field.
     * @return Number of rows affected.
     */
    public synchronized int updateField(long timestamp, String column, long value) {
        ContentValues newValues = new ContentValues();
        // The column name goes in unchecked and must match one of the events columns.
        newValues.put(column, value); 
        SQLiteDatabase db = getWritableDatabase();
        // The timestamp column is not UNIQUE, so every row sharing this timestamp is updated and
        // counted.
        int affected = db.update(
                "events",
                newValues,
                "timestamp=?",
                new String[]{Long.toString(timestamp)});
        // Listeners hear nothing when no row matched.
        if (affected>0)
            eventBus.dispatch(new FileEventFieldUpdatedEvent(timestamp, column, value));
        return affected;
    }
    
    /**
     * @return All events with status 3, in ascending ID order.
     */
    public synchronized List<FileEvent> getFinishedFiles() {
        return queryEvents("SELECT * FROM events WHERE status=3 ORDER BY _id ASC");
    }
    
    /**
     * Deletes unique event from the database.
     * 
     * @return True if successful, else false.
     */
    public synchronized boolean deleteByTimestamp(long timestamp) {
        // No listener is notified of deletions.
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.delete("events", "timestamp=?", new String[]{Long.toString(timestamp)});
        } 
        catch (SQLException e) {
            return false;
        }
        // Returns true even when no row had this timestamp.
        return true;
    }

    /**
     * Starts observing this database for changes.
     * 
     * @param listener An object that will receive messages when changes
     * occur to the database.
     * 
     * @return True if the listener was attached, else false.
     * 
     * @see #removeListener(com.pelvono.event.EventListener)
     */
    public boolean addListener(EventListener listener) {
        return eventBus.addListener(listener);
    }
    
    /**
     * @param newEvent The object to add to the database.
     * 
     * @return True if the object was added and observers were notified
     * of the change. False is returned if this database is full, the path
     * or MD5 is null, or the insert failed.
     * 
     * @see #addEventIfNew(com.pelvono.wivi.fileevent.FileEvent) 
     */
    public synchronized boolean addEvent(FileEvent newEvent) {
        return insertEvent(newEvent, false);
    }
    
    public synchronized boolean insertEvent(FileEvent event, boolean autoResume) {
        
        // Reject if the database is full (DB size = number of file events)
        if (getEventCount() > 10000L) {
            LogDatabase.debug("FileEventDB", "Rejected new file event: file event database is full", false);
            return false;
        }
        
        // Reject if critical fields are not set
        if (event.path == null || event.md5 == null) {
            LogDatabase.debug("FileEventDB", "Rejected new file event: file path or MD5 is null", false);
            return false;
        }
        
        // Initial status is 1 if the flag is set, else 0
        if(autoResume) {
            event.status = 1;
        }
        else {
            event.status = 0;
        }
        
        // These two assignments also change the caller's object, not just the stored row.
        event.sequence = 0; // Reset sequence number

        // Insert this new event and notify observers
        ContentValues values = toContentValues(event);
        
        long result = getWritableDatabase().insert(
                "events",
                null,
                values);
        
        // SQLiteDatabase.insert reports failure as -1 rather than throwing.
        if (result == -1) {
            LogDatabase.debug("FileEventDB", "Rejected new file event: failed to insert into database", false);
            return false;
        }

        // All set
        eventBus.dispatch(new FileEventAddedEvent(event));
        return true;
    }
    
    /**
     * Events are arranged in ascending ID order, which is not
     * necessarily the same as chronological order.
     * 
     * @return The first event with status 1 or 2, or null if there is none.
     */
    public synchronized FileEvent getNextPendingEvent() {
        // _id is AUTOINCREMENT and never reused, so this returns the earliest-inserted pending
        // row, whatever its timestamp.
        return queryEvent("SELECT * FROM events WHERE status=1 OR status=2 ORDER BY _id ASC");
    }
    
    /**
     * @param timestamp The searched-for event's ID.
     * @return Event associated with the given ID, or null on failure.
     */
    public synchronized FileEvent getEventByTimestamp(long timestamp) {
        // timestamp is a long, so the text added to the query holds only digits and an optional
        // minus sign.
        return queryEvent("SELECT * FROM events WHERE timestamp=" + timestamp);
    }
    
    /**
     * Stops observing this database for changes.
     * 
     * @param listener The listener object to detach.
     * 
     * @return True if the listener was detached, else false.
     * 
     * @see #addListener(com.pelvono.event.EventListener)
     */
    public boolean removeListener(EventListener listener) {
        return eventBus.removeListener(listener);
    }
    
    /**
     * This method acts a lot like addEvent(), except this returns false
     * when the event is a duplicate. "Duplicate" means "another event exists
     * that references the same file."
     * 
     * @param newEvent New event under consideration.
     * 
     * @return True if a new event object was added. False if no new event
     * object was added.
     */
    public synchronized boolean addEventIfNew(FileEvent newEvent) {
        
        // isNewPath returns true when no row has this path, so this rejects paths already
        // stored. If the check itself fails, it returns true and the insert proceeds.
        if (!isNewPath(newEvent)) {
            LogDatabase.debug("FileEventDB",  "Rejected new file event: duplicate of existing event", false);
            return false;
        }
        
        // The check and the insert run under the same lock, so no other synchronized method can
        // add the same path in between.
        return insertEvent(newEvent, false);
    }
    
    /**
     * @return First event with status 1 or 2 and type 2, or null.
     */
    public synchronized FileEvent getPendingUploadEvent() {
        // type is compared with the numbers stored by toContentValues via getNumber().
        return queryEvent("SELECT * FROM events WHERE (status=1 OR status=2) AND type=2 ORDER BY _id ASC");
    }
    
    /**
     * @param timestamp The searched-for event associated with the given ID.
     * @return Event associated with the given ID, or null if not found.
     */
    public synchronized FileEvent getEventFromReadableDb(long timestamp) {
         
        // Unlike the queryEvent helpers, SQL errors here are not caught and reach the caller.
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("events",
                null,
                "timestamp=?",
                new String[]{Long.toString(timestamp)},
                null,
                null,
                null);
        FileEvent event = null;
        if (cursor.moveToFirst())
            event = cursorToEvent(cursor);
        cursor.close();
        return event;
    }
    
    /**
     * Duplicate event paths are not considered unique events. This
     * method checks the database for a duplicate file event.
     * 
     * @param newEvent Event to check against the database.
     * 
     * @return True if the path of newEvent has NOT already been used
     * in a prior event, or if the check failed.
     */
    public synchronized boolean isNewPath(FileEvent newEvent) {
        String completeQuery = "SELECT count(path) AS count FROM "+"events"+
            " WHERE path = ?";
        
        Cursor cursor = null;

        try {
            
            SQLiteDatabase database = getReadableDatabase();
            cursor = database.rawQuery(completeQuery, new String[]{newEvent.path});
            // A count query always returns exactly one row, so reading column 0 without checking
            // moveToNext is valid.
            cursor.moveToNext();
            int duplicateCount = cursor.getInt(0);
            // True means no row has this path.
            return duplicateCount == 0;
            
        } catch (Exception e) {
            Log.e("FileEventDB", e.getMessage());
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        
        // Reached only after an exception, so a failed check counts as "not a duplicate".
        return true;
    }
    
    /**
     * This method does a mass update by replacing every field,
     * it's best used when most fields have to be updated.
     * For updating a single field, see <tt>updateField()</tt>.
     * 
     * @param event The event to update.
     * @return Number of rows affected.
     */
    public synchronized int updateEvent(FileEvent event) {
        ContentValues values = toContentValues(event); 
        // Overwrites every column, including status and sequence, for all rows with this
        // timestamp. No listener is notified.
        int affected = getWritableDatabase().update(
                "events", 
                values,
                "timestamp=?",
                new String[]{Long.toString(event.timestamp)});
        return affected;
    }
    
    /**
     * @return First event being uploaded (status 2) that has a resume position, or null.
     */
    public synchronized FileEvent findResumableUpload() {
        return queryEvent("SELECT * FROM events WHERE status=2 AND resume>0 ORDER BY _id ASC");
    }
    
    /**
     * @return First event whose upload was started (status 2) but not finished, or null.
     */
    public synchronized FileEvent findRetryUpload() {
        return queryEvent("SELECT * FROM events WHERE status=2 ORDER BY _id ASC");
    }
    
    /**
     * @return First event the server asked for (status 1), or null.
     */
    public synchronized FileEvent findPendingUpload() {
        return queryEvent("SELECT * FROM events WHERE status=1 ORDER BY _id ASC");
    }
    
    /**
     * @return First event with status 1 or 2 and type 3, or null.
     */
    public synchronized FileEvent getPendingVerifyEvent() {
        return queryEvent("SELECT * FROM events WHERE (status=1 OR status=2) AND type=3 ORDER BY _id ASC");
    }
    
    /**
     * @return A list of all events with status 0 rather than a single event.
     */
    public synchronized List<FileEvent> getQueuedEvents() {
        
        // Only rows inserted with autoResume false start at status 0.
        return queryEvents("SELECT * FROM events WHERE status=0 ORDER BY _id ASC");
    }
    
    /**
     * @return True if there's at least one script in the database, else false.
     */
    public synchronized boolean hasScriptEvent() {
        return queryEvent(scriptEventsQuery) != null;
    }
    
    /**
     * Dispatches a LiveDataStartRequest to listeners.
     */
    public void postLiveDataStartRequest() {
        // No database change happens here. The request travels on this database's event bus so its
        // listeners receive it.
        eventBus.dispatch(new LiveDataStartRequest());
    }
    
    /**
     * Dispatches a LiveDataStopRequest to listeners.
     */
    public void postLiveDataStopRequest() {
        eventBus.dispatch(new LiveDataStopRequest());
    }
    
    /**
     * @return Number of events in the database.
     */
    public synchronized long getEventCount()
    {
        // Counts every row, completed ones included. This is the figure insertEvent compares
        // against its limit.
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), "events");
    }
    
    /**
     * @return Number of events that haven't been completed
     */
    public synchronized int getUnfinishedCount() {
        Cursor cursor = null;
        
        try {
            SQLiteDatabase database = getReadableDatabase();
            // Rows with status 3 are the completed ones, as set by markAllCompleted.
            cursor = database.rawQuery("SELECT COUNT(*) FROM events WHERE status!=3", null);
            cursor.moveToNext();
            int count = cursor.getInt(0);
            return count;
            
        } catch (Exception e) {
            Log.e("FileEventDB", e.getMessage());
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        // Reached only after an exception, so a failure looks the same as having no unfinished
        // events.
        return 0;
    }
    
    /**
     * Updates all FileEvent objects in this database to a status
     * of 3 (completed) and notifies listeners.
     * 
     * @return Number of affected rows.
     */
    public synchronized int markAllCompleted() {
        ContentValues newValues = new ContentValues();
        newValues.put("status", (byte) 3);
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause updates every row. No per-row FileEventFieldUpdatedEvent is sent.
        int affected = db.update(
                "events",
                newValues,
                null,
                null);
        // Dispatched even when no row changed.
        eventBus.dispatch(new AllFileEventsDoneEvent());
        return affected;
    }
    
}
