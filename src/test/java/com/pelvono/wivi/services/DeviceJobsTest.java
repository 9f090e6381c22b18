package com.pelvono.wivi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.WhenTrueEvent;
import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.VnetException;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.statemachine.DataNotifier;
import com.pelvono.wivi.statemachine.LiveData;
import com.pelvono.wivi.statemachine.StateMachine;
import com.pelvono.wivi.statemachine.VSSALSpy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

/** The device-driven jobs (captures, the periodic local checks), through the app as it boots, against the stand-in server. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends FleetJobs {
	@Before
	public void prepare() throws Exception {
		// The logger: no script running yet; its card holds records stamped a minute apart at sectors 10 and 20.
		long now = System.currentTimeMillis();
		byte[] sectors = new byte[11 * 512];
		System.arraycopy(timestampRecord(now - 60000), 0, sectors, 0, 32);
		System.arraycopy(timestampRecord(now), 0, sectors, 10 * 512, 32);
		StandIns.card(10 * 512, sectors);
		StandIns.deviceState("script_running=0", "capture.0=", "voltage=12000");
		boot();
	}

	@After
	public void removeScript() {
		ScriptCache.vs3ZipFile.delete();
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
		// The bus voltage drops below 10 V, and the logger's clock is not valid.
		StandIns.deviceState("voltage=8000", "rtc_valid=0");

		// Diagnostic's report goes to the app's log (read from its table: under Robolectric the log
		// broadcast shares one Intent, so the streamed copies can show a later line).
		waitFor(() -> logged("Diagnostic", "Voltage is too low"));
		assertTrue(logged("Diagnostic", "RTC might have issue"));
		Client.ClientMessage alert = await(0, message -> message.hasAlert() && message.getAlert().getMessage().contains("original data has been overwritten"));
		assertTrue(alert.getAlert().getMessage(), alert.getAlert().getMessage().startsWith("Skipping "));
		// Status 4: only such events are withdrawn from the server (after its ack the row goes).
		await(0, message -> message.hasDataUnavailable() && message.getDataUnavailable().getId() == event.id);
	}

	@Test
	public void liveDataSendsTheListedSignalsOnlyInTheRunState() throws Exception {
		// A VSSAL script runs; its zip defines the Speed (polled, rate 0) and Gear (pushed) signals of message Engine
		// in the .vs3 (read when the zip has no VSDB; a VSDB comes only packed in the readbin). Its vs3cmb.h lines a
		// value up in a column.
		StandIns.deviceState("script_running=1", "appsig.0=0x5749000B", "comm=0,0,0", "wivisig.3=1234.5");
		String channel = "<DAQChannel2><ECUItemOrMsgKey>M1</ECUItemOrMsgKey><ECUorMessageDescription>Engine</ECUorMessageDescription>"
				+ "<SignalKey>S%1$d</SignalKey><SignalDescription>%2$s</SignalDescription><HighResolutionLiveDataRate>%3$s</HighResolutionLiveDataRate>"
				+ "<Equivalency><Message>Engine</Message><Network>HS CAN</Network><SignalKey>E%1$d</SignalKey></Equivalency></DAQChannel2>";
		String vs3 = "<VSpy3><MsgSigs><MsgSig><Description>Engine</Description><Key>M1</Key><NetworkKey>HS CAN</NetworkKey><MsgSignals>"
				+ "<Signal><Description>Speed</Description><Key>S1</Key></Signal><Signal><Description>Gear</Description><Key>S2</Key></Signal>"
				+ "</MsgSignals></MsgSig></MsgSigs>" + String.format(channel, 1, "Speed", "0") + String.format(channel, 2, "Gear", "10") + "</VSpy3>";
		ScriptCache.vs3ZipFile.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ScriptCache.vs3ZipFile))) {
			String[] entries = {"spy.mnf", "Fleet.vs3\n", "Fleet.vs3", vs3, "vs3cmb.h", "// Signal Objects\n#define EngineSpeed        3\n#define EngineGear 4\n"};
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes());
			}
		}
		// As after a script download: the script is cached, and live data parses it and listens.
		ScriptCache.getInstance().cacheScriptInfo();
		// Behind the licence gate: the server messages are handed to the machine itself.
		StateMachine liveData = machine(LiveData.class);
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

	@Test
	public void anEventScriptSkipsAnEventWithoutUploadFlagsAndRequestsSleepWithoutAMobileRadio() throws Exception {
		// A VSSAL event script (comm version 12) runs; its stack holds two events from slot 0: a when-true
		// capture with neither upload flag, then one of block 3, sectors 10 to 20, for upload over Wi-Fi.
		StandIns.deviceState("script_running=1", "appsig.0=0x5749000C", "appsig.3=1", "appsig.4=0", "appsig.5=2",
				"appsig.6=0x2", "appsig.7=0x202", "appsig.11=10", "appsig.15=20", "appsig.19=0x03000000");
		long id = await(0, message -> message.hasDataAvailable() && DataEventDatabase.getInstance().getEventByTimestamp(message.getDataAvailable().getId()) != null
				&& DataEventDatabase.getInstance().getEventByTimestamp(message.getDataAvailable().getId()).captureBlockIndex == 3).getDataAvailable().getId();
		// The whole stack was read: its count is cleared.
		waitFor(() -> appSignal(5) == 0);

		// On a device without a mobile radio, a sleep request goes out with remote wakeup disabled (signal 3 at 2).
		shadowOf((ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertTrue(((VSSALSpy) machine(VSSALSpy.class)).requestSleep());
		waitFor(() -> appSignal(3) == 2);
		// The events table outlives a test in this process.
		DataEventDatabase.getInstance().deleteByTimestamp(id);
	}

	@Test
	public void announcingPendingCapturesStopsWhenTheSessionEnds() throws Exception {
		// Forty captures wait to be announced, a tenth of a second apart.
		StateMachine notifier = machine(DataNotifier.class);
		Set<?> announced = ReflectionHelpers.getField(ReflectionHelpers.getField(notifier, "state"), "pendingIds");
		long now = System.currentTimeMillis();
		int from = mark();
		for (int block = 4; block < 44; block++) {
			WhenTrueEvent event = new WhenTrueEvent();
			event.id = now + block;
			event.startSector = event.originalStartSector = 10;
			event.endSector = 20;
			event.captureBlockIndex = block;
			event.wifiUpload = true;
			assertTrue(DataEventDatabase.getInstance().addEvent(event));
		}
		for (int notice = 0; notice < 5; notice++) {
			from = find(from, Client.ClientMessage::hasDataAvailable) + 1;
		}
		// The session ends while they are announced: the stopped machine's notices end with it.
		ConnectionManager.getInstance().disconnect();
		waitFor(() -> !notifier.isActive());
		Thread.sleep(300);
		int count = announced.size();
		Thread.sleep(500);
		assertEquals(count, announced.size());
		for (int block = 4; block < 44; block++) {
			DataEventDatabase.getInstance().deleteByTimestamp(now + block);
		}
	}

	private static double appSignal(int index) {
		try {
			return VnetDevice.getInstance().readAppSignal(index);
		} catch (VnetException e) {
			throw new AssertionError(e);
		}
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
}
