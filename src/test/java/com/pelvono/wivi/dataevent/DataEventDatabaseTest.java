package com.pelvono.wivi.dataevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.CoreMiniManagerTest;
import com.pelvono.wivi.device.ScriptNotLoadedException;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataEventDatabaseTest {
	private final DataEventDatabase events = DataEventDatabase.getInstance();
	private final List<Event> heard = new ArrayList<>();
	private final EventListener listener = (source, event) -> heard.add(event);

	@Before
	public void emptyStore() {
		// The singleton outlives a test, so its rows are cleared before and after each.
		events.getWritableDatabase().delete("events", null, null);
		events.addListener(listener);
	}

	@After
	public void stopListening() {
		events.removeListener(listener);
		events.getWritableDatabase().delete("events", null, null);
	}

	@Test
	public void clearedUploadsReachTheSessionListeners() {
		SleepEvent sleep = new SleepEvent();
		sleep.id = 1700000000000L;
		sleep.startSector = 64;
		sleep.endSector = 90;
		assertTrue(events.insertEvent(sleep));
		assertTrue(events.insertEvent(event(0)));

		events.clearUploads(false);

		assertEquals(3, events.getEventByTimestamp(sleep.id).state);
		assertEquals(4, events.getEventByTimestamp(1700000100000L).state);
		assertTrue(heard.get(0) instanceof SessionEventTag);
	}

	@Test
	public void skippingPendingUploadsLeavesTheFinishedRowsBetweenThem() throws Exception {
		// The log starts at sector 364; uploads wait at sectors 400 and 500, one between them is done.
		StandIns.registerPlasma();
		StandIns.card(0, CoreMiniManagerTest.coremini53(5000L));
		CoreMiniManager.INSTANCE.updateCoreMiniHeader();
		AppPreferences.getInstance().setStringPref(PreferenceKey.SKIP_PERCENTAGE, "50");
		for (int i = 0; i < 3; i++) {
			ManualEvent event = event(0);
			event.id += i;
			event.startSector = event.originalStartSector = 400 + 50 * i;
			event.endSector = event.startSector + 10;
			event.cellularUpload = true;
			assertTrue(events.insertEvent(event));
			events.updateLongByTimestamp(event.id, "upload_status", i == 1 ? 3L : 1L);
		}

		// Half the pending span past sector 400 reaches the upload at 500.
		events.skipPendingUploads(400);

		assertEquals(7, events.getEventByTimestamp(1700000100000L).state);
		assertEquals(3, events.getEventByTimestamp(1700000100001L).state);
		assertEquals(7, events.getEventByTimestamp(1700000100002L).state);
	}

	@Test
	public void anEventsTimesAreReadFromTheCardAsTheLoggerWroteIt() throws Exception {
		// No coremini header is held (an earlier test may have left one); then the card as the app opened and first
		// read it: blank past the coremini signature.
		StandIns.registerPlasma();
		StandIns.card(0, new byte[0]);
		assertThrows(ScriptNotLoadedException.class, CoreMiniManager.INSTANCE::updateCoreMiniHeader);
		StandIns.card(0, new byte[] {0x07, 0x09});
		SdCardReader.getInstance().checkSignature();
		// Then the logger writes a capture at sectors 30 to 40, stamped at its first sector and at the one before its
		// last; its last sector ends on a record of type 0x6A, whose time lies in the next sector.
		long start = 1700000000000L;
		try (RandomAccessFile card = new RandomAccessFile(System.getenv("MMIO_SD_IMAGE"), "rw")) {
			card.seek(30 * 512);
			card.write(stamped(start));
			card.seek(39 * 512);
			card.write(stamped(start + 9000));
			card.seek(40 * 512 + 480);
			card.write(new byte[] {(byte) 0xAA, 0x6A});
		}
		ManualEvent capture = event(40);
		capture.startSector = capture.originalStartSector = 30;

		assertTrue(events.addEvent(capture));
		assertEquals(start, capture.utcStart);
		assertEquals(start + 9000, capture.utcEnd);
	}

	/** A card record of type 2 stamped at the given time (25 ns ticks since 2007-01-01). */
	private static byte[] stamped(long millis) {
		long ticks = millis * 40000L - 46704384000000000L;
		byte[] record = new byte[32];
		record[0] = (byte) 0xAA;
		record[1] = 2;
		for (int i = 0; i < 8; i++) {
			record[6 + i] = (byte) (ticks >>> (8 * i));
		}
		return record;
	}

	private static ManualEvent event(int endSector) {
		ManualEvent event = new ManualEvent();
		event.id = 1700000100000L;
		event.startSector = event.originalStartSector = 100;
		event.endSector = endSector;
		event.captureBlockIndex = 1;
		event.wifiUpload = true;
		return event;
	}
}
