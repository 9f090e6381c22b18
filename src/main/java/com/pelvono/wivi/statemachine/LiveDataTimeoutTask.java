/*
 * Checks whether a live-data session has gone idle. Each run compares the time since construction,
 * or since the last resetTimeout, with the limit. Once the limit is passed, it sets the live-data
 * machine back to a listen state that keeps the same signals.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;

class LiveDataTimeoutTask
    implements Runnable {

    final LiveData$RunState state;
    private long lastActivityMillis;
    private final int timeoutSeconds;

    @Override
    public void run() {
        Thread.currentThread().setName("Live Data Timeout");
        // The limit is in seconds, converted here to milliseconds. With timeoutSeconds 30, 30000
        // ms of idle time does not switch state, but 30001 ms does.
        if(System.currentTimeMillis() - lastActivityMillis > (long)(timeoutSeconds * 1000)) {
            LogDatabase.output(state.liveData.getLogTag(), "Live data session timed out", false);
            state.liveData.setState(new LiveData$ListenState(state.liveData, state.signals));
        }
    }

    LiveDataTimeoutTask(LiveData$RunState runstate, int timeoutSeconds) {
        state = runstate;
        lastActivityMillis = System.currentTimeMillis();
        this.timeoutSeconds = timeoutSeconds;
    }

    public void resetTimeout() {
        lastActivityMillis = System.currentTimeMillis();
    }
}
