/*
 * Maps a 12-byte little-endian settings block onto public fields: eight single bytes, the two-byte
 * BRP, then two more bytes, with fromNative and toNative walking the fields in the same order.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CAN_SETTINGS extends NativeStruct {
    public byte Mode;
    public byte SetBaudrate;
    public byte Baudrate;
    public byte transceiver_mode;
    public byte TqSeg1;
    public byte TqSeg2;
    public byte TqProp;
    public byte TqSync;
    public char BRP;
    public byte auto_baud;
    public byte innerFrameDelay25us;
    public CAN_SETTINGS() {
        super(null);
    }
    /**
     * Passes the buffer to the base class and calls pull at once; the public constructor passes
     * null instead.
     */
    CAN_SETTINGS(final ByteBuffer buffer) {
        super(buffer);
        this.pull();
    }
    void fromNative(final ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        Mode = buffer.get();
        SetBaudrate = buffer.get();
        Baudrate = buffer.get();
        transceiver_mode = buffer.get();
        TqSeg1 = buffer.get();
        TqSeg2 = buffer.get();
        TqProp = buffer.get();
        TqSync = buffer.get();
        // BRP is a char, so it holds an unsigned 16-bit value from 0 to 65535.
        BRP = buffer.getChar();
        auto_baud = buffer.get();
        innerFrameDelay25us = buffer.get();
    }
    void toNative(final ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(Mode);
        buffer.put(SetBaudrate);
        buffer.put(Baudrate);
        buffer.put(transceiver_mode);
        buffer.put(TqSeg1);
        buffer.put(TqSeg2);
        buffer.put(TqProp);
        buffer.put(TqSync);
        buffer.putChar(BRP);
        buffer.put(auto_baud);
        buffer.put(innerFrameDelay25us);
    }
}
