/*
 * Finds the sector where a time-based pre-trigger window starts. The constructor reads the trigger
 * sector's timestamp and subtracts the event's pre-trigger size. find walks backwards from the
 * trigger sector in doubling steps until it passes that time, then hands the last bracket to
 * TimeBasedBinarySearch.
 */
package com.pelvono.wivi.dataevent;

import android.util.Log;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.device.CoreMiniHeader;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.SdCardReader;

import java.io.IOException;

public class TimeBasedPreTrgFinder {

    private final PrePostEvent event;
    private final long preTriggerTime;
    
    public TimeBasedPreTrgFinder(PrePostEvent event) throws IOException {
        this.event = event;
        if (event.preTriggerType != 1) {
            throw new IllegalArgumentException("Event " + event + " does not have a time-based pre-trigger");
        }
        
        long trgTime = SdCardReader.getInstance().readSectorTimestamp(event.startSector);
        // A zero timestamp counts as a failed read, so construction fails rather than computing a
        // window from it.
        if (trgTime == 0) throw new IOException("couldn't determine trigger timestamp");
        preTriggerTime = trgTime - event.preTriggerSize;
        Log.d("TimeBasedPreTrgFinder", "Created. Trigger time: " + trgTime + ", pre trigger time: " + preTriggerTime);
    }
    
    public int find() throws IOException {
        int currentSector = event.startSector;
        Log.d("TimeBasedPreTrgFinder", "Start pre-trigger search.  Trigger sector is " + event.startSector);        
        CoreMiniHeader header = CoreMiniManager.INSTANCE.getHeader();
        if (header == null) throw new IOException("Cannot find pre-trigger, coremini header is null");
        
        int seekSize = 1000;
        
        long timeStamp;
        // Steps grow 2000, 4000, 8000 sectors, so from trigger sector S the probes fall at S-2000,
        // S-6000, S-14000. seekSize always spans back to the previous probe, which was later than
        // the target.
        do {
            seekSize *= 2;
            currentSector -= seekSize;
            // header.payloadSize is the lowest sector searched, and clamping to it shrinks
            // seekSize so the bracket still ends at the previous probe. Example: with S=10000 and
            // payloadSize=5000, the second step lands at 4000 and becomes 5000 with seekSize 3000.
            if (currentSector < header.payloadSize) {
                seekSize = seekSize - (header.payloadSize - currentSector);
                currentSector = header.payloadSize;
            }
            Log.d("TimeBasedPreTrgFinder", "Seeking backwards by " + seekSize + " sectors to " + currentSector);    
            timeStamp = SdCardReader.getInstance().readSectorTimestamp(currentSector);
            if (timeStamp == 0) throw new IOException("couldn't read timestamp at sector " + currentSector);
            Log.d("TimeBasedPreTrgFinder", "Looking for " + preTriggerTime + ", found " + timeStamp);
        } while (timeStamp > preTriggerTime && currentSector != header.payloadSize);
        
        Log.d("TimeBasedPreTrgFinder", "Done seeking backwards");
        if (currentSector == header.payloadSize && timeStamp > preTriggerTime) {
            LogDatabase.debug("TimeBasedPreTrgFinder", "Couldn't find pre-trigger timer, returning start of card", false);
            return header.payloadSize;
        }
        
        return new TimeBasedBinarySearch(currentSector, currentSector + seekSize, preTriggerTime).search();
    }    
}
