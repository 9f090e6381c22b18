/*
 * Boots the app against a fleet server on loopback, then drives each server job: connect,
 * reconnect, status, alerts, settings, reboot, sleep, licence gating, GPS batches, log streaming,
 * upload cancelling and script control. Every test has the same shape: mark the point in the list
 * of recorded client messages, trigger the job from the server or the platform, then await the
 * app's answering message from that mark on. Tests that reach a gated machine call processMessage
 * on it directly, because the app stays unlicensed. Some state (preferences, device, log database)
 * lives on across tests in the process, so a few tests restore it at their end.
 */
package com.pelvono.wivi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.pelvono.stub.FleetServer;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.device.LogcatUploader;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.gps.GpsDatabase;
import com.pelvono.wivi.hid.HidConnection;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.statemachine.CancelUploads;
import com.pelvono.wivi.statemachine.ScriptControl;
import com.pelvono.wivi.statemachine.StateMachine;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The server-driven jobs, each through the app as it boots, against the stand-in fleet server on loopback. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends FleetJobs {
	@Before
	public void prepare() throws Exception {
		// The card image grows to at least 1,048,576 bytes before boot reads it, and a larger
		// image is left as it is.
		try (RandomAccessFile card = new RandomAccessFile(System.getenv("MMIO_SD_IMAGE"), "rw")) {
			card.setLength(Math.max(card.length(), 1 << 20));
		}
		boot();
	}

	@Test
	public void bootConnectsWithTheSerialAndRuns() throws Exception {
		// The first connect message must carry the serial "4711", and the service must be RUNNING
		// by then.
		Client.ClientMessage connect = await(Client.ClientMessage::hasConnect);
		assertEquals("4711", connect.getConnect().getSerial());
		assertEquals(ServiceState.RUNNING, MainService.getState());
		assertFalse(service.get().uploadMachines.isEmpty());
	}

	@Test
	public void aDroppedServerIsReconnected() throws Exception {
		// The new server reuses the old port, because the app reconnects to the port it is
		// configured with.
		int port = server.getPort();
		server.close();
		server = new FleetServer(port, Files.createTempDirectory("fleet-uploads").toFile());
		server.start();
		// Clearing the record makes the await below see the new session's connect, not the one
		// from boot.
		seen.clear();
		Client.ClientMessage connect = await(Client.ClientMessage::hasConnect);
		assertEquals("4711", connect.getConnect().getSerial());
		waitFor(() -> MainService.getState() == ServiceState.RUNNING);
	}

	@Test
	public void statusAndComponentVersionsReachTheServer() throws Exception {
		Client.ClientMessage status = await(message -> message.hasStatus() && message.getStatus().getNameCount() > 0);
		assertTrue(status.getStatus().getNameList().contains("totalStorage"));
		// Names and values are parallel lists, so their counts must match.
		assertEquals(status.getStatus().getNameCount(), status.getStatus().getValCount());
		Client.ClientMessage versions = await(Client.ClientMessage::hasComponentVersions);
		assertTrue(versions.getComponentVersions().getComponentList().contains("ICB"));
		assertEquals(versions.getComponentVersions().getComponentCount(), versions.getComponentVersions().getVersionCount());
	}

	@Test
	public void anAlertIsSentAndDeletedOnceAcked() throws Exception {
		// The mark keeps alerts recorded before the broadcast from meeting the wait.
		int from = mark();
		App.getContext().sendBroadcast(new Intent("com.pelvono.wivi.LOG_DATA").putExtra("string", "coolant low"));
		Client.ClientMessage alert = await(from, message -> message.hasAlert() && message.getAlert().getMessage().equals("coolant low"));
		assertEquals("LogData", alert.getAlert().getType());
		// The alert leaves AlertDatabase only after the server acknowledges it, so getAlert
		// returning null proves the ack was handled.
		waitFor(() -> AlertDatabase.getInstance().getAlert(alert.getAlert().getId()) == null);
	}

	@Test
	public void setSettingsIsAppliedAndAckedAndOwnSettingsGoToTheServer() throws Exception {
		// The settings changed before the boot (the server's address) go to the server once connected.
		Client.ClientMessage update = await(Client.ClientMessage::hasUpdateSettings);
		List<String> names = update.getUpdateSettings().getNameList();
		// indexOf returns -1 for a missing name, and getVal(-1) then throws, failing the test.
		assertEquals(Integer.toString(server.getPort()), update.getUpdateSettings().getVal(names.indexOf("serverPort")));
		assertEquals("localhost", update.getUpdateSettings().getVal(names.indexOf("serverHost")));

		int from = mark();
		// "sent" only says the server sent the command; the ack and the stored preference below
		// prove the app applied it.
		assertEquals("sent", server.command("setSettings micTime=17"));
		Client.ClientMessage ack = await(from, Client.ClientMessage::hasSetSettingsAck);
		assertTrue(ack.getSetSettingsAck().getTimestamp() > 0);
		// The preference is stored as the string "17", and the wait repeats until it appears.
		waitFor(() -> "17".equals(AppPreferences.getInstance().getStringPref(PreferenceKey.MIC_TIME, null)));
	}

	@Test
	public void requestRebootIsAnsweredAndReachesTheSuStandIn() throws Exception {
		File suLog = new File(System.getenv("SU_LOG"));
		// Only the bytes appended to the su log after this length count, so entries from earlier
		// tests cannot satisfy the check.
		long before = suLog.length();
		int from = mark();
		assertEquals("sent", server.command("reboot"));
		Client.ClientMessage rebooting = await(from, Client.ClientMessage::hasRebooting);
		assertFalse(rebooting.getRebooting().getError(), rebooting.getRebooting().hasError());
		String asked = new String(Files.readAllBytes(suLog.toPath())).substring((int) before);
		assertTrue(asked, asked.contains("reboot"));
	}

	@Test
	public void theDevicesSleepRequestIsGrantedAndTheShutdownNotifiesTheServer() throws Exception {
		// restartServer runs only when the device is not already open.
		assertTrue(VnetDevice.getInstance().isOpen() || VnetDevice.getInstance().restartServer());
		File deviceLog = new File(System.getenv("ICSNEO_LOG"));
		long before = deviceLog.length();
		// A VSSAL script runs and asks to sleep, with a one-minute sleep connection timeout; nothing is left to upload.
		StandIns.deviceState("script_running=1", "appsig.0=0x5749000B", "comm=0,1,1");
		// The app grants it (signal 109) once its first check finds nothing to upload.
		waitFor(() -> new String(read(deviceLog)).substring((int) before).contains("SetWiVISignal 109"));
		// The logger then powers the device down; the platform broadcasts the shutdown.
		int from = mark();
		// The sleep notification is awaited only from this mark on, so it must come from this
		// shutdown broadcast.
		App.getContext().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Client.ClientMessage sleep = await(from, Client.ClientMessage::hasSleepNotification);
		assertEquals(Client.SleepNotification.Reason.DONE_UPLOADING, sleep.getSleepNotification().getReason());
		// The log database and the device outlive this test in the process.
		LogDatabase.getInstance().setDisabled(false);
		// Restored so that later tests in the same process do not start with a running script.
		StandIns.deviceState("script_running=0", "comm=0,0,0");
	}

	@Test
	public void unlicensedTheGatedMachinesDropTheServersMessages() throws Exception {
		// The gating below holds only while the app is unlicensed.
		assertFalse(HidConnection.getInstance().isLicensed());
		int from = mark();
		assertEquals("sent", server.command("script start"));
		assertEquals("sent", server.command("cancel all"));
		// Messages are handled in order on the main loop: once the later setSettings is acked, the
		// gated ones are past, unanswered.
		assertEquals("sent", server.command("setSettings micTime=5"));
		// The predicate accepts any of the three answers, so if a gated machine had answered, that
		// answer would come first and fail the next assertion, with its text shown.
		Client.ClientMessage answer = await(from, message -> message.hasSetSettingsAck() || message.hasScriptControlAck() || message.hasUploadsCancelled());
		assertTrue(answer.toString(), answer.hasSetSettingsAck());
	}

	@Test
	public void gpsFixesGoOutAsLocationBatchesAndAreDeletedOnceAcked() throws Exception {
		LocationManager locations = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
		// The provider must be enabled for the simulated fix to reach the app's listener.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.137);
		fix.setLongitude(11.575);
		fix.setTime(System.currentTimeMillis());
		int from = mark();
		shadowOf(locations).simulateLocation(fix);
		Client.ClientMessage batch = await(from, message -> message.hasLocation() && message.getLocation().getIdCount() > 0);
		assertEquals(batch.getLocation().getIdCount(), batch.getLocation().getLatitudeCount());
		// A count of zero from 0 means every stored fix was deleted after the server acknowledged
		// the batch.
		waitFor(() -> GpsDatabase.getInstance().countFrom(0) == 0);
	}

	@Test
	public void logLinesStreamToTheServer() throws Exception {
		int from = mark();
		LogDatabase.output("ServerJobsTest", "brake pressure logged", true);
		Client.ClientMessage line = await(from, message -> message.hasLogStream() && message.getLogStream().getMessage().equals("brake pressure logged"));
		assertEquals(Client.LogStream.Level.OUTPUT, line.getLogStream().getLevel());
	}

	@Test
	public void cancelUploadsHandedToItsMachineCancelsTheQueuedUploads() throws Exception {
		// A logcat dump queued for upload, as the server's upload request queues it.
		assertTrue(LogcatUploader.getInstance().scheduleLogcatUpload());
		// Without a queued upload, the zero count at the end would prove nothing.
		assertTrue(FileEventDatabase.getInstance().getUnfinishedCount() > 0);
		// Behind the licence gate: the server message handed to the machine itself, over the same connection.
		StateMachine cancel = machine(CancelUploads.class);
		int from = mark();
		cancel.processMessage(Server.ServerMessage.newBuilder().setCancelUploads(Server.CancelUploads.newBuilder().setAll(true)).build());
		Client.ClientMessage cancelled = await(from, Client.ClientMessage::hasUploadsCancelled);
		assertTrue(cancelled.getUploadsCancelled().getAll());
		assertEquals(0, FileEventDatabase.getInstance().getUnfinishedCount());
	}

	@Test
	public void scriptControlHandedToItsMachineStartsAndStopsTheScript() throws Exception {
		StandIns.card(0, new byte[] {0x07, 0x09});
		StandIns.deviceState("script_loaded=1");
		// A reboot asked for earlier in this process closes the device and the su stand-in reboots nothing: reopen it.
		assertTrue(VnetDevice.getInstance().isOpen() || VnetDevice.getInstance().restartServer());
		File deviceLog = new File(System.getenv("ICSNEO_LOG"));
		long before = deviceLog.length();
		StateMachine control = machine(ScriptControl.class);
		// Each Action value is sent in declaration order, and each must get an error-free ack
		// before the next is sent.
		for (Server.ScriptControl.Action action : Server.ScriptControl.Action.values()) {
			int from = mark();
			control.processMessage(Server.ServerMessage.newBuilder().setScriptControl(Server.ScriptControl.newBuilder().setAction(action)).build());
			Client.ClientMessage ack = await(from, Client.ClientMessage::hasScriptControlAck);
			assertFalse(ack.getScriptControlAck().getError(), ack.getScriptControlAck().hasError());
		}
		// The device log must show both a start and a stop written after this test began.
		String asked = new String(Files.readAllBytes(deviceLog.toPath())).substring((int) before);
		assertTrue(asked, asked.contains("ScriptStart") && asked.contains("ScriptStop"));
	}

}
