/*
 * Event whose start sector is pulled back to include pre-trigger data before the trigger sector.
 * Pre-trigger type 0 steps back a fixed number of sectors, and type 1 searches by timestamp. Both
 * wrap below the header's payloadSize to the end of the card. adjustBounds runs this search and
 * logs any IOException, and never changes endSector.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.CaptureInfoRecord;
import com.pelvono.CoreMiniWiVICaptureInfo;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.device.CoreMiniHeader;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.SdCardReader;

import java.io.IOException;

public class PrePostEvent extends DataEvent {
    public int preTriggerType;
    public int preTriggerSize;

    //adjust the pre-trigger fills
    public static boolean adjustPreTrigger(PrePostEvent preEvent) throws IOException {
        // Without a device header nothing is changed, and the method returns false.
        CoreMiniHeader cmHeader = CoreMiniManager.INSTANCE.getHeader();
        SdCardReader sdCard = SdCardReader.getInstance();
        if (cmHeader == null) {
            return false;
        }
        int origStartSec = preEvent.startSector;
        // The trigger sector is saved before startSector is moved.
        preEvent.originalStartSector = origStartSec;
        //pre-trigger by size
        if (preEvent.preTriggerType == 0) {
            // Size is turned into sectors by integer division by 16. For example, a start of 1000
            // with a size of 3200 gives 800. If payloadSize were 900, the shortfall of 100 would
            // be taken back from the last sector instead.
            preEvent.startSector = origStartSec - preEvent.preTriggerSize / 16;
            if (preEvent.startSector < cmHeader.payloadSize) {
                //and then take the rest of that from the last sectors
                int diff = cmHeader.payloadSize - preEvent.startSector;
                preEvent.startSector = (int) sdCard.getLastSector() - diff;
            }
        } else if (preEvent.preTriggerType == 1) {
            //pre-trigger by time
            int dumbStartSec = origStartSec - 100;
            // The time-based search probes 100 sectors back, wrapping the same way as the
            // size-based case.
            if (dumbStartSec < cmHeader.payloadSize) {
                int diff = cmHeader.payloadSize - dumbStartSec;
                dumbStartSec = (int) (sdCard.getLastSector() - diff);
            }
            // findValidSector gives a sector time, and a result of 0 is treated as failure and
            // raises an IOException below.
            long trigSectorTime = sdCard.findValidSector(preEvent.startSector);
            long dumbStartSectorTime = sdCard.findValidSector(dumbStartSec);
            if ((trigSectorTime != 0) && (dumbStartSectorTime != 0)) {
                // When the trigger sector is older than the probe, the previous sector is tried.
                // At payloadSize, the previous sector wraps to the last sector. The trigger moves
                // there only if that sector is newer; otherwise the method gives up with false.
                if (trigSectorTime < dumbStartSectorTime) {
                    int nextSector;
                    if (preEvent.startSector == cmHeader.payloadSize) {
                        nextSector = (int) sdCard.getLastSector();
                    } else {
                        nextSector = preEvent.startSector - 1;
                    }
                    long nextSectorTime = sdCard.findValidSector(nextSector);
                    if (nextSectorTime != 0) {
                        if (nextSectorTime > trigSectorTime) {
                            LogDatabase.debug("PrePostEvent", "Changing trigger sector {id=" + preEvent.id
                                    + ", given trigger sector=" + preEvent.startSector
                                    + "; new trigger sector=" + (preEvent.startSector - 1), false);
                            preEvent.startSector = nextSector;
                        } else {
                            LogDatabase.debug("PrePostEvent", "Couldn't find a valid trigger sector {id=" + preEvent.id + "}", false);
                            return false;
                        }
                    } else {
                        throw new IOException("Problem finding trigger sector times, couldn't get pre-trigger");
                    }
                }
                // TimeBasedPreTrgFinder receives the event with its possibly moved trigger sector
                // and returns the final start sector.
                TimeBasedPreTrgFinder preEventFinder = new TimeBasedPreTrgFinder(preEvent);
                preEvent.startSector = preEventFinder.find();
            } else {
                throw new IOException("Problem finding trigger sector times, couldn't get pre-trigger");
            }
        } else {
            throw new IOException("Pre-trigger type not recognized");
        }
        return true;
    }

    @Override
    public void adjustBounds() {
        try {
            // The boolean result is ignored. A false return and a caught exception both leave
            // whatever startSector was set before the stop.
            adjustPreTrigger(this);
        } catch (IOException e) {
            LogDatabase.error("PrePostEvent", "Failed to find pre trigger: " + e.getMessage());
        }
    }

    public PrePostEvent() {

    }

    public PrePostEvent(CoreMiniWiVICaptureInfo captureInfo, CaptureInfoRecord captureRecord) {
        super(captureInfo, captureRecord);
        // Time-based pre-trigger maps to type 1, and size-based maps to type 0.
        preTriggerType = captureInfo.isPreTime() ? 1 : 0;
        preTriggerSize = captureInfo.uiPreTriggerSize;
    }

    @Override
    public byte getType() {
        return 3;
    }
    @Override
    public String getDescription() {
        return "Pre-post collection";
    }

    /**
     * Requires the exact PrePostEvent class and all base fields to match, and then compares both
     * pre-trigger fields. The inherited id-based hashCode stays consistent with this.
     */
    @Override
    public boolean equals(Object obj) {
        boolean pass = true;
        if (obj == null)
        {
            pass = false;
        }
        else if (obj == this)
        {
            pass = true;
        }
        else if (PrePostEvent.class != obj.getClass())
        {
            pass = false;
        }
        else if (!super.equals(obj))
        {
            pass = false;
        }
        else {
            PrePostEvent object = (PrePostEvent) obj;
            pass = (preTriggerSize == object.preTriggerSize && preTriggerType == object.preTriggerType);
        }
        return pass;
    }
}
