/*
 * Background worker that splits a DataCompressor's records into numbered segment files. It calls
 * the owner's compress once per segment, then dispatches a SegmentEvent for each success or an
 * ErrorEvent on failure or overwrite. It reads the owner's firstSegment, totalRecords, device and
 * stop flag, and it closes the owner's device when the loop ends for any reason.
 */
package com.pelvono.wivi.dataevent;

import android.util.Log;

import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.File;
import java.util.Locale;

class CompressThread extends Thread {
    final DataCompressor owner;
    
    /**
     * The marker argument is not used; DataCompressor passes null.
     */
    CompressThread(DataCompressor owner, EmptyMarker marker) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        int segmentNum = owner.firstSegment;
        int remaining = owner.totalRecords;

        while (remaining > 0 && !owner.isStopped()) {
            // Stop if the recorder has already overwritten the data still to be compressed
            if (AppPreferences.getInstance().getIntPref(PreferenceKey.SKIP_PERCENTAGE, 0) > 0) {
                long cmLastSector = CoreMiniManager.INSTANCE.getCurrentSector();
                // Sector numbers are the byte position divided by 512. remaining/16 counts the
                // sectors the unread records span, since getSegmentSize counts 32-byte records and
                // 16 of them fill a sector. Example: position 1,048,576 with 32,768 records left
                // gives the window [2048, 4096).
                long sdCurrentSector = owner.device.getPosition() / 512L;
                long sectorsPerSegment = remaining / 16;
                long endCurrentSegment = (long)Math.ceil(sdCurrentSector + sectorsPerSegment);
                if (cmLastSector >= sdCurrentSector && cmLastSector < endCurrentSegment) {
                    DataEventDatabase.getInstance().skipPendingUploads(cmLastSector);
                    owner.stopped = true;
                    owner.eventHandler.dispatch(new ErrorEvent(
                            segmentNum,
                            "Segment overwritten"));
                    // stopped is now true, so continue ends the loop without compressing.
                    continue;
                }
            }
            
            // The last segment takes whatever is left; e.g. 400,000 records with the default
            // 327,680 per segment give 327,680 then 72,320.
            int thisSegmentSize = remaining < DataCompressor.getSegmentSize() ? remaining : DataCompressor.getSegmentSize();
            File segmentFile = new File(owner.outputDir, "segment " +
                    String.format(Locale.ENGLISH, "%05d", segmentNum) + ".vsa" + owner.getFileSuffix());
            
            long start = System.currentTimeMillis();
            boolean success = owner.compress(segmentFile, thisSegmentSize);
            long thistime = System.currentTimeMillis() - start;
            Log.d("VSADataCompressor", "Compressed " + segmentFile.getName() + " in " + thistime + "ms");
            
            if (success) {
                owner.eventHandler.dispatch(new SegmentEvent(segmentNum, segmentFile));
                // remaining only shrinks on success; a failure stops the owner, so the loop exits
                // rather than retrying.
                remaining -= thisSegmentSize;                  
            }
            
            if (!success && !owner.isStopped()) {
                owner.eventHandler.dispatch(new ErrorEvent(segmentNum, "compression interrupted"));
                owner.stop();
            }

            ++segmentNum;
        }
        
        owner.device.close();       
    }
}
