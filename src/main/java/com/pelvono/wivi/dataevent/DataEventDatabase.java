/*
 * Stores capture events in an SQLite table named events, one row per event, and tracks each row's
 * upload status, network flags and script metadata. New rows come in through addEvent or
 * insertEvent once the duplicate, full-queue and pending script-load or upgrade checks pass; a
 * capture that finishes overwrites its capturing row through updateCompletedEvent. Upload code
 * reads cursors of ready rows for the current network, and all returned cursors must be closed by
 * the caller. The skip methods mark part of the pending queue as status 7 and resetSkippedUploads
 * returns those rows to 0. Listeners registered through addListener are sent a marker object after
 * adds, completed updates, single-column updates and clears.
 */
package com.pelvono.wivi.dataevent;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pelvono.event.EventDispatcher;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.App;
import com.pelvono.wivi.FaultTolerantDatabase;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.connection.NetworkType;
import com.pelvono.wivi.device.CoreMiniHeader;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;

public class DataEventDatabase extends FaultTolerantDatabase implements EventSource {

	/**
	 * isDatabaseFull rejects only when countUploads(null) is strictly greater than this value, so
	 * an insert made while exactly 10000 rows are queued still succeeds and the queue can reach
	 * 10001.
	 */
	private static final int MAX_UPLOADS = 10000;
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static DataEventDatabase instance = null;
    /**
     * isEventStillValid is static and not synchronized, so this shared object is what serialises
     * its SD card seek across threads.
     */
    private static final Object LOCK = new Object();
	/**
	 * Receives this instance as its source and delivers every marker object passed to dispatch to
	 * the registered listeners.
	 */
	private final EventDispatcher notifier = new EventDispatcher(this);
	
	public DataEventDatabase() {
		// Version 12 must match the last step in onUpgrade; raising it without adding a matching
		// step leaves the schema unchanged for existing installs.
		super(App.getContext(), "DataEvents.db", null, 12);
	}
	/**
	 * Synchronized on the class so that two threads calling this at the same time cannot each
	 * construct an instance.
	 */
	public static synchronized DataEventDatabase getInstance() {
		if (instance == null)
			instance = new DataEventDatabase();
		return instance;
	}

	public boolean addListener(EventListener listener) {
		return notifier.addListener(listener);
	}

	public boolean removeListener(EventListener listener) {
		return notifier.removeListener(listener);
	}
	
	/**
	 * Stores an event as is, without loading SD card timestamps and without notifying listeners.
	 * The duplicate check runs before the fullness and block checks, and the method returns true
	 * only when the insert gives back a row id.
	 */
	public synchronized boolean insertEvent(final DataEvent e){
		if(isDuplicate(e)) return false;
		else if(isDatabaseFull()) return false;
		else if(isUploadBlocked()) return false;
		// State 6 is outside the 0, 1, 2 and 5 set used by the pending, ready and count queries,
		// so this row is not queued for upload and does not count toward the full limit.
		e.state = 6;
		// Script hash and collection name come from the script loaded right now; the collection
		// name is looked up by the event's capture block index.
		e.scriptMd5 = ScriptCache.getInstance().getScriptMd5();
		e.displayName = ScriptCache.getInstance().getCollectionName(e.captureBlockIndex);
		e.coreMiniCreateTime = CoreMiniManager.INSTANCE.getCreateTime();
		e.coreMiniVersion = CoreMiniManager.INSTANCE.getVersion();
		SQLiteDatabase db = getWritableDatabase();
		return (db.insert("events", null, toContentValues(e)) != -1);
	}
	
	/**
	 * Runs the fullness, block and duplicate checks in that order and stops at the first that
	 * fails, then stamps script and CoreMini metadata, loads timestamps and inserts. Listeners are
	 * told only after a row has been written.
	 */
	public synchronized boolean addEvent(final DataEvent e) {
		if(isDatabaseFull()) return false;
		else if(isUploadBlocked()) return false;
		else if(isDuplicate(e)) return false;
		// only logs when an event with the same start and function block exists
		isStartAndFunctionBlockDuplicate(e);
			
		// start marked as pending
		e.state = 0;
		e.scriptMd5 = ScriptCache.getInstance().getScriptMd5();
		e.displayName = ScriptCache.getInstance().getCollectionName(e.captureBlockIndex);
		e.coreMiniCreateTime = CoreMiniManager.INSTANCE.getCreateTime();
		e.coreMiniVersion = CoreMiniManager.INSTANCE.getVersion();

		// load up the timestamps
		try {
			// Runs before the insert so that an event whose timestamps cannot be read never
			// reaches the table.
			SdCardReader.getInstance().loadTimestamps(e);
		} catch (IOException e1) {
			LogDatabase.debug("DataEventDB", "Failed to load timestamps for event " + e + ": " + e1.getMessage(), false);
			return false;
		}

		final SQLiteDatabase db = getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure rather than throwing, which is what the
		// check below relies on.
		final long id = db.insert("events", null, toContentValues(e));
		if (id == -1){
			LogDatabase.debug("DataEventDB","Failed to add data event in database; event: "+ e,
					false);
			return false;
		}
		notifier.dispatch(new EventWrapper(e));
		return true;
	}
	
