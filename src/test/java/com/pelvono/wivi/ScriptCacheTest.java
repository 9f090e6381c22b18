/*
 * Tests two readers of a downloaded script. ScriptCache opens the zip at ScriptCache.vs3ZipFile,
 * takes the script name from its spy.mnf entry and the collection names from the named .vs3 file,
 * and reads the create time from the coremini binary. The first test also expects a script-name
 * broadcast and a LiveDataStartRequest sent to the FileEventDatabase listeners.
 * RecordFileExtractor pulls a typed record out of a readbin file. The zip path is shared static
 * state, so it is deleted after each test.
 */
package com.pelvono.wivi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.statemachine.LiveDataStartRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScriptCacheTest {
	@After
	public void removeScript() {
		ScriptCache.vs3ZipFile.delete();
	}

	@Test
	public void scriptZipIsNamedAndItsCoreminiRead() throws Exception {
		// a coremini binary of format 48, signed, whose header carries the create time
		long createTime = 1700000000000L;
		byte[] coremini = new byte[512];
		coremini[2] = 48;
		coremini[12] = 1;
		// The create time is split into 32-bit words, each stored little-endian: the low word at
		// bytes 48 to 51 and the high word at 52 to 55.
		for (int i = 0; i < 4; i++) {
			coremini[48 + i] = (byte) (createTime >>> (8 * i));
			coremini[52 + i] = (byte) (createTime >>> (32 + 8 * i));
		}
		ScriptCache.vs3ZipFile.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ScriptCache.vs3ZipFile))) {
			// spy.mnf holds the name Fleet.vs3, which the test expects both from getScriptName and
			// in the broadcast.
			entry(zip, "spy.mnf", "Fleet.vs3\n".getBytes());
			// Each Collection tag opens an entry named by the Filename that follows it, so index 0
			// is Engine_Start and index 1 is Idle. There is no index 2, so getCollectionName(2) is
			// expected to return null.
			entry(zip, "Fleet.vs3", "<Collection>\n<Filename>Engine_Start</Filename>\n<Collection>\n<Filename>Idle</Filename>\n".getBytes());
			entry(zip, "cmvspy.vs3cmb", coremini);
		}
		List<Event> heard = new ArrayList<>();
		EventListener listener = (source, event) -> heard.add(event);
		FileEventDatabase.getInstance().addListener(listener);

		List<String> names = new ArrayList<>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				names.add(intent.getStringExtra("script name"));
			}
		}, new IntentFilter("com.pelvono.wivi.SCRIPT_NAME"), Context.RECEIVER_NOT_EXPORTED);

		ScriptCache.getInstance().cacheScriptInfo();
		// The listener is removed right after the call, so heard only holds events that
		// cacheScriptInfo raised before returning.
		FileEventDatabase.getInstance().removeListener(listener);
		// The broadcast receiver runs on the main looper, so names is only filled once the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Fleet.vs3", ScriptCache.getInstance().getScriptName());
		assertEquals(List.of("Fleet.vs3"), names);
		assertEquals("Idle", ScriptCache.getInstance().getCollectionName(1));
		assertNull(ScriptCache.getInstance().getCollectionName(2));
		assertTrue(heard.get(0) instanceof LiveDataStartRequest);
		assertEquals(createTime, ScriptCache.getInstance().getCreateTime());
	}

	@Test
	public void aVsdbInTheReadbinIsExtractedAtItsSize() throws Exception {
		// A readbin record of type 0x455 for 40 bytes named by 10 characters: its header, then a line for the name
		// and two lines for the data, each line 30 bytes after a 2-byte prefix.
		byte[] vsdb = new byte[40];
		for (int i = 0; i < vsdb.length; i++) vsdb[i] = (byte) (i + 1);
		ByteBuffer readbin = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields are little-endian: type 0x455 at offset 0, data length 40 at offset 8 and
		// name length 10 characters at offset 10. With 32-byte lines (a 2-byte prefix and then 30
		// bytes), the name sits at 34 as 20 UTF-16LE bytes, and the data is split into 30 bytes at
		// 66 and 10 bytes at 98.
		readbin.putShort((short) 0x455).putShort(8, (short) 40).putShort(10, (short) 10);
		readbin.position(34);
		readbin.put("x.vsdb.zip".getBytes(StandardCharsets.UTF_16LE)).position(66);
		readbin.put(vsdb, 0, 30).position(98);
		readbin.put(vsdb, 30, 10);
		File dir = Files.createTempDirectory("unzip").toFile();
		File file = new File(dir, "cmvspy.vs3cmb.readbin");
		Files.write(file.toPath(), readbin.array());

		// The result must hold exactly the 40 data bytes, so the extractor has to skip each line's
		// prefix and stop at the length given in the header.
		File extracted = new RecordFileExtractor().extractRecord(file, ".vsdb.zip", dir);

		assertArrayEquals(vsdb, Files.readAllBytes(extracted.toPath()));
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
}
