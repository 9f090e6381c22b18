/*
 * Announces each queued file event to the server as a DataAvailable message. Timestamps already in
 * the listen state's pendingIds are skipped and each newly sent one is added, so a file is
 * announced at most once per listen state. Both upload flags are always set to true, and sends are
 * spaced 100 ms apart.
 */
package com.pelvono.wivi.statemachine;

import android.util.Log;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.protocol.client.Client;

class FileEventNotifier implements Runnable {
    final DataNotifier$ListenState listenState;

    FileEventNotifier(DataNotifier$ListenState listenState) {
        super();
        this.listenState = listenState;
    }

    @Override
    public void run() {
        for (FileEvent event : listenState.notifier.fileEvents.getQueuedEvents()) {
            // The event timestamp serves as both the message id and the key checked against
            // pendingIds.
            if (listenState.pendingIds.contains(event.timestamp))
                continue;

            Log.d(listenState.notifier.getLogTag(), "Notifying server of unprocessed " + event);
            Client.DataAvailable.Builder builder = Client.DataAvailable.newBuilder()
                    .setId(event.timestamp)
                    .setName(event.toString())
                    .setSize(event.size)
                    .setUploadOverCellular(true)
                    .setUploadOverWiFi(true);
            ConnectionManager.getInstance().sendMessage(builder.build());
            listenState.pendingIds.add(event.timestamp);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
