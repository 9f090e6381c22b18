/*
 * Mirrors a native firmware-information record as a Java object and converts it to and from a
 * little-endian byte layout. fromNative reads and toNative writes the same fields in the same
 * order: eight 4-byte ints, four bytes, one 2-byte short, then four more bytes, 42 bytes in all
 * with no gaps. A new field has to go at the same position in both methods, or every later field
 * shifts. The public constructor leaves all fields zero, for example for passing to
 * libicsneo.GetHWFirmwareInfo. The package-private constructor hands its buffer to NativeStruct
 * and then calls pull().
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class stAPIFirmwareInfo extends NativeStruct {
    public int iType;
    public int iMainFirmDateDay;
    public int iMainFirmDateMonth;
    public int iMainFirmDateYear;
    public int iMainFirmDateHour;
    public int iMainFirmDateMin;
    public int iMainFirmDateSecond;
    public int iMainFirmChkSum;
    public byte iAppMajor;
    public byte iAppMinor;
    public byte iManufactureDay;
    public byte iManufactureMonth;
    public short iManufactureYear;
    public byte iBoardRevMajor;
    public byte iBoardRevMinor;
    public byte iBootLoaderVersionMajor;
    public byte iBootLoaderVersionMinor;

    public stAPIFirmwareInfo() {
        super(null);
    }

    stAPIFirmwareInfo(ByteBuffer buffer) {
        super(buffer);
        pull();
    }

    void fromNative(ByteBuffer buffer) {
        // order() changes the buffer's own byte order, so the caller's buffer is still
        // little-endian after this returns. Reading starts at the buffer's current position, not
        // at zero.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        iType = buffer.getInt();
        iMainFirmDateDay = buffer.getInt();
        iMainFirmDateMonth = buffer.getInt();
        iMainFirmDateYear = buffer.getInt();
        iMainFirmDateHour = buffer.getInt();
        iMainFirmDateMin = buffer.getInt();
        iMainFirmDateSecond = buffer.getInt();
        iMainFirmChkSum = buffer.getInt();
        iAppMajor = buffer.get();
        iAppMinor = buffer.get();
        iManufactureDay = buffer.get();
        iManufactureMonth = buffer.get();
        iManufactureYear = buffer.getShort();
        iBoardRevMajor = buffer.get();
        iBoardRevMinor = buffer.get();
        iBootLoaderVersionMajor = buffer.get();
        iBootLoaderVersionMinor = buffer.get();
    }

    void toNative(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(iType);
        buffer.putInt(iMainFirmDateDay);
        buffer.putInt(iMainFirmDateMonth);
        buffer.putInt(iMainFirmDateYear);
        buffer.putInt(iMainFirmDateHour);
        buffer.putInt(iMainFirmDateMin);
        buffer.putInt(iMainFirmDateSecond);
        buffer.putInt(iMainFirmChkSum);
        buffer.put(iAppMajor);
        buffer.put(iAppMinor);
        buffer.put(iManufactureDay);
        buffer.put(iManufactureMonth);
        buffer.putShort(iManufactureYear);
        buffer.put(iBoardRevMajor);
        buffer.put(iBoardRevMinor);
        buffer.put(iBootLoaderVersionMajor);
        buffer.put(iBootLoaderVersionMinor);
    }
}
