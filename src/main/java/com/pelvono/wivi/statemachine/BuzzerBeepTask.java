/*
 * Sounds the buzzer for a fixed time: run looks up a setBuzzer(boolean) method on the owner's
 * plasmaManager by reflection, switches it on, sleeps durationMs, then switches it off, logging
 * any failure under the spy's log tag.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;

import java.lang.reflect.Method;

class BuzzerBeepTask implements Runnable {
    final SpySleepHandler owner;
    final long durationMs;

    BuzzerBeepTask(SpySleepHandler owner, long durationMs) {
        super();
        this.owner = owner;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        try {
            // Because the method is found by reflection, a manager class without
            // setBuzzer(boolean) raises NoSuchMethodException here, which is logged below rather
            // than thrown.
            Method setBuzzer = owner.plasmaManager.getClass().getMethod("setBuzzer", boolean.class);
            setBuzzer.invoke(owner.plasmaManager, true);
            Thread.sleep(durationMs);
            setBuzzer.invoke(owner.plasmaManager, false);
        }
        catch (Exception e) {
            LogDatabase.error(owner.spy.getLogTag(), "Cannot invoke neoVI MIC beep: " + e.getMessage());
        } finally {
            // spy.buzzing is set to false on every path, whether or not the beep happened.
            owner.spy.buzzing = false;
        }
    }
}
