package com.pelvono.plasma;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * A direct SD card stream reader for reading the VNetRadio logger SD card
 * 
 */
public class LoggerSDCard extends InputStream {
	final static long BUFFER_SECTOR_RATIO = 64;
	final static int BUFFER_SIZE = (int) (LoggerSDCard.BUFFER_SECTOR_RATIO * LoggerSDCard.CARD_SECTOR_SIZE);
	final static int CARD_SECTOR_SIZE = 512;

	/* SD card device identifiers */
	final static int DEVICE_SDCARD1 = 3;
	final static int DEVICE_SDCARD2 = 4;

	/* Status Variables */
	/**
	 * sectorOffset is the sector to start reading from
	 */
	long sectorOffset = 0;
	/**
	 * reconnectCount is the reconnect count the last time open() succeeded
	 */
	long reconnectCount = 0;
	/**
	 * The number of VSAs we have on this SD card
	 */
	long numberOfVSAs = 0;
	/**
	 * Closed state
	 */
	boolean closed = true;

	/* Private variables */
	long sectors = 0;
	long lastSector = 0;
	long fileSize = 0;
	final byte buffer[] = new byte[BUFFER_SIZE];
	long sector = 0;
	long position = 0;
	int availableInLastSector = 0;
	long markedPos = -1;
	long cardSectors = 0;
	final byte[] singleByteBuffer = new byte[1];

	public LoggerSDCard(int deviceOrSize) throws IOException {
		// Try to open the device. If we fail to open a valid SD Card, throw an error
		long[] sd = new long[3];
		if (SDJNI.open(deviceOrSize, sd) == false) {
			close();
			throw new IOException("Unable to connect to SD Card -- card not present or badly formatted card");
		}

		numberOfVSAs = sd[0];
		fileSize = sd[1];
		sectorOffset = sd[2];

		sectors = fileSize / BUFFER_SIZE;
		lastSector = sectors - 1;
		cardSectors = fileSize / CARD_SECTOR_SIZE;

		availableInLastSector = (int) (fileSize % BUFFER_SIZE);

		if (availableInLastSector == 0) availableInLastSector = BUFFER_SIZE;

		reconnectCount = SDJNI.getReconnectCount();
		closed = false;
	}

	/**
	 * @return Whether or not we're at the end of the SD card (discounting possible sector padding)
	 */
	public boolean atEnd() {
		return ((sector == lastSector && (position) >= availableInLastSector) || sector >= sectors);
	}

	@Override
	public int available() {
		long rv = 0;
		if (!atEnd() && position != 0) {
			rv = ((sector == lastSector) ? availableInLastSector : BUFFER_SIZE) - position;
		}
		return (int) rv;
	}

	@Override
	public void close() {
		SDJNI.close();
		closed = true;
	}

	/**
	 * Checks for error conditions
	 * 
	 * @throws IOException
	 */
	void error() throws IOException {
		if (closed) throw new UnsupportedOperationException("Cannot operate on an already closed object");
		int connectCount = SDJNI.getReconnectCount();
		if (connectCount != reconnectCount) {
			Log.e("LoggerSDCard", String.format("connectCount != reconnectCount, %d != %d", connectCount, reconnectCount));
			throw new IOException("SD Card has been disconnected");
		}

		if (!SDJNI.cardIsConnected()) throw new IOException("SD Card is not connected");
	}

	@Override
	public void finalize() {
		if (!closed) SDJNI.close();
	}

	/**
	 * Converts a LoggerSDCard sector to an SD card sector.
	 * 
	 * @param sector
	 *            The LoggerSDCard sector to convert
	 */
	long getCardSector(long sector) {
		long cardSector = sector * BUFFER_SECTOR_RATIO;

		if (cardSector < 0 || cardSector >= cardSectors) throw new IndexOutOfBoundsException(
				String.format("Attempt to access sector %d, which is past the bounds of the SD card", cardSector));
		return cardSector + sectorOffset;
	}

	/**
	 * @return The byte position that we're currently at in the whole data stream
	 */
	public long getCurrentPosition() {
		return sector * BUFFER_SIZE + position;
	}

	/**
	 * @return Number of card sectors of CARD_SECTOR_SIZE bytes we have.
	 */
	public long getNumSectors() {
		return sectors * BUFFER_SECTOR_RATIO;
	}

	/**
	 * Checks if the SD Card is connected
	 * 
	 * @return Whether or not the SD card is present
	 */
	public boolean isConnected() {
		return SDJNI.cardIsConnected();
	}

	/**
	 * Checks to see if the card has been disconnected since this instance was opened.
	 * 
	 * @return Whether or not the card has been disconnected
	 */
	public boolean isDisconnected() {
		return SDJNI.getReconnectCount() != reconnectCount;
	}

