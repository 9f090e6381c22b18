/*
 * Timer task that drives the spy's script interface on each tick. It acts only when the device is
 * open and busy and the script carries a supported signature. It then calls readLogs at most every
 * 100 ms and processDevice once more than 3000 ms have passed, both on the handler chosen for the
 * script's version.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.device.VnetException;

import java.util.TimerTask;

class ScriptPollTask extends TimerTask {
    final VSSALSpy spy;

    // times of the last slow (3000 ms) and fast (100 ms) updates
    private long lastPollTime = 0;
    private long lastUpdateTime = 0;

    private boolean errorReported = false;

    ScriptPollTask(VSSALSpy spy) {
        this.spy = spy;
    }

    /**
     * Reads app signal 0: bits 24–31 and 16–23 must hold 'W' and 'I', and the low 16 bits give the
     * version. For example, 0x5749000C is version 12, which selects SpyEventProcessor.
     */
    private boolean isScriptSupported() throws VnetException {
        long signal = (long) spy.deviceManager.readAppSignal(0);
        if ((byte) ((signal >> 24) & 0xFF) != 'W' || (byte) ((signal >> 16) & 0xFF) != 'I') {
            // not a VSSAL script signature
            return false;
        }
        int version = (int)(signal & 0xFFFF);
        switch (version) {
            case 11:
            case 13:
            case 15:
            case 20:
                // An existing handler of the right type is kept, so its state carries over between
                // ticks; a version change swaps it.
                if (spy.handler == null || !(spy.handler instanceof SpySleepHandler)) {
                    spy.handler = new SpySleepHandler(spy);
                }
                break;
            case 12:
            case 21:
                if (spy.handler == null || !(spy.handler instanceof SpyEventProcessor)) {
                    spy.handler = new SpyEventProcessor(spy);
                }
                break;
            default:
                LogDatabase.debug(spy.getLogTag(), "Script not valid, unsupported VSSAL communication version: " + version, false);
                return false;
        }
        return true;
    }

    @Override
    public void run() {
        try {
            if(!spy.deviceManager.isOpen() || !spy.deviceManager.isBusy() || !isScriptSupported()) {
                return;
            }

            // Both times start at 0, so the first supported tick makes both calls.
            if (System.currentTimeMillis() - lastUpdateTime >= 100) {
                spy.handler.readLogs();
                lastUpdateTime = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - lastPollTime > 3000) {
                spy.handler.processDevice();
                lastPollTime = System.currentTimeMillis();
            }

        } catch (VnetException e) {
            // Only the first VnetException is logged; errorReported is never cleared, so later
            // failures stay silent.
            if (!errorReported) {
                LogDatabase.debug(spy.getLogTag(), "Failed to update script interface: " + e.getMessage(), false);
            }
            errorReported = true;
        }
    }
}
