/*
 * Sends one live-data sample per run, and only while connected. It stamps the current time, reads
 * each signal in LiveData.liveSignals from the device while holding LiveData.LOCK, and sends the
 * ids and values as one LiveDataFloatValues message.
 */
package com.pelvono.wivi.statemachine;

import android.util.Pair;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.VnetException;
import com.pelvono.wivi.protocol.client.Client;

import java.util.List;

class LiveDataTransmitTask
    implements Runnable {
    private final VnetDevice device;

    @Override
    public void run() {
        Thread.currentThread().setName("Live Data Transmit");
        if(!ConnectionManager.getInstance().isConnected())
            return;
        Client.LiveDataFloatValues.Builder builder = Client.LiveDataFloatValues.newBuilder();
        builder.addTimestamp(System.currentTimeMillis());
        // Holding LiveData.LOCK keeps other code that takes the same lock out while the list is
        // being walked.
        synchronized(LiveData.LOCK) {
            // each polled signal is read from the device by its symbol; one that can't be read is left out
            for(Pair pair : (List<Pair>) LiveData.liveSignals) {
                try {
                    // pair.first holds the ConfigRecord whose symbol is narrowed to short, and
                    // pair.second is the id sent to the server.
                    float value = (float) device.getSignal((short) ((ConfigRecord) pair.first).symbol);
                    // The id and value are added only after getSignal succeeds, so the two lists
                    // stay aligned index for index.
                    builder.addId((Long) pair.second);
                    builder.addValue(value);
                } catch (VnetException e) {
                }
            }
        }
        // If no signal could be read, nothing is sent, even though a timestamp was already added.
        if(builder.getIdCount() > 0)
            ConnectionManager.getInstance().sendMessage(builder.build());
    }

    LiveDataTransmitTask(LiveData$RunState runstate) {
        device = VnetDevice.getInstance();
    }
}
