/*
 * Drains the WiVI event stack that the device exposes through numbered app signals, turning its
 * records into data events, GPS fixes and sleep timers. Each processDevice call first acts on any
 * sleep request left by requestSleep, then requests the semaphore on signal 2. It then reads the
 * stack size and pointer, decodes four-word records slot by slot, zeroes the stack signals and
 * writes 0.0 to signal 1. requestSleep only sets a flag, so the request reaches the device on the
 * next processDevice call; setManualTrigger writes straight to signal 23.
 */
package com.pelvono.wivi.statemachine;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WakeupTimeoutManager;
import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.connection.SleepConnectionManager;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.PrePostEvent;
import com.pelvono.wivi.dataevent.SleepEvent;
import com.pelvono.wivi.dataevent.WhenTrueEvent;
import com.pelvono.wivi.device.VnetException;
import com.pelvono.wivi.gps.GpsDatabase;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Processes WiVI event stack records.
 */
class SpyEventProcessor implements StateMachineHandler {
    final VSSALSpy spy;

    /**
     * Set by requestSleep and consumed by processDevice; the atomic flag lets these run on
     * different threads.
     */
    private final AtomicBoolean sleepRequested;

    /**
     * Counts consecutive semaphore failures outside the recent-pendant window and is reset to 0 on
     * any successful acquisition.
     */
    private int failureCount;

    SpyEventProcessor(VSSALSpy spy) {
        this.spy = spy;
        sleepRequested = new AtomicBoolean(false);
        failureCount = 0;
    }

