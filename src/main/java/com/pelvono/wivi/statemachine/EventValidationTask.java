/*
 * Timer task that retires stale data events that were never uploaded. It walks queryNotUploaded in
 * cursor order and skips rows that read as null. Each event that is no longer valid gets
 * upload_status 4 in the database, and the same change is dispatched through the validator's
 * dispatcher. The walk stops at the first still-valid event, so later rows are not examined.
 */
package com.pelvono.wivi.statemachine;

import android.database.Cursor;
import android.util.Log;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.NamedTimestamp;

import java.util.TimerTask;

class EventValidationTask extends TimerTask {
    final EventValidator validator;

    EventValidationTask(EventValidator validator) {
        this.validator = validator;
    }

    @Override
    public void run() {
        Log.d(validator.getLogTag(), "Validating events");

        Cursor cursor = DataEventDatabase.getInstance().queryNotUploaded();
        while (cursor.moveToNext()) {
            DataEvent event = DataEventDatabase.readEvent(cursor);
            if (event == null) {
                Log.e(validator.getLogTag(), "Read null event from getEventFromCursor, cursor=" + cursor);
                continue;
            }
            // stop at the first event that is still valid
            if (DataEventDatabase.isEventStillValid(event)) {
                // Invalid events after this one stay unchanged in this run.
                break;
            }
            // State 3 is only logged, while any other state raises an alert. Either way,
            // upload_status becomes 4 and the change is dispatched.
            if (event.state == 3) {
                LogDatabase.debug(validator.getLogTag(), "Unarchived " + event, false);
            } else {
                AlertDatabase.getInstance().enqueue(AlertDatabase.TAG, "Skipping " + event + ", original data has been overwritten");
            }
            DataEventDatabase.getInstance().updateLongByTimestamp(event.id, "upload_status", 4L);

            // The dispatch carries the same id, field and value as the database write, so
            // listeners see the new status.
            validator.dispatcher.dispatch(new NamedTimestamp(event.id,
                    "upload_status", 4L));
        }
        cursor.close();

        Log.d(validator.getLogTag(), "Done validating events");
    }
}
