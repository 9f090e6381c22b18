/*
 * Holds a message as six int header fields plus a fixed 4128-byte payload and copies it to and
 * from a ByteBuffer in little-endian order, reading and writing the same sequence so one pass is
 * always 24 + 4128 = 4152 bytes.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AbstractPASSTHRU_MSG {
    public int ProtocolID;
    public int RxStatus;
    public int TxFlags;
    public int Timestamp;
    public int DataSize;
    public int ExtraDataIndex;
    final public byte[] Data;
    public AbstractPASSTHRU_MSG() {
        ProtocolID = 0;
        RxStatus = 0;
        TxFlags = 0;
        Timestamp = 0;
        DataSize = 0;
        ExtraDataIndex = 0;
        Data = new byte[4128];
    }
    void fromNative(final ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ProtocolID = buffer.getInt();
        RxStatus = buffer.getInt();
        TxFlags = buffer.getInt();
        Timestamp = buffer.getInt();
        DataSize = buffer.getInt();
        ExtraDataIndex = buffer.getInt();
        // Copies the whole 4128-byte array whatever DataSize says, so the buffer must have all
        // 4152 bytes remaining.
        buffer.get(Data, 0, 4128);
    }
    void toNative(final ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(ProtocolID);
        buffer.putInt(RxStatus);
        buffer.putInt(TxFlags);
        buffer.putInt(Timestamp);
        buffer.putInt(DataSize);
        buffer.putInt(ExtraDataIndex);
        buffer.put(Data);
    }
}
