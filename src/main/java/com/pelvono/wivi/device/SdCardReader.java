/*
 * Provides process-wide, synchronized access to the logger SD card obtained from the "plasma"
 * system service: raw sector reads, writes, seeking and geometry, plus helpers that pull
 * timestamps out of 32-byte records and count sectors in a circular log. The single instance opens
 * the card lazily, and each method that touches the card handle goes through ensureConnected,
 * which reopens a dropped handle or throws IOException. Sector arithmetic treats the card as a
 * ring whose data area starts at the CoreMini header's payloadSize and ends at getLastSector.
 * Position-changing calls share the instance's lock, which SdCardInputStream also takes.
 */
package com.pelvono.wivi.device;

import android.util.Log;

import com.pelvono.plasma.LoggerSDCard;
import com.pelvono.plasma.PlasmaManager;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.dataevent.DataEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import lombok.SneakyThrows;

public class SdCardReader {
    /**
     * Closes and drops the handle so that the next connect obtains a fresh one from the service.
     */
    private synchronized void disconnect() {
        if (sdCard != null)
            sdCard.close();
        sdCard = null;
    }

    public static SdCardReader getInstance() {
        return instance;
    }

    /**
     * Eagerly created singleton; SdCardInputStream and VnetMonitorTask reach the card through
     * getInstance.
     */
    private static final SdCardReader instance = new SdCardReader();
    /**
     * Null while closed or after a failed open; ensureConnected reopens it on demand.
     */
    private LoggerSDCard sdCard;
    /**
     * Keeps an existing handle; otherwise it asks the plasma service for the card and reports
     * whether one was obtained, turning an IOException into false.
     */
    private synchronized boolean connect() {
        if (sdCard != null)
            return true;

        PlasmaManager plasma = (PlasmaManager) App.getContext().getSystemService("plasma");
        try {
            sdCard = plasma.readLoggerSDCard();
        } catch(IOException e) {
            sdCard = null;
        }

        return sdCard != null;
    }

    public synchronized int readBytes(byte[] buffer) throws IOException {
        return readBytes(buffer, 0, buffer.length);
    }
    
    public synchronized int readBytes(byte[] buffer, int offset, int length) throws IOException {
        ensureConnected();
        // Returns the handle's read count unchanged; SdCardInputStream treats a negative result as
        // the end of the card and wraps.
        return sdCard.read(buffer, offset, length);
    }

    /**
     * Checks run in order: a missing handle is opened first, then a handle flagged as disconnected
     * fails, then one that is merely not connected gets a reconnect attempt.
     */
    public synchronized void ensureConnected() throws IOException {
        if (sdCard == null && !reopen()) {
            throw new IOException("SdCard is not open");
        }

        // A card reported as disconnected is dropped rather than retried, so the next call starts
        // over with reopen.
        if (sdCard.isDisconnected()) {
            disconnect();
            throw new IOException("SdCard has been disconnected");
        }

        // A handle that exists but is not connected gets one reopen; if the new handle still isn't
        // connected, the call fails.
        if (!sdCard.isConnected()) {
            LogDatabase.output("SdCard", "SdCard is not connected, going to try to reconnect", false);
            if (!reopen() || !sdCard.isConnected()) {
                throw new IOException("SdCard failed to reconnect");
            }
        }
    }

    /**
     * Maps a block past the last sector back into the ring after the header. With last sector 999
     * and payloadSize 100, block 1005 becomes 100 + 6 = 106, while block 999 is returned as is.
     * SneakyThrows lets the missing-header Exception escape without being declared.
     */
    @SneakyThrows
    public synchronized long toCardSector(long rawBlock) {
        final CoreMiniHeader cmHeader = CoreMiniManager.INSTANCE.getHeader();
        if (cmHeader == null)
            throw new Exception("coremini header is not available");
        final long numSectors = getLastSector();
        return rawBlock > numSectors ? cmHeader.payloadSize + (rawBlock - numSectors) : rawBlock;
    }

    public long readSectorTimestamp(long startSector) throws IOException {
        return readSectorTimestamp(startSector, 0);
    }
    
    /**
     * Returns a timestamp, not a sector. It tries up to 10 consecutive sectors and stops at the
     * first positive timestamp. Past the end it keeps rereading the last sector rather than
     * wrapping, and an IOException from a read propagates.
     */
    public long findValidSector(long startSector) throws IOException {
        long sector = startSector;
        long result = 0;
        for(int i = 0; i < 10; ++i) {
            result = readSectorTimestamp(sector);
            if(result > 0)
                break;
            sector++;
            if(sector > getLastSector())
                sector = getLastSector();
        }
        if(result <= 0)
            LogDatabase.debug("SdCard", "Failed to find a valid sector within 10 sectors of "+startSector,false);
        return result;
    }


