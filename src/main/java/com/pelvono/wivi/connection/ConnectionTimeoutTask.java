package com.pelvono.wivi.connection;

import com.pelvono.wivi.LogDatabase;

import java.util.TimerTask;

class ConnectionTimeoutTask extends TimerTask {

    final ConnectionTimeout timeout;

    ConnectionTimeoutTask(ConnectionTimeout timeout) {
        this.timeout = timeout;
    }

    @Override
    public void run() {
        // Each run adds 5 to elapsed, whatever the real period; with timeoutSeconds 20, the fourth
        // run disconnects.
        timeout.elapsed += 5;

        // Check for timeout
        if (timeout.elapsed >= timeout.timeoutSeconds) {
            // After disconnecting, the task cancels itself, so it disconnects once.
            LogDatabase.output("ConnectionTimeout",
                    "Connection timed out", false);
            // Cancel current connection
            ConnectionManager.getInstance().disconnect();
            // Stop running
            cancel();
        }
    }

}
