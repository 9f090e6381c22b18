/*
 * Binary-searches a sector range on the SD card for the first sector whose timestamp exceeds a
 * target time, assuming timestamps rise with sector number. TimeBasedPreTrgFinder supplies a range
 * whose first sector is at or before the target and whose last sector is after it.
 */
package com.pelvono.wivi.dataevent;

import android.util.Log;

import com.pelvono.wivi.device.SdCardReader;

import java.io.IOException;

public class TimeBasedBinarySearch {

    private final int firstSector;
    private final int lastSector;
    private final long targetTime;
    
    public TimeBasedBinarySearch(int firstSector, int lastSector, long targetTime) {
        this.firstSector = firstSector;
        this.lastSector = lastSector;
        this.targetTime = targetTime;
    }
    
    public int search() throws IOException {
        SdCardReader reader = SdCardReader.getInstance();
        int first = firstSector;
        int last = lastSector;
        int middle = (last - first) / 2 + firstSector;
        long firstTime = reader.readSectorTimestamp(first);
        long lastTime = reader.readSectorTimestamp(last);
        long middleTime = reader.readSectorTimestamp(middle);
           
        // first always holds a sector at or before the target and last holds one after it. The
        // loop ends once they are adjacent or equal, because middle then rounds down to first.
        // Example: 100..108 with the target between sectors 105 and 106 probes 104, 106 and 105,
        // then returns 106.
        while (first != middle) {
            // A zero timestamp counts as a failed read.
            if (firstTime == 0) throw new IOException("couldn't read timestamp at sector " + first);
            if (middleTime == 0) throw new IOException("couldn't read timestamp at sector " + middle);
            if (lastTime == 0) throw new IOException("couldn't read timestamp at sector " + last);
            Log.d("TimeBasedBinarySearch", "Binary searching [" + first + " " + firstTime + " | " + middle + " " + middleTime +
                    " | " + last + " " + lastTime);
            
            if (middleTime > targetTime) {
                Log.d("TimeBasedBinarySearch", "Point is in left half");
                last = middle;
                lastTime = middleTime;
                middle = (middle - first) / 2 + first;
                middleTime = reader.readSectorTimestamp(middle);
            }
            else {
                Log.d("TimeBasedBinarySearch", "Point is in right half");
                first = middle;
                firstTime = middleTime;
                middle = (last - middle) / 2 + middle;
                middleTime = reader.readSectorTimestamp(middle);
            }            
        }
        
        Log.d("TimeBasedBinarySearch", "Found " + last + " " + lastTime);
        return last;
    }
}
