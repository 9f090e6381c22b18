/*
 * Handles the pendant button broadcast, and also any intent that has no action. The press time is
 * read once and used twice: it is passed to the spy's handler as the manual trigger value, and it
 * is given to the AudioRecorder thread. Between those two uses, three one-byte marker frames are
 * sent on the device.
 */
package com.pelvono.wivi.statemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvono.AbstractMessage;
import com.pelvono.icsSpyMessage;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.VnetException;
import com.pelvono.wivi.audio.AudioRecorder;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

class PendantButtonReceiver extends BroadcastReceiver {
    final VSSALSpy spy;

    PendantButtonReceiver(VSSALSpy spy) {
        this.spy = spy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent with a null action is treated as a button push as well.
        if (intent.getAction() == null || intent.getAction().equalsIgnoreCase("com.pelvono.plasma.action.PENDANT_BUTTON_PUSH")) {
            LogDatabase.output(this.spy.getLogTag(), "neoVI MIC button pressed", false);
            long timestamp = System.currentTimeMillis();
            if (this.spy.handler == null) {
                LogDatabase.error(this.spy.getLogTag(), "Couldn't set manual trigger signal, script is null");
            } else {
                this.spy.handler.setManualTrigger(timestamp);
            }
            // Marker message sequence 0x00, 0x80, 0x00 on arbitration ID 701
            AbstractMessage marker = new icsSpyMessage();
            marker.ArbIDOrHeader = 701;
            marker.NumberBytesData = 1;
            try {
                marker.Data[0] = 0;
                boolean result0 = VnetDevice.getInstance().transmit(marker, 0);
                marker.Data[0] = Byte.MIN_VALUE;
                boolean result1 = VnetDevice.getInstance().transmit(marker, 0);
                marker.Data[0] = 0;
                boolean result2 = VnetDevice.getInstance().transmit(marker, 0);
                // All three frames are sent even if an earlier one fails, and a failure is only
                // logged at debug level, with no retry.
                if (!result0 || !result1 || !result2) {
                    LogDatabase.debug(this.spy.getLogTag(), "Failed to transmit one or more neoVI MIC marker message", false);
                }
            } catch (VnetException e) {
                // An exception skips the rest of the frames, but audio recording below still
                // starts.
                LogDatabase.error(this.spy.getLogTag(), new StringBuilder("Couldn't transmit neoVI MIC marker messages: ").append(e.getMessage()).toString());
            }
            // Recording is on unless the preference is explicitly set to false.
            if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.MIC_ENABLED, true)) {
                new Thread(new AudioRecorder(context, timestamp)).start();
            }
        }
    }
}
