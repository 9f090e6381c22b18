/*
 * Immutable event announcing one finished segment: its number and the file CompressThread wrote it
 * to.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.event.Event;

import java.io.File;

public class SegmentEvent implements Event {
    public final Integer segmentNumber;
    public final File file;
    
    public SegmentEvent(Integer segmentNumber, File file) {
        this.segmentNumber = segmentNumber;
        this.file = file;
    }
}
