/*
 * Exposes the shared SdCardReader as an InputStream that keeps its own position and re-seeks the
 * card before each read if another user moved it. When the card reports its end, the position
 * jumps back to the header boundary from the CoreMini payloadSize (0 without a header), so the
 * stream wraps instead of ending.
 */
package com.pelvono.wivi.device;

import java.io.IOException;
import java.io.InputStream;

public class SdCardInputStream extends InputStream {
    private long position;
    private final SdCardReader card;
    private final int headerSize;

    public SdCardInputStream(long fromSector) {
        position = fromSector;
        card = SdCardReader.getInstance();
        CoreMiniHeader header = CoreMiniManager.INSTANCE.getHeader();
        headerSize = (header == null) ? 0 : header.payloadSize;
    }

    /**
     * Does nothing; the shared card stays open for other users.
     */
    public void close() {
    }

    public long getPosition() {
        return position;
    }

    /**
     * The caller must hold the card's lock so nobody moves the card between this seek and the read
     * that follows.
     */
    private void syncPosition() throws IOException {
        synchronized (card) {
            if (card.getPosition() != position) {
                card.seekSector(position);
            }
        }
    }

    public int read() throws IOException {
        byte[] buf = new byte[1];
        // A read that wraps past the end returns no byte; the next one reads the first after the header
        if (read(buf) == 0)
            read(buf);
        return buf[0] & 0xFF;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int num_bytes;
        synchronized (card) {
            syncPosition();
            num_bytes = card.readBytes(buffer, offset, length);
            position = card.getPosition();
        }
        // A negative card count means the end was reached; 0 bytes are reported and the next read
        // starts after the header.
        if (num_bytes < 0) {
            position = headerSize * 512;
            num_bytes = 0;
        }
        return num_bytes;
    }

    public long skip(long byteCount) throws IOException {
        synchronized (card) {
            card.seekSector(position + byteCount);
            position = card.getPosition();
            return byteCount;
        }
    }
}
