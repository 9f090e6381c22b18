/*
 * Compresses a run of 32-byte records from the SD card stream into an .icb file through the native
 * libicb engine. compress creates an engine for the output path and applies a filter when a
 * capture block is set. It then copies chunks of up to the engine's input capacity into the native
 * buffer and has them processed. Finally it finishes and frees the engine, and reports timing and
 * output size to ProcessTimer.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.icb.libicb;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.device.SdCardInputStream;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IcbCompressor extends DataCompressor {

    public IcbCompressor(SdCardInputStream sdCard, int recordCount, int firstSegment, int captureBlockIndex, File outputDir) {
        super(sdCard, outputDir, recordCount, firstSegment, captureBlockIndex);
    }

    @Override
    protected boolean compress(File output, int written) {
        ProcessTimer.getInstance().setCompressor("ICB");
        ProcessTimer.getInstance().markSegmentStart();
        int block = libicb.compressNew(output.getPath(), 4000, 90, -1, 0, true);
        // A handle of 0 means the engine could not be created, so nothing is allocated and nothing
        // needs freeing.
        if (block == 0) {
            LogDatabase.error("VSACompressor", "Failed to create data compression engine");
            return false;
        }
        libicb.setVerboseLevel(1);
        libicb.addTimestampOverride(block, (byte) 24, 400);
        // A negative index leaves the stream unfiltered, so records from all capture blocks are
        // compressed.
        if (captureBlockIndex >= 0) {
            libicb.setFBlockFilter(block, captureBlockIndex);
        }
        boolean ok = false;
        final ByteBuffer blkBuf = libicb.getInputBuffer(block);
        int maxRecords = libicb.getInputBufferSize();
        // Each chunk of readSize × 32 bytes must fit in both this array and the native buffer.
        byte[] input = new byte[blkBuf.capacity()];
        final int RECORD_SIZE = 32;
        while ((written > 0) && !isStopped()) {
            // For example, with 5000 records left and a limit of 4096, the chunks are 4096 and
            // then 904.
            int readSize = written < maxRecords ? written : maxRecords;
            final int byteSize = readSize * RECORD_SIZE;
            int byteCount = 0;
            try {
                while (byteCount < byteSize) {
                    byteCount += device.read(input, byteCount, byteSize - byteCount);
                }
            } catch (IOException e) {
                LogDatabase.error("VSACompressor", "Failed to read from SdCard: " + e.getMessage());
            }
            // A failed or short read leaves byteCount below byteSize. The loop then stops with
            // records still counted in written, so the result is false.
            if (byteCount != byteSize) {
                LogDatabase.error("VSACompressor", "Failed to read from SD card: end of input stream");
                break;
            }
            ((Buffer) blkBuf).position(0);
            blkBuf.put(input, 0, byteSize);
            libicb.processRecords(block, readSize);
            written -= readSize;
        }
        if (libicb.compressFinish(block) == 1) {
            // Success needs both a finish result of 1 and every requested record consumed. A stop
            // request or read failure leaves written above zero.
            ok = written == 0;
        }
        // Frees the engine on the success path and the failure path alike, after finishing.
        libicb.deallocate(block);
        ProcessTimer.getInstance().recordSegment();
        ProcessTimer.getInstance().addBytes(output.length());
        return ok;
    }

    @Override
    protected String getFileSuffix() {
        return ".icb";
    }

    @Override
    public String getCompressorName() {
        return "ICB";
    }
}
