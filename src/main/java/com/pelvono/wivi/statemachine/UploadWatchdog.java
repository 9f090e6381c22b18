/*
 * Each run adds ten seconds to a counter; at 120 seconds it disconnects the server client and
 * cancels itself, unless reset() zeroes the counter first.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;

import java.util.TimerTask;

class UploadWatchdog extends TimerTask {
    private final UploadManager manager;
    private long elapsedMillis = 0;

    UploadWatchdog(UploadManager manager) {
        this.manager = manager;
    }

    @Override
    public synchronized void run() {
        elapsedMillis += 10000;
        // For example, twelve runs without a reset reach 120000.
        if (elapsedMillis >= 120000) {
            LogDatabase.output(manager.getLogTag(),
                    "Upload watchdog timed out, resetting", false);
            manager.serverClient.disconnect();
            cancel();
        }
    }

    public synchronized void reset() {
        elapsedMillis = 0;
    }
}
