/*
 * Compresses a run of 32-byte records from the SD card stream into an .lz4 file through the native
 * liblz4 library. Records are read in 64 KiB chunks and streamed with a capture-block mask. The
 * handle is closed at the end, and timing and size are reported to ProcessTimer. The compression
 * level depends on the current network type.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.lz4.liblz4;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.device.SdCardInputStream;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.connection.NetworkType;

import java.io.File;
import java.io.IOException;

public class Lz4Compressor extends DataCompressor {

    public Lz4Compressor(SdCardInputStream sdCard, int recordCount, int firstSegment, int captureBlockIndex, File outputDir) {
        super(sdCard, outputDir, recordCount, firstSegment, captureBlockIndex);
    }

    @Override
    protected boolean compress(File output, int written) {
        ProcessTimer.getInstance().setCompressor("LZ4");
        ProcessTimer.getInstance().markSegmentStart();
        final int RECORD_SIZE = 32;
        // Sets one bit per capture block; for example, index 3 gives mask 8. Because the shift is
        // narrowed to a short, only indices 0–15 map to a bit. A negative index gives -1, with all
        // bits set.
        short mask = captureBlockIndex >= 0 ? (short) (1 << captureBlockIndex) : (short) -1;
        // Level 0 is used on Ethernet or Wi-Fi, and level 9 on any other network type.
        int level = (ConnectionManager.getInstance().getNetworkType() == NetworkType.ETHERNET) ||
                (ConnectionManager.getInstance().getNetworkType() == NetworkType.WIFI) ? 0 : 9;
        int handle = liblz4.initialize(output.getPath(), level);
        if (handle == 0) {
            LogDatabase.error("LZ4Compressor", "Failed to create data compression engine");
            return false;
        }
        byte[] input = new byte[64 * 1024];
        while ((written > 0) && !isStopped()) {
            final int records = input.length / RECORD_SIZE;
            // A 64 KiB buffer holds 2048 records. For example, 5000 records are read as 2048, 2048
            // and 904.
            final int maxRecords = records > written ? written : records;
            final int byteSize = maxRecords * RECORD_SIZE;
            int byteCount = 0;
            try {
                while (byteCount < byteSize) {
                    byteCount += device.read(input, byteCount, byteSize - byteCount);
                }
            } catch (IOException e) {
                LogDatabase.error("LZ4Compressor", "Failed to read from SdCard: " + e.getMessage());
            }
            // A failed or short read ends the loop with records still left in written, so the
            // method returns false.
            if (byteCount != byteSize) {
                LogDatabase.error("LZ4Compressor", "Failed to read from SD card: end of input stream");
                break;
            }
            liblz4.streamVSA(handle, input, byteSize, 0, mask);
            written -= maxRecords;
        }
        ProcessTimer.getInstance().recordSegment();
        ProcessTimer.getInstance().addBytes(output.length());
        // close is evaluated first, so the handle is released even when records are left over. A
        // leftover count still makes the result false.
        return liblz4.close(handle) && written == 0;
    }

    @Override
    protected String getFileSuffix() {
        return ".lz4";
    }

    @Override
    public String getCompressorName() {
        return "LZ4";
    }
}
