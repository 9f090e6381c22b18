/*
 * Timer task that moves the spy from its capture timer to script polling. Normally it waits for
 * the device to be open and busy, then queues a flush of interrupted capture events. If the
 * APK-restart flag is set, it clears the flag instead.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.util.TimerTask;

class ApkRestartCheckTask extends TimerTask {
    final VSSALSpy spy;

    ApkRestartCheckTask(VSSALSpy spy) { this.spy = spy; }

    @Override
    public void run() {
        if (!AppPreferences.getInstance().getBooleanPref(PreferenceKey.APK_RESTARTING, false)) {
            if(!spy.deviceManager.isOpen() || !spy.deviceManager.isBusy()) {
                // Returning here skips the cancel below, so captureTimer keeps running.
                return;
            }
            spy.executor.execute(new DataEventFlushTask(this));
        } else {
            LogDatabase.debug(spy.getLogTag(), "APK_RESTARTING is true, issue 555? Marking APK restarting as false", false);
            AppPreferences.getInstance().setBooleanPref(PreferenceKey.APK_RESTARTING, false);
        }

        spy.captureTimer.cancel();
        spy.executor.execute(new ScheduleTimerTask(this));
    }
}
