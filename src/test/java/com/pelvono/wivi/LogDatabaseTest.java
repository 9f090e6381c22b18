package com.pelvono.wivi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.protocol.client.Client;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogDatabaseTest {
	@Test
	public void scheduledUploadCopiesTheLogAndQueuesALogFileEvent() throws Exception {
		FileEventDatabase.getInstance().getWritableDatabase().delete("events", null, null);
		// The singleton keeps the data dir of the first test that used it, while each test has its own;
		// scheduleUpload copies Log.db from the current one, so that name leads to the singleton's file.
		File log = new File(LogDatabase.getInstance().getReadableDatabase().getPath());
		File current = App.getContext().getDatabasePath("Log.db");
		if (!current.equals(log)) {
			current.getParentFile().mkdirs();
			Files.deleteIfExists(current.toPath());
			Files.createSymbolicLink(current.toPath(), log.toPath());
		}
		LogDatabase.output("Test", "kept for the upload", true);

		assertTrue(LogDatabase.getInstance().scheduleUpload());

		List<FileEvent> queued = FileEventDatabase.getInstance().getQueuedEvents();
		assertEquals(1, queued.size());
		FileEvent event = queued.get(0);
		assertEquals(Client.UploadStart.Type.LOG, event.type);
		assertTrue(event.needToZip);
		assertTrue(event.deleteWhenDone);
		File copy = new File(event.path);
		assertEquals("Logs", copy.getParentFile().getName());
		assertEquals(event.timestamp + ".logdb", copy.getName());
		assertEquals(copy.length(), event.size);
		assertArrayEquals(WiViUtils.md5OfFile(copy), event.md5);

		SQLiteDatabase copied = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor entries = copied.rawQuery("SELECT level FROM entries WHERE tag=? AND message=?", new String[] {"Test", "kept for the upload"});
		assertTrue(entries.moveToFirst());
		assertEquals(LogLevel.OUTPUT.code, entries.getInt(0));
		entries.close();
		copied.close();
		FileEventDatabase.getInstance().getWritableDatabase().delete("events", null, null);
	}
}