    @Override
    public void processDevice() throws VnetException {
        if (sleepRequested.get()) {
            ConnectivityManager connectivity = (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Signal 3 gets 0.0 when a mobile network is available and 2.0 otherwise. Remote
            // wakeup is only treated as possible with mobile data; a device without a mobile
            // radio has no mobile network info.
            NetworkInfo mobile = connectivity == null ? null : connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean remoteWakeupEnabled = mobile != null && mobile.isAvailable();
            if (remoteWakeupEnabled) {
                spy.deviceManager.writeAppSignal(3, 0.0);
                LogDatabase.output(spy.getLogTag(), "Sleep requested", false);
            } else {
                spy.deviceManager.writeAppSignal(3, 2.0);
                LogDatabase.output(spy.getLogTag(), "Sleep requested (with remote wakeup disabled)", false);
            }

            VSSALSpy.lastPendantPush = System.currentTimeMillis();
            // The flag is cleared only after the signal write succeeds. A VnetException from
            // writeAppSignal leaves the flag set, so the request is sent again on the next call.
            sleepRequested.set(false);
        }

        // Request the semaphore (signal 2) and wait up to half a second for it to be granted.
        spy.deviceManager.writeAppSignal(2, 1.0);

        boolean semAcquired = false;

        // Only the exact value 2.0 counts as a grant, and the loop ends as soon as it is seen.
        for (int n = 0; n < 10; ++n) {
            if (spy.deviceManager.readAppSignal(2) == 2.0) {
                semAcquired = true;
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }

        spy.deviceManager.writeAppSignal(2, 0.0);

        if (semAcquired) {
            failureCount = 0;
        } else {
            // Failures while isPendantRecent is true are logged at debug level and do not count
            // toward the alert.
            if (VSSALSpy.isPendantRecent()) {
                LogDatabase.debug(spy.getLogTag(), "Failed to acquire VSSAL semaphore (sleep recently requested)", false);
            } else {
                ++failureCount;
                LogDatabase.error(spy.getLogTag(), "Failed to acquire VSSAL semaphore");
                // The alert fires only when the count equals 60, not above it. It is therefore
                // raised once per unbroken run of failures until a success resets the count.
                if (failureCount == 60) {
                    AlertDatabase.getInstance().enqueue(AlertDatabase.TAG, "Cannot acquire VSSAL lock; data uploads may not be queued");
                }
            }
        }

        if (!semAcquired) {
            // Returning here happens before the try, so signal 1 is not cleared when the semaphore
            // was not granted.
            return;
        }

        try {
            // Signal 5 holds the event stack size, signal 4 the stack pointer.
            double stackSize = spy.deviceManager.readAppSignal(5);

            // A negative size zeroes both stack signals and returns, and the finally block still
            // clears signal 1.
            if (stackSize < 0) {
                LogDatabase.error(spy.getLogTag(), "VSSAL event stack count less than zero, resetting");
                spy.deviceManager.writeAppSignal(4, 0);
                spy.deviceManager.writeAppSignal(5, 0);
                return;
            }

            int stackIndex = (int) spy.deviceManager.readAppSignal(4);
            // The post-decrement runs the body once per record, so a size of 2.0 reads two
            // records. stackIndex starts at the pointer from signal 4 and wraps modulo 4, so
            // starting at 3 reads slot 3 then slot 0.
            while (stackSize-- > 0) {
                long data1 = (long) readEventWord(0, stackIndex);
                // Word 0 packs the event type in bits 0-7, cellular upload in 0x100, WiFi upload
                // in 0x200, remote wakeup in 0x400 and, for type 4, the sleep wakeup interval in
                // bits 16-31.
                int event = (int) (data1 & 0xFF);
                // Sectors from words 1 and 2 are clamped to 0 below and to the SD card's sector
                // count above; if the count can't be read, the value is kept unclamped and the
                // failure is only logged.
                int startSector = (int) readEventWord(1, stackIndex);

                // Safety check.
                if (startSector < 0) {
                    startSector = 0;
                } else {
                    try {
                        if (startSector > spy.sdCardReader.getSectorCount()) {
                            startSector = (int) spy.sdCardReader.getSectorCount();
                        }
                    } catch (IOException e) {
                        LogDatabase.debug(spy.getLogTag(), "Couldn't validate start sector: " + e.getMessage(), false);
                    }
                }

                // Types 0 and 1 become pre/post events, type 2 a when-true event, type 4 a sleep
                // or remote wakeup, and type 3 only a log line. Any other type is skipped but
                // still advances stackIndex.
                switch (event) {
                case 0:
                case 1:
                case 2: {
                    boolean uploadOverWiFi = (data1 & 0x200) != 0;
                    boolean uploadOverCellular = (data1 & 0x100) != 0;
                    int endSector = (int) readEventWord(2, stackIndex);

                    // Safety check.
                    if (endSector < 0) {
                        endSector = 0;
                    } else {
                        try {
                            if (endSector > spy.sdCardReader.getSectorCount()) {
                                endSector = (int) spy.sdCardReader.getSectorCount();
                            }
                        } catch (IOException e) {
                            LogDatabase.debug(spy.getLogTag(), "Couldn't validate end sector: " + e.getMessage(), false);
                        }
                    }

                    long data4 = (long) readEventWord(3, stackIndex);
                    // Word 3 packs the capture block index in its top byte and a byte count in its
                    // low 24 bits. For 0x03000400 that gives block 3 and 1024 bytes; the byte
                    // count is used only by types 0 and 1.
                    int captureBlockIndex = (int) (data4 >> 24);
                    DataEvent eventRec;

                    // With neither upload flag set, the event is skipped and the rest of the
                    // stack is read as usual.
                    if (!uploadOverWiFi && !uploadOverCellular) {
                        LogDatabase.error(spy.getLogTag(), "Ignored invalid event: " +
                            Long.toHexString(data1) + " / " +
                            Integer.toHexString(startSector) + " / " +
                            Integer.toHexString(endSector) + " / " +
                            Long.toHexString(data4));
                        break;
                    }

                    if (event == 0 || event == 1) {
                        int numBytes = (int) (data4 & 0x00FFFFFF);
                        PrePostEvent prePostEvent = new PrePostEvent();
                        prePostEvent.id = System.currentTimeMillis();
                        prePostEvent.preTriggerType = (event == 0) ? 0 : 1;
                        prePostEvent.preTriggerSize = numBytes;
                        prePostEvent.startSector = startSector;
                        prePostEvent.endSector = endSector;
                        prePostEvent.captureBlockIndex = captureBlockIndex;
                        prePostEvent.cellularUpload = uploadOverCellular;
                        prePostEvent.wifiUpload = uploadOverWiFi;
                        prePostEvent.priority = 3;
                        prePostEvent.adjustBounds();
                        eventRec = prePostEvent;
                    } else {
                        WhenTrueEvent whenTrueEvent = new WhenTrueEvent();
                        whenTrueEvent.id = System.currentTimeMillis();
                        whenTrueEvent.startSector = startSector;
                        whenTrueEvent.endSector = endSector;
                        whenTrueEvent.captureBlockIndex = captureBlockIndex;
                        whenTrueEvent.cellularUpload = uploadOverCellular;
                        whenTrueEvent.wifiUpload = uploadOverWiFi;
                        whenTrueEvent.priority = 3;
                        whenTrueEvent.adjustBounds();
                        eventRec = whenTrueEvent;
                    }

                    // addEvent's result only decides whether the detection is logged; the record
                    // is consumed from the stack either way.
                    if (DataEventDatabase.getInstance().addEvent(eventRec)) {
                        LogDatabase.output(spy.getLogTag(), "Detected " + eventRec, false);
                    }

                    break;
                }
                case 4:
                    AppPreferences pref = AppPreferences.getInstance();

                    // With GPS enabled in preferences, the last known gps fix is stored for every
                    // type 4 record, including remote wakeups.
                    if (pref.getBooleanPref(PreferenceKey.GPS_ENABLED, false)) {
                        Location last = spy.locationManager.getLastKnownLocation("gps");
                        if (last != null)
                            GpsDatabase.getInstance().insert(last);
                    }

                    boolean uploadOverWiFi = (data1 & 0x200) != 0;
                    boolean uploadOverCellular = (data1 & 0x100) != 0;
                    int sleepWakeupInterval = (int) ((data1 >> 16) & 0xFFFF);
                    boolean remoteWakeup = (data1 & 0x400) != 0;

                    // A remote wakeup calls scheduleTimeout(5) on WakeupTimeoutManager and breaks
                    // before a SleepEvent is recorded or the sleep timer is scheduled.
                    if (remoteWakeup) {
                        LogDatabase.output(spy.getLogTag(), "Device was remotely woken", false);
                        WakeupTimeoutManager.getInstance(spy).scheduleTimeout(5);
                        break;
                    }

                    SleepEvent sleepEvent = new SleepEvent(startSector, uploadOverCellular, uploadOverWiFi);
                    if (DataEventDatabase.getInstance().addEvent(sleepEvent)) {
                        LogDatabase.output(spy.getLogTag(), "Detected " + sleepEvent, false);
                    }

                    SleepConnectionManager sleepMgr = SleepConnectionManager.getInstance(spy);
                    // The interval comes from bits 16-31 of word 0. For example, 0x00780104 is
                    // type 4 with cellular upload and an interval of 0x78, which is 120.
                    sleepMgr.scheduleTimeout(sleepWakeupInterval);
                    break;
                case 3:
                    LogDatabase.output(spy.getLogTag(), "Wakeup sector: " + startSector, false);
                    break;
                }

                stackIndex = (stackIndex + 1) % 4;
            }

            // Once the loop finishes, size and pointer are zeroed so that the next call finds an
            // empty stack.
            spy.deviceManager.writeAppSignal(4, 0);
            spy.deviceManager.writeAppSignal(5, 0);
        } finally {
            clearEventFlag();
        }
    }

    /**
     * Maps word 0-3 of slot 0-3 to signal index*4+6+stackIndex, which covers signals 6 to 21; for
     * example, word 2 of slot 3 is signal 17.
     */
    private double readEventWord(int index, int stackIndex) throws VnetException {
        return spy.deviceManager.readAppSignal(index * 4 + 6 + stackIndex);
    }

    private void clearEventFlag() throws VnetException {
        spy.deviceManager.writeAppSignal(1, 0.0);
    }

    @Override
    public void readLogs() {
        // No logs to be read.
    }

    @Override
    public boolean requestSleep() {
        sleepRequested.set(true);
        return true;
    }

    /**
     * Returns false only when the write to signal 23 fails, after logging the error.
     */
    @Override
    public boolean setManualTrigger(double val) {
        try {
            spy.deviceManager.writeAppSignal(23, val);
        } catch (VnetException e) {
            LogDatabase.error(spy.getLogTag(), "Couldn't set manual trigger: " + e.getMessage());
            return false;
        }

        return true;
    }
}
