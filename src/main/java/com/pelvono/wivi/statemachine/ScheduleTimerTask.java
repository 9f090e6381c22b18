/*
 * Starts ScriptPollTask on spyTimer immediately and then every 100 ms, since Math.min(3000, 100)
 * is 100.
 */
package com.pelvono.wivi.statemachine;

class ScheduleTimerTask implements Runnable {
    final ApkRestartCheckTask owner;

    ScheduleTimerTask(ApkRestartCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.spy.spyTimer.schedule(new ScriptPollTask(owner.spy),0,Math.min(3000,100));
    }
}
