/*
 * Announces to the server every data event stored with status 0 that this listen state has not yet
 * sent. Each event gets one DataAvailable message carrying its name, available SD data size, UTC
 * span and upload flags. Messages are spaced 100 ms apart, and the loop stops early once the
 * thread is interrupted.
 */
package com.pelvono.wivi.statemachine;

import android.database.Cursor;
import android.util.Log;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.protocol.client.Client;

class UnprocessedDataNotifier implements Runnable {
    final DataNotifier$ListenState listenState;

    UnprocessedDataNotifier(DataNotifier$ListenState listenState) {
        super();
        this.listenState = listenState;
    }

    @Override
    public void run() {
        // The cursor is closed after the loop, so it is released both when the rows run out and
        // when an interrupt ends the loop.
        Cursor pending = listenState.notifier.dataEvents.queryByStatus(0);

        while (pending.moveToNext() && !Thread.interrupted()) {
            DataEvent event = DataEventDatabase.readEvent(pending);

            // pendingIds is keyed by event id, so an event is announced at most once per listen
            // state across runs.
            if (listenState.pendingIds.contains(event.id))
                continue;

            Log.d(listenState.notifier.getLogTag(), "Notifying server of unprocessed " + event);
            // The size sent is what SdCardReader reports as available for the event at this
            // moment, not a value stored with the event.
            Client.DataAvailable.Builder builder = Client.DataAvailable.newBuilder()
                    .setId(event.id)
                    .setName(event.getName())
                    .setSize(SdCardReader.getInstance().getAvailableDataSize(event))
                    .setStartTimestamp(event.utcStart)
                    .setEndTimestamp(event.utcEnd)
                    .setUploadOverCellular(event.cellularUpload)
                    .setUploadOverWiFi(event.wifiUpload);
            ConnectionManager.getInstance().sendMessage(builder.build());
            listenState.pendingIds.add(event.id);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Kept for the loop's check, so an interrupt during the sleep also stops it.
                Thread.currentThread().interrupt();
            }
        }

        pending.close();
    }
}
