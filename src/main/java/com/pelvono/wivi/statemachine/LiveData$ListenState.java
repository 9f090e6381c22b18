/*
 * The idle state of LiveData, holding the signal list. A SetLiveDataSignals message moves the
 * machine to a RunState built from that list and the message. A keep-alive gets a LiveDataError
 * reply, because nothing is running yet. All other messages are ignored.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

import java.util.List;

class LiveData$ListenState extends State {
    final LiveData liveData;
    private final List signals;
    
    LiveData$ListenState(final LiveData liveData, final List signals) {
        super();
        this.liveData = liveData;
        this.signals = signals;
    }
    
    @Override
    public void handleMessage(final Server.ServerMessage message) {
        if (message.hasSetLiveDataSignals()) {
            // The list and the received request are passed on unchanged, and RunState builds its
            // lookup tables from them.
            this.liveData.setState(new LiveData$RunState(this.liveData, this.signals, message.getSetLiveDataSignals()));
            return;
        }
        if (message.hasLiveDataKeepAlive()) {
            ConnectionManager.getInstance().sendBuilder(Client.LiveDataError.newBuilder().setMessage("Not in run state (currently in ListenState)"));
        }
    }
}