    /* Returns the number of sectors between startSector and endSector, inclusive */
    public synchronized long countSectors(long startSector, long endSector) throws IOException {
        CoreMiniHeader cm = CoreMiniManager.INSTANCE.getHeader();
        long firstSector;
        if (cm != null) {
            firstSector = cm.payloadSize;
        } else {
            throw new IOException("coremini header is not available");
        }
        long lastSector = getLastSector();

        // With payloadSize 100, last sector 999, start 900 and end 150: 999 - 900 + (150 - 100) +
        // 2 = 151, that is sectors 900..999 plus 100..150.
        if(startSector > endSector) // wrapped around
            return lastSector - startSector + (endSector - firstSector) + 2;
        // else if equal then startSector == endSector, meaning one sector
        return endSector - startSector + 1;
    }

    // How many times to look for start/end sector timestamps before failing
    static final int LOAD_TIMESTAMPS_TRIES = 5;

    // First looks for timestamp at event start/end sectors, and if the end one fails,
    // looks for timestamp at the sector before event end sector (or the last sector
    // when the event ends within the coremini header)
    public void loadTimestamps(DataEvent e) throws IOException {
        CoreMiniHeader cm = CoreMiniManager.INSTANCE.getHeader();

        // retry loop
        for (int i = 0; i < LOAD_TIMESTAMPS_TRIES; i++) {
            e.utcStart = readSectorTimestamp(e.startSector, e.startOffset);
            e.utcEnd = readSectorTimestamp(e.endSector, e.endOffset);

            if (e.utcEnd == 0 || e.utcEnd < e.utcStart) {
                long sector;
                // fall back to the sector before the event end
                if (cm != null && e.endSector <= cm.payloadSize) {
                    sector = getLastSector();
                } else {
                    sector = e.endSector - 1;
                }
                e.utcEnd = readSectorTimestamp(sector);
            }
            Log.d("SdCard", "Loaded timestamps for " + e + ": start="
                            + e.utcStart + ", end=" + e.utcEnd);

            // A zero timestamp marks a failed read, so both must be set and correctly ordered to
            // stop retrying; otherwise the whole pass repeats.
            if (e.utcStart != 0 && e.utcEnd != 0 && e.utcStart < e.utcEnd)
                break;
        }
        // After all tries, a reversed range collapses to zero length: utcStart 5000 with utcEnd 0
        // ends with utcEnd set to 5000.
        if (e.utcEnd < e.utcStart) {
            LogDatabase.debug("SdCard", "Problem when loading timestamps, " +
                                "assigning start sector time to end sector time", false);
            e.utcEnd = e.utcStart;
        }
    }

