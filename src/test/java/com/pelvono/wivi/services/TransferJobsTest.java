package com.pelvono.wivi.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.protobuf.ByteString;
import com.pelvono.stub.FleetServer;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.CoreMiniHeader;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.VersionMaster;
import com.pelvono.wivi.hid.HidConnection;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.statemachine.DownloadManager;
import com.pelvono.wivi.statemachine.GpsCapture;
import com.pelvono.wivi.statemachine.StateMachine;
import com.pelvono.wivi.statemachine.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Uploads and downloads behind the licence gate: the app boots against the stand-in fleet server on loopback
 * and stays unlicensed, so the server's transfer replies are handed to the gated machine itself.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
	private static final long WAIT = 60;

	private FleetServer server;
	private File uploads;
	private File crashReport;
	private ServiceController<MainService> service;
	private final List<Client.ClientMessage> seen = new ArrayList<>();

	@Before
	public void boot() throws Exception {
		System.setProperty("javax.net.ssl.trustStore", "target/tls/truststore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "wivistub");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		StandIns.registerPlasma();
		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
		Field connectivity = ConnectionManager.class.getDeclaredField("connectivityManager");
		connectivity.setAccessible(true);
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) connectivity.get(ConnectionManager.getInstance()));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
		network.setActiveNetworkInfo(lte);
		// A logger with no script, so that no script sync holds the uploads back.
		StandIns.card(0, new byte[512]);
		StandIns.deviceState("present=1", "script_loaded=0");
		AppPreferences.getInstance().setBooleanPref(PreferenceKey.SCRIPT_SYNCING, false);
		uploads = Files.createTempDirectory("fleet-uploads").toFile();
		server = new FleetServer(0, uploads);
		server.start();
		AppPreferences.getInstance().setStringPref(PreferenceKey.SERVER_HOST, "localhost");
		AppPreferences.getInstance().setStringPref(PreferenceKey.SERVER_PORT, Integer.toString(server.getPort()));
		MainService.state = ServiceState.CONNECTING;
		// An earlier run of the app left a crash report; CrashReport uploads it once connected.
		Application app = RuntimeEnvironment.getApplication();
		crashReport = new File(app.getExternalFilesDir(null), "crashReport.log");
		Files.write(crashReport.toPath(), "java.lang.IllegalStateException: sensor bus stalled".getBytes());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		service = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> MainService.getState() == ServiceState.RUNNING);
		assertFalse(HidConnection.getInstance().isLicensed());
	}

	@After
	public void shutDown() throws Exception {
		server.close();
		service.destroy();
		for (Class<?> type : new Class<?>[] {GpsCapture.class, VersionMaster.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// The next test class starts the device stand-in afresh.
		new File(System.getenv("ICSNEO_STATE")).delete();
	}

	@Test
	public void requestedLogsAndTheCrashReportArriveWholeAndTheReportIsDeleted() throws Exception {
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

		// The server's replies reach the gated UploadManager by hand, one for each message the server answered.
		// From the boot on: the crash report's upload was asked for as the session began.
		boolean logsStored = false;
		long sequence = 0;
		boolean crash = false;
		Client.UploadFile announced = null;
		long sent = 0;
		long end = System.currentTimeMillis() + WAIT * 1000;
		for (int next = 0; !(logsStored && crash) && System.currentTimeMillis() < end; next++) {
			next = find(next, candidate -> candidate.hasUploadStart() || candidate.hasUploadFile() || candidate.hasUploadPacket());
			Client.ClientMessage message = seen.get(next);
			Server.ServerMessage.Builder reply = Server.ServerMessage.newBuilder();
			if (message.hasUploadStart()) {
				reply.setUploadProceed(Server.UploadProceed.newBuilder().setSequence(++sequence));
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
				assertTrue(announced.getName(), stored(announced));
				// The log database copy requestUpload made is named by the time it was made.
				logsStored |= announced.getName().endsWith(".logdb.zip") && Long.parseLong(announced.getName().split("\\.")[0]) >= asked;
				crash |= announced.getName().startsWith(report[0].getName().replace(".zip", ""));
				reply = Server.ServerMessage.newBuilder().setUploadFileComplete(Server.UploadFileComplete.getDefaultInstance());
			}
			uploadManager().processMessage(reply.build());
		}
		assertTrue("log database stored", logsStored);
		assertTrue("crash report stored", crash);
		waitFor(() -> crashReport.getParentFile().listFiles((directory, name) -> name.matches("\\d+\\.log(\\.zip)?")).length == 0);
	}

	@Test
	public void anApkDownloadHandedToItsMachineIsInstalledThroughSu() throws Exception {
		byte[] apk = new byte[150000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (i * 31);
		}
		File suLog = new File(System.getenv("SU_LOG"));
		long before = suLog.length();
		StateMachine download = machine(service.get().uploadMachines, DownloadManager.class);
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
	public void aScriptZipHandedToTheDownloadMachineIsLoadedOntoTheDevice() throws Exception {
		StandIns.deviceState("present=1", "coremini_version=22", "storage_size=0x100000", "script_state=0");
		assertTrue(VnetDevice.getInstance().isOpen() || VnetDevice.getInstance().restartServer());
		DeviceInfo.refresh();
		// A format 22 coremini as scripts come: encrypted, its length in the clear part of the header.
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
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			zip.putNextEntry(new ZipEntry("cmvspy.vs3cmb"));
			zip.write(binary);
		}
		byte[] script = zipped.toByteArray();
		StateMachine download = machine(service.get().uploadMachines, DownloadManager.class);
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

	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the server's folder comes to hold the announced file whole (its writes follow the record of the packet). */
	private boolean stored(Client.UploadFile announced) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT * 1000;
		while (System.currentTimeMillis() < end) {
			for (File sequence : uploads.listFiles()) {
				File file = new File(sequence, announced.getName());
				if (file.length() == announced.getSize() && Arrays.equals(announced.getMd5().toByteArray(), WiViUtils.md5OfFile(file))) {
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	private StateMachine uploadManager() {
		return machine(service.get().uploadMachines, UploadManager.class);
	}

	private static StateMachine machine(Iterable<?> machines, Class<? extends StateMachine> type) {
		for (Object machine : machines) {
			if (type.isInstance(machine)) {
				return (StateMachine) machine;
			}
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	/** The first matching message from the given place in the server's record on, within the bounded wait. */
	private Client.ClientMessage await(int from, Predicate<Client.ClientMessage> wanted) throws InterruptedException {
		return seen.get(find(from, wanted));
	}

	/** The place in the server's record of the first matching message from the given place on, within the bounded wait. */
	private int find(int from, Predicate<Client.ClientMessage> wanted) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT * 1000;
		for (int next = from; System.currentTimeMillis() < end; ) {
			for (; next < seen.size(); next++) {
				if (wanted.test(seen.get(next))) {
					return next;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Client.ClientMessage message = server.received.poll(50, TimeUnit.MILLISECONDS);
			if (message != null) {
				seen.add(message);
			}
		}
		throw new AssertionError("no such message within " + WAIT + " s");
	}

	private int mark() {
		server.received.drainTo(seen);
		return seen.size();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT * 1000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met within " + WAIT + " s", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
