/*
 * Decodes a little-endian capture-info block: two shorts and an int, one upload record, then a
 * stack of upload records whose count is taken from bits of flags. The remaining methods each
 * extract one setting from flags.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CoreMiniWiVICaptureInfo extends NativeStruct {
    public short uiCaptureBlockIndex;
    public short flags;
    public int uiPreTriggerSize;
    public CaptureInfoRecord uploadStage;
    public CaptureInfoRecord[] uploadStack;
    
    public CoreMiniWiVICaptureInfo() {
        super(null);
    }
    
    CoreMiniWiVICaptureInfo(final ByteBuffer buffer) {
        super(buffer);
        this.pull();
    }
    
    private CaptureInfoRecord getUpload(final ByteBuffer buffer) {
        CaptureInfoRecord upload = new CaptureInfoRecord(this);
        upload.startSector = buffer.getInt();
        upload.endSector = buffer.getInt();
        upload.flags = buffer.getShort();
        return upload;
    }
    
    void fromNative(final ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        uiCaptureBlockIndex = buffer.getShort();
        flags = buffer.getShort();
        uiPreTriggerSize = buffer.getInt();
        uploadStage = getUpload(buffer);
        // flags is read before this point because the stack length depends on it; at 10 bytes per
        // record, flags 0x0030 means 4 records and 40 bytes.
        uploadStack = new CaptureInfoRecord[getUploadStackSize()];
        for(int i=0;i<getUploadStackSize();i++) {
            uploadStack[i] = getUpload(buffer);
        }
    }
    void toNative(final ByteBuffer buffer) {
    }
    public int getPriority() {
        // Bits 8-11 give the priority and 0 is read as 3: flags 0x0500 gives 5, flags 0 gives 3.
        int priority = (flags & 0x0F00) >> 8;
        if(priority == 0)
            priority = 3;
        return priority;
    }
    public byte getUploadStackSize() {
        // Bits 4-6 plus one, so the size is always 1 to 8.
        return (byte)(((flags & 0x0070) >> 4) + 1); 
    }
    public boolean isCellularUpload() {
        return (flags & 0x0004) != 0;
    }
    public boolean isOverflowed() {
        return (flags & 0x0080) != 0;
    }
    public boolean isPrePost() {
        return (flags & 0x0001) != 0;
    }
    public boolean isPreTime() {
        return (flags & 0x0002) != 0;
    }
    public boolean isWiFiUpload() {
        return (flags & 0x0008) != 0;
    }
}
