/*
 * Uploads a leftover crash report. On start, it looks for crashReport.log in the app's external
 * files directory. If the file is there, it renames it after the current time and schedules it as
 * a LOG upload that is zipped and deleted when done. It then also schedules the general log and
 * logcat uploads. While running, it listens to the file-event database and deletes the report file
 * once the matching file event's status becomes 3.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.device.LogcatUploader;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.fileevent.FileEventFieldUpdatedEvent;
import com.pelvono.wivi.protocol.client.Client;

import java.io.File;

public class CrashReport extends StateMachine implements EventListener {
    private File reportFile;

    @Override
    public void onStart() {
        // The listener is added before the existence check, so it stays registered until onStop
        // even when no report exists.
        FileEventDatabase.getInstance().addListener(this);

        // reportFile is set before the early return, so onEvent still has a path to compare
        // against when no report was found.
        reportFile = new File(App.getContext().getExternalFilesDir(null), "crashReport.log");

        if (!reportFile.exists()) return;

        LogDatabase.output(getLogTag(), "Detected uncaught exceptions, uploading all logs", false);

        FileEventDatabase database = FileEventDatabase.getInstance();
        long uploadTimestamp = System.currentTimeMillis();
        // The same timestamp both names the file and keys the event. For example, 12345 yields
        // 12345.log with event.timestamp 12345.
        File newName = new File(App.getContext().getExternalFilesDir(null), uploadTimestamp + ".log");
        // If the rename fails, reportFile still points at crashReport.log, and that file is what
        // gets scheduled.
        if(!reportFile.renameTo(newName)) {
            LogDatabase.debug(getLogTag(), "Failed to rename crash report, uploading it as CrashReport.log", false);
        } else {
            reportFile = newName;
        }

        FileEvent event = new FileEvent();
        event.timestamp = uploadTimestamp;
        event.path = reportFile.getPath();
        event.size = reportFile.length();
        event.type = Client.UploadStart.Type.LOG;
        event.sequence = 0L;
        event.resume = 0L;
        event.status = 0;
        event.md5 = WiViUtils.md5OfFile(reportFile);
        event.deleteWhenDone = true;
        event.needToZip = true;

        // A false result means an event for this path is already queued, so no second one is
        // added.
        if (!database.isNewPath(event)) {
            LogDatabase.debug(getLogTag(), "Failed to schedule crash report upload, one is already scheduled", false);
        } else {
            if(database.addEvent(event)) {
                LogDatabase.output(getLogTag(), "Crash Report Upload scheduled", false);
            } else {
                LogDatabase.error(getLogTag(), "Failed to schedule crash report upload");
            }
        }

        // These two uploads are scheduled whenever a report file existed, whether or not the
        // crash-report event was added.
        LogDatabase.getInstance().scheduleUpload();
        LogcatUploader.getInstance().scheduleLogcatUpload();
    }

    @Override
    public void onStop() {
        FileEventDatabase.getInstance().removeListener(this);
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public void onEvent(EventSource eventsource, Event event) {
        if (event instanceof FileEventFieldUpdatedEvent) {
            FileEventFieldUpdatedEvent updateEvent = (FileEventFieldUpdatedEvent) event;
            // Only a status update to 3 is acted on. Updates to other columns or values are
            // ignored.
            if (updateEvent.column.equalsIgnoreCase("status") && updateEvent.value == 3L) {

                FileEvent newEvent = FileEventDatabase.getInstance().getEventFromReadableDb(updateEvent.timestamp);
                // Updates for files other than the report return here, so only the report file
                // itself is removed from disk.
                if (!newEvent.path.equals(reportFile.getPath())) return;
                if (reportFile.exists()) reportFile.delete();
            }
        }
    }
}
