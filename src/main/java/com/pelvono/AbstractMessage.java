/*
 * Holds one message record as public fields and copies it to and from a ByteBuffer in
 * little-endian order. fromNative reads the fields in declaration order and toNative writes them
 * in that same order, so a field added to one must go at the same position in the other. One pass
 * covers 61 bytes: six ints (24), ten single bytes (10), a two-byte char (2), an int (4), two
 * 8-byte arrays (16), an int (4) and one byte (1). Both methods also leave the caller's buffer set
 * to little-endian.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AbstractMessage {
    public int StatusBitField;
    public int StatusBitField2;
    public int TimeHardware;
    public int TimeHardware2;
    public int TimeSystem;
    public int TimeSystem2;
    public byte TimeStampHardwareID;
    public byte TimeStampSystemID;
    public byte NetworkID;
    public byte NodeID;
    public byte Protocol;
    public byte MessagePieceID;
    public byte ExtraDataPtrEnabled;
    public byte NumberBytesHeader;
    public byte NumberBytesData;
    public byte NetworkID2;
    public char DescriptionID;
    public int ArbIDOrHeader;
    /**
     * Final and fixed at 8 bytes, so toNative always writes 8 bytes for each array and fromNative
     * fills them in place.
     */
    final public byte[] Data;
    final public byte[] AckBytes;
    public int ExtraDataPtr;
    public byte MiscData;
    public AbstractMessage() {
        StatusBitField = 0;
        StatusBitField2 = 0;
        TimeHardware = 0;
        TimeHardware2 = 0;
        TimeSystem = 0;
        TimeSystem2 = 0;
        TimeStampHardwareID = 0;
        TimeStampSystemID = 0;
        NetworkID = 0;
        NodeID = 0;
        Protocol = 0;
        MessagePieceID = 0;
        ExtraDataPtrEnabled = 0;
        NumberBytesHeader = 0;
        NumberBytesData = 0;
        NetworkID2 = 0;
        DescriptionID = 0;
        ArbIDOrHeader = 0;
        Data = new byte[8];
        AckBytes = new byte[8];
        ExtraDataPtr = 0;
        MiscData = 0;
    }
    void fromNative(final ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        StatusBitField = buffer.getInt();
        StatusBitField2 = buffer.getInt();
        TimeHardware = buffer.getInt();
        TimeHardware2 = buffer.getInt();
        TimeSystem = buffer.getInt();
        TimeSystem2 = buffer.getInt();
        TimeStampHardwareID = buffer.get();
        TimeStampSystemID = buffer.get();
        NetworkID = buffer.get();
        NodeID = buffer.get();
        Protocol = buffer.get();
        MessagePieceID = buffer.get();
        ExtraDataPtrEnabled = buffer.get();
        NumberBytesHeader = buffer.get();
        NumberBytesData = buffer.get();
        NetworkID2 = buffer.get();
        DescriptionID = buffer.getChar();
        ArbIDOrHeader = buffer.getInt();
        buffer.get(Data, 0, 8);
        buffer.get(AckBytes, 0, 8);
        ExtraDataPtr = buffer.getInt();
        MiscData = buffer.get();
    }
    public int getNetwork() {
        // Joins two bytes into a 16-bit value with NetworkID as the low byte; masking with 0xFF
        // stops sign extension, so NetworkID = (byte)0xFF with NetworkID2 = 1 gives 0x01FF = 511,
        // not a negative number.
        return (NetworkID & 0xFF) | ((NetworkID2 & 0xFF) << 8);
    }
    public void setNetwork(int network) {
        // Splits the value into low byte NetworkID and high byte NetworkID2 and drops bits above
        // 16, so 0x10123 stores 0x23 and 0x01.
        NetworkID = (byte)(network & 0xFF);
        NetworkID2 = (byte)((network >> 8) & 0xFF);
    }
    void toNative(final ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(StatusBitField);
        buffer.putInt(StatusBitField2);
        buffer.putInt(TimeHardware);
        buffer.putInt(TimeHardware2);
        buffer.putInt(TimeSystem);
        buffer.putInt(TimeSystem2);
        buffer.put(TimeStampHardwareID);
        buffer.put(TimeStampSystemID);
        buffer.put(NetworkID);
        buffer.put(NodeID);
        buffer.put(Protocol);
        buffer.put(MessagePieceID);
        buffer.put(ExtraDataPtrEnabled);
        buffer.put(NumberBytesHeader);
        buffer.put(NumberBytesData);
        buffer.put(NetworkID2);
        buffer.putChar(DescriptionID);
        buffer.putInt(ArbIDOrHeader);
        buffer.put(Data);
        buffer.put(AckBytes);
        buffer.putInt(ExtraDataPtr);
        buffer.put(MiscData);
    }
}
