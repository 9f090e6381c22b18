package com.pelvono.wivi.dataevent;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

/**
 * Shared timer; stats persist between begin/finish rounds and are reported and kept for the next
 * round.
 */
public class ProcessTimer {
    private static final ProcessTimer instance = new ProcessTimer();
    private UploadStats stats; // data for the _next_ upload
    private long processStart = 0; // 0 when not timing
    private long segmentStart; // used to track segment compression time
    private long uploadStart; // used to track each upload attempt
    
    // Called when timing (maybe) ends
    public void finish() {
        // Before the first begin there are no stats, so finish does nothing.
        if (stats != null) {
            // Without a matching begin, processStart is 0 and no elapsed time is added.
            if (processStart > 0)  {
                stats.addElapsed(System.currentTimeMillis() - processStart);
            }
            if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.UPLOAD_STATS_ENABLED, false)) {
                LogDatabase.output("ProcessTime", stats.toString(), false);
            }
            processStart = 0;
        }
    }
    private ProcessTimer() {}; // singleton
    public static ProcessTimer getInstance() {
        return instance;
    }
    
    void recordSegment() {
        // markSegmentStart must run first, or the time is measured from 0 or a stale start.
        if (stats != null) stats.addSegment(System.currentTimeMillis() - segmentStart);
    }
    
    void addBytes(long count) {
        if (stats != null) stats.addBytes(count);
    }
    
    void setCompressor(String name) {
        if (stats != null) stats.setCompressor(name);
    }
    
    void markSegmentStart() {
        segmentStart = System.currentTimeMillis();
    }    
   
    // Called to start timing; either at the beginning of the upload, or fastload
    public void begin(long captureId) {
        if (stats == null) {
            stats = new UploadStats(captureId);
        } else if (stats.getId() != captureId) {
            stats.reset(captureId);
        }
        
        processStart = System.currentTimeMillis();        
    }
    
    public void endUpload() {
        if (stats != null) stats.addUpload(System.currentTimeMillis() - uploadStart);
    }

    public void startUpload() {
        uploadStart = System.currentTimeMillis();
    }
}
