/*
 * Tests how CoreMiniManager reads the coremini header from the card image and what it does with
 * it. The tests cover the header fields, the announcement to listeners, the no-script case, the
 * persistent log scan and clearing uploads on the device. setUp registers the plasma service,
 * resets the stored create time to -1 and adds a listener that collects events. tearDown removes
 * the listener, because CoreMiniManager.INSTANCE outlives each test. coremini53 builds the
 * encrypted format-53 image used here and by other test classes.
 */
package com.pelvono.wivi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.wivi.device.persistent.PersistentLogManager;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.statemachine.TimedPayload;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreMiniManagerTest {
	private final List<Event> events = new ArrayList<>();
	private final EventListener listener = (source, event) -> events.add(event);

	@Before
	public void setUp() {
		StandIns.registerPlasma();
		AppPreferences.getInstance().setStringPref(PreferenceKey.COREMINI_CREATE_TIME, "-1");
		CoreMiniManager.INSTANCE.registerListener(listener);
	}

	@After
	public void tearDown() {
		CoreMiniManager.INSTANCE.removeListener(listener);
	}

	@Test
	public void cardCoreminiHeaderIsReadAndAnnounced() throws Exception {
		StandIns.card(0, coremini53(0x123456789AL));

		CoreMiniManager.INSTANCE.updateCoreMiniHeader();

		CoreMiniHeader header = CoreMiniManager.INSTANCE.getHeader();
		assertEquals(53, header.formatVersion);
		assertEquals(0x123456789AL, header.timestamp);
		assertEquals(0x20000, header.ramSize);
		// 0x20000 bytes is 256 sectors of 512, and the expected page size is that plus 4, which is
		// 260.
		assertEquals(0x20000 / 512 + 4, header.pageSize);
		assertEquals(300, header.recordCount);
		assertEquals(300, header.persistentSector);
		assertEquals(64, header.parameter);
		// The expected 364 equals the record count of 300 plus the parameter size of 64 that
		// coremini53 writes.
		assertEquals(364, header.payloadSize);
		assertEquals(8, header.bootSize);
		// The stored create time is -1 from setUp and differs from the card's, so exactly one
		// TimedPayload carrying the card's timestamp is expected.
		assertEquals(1, events.size());
		assertEquals(0x123456789AL, ((TimedPayload) events.get(0)).timestamp);
	}

	@Test
	public void aPersistentLogRunningPastTheCardEndIsNotUploaded() throws Exception {
		// The coremini's persistent list at sector 300 (its record count): one entry of 4000 sectors, more than
		// the card has left, and blank (0xFF) rows after it.
		byte[] card = new byte[301 * 512];
		byte[] coremini = coremini53(5000L);
		System.arraycopy(coremini, 0, card, 0, coremini.length);
		Arrays.fill(card, 300 * 512, card.length, (byte) 0xFF);
		// The list's only entry starts with two marker bytes. It holds 0 at offset 4 and the
		// length of 4000 sectors at offset 8, all as little-endian ints.
		card[300 * 512] = (byte) 0xDD;
		card[300 * 512 + 1] = (byte) 0xBB;
		putInt(card, 300 * 512 + 4, 0);
		putInt(card, 300 * 512 + 8, 4000);
		putInt(card, 300 * 512 + 12, 1); // PersistentSignals, counter 0
		// StandIns.card makes the image 1 MiB, which is 2048 sectors, so an entry of 4000 sectors
		// cannot fit on the card.
		StandIns.card(0, card);
		CoreMiniManager.INSTANCE.updateCoreMiniHeader();

		PersistentLogManager.reset();
		AtomicBoolean scheduled = new AtomicBoolean(true);
		// The scan runs on its own thread, so a read that never ends leaves the thread alive after
		// the 20-second join instead of hanging the test. scheduled starts as true, so the test
		// passes only if scheduleUpload returns false.
		Thread scan = new Thread(() -> scheduled.set(PersistentLogManager.getInstance().scheduleUpload()));
		scan.start();
		scan.join(20000);
		assertFalse("the read never ended", scan.isAlive());
		assertFalse(scheduled.get());
	}

	@Test
	public void syncedCoreminiIsNotAnnounced() throws Exception {
		StandIns.card(0, coremini53(5000L));
		// The stored create time equals the card's timestamp of 5000, so no event is expected.
		AppPreferences.getInstance().setStringPref(PreferenceKey.COREMINI_CREATE_TIME, "5000");

		CoreMiniManager.INSTANCE.updateCoreMiniHeader();

		assertEquals(5000L, CoreMiniManager.INSTANCE.getCreateTime());
		assertTrue(events.isEmpty());
	}

	@Test
	public void cardWithoutCoreminiHasNoHeader() throws Exception {
		StandIns.card(0, coremini53(5000L));
		CoreMiniManager.INSTANCE.updateCoreMiniHeader();
		// A blank first sector lacks the coremini signature bytes.
		StandIns.card(0, new byte[512]);

		try {
			CoreMiniManager.INSTANCE.updateCoreMiniHeader();
			fail();
		} catch (ScriptNotLoadedException e) {
			// The failed read is expected to also drop the header read earlier.
			assertNull(CoreMiniManager.INSTANCE.getHeader());
		}
	}

	@Test
	public void immediateLoadClearsDeviceUploads() throws Exception {
		// The state lines make the device present, with capture entries 0 and 1.
		StandIns.deviceState("present=1", "capture.0=1 0x12 0 10:0:1 20:0:1", "capture.1=2 0x02 0 5:0:1");
		assertTrue(VnetDevice.getInstance().isOpen());
		String log = System.getenv("ICSNEO_LOG");
		long before = new File(log).length();

		CoreMiniManager.INSTANCE.setDownloadBehavior(Server.DownloadStart.Behavior.CURRENTLY_QUEUED);
		CoreMiniManager.INSTANCE.clearPendingUploads();
		// With CURRENTLY_QUEUED behaviour, clearPendingUploads is expected to send nothing, so the
		// log length stays the same.
		assertEquals(before, new File(log).length());

		CoreMiniManager.INSTANCE.setDownloadBehavior(Server.DownloadStart.Behavior.IMMEDIATE);
		CoreMiniManager.INSTANCE.clearPendingUploads();
		// Only text written after the recorded length is checked, so commands logged by earlier
		// tests do not count.
		String sent = new String(Files.readAllBytes(Paths.get(log))).substring((int) before);
		assertTrue(sent, sent.contains("ClearWiVIUploads capture 0 mask 0xff"));
		assertTrue(sent, sent.contains("ClearWiVIUploads capture 1 mask 0xff"));
	}

	/** A coremini of format 53 (AES), unsigned, with header fields at the offsets CoreMiniHeader reads. */
	public static byte[] coremini53(long timestamp) {
		byte[] plain = new byte[16384];
		// Layout: the signature bytes at 0 and 1, then little-endian ints. These are format 53 at
		// 2, the timestamp's low word at 48 and high word at 52, record count 300 at 180, RAM size
		// 0x20000 at 244, parameter size 64 at 432 and boot size 8 at 436.
		plain[0] = 0x07;
		plain[1] = 0x09;
		putInt(plain, 2, 53);
		putInt(plain, 52, (int) (timestamp >>> 32));
		putInt(plain, 48, (int) timestamp);
		putInt(plain, 180, 300);    // record count
		putInt(plain, 244, 0x20000); // ram size
		putInt(plain, 432, 64);     // parameter size
		putInt(plain, 436, 8);      // boot size
		// Every third byte from 1024 onwards is set to the low byte of its index, which gives the
		// body content that is not all zeros.
		for (int i = 1024; i < plain.length; i += 3) plain[i] = (byte) i;
		return encrypt(plain, 4);
	}

	/** Encrypts as scripts come, then puts the length at offset 4 (the clear part of the header). */
	private static byte[] encrypt(byte[] plain, int lengthBytes) {
		byte[] encrypted = new CoreMiniEncryptor(plain, null).encrypt();
		// The encrypted array's length, not the plain one's, is written little-endian into bytes 4
		// to 7.
		for (int i = 0; i < lengthBytes; i++) encrypted[4 + i] = (byte) (encrypted.length >>> (8 * i));
		return encrypted;
	}

	private static void putInt(byte[] data, int offset, int value) {
		// Little-endian: byte i is value shifted right by 8 times i, so 300 (0x12C) is written as
		// 2C 01 00 00.
		for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >>> (8 * i));
	}
}
