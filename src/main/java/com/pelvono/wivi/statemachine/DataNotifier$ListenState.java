/*
 * Links the local data-event and file-event databases with the server's availability acks. On
 * entry it listens to both databases and queues four notifier runs on one single-thread executor.
 * Later database events queue only the matching run, so runs never overlap and execute in order.
 * handleMessage applies acks: an availability ack moves a data or file event from status 0 to its
 * next status. An unavailability ack deletes a data event in state 4 or a file event with status
 * 3. pendingIds and removedIds are package-visible sets that acks remove ids from, and each
 * runnable receives this state object.
 */
package com.pelvono.wivi.statemachine;

import android.util.Log;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.EventWrapper;
import com.pelvono.wivi.dataevent.NamedTimestamp;
import com.pelvono.wivi.dataevent.SessionEventTag;
import com.pelvono.wivi.dataevent.SleepEvent;
import com.pelvono.wivi.fileevent.AllFileEventsDoneEvent;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventAddedEvent;
import com.pelvono.wivi.fileevent.FileEventFieldUpdatedEvent;
import com.pelvono.wivi.protocol.server.Server;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class DataNotifier$ListenState extends State implements EventListener {
    /**
     * A single thread means a run queued by an event never overlaps a run that is already
     * executing.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Ids are the ack id, that is, a data event's id or a file event's timestamp.
     */
    Set pendingIds;
    Set removedIds;
    final DataNotifier notifier;
    
    DataNotifier$ListenState(final DataNotifier datanotifier) {
        super();
        pendingIds = new HashSet();
        removedIds = new HashSet();
        notifier = datanotifier;
    }

    @Override
    public void onEnter() {
        // Listeners are registered before the first runs are queued. A change that lands in
        // between still queues its own run.
        notifier.dataEvents.addListener(this);
        notifier.fileEvents.addListener(this);
        executor.execute(new UnprocessedDataNotifier(this));
        executor.execute(new DataFinishedNotifier(this));
        executor.execute(new FileEventNotifier(this));
        executor.execute(new FileFinishedNotifier(this));
    }

    @Override
    public void onEvent(EventSource eventsource, Event event) {
        // Each event type queues only the run it affects. For example, a new file event queues
        // just FileEventNotifier.
        if(event instanceof EventWrapper)
            executor.execute(new UnprocessedDataNotifier(this));
        else
        if(event instanceof NamedTimestamp) {
            NamedTimestamp namedtimestamp = (NamedTimestamp)event;
            // Only an upload_status entry whose value equals 4 schedules a finished-data
            // run; any other NamedTimestamp is ignored.
            if(namedtimestamp.column.equalsIgnoreCase("upload_status") && namedtimestamp.value == 4)
                executor.execute(new DataFinishedNotifier(this));
        } else
        if(event instanceof SessionEventTag)
            executor.execute(new DataFinishedNotifier(this));
        else
        if(event instanceof FileEventAddedEvent)
            executor.execute(new FileEventNotifier(this));
        else
        if(event instanceof FileEventFieldUpdatedEvent) {
            FileEventFieldUpdatedEvent fileeventfieldupdatedevent = (FileEventFieldUpdatedEvent)event;
            // A file event whose status changes to 3 queues a finished-files run. So does an
            // AllFileEventsDoneEvent, which needs no field check.
            if(fileeventfieldupdatedevent.column.equalsIgnoreCase("status") && fileeventfieldupdatedevent.value == 3)
                executor.execute(new FileFinishedNotifier(this));
        } else
            if(event instanceof AllFileEventsDoneEvent)
                executor.execute(new FileFinishedNotifier(this));
    }

    @Override
    public void handleMessage(Server.ServerMessage servermessage) {

        if (servermessage.hasDataAvailableAck()) {
            final Server.DataAvailableAck dataAck = servermessage.getDataAvailableAck();
            // The ack id is looked up in both databases. If a data event and a file event share
            // that id, one ack updates both.
            final DataEvent dataEvent = notifier.dataEvents.getEventByTimestamp(dataAck.getId());
            final FileEvent fileEvent = notifier.fileEvents.getEventByTimestamp(dataAck.getId());

            if (dataEvent != null) {
                // Only state 0 is advanced. An ack for an event in any other state is logged and
                // changes nothing.
                if (dataEvent.state == 0) {
                    // When neither cellular nor Wi-Fi upload was requested, a SleepEvent is set to
                    // 3 and any other event to 4. With either flag set, the event is set to 1.
                    if (!dataEvent.cellularUpload && !dataEvent.wifiUpload) {
                        if (dataEvent instanceof SleepEvent) {
                            notifier.dataEvents.updateLongByTimestamp(dataEvent.id, "upload_status", 3L);
                            Log.d(notifier.getLogTag(), "Updated " + dataEvent + " as archived (no 3g/wifi req)");
                        } else {
                            notifier.dataEvents.updateLongByTimestamp(dataEvent.id, "upload_status", 4L);
                            LogDatabase.error(notifier.getLogTag(), "Deleting " + dataEvent + ", no upload was requested");
                        }
                    } else {
                        notifier.dataEvents.updateLongByTimestamp(dataEvent.id, "upload_status", 1L);
                        Log.d(notifier.getLogTag(), "Updated " + dataEvent + " as ready for upload");
                    }

                    // The id leaves pendingIds for every state-0 event, whichever of the three
                    // statuses it was given.
                    pendingIds.remove(dataEvent.id);
                } else {
                    Log.e(notifier.getLogTag(), "Received available ack for " + dataEvent + "; but event has invalid status " + dataEvent.state);
                }
            }

            if (fileEvent != null) {
                if (fileEvent.status == 0) {
                    notifier.fileEvents.updateField(fileEvent.timestamp, "status", 1L);
                    Log.d(notifier.getLogTag(), "Updated " + fileEvent + " as ready for upload");
                    pendingIds.remove(fileEvent.timestamp);
                } else {
                    Log.e(notifier.getLogTag(), "Received available ack for " + fileEvent + "; but event has invalid status " + fileEvent.status);
                }
            }

        } else if (servermessage.hasDataUnavailableAck()) {
            final Server.DataUnavailableAck dataUnav = servermessage.getDataUnavailableAck();
            final DataEvent dataEvent = notifier.dataEvents.getEventByTimestamp(dataUnav.getId());
            final FileEvent fileEvent = notifier.fileEvents.getEventByTimestamp(dataUnav.getId());

            if (dataEvent != null) {
                // Only state 4 leads to deletion. Rows in any other state are kept and the
                // mismatch is logged.
                if(dataEvent.state == 4) {
                    notifier.dataEvents.deleteByTimestamp(dataEvent.id);
                    Log.d(notifier.getLogTag(), "Deleted " + dataEvent);
                    removedIds.remove(dataEvent.id);
                } else {
                    Log.e(notifier.getLogTag(), "Received unavailable ack for " + dataEvent + "; but event has invalid status " + dataEvent.state);
                }
            }

            if (fileEvent != null) {
                if (fileEvent.status == 3) {

                    // The file on disk is removed before its row. A delete that fails is not
                    // checked, and the row is deleted anyway.
                    if (fileEvent.deleteWhenDone) {
                        Log.d(notifier.getLogTag(), "Deleting \"" + fileEvent.path + "\"");
                        File file = new File(fileEvent.path);
                        if (file.exists()) file.delete();
                    }
                    notifier.fileEvents.deleteByTimestamp(fileEvent.timestamp);
                    Log.d(notifier.getLogTag(), "Deleted " + fileEvent);
                    removedIds.remove(fileEvent.timestamp);
                } else {
                    Log.e(notifier.getLogTag(), "Received unavailable ack for " + fileEvent + "; but event has invalid status " + fileEvent.status);
                }
            }
        }
    }

    @Override
    public void onExit() {
        notifier.dataEvents.removeListener(this);
        notifier.fileEvents.removeListener(this);
        // shutdownNow interrupts the current run and drops queued ones. Further execute calls on
        // this executor are rejected.
        executor.shutdownNow();
    }
}
