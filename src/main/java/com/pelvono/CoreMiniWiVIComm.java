/*
 * Reads a 4-byte little-endian block into a version byte, a sleep-request byte and a 16-bit
 * timeout in minutes; the buffer constructor calls pull at once.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CoreMiniWiVIComm extends NativeStruct {
    public byte uiVersion;
    public byte uiSleepRequest;
    public short uiConnectionTimeoutMinutes;
    public CoreMiniWiVIComm() {
        super(null);
    }
    CoreMiniWiVIComm(final ByteBuffer buffer) {
        super(buffer);
        this.pull();
    }
    void fromNative(final ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        uiVersion = buffer.get();
        uiSleepRequest = buffer.get();
        uiConnectionTimeoutMinutes = buffer.getShort();
    }
    void toNative(final ByteBuffer buffer) {
    }
}
