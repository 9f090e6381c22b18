/*
 * Adds 10 seconds per run until the count passes the limit, then asks the manager's spy to sleep,
 * logs the outcome and cancels itself.
 */
package com.pelvono.wivi;

import java.util.TimerTask;

class WakeupTimeoutTask extends TimerTask {

    final WakeupTimeoutManager manager;

    private final int limit;
    private Integer elapsed = 0;
    /**
     * The check is strictly greater-than. With a 60-second limit, runs at 0 through 60 seconds
     * raise elapsed to 70, and the run at 70 seconds is the first to expire.
     */
    @Override
    public void run() {

        // Check if the timeout period has elapsed, and if not then increment
        // by 10 seconds
        if (elapsed > limit) {

            final String message;
            if (manager.spy.requestSleep()) {
                message = "Remote wakeup timeout expired, sleep requested";
            } else {
                message = "Remote wakeup timeout expired but device is no longer trying to sleep";
            }

            LogDatabase.output("RemoteWakeupTimeout", message, false);
            // Cancels only this task; the timer's thread stays alive until the manager cancels the
            // timer.
            super.cancel();

        } else {
            synchronized (WakeupTimeoutManager.lock) {
                elapsed += 10;
            }
        }
    }

    public WakeupTimeoutTask(WakeupTimeoutManager manager, int timeoutSeconds) {
        this.manager = manager;
        limit = timeoutSeconds;
    }
}
