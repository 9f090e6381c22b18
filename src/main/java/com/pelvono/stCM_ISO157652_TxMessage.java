/*
 * Holds the transmit-message record used by libicsneo.ISO15765TransmitMessage and the ISO157652 Tx
 * script calls, converting it to and from a little-endian byte layout. The layout is 24 bytes of
 * header fields, then the 4096-byte data array, then num_bytes at offset 4120 and flags at 4124,
 * 4126 bytes in all. fromNative and toNative must keep this order.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class stCM_ISO157652_TxMessage extends NativeStruct {
    public short vs_netid;
    public byte padding;
    public byte tx_index;

    public int id;
    public int fc_id;
    public int fc_id_mask;
    public byte stMin;
    public byte blockSize;
    public byte flowControlExtendedAddress;
    public byte extendedAddress;
    public short fs_timeout;
    public short fs_wait;
    /**
     * The array is final and always 4096 bytes long, so fromNative copies into it in place, and
     * toNative emits all 4096 bytes whatever num_bytes holds.
     */
    public final byte[] data = new byte[4096];
    public int num_bytes;
    public short flags;

    public stCM_ISO157652_TxMessage() {
        super(null);
    }

    stCM_ISO157652_TxMessage(ByteBuffer buffer) {
        super(buffer);
        pull();
    }

    void fromNative(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        vs_netid = buffer.getShort();
        padding = buffer.get();
        tx_index = buffer.get();
        id = buffer.getInt();
        fc_id = buffer.getInt();
        fc_id_mask = buffer.getInt();
        stMin = buffer.get();
        blockSize = buffer.get();
        flowControlExtendedAddress = buffer.get();
        extendedAddress = buffer.get();
        fs_timeout = buffer.getShort();
        fs_wait = buffer.getShort();
        // If fewer than 4096 bytes remain, this throws BufferUnderflowException and transfers
        // nothing.
        buffer.get(data, 0, data.length);
        num_bytes = buffer.getInt();
        flags = buffer.getShort();
    }

    void toNative(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(vs_netid);
        buffer.put(padding);
        buffer.put(tx_index);
        buffer.putInt(id);
        buffer.putInt(fc_id);
        buffer.putInt(fc_id_mask);
        buffer.put(stMin);
        buffer.put(blockSize);
        buffer.put(flowControlExtendedAddress);
        buffer.put(extendedAddress);
        buffer.putShort(fs_timeout);
        buffer.putShort(fs_wait);
        // The buffer needs at least 4126 bytes from its starting position. Otherwise the header
        // fields are written and then this put throws BufferOverflowException.
        buffer.put(data);
        buffer.putInt(num_bytes);
        buffer.putShort(flags);
    }
}
