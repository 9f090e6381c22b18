package com.pelvono.wivi.dataevent;

import android.util.Log;

import com.pelvono.CaptureInfoRecord;
import com.pelvono.CoreMiniWiVICaptureInfo;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.SdCardReader;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Event bounded by capture marker records inside sectors. Positions are packed as sector * 16 +
 * record index: sector 1000, record 5 gives 16005.
 */
public class WhenTrueEvent extends DataEvent {
    private CoreMiniManager device;
    private SdCardReader sdCard;

    //fix up the sector and offset boundaries for this event
    @Override
    public void adjustBounds() {
        // device and sdCard must be set before the adjust methods run, since they read these
        // fields.
        device = CoreMiniManager.INSTANCE;
        sdCard = SdCardReader.getInstance();
        originalStartSector = startSector;
        // If the start cannot be fixed, the end is left untouched.
        try {
            adjustStartSector();
        } catch (IOException ioe) {
            LogDatabase.error("WhenTrueEvent", "Failed to fix up start sector: " + ioe.getMessage());
            return;
        }
        try {
            adjustEndSector();
        } catch (IOException ioe) {
            LogDatabase.error("WhenTrueEvent", "Failed to fix up the end sector: " + ioe.getMessage());
        }
    }

    protected void adjustEndSector() throws IOException {
        //shared end sector object, we need to look deeper in this last sector
        long pos;
        int offset = 0;
        // Start and end share a sector, so search for the end from the record after the start.
        // Record index 16 rolls over to record 0 of the next sector, and past the last sector it
        // wraps to payloadSize.
        if (startSector == endSector) {
            //start with the next record
            offset = startOffset + 1;
            if (offset >= 16) {
                //next sector
                int nextSector = endSector + 1;
                if (nextSector > sdCard.getLastSector()) {
                    //wrap around to the first data sector
                    if (device.getHeader() != null) {
                        endSector = device.getHeader().payloadSize;
                    }
                } else {
                    //advance to the next sector
                    endSector = nextSector;
                }
                offset = 0;
            }
        }
        int origEndSector = endSector;
        // An end sector of 0 means unknown. Scan backwards from getCurrentSector(), wrapping from
        // payloadSize to the last sector. startSector itself is never scanned.
        if (origEndSector == 0) {
            //find end of collection, searching backwards from the last written sector
            //  down to the start sector
            int startNextSector = startSector + 1;
            int searchRangeStartSector = device.getCurrentSector();
            if (device.getHeader() == null) {
                throw new IOException("Couldn't search sectors, Coremini Header is not available");
            }
            int modSectorStart = device.getHeader().payloadSize;
            int modSectorEnd = (int) sdCard.getLastSector();
            int searchSector = searchRangeStartSector;
            //just go with what's available
            pos = (long) searchRangeStartSector * 16;
            //limit the search
            int clampTotal = 0;
            // At most 51 sectors are read. If nothing is found, the end is record 0 of the search
            // start sector.
            while ((searchSector != (startNextSector - 1))
                    && (!(clampTotal++ > 50))) {
                int endOffsetLimiter = findEndSector(searchSector, 0);
                if (endOffsetLimiter >= 0) {
                    pos = ((long) searchSector * 16) + endOffsetLimiter;
                    break;
                }
                if (searchSector == modSectorStart) {
                    searchSector = modSectorEnd;
                } else {
                    --searchSector;
                }
            }
        } else {
            // Known end: scan forward from it, skipping records before offset in the first sector
            // only.
            pos = findSectorInRange(offset, origEndSector, device.getCurrentSector(), false);
        }
        endSector = (int) (pos / 16);
        endOffset = (int) (pos % 16);
        if (endSector != origEndSector) {
            LogDatabase.debug("WhenTrueEvent",
                "Changed end sector {id=" + id + ", given end sector=" + origEndSector
                    + ", adjusted end sector=" + endSector + "}", false);
        }
    }

    protected void adjustStartSector() throws IOException {
        long pos;
        int origStartSector = startSector;
        //looking for true sector to start at
        pos = findSectorInRange(0, origStartSector, endSector, true);
        startSector = (int) (pos / 16);
        startOffset = (int) (pos % 16);
        if (startSector != origStartSector) {
            LogDatabase.debug("WhenTrueEvent",
                "Changed start sector {id=" + id + ", given start sector=" + origStartSector
                    + ", adjusted start sector=" + startSector + "}", false);
        }
        int modSectorStart = device.getHeader().payloadSize;
        long lastSector = sdCard.getLastSector();
        //within this distance between current position to last position written around the end of the sectors
        if (((lastSector - origStartSector) + (endSector - modSectorStart) + startSector) < lastSector) {
            //ok, we've wrapped the end of the sectors
            //if we've written past the end sector or behind the starting sector, toss the end sector position
            if ((startSector < origStartSector) || (((startSector > endSector) && (endSector != 0)))) {
                //toss the end sector
                endSector = startSector;
            }
        }
    }

