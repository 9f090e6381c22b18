/*
 * Drives one file event through the upload queue's status changes and checks which finder returns
 * it at each step, along with the events the database sends to listeners. A file starts queued,
 * becomes pending at status 1, retryable at status 2, resumable once it also has a resume offset,
 * and finished at status 3. Each test clears the shared table and attaches its listener first, and
 * detaches and clears again afterwards.
 */
package com.pelvono.wivi.fileevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.wivi.protocol.client.Client;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileEventDatabaseTest {
	/**
	 * A singleton, so rows and listeners persist from test to test unless removed.
	 */
	private final FileEventDatabase files = FileEventDatabase.getInstance();
	private final List<Event> heard = new ArrayList<>();
	/**
	 * Records events in arrival order, so heard.get(0) is the add and heard.get(1) the first field
	 * update.
	 */
	private final EventListener listener = (source, event) -> heard.add(event);

	@Before
	public void emptyQueue() {
		// The singleton outlives a test, so its rows are cleared before and after each.
		files.getWritableDatabase().delete("events", null, null);
		files.addListener(listener);
	}

	@After
	public void stopListening() {
		files.removeListener(listener);
		files.getWritableDatabase().delete("events", null, null);
	}

	@Test
	public void queuedFileIsFoundByTheUploadFindersUntilFinished() {
		FileEvent log = event(1700000000000L, Client.UploadStart.Type.LOG, "/logs/1700000000000.logdb");
		assertTrue(files.addEvent(log));
		assertTrue(heard.get(0) instanceof FileEventAddedEvent);
		assertEquals(1, files.getQueuedEvents().size());
		// A freshly added file has no status 1 yet, so it is queued but not pending.
		assertNull(files.findPendingUpload());

		// the server asks for it
		files.updateField(log.timestamp, "status", 1L);
		assertEquals(log.path, files.findPendingUpload().path);
		assertNull(files.findRetryUpload());
		FileEventFieldUpdatedEvent update = (FileEventFieldUpdatedEvent) heard.get(1);
		assertEquals("status", update.column);
		// The value keeps its boxed Long type, hence 1L rather than 1.
		assertEquals(1L, update.value);

		// the upload starts, then stops part way
		files.updateField(log.timestamp, "status", 2L);
		assertNull(files.findPendingUpload());
		// Status 2 moves the file from pending to retry.
		assertEquals(log.timestamp, files.findRetryUpload().timestamp);
		// Resumable also needs a nonzero resume offset; with status 2 and no offset it is still
		// null.
		assertNull(files.findResumableUpload());
		files.updateField(log.timestamp, "resume", 4096L);
		assertEquals(4096L, files.findResumableUpload().resume);

		files.updateField(log.timestamp, "status", 3L);
		assertNull(files.findResumableUpload());
		assertNull(files.findRetryUpload());
		// At status 3 no finder returns it and the unfinished count drops to 0.
		assertEquals(0, files.getUnfinishedCount());
		assertEquals(log.timestamp, files.getFinishedFiles().get(0).timestamp);
	}

	@Test
	public void scriptEventIsFoundByItsTypeNumber() {
		assertTrue(files.addEvent(event(1700000000000L, Client.UploadStart.Type.LOG, "/logs/a.logdb")));
		assertFalse(files.hasScriptEvent());

		// Its timestamp differs by 1 ms from the log's; the script type alone turns hasScriptEvent
		// true.
		assertTrue(files.addEvent(event(1700000000001L, Client.UploadStart.Type.SCRIPT, "/scripts/current.vs3zip")));
		assertTrue(files.hasScriptEvent());
	}

	/**
	 * The timestamp is the key that updateField later uses to pick the row; size and the 16-byte
	 * md5 are only filled in.
	 */
	private static FileEvent event(long timestamp, Client.UploadStart.Type type, String path) {
		FileEvent event = new FileEvent();
		event.timestamp = timestamp;
		event.type = type;
		event.path = path;
		event.size = 100;
		event.md5 = new byte[16];
		return event;
	}
}
