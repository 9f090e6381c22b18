/*
 * A state machine that, while started, listens to CoreMiniManager and FileEventDatabase events and
 * moves to LiveData$ParseSetupState on a LiveDataStartRequest. Its static fields hold the current
 * poll list and push map, which RunState publishes under LOCK. dispatchLiveDataLine reads the push
 * map to forward matching "LIVEDATA:" lines to the server.
 */
package com.pelvono.wivi.statemachine;

import android.util.Pair;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.protocol.client.Client;

import java.util.List;
import java.util.Map;

public class LiveData extends StateMachine implements EventListener {
    /**
     * Guards liveSignals and liveSignalMap together, for both the writes in RunState and the reads
     * in dispatchLiveDataLine.
     */
    static final Object LOCK = new Object();
    static List liveSignals;
    static Map liveSignalMap;

    /**
     * Takes the text between the prefix and the next colon as the key, and everything after that
     * colon as the value. For example, "LIVEDATA:A-B-0:12.5" gives the key "A-B-0" and the value
     * "12.5".
     */
    static void dispatchLiveDataLine(String line) {
        synchronized (LOCK) {
            if (liveSignalMap == null) return;
            if (!line.startsWith("LIVEDATA:")) return;

            int textIndex = "LIVEDATA:".length();
            int nameIndex = line.indexOf(':', textIndex);
            // indexOf returns -1 when there is no second colon, and that case is rejected here.
            if (nameIndex < textIndex) return;

            String name = line.substring(textIndex, nameIndex);
            Pair<ConfigRecord,Long> sig = (Pair<ConfigRecord, Long>)liveSignalMap.get(name);
            if (sig == null) return;

            Client.LiveDataStringValues.Builder sendPb = Client.LiveDataStringValues.newBuilder();
            long timestamp = System.currentTimeMillis();
            sendPb.addTimestamp(timestamp);
            // Each message carries exactly one timestamp, id and value, and the timestamp is taken
            // when the line is processed.
            sendPb.addId(sig.second);

            String info = line.substring(1 + nameIndex);
            sendPb.addValue(info);

            ConnectionManager.getInstance().sendMessage(sendPb.build());
        }
    }

    @Override
    public boolean isBlocked() {
        return true;
    }

    @Override
    public void onStart() {
        // onStop removes the listener from both sources, so the two methods must stay paired.
        CoreMiniManager.INSTANCE.registerListener(this);
        FileEventDatabase.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        CoreMiniManager.INSTANCE.removeListener(this);
        FileEventDatabase.getInstance().removeListener(this);
    }

    @Override
    public void onEvent(EventSource source, Event event) {
        // Other events are ignored, and each start request replaces the current state with a fresh
        // setup state.
        if (event instanceof LiveDataStartRequest) {
            setState(new LiveData$ParseSetupState(this));
        }
    }
}