	/**
	 * Matches on start sector, end sector and block index in any upload status, so a row that was
	 * already uploaded still blocks a re-add of the same range.
	 */
	public synchronized boolean isDuplicate(DataEvent e) {
		SQLiteDatabase db = getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * FROM events WHERE start_sector=? AND end_sector=? AND fb_id=?",
				new String[] {String.valueOf(e.startSector), String.valueOf(e.endSector),
				String.valueOf(e.captureBlockIndex)});
		// moveToFirst is true when at least one row matched; the row contents are never read.
		Boolean status = c.moveToFirst();
		c.close();
		
		if (status)
			LogDatabase.debug("DataEventDB", "Rejected new upload: event is a duplicate", false);
		return status;
	}
    /**
     * Same lookup as isDuplicate without the end sector, so a capturing row (end sector 0) and its
     * completed form both match.
     */
    public synchronized boolean isStartAndFunctionBlockDuplicate(DataEvent e) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM events WHERE start_sector=? AND fb_id=?",
                new String[] {String.valueOf(e.startSector),
                        String.valueOf(e.captureBlockIndex)});
        Boolean status = c.moveToFirst();
        c.close();

        if (status)
            LogDatabase.debug("DataEventDB", "Event with start and function block ID already exists." +
                    " Duplicate upload will be created", false);
        return status;
    }

	/**
	 * Updates the capturing entry (end sector 0) stored for the event's original start sector and
	 * function block with the completed event.
	 */
	public synchronized boolean updateCompletedEvent(final DataEvent e) {
		// A completed event whose exact range is already stored is rejected before any SD card
		// access.
		if (isDuplicate(e)) return false;
		e.state = 0;
		try {
			SdCardReader.getInstance().loadTimestamps(e);
		} catch (IOException e1) {
			LogDatabase.debug("DataEventDB", "Failed to load timestamps for event " + e + ": " + e1.getMessage(), false);
			return false;
		}
		// Needs the capturing row stored under originalStartSector with end sector 0; without it
		// there is nothing to update and the method stops.
		final DataEvent capturing = findCapturingEvent(e);
		if (capturing == null) {
			LogDatabase.debug("DataEventDB", "Failed to update completed event, no associated capturing event found",
					false);
			return false;
		}
		// Metadata is taken from the capturing row instead of the current script cache, so a
		// script loaded during the capture does not change what the completed upload reports.
		e.scriptMd5 = capturing.scriptMd5;
		e.displayName = capturing.displayName;
		e.coreMiniCreateTime = capturing.coreMiniCreateTime;
		e.coreMiniVersion = capturing.coreMiniVersion;
		// Every column is overwritten, start_sector included, so the row's key changes from
		// originalStartSector to the event's own start sector and a second completion call no
		// longer finds it as capturing.
		final int updated = getWritableDatabase().update("events", toContentValues(e), "start_sector=? AND fb_id=?",
				new String[] { String.valueOf(e.originalStartSector), String.valueOf(e.captureBlockIndex) });
		if (updated == -1) {
			LogDatabase.debug("DataEventDB", "Failed to update data event in database; event: " + e, false);
			return false;
		}
		notifier.dispatch(new EventWrapper(e));
		return true;
	}
	
    /**
     * A pending script load blocks when its stored behaviour is IMMEDIATE, or CURRENTLY_QUEUED
     * while the CoreMini header is missing or its version unsupported. A pending upgrade blocks
     * only with CURRENTLY_QUEUED. With no stored behaviour both default to IMMEDIATE, so a pending
     * script load alone blocks and a pending upgrade alone does not.
     */
    protected boolean isUploadBlocked() {
        // a pending script load may block new uploads
        if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.SCRIPT_LOAD_PENDING, false)) {
            final Server.DownloadStart.Behavior load = Server.DownloadStart.Behavior.valueOf(
                    AppPreferences.getInstance().getIntPref(
                            PreferenceKey.SCRIPT_LOAD_BEHAVIOR,
                            Server.DownloadStart.Behavior.IMMEDIATE.getNumber()));

            // script load after current queue
            if (load == Server.DownloadStart.Behavior.CURRENTLY_QUEUED &&
                    (CoreMiniManager.INSTANCE.getHeader() == null || !CoreMiniManager.INSTANCE.isVersionSupported())) {
                LogDatabase.output("DataEventDB", "Rejected new upload: script load requested after currently " +
                        "queued uploads", false);
                return true;

                // immediate script load
            } else if (load == Server.DownloadStart.Behavior.IMMEDIATE) {
                LogDatabase.output("DataEventDB", "Rejected new upload: script load requested immediately",
                        false);
                return true;
            }
        }
        if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.KITT_UPGRADE_PENDING, false)) {
            final Server.DownloadStart.Behavior upgrade = Server.DownloadStart.Behavior.valueOf(
                    AppPreferences.getInstance().getIntPref(
                            PreferenceKey.KITT_UPGRADE_BEHAVIOR,
                            Server.DownloadStart.Behavior.IMMEDIATE.getNumber()));

            // queue after currently queued
            if (upgrade == Server.DownloadStart.Behavior.CURRENTLY_QUEUED) {
                LogDatabase.output("DataEventDB", "Rejected new upload: kitt upgrade requested after currently " +
                        "queued uploads", false);
                return true;
            }
        }

        return false;
    }
	/**
	 * Moves every status 7 row back to status 0, the pending status set by addEvent, and returns
	 * how many rows moved.
	 */
	public synchronized int resetSkippedUploads() {
		ContentValues set = new ContentValues();
		set.put("upload_status", 0);
		int result = getWritableDatabase().update("events", set, "upload_status=7", null);
		if (result > 0) {
			LogDatabase.debug("DataEventDB", "Attempting to upload " + result + " events that had previously been skipped to get ahead of logging sector", false);
		}
		return result;
	}
	/**
	 * The timestamp column holds the event id written by toContentValues, so this deletes the rows
	 * for one event id.
	 */
	public synchronized int deleteByTimestamp(final long timestamp) {
		SQLiteDatabase db = getWritableDatabase();
		return db.delete("events", "timestamp=?", new String[] { Long.toString(timestamp) });
	}
	/**
	 * The three range setters differ only in the value type put into ContentValues; the column
	 * name is used as given and the bounds are inclusive event ids in the timestamp column.
	 */
	public synchronized int updateRangeLong(final long beginRange, final long endRange, final String colname, final long value) {
		final ContentValues values = new ContentValues();
		values.put(colname, value);
		return updateTimestampRange(beginRange, endRange, values);
	}
	public synchronized int updateRangeString(final long beginRange, final long endRange, final String colname, final String value) {
		final ContentValues values = new ContentValues();
		values.put(colname, value);
		return updateTimestampRange(beginRange, endRange, values);
	}
	public synchronized int updateRangeBlob(final long beginRange, final long endRange, final String colname, final byte[] value) {
		final ContentValues values = new ContentValues();
		values.put(colname, value);
		return updateTimestampRange(beginRange, endRange, values);
	}
	/**
	 * Listeners are told only when at least one row changed. The range updaters never notify.
	 */
	public synchronized int updateLongByTimestamp(final long timestamp, final String column, final long value) {
		final ContentValues values = new ContentValues();
		values.put(column, value);
		// updateByTimestamp returns the number of rows changed, which decides whether listeners
		// are told below.
		final int ret = updateByTimestamp(timestamp, values);
		if(ret > 0)
			notifier.dispatch(new NamedTimestamp(timestamp, column, value));
		return ret;
	}
	/**
	 * Sends a marker only; callers choose when the upload list has changed enough to notify.
	 */
	public void notifyUploadsChanged() {
		notifier.dispatch(new UploadEventTag());
	}
	/**
	 * Sends the capture marker that listeners use to learn uploads were skipped; no rows are
	 * touched here.
	 */
	public void notifyUploadsSkipped() {
		notifier.dispatch(new CaptureEventTag());
	}

	/**
	 * Marks uploads as finished: with all set every event gets status 4, otherwise sleep events
	 * get status 3 and every other event status 4.
	 */
	public synchronized int clearUploads(final boolean all) {
		// In the non-all branch the order matters: sleep rows are set to 3 first, then the second
		// update skips every row now at 3. With 5 rows of which 2 are sleep events, count is 2 + 3
		// = 5. Listeners are notified even when no row changed.
		int count = 0;
		if (all) {
			final ContentValues values = new ContentValues();
			values.put("upload_status", 4);
			count += getWritableDatabase().update("events", values, null, null);
		} else {
			final ContentValues sleepValues = new ContentValues();
			sleepValues.put("upload_status", 3);
			count += getWritableDatabase().update("events", sleepValues, "event_type=1", null);
			final ContentValues values = new ContentValues();
			values.put("upload_status", 4);
			count += getWritableDatabase().update("events", values, "upload_status!=3", null);
		}
		notifier.dispatch(new SessionEventTag());
		return count;
	}
	/**
	 * End sector 0 is how a capture still in progress is stored; the first matching row is
	 * returned, or null when none exists.
	 */
	public synchronized DataEvent findCapturingEvent(final DataEvent e) {
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor c = db.rawQuery("SELECT * FROM events WHERE start_sector=? AND end_sector=? AND fb_id=?",
				new String[] {String.valueOf(e.originalStartSector), String.valueOf(0), String.valueOf(e.captureBlockIndex)});

		DataEvent match = null;
		if(c.moveToFirst())
			match = readEvent(c);
		c.close();

		return match;
	}
	public synchronized boolean hasCapturingEvent(final DataEvent e) {
		return findCapturingEvent(e) != null;
	}
	/**
	 * Counts rows that have at least one upload flag set and are in status 0, 1, 2 or 5. A null
	 * type counts all event types, the four listed classes select their event_type, and any other
	 * class, RecoveryEvent included, returns 0.
	 */
	public synchronized int countUploads(final Class<?> type) {
		String selection = "(upload_3g=1 OR upload_wifi=1) AND " +
				"(upload_status=0 OR upload_status=1 OR upload_status=5 OR upload_status=2)";

		Cursor c = null;
		try {
			if (type == null)
				c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events WHERE " + selection,	null);
			else if (type == PrePostEvent.class)
				c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events WHERE event_type=? AND " + selection,
						new String[] { Integer.toString(3) });
			else if (type == WhenTrueEvent.class)
				c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events WHERE event_type=? AND " + selection,
						new String[] { Integer.toString(2) });
			else if (type == SleepEvent.class)
				c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events WHERE event_type=? AND " + selection,
						new String[] { Integer.toString(1) });
			else if (type == ManualEvent.class)
				c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events WHERE event_type=? AND " + selection,
						new String[] { Integer.toString(4) });
			else
				return 0;
			// COUNT(*) always yields exactly one row, so moving to it before reading column 0
			// cannot fail on an empty table.
			c.moveToNext();
			return c.getInt(0);
		}
		catch (Exception e) {
			Log.e("DataEventDB", e.getMessage());
			// Any query error is reported as zero rows, so isDatabaseFull then reports the table
			// as not full.
			return 0;
		} finally {
			if (c != null)
				c.close();
		}
	}
	public synchronized boolean isDatabaseFull() {
		if (countUploads(null) > MAX_UPLOADS) {
			LogDatabase.debug("DataEventDB", "Rejected new upload: event database is full", false);
			return true;
		}
		return false;
	}
	/**
	 * Returns rows in status 0, 1, 2 or 5 in insertion order; the caller owns and must close the
	 * cursor.
	 */
	public synchronized Cursor queryPending() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM events WHERE " +
				"(upload_status=0 OR upload_status=1 OR upload_status=5 OR upload_status=2)" +
				" ORDER BY _id ASC", null);
		return c;
	}
	/**
	 * Returns every row whose status is not 4, including skipped (7) and state 6 rows.
	 */
	public synchronized Cursor queryNotUploaded() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM events WHERE upload_status!=4 ORDER BY _id ASC",
				null);
		return c;
	}
	/**
	 * Status 0 is left out, so a freshly added pending row is not yet ready for upload. With
	 * sorting on, lower priority values come first and ties fall back to insertion order.
	 */
	public synchronized Cursor queryCellularReady(final boolean sortByPriority) {
		final SQLiteDatabase db = getReadableDatabase();
		
		final String sql = sortByPriority
				? "SELECT * FROM events WHERE upload_3g=1 AND (upload_status=1 OR upload_status=5 OR upload_status=2)" +
					" ORDER BY priority ASC, _id ASC"
				: "SELECT * FROM events WHERE upload_3g=1 AND (upload_status=1 OR upload_status=5 OR upload_status=2)" +
					" ORDER BY _id ASC";
		
		final Cursor c = db.rawQuery(sql, null);
		return c;
	}
	/**
	 * Same ready set and ordering as the cellular query, filtered on the wifi flag instead.
	 */
	public synchronized Cursor queryWifiReady(boolean sortByPriority) {
		final SQLiteDatabase db = getReadableDatabase();
		
		final String sql = sortByPriority
				? "SELECT * FROM events WHERE upload_wifi=1 AND (upload_status=1 OR upload_status=5 OR upload_status=2)" +
					" ORDER BY priority ASC, _id ASC"
				: "SELECT * FROM events WHERE upload_wifi=1 AND (upload_status=1 OR upload_status=5 OR upload_status=2)" +
					" ORDER BY _id ASC";
		
		final Cursor c = db.rawQuery(sql, null);
		return c;
	}
	public synchronized boolean hasCellularUploads() {
		// Order does not matter for an existence check, so the cheaper unsorted query is used.
		final Cursor c = queryCellularReady(false);
		final boolean found = c.moveToFirst();
		c.close();
		return found;
	}
	public synchronized boolean hasWifiUploads() {
		final Cursor c = queryWifiReady(false);
		final boolean found = c.moveToFirst();
		c.close();
		return found;
	}
	/**
	 * Column names do not follow field names. timestamp holds id and last_icb_index holds
	 * segmentsUploaded. copyFromCursor must keep the same mapping.
	 */
	protected ContentValues toContentValues(DataEvent e) {
		ContentValues values = new ContentValues();
		values.put("timestamp", e.id);
		values.put("event_type", e.getType());
		values.put("start_sector", e.startSector);
		values.put("end_sector", e.endSector);
		values.put("start_time", e.utcStart);
		values.put("end_time", e.utcEnd);
		// Only PrePostEvent rows carry pre-trigger data; every other type writes 0 so the columns
		// are never null.
		if (e instanceof PrePostEvent) {
			PrePostEvent ppe = (PrePostEvent) e;
			values.put("pre_trigger_type", ppe.preTriggerType);
			values.put("pre_trigger_msgs_or_millis", ppe.preTriggerSize);
		}
		else {
			values.put("pre_trigger_type", 0);
			values.put("pre_trigger_msgs_or_millis", 0);
		}
		values.put("fb_id", e.captureBlockIndex);
		values.put("upload_wifi", e.wifiUpload ? 1 : 0);
		values.put("upload_3g", e.cellularUpload ? 1 : 0);
		values.put("upload_status", e.state);
		values.put("upload_sequence", e.sequence);
		values.put("last_icb_index", e.segmentsUploaded);
		values.put("priority", e.priority);
		values.put("script_md5", e.scriptMd5);		
		values.put("collection", e.displayName);
		values.put("start_record_offset", e.startOffset);
		values.put("end_record_offset", e.endOffset);
		values.put("coremini_create_time", e.coreMiniCreateTime);
		values.put("coremini_version", e.coreMiniVersion);
		return values;
	}
	/**
	 * Returns matching rows newest first, or an empty list when none match. readEvent returns null
	 * for an unknown event_type, and that null is added to the list.
	 */
	public synchronized ArrayList<DataEvent> getEventsByStatus(final int status) {
		final SQLiteDatabase db = getReadableDatabase();

		ArrayList events = new ArrayList();
		Cursor c = db.query("events", null, "upload_status=?",
				new String[] { Long.toString(status) }, null, null, "_id DESC");

		if (c.moveToFirst()) {
			events = new ArrayList();
			do {
				events.add(readEvent(c));
			} while (c.moveToNext());
		}

		c.close();
		return events;
	}
	/**
	 * Looks up by event id stored in the timestamp column and returns the first match or null.
	 */
	public synchronized DataEvent getEventByTimestamp(final long timestamp) {
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor c = db.query("events", null, "timestamp=?",
				new String[] { Long.toString(timestamp) }, null, null, null);
		final DataEvent event = c.moveToFirst() ? readEvent(c) : null;
		c.close();
		return event;
	}
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// _id grows with each insert and supplies the insertion order used by the ORDER BY _id
		// queries; timestamp holds the event id and is the only required column besides it.
		db.execSQL("CREATE TABLE events ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT" +
				", timestamp INTEGER NOT NULL" +
				", event_type INTEGER" +
				", start_sector INTEGER" +
				", end_sector INTEGER" +
				", start_time INTEGER" +
				", end_time INTEGER" +
				", pre_trigger_type TINYINT" +
				", pre_trigger_msgs_or_millis INTEGER" +
				", fb_id INTEGER" +
				", upload_wifi TINYINT" +
				", upload_3g TINYINT" +
				", last_icb_index INTEGER" +
				", upload_status INTEGER" +
				", upload_sequence INTEGER" +
				", priority INTEGER" +
				", script_md5 BLOB" +
				", collection TEXT" +
				", start_record_offset INTEGER" +
				", end_record_offset INTEGER" +
				", coremini_create_time INTEGER" +
				", coremini_version INTEGER" +
				");");
	}
	
	/**
	 * Queries the uploads that are ready for the current network type, or returns null when
	 * the network type is unknown or uploads on it are disabled.
	 * A low priority wifi network is treated like a cellular one.
	 */
	public synchronized Cursor queryReadyUploads(boolean sortByPriority) {
        // A low priority wifi connection replaces the reported type before the null check, so it
        // is routed to the cellular queue and the cellular setting.
        NetworkType netType = ConnectionManager.getInstance().getNetworkType();
        if(ConnectionManager.getInstance().isOnLowPriorityWifi()) {
            netType = NetworkType.CELLULAR;
        }
        if (netType == null) // switching networks - do nothing for now
            LogDatabase.debug("DataEventDB", "Failed to get first ready event by network, unable to determine network type",
                    false);
        else switch (netType) {
            case CELLULAR:
                if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.CELLULAR_UPLOAD_ENABLED, true))
                    return queryCellularReady(sortByPriority);
                break;
            case WIFI:
                if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.WIFI_UPLOAD_ENABLED, true))
                    return queryWifiReady(sortByPriority);
                break;
            // Ethernet shares the wifi queue, and any other type falls through to null.
            default:
                // Ethernet uses the wifi queue without checking the setting
                if (netType == NetworkType.ETHERNET)
                    return queryWifiReady(sortByPriority);
                break;
        }

        // Callers must handle null, which covers an unknown network and a disabled upload setting
        // alike.
        return null;
	}
	public synchronized Cursor queryByStatus(final int status) {
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor c = db.query("events", null, "upload_status=?",
				new String[] { Integer.toString(status) }, null, null, "_id ASC");
		return c;
	}
	@SneakyThrows
	protected synchronized long getPendingUploadSize() {
		final Cursor c = queryReadyUploads(false);
		if (c == null) throw new Exception("cursor is null");
		// An empty ready queue is an error here rather than zero, which makes computeSkipTarget
		// and in turn skipPendingUploads abort.
		if (!c.moveToFirst()) {
			c.close();
			throw new Exception("no pending uploads in queue");
		}
		final DataEvent firstEvent = readEvent(c);
		if(firstEvent == null) {
			c.close();
			throw new Exception("invalid event type");
		}
		if (!c.moveToLast()) {
			c.close();
			throw new Exception("no pending uploads in queue");
		}
		final DataEvent lastEvent = readEvent(c);
		if(lastEvent == null) {
			c.close();
			throw new Exception("invalid event type");
		}
		c.close();
		return SdCardReader.getInstance().countSectors(firstEvent.startSector, lastEvent.endSector);
	}
	/**
	 * Chooses the subclass from event_type: 4 manual, 5 recovery, 2 when-true, 1 sleep, 3
	 * pre/post. Any other value returns null, so callers check the result before use.
	 */
	public static DataEvent readEvent(final Cursor c) {
		DataEvent e = null;
		final int type = c.getInt(c.getColumnIndex("event_type"));
		switch(type) {
		case 4:
			e = new ManualEvent();
			copyFromCursor(e, c);
			break;
		case 5:
			e = new RecoveryEvent();
			copyFromCursor(e, c);
			break;
		case 2:
			e = new WhenTrueEvent();
			copyFromCursor(e, c);
			break;
		case 1:
			e = readSleepEvent(c);
			break;
		case 3:
			PrePostEvent ppe = new PrePostEvent();
			copyFromCursor(ppe, c);
			// Only type 3 reads the pre-trigger columns back, matching toContentValues, which
			// writes real values only for PrePostEvent.
			ppe.preTriggerType = c.getInt(c.getColumnIndex("pre_trigger_type"));
			ppe.preTriggerSize = c.getInt(c.getColumnIndex("pre_trigger_msgs_or_millis"));
			e = ppe;
			break;
		}
		return e;
	}
	/**
	 * Reads the columns written by toContentValues into the event fields, including the timestamp
	 * column into id and last_icb_index into segmentsUploaded; the upload flags turn any non-zero
	 * value into true.
	 */
	private static void copyFromCursor(DataEvent e, Cursor c) {
		e.id = c.getLong(c.getColumnIndex("timestamp"));
		e.startSector = c.getInt(c.getColumnIndex("start_sector"));
		e.endSector = c.getInt(c.getColumnIndex("end_sector"));
		e.utcStart = c.getLong(c.getColumnIndex("start_time"));
		e.utcEnd = c.getLong(c.getColumnIndex("end_time"));
		e.captureBlockIndex = c.getInt(c.getColumnIndex("fb_id"));
		e.wifiUpload = c.getInt(c.getColumnIndex("upload_wifi")) != 0;
		e.cellularUpload = c.getInt(c.getColumnIndex("upload_3g")) != 0;
		e.segmentsUploaded = c.getInt(c.getColumnIndex("last_icb_index"));
		e.state = c.getInt(c.getColumnIndex("upload_status"));
		e.sequence = c.getLong(c.getColumnIndex("upload_sequence"));
		e.priority = c.getInt(c.getColumnIndex("priority"));
		e.scriptMd5 = c.getBlob(c.getColumnIndex("script_md5"));
		e.displayName = c.getString(c.getColumnIndex("collection"));
		e.startOffset = c.getInt(c.getColumnIndex("start_record_offset"));
		e.endOffset = c.getInt(c.getColumnIndex("end_record_offset"));
		e.coreMiniCreateTime = c.getLong(c.getColumnIndex("coremini_create_time"));
		e.coreMiniVersion = c.getInt(c.getColumnIndex("coremini_version"));
	}
	/**
	 * Public so that callers holding a cursor on sleep rows can read them without the type switch.
	 */
	public static SleepEvent readSleepEvent(final Cursor c) {
		SleepEvent e = new SleepEvent();
		copyFromCursor(e, c);
		return e;
	}
	/**
	 * Checks whether the SD card still holds the data an event was recorded from. A missing start
	 * time, an unreadable last sector or an unreadable card timestamp all count as valid; a start
	 * sector beyond the card's last sector is invalid. Otherwise the card timestamp at the start
	 * sector and offset must be within 5 minutes of utcStart: start 1,000,000 with card 1,120,000
	 * gives a 120,000 ms delta and passes, while card 1,400,000 gives 400,000 ms and fails.
	 */
	public static boolean isEventStillValid(final DataEvent e) {
		final SdCardReader reader = SdCardReader.getInstance();
		if (e.utcStart == 0) return true; // cant check
		Long lastSector = null;
		try { lastSector = reader.getLastSector(); } catch (IOException e1) { }
		
		if(lastSector == null) 
			return true; // unsure if still valid, just try to run it
		else if(e.startSector > lastSector) {
			LogDatabase.debug("DataEventDB", "Event not valid, current SD card is smaller than previous", false);
			return false; // start sector lies beyond the size of a card, event is definitely invalid, not running it
		}

		long cardTimestamp = 0;
		try { 
            cardTimestamp = reader.readSectorTimestamp(e.startSector, e.startOffset);
		} catch (IOException e1) { 
            LogDatabase.debug("DataEventDB", "Couldn't validate event: "+e1.getMessage(), false); 
		}
		if (cardTimestamp == 0) return true; // can't be sure, but try it
		else if(cardTimestamp == e.utcStart) return true;
		
		// look for differences within 5 minutes
		else if (Math.abs(cardTimestamp - e.utcStart) < 5 * 60 * 1000) {
			try {
                LogDatabase.debug("DataEventDB", "MISMATCH - "
                                + "timestamp=" + e.utcStart
                                + ", read=" + cardTimestamp
                                + ", delta=" + Math.abs(cardTimestamp - e.utcStart) + "ms"
                                + ", id=" + e.id, false);

                // seeking to the first log sector invalidates the SD card cache
                LogDatabase.debug("DataEventDB", "Invalidating SD Card cache by seeking to first log sector", false);
                final CoreMiniHeader header = CoreMiniManager.INSTANCE.getHeader();
                // payloadSize serves as the first log sector; with no header or a size of 0 the
                // seek is skipped and the event is still treated as valid.
                if (header != null && header.payloadSize > 0) {
                    synchronized (LOCK) {
                        SdCardReader.getInstance().skipToSector(header.payloadSize);
                    }
                }

            } catch (IOException e1) {
                LogDatabase.debug("DataEventDB", "Couldn't seek to first log sector: "+e1.getMessage(), false);
            }
			return true;
		} else {
			LogDatabase.debug("DataEventDB", e + " no longer valid: original start = " + e.utcStart + ", card start = " + cardTimestamp, false);
			return false;
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions before 6 are dropped and rebuilt, which discards every stored event.
		if (oldVersion < 6) {
			db.execSQL("DROP TABLE IF EXISTS events");
			onCreate(db);
			return;
		}
		
		// Each step adds only the columns of later versions, so going from 9 to 12 adds the two
		// offset columns, coremini_create_time and coremini_version. One catch wraps the whole
		// sequence, so after an ALTER fails the remaining ones in it do not run.
		try {
			if (oldVersion < 7)
				db.execSQL("ALTER TABLE events ADD COLUMN priority INTEGER DEFAULT 0");
			if (oldVersion < 8)
				db.execSQL("ALTER TABLE events ADD COLUMN script_md5 BLOB DEFAULT NULL");
			if (oldVersion < 9) 
				db.execSQL("ALTER TABLE events ADD COLUMN collection TEXT DEFAULT NULL");
			if (oldVersion < 10) {
				db.execSQL("ALTER TABLE events ADD COLUMN start_record_offset INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE events ADD COLUMN end_record_offset INTEGER DEFAULT 0");
			} if (oldVersion < 11) 
				db.execSQL("ALTER TABLE events ADD COLUMN coremini_create_time INTEGER DEFAULT 0");
			if (oldVersion < 12) 
				db.execSQL("ALTER TABLE events ADD COLUMN coremini_version INTEGER DEFAULT 0");
		} catch (SQLiteException e) {
			LogDatabase.debug("DataEventDB", "Altering DataEvent DB, tried to add column that already exists, going from version " 
						+ oldVersion + " to version " + newVersion, false);
		}
	}
	
	/**
	 * Updates the rows with the given unix timestamp.
	 * @return the number of updated rows
	 */
	private synchronized int updateByTimestamp(long id, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		return db.update("events", values, "timestamp=?",
				new String[] { Long.toString(id) });
	}
	/**
	 * As the above method but takes a range of unix timestamps, i.e. the rows with the passed
	 * start and end timestamps.
	 */
	private synchronized int updateTimestampRange(long beginInc, long endInc, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		return db.update("events", values, "timestamp>=? AND timestamp<=?",
				new String[] { Long.toString(beginInc), Long.toString(endInc) });
	}
	/**
	 * The sleep row with the highest _id, which is the one inserted last, or null when no sleep
	 * event is stored.
	 */
	public synchronized SleepEvent getLatestSleepEvent() {
		final SQLiteDatabase db = getReadableDatabase();
		SleepEvent sleepEvent = null;
		final Cursor c = db.query("events", null, "event_type=1",
				null, null, null, "_id DESC");
		if (c.moveToFirst()) {
			sleepEvent = readSleepEvent(c);
		}
		c.close();
		return sleepEvent;
	}
	/**
	 * Returns the pending row with the lowest start sector at or after the given sector. When none
	 * lies ahead, the search wraps to the lowest start sector overall, so with pending rows at
	 * sectors 50 and 200 a call with 300 returns the row at 50.
	 */
	public synchronized DataEvent getNextPendingEvent(final long startSector) {
		final SQLiteDatabase db = getReadableDatabase();
		
		DataEvent pending = null;
		
		Cursor c = db.rawQuery("SELECT * FROM events WHERE start_sector>=? AND (upload_status=0"
				+ " OR upload_status=1 OR upload_status=5 OR upload_status=2) ORDER BY start_sector ASC",
				new String[] { Long.toString(startSector) });
		
		if (c.moveToFirst()) 
			pending = readEvent(c);
		
		c.close();
		
		// The second query is the same with a bound of 0, i.e. the whole pending set, and returns
		// null only when nothing is pending.
		if (pending == null) {
			c = db.rawQuery("SELECT * FROM events WHERE start_sector>=? AND (upload_status=0"
				+ " OR upload_status=1 OR upload_status=5 OR upload_status=2) ORDER BY start_sector ASC",
				new String[] { "0" });
			
			if (c.moveToFirst())
				pending = readEvent(c);
			
			c.close();
		}
		
		return pending;
	}
	
	/**
	 * Marks the pending uploads between the given sector and the computed skip target as skipped,
	 * so they are uploaded after the rest of the pending uploads.
	 * @param startSector the logging sector to skip past
	 */
	public synchronized void skipPendingUploads(final long startSector) {
		// find a target sector
		
		final int percentage = AppPreferences.getInstance().getIntPref(PreferenceKey.SKIP_PERCENTAGE, 0);
		
		long target = 0;
		
		// Any failure to compute a target, including an empty ready queue or a missing CoreMini
		// header, ends the skip with only a log line.
		try {
			target = computeSkipTarget(startSector, percentage);
		} catch (Exception e) {
			LogDatabase.debug("DataEventDB", "Failed to skip pending uploads to get ahead of logging sector: " + e.getMessage(), false);
			return;
		}
		
		// The skip range is found by sector and then applied by id: the next pending row from the
		// logging sector and the next pending row from the target.
		final DataEvent pendingTimestampBegin = getNextPendingEvent(startSector);
		final DataEvent pendingTimestampEnd = getNextPendingEvent(target);
		
		// note: getNextPendingEvent is guaranteed to be non-null if exceptions were not thrown by computeSkipTarget		
		final int skippedCount;
		// The range is inclusive on timestamps, not sectors. If the end event has a lower
		// timestamp than the begin event, no row matches and the failure branch logs. Only the
		// pending rows in it are skipped.
		final ContentValues skipped = new ContentValues();
		// Status 7 leaves the pending, ready and count queries until resetSkippedUploads moves it
		// back to 0.
		skipped.put("upload_status", 7);
		skippedCount = getWritableDatabase().update("events", skipped, "timestamp>=? AND timestamp<=? AND (upload_status=0"
				+ " OR upload_status=1 OR upload_status=5 OR upload_status=2)",
				new String[] { Long.toString(pendingTimestampBegin.id), Long.toString(pendingTimestampEnd.id) });
		if (skippedCount > 0) {
			// With exactly one skipped row only the begin event is named, since the range held a
			// single pending row.
			if (skippedCount == 1) {
				LogDatabase.output("DataEventDB", "Skipping " + pendingTimestampBegin.describe() + " to get ahead of logging sector. They will attempt to be uploaded after the rest of the pending uploads have been uploaded.", false);
			} else {
				LogDatabase.output("DataEventDB", "Skipping " + skippedCount + 
						" events between " + pendingTimestampBegin.describe() + 
						" and " + pendingTimestampEnd.describe() + 
						" to get ahead of logging sector. They will attempt to be uploaded after the rest of the pending uploads have been uploaded.", false);
			}
		} else {
			LogDatabase.debug("DataEventDB", "Failed to find any pending uploads to skip to get ahead of logging sector", false);
		}
	}
	/**
	 * Computes the sector to skip to, covering the given percentage of the pending uploads.
	 * @param startSector the logging sector to skip past
	 * @param percentage the percentage of pending uploads to cover in the skip
	 * @return the card sector at the end of the skip
	 */
	@SneakyThrows
	protected synchronized long computeSkipTarget(final long startSector, final int percentage) {
		
		final CoreMiniHeader header = CoreMiniManager.INSTANCE.getHeader();
		// A start sector below payloadSize lies before the first log sector, so no skip target is
		// computed for it.
		if (header == null) 
			throw new Exception("coremini header is not available");
		else if (startSector < header.payloadSize) 
			throw new Exception("invalid skip section start sector");
		
		// now determine sectors required to cover upload amount
		final long required = ((long) Math.ceil(WiViUtils.percentOf(getPendingUploadSize(), percentage)));
		
		// return the sector accounting for circular buffer
		return SdCardReader.getInstance().toCardSector(startSector + required);
	}

}
