/*
 * Abstract base that runs segment compression on its own CompressThread. start launches the
 * worker, which calls the subclass's compress and getFileSuffix per segment and dispatches
 * SegmentEvent and ErrorEvent to listeners added here. stop sets the shared stopped flag and
 * interrupts the worker, which checks isStopped between segments.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.event.EventDispatcher;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.device.SdCardInputStream;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.File;

/**
 * Base for segment compressors. Subclasses write recordCount records from the device into one file
 * per compress call.
 */
public abstract class DataCompressor implements EventSource {
    protected final SdCardInputStream device;
    protected final File outputDir;
    final int totalRecords;
    final int firstSegment;
    protected final int captureBlockIndex;
    protected EventDispatcher eventHandler = new EventDispatcher(this);
    /**
     * There is one worker per instance, built at construction, so start can run it only once;
     * Thread.start throws if called again.
     */
    private CompressThread worker = new CompressThread(this, null);
    boolean stopped;

    protected DataCompressor(SdCardInputStream device, File outputDir, int totalRecords, int firstSegment,
            int captureBlockIndex) {
        this.device = device;
        this.outputDir = outputDir;
        this.totalRecords = totalRecords;
        this.firstSegment = firstSegment;
        this.captureBlockIndex = captureBlockIndex;
    }
    
    public static int getSegmentSize() {
        int size = AppPreferences.getInstance().getIntPref(PreferenceKey.SEGMENT_SIZE, 10);
        if (size < 1) size = 1;
        if (size > 255) size = 255;
        // Segment size is configured in megabytes, clamped to 1–255, and returned as a count of
        // 32-byte records. The default 10 gives 10*1024*1024/32 = 327,680, and 255 gives
        // 8,355,840, still within int range.
        return size * 1024 * 1024 / 32;
    }
    
    public static int getMinSegmentSize() {
        return getSegmentSize() / 16;
    }   
    
    // Start the thread
    public boolean start() {
        worker.start();
        return true;
    }
    
    // Stop the thread
    public boolean stop() {
        stopped = true;
        worker.interrupt();
        return true;
    }
    
    public boolean addListener(EventListener listener) {
        return eventHandler.addListener(listener);
    }
    
    abstract protected boolean compress(File outFile, int recordCount);
    
    abstract protected String getFileSuffix();
    
    abstract public String getCompressorName();
    
    public boolean isStopped() {
        return stopped;
    }
}
