package com.pelvono.wivi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelvono.stub.FleetServer;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.WhenTrueEvent;
import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.device.VersionMaster;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.statemachine.GpsCapture;
import com.pelvono.wivi.statemachine.LiveData;
import com.pelvono.wivi.statemachine.StateMachine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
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

/** The device-driven jobs (captures, the periodic local checks), through the app as it boots, against the stand-in server. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	/** The periodic jobs first run 30 s after the boot. */
	private static final long WAIT = 45;

	private FleetServer server;
	private ServiceController<MainService> service;
	private final List<Client.ClientMessage> seen = new ArrayList<>();

	@Before
	public void boot() throws Exception {
		System.setProperty("javax.net.ssl.trustStore", "target/tls/truststore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "wivistub");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		StandIns.registerPlasma();
		// The device is on an LTE network (the app keeps the connectivity service it first got).
		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
		Field connectivity = ConnectionManager.class.getDeclaredField("connectivityManager");
		connectivity.setAccessible(true);
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) connectivity.get(ConnectionManager.getInstance()));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
		network.setActiveNetworkInfo(lte);
		// The logger: no script running yet; its card holds records stamped a minute apart at sectors 10 and 20.
		long now = System.currentTimeMillis();
		byte[] sectors = new byte[11 * 512];
		System.arraycopy(timestampRecord(now - 60000), 0, sectors, 0, 32);
		System.arraycopy(timestampRecord(now), 0, sectors, 10 * 512, 32);
		StandIns.card(10 * 512, sectors);
		StandIns.deviceState("script_running=0", "capture.0=", "voltage=12000");
		server = new FleetServer(0, Files.createTempDirectory("fleet-uploads").toFile());
		server.start();
		AppPreferences.getInstance().setStringPref(PreferenceKey.SERVER_HOST, "localhost");
		AppPreferences.getInstance().setStringPref(PreferenceKey.SERVER_PORT, Integer.toString(server.getPort()));
		MainService.state = ServiceState.CONNECTING;

		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		service = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> MainService.getState() == ServiceState.RUNNING);
	}

	@After
	public void shutDown() throws Exception {
		server.close();
		service.destroy();
		ScriptCache.vs3ZipFile.delete();
		for (Class<?> type : new Class<?>[] {GpsCapture.class, VersionMaster.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// The next test class starts the device stand-in afresh.
		new File(System.getenv("ICSNEO_STATE")).delete();
	}

	@Test
	public void aCaptureBecomesAnEventAnnouncedToTheServerAndARemovedOneIsWithdrawn() throws Exception {
		int from = mark();
		// A VSSAL script (signature "WI", comm version 11) runs and reports one finished when-true
		// capture of block 2, sectors 10 to 20, for upload over Wi-Fi and cellular.
		StandIns.deviceState("script_running=1", "appsig.0=0x5749000B", "comm=0,0,0", "capture.0=2 0x0C 0 0:0:0 10:20:1");
		Client.ClientMessage available = await(from, message -> message.hasDataAvailable()
				&& DataEventDatabase.getInstance().getEventByTimestamp(message.getDataAvailable().getId()) != null);
		DataEvent event = DataEventDatabase.getInstance().getEventByTimestamp(available.getDataAvailable().getId());
		assertTrue(event instanceof WhenTrueEvent);
		assertEquals(10, event.startSector);
		assertEquals(2, event.captureBlockIndex);
		assertTrue(available.getDataAvailable().getUploadOverWiFi() && available.getDataAvailable().getUploadOverCellular());
		// The server's ack makes it ready for upload.
		waitFor(() -> DataEventDatabase.getInstance().getEventByTimestamp(event.id).state == 1);

		// Removed (status 4): the server is told it is gone, and its ack deletes the row.
		from = mark();
		DataEventDatabase.getInstance().updateLongByTimestamp(event.id, "upload_status", 4L);
		Client.ClientMessage unavailable = await(from, Client.ClientMessage::hasDataUnavailable);
		assertEquals(event.id, unavailable.getDataUnavailable().getId());
		waitFor(() -> DataEventDatabase.getInstance().getEventByTimestamp(event.id) == null);
	}

	@Test
	public void thePeriodicJobsReportTheDeviceAndSkipAnOverwrittenEvent() throws Exception {
		// An event captured at sectors 1000 to 1010 is waiting; then the logger wraps and writes sector 1000 anew.
		long now = System.currentTimeMillis();
		stamp(1000, now - 60000);
		stamp(1010, now);
		WhenTrueEvent event = new WhenTrueEvent();
		event.id = now;
		event.startSector = event.originalStartSector = 1000;
		event.endSector = 1010;
		event.wifiUpload = true;
		assertTrue(DataEventDatabase.getInstance().addEvent(event));
		stamp(1000, now + 3600000);
		// The bus voltage drops below 10 V.
		StandIns.deviceState("voltage=8000");

		// Diagnostic's report goes to the app's log (read from its table: under Robolectric the log
		// broadcast shares one Intent, so the streamed copies can show a later line).
		waitFor(() -> logged("Diagnostic", "Voltage is too low"));
		Client.ClientMessage alert = await(0, message -> message.hasAlert() && message.getAlert().getMessage().contains("original data has been overwritten"));
		assertTrue(alert.getAlert().getMessage(), alert.getAlert().getMessage().startsWith("Skipping "));
		// Status 4: only such events are withdrawn from the server (after its ack the row goes).
		await(0, message -> message.hasDataUnavailable() && message.getDataUnavailable().getId() == event.id);
	}

	@Test
	public void liveDataSendsTheListedSignalsOnlyInTheRunState() throws Exception {
		// A VSSAL script runs; its zip defines the Speed (polled, rate 0) and Gear (pushed) signals of message Engine
		// in the .vs3 (read when the zip has no VSDB; a VSDB comes only packed in the readbin).
		StandIns.deviceState("script_running=1", "appsig.0=0x5749000B", "comm=0,0,0", "wivisig.3=1234.5");
		String channel = "<DAQChannel2><ECUItemOrMsgKey>M1</ECUItemOrMsgKey><ECUorMessageDescription>Engine</ECUorMessageDescription>"
				+ "<SignalKey>S%1$d</SignalKey><SignalDescription>%2$s</SignalDescription><HighResolutionLiveDataRate>%3$s</HighResolutionLiveDataRate>"
				+ "<Equivalency><Message>Engine</Message><Network>HS CAN</Network><SignalKey>E%1$d</SignalKey></Equivalency></DAQChannel2>";
		String vs3 = "<VSpy3><MsgSigs><MsgSig><Description>Engine</Description><Key>M1</Key><NetworkKey>HS CAN</NetworkKey><MsgSignals>"
				+ "<Signal><Description>Speed</Description><Key>S1</Key></Signal><Signal><Description>Gear</Description><Key>S2</Key></Signal>"
				+ "</MsgSignals></MsgSig></MsgSigs>" + String.format(channel, 1, "Speed", "0") + String.format(channel, 2, "Gear", "10") + "</VSpy3>";
		ScriptCache.vs3ZipFile.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ScriptCache.vs3ZipFile))) {
			String[] entries = {"spy.mnf", "Fleet.vs3\n", "Fleet.vs3", vs3, "vs3cmb.h", "// Signal Objects\n#define EngineSpeed 3\n#define EngineGear 4\n"};
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes());
			}
		}
		// As after a script download: the script is cached, and live data parses it and listens.
		ScriptCache.getInstance().cacheScriptInfo();
		// Behind the licence gate: the server messages are handed to the machine itself.
		StateMachine liveData = (StateMachine) service.get().serviceMachines.stream().filter(LiveData.class::isInstance).findFirst().get();
		waitFor(() -> String.valueOf((Object) ReflectionHelpers.getField(liveData, "state")).endsWith("ListenState"));
		int from = mark();
		liveData.processMessage(Server.ServerMessage.newBuilder().setLiveDataKeepAlive(Server.LiveDataKeepAlive.newBuilder()).build());
		assertEquals("Not in run state (currently in ListenState)", await(from, Client.ClientMessage::hasLiveDataError).getLiveDataError().getMessage());

		from = mark();
		liveData.processMessage(Server.ServerMessage.newBuilder().setSetLiveDataSignals(Server.SetLiveDataSignals.newBuilder()
				.addId(1).addName("Speed").addNetwork("HS CAN").addMessage("Engine")
				.addId(2).addName("Gear").addNetwork("HS CAN").addMessage("Engine")).build());
		// In the run state a keepalive only keeps the session (checked at the end: no error).
		liveData.processMessage(Server.ServerMessage.newBuilder().setLiveDataKeepAlive(Server.LiveDataKeepAlive.newBuilder()).build());
		// Speed is read from the device each second by its symbol.
		Client.LiveDataFloatValues speed = await(from, Client.ClientMessage::hasLiveDataFloatValues).getLiveDataFloatValues();
		assertEquals(List.of(1L), speed.getIdList());
		assertEquals(List.of(1234.5f), speed.getValueList());
		// Gear comes as the script's LIVEDATA line, keyed equivalency-signal-0.
		StandIns.deviceState("log=LIVEDATA:E2-S2-0:Drive");
		Client.LiveDataStringValues gear = await(from, Client.ClientMessage::hasLiveDataStringValues).getLiveDataStringValues();
		assertEquals(List.of(2L), gear.getIdList());
		assertEquals(List.of("Drive"), gear.getValueList());
		assertTrue(seen.subList(from, seen.size()).stream().noneMatch(Client.ClientMessage::hasLiveDataError));
	}

	private static boolean logged(String tag, String message) {
		try (Cursor entries = LogDatabase.getInstance().queryEntries(500)) {
			while (entries.moveToNext()) {
				if (tag.equals(entries.getString(entries.getColumnIndexOrThrow("tag")))
						&& message.equals(entries.getString(entries.getColumnIndexOrThrow("message")))) {
					return true;
				}
			}
			return false;
		}
	}

	/** Writes a timestamped record at the start of the given sector of the logger's card. */
	private static void stamp(long sector, long millis) throws IOException {
		try (RandomAccessFile card = new RandomAccessFile(System.getenv("MMIO_SD_IMAGE"), "rw")) {
			card.seek(sector * 512);
			card.write(timestampRecord(millis));
		}
	}

	/** A 32-byte card record of type 2 stamped at the given time (25 ns ticks since 2007-01-01). */
	static byte[] timestampRecord(long millis) {
		long ticks = millis * 40000L - 46704384000000000L;
		byte[] record = new byte[32];
		record[0] = (byte) 0xAA;
		record[1] = 2;
		for (int i = 0; i < 4; i++) {
			record[6 + i] = (byte) (ticks >>> (8 * i));
			record[10 + i] = (byte) (ticks >>> (32 + 8 * i));
		}
		return record;
	}

	private Client.ClientMessage await(int from, Predicate<Client.ClientMessage> wanted) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT * 1000;
		for (int next = from; System.currentTimeMillis() < end; ) {
			for (; next < seen.size(); next++) {
				if (wanted.test(seen.get(next))) {
					return seen.get(next);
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
