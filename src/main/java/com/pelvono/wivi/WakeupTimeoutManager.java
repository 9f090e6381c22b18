/*
 * Keeps one process-wide timer that counts down a remote wakeup timeout for a spy object. Each
 * scheduleTimeout call cancels any running countdown and starts a fresh one. The task asks the spy
 * to sleep once the time has passed.
 */
package com.pelvono.wivi;

import com.pelvono.wivi.statemachine.VSSALSpy;

import java.util.Timer;

public class WakeupTimeoutManager {

    private static WakeupTimeoutManager instance;

    private Timer timer;
    private WakeupTimeoutTask task;

    // Guards the elapsed time counter of the timeout task
    static final Object lock = new Object();

    final VSSALSpy spy;

    public synchronized void scheduleTimeout(int minutes) {

        cancelTimeout();

        timer = new Timer("Remote Wakeup Timeout");
        // Minutes are converted to seconds because the task counts elapsed time in seconds, adding
        // 10 on each run.
        task = new WakeupTimeoutTask(this, minutes * 60);
        // The first run happens at once, and later runs follow every 10 seconds.
        timer.schedule(task, 0, 10 * 1000);

        if (minutes == 1) {
            LogDatabase.output("RemoteWakeupTimeout", "Remote wakeup timeout of one minute scheduled", false);
        } else {
            LogDatabase.output("RemoteWakeupTimeout", "Remote wakeup timeout of " + minutes + " minutes scheduled", false);
        }
    }

    private WakeupTimeoutManager(VSSALSpy spy) {
        this.spy = spy;
    }

    /**
     * The spy argument is used only on the first call; later calls get the existing instance with
     * its original spy.
     */
    public static synchronized WakeupTimeoutManager getInstance(VSSALSpy spy) {

        if (instance == null) {
            instance = new WakeupTimeoutManager(spy);
        }

        return instance;

    }

    /**
     * A cancelled Timer cannot be reused, which is why scheduleTimeout always creates a new one
     * after calling this.
     */
    public synchronized void cancelTimeout() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
