/*
 * Accumulates per-capture totals of segments, bytes, and compression, upload and elapsed
 * milliseconds, and renders them as one log line via toString. ProcessTimer owns one instance,
 * feeds it, and calls reset when the capture id changes.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.wivi.WiViUtils;

import java.io.Serializable;

class UploadStats implements Serializable {
    private long id;
    private long segmentCount;
    private long totalBytes;    
    private long compressTime; // msec
    private long uploadTime; // msec
    private long elapsedTime; // msec
    private String compressor = "";
    
    UploadStats(long captureId) {
        id = captureId;
    }
    
    long getId() {
        return id;
    }
    
    void addBytes(long count) {
        totalBytes += count;
    }
    
    // Returns false if the name matches the compressor already recorded
    boolean setCompressor(String name) {
        // The first name is stored as is, and any different later name turns the value into Mixed
        // for good. For example, "a" then "b" gives Mixed, and after that only the literal Mixed
        // returns false.
        if (compressor.isEmpty() || !compressor.equals(name)) {
            compressor = compressor.isEmpty() ? name : "Mixed";
            return true;
        }
        return false;
    }
    
    void addSegment(long time) {
        compressTime += time;
        ++segmentCount;
    }
    
    void addElapsed(long time) {
        elapsedTime += time;
    }
    
    void addUpload(long time) {
        uploadTime += time;
    }
    
    /**
     * Clears every total and the compressor name while reusing the object for the new capture.
     */
    void reset(long captureId) {
        id = captureId;
        compressTime = uploadTime = elapsedTime = segmentCount = 0;
        compressor = "";
        totalBytes = 0;
    }
       
    @Override
    public String toString() {
        return "Upload time: compress=" + WiViUtils.formatDuration(compressTime) +", upload=" +
            WiViUtils.formatDuration(uploadTime) + ", elapsed=" + WiViUtils.formatDuration(elapsedTime) + "| segments=" +
            segmentCount + ", compressor=" + compressor + ", bytes=" + totalBytes + ", total=" +
            WiViUtils.formatSize(totalBytes) +
                ", id=" + id;
    }    
}
