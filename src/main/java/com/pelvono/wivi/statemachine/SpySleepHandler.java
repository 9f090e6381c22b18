/*
 * Keeps the spy's stored events in step with the device's capture and sleep state. processDevice
 * reads a comm block and per-capture info from the device and stores captures that have just
 * started in DataEventDatabase. It passes each finished upload to a CaptureNotifyTask on the spy's
 * executor, then clears all of them on the device in one call. It also tracks the device's sleep
 * request from one poll to the next: events first seen while asleep get status 8, and they are
 * reset to 6 if sleep is interrupted. handleUpload stores a finished record as an event;
 * requestSleep and setManualTrigger write device signals.
 */
package com.pelvono.wivi.statemachine;

import android.location.Location;
import android.net.ConnectivityManager;

import com.pelvono.CaptureInfoRecord;
import com.pelvono.CoreMiniWiVICaptureInfo;
import com.pelvono.CoreMiniWiVIComm;
import com.pelvono.plasma.PlasmaManager;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WakeupTimeoutManager;
import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.connection.SleepConnectionManager;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.VnetException;
import com.pelvono.wivi.device.VnetUnavailableException;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.PrePostEvent;
import com.pelvono.wivi.dataevent.SleepEvent;
import com.pelvono.wivi.dataevent.WhenTrueEvent;
import com.pelvono.wivi.gps.GpsDatabase;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.IOException;
import java.util.ArrayList;

class SpySleepHandler implements StateMachineHandler {
    final VSSALSpy spy;
    PlasmaManager plasmaManager;
    /**
     * Holds the uiSleepRequest == 1 result from the previous poll, so processDevice acts only when
     * that value changes.
     */
    private boolean sleepRequested;
    /**
     * Set on the first supported poll, so remote-wake signal 103 is read only once per handler
     * instance.
     */
    private boolean wakeChecked;

    public SpySleepHandler(VSSALSpy spy) {
        this.spy = spy;
        this.plasmaManager = (PlasmaManager) App.getContext().getSystemService("plasma");
        int deletedCount = 0;
        // Events still in status 8 (logged as sleep started) are deleted whenever a handler is
        // created. deletedCount adds up the rows each delete reports.
        for (DataEvent event : DataEventDatabase.getInstance().getEventsByStatus(8)) {
            deletedCount += DataEventDatabase.getInstance().deleteByTimestamp(event.id);
        }
        if (deletedCount > 0) {
            LogDatabase.debug(spy.getLogTag(), "Deleted " + deletedCount + " sleep started events", false);
        }
    }

