package com.pelvono.wivi.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.pelvono.event.EventListener;
import com.pelvono.plasma.PlasmaManager;
import com.pelvono.plasma.PlasmaManagerTest;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.audio.AudioRecorder;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.NamedTimestamp;
import com.pelvono.wivi.dataevent.WhenTrueEvent;
import com.pelvono.wivi.device.CoreMiniHeader;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.download.DownloadDb;
import com.pelvono.wivi.download.DownloadItem;
import com.pelvono.wivi.download.DownloadStatus;
import com.pelvono.wivi.hid.HidConnection;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.statemachine.CancelUploads;
import com.pelvono.wivi.statemachine.DownloadProcessor;
import com.pelvono.wivi.statemachine.DownloadManager;
import com.pelvono.wivi.statemachine.RequestDataUpload;
import com.pelvono.wivi.statemachine.StateMachine;
import com.pelvono.wivi.statemachine.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Uploads and downloads behind the licence gate: the app boots against the stand-in fleet server on loopback
 * and stays unlicensed, so the server's transfer replies are handed to the gated machine itself.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest extends FleetJobs {
	private File crashReport;
	/** The place in the server's record up to which the test answered the app's uploads, and the last sequence given. */
	private int answered;
	private long lastSequence;

	@Before
	public void prepare() throws Exception {
		// A logger with no script, so that no script sync holds the uploads back.
		StandIns.card(0, new byte[512]);
		StandIns.deviceState("present=1", "script_loaded=0");
		AppPreferences.getInstance().setBooleanPref(PreferenceKey.SCRIPT_SYNCING, false);
		// An earlier run of the app left a crash report; CrashReport uploads it once connected.
		crashReport = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "crashReport.log");
		Files.write(crashReport.toPath(), "java.lang.IllegalStateException: sensor bus stalled".getBytes());
		boot();
		assertFalse(HidConnection.getInstance().isLicensed());
	}

	@Test
	public void requestedLogsTheCrashReportAndAnAudioClipArriveWholeAndAreDeleted() throws Exception {
		// A clip from the pendant microphone (a second of the stand-in's silence), queued for upload as the app queues it.
		PlasmaManagerTest.pendant(true, false);
		PlasmaManager plasma = (PlasmaManager) App.getContext().getSystemService(PlasmaManager.PLASMA_SERVICE);
		waitFor(plasma::pendantIsOpen);
		AppPreferences.getInstance().setStringPref(PreferenceKey.MIC_TIME, "1");
		new AudioRecorder(RuntimeEnvironment.getApplication(), 0).run();
		File clip = new File(App.getContext().getExternalFilesDir(null), "neoVI MIC").listFiles()[0];
		// LogDatabase is a static singleton and keeps the context of the first test in this JVM; in one process
		// its database is where requestUpload copies it from, so put it there.
		File logDatabase = App.getContext().getDatabasePath("Log.db");
		logDatabase.getParentFile().mkdirs();
		Files.copy(new File(LogDatabase.getInstance().getReadableDatabase().getPath()).toPath(), logDatabase.toPath(), StandardCopyOption.REPLACE_EXISTING);
		int from = mark();
		long asked = System.currentTimeMillis();
		assertEquals("sent", server.command("requestUpload"));
		Client.ClientMessage queued = await(from, Client.ClientMessage::hasUploadQueued);
		assertFalse(queued.getUploadQueued().getError(), queued.getUploadQueued().hasError());
		File[] report = crashReport.getParentFile().listFiles((directory, name) -> name.matches("\\d+\\.log(\\.zip)?"));
		assertEquals(1, report.length);

		// The server's replies reach the gated UploadManager by hand, from the boot on: the crash report's upload
		// was asked for as the session began. The log database copy and the logcat dump requestUpload made are named by
		// the time they were made.
		uploaded(name -> name.endsWith(".logdb.zip") && Long.parseLong(name.split("\\.")[0]) >= asked,
				name -> name.endsWith(".logcat.zip") && Long.parseLong(name.split("\\.")[0]) >= asked,
				name -> name.startsWith(report[0].getName().replace(".zip", "")),
				name -> name.equals(clip.getName() + ".zip"));
		waitFor(() -> crashReport.getParentFile().listFiles((directory, name) -> name.matches("\\d+\\.log(\\.zip)?")).length == 0
				&& clip.getParentFile().list().length == 0);
	}

	@Test
	public void anApkDownloadHandedToItsMachineIsInstalledThroughSu() throws Exception {
		byte[] apk = new byte[150000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 31);
		}
		File suLog = new File(System.getenv("SU_LOG"));
		long before = suLog.length();
		StateMachine download = machine(DownloadManager.class);
		int from = mark();
		download.processMessage(Server.ServerMessage.newBuilder().setDownloadStart(Server.DownloadStart.newBuilder()
				.setName("wivi-update.apk").setSize(apk.length).setMd5(ByteString.copyFrom(MessageDigest.getInstance("MD5").digest(apk)))).build());
		await(from, Client.ClientMessage::hasDownloadProceed);
		for (int offset = 0; offset < apk.length; offset += 65536) {
			download.processMessage(Server.ServerMessage.newBuilder().setDownloadPacket(Server.DownloadPacket.newBuilder()
					.setData(ByteString.copyFrom(apk, offset, Math.min(65536, apk.length - offset)))).build());
		}
		await(from, Client.ClientMessage::hasDownloadComplete);
		waitFor(() -> suLog.length() > before && new String(read(suLog)).substring((int) before).contains("pm install -r"));
		assertTrue(new String(read(suLog)).substring((int) before).contains("wivi-update.apk"));
	}

	@Test
	public void aDownloadNamedWithoutADotCompletesAndIsRefusedAsOfUnknownType() throws Exception {
		byte[] notes = "brake pads worn".getBytes();
		StateMachine download = machine(DownloadManager.class);
		int from = mark();
		download.processMessage(Server.ServerMessage.newBuilder().setDownloadStart(Server.DownloadStart.newBuilder()
				.setName("notes").setSize(notes.length).setMd5(ByteString.copyFrom(MessageDigest.getInstance("MD5").digest(notes)))).build());
		await(from, Client.ClientMessage::hasDownloadProceed);
		download.processMessage(Server.ServerMessage.newBuilder().setDownloadPacket(Server.DownloadPacket.newBuilder().setData(ByteString.copyFrom(notes))).build());
		await(from, Client.ClientMessage::hasDownloadComplete);
		await(from, message -> message.hasAlert() && message.getAlert().getMessage().equals("Failed to process download \"notes\", deleted"));
	}

	@Test
	public void aScriptZipHandedToTheDownloadMachineIsLoadedOntoTheDevice() throws Exception {
		StandIns.deviceState("present=1", "coremini_version=22", "storage_size=0x100000", "script_state=0");
		assertTrue(VnetDevice.getInstance().isOpen() || VnetDevice.getInstance().restartServer());
		DeviceInfo.refresh();
		byte[] binary = coremini();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			zip.putNextEntry(new ZipEntry("cmvspy.vs3cmb"));
			zip.write(binary);
		}
		byte[] script = zipped.toByteArray();
		StateMachine download = machine(DownloadManager.class);
		int from = mark();
		download.processMessage(Server.ServerMessage.newBuilder().setDownloadStart(Server.DownloadStart.newBuilder()
				.setName("brakes.vs3zip").setSize(script.length).setMd5(ByteString.copyFrom(MessageDigest.getInstance("MD5").digest(script)))
				.setBehavior(Server.DownloadStart.Behavior.IMMEDIATE)).build());
		await(from, Client.ClientMessage::hasDownloadProceed);
		download.processMessage(Server.ServerMessage.newBuilder().setDownloadPacket(Server.DownloadPacket.newBuilder().setData(ByteString.copyFrom(script))).build());
		await(from, Client.ClientMessage::hasDownloadComplete);
		waitFor(() -> !AppPreferences.getInstance().getBooleanPref(PreferenceKey.SCRIPT_LOAD_PENDING, true));
		CoreMiniHeader header = CoreMiniManager.INSTANCE.getHeader();
		assertEquals(0x2A, header.timestamp);
		byte[] onCard = new byte[binary.length];
		try (RandomAccessFile card = new RandomAccessFile(System.getenv("MMIO_SD_IMAGE"), "r")) {
			card.readFully(onCard);
		}
		assertArrayEquals(binary, onCard);
	}

	@Test
	public void aPendedKittIsReleasedOnceNoUploadIsLeftAndNotOnceItsProcessorStopped() throws Exception {
		// A kitt upgrade waits for the queued uploads; none is left when an event's upload status changes, named
		// by a label built at run time.
		AppPreferences.getInstance().setBooleanPref(PreferenceKey.KITT_UPGRADE_PENDING, true);
		DownloadDb downloads = DownloadDb.getInstance();
		long kitt = downloads.insert(new DownloadItem(0, 1, new byte[16], "tune.kitt", null));
		downloads.updateStatus(kitt, DownloadStatus.PENDED);
		StateMachine processor = machine(DownloadProcessor.class);
		((EventListener) processor).onEvent(DataEventDatabase.getInstance(), new NamedTimestamp(0, String.join("_", "upload", "status"), 4L));
		// Released and processed: its file is not here, so it is dropped.
		waitFor(() -> downloads.getById(kitt) == null);

		// Stopped, as when the service ends, the processor no longer clears a finished download.
		service.get().serviceMachines.remove(processor);
		processor.stop();
		long script = downloads.insert(new DownloadItem(0, 1, new byte[16], "brakes.vs3zip", null));
		downloads.updateStatus(script, DownloadStatus.DONE);
		assertNotNull(downloads.getById(script));
		downloads.delete(script);
	}

	@Test
	public void requestedSlicesOfACaptureArriveCompressedWithLz4OrThroughIcb() throws Exception {
		// The logger's card: a synced script's coremini at sector 0 and a capture at sectors 100 to 110, a sector a second.
		byte[] card = new byte[111 * 512];
		new Random(5).nextBytes(card);
		byte[] binary = coremini();
		System.arraycopy(binary, 0, card, 0, binary.length);
		long start = System.currentTimeMillis() - 60000;
		for (int sector = 100; sector <= 110; sector++) {
			System.arraycopy(DeviceJobsTest.timestampRecord(start + (sector - 100) * 1000), 0, card, sector * 512, 32);
		}
		StandIns.card(0, card);
		AppPreferences.getInstance().setStringPref(PreferenceKey.COREMINI_CREATE_TIME, Integer.toString(0x2A));
		CoreMiniManager.INSTANCE.updateCoreMiniHeader();
		// Captured for upload over Wi-Fi only, so on LTE it waits.
		WhenTrueEvent capture = new WhenTrueEvent();
		capture.id = start;
		capture.startSector = capture.originalStartSector = 100;
		capture.endSector = 110;
		// Its first and last records, as a when-true capture has them; a slice is whole sectors.
		capture.startOffset = 6;
		capture.endOffset = 3;
		capture.wifiUpload = true;
		assertTrue(DataEventDatabase.getInstance().addEvent(capture));
		StateMachine request = machine(RequestDataUpload.class);

		// Seconds 3.5 to 7.5 of it: from the first sector stamped after the start to the first after the end.
		request.processMessage(Server.ServerMessage.newBuilder().setRequestDataUpload(Server.RequestDataUpload.newBuilder()
				.setId(capture.id).setStart(start + 3500).setEnd(start + 7500)).build());
		Process lz4 = new ProcessBuilder("lz4", "-d", "-c", uploaded(name -> name.endsWith(".vsa.lz4"))[0].getPath()).start();
		assertArrayEquals(Arrays.copyOfRange(card, 104 * 512, 109 * 512), lz4.getInputStream().readAllBytes());
		assertEquals(0, lz4.waitFor());

		// With the ICB preference on, through icb (its stand-in keeps the records as they are): up to second 2.5.
		AppPreferences.getInstance().setBooleanPref(PreferenceKey.ICB_ENABLED, true);
		request.processMessage(Server.ServerMessage.newBuilder().setRequestDataUpload(Server.RequestDataUpload.newBuilder()
				.setId(capture.id).setEnd(start + 2500)).build());
		assertArrayEquals(Arrays.copyOfRange(card, 100 * 512, 104 * 512), read(uploaded(name -> name.endsWith(".vsa.icb"))[0]));
	}

	@Test
	public void aRecoveryRequestWithoutAScriptOnTheCardIsRefused() throws Exception {
		// The card holds no script, so there is no coremini header to start a recovery from.
		assertThrows(Exception.class, CoreMiniManager.INSTANCE::updateCoreMiniHeader);
		int from = mark();
		machine(RequestDataUpload.class).processMessage(Server.ServerMessage.newBuilder()
				.setRequestDataUpload(Server.RequestDataUpload.newBuilder().setId(23)).build());
		Client.DataUploadQueued queued = await(from, Client.ClientMessage::hasDataUploadQueued).getDataUploadQueued();
		assertEquals(23, queued.getId());
		assertTrue(queued.hasError());
	}

	@Test
	public void aScriptNewOnTheCardIsUploadedAndTheNextSyncCheckNamesIt() throws Exception {
		// While a script syncs, only its upload may go, and the oldest pending file goes first: the server cancels
		// the boot's queued uploads once the first is offered (the message handed to the gated machine).
		await(0, Client.ClientMessage::hasUploadStart);
		machine(CancelUploads.class).processMessage(Server.ServerMessage.newBuilder()
				.setCancelUploads(Server.CancelUploads.newBuilder().setAll(true)).build());
		// A script is loaded onto the logger's card; the app reads its header, as at its start and after a load.
		// The app has synced no script yet (its preferences outlive a test in this process).
		AppPreferences.getInstance().setStringPref(PreferenceKey.COREMINI_CREATE_TIME, "-1");
		byte[] binary = coremini();
		StandIns.card(0, binary);
		CoreMiniManager.INSTANCE.updateCoreMiniHeader();
		// ScriptSync packs the card's script (no script zip of that create time here) and queues it for upload.
		File script = uploaded(name -> name.equals(ScriptCache.cmbZipFile.getName()))[0];
		assertArrayEquals(read(ScriptCache.cmbZipFile), read(script));
		Client.UploadStart upload = seen.stream().filter(message -> message.hasUploadStart()
				&& message.getUploadStart().getType() == Client.UploadStart.Type.SCRIPT).findFirst().get().getUploadStart();
		// Once it is up, the other uploads may go again.
		waitFor(() -> !AppPreferences.getInstance().getBooleanPref(PreferenceKey.SCRIPT_SYNCING, true));

		// The next session's check names the script uploaded (by its coremini's MD5), so the server finds it.
		int from = mark();
		ConnectionManager.getInstance().disconnect();
		Client.ScriptSyncCheck check = await(from, Client.ClientMessage::hasScriptSyncCheck).getScriptSyncCheck();
		assertEquals(upload.getScriptMd5(), check.getScriptMd5());
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(binary), check.getScriptMd5().toByteArray());
	}

	/** A format 22 coremini as scripts come: encrypted, its length in the clear part of the header, created at 0x2A. */
	private static byte[] coremini() throws Exception {
		byte[] plain = new byte[12000];
		plain[0] = 0x07;
		plain[1] = 0x09;
		plain[2] = 22;
		plain[122] = 0x2A;
		plain[80] = 100;
		Constructor<?> encryptor = Class.forName("com.pelvono.wivi.device.CoreMiniEncryptor").getConstructor(byte[].class, byte[].class);
		encryptor.setAccessible(true);
		Object coremini = encryptor.newInstance(plain, null);
		Method encrypt = coremini.getClass().getMethod("encrypt");
		encrypt.setAccessible(true);
		byte[] binary = (byte[]) encrypt.invoke(coremini);
		binary[4] = (byte) binary.length;
		binary[5] = (byte) (binary.length >>> 8);
		return binary;
	}

	/**
	 * Answers, as the server would, each upload message the app sent since those already answered (the server's
	 * replies reach the gated UploadManager by hand), until a file of each wanted name is stored whole; returns those.
	 */
	@SafeVarargs
	private File[] uploaded(Predicate<String>... wanted) throws InterruptedException {
		File[] found = new File[wanted.length];
		Client.UploadFile announced = null;
		long sent = 0;
		long end = System.currentTimeMillis() + WAIT * 1000;
		while (Arrays.asList(found).contains(null)) {
			assertTrue("not all stored within " + WAIT + " s", System.currentTimeMillis() < end);
			answered = find(answered, candidate -> candidate.hasUploadStart() || candidate.hasUploadFile() || candidate.hasUploadPacket());
			Client.ClientMessage message = seen.get(answered++);
			Server.ServerMessage.Builder reply = Server.ServerMessage.newBuilder();
			if (message.hasUploadStart()) {
				reply.setUploadProceed(Server.UploadProceed.newBuilder().setSequence(++lastSequence));
			} else if (message.hasUploadFile()) {
				announced = message.getUploadFile();
				sent = 0;
				reply.setUploadFileProceed(Server.UploadFileProceed.getDefaultInstance());
			} else {
				sent += message.getUploadPacket().getData().size();
				uploadManager().processMessage(reply.setUploadPacketAck(Server.UploadPacketAck.newBuilder().setBytesReceived(sent)).build());
				if (sent < announced.getSize()) {
					continue;
				}
				File file = stored(announced);
				assertNotNull(announced.getName(), file);
				for (int i = 0; i < wanted.length; i++) {
					if (wanted[i].test(announced.getName())) {
						found[i] = file;
					}
				}
				reply = Server.ServerMessage.newBuilder().setUploadFileComplete(Server.UploadFileComplete.getDefaultInstance());
			}
			uploadManager().processMessage(reply.build());
		}
		return found;
	}

	/** The announced file, once the server's folder holds it whole (its writes follow the record of the packet); null if it does not. */
	private File stored(Client.UploadFile announced) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT * 1000;
		while (System.currentTimeMillis() < end) {
			for (File sequence : uploads.listFiles()) {
				File file = new File(sequence, announced.getName());
				if (file.length() == announced.getSize() && Arrays.equals(announced.getMd5().toByteArray(), WiViUtils.md5OfFile(file))) {
					return file;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	private StateMachine uploadManager() {
		return machine(UploadManager.class);
	}
}
