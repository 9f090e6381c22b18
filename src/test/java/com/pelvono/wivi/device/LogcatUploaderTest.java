package com.pelvono.wivi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.protocol.client.Client;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogcatUploaderTest {
	@Test
	public void logcatDumpIsQueuedAsLogUpload() throws Exception {
		String line = "12-17 13:00:00.000 I/Vnet( 123): device opened\n";
		Files.write(Paths.get(System.getenv("LOGCAT_FILE")), line.getBytes());

		assertTrue(LogcatUploader.getInstance().scheduleLogcatUpload());

		File[] dumps = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Logs").listFiles((dir, name) -> name.endsWith(".logcat"));
		assertEquals(1, dumps.length);
		assertEquals(line, new String(Files.readAllBytes(dumps[0].toPath())));
		FileEvent event = FileEventDatabase.getInstance().getEventFromReadableDb(Long.parseLong(dumps[0].getName().replace(".logcat", "")));
		assertEquals(dumps[0].getPath(), event.path);
		assertEquals(Client.UploadStart.Type.LOG, event.type);
	}
}
