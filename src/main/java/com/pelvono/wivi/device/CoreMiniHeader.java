/*
 * Reads and writes fields of a CoreMini image header whose layout depends on the format version,
 * an unsigned little-endian short at offset 2. Each static accessor takes the raw image, reads
 * that version and picks a fixed offset or rule for it, returning 0 or null for versions it does
 * not list. CoreMiniDecryptor and CoreMiniEncryptor use the key size, header size, chunk size and
 * signed flag to choose a cipher and decide on zero-run handling. The constructor gathers the
 * accessors' results into final fields, and computeChecksum relies on that ramSize when summing
 * the image.
 */
package com.pelvono.wivi.device;

import java.util.Arrays;

import com.pelvono.wivi.WiViUtils;

public class CoreMiniHeader {

    public final int headerLength;
    public final int formatVersion;
    public final int recordCount;
    public final int ramSize;
    public final int regionSize;
    public final int pageSize;
    public final int bootSize;
    public final int authSize;
    public final int payloadSize;
    public final int totalSize;
    public final long timestamp;
    public final boolean compact;
    public final int persistentSector;
    public final int parameter;

    /**
     * Public and mutable, unlike the other fields; the constructor leaves it null.
     */
    public byte[] key;

    /**
     * Versions 49 and up carry a 32-byte signature at bytes 16 to 47; older versions return null.
     */
    public static byte[] getSignature(byte[] data) {

        if (getFormatVersion(data) < 49) {
            return null;
        }

        return Arrays.copyOfRange(data, 16, 48);
    }

    /**
     * Versions 19 to 22 store a 16-bit value and later versions a 32-bit int, each at its own
     * offset.
     */
    public static int getRamSize(byte[] data) {

        switch (getFormatVersion(data)) {

            default:
                return 0;

            case 19:
                return WiViUtils.readUShortLe(data, 218);

            case 20: case 21: case 22:
                return WiViUtils.readUShortLe(data, 126);

            case 37: case 38: case 39: case 40: case 41:
                return WiViUtils.readIntLe(data, 248);

            case 42: case 43: case 44: case 45: case 46: case 47:
                return WiViUtils.readIntLe(data, 236);

            case 48: case 49: case 50: case 51: case 52:
                return WiViUtils.readIntLe(data, 260);

            case 53:
                return WiViUtils.readIntLe(data, 244);
        }
    }

    /**
     * The key size also decides the chunk size, the page size rule, the checksum width and the
     * width of headerLength.
     */
    public static int getKeySize(byte[] data) {
        return getFormatVersion(data) <= 32 ? 16 : 32;
    }

    /**
     * Passes the low int, then the high int, to packLongs. For versions 48 to 53 the high half
     * sits before the low half (offset 48 versus 52); for unlisted versions both offsets are 0.
     */
    public static long getTimestamp(byte[] data) {

        return WiViUtils.packLongs(
            WiViUtils.readIntLe(data, getTimestampLowOffset(data)),
            WiViUtils.readIntLe(data, getTimestampHighOffset(data))
        );
    }

    public static int getTimestampLowOffset(byte[] data) {

        switch (getFormatVersion(data)) {

            default:
                return 0;

            case 19:
                return 210;

            case 20: case 21: case 22:
                return 118;

            case 37: case 38: case 39: case 40: case 41:
                return 240;

            case 42: case 43: case 44: case 45: case 46: case 47:
                return 228;

            case 48: case 49: case 50: case 51: case 52: case 53:
                return 52;
        }
    }

    public static int getTimestampHighOffset(byte[] data) {

        switch (getFormatVersion(data)) {

            default:
                return 0;

            case 19:
                return 214;

            case 20: case 21: case 22:
                return 122;

            case 37: case 38: case 39: case 40: case 41:
                return 244;

            case 42: case 43: case 44: case 45: case 46: case 47:
                return 232;

            case 48: case 49: case 50: case 51: case 52: case 53:
                return 48;
        }
    }