    public SdCardReader() {
        // list of record types, not stored
        new ArrayList<>(Arrays.asList(
                (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08,
                (byte)0x09, (byte)0x0B, (byte)0x0C, (byte)0x0E));
    }
    
    /**
     * Reads one 512-byte sector and scans its 16 record slots of 32 bytes, starting at slot
     * startOffsetOfSector (a negative value counts as 0). It looks for the first record that
     * begins with 0xAA and whose type has a known timestamp position, and returns that time in
     * milliseconds, or 0 when no slot yields one. A short read throws IOException.
     */
    public synchronized long readSectorTimestamp(long sector, int startOffsetOfSector) throws IOException {
        int i = Math.max(startOffsetOfSector, 0);
        byte[] buf = new byte[512];
        skipToSector(0);
        skipToSector(sector);
        if (readBytes(buf) != buf.length) {
            throw new IOException("Failed to read in entire sector when searching for timestamp");
        }

        while(i * 32 < buf.length) {
            int bufPos = i * 32;
            i++;

            if (buf[bufPos] != (byte)0xAA)
                continue; // not a valid record

            final byte recordType = buf[bufPos + 1];
            int timestampPos = -1;
            int timestampPosExtra = -1;

            // Timestamp offsets by record type
            switch (recordType) {
                // Type 0x00 and unlisted types leave timestampPos at -1, so the slot is skipped.
                case 0x00:
                    break;
                case 0x01:
                    timestampPos = 20; timestampPosExtra = 24; break;
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                    timestampPos = 6; timestampPosExtra = 10; break;
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                    timestampPos = 22; timestampPosExtra = 26; break;
                case 0x0B:
                case 0x0C:
                    timestampPos = 20; timestampPosExtra = 24; break;
                case 0x0E:
                    // Type 0x0E counts only when the byte after the type, read as a return code,
                    // is 0.
                    int rc = buf[bufPos + 2];
                    if (rc != 0) // not a success return code
                        break;
                    timestampPos = 20; timestampPosExtra = 24; break;
                case 0x6A:
                    timestampPos = 46; timestampPosExtra = 50; break;
                default:
                    Log.d("SdCard", "Unrecognized record type: " + Integer.toHexString(recordType));
                    break;
            }

            // A 0x6A record in the last slot has its timestamp in the next sector.
            if (timestampPos < 0 || bufPos + timestampPosExtra + 4 > buf.length)
                continue;

            // The 64-bit tick count is stored as two little-endian 32-bit words, low at
            // timestampPos and high at timestampPosExtra, four bytes apart for every type.
            int ticksLow = WiViUtils.readIntLittle(buf, bufPos + timestampPos);
            int ticksHigh = WiViUtils.readIntLittle(buf, bufPos + timestampPosExtra);
            // Bit 63 is then cleared and the ticks are converted with (ticks + 46704384000000000)
            // / 40000, so every 40000 ticks add one millisecond and 0 ticks give 1167609600000.
            long ticks = WiViUtils.packLongs(ticksHigh, ticksLow);

            // clear high bit
            ticks &= 0x7FFF_FFFF_FFFF_FFFFL;

            // 25 ns ticks counted from 2007-01-01 to milliseconds since 1970
            return (ticks + 46704384000000000L) / 40000L;
        }

        Log.d("SdCard", "Failed to find sector timestamp at " + sector);
        return 0;
    }

    /**
     * Sector count times 512 bytes; any failure, including a missing header, is logged and
     * reported as 0.
     */
    public synchronized long getAvailableDataSize(DataEvent e) {
        try {
            final long sectors = countSectors(e.startSector, e.endSector);
            return sectors * 512L;
        } catch(Exception ee) {
            LogDatabase.error("SdCard","Failed to determine available data size: " +ee.getMessage());
        }

        return 0;
    }

    public synchronized void writeSector(long sector, byte[] buffer) throws IOException {
        writeSector(sector, buffer, 0, buffer.length);
    }

    public synchronized void writeSector(long sector, byte[] buffer, int offset, int length) throws IOException {
        ensureConnected();
        sdCard.writeToSector(sector, buffer, offset, length);
    }

    public synchronized long getPosition() throws IOException {
        ensureConnected();
        return sdCard.getCurrentPosition();
    }

    /**
     * Index of the final sector, one less than getNumSectors; it is the end of the ring used by
     * toCardSector, countSectors and the wrap fallbacks.
     */
    public synchronized long getLastSector() throws IOException {
        ensureConnected();
        return sdCard.getNumSectors() - 1;
    }

    public synchronized long getSectorCount() throws IOException {
        ensureConnected();
        return sdCard.getNumSectors();
    }

    /**
     * Bytes after the sector the device is writing to.
     */
    public synchronized long getFreeSpace() throws IOException {
        // The difference is clamped at 0 before it is scaled, so a current sector past the last
        // one reports no free space.
        return Math.max(0, getLastSector() - CoreMiniManager.INSTANCE.getCurrentSector()) * 512L;
    }

    /**
     * Moves the handle with seek and returns what seek returns; SdCardInputStream uses it to
     * restore its own position.
     */
    public synchronized long seekSector(long sector) throws IOException {
        ensureConnected();

        if (sector < 0 || sector > (sdCard.getNumSectors() * 512L)) {
            throw new IOException("Out of card bounds: " + (sector/512));
        }

        return sdCard.seek(sector);
    }

    /**
     * Reports connectivity by attempting ensureConnected, which may reopen the card as a side
     * effect.
     */
    public synchronized boolean isAvailable() {
        try {
            ensureConnected();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks bounds against the sector count before passing the call to the handle's skipToSector.
     */
    public synchronized void skipToSector(long sector) throws IOException {
        ensureConnected();

        if (sector < 0 || sector > sdCard.getNumSectors()) {
            throw new IOException("Out of card bounds: " + (sector));
        }

        sdCard.skipToSector(sector);
    }

    /**
     * Reads sector 0 and compares its first two bytes with the expected signature.
     */
    public synchronized boolean checkSignature() throws IOException {
        skipToSector(0);
        byte [] buf = new byte[512];
        readBytes(buf);

        // signature bytes at the start of sector 0
        return buf[0] == 0x07 && buf[1] == 0x09;
    }

    /**
     * Always drops the current handle first, so it also replaces a handle that is still open.
     */
    public synchronized boolean reopen() {
        disconnect();
        return connect();
    }
}
