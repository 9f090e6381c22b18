package com.pelvono.wivi.statemachine;

import android.util.Log;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.protocol.client.Client;

/*
 * Tells the server about finished file events it hasn't been told about yet.
 */
class FileFinishedNotifier implements Runnable {
    private final DataNotifier$ListenState state;

    FileFinishedNotifier(DataNotifier$ListenState state) {
        this.state = state;
    }

    @Override
    public void run() {
        // Files are keyed by timestamp in removedIds. Each finished file is reported once.
        for (FileEvent file : state.notifier.fileEvents.getFinishedFiles()) {
            if (!state.removedIds.contains(file.timestamp)) {
                Log.d(state.notifier.getLogTag(), "Notifying server of finished " + file);
                ConnectionManager.getInstance().sendMessage(
                        Client.DataUnavailable.newBuilder()
                                .setId(file.timestamp)
                                .build()
                );
                state.removedIds.add(file.timestamp);

                try {
                    // Spaces messages 100 ms apart. This loop has no interrupt check, so it always
                    // runs over the whole list.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }
}
