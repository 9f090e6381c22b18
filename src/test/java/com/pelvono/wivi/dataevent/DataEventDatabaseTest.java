package com.pelvono.wivi.dataevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;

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
