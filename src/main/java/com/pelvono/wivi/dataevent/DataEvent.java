/*
 * Base record for a captured span of SD card sectors plus its upload settings. Subclasses supply a
 * type code and description, and may override adjustBounds to fix the sector range. The fields are
 * public and are read and written directly by the event database and processors. Equality compares
 * almost every field, while hashing uses only the id.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.CaptureInfoRecord;
import com.pelvono.CoreMiniWiVICaptureInfo;
import com.pelvono.wivi.WiViUtils;

import java.util.Arrays;

public abstract class DataEvent {
    public long id;
    public int startSector;
    public int endSector;
    /**
     * A value of -1 means the record offset within the sector has not been set; WhenTrueEvent
     * fills in offsets 0–15.
     */
    public int startOffset = -1;
    public int endOffset = -1;
    public int originalStartSector;
    public long utcStart;
    public long utcEnd;
    /**
     * A value of -1 means no capture block. The compressors then skip block filtering, and
     * WhenTrueEvent's marker searches return nothing.
     */
    public int captureBlockIndex = -1;
    public String displayName; //override default event name
    public boolean wifiUpload;
    public boolean cellularUpload;
    public int state;
    public int segmentsUploaded;
    public long sequence;
    public long coreMiniCreateTime;
    public byte[] scriptMd5;
    public int priority;
    public int coreMiniVersion;

    public DataEvent() {}

    /**
     * The id comes from the wall clock in milliseconds, so two events built in the same
     * millisecond share an id. originalStartSector starts equal to startSector and keeps that
     * value until a bounds adjustment records the start again.
     */
    public DataEvent(CoreMiniWiVICaptureInfo captureInfo, CaptureInfoRecord captureRecord) {
        id = System.currentTimeMillis();
        startSector = originalStartSector = captureRecord.startSector;
        endSector = captureRecord.endSector;
        captureBlockIndex = captureInfo.uiCaptureBlockIndex;
        cellularUpload = captureInfo.isCellularUpload();
        wifiUpload = captureInfo.isWiFiUpload();
        priority = captureInfo.getPriority();
    }

    // Each event type is responsible for any extra processing that needs to happen
    public void adjustBounds() {}

    public abstract byte getType();
    public abstract String getDescription();
    public String getName() {
        // An empty or null displayName falls back to the subclass description.
        return displayName != null && !displayName.isEmpty() ? displayName : getDescription();
    }

    public String describe() {
        String name = getName();
        String interval = "(utc=[" +
                WiViUtils.formatTimestamp(utcStart) + "|" +
                WiViUtils.formatTimestamp(utcEnd) + "], id=" + id + ")";
        return name + " " + interval;
    }

    @Override
    public String toString() {
        String name = getName();
        // The sector span is the plain difference. For example, 100|130 gives 30, and the value
        // turns negative when the end has wrapped below the start.
        String interval = "(utc=[" +
                WiViUtils.formatTimestamp(utcStart) + "|" +
                WiViUtils.formatTimestamp(utcEnd) + "], id=" + id +
                ", sector=" + startSector + "|" + endSector + "=" + (endSector - startSector) +
                ", fb=" + captureBlockIndex + ", seq=" + sequence + ", priority=" + priority + ")";
        return name + " " + interval;
    }

    /**
     * Compares every field except originalStartSector. scriptMd5 is compared by content and
     * displayName with null-safe equality. The exact runtime class must match.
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
        else if (getClass() != obj.getClass())
        {
            pass = false;
        }
        else {
            DataEvent object = (DataEvent) obj;
            if (scriptMd5 == null ? object.scriptMd5 != null : !Arrays.equals(scriptMd5, object.scriptMd5)) {
                pass = false;
            } else if (displayName == null ? object.displayName != null : !displayName.equals(object.displayName)) {
                pass = false;
            } else {
                pass = ((id == object.id) && (startSector == object.startSector)
                        && (endSector == object.endSector) && (startOffset == object.startOffset)
                        && (endOffset == object.endOffset) && (utcStart == object.utcStart)
                        && (utcEnd == object.utcEnd) && (captureBlockIndex == object.captureBlockIndex)
                        && (wifiUpload == object.wifiUpload) && (cellularUpload == object.cellularUpload)
                        && (segmentsUploaded == object.segmentsUploaded) && (state == object.state)
                        && (sequence == object.sequence) && (priority == object.priority)
                        && (coreMiniCreateTime == object.coreMiniCreateTime) && (coreMiniVersion == object.coreMiniVersion));
            }
        }
        return pass;
    }

    /**
     * Folds the 64-bit id into an int. For example, id 0x100000002 gives 2 xor 1 = 3.
     */
    @Override
    public int hashCode() {
        // Equal events share their id.
        return (int) (id ^ (id >>> 32));
    }
}
