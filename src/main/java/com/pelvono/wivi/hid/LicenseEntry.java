/*
 * Holds a private copy of one 20 byte license entry; input of any other length leaves the copy all
 * zero.
 */
package com.pelvono.wivi.hid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LicenseEntry
{
   private byte[] data = new byte[20];

    public LicenseEntry(byte[] in)
    {
        if (in.length != 20) return;
        // Copying lets the caller reuse its buffer, as LicenseData does for every entry.
        System.arraycopy(in, 0, data, 0, in.length);
        ByteBuffer wrapper = ByteBuffer.wrap(in, 0, in.length);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);

        // five 4 byte values, read past but not kept
        wrapper.getInt();
        wrapper.getInt();
        wrapper.getInt();
        wrapper.getInt();
        wrapper.getInt();
    }
}