	@Override
	public void mark(int readAheadLimit) {
		markedPos = getCurrentPosition();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int read() {
		if (atEnd()) return -1;

		read(singleByteBuffer, 0, 1);
		return singleByteBuffer[0] & 0xFF;
	}

	@Override
	public int read(byte[] b) {
		return read(b, 0, b.length);
	}

	@Override
	@SneakyThrows
	public int read(byte[] b, int off, int len) {
		if (off < 0 || len < 0 || (off + len) > b.length) throw new IndexOutOfBoundsException("Cannot fit data into given buffer");

		if (atEnd()) return -1;
		int read = 0;

		if (position != 0) {
			// Let's read out what we can from what we have already in buffer
			int amountToCopy = Math.min(len, available());
			System.arraycopy(buffer, (int) position, b, off, amountToCopy);

			len -= amountToCopy;
			read += amountToCopy;

			off += amountToCopy;
			position += amountToCopy;

			if (position == BUFFER_SIZE) {
				position = 0;
				sector++;
			}
		}

		int wholeSectors = len / BUFFER_SIZE;
		int remainder = len % BUFFER_SIZE;

		while (len > 0) {
			if (atEnd()) break;

			error();

			int oLen = ((sector == lastSector) ? availableInLastSector : BUFFER_SIZE);

			if (wholeSectors > 0) {
				if (SDJNI.read(getCardSector(sector), b, off, oLen)) {
					off += oLen;
					len -= oLen;
					read += oLen;
					sector++;
					wholeSectors--;
				}
				else
					throw new IOException("Unable to read the SD card");
			}
			else {
				// We have a remainder here.
				if (SDJNI.read(getCardSector(sector), buffer, 0, oLen)) {
					// The last sector holds only oLen valid bytes
					remainder = Math.min(remainder, oLen);
					System.arraycopy(buffer, 0, b, off, remainder);
					read += remainder;
					len -= remainder;
					position += remainder;
				}
				else
					throw new IOException("Unable to read the SD card");
			}

		}

		return read;
	}

	@SneakyThrows
	public int readForCompression(byte[] b, int off, int len) {
		if (off < 0 || len < 0 || (off + len) > b.length) throw new IndexOutOfBoundsException("Cannot fit data into given buffer");

		if (atEnd()) return -1;
		// The rest of a sector already in the buffer comes from there
		if (position != 0) return read(b, off, Math.min(len, available()));
		int read = 0;

		while (len > 0) {
			if (atEnd()) break;

			error();

			int oLen = ((sector == lastSector) ? availableInLastSector : BUFFER_SIZE);
			if(SDJNI.readForCompression(getCardSector(sector), oLen > len ? buffer : b, oLen > len ? 0 : off, oLen))
			{
				if(oLen > len)
				{
					// Only part of the sector was asked for: the rest stays in the buffer
					System.arraycopy(buffer, 0, b, off, len);
					position = len;
					oLen = len;
				}
				off += oLen;
				len -= oLen;
				read += oLen;
				if (position == 0) sector++;
			}
			else
				throw new IOException("Unable to read the SD card");			
		}

		return read;
	}
	
	@Override
	public void reset() {
		if (markedPos != -1) seek(markedPos);
	}

	public long seek(long newPos) {
		if (newPos < 0 || newPos >= fileSize) throw new IndexOutOfBoundsException(
				String.format("Attempt to access sector %d, which is past the bounds of the SD card", newPos / CARD_SECTOR_SIZE));

		boolean success = false;

		long newSector = newPos / BUFFER_SIZE;
		long newRemainder = newPos % BUFFER_SIZE;
		if (newSector >= 0 && newSector < sectors) {
			// We need to read a new sector, or the current one if it is not in the buffer yet (position 0)
			if (newSector != sector || position == 0) {
				try {
					// Verify we're able to read that sector
					if (newSector == lastSector) {
						if (!SDJNI.read(getCardSector(newSector), buffer, 0, availableInLastSector)) throw new IOException(
								"Unable to read the SD card");
					}
					else {
						if (!SDJNI.read(getCardSector(newSector), buffer, 0, BUFFER_SIZE)) throw new IOException("Unable to read the SD card");
					}

					success = true;
				}
				catch (IOException io) {
					success = false;
				}
			}
			else {
				success = true;
			}
		}

		if (success) {
			sector = newSector;
			position = newRemainder;
		}

		return getCurrentPosition();
	}

	/**
	 * Skips n bytes by seeking relative to the current position
	 */
	@Override
	public long skip(long n) {
		long oldPos = getCurrentPosition();
		long newPos = seek(oldPos + n);
		return newPos - oldPos;
	}

	/**
	 * Skips to a sector rather than a byte
	 * 
	 * @param n
	 *            Sector number to skip to
	 */
	public void skipToSector(long n) {
		seek(n * CARD_SECTOR_SIZE);
	}

	public void writeToSector(long sectorNumber, byte[] data) throws IOException {
		writeToSector(sectorNumber, data, 0, data.length);
	}

	/**
	 * Writes data to a sector of the SD card
	 * 
	 * @param sectorNumber
	 *            Sector number to write data to
	 * @param b
	 *            Data to write
	 * @param off
	 *            Offset of data to start writing
	 * @param len
	 *            Length of data to read from data buffer (should be a multiple of 512 bytes)
	 * @throws IOException
	 */
	public void writeToSector(long sectorNumber, byte[] b, int off, int len) throws IOException {
		if ((len & (CARD_SECTOR_SIZE - 1)) != 0) throw new IllegalArgumentException(String.format("len must a multiple of %d bytes", CARD_SECTOR_SIZE));

		if (sectorNumber < 0 || sectorNumber >= cardSectors) throw new IndexOutOfBoundsException(
				String.format("Attempt to access sector %d, which is past the bounds of the SD card", sectorNumber));

		if (!SDJNI.write(sectorNumber + sectorOffset, b, off, len)) throw new IOException("Unable to write to the SD card");
	}
}
