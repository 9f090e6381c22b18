package com.pelvono.wivi.dataevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.wivi.device.StandIns;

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
	public void capturedEventIsCompletedThenUploaded() throws Exception {
		// the card holds a record with a timestamp in the first and in the last sector of the event
		byte[] sectors = new byte[21 * 512];
		record(sectors, 0, 1700000000000L);
		record(sectors, 20 * 512, 1700000060000L);
		StandIns.registerPlasma();
		StandIns.card(100 * 512, sectors);

		ManualEvent capturing = event(0);
		assertTrue(events.insertEvent(capturing));
		assertTrue(events.hasCapturingEvent(capturing));
		assertEquals(0, events.countUploads(null));
		assertTrue(heard.isEmpty());

		ManualEvent completed = event(120);
		assertTrue(events.updateCompletedEvent(completed));
		assertSame(completed, ((EventWrapper) heard.get(0)).event);
		assertFalse(events.hasCapturingEvent(completed));
		DataEvent stored = events.getEventByTimestamp(completed.id);
		assertEquals(0, stored.state);
		assertEquals(120, stored.endSector);
		assertEquals(1700000000000L, stored.utcStart);
		assertEquals(1700000060000L, stored.utcEnd);
		assertEquals(1, events.countUploads(ManualEvent.class));

		// requested by the server, then uploaded
		events.updateLongByTimestamp(completed.id, "upload_status", 1L);
		assertTrue(events.hasWifiUploads());
		events.updateLongByTimestamp(completed.id, "upload_status", 4L);
		NamedTimestamp uploaded = (NamedTimestamp) heard.get(2);
		assertEquals("upload_status", uploaded.label);
		assertEquals(4L, uploaded.timestamp);
		assertEquals(4, events.getEventByTimestamp(completed.id).state);
		assertEquals(0, events.countUploads(null));
		assertFalse(events.hasWifiUploads());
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

	private static ManualEvent event(int endSector) {
		ManualEvent event = new ManualEvent();
		event.id = 1700000100000L;
		event.startSector = event.originalStartSector = 100;
		event.endSector = endSector;
		event.captureBlockIndex = 1;
		event.wifiUpload = true;
		return event;
	}

	/** A 32-byte record of type 2 at the offset, stamped in 25 ns ticks since 2007. */
	private static void record(byte[] card, int offset, long millis) {
		long ticks = millis * 40000L - 46704384000000000L;
		card[offset] = (byte) 0xAA;
		card[offset + 1] = 0x02;
		for (int i = 0; i < 4; i++) {
			card[offset + 6 + i] = (byte) (ticks >>> (8 * i));
			card[offset + 10 + i] = (byte) (ticks >>> (32 + 8 * i));
		}
	}
}