    @Override
    public boolean requestSleep() {
        boolean remoteWakeup;
        double remoteWakeupConnect;
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService("connectivity");
        // Remote wakeup counts as possible only if a mobile NetworkInfo exists and is available; a
        // missing ConnectivityManager or NetworkInfo counts as unavailable.
        if (connectivityManager == null || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null
                || !connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {
            remoteWakeup = false;
        } else {
            remoteWakeup = true;
        }
        // The signal value is 0.0 when remote wakeup is possible and 2.0 when it is not.
        if (remoteWakeup) {
            remoteWakeupConnect = 0.0d;
        } else {
            remoteWakeupConnect = 2.0d;
        }
        try {
            // Signal 109 controls remote wakeup while sleeping
            this.spy.deviceManager.setSignal((short) 109, remoteWakeupConnect);
            LogDatabase.output(this.spy.getLogTag(), remoteWakeup ? "Sleep requested" : "Sleep requested (with remote wakeup disabled)", false);
            // lastPendantPush is stamped only after the signal write succeeds; a VnetException
            // returns false and logs nothing.
            VSSALSpy.lastPendantPush = System.currentTimeMillis();
            return true;
        } catch (VnetException e) {
            return false;
        }
    }

    @Override
    public void processDevice() throws VnetException {
        CoreMiniWiVIComm comm = new CoreMiniWiVIComm();
        ArrayList<CoreMiniWiVICaptureInfo> captureInfos = new ArrayList<>();
        this.spy.deviceManager.requestInfo(comm, captureInfos);
        // Any version other than 0 ends the poll before the wake check, event handling and sleep
        // tracking, so this.sleepRequested keeps its old value.
        if (comm.uiVersion != 0) {
            LogDatabase.debug(this.spy.getLogTag(), new StringBuilder("Unsupported native WiVI comm version: ").append(comm.uiVersion).toString(), false);
            return;
        }
        if (!this.wakeChecked) {
            // Any nonzero value counts as a remote wake and schedules WakeupTimeoutManager with 5.
            if (VnetDevice.getInstance().getSignal((short) 103) != 0.0d) {
                LogDatabase.output(this.spy.getLogTag(), "Device was remotely woken", false);
                WakeupTimeoutManager.getInstance(this.spy).scheduleTimeout(5);
            }
            this.wakeChecked = true;
        }
        // One byte per captureInfo, where bit i marks uploadStack[i] as handled, so the device can
        // clear them all in one clearUploads call.
        byte[] cancelUploadMask = new byte[captureInfos.size()];
        int finishedFound = 0;
        for (int idx = 0; idx < captureInfos.size(); idx++) {
            CoreMiniWiVICaptureInfo captureInfo = captureInfos.get(idx);
            if (captureInfo.isOverflowed()) {
                LogDatabase.output(this.spy.getLogTag(), new StringBuilder("Pending upload captureInfo is overflowed, more than ").append(captureInfo.getUploadStackSize()).append(" events").toString(), false);
            }
            // Flag bit 0x2 on the upload stage marks a capture that has started
            if ((captureInfo.uploadStage.flags & 2) != 0) {
                CaptureInfoRecord uploadStage = captureInfo.uploadStage;
                // Only a capture without an end sector yet is recorded, and existsEvent keeps repeated
                // polls from inserting it twice.
                if (uploadStage.endSector == 0) {
                    // Read from this poll's comm block, so a capture that starts during a sleep
                    // request is tagged at insert time.
                    boolean sleeping = comm.uiSleepRequest == 1;
                    if (!captureInfo.isCellularUpload() && !captureInfo.isWiFiUpload()) {
                        LogDatabase.error(this.spy.getLogTag(), "Ignored invalid event: " + uploadStage);
                    } else {
                        DataEvent evt;
                        if (captureInfo.isPrePost()) {
                            evt = new PrePostEvent(captureInfo, uploadStage);
                        } else {
                            evt = new WhenTrueEvent(captureInfo, uploadStage);
                        }
                        if (!DataEventDatabase.getInstance().hasCapturingEvent(evt) && DataEventDatabase.getInstance().insertEvent(evt)) {
                            LogDatabase.debug(this.spy.getLogTag(), new StringBuilder("Started capturing ").append(captureInfo.isPrePost() ? "pre-post" : "when-true").append(" event (Start sector=").append(evt.startSector).append(", fb=").append(evt.captureBlockIndex).append(")").toString(), false);
                            // The constructor deletes status-8 events, and the interruption branch
                            // below resets them to 6.
                            if (sleeping && DataEventDatabase.getInstance().updateLongByTimestamp(evt.id, "upload_status", 8L) > 0) {
                                LogDatabase.debug(this.spy.getLogTag(), new StringBuilder("Updated capturing ").append(captureInfo.isPrePost() ? "pre-post" : "when-true").append(" event (Start sector=").append(evt.startSector).append(", fb=").append(evt.captureBlockIndex).append(") to sleep started status").toString(), false);
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < captureInfo.uploadStack.length; i++) {
                CaptureInfoRecord uploadEvent = captureInfo.uploadStack[i];
                // Flag bit 0x1 marks a finished event waiting to be handled
                if ((uploadEvent.flags & 1) != 0) {
                    this.spy.executor.execute(new CaptureNotifyTask(this, captureInfo, uploadEvent));
                    // For example, finished entries at stack indexes 0 and 2 give this capture a
                    // mask byte of 0b101, which is 5.
                    cancelUploadMask[idx] = (byte) (cancelUploadMask[idx] | (1 << i));
                    finishedFound = 1;
                }
            }
        }
        // clearUploads is called only when at least one finished entry was found; the tasks queued
        // above are already on the executor.
        if (finishedFound != 0) {
            VnetDevice.getInstance().clearUploads(cancelUploadMask);
        }
        boolean sleepRequested = comm.uiSleepRequest == 1;
        // Runs only on a change from not requested to requested. It saves the last GPS fix if GPS
        // is enabled, adds a SleepEvent at the current storage sector, and schedules
        // SleepConnectionManager with the device's timeout in minutes.
        if (sleepRequested && !this.sleepRequested) {
            LogDatabase.output(this.spy.getLogTag(), "The device has requested sleep mode and is waiting for uploads", false);
            if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.GPS_ENABLED, false)) {
                Location last = this.spy.locationManager.getLastKnownLocation("gps");
                if (last != null) {
                    GpsDatabase.getInstance().insert(last);
                }
            }
            SleepEvent sleepEvent = new SleepEvent(this.spy.deviceStorage.getCurrentSector(), false, false);
            DataEventDatabase.getInstance().addEvent(sleepEvent);
            SleepConnectionManager.getInstance(this.spy).scheduleTimeout(comm.uiConnectionTimeoutMinutes);
        } else if (comm.uiSleepRequest == 0 && !VSSALSpy.isPendantRecent() && this.sleepRequested) {
            LogDatabase.output("Sleeper", "Sleep was interrupted.", false);
            int changeCount = 0;
            for (DataEvent event : DataEventDatabase.getInstance().getEventsByStatus(8)) {
                changeCount += DataEventDatabase.getInstance().updateLongByTimestamp(event.id, "upload_status", 6L);
            }
            if (changeCount > 0) {
                LogDatabase.debug(this.spy.getLogTag(), "Updated " + changeCount + " sleep started events to capturing status", false);
            }
        }
        // Saved on every supported poll, even when neither branch ran.
        this.sleepRequested = sleepRequested;
    }

    @Override
    public void readLogs() throws VnetUnavailableException {
        // Reads at most 10 lines per call and stops early at a null or empty line, so a busy
        // stream is drained over several polls.
        for (int i = 0; i < 10; i++) {
            String line = this.spy.deviceManager.getLogDataStream();
            if (line == null || line.isEmpty()) {
                break;
            } else if (line.startsWith("ALERT:")) {
                // The 6-character "ALERT:" prefix is removed before queuing; LIVEDATA lines are
                // passed on whole.
                AlertDatabase.getInstance().enqueue("LogData", line.substring(6));
            } else if (line.startsWith("LIVEDATA:")) {
                LiveData.dispatchLiveDataLine(line);
            } else {
                LogDatabase.output("LogData", line, false);
            }
        }
        // The cast drops any fraction, so a signal of 250.7 gives a 250 ms beep, and values below
        // 1 start nothing.
        long buzzerSignal = (long) this.spy.deviceManager.getBuzzerSignal();
        // buzzing is set before the thread starts, so later polls don't start a second buzzer
        // while it stays true.
        if (buzzerSignal > 0L && !this.spy.buzzing) {
            LogDatabase.debug(this.spy.getLogTag(), "Buzzing Mic2 for " + buzzerSignal + "ms", false);
            this.spy.buzzing = true;
            new Thread(new BuzzerBeepTask(this, buzzerSignal), "Buzzing").start();
        }
    }

    /**
     * Rejects records with neither cellular nor WiFi upload. It clamps the record's sectors in
     * place, builds a pre-post or when-true event, and either completes the matching capturing row
     * (the one processDevice inserted at capture start) or adds a new one. A log line is written
     * only if the database reports a change.
     */
    final void handleUpload(CoreMiniWiVICaptureInfo info, CaptureInfoRecord event) {
        if (!info.isCellularUpload() && !info.isWiFiUpload()) {
            LogDatabase.error(this.spy.getLogTag(), "Ignored invalid event: " + event);
            return;
        }
        event.startSector = clampSector(event.startSector);
        event.endSector = clampSector(event.endSector);
        DataEvent evt;
        if (info.isPrePost()) {
            evt = new PrePostEvent(info, event);
        } else {
            evt = new WhenTrueEvent(info, event);
        }
        // Bounds are adjusted after clamping, so adjustBounds sees sectors within 0 to the card's
        // sector count.
        evt.adjustBounds();
        boolean updated;
        if (DataEventDatabase.getInstance().hasCapturingEvent(evt)) {
            updated = DataEventDatabase.getInstance().updateCompletedEvent(evt);
        } else {
            updated = DataEventDatabase.getInstance().addEvent(evt);
        }
        if (updated) {
            LogDatabase.output(this.spy.getLogTag(), "Detected " + evt, false);
        }
    }

    /**
     * Keeps a sector within 0 to the card's sector count. With 1000 sectors, -5 gives 0, 1200
     * gives 1000, and 1000 itself is kept. If the count can't be read, the target is returned
     * unchanged.
     */
    private int clampSector(int target) {
        if (target < 0) {
            return 0;
        }
        try {
            if (((long) target) > this.spy.sdCardReader.getSectorCount()) {
                return (int) this.spy.sdCardReader.getSectorCount();
            }
        } catch (IOException e) {
            LogDatabase.debug(this.spy.getLogTag(), new StringBuilder("Couldn't validate sector bounds: ").append(e.getMessage()).toString(), false);
        }
        return target;
    }

    @Override
    public boolean setManualTrigger(double value) {
        try {
            this.spy.deviceManager.setSignal((short) 108, value);
            return true;
        } catch (VnetException e) {
            LogDatabase.error(this.spy.getLogTag(), new StringBuilder("Couldn't set manual trigger: ").append(e.getMessage()).toString());
            return false;
        }
    }
}
