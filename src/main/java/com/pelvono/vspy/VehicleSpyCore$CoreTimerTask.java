/*
 * Timer task that, on each run, advances the core's clock and then prints and clears its problem
 * log, both while holding the core's lock.
 */
package com.pelvono.vspy;

import java.util.TimerTask;

// Timer to call core.clockCore()
class VehicleSpyCore$CoreTimerTask extends TimerTask {
    final VehicleSpyCore core;

    VehicleSpyCore$CoreTimerTask(VehicleSpyCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        synchronized (core.obApp) {
            core.obApp.clockCore();
            core.syncProblemLog();
        }
    }
}