    /**
     * Scans sectors from startSector through endSector and returns the packed position of the
     * first matching marker. Wraps from the last sector to payloadSize, reads at most 51 sectors,
     * and falls back to startSector * 16.
     */
    private long findSectorInRange(int startSec2SkipTo, int startSector, int endSector, boolean bSearchingForStartOfEvent) throws IOException {
        if (device.getHeader() == null) {
            throw new IOException("Couldn't search sectors, Coremini Header is not available");
        }

        //wait for the end sector to get updated by itself... if the device is gone
        //  we need to leave at some point in time
        int tenSecReplugInTimeWait = 10;
        // While end is behind start, re-read getCurrentSector() once a second, for at most 11 tries.
        while (((endSector - startSector) < 0) && ((tenSecReplugInTimeWait--) > -1)) {
            endSector = CoreMiniManager.INSTANCE.getCurrentSector();
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                LogDatabase.debug("WhenTrueEvent", "Exception waiting to get last written sector: " + e.getMessage(), false);
            }
        }
        int modSectorStart = device.getHeader().payloadSize;
        int lastSector = (int) sdCard.getLastSector();
        int searchSector = startSector;
        // The loop stops after endSector. If endSector is the last sector, the wrap skips that
        // value and only the 51-sector limit ends the scan.
        int startNextSector = endSector + 1;
        int clampTotal = 0;
        int startOffsetLimiter;
        while ((searchSector != startNextSector)
            && (!(clampTotal++ > 50))) {
            if (bSearchingForStartOfEvent) {
                startOffsetLimiter = findStartSector(searchSector);
            } else {
                startOffsetLimiter = findEndSector(searchSector, (searchSector == startSector ? startSec2SkipTo : 0));
            }
            if (startOffsetLimiter >= 0) {
                return ((long) searchSector * 16) + startOffsetLimiter;
            }
            if (searchSector == lastSector) {
                searchSector = modSectorStart;
            } else {
                ++searchSector;
            }
        }
        //just go with what's available
        String sectorName = bSearchingForStartOfEvent ? "start sector" : "end sector";
        LogDatabase.debug("WhenTrueEvent", "Couldn't find specified record for the " + sectorName + " of id:" + id
                + ", returning given " + sectorName + ": " + startSector, false);
        return (long) startSector * 16;
    }

    public WhenTrueEvent() {

    }

    public WhenTrueEvent(CoreMiniWiVICaptureInfo captureInfo, CaptureInfoRecord captureRecord) {
        super(captureInfo, captureRecord);
    }

    //aka get start of current collection you're searching for
    private int findStartSector(int sector) throws IOException {
        if (captureBlockIndex < 0) {
            return -1;
        }
        byte[] sectorBuffer = readSector(sector);
        //check every 32 byte record in the sector
        for (int i = 0; i < 512; i += 32) {
            //capture marker record for this capture block
            if ((sectorBuffer[i] == (byte) 0xAA)
                && (sectorBuffer[i + 1] == 3)
                && (sectorBuffer[i + 2] == 0)
                && (sectorBuffer[i + 4] == (byte) captureBlockIndex)) {
                //found start of capture
                Log.d("WhenTrueEvent", "Found start of collection " + captureBlockIndex + " in " + (i / 32));
                return (i / 32);
            }
        }
        //no captureBlockIndex start of capture found in this sector
        return -1;
    }

    //aka get end of current collection you're searching for
    private int findEndSector(int sector, int startingOffset) throws IOException {
        if (captureBlockIndex < 0) {
            return -1;
        }
        byte[] sectorBuffer = readSector(sector);
        //check every 32 byte record in the sector discounting the startOffset
        for (int i = startingOffset * 32; i < 512; i += 32) {
            //capture marker record for this capture block
            if ((sectorBuffer[i] == (byte) 0xAA)
                    && (sectorBuffer[i + 1] == 3)
                    && ((sectorBuffer[i + 2] == 0)
                        || (sectorBuffer[i + 2] == 8))
                    && (sectorBuffer[i + 4] == captureBlockIndex)) {
                //found end of capture
                Log.d("WhenTrueEvent", "Found end of collection " + captureBlockIndex + " in " + (i / 32));
                return (i / 32);
            }
        }
        //no captureBlockIndex end of capture found in this sector
        return -1;
    }

    /**
     * Always returns a full 512-byte sector; seek failures, read failures and short reads throw
     * IOException.
     */
    private byte[] readSector(int sector) throws IOException {
        byte[] sectorBuffer = new byte[512];
        SdCardReader sdCard = SdCardReader.getInstance();
        int i;
        // Holding the shared reader's lock keeps the seek and the read together against other
        // users of the reader.
        synchronized(SdCardReader.getInstance()) {
            try {
                sdCard.skipToSector(0);
                sdCard.skipToSector(sector);
            } catch (IOException e) {
                throw new IOException("Failed to search for sector when fixing up event bounds: " + e.getMessage());
            }
            try {
                i = sdCard.readBytes(sectorBuffer);
            } catch (IOException ioe) {
                throw new IOException("Failed to read for sector buffer when fixing up event bounds: " + ioe.getMessage());
            }
            //read a complete sector?
            if (i != sectorBuffer.length) {
                throw new IOException("Failed to read full sector when fixing up event bounds");
            }
        }
        return sectorBuffer;
    }

    @Override
    public byte getType() {
        return 2;
    }
    @Override
    public String getDescription() {
        return "When-true collection";
    }
}
