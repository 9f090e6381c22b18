/*
 * The state used while LiveData's setup is parsed. The constructor starts a LiveDataParseTask
 * thread for this state. Meanwhile, handleMessage stores any signal request that arrives and
 * answers keep-alives with an error.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

class LiveData$ParseSetupState extends State {
    final LiveData liveData;
    /**
     * Stays null until a SetLiveDataSignals message arrives. Each later request overwrites the
     * previous one, so only the most recent is kept.
     */
    Server.SetLiveDataSignals setSignals;
    
    LiveData$ParseSetupState(final LiveData liveData) {
        super();
        this.setSignals = null;
        this.liveData = liveData;
        // The thread starts from inside the constructor, so it can run before the caller has
        // installed this state.
        new Thread(new LiveDataParseTask(this)).start();
    }
    
    @Override
    public void handleMessage(final Server.ServerMessage message) {
        if (message.hasSetLiveDataSignals()) {
            this.setSignals = message.getSetLiveDataSignals();
            return;
        }
        if (message.hasLiveDataKeepAlive()) {
            ConnectionManager.getInstance().sendBuilder(Client.LiveDataError.newBuilder().setMessage("Not in run state (currently in ParseSetupState)"));
        }
    }
}