    public static int getRecordCount(byte[] data) {

        switch (getFormatVersion(data)) {

            default:
                return 0;

            case 19:
                return WiViUtils.readIntLe(data, 84);

            case 20: case 21: case 22:
                return WiViUtils.readIntLe(data, 80);

            case 37: case 38: case 39: case 40: case 41:
                return WiViUtils.readIntLe(data, 176);

            case 42: case 43: case 44: case 45: case 46: case 47:
                return WiViUtils.readIntLe(data, 164);

            case 48: case 49: case 50: case 51: case 52:
                return WiViUtils.readIntLe(data, 196);

            case 53:
                return WiViUtils.readIntLe(data, 180);
        }
    }

    public static int getChunkSize(byte[] data) {
        return getKeySize(data) == 16 ? 0x10000 : 0x100000;
    }

    /**
     * Example: a ramSize of 65536 gives 65536 / 512 + 4 = 132; a 16-byte key size always gives
     * 256, and a version with no ramSize gives 4.
     */
    public static int getPageSize(byte[] data) {
        return getKeySize(data) == 16 ? 256 : getRamSize(data) / 512 + 4;
    }

    /**
     * Versions 32 to 38 add 8192 and the page size to the record count; versions 39 and up use the
     * record count alone.
     */
    public static int getCodeOffset(byte[] data) {

        int version = getFormatVersion(data);

        if (version < 32) {
            return 0;
        }

        if (version < 39) {
            return 8192 + getPageSize(data) + getRecordCount(data);
        }

        return getRecordCount(data);
    }

    public static int getParameterSize(byte[] data) {

        switch (getFormatVersion(data)) {

            default:
                return 0;

            case 19: case 20: case 21: case 22:
                return 0;

            case 37: case 38: case 39: case 40: case 41:
                return WiViUtils.readIntLe(data, 456);

            case 42: case 43: case 44: case 45: case 46: case 47:
                return WiViUtils.readIntLe(data, 444);

            case 48: case 49: case 50: case 51:
                return WiViUtils.readIntLe(data, 468);

            case 52:
                return WiViUtils.readIntLe(data, 448);

            case 53:
                return WiViUtils.readIntLe(data, 432);
        }
    }

    /**
     * 8 bytes below version 32, 16 from 32 to 47, and 64 from 48; version 32 pairs the 16-byte key
     * size with a 16-byte header.
     */
    public static int getHeaderSize(byte[] data) {

        int version = getFormatVersion(data);

        if (version < 32) {
            return 8;
        }

        if (version < 48) {
            return 16;
        }

        return 8 + 48 + 8;
    }

    public static int getFormatVersion(byte[] data) {
        return WiViUtils.readUShortLe(data, 2);
    }

    /**
     * From version 37, bit 0 of the int at offset 12 marks a signed image; older images are never
     * signed, so they always get zero-run handling.
     */
    public static boolean isSigned(byte[] data) {

        if (getFormatVersion(data) < 37) {
            return false;
        }

        return (WiViUtils.readIntLe(data, 12) & 1) == 1;
    }

    /**
     * Sums signed 16-bit words with a 2-byte step for a 16-byte key size, and ints with a 4-byte
     * step otherwise. It covers offsets below both ramSize and the chunk size, and int overflow
     * wraps. The short form keeps the low 16 bits, sign-extended: a sum of 0x12345 returns 0x2345.
     */
    public int computeChecksum(byte[] data) {

        int checksum = 0;

        for (
            int index = 0;
            index < ramSize && index < getChunkSize(data);
            index += getKeySize(data) == 16 ? 2 : 4
        ) {

            checksum += getKeySize(data) == 16 ?
                WiViUtils.readShortLe(data, index) :
                WiViUtils.readIntLe(data, index);
        }

        return getKeySize(data) == 16 ? (short) checksum : checksum;
    }

