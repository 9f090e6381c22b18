/*
 * Keeps queued alerts moving to the server. On entry it registers with the alert database and
 * queues one upload run on its own single-thread executor, then queues another each time a
 * QueuedAlertEvent arrives. All runs share that executor, so they execute one at a time in the
 * order they were queued. A server AlertAck deletes the alert with the acknowledged id, and exit
 * unregisters the state and stops the executor.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.alerts.QueuedAlertEvent;
import com.pelvono.wivi.protocol.server.Server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AlertUpload$UploadState extends State implements EventListener {
    private final ExecutorService executor;
    long lastUpdate;
    final AlertUpload upload;
    
    AlertUpload$UploadState(final AlertUpload alertupload) {
        
        super();
        executor = Executors.newSingleThreadExecutor();
        upload = alertupload;
    }

    @Override
    public void onEnter() {
        upload.database.addListener(this);
        executor.execute(new AlertUploadRunnable(this));
    }

    @Override
    public void onEvent(EventSource eventsource, Event event) {
        if(event instanceof QueuedAlertEvent)
            executor.execute(new AlertUploadRunnable(this));
    }

    @Override
    public void handleMessage(Server.ServerMessage servermessage) {
        if(!servermessage.hasAlertAck())
            return;
        Server.AlertAck alertack = servermessage.getAlertAck();
        upload.database.deleteAlert(alertack.getId());
    }

    @Override
    public void onExit() {
        upload.database.removeListener(this);
        // shutdownNow interrupts the running task and discards queued ones. Any later execute on
        // this executor is rejected, so a new state object is needed to start uploading again.
        executor.shutdownNow();
    }
}
