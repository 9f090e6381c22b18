package com.pelvono.wivi.statemachine;

import android.database.Cursor;
import android.util.Log;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.protocol.client.Client;

/*
 * Tells the server about finished data events it hasn't been told about yet.
 */
class DataFinishedNotifier implements Runnable {
    /**
     * removedIds is shared with FileFinishedNotifier, so data event ids and file timestamps share
     * one set.
     */
    private final DataNotifier$ListenState state;

    DataFinishedNotifier(DataNotifier$ListenState state) {
        this.state = state;
    }

    @Override
    public void run() {
        // Status 4 is the value abortUpload writes for non-sleep events.
        Cursor dataCursor = state.notifier.dataEvents.queryByStatus(4);
        // Thread.interrupted() clears the flag and ends the loop early when the executor is shut
        // down. The cursor is still closed afterwards.
        while (dataCursor.moveToNext() && !Thread.interrupted()) {
            DataEvent event = DataEventDatabase.readEvent(dataCursor);
            // Ids already in removedIds are skipped, so each event is reported at most once per
            // set.
            if (!state.removedIds.contains(event.id)) {
                Log.d(state.notifier.getLogTag(), "Notifying server of finished " + event);
                ConnectionManager.getInstance().sendMessage(
                        Client.DataUnavailable.newBuilder()
                                .setId(event.id)
                                .build()
                );
                state.removedIds.add(event.id);

                try {
                    // Spaces messages 100 ms apart. An interrupt during the sleep is kept for
                    // the loop's check.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        dataCursor.close();
    }
}
