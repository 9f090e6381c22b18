/*
 * Keeps job stages in one SQLite table, one row per stage, reached through the getInstance()
 * singleton. Its methods synchronize on the instance. readStage turns a row into a KittStage and
 * toContentValues turns it back, storing enum fields as their names or an empty string and the
 * version map as a JSON object. addStage refuses a stage whose stageNumber already has a row, and
 * getNextStage returns the lowest-numbered stage whose status is 0 or 1.
 */
package com.pelvono.wivi.kitt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pelvono.wivi.App;
import com.pelvono.wivi.FaultTolerantDatabase;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.Version;
import json.JsonObject;
import json.parser.JsonParser;
import json.parser.ParseException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Set;

public class StageDb extends FaultTolerantDatabase {
    private static StageDb instance;
    public StageDb() {
        super(App.getContext(), "Stages.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // stageNumber has no unique constraint; uniqueness is kept only by addStage's isDuplicate
        // check.
        db.execSQL("CREATE TABLE stages ( stageNumber INTEGER, name TEXT, type TEXT, version TEXT, status INTEGER, pid INTEGER, exec TEXT, rebootAfter TINYINT, failures INTEGER, maxFailures INTEGER, maxFailureAction TEXT, postFailureAction TEXT, timeout INTEGER, downloadSequence INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades discard all stored stages rather than migrating them; the table is recreated
        // with the same schema as onCreate.
        db.execSQL("DROP TABLE IF EXISTS stages");
        db.execSQL("CREATE TABLE stages ( stageNumber INTEGER, name TEXT, type TEXT, version TEXT, status INTEGER, pid INTEGER, exec TEXT, rebootAfter TINYINT, failures INTEGER, maxFailures INTEGER, maxFailureAction TEXT, postFailureAction TEXT, timeout INTEGER, downloadSequence INTEGER);");
    }

    /**
     * Lazily creates the single shared instance; synchronized on the class, so concurrent first
     * calls create only one.
     */
    public static synchronized StageDb getInstance() {
        if (instance == null)
            instance = new StageDb();
        return instance;
    }

    /**
     * Rows are matched by stageNumber against stage.index; the return value is the number of rows
     * changed, 0 when the stage has no row.
     */
    private synchronized int updateStage(KittStage stage, ContentValues row) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.update("stages", row, "stageNumber=?", new String[]{String.valueOf(stage.index)});
    }

    /**
     * The column name is used as given, so it must name a column of the stages table.
     */
    public synchronized int updateIntColumn(KittStage stage, String column, int value) {
        ContentValues row = new ContentValues();
        row.put(column, value);
        return updateStage(stage, row);
    }

    public synchronized int updateLongColumn(KittStage stage, String column, long value) {
        ContentValues row = new ContentValues();
        row.put(column, value);
        return updateStage(stage, row);
    }

    /**
     * Returns null both when no row matches and when readStage throws ParseException.
     */
    public synchronized KittStage findStage(int number) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM stages WHERE stageNumber=?", new String[]{String.valueOf(number)});
        KittStage found = null;
        if (cursor.moveToFirst()) {
            try {
                found = readStage(cursor);
            } catch (ParseException e) {
                LogDatabase.error("StageDb", "Failed to get Kitt stage from database: " + e.getMessage());
                cursor.close();
                return null;
            }
        }
        cursor.close();
        return found;
    }

