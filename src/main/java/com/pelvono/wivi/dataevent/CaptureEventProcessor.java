/*
 * Repairs data events whose capture was cut off. It loads the events stored with state 6, reads
 * the device's current sector, and passes each event through its own adjustBounds. Each repaired
 * event is then written back with updateCompletedEvent. WhenTrueEvent keeps the end sector it
 * finds and falls back to the current sector only when that stays 0. PrePostEvent always takes the
 * current sector as its end before its start is moved back. Any other event type is only logged
 * and left unchanged.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.device.CoreMiniManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CaptureEventProcessor {
    public static final CaptureEventProcessor INSTANCE = new CaptureEventProcessor();

    public void processInterrupted() {
        // Get all interrupted events that we need to repair
        DataEventDatabase database = DataEventDatabase.getInstance();
        ArrayList<DataEvent> records = database.getEventsByStatus(6);
        if (records.isEmpty()) {
            LogDatabase.debug("CapturingEventProcessor", "Found no interrupted data events", false);
            return;
        }
        LogDatabase.debug("CapturingEventProcessor", "Found " + records.size() + " interrupted data events", false);

        // Try to figure out where we are.  It is possible we can't if the device is unresponsive
        int lastSector = CoreMiniManager.INSTANCE.getCurrentSector();
        int tenSecReplugInTimeWait = 10;
        // Polls only while the sector reads 0. The post-decrement lets the counter run from 10
        // down to 0, so this allows up to 11 extra reads, each followed by a one-second sleep.
        while(lastSector == 0 && (tenSecReplugInTimeWait--) > -1) {
            lastSector = CoreMiniManager.INSTANCE.getCurrentSector();
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                LogDatabase.debug("CapturingEventProcessor", "Exception waiting to get last written sector: " + e.getMessage(), false);
            }
        }
        // Only a negative sector aborts. A 0 that survives the retries is carried on as the last
        // sector.
        if (lastSector < 0) {
            LogDatabase.debug("CapturingEventProcessor", "Failed to get last written sector when processing interrupted data events", false);
            return;
        }

        // Fix up the bounds of each pending record
        for (DataEvent dataEvent : records) {
            // Fix up the event terminator
            if (dataEvent instanceof WhenTrueEvent) {
                dataEvent.adjustBounds();
                // After adjustment an end of 0 still means no end marker was located, so the
                // current sector becomes the end.
                if (dataEvent.endSector == 0) {
                    dataEvent.endSector = lastSector;
                }
                if (database.updateCompletedEvent(dataEvent)) {
                    LogDatabase.output("CapturingEventProcessor", "Detected interrupted " + dataEvent, false);
                }
            } else if (dataEvent instanceof PrePostEvent) {
                // The end is set first because PrePostEvent.adjustBounds moves only startSector
                // and never touches endSector.
                dataEvent.endSector = lastSector;
                dataEvent.adjustBounds();
                if (database.updateCompletedEvent(dataEvent)) {
                    LogDatabase.output("CapturingEventProcessor", "Detected interrupted " + dataEvent, false);
                }
            } else {
                LogDatabase.debug("CapturingEventProcessor", "Found unexpected event when processing unfinished capture events: " + dataEvent, false);
            }
        }
    }
}
