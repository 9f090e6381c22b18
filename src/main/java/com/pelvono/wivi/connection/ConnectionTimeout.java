package com.pelvono.wivi.connection;

import java.util.Timer;

public class ConnectionTimeout {

    /** Timer for disconnecting after timeoutSeconds have elapsed */
    private final Timer timer = new Timer("Connection Timeout");
    /** Connection timeout in seconds */
    final int timeoutSeconds;
    /** Elapsed time since counting started or was last reset */
    volatile int elapsed;
    /** Current task being run */
    private ConnectionTimeoutTask timeoutTask;

    public ConnectionTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Stops counting the time toward connection's timeout.
     */
    public synchronized void cancelTimer() {
        // A cancelled Timer accepts no new tasks, so a later first start() throws
        // IllegalStateException.
        timer.cancel();
    }

    /**
     * Clears time elapsed towards the timeout
     */
    public synchronized void reset() {
        // elapsed is volatile because the timer thread also updates it.
        elapsed = 0;
    }

    /**
     * Starts counting time towards timeoutSeconds.
     */
    public synchronized boolean start() {
        // A task has already been started
        if (timeoutTask != null) {
            // timeoutTask is never cleared, so every call after the first returns false.
            return false;
        }

        timeoutTask = new ConnectionTimeoutTask(this);
        // First run after 5000 ms, then every 5000 ms on the timer's own thread.
        timer.schedule(timeoutTask, 5000, 5000);

        return true;
    }
}