    public synchronized void clearStages() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from stages");
    }

    // Returns true if successful, false if not
    public synchronized boolean addStage(KittStage stage) {
        // Reject stage if it's a duplicate
        if (isDuplicate(stage)) {
            return false;
        }

        // Resets the caller's stage to status 0 before inserting, so a newly added stage can be
        // selected by getNextStage; insert returning -1 means no row was written.
        stage.status = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = toContentValues(stage);
        long id = db.insert("stages", null, values);
        if (id != -1) {
            return true;
        } else {
            LogDatabase.error("StageDb", "Failed to add stage " + stage.name + " to database");
            return false;
        }
    }

    public synchronized long getFirstDownloadSequence() {
        SQLiteDatabase db = this.getReadableDatabase();
        // The query has no ORDER BY, so the row read is whichever SQLite returns first. The result
        // comes from the downloadSequence column, loaded as jobId; -1 means the table is empty or
        // that row failed to parse.
        Cursor cursor = db.rawQuery("select * from stages", null);
        KittStage first = null;

        try {
            if (cursor.moveToFirst()) {
                first = readStage(cursor);
            }
        } catch (ParseException e) {
            LogDatabase.error("StageDb", "Failed to get download sequence from stage: " + e.getMessage());
        } finally {
            cursor.close();
        }
        if (first != null) {
            return first.jobId;
        } else {
            return -1;
        }
    }

    public synchronized boolean isDuplicate(KittStage stage) {
        boolean dupe = false;
        // A stage counts as a duplicate only when findStage returns a stage for its index; a row
        // that fails to parse counts as not found, so it does not block a new insert.
        if (findStage(stage.index) != null) {
            // Stage is a duplicate, so reject it
            LogDatabase.error("StageDb", "Rejected stage: stage " + stage.name + " is a duplicate");
            dupe = true;
        }
        return dupe;
    }

    public synchronized KittStage getNextStage() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Only statuses 0 and 1 are selected and the lowest stageNumber wins; with rows 3 (status
        // 1) and 1 (status 2), stage 3 is returned. A parse failure returns null, just like an
        // empty result.
        Cursor cursor = db.rawQuery("SELECT * FROM stages WHERE (status=0 OR status=1) ORDER BY stageNumber ASC" , null);
        if (cursor.moveToFirst()) {
            KittStage stage = null;
            try {
                stage = readStage(cursor);
            } catch (ParseException e) {
                LogDatabase.error("StageDb", "Failed to get Kitt stage from database: " + e.getMessage());
            }
            cursor.close();
            return stage;
        } else {
            cursor.close();
            return null;
        }
    }

    public synchronized long countStages() {
        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "stages");
    }

    /**
     * Empty strings in type, version, maxFailureAction and postFailureAction read back as null,
     * mirroring how toContentValues writes null fields. Enum names are upper-cased before parsing.
     * An IOException from the JSON reader is rethrown as ParseException, so callers handle a
     * single exception type.
     */
    public static KittStage readStage(Cursor cursor) throws ParseException {
        KittStage stage = new KittStage();
        stage.index = cursor.getInt(cursor.getColumnIndex("stageNumber"));
        stage.name = cursor.getString(cursor.getColumnIndex("name"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        stage.type = !type.equals("") ? StageType.parse(type.toUpperCase()) : null;
        String serializedVersions = cursor.getString(cursor.getColumnIndex("version"));
        HashMap<String, Version> versions = null;
        if (!serializedVersions.equals("")) {
            JsonParser parser = new JsonParser();
            Object parsed;
            try {
                parsed = parser.parse(new StringReader(serializedVersions), null);
            } catch (IOException e) {
                throw new ParseException(-1, 2, e);
            }
            versions = KittStage.parseVersions((JsonObject) parsed);
        }
        stage.version = versions;
        stage.status = cursor.getInt(cursor.getColumnIndex("status"));
        stage.pid = cursor.getInt(cursor.getColumnIndex("pid"));
        stage.exec = cursor.getString(cursor.getColumnIndex("exec"));
        // Only the stored value 1 reads as true; toContentValues writes 1 or 0.
        stage.rebootAfter = cursor.getInt(cursor.getColumnIndex("rebootAfter")) == 1;
        stage.failures = cursor.getInt(cursor.getColumnIndex("failures"));
        stage.maxFailures = cursor.getInt(cursor.getColumnIndex("maxFailures"));
        String maxFailureAction = cursor.getString(cursor.getColumnIndex("maxFailureAction"));
        stage.maxFailureAction = !maxFailureAction.equals("") ? MaxFailureAction.parse(maxFailureAction.toUpperCase()) : null;
        String postFailureAction = cursor.getString(cursor.getColumnIndex("postFailureAction"));
        stage.postFailureAction = !postFailureAction.equals("") ? PostFailureAction.parse(postFailureAction.toUpperCase()) : null;
        stage.timeout = cursor.getLong(cursor.getColumnIndex("timeout"));
        stage.jobId = cursor.getLong(cursor.getColumnIndex("downloadSequence"));
        return stage;
    }

    public static ContentValues toContentValues(KittStage stage) {
        ContentValues values = new ContentValues();
        values.put("stageNumber", stage.index);
        values.put("name", stage.name);
        values.put("type", (stage.type != null) ? stage.type.name() : "");

        String versionJson;
        if (stage.version != null) {
            JsonObject jsonVersions = new JsonObject();
            // Each version is stored under its component name as Version.getValue(); readStage
            // rebuilds the map with KittStage.parseVersions.
            for (String component : (Set<String>) stage.version.keySet()) {
                jsonVersions.put(component, ((Version) stage.version.get(component)).getValue());
            }
            versionJson = JsonObject.serializeMap(jsonVersions);
        } else {
            versionJson = "";
        }
        values.put("version", versionJson);

        values.put("status", stage.status);
        values.put("pid", stage.pid);
        values.put("exec", stage.exec);
        values.put("rebootAfter", stage.rebootAfter ? 1 : 0);
        values.put("failures", stage.failures);
        values.put("maxFailures", stage.maxFailures);
        values.put("maxFailureAction", (stage.maxFailureAction != null) ? stage.maxFailureAction.name() : "");
        values.put("postFailureAction", (stage.postFailureAction != null) ? stage.postFailureAction.name() : "");
        values.put("timeout", stage.timeout);
        values.put("downloadSequence", stage.jobId);
        return values;
    }
}
