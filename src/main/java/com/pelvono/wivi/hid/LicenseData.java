/*
 * Parses a 1536 byte license image into three 32 byte blocks and 69 LicenseEntry objects, and
 * keeps a copy of the whole image in raw. Header and trailer values are read only to move the
 * buffer position. The layout fills the image exactly: 36 header bytes, 96 block bytes, 12 bytes,
 * 1380 entry bytes (69 x 20) and a 12 byte trailer make 1536.
 */
package com.pelvono.wivi.hid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * License image read from the HID server: a little-endian header, three 32 byte blocks
 * and 69 entries of 20 bytes each.
 */
public class LicenseData
{
    final int LICENSE_LEN_V1 = 1536;
    private final int KEY_HASH_LEN = 32;
    private final int LICENSE_ENTRY_LEN = 20;

    byte[] keyA = new byte[KEY_HASH_LEN];
    byte[] keyB = new byte[KEY_HASH_LEN];
    byte[] keyC = new byte[KEY_HASH_LEN];
    
    LicenseEntry[] entries = new LicenseEntry[69];
    public byte[] raw = new byte[LICENSE_LEN_V1];

    public LicenseData(byte[] rawBytes)
    {
        // Any other length returns at once, leaving raw and the blocks all zero and every entry
        // null.
        if (rawBytes.length != LICENSE_LEN_V1) return;

        System.arraycopy(rawBytes, 0, raw, 0, LICENSE_LEN_V1);
        // Reads from rawBytes, not from the copy in raw; since the length was checked, no read
        // runs past the end.
        ByteBuffer wrapper = ByteBuffer.wrap(rawBytes, 0, rawBytes.length);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);

        // header values are read past but not kept
        wrapper.getInt();
        wrapper.getInt();
        wrapper.getLong();
        wrapper.getInt();
        wrapper.getLong();
        wrapper.getLong();
        wrapper.get(keyA);
        wrapper.get(keyB);
        wrapper.get(keyC);
        wrapper.getInt();
        wrapper.getInt();
        wrapper.getInt();
        // One buffer serves every entry, which works because LicenseEntry copies what it is given.
        byte[] array = new byte[LICENSE_ENTRY_LEN];
        for (int x=0; x<entries.length; x++)
        {
            wrapper.get(array);
            entries[x] = new LicenseEntry(array);
        }
        wrapper.getInt();
        wrapper.getInt();
        wrapper.getInt();
    }
}
