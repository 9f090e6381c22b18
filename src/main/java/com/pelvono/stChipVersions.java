/*
 * Holds four major/minor pairs of single-byte chip version numbers for
 * libicsneo.GetAllChipVersions. fromNative and toNative move them as eight consecutive bytes in
 * the same order.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class stChipVersions extends NativeStruct {
    public byte mpic_maj;
    public byte mpic_min;
    public byte upic_maj;
    public byte upic_min;
    public byte lpic_maj;
    public byte lpic_min;
    public byte jpic_maj;
    public byte jpic_min;

    public stChipVersions() {
        super(null);
    }

    stChipVersions(ByteBuffer buffer) {
        super(buffer);
        pull();
    }

    void fromNative(ByteBuffer buffer) {
        // Single bytes have no byte order, so this call does not change the values read. It only
        // leaves the buffer set to little-endian for whatever reads it next.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        mpic_maj = buffer.get();
        mpic_min = buffer.get();
        upic_maj = buffer.get();
        upic_min = buffer.get();
        lpic_maj = buffer.get();
        lpic_min = buffer.get();
        jpic_maj = buffer.get();
        jpic_min = buffer.get();
    }

    void toNative(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(mpic_maj);
        buffer.put(mpic_min);
        buffer.put(upic_maj);
        buffer.put(upic_min);
        buffer.put(lpic_maj);
        buffer.put(lpic_min);
        buffer.put(jpic_maj);
        buffer.put(jpic_min);
    }
    
}
