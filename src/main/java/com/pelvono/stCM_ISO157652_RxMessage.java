/*
 * Holds the receive-message record used by the ISO157652 Rx script calls in libicsneo, converting
 * it to and from a 26-byte little-endian layout. Only a no-argument constructor exists, so every
 * instance starts with all fields zero.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class stCM_ISO157652_RxMessage extends NativeStruct {
    public short vs_netid;
    public byte padding;

    public int id;
    public int id_mask;
    public int fc_id;
    public byte flowControlExtendedAddress;
    public byte extendedAddress;
    public byte blockSize;
    public byte stMin;
    public short cf_timeout;
    public int flags;

    public stCM_ISO157652_RxMessage() {
        super(null);
    }

    void fromNative(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        vs_netid = buffer.getShort();
        padding = buffer.get();
        // skip alignment byte
        buffer.get();
        // Because of the skipped byte, id starts at offset 4: 2 bytes for vs_netid, 1 for padding
        // and 1 skipped.
        id = buffer.getInt();
        id_mask = buffer.getInt();
        fc_id = buffer.getInt();
        flowControlExtendedAddress = buffer.get();
        extendedAddress = buffer.get();
        blockSize = buffer.get();
        stMin = buffer.get();
        cf_timeout = buffer.getShort();
        flags = buffer.getInt();
    }

    void toNative(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(vs_netid);
        buffer.put(padding);
        // Writes zero into the alignment byte that fromNative skips, so id and every later field
        // sit at the same offsets on both paths.
        buffer.put((byte)0);
        buffer.putInt(id);
        buffer.putInt(id_mask);
        buffer.putInt(fc_id);
        buffer.put(flowControlExtendedAddress);
        buffer.put(extendedAddress);
        buffer.put(blockSize);
        buffer.put(stMin);
        buffer.putShort(cf_timeout);
        buffer.putInt(flags);
    }
}