    /**
     * A 16-byte key size stores the low two bytes of the checksum little-endian at offset 6;
     * otherwise all four bytes go at offset 8.
     */
    public void setChecksum(byte[] data, int checksum) {

        if (getKeySize(data) == 16) {

            byte[] buffer = new byte[2];

            buffer[0] = (byte) checksum;
            checksum >>>= 8;
            buffer[1] = (byte) checksum;

            System.arraycopy(buffer, 0, data, 6, 2);
        }
        else {
            System.arraycopy(WiViUtils.intToLeBytes(checksum), 0, data, 8, 4);
        }
    }

    public CoreMiniHeader(byte[] data) {

        this.formatVersion = getFormatVersion(data);
        // The width follows the key size: an unsigned short for 16-byte keys and an int otherwise.
        this.headerLength = getKeySize(data) == 16 ? WiViUtils.readUShortLe(data, 4) : WiViUtils.readIntLe(data, 4);
        isSigned(data);
        getKeySize(data);
        getHeaderSize(data);
        this.recordCount = getRecordCount(data);
        getTimestampLowOffset(data);
        getTimestampHighOffset(data);
        this.timestamp = getTimestamp(data);
        getSignature(data);
        this.ramSize = getRamSize(data);

        switch (getFormatVersion(data)) {

            default:
                this.regionSize = 0;
                break;

            case 19:
                this.regionSize = WiViUtils.readIntLe(data, 240);
                break;

            case 20: case 21: case 22:
                this.regionSize = WiViUtils.readIntLe(data, 148);
                break;

            case 37: case 38: case 39: case 40: case 41:
                this.regionSize = WiViUtils.readIntLe(data, 296);
                break;

            // Version 53 shares offset 284 with versions 42 to 47.
            case 42: case 43: case 44: case 45: case 46: case 47: case 53:
                this.regionSize = WiViUtils.readIntLe(data, 284);
                break;

            case 48: case 49: case 50: case 51:
                this.regionSize = WiViUtils.readIntLe(data, 308);
                break;

            case 52:
                this.regionSize = WiViUtils.readIntLe(data, 300);
                break;
        }

        this.pageSize = getPageSize(data);

        switch (getFormatVersion(data)) {

            default:
                this.bootSize = 0;
                break;

            case 39: case 40: case 41:
                this.bootSize = WiViUtils.readIntLe(data, 460);
                break;

            case 42: case 43: case 44: case 45: case 46: case 47:
                this.bootSize = WiViUtils.readIntLe(data, 448);
                break;

            case 48: case 49: case 50: case 51:
                this.bootSize = WiViUtils.readIntLe(data, 472);
                break;

            case 52:
                this.bootSize = WiViUtils.readIntLe(data, 452);
                break;

            case 53:
                this.bootSize = WiViUtils.readIntLe(data, 436);
                break;
        }

        this.persistentSector = getCodeOffset(data);
        this.parameter = getParameterSize(data);

        // getCodeOffset is 0 below version 32, so older images compute the payload from page size,
        // record count and 8192 instead.
        if (getFormatVersion(data) < 32) {
            this.payloadSize = getPageSize(data) + getRecordCount(data) + 8192;
        }
        else {
            this.payloadSize = getCodeOffset(data) + getParameterSize(data);
        }

        switch (getFormatVersion(data)) {

            default:
                this.authSize = 0;
                break;

            case 21:
                this.authSize = WiViUtils.readIntLe(data, 174);
                break;

            case 38: case 39: case 40: case 41:
                this.authSize = WiViUtils.readIntLe(data, 340);
                break;

            case 42: case 43: case 44: case 45: case 46: case 47:
                this.authSize = WiViUtils.readIntLe(data, 328);
                break;

            case 48: case 49: case 50: case 51:
                this.authSize = WiViUtils.readIntLe(data, 352);
                break;

            case 52:
                this.authSize = WiViUtils.readIntLe(data, 342);
                break;

            case 53:
                this.authSize = WiViUtils.readIntLe(data, 326);
                break;
        }

        // The total counts the auth block plus one page.
        this.totalSize = this.authSize + getPageSize(data);
        // True for every version except 53, where the int at offset 100 must be at most 16.
        this.compact = getFormatVersion(data) != 53 || WiViUtils.readIntLe(data, 100) <= 16;

        this.key = null;
    }
}
