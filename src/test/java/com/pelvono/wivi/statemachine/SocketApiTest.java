/*
 * Exercises SocketApi from the client end of port 27503. Before each test, the API is started with
 * VS4A_ENABLED on, a MessageParser connects, and a daemon thread adds every incoming message to a
 * queue. Helpers poll that queue for the next message of a given type while running the main
 * looper, send a ChannelIndex status request, or wait for a LogEntry with a given tag. The tests
 * check their effects through replies, preferences and the file that ICSNEO_LOG names.
 */
package com.pelvono.wivi.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.google.protobuf.Message;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.settings2.ChannelIndex;
import com.pelvono.wivi.settings2.ConnectionStatus;
import com.pelvono.wivi.settings2.ConnectionType;
import com.pelvono.wivi.settings2.GoOfflineRequest;
import com.pelvono.wivi.settings2.GoOnlineRequest;
import com.pelvono.wivi.settings2.LogEntry;
import com.pelvono.wivi.settings2.LogEntryLevel;
import com.pelvono.wivi.settings2.MessageParser;
import com.pelvono.wivi.settings2.Range;
import com.pelvono.wivi.settings2.RefreshDeviceInfoRequest;
import com.pelvono.wivi.settings2.ScriptControlRequest;
import com.pelvono.wivi.settings2.ScriptStatus;
import com.pelvono.wivi.settings2.SdCardStatus;
import com.pelvono.wivi.settings2.SignalSample;
import com.pelvono.wivi.settings2.StatusType;
import com.pelvono.wivi.settings2.SubscribeRequest;
import com.pelvono.wivi.settings2.UnsubscribeRequest;
import com.pelvono.wivi.settings2.UploadLogsRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A client of the local socket API on 127.0.0.1:27503, as another app on the device would be. */
@RunWith(RobolectricTestRunner.class)
public class SocketApiTest {
	/**
	 * Filled by the reader thread and drained by next; it is unbounded, so the reader never blocks
	 * on add.
	 */
	private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
	private SocketApi api;
	private Socket socket;
	private MessageParser client;

	@Before
	public void connect() throws Exception {
		StandIns.registerPlasma();
		AppPreferences.getInstance().setBooleanPref(PreferenceKey.VS4A_ENABLED, true);
		api = new SocketApi();
		api.start();
		socket = new Socket("127.0.0.1", 27503);
		client = new MessageParser(socket);
		// The loop ends only when readMessage throws, which happens once disconnect closes the
		// socket; that IOException is the normal end of the thread.
		Thread reader = new Thread(() -> {
			try {
				while (true) received.add(client.readMessage());
			} catch (IOException closed) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	@After
	public void disconnect() throws Exception {
		socket.close();
		api.stop();
	}

	/** The next message of the type, skipping others; runs the main looper, which delivers log broadcasts. */
	private <T extends Message> T next(Class<T> type) throws InterruptedException {
		// 250 polls of up to 20 ms each give the 5 s limit named in the error. Messages of other
		// types are dropped for good, and a null poll fails isInstance and just tries again.
		for (int i = 0; i < 250; i++) {
			ShadowLooper.idleMainLooper();
			Message message = received.poll(20, TimeUnit.MILLISECONDS);
			if (type.isInstance(message)) return type.cast(message);
		}
		throw new AssertionError("no " + type.getSimpleName() + " within 5 s");
	}

	private <T extends Message> T status(StatusType type, Class<T> reply) throws InterruptedException {
		// A ChannelIndex whose index is a StatusType value asks for that status once.
		client.writeMessage(ChannelIndex.newBuilder().setIndex(type.value).build());
		return next(reply);
	}

	private LogEntry log(String tag) throws InterruptedException {
		// Discards LogEntry messages with other tags; each wait is bounded by next, so a tag that
		// never comes ends in its AssertionError.
		for (;;) {
			LogEntry entry = next(LogEntry.class);
			if (entry.getTag().equals(tag)) return entry;
		}
	}

	private static String deviceLog() throws IOException {
		return new String(Files.readAllBytes(Paths.get(System.getenv("ICSNEO_LOG"))));
	}

	@Test
	public void answersAStatusRequestOfEachType() throws Exception {
		// A device's mobile network names its radio technology.
		ConnectivityManager connectivity = ReflectionHelpers.getField(ConnectionManager.getInstance(), "connectivityManager");
		// Sets an LTE subtype on the mobile network info through reflection; the label checked
		// below is expected to be derived from it.
		ReflectionHelpers.callInstanceMethod(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), "setSubtype",
				ClassParameter.from(int.class, TelephonyManager.NETWORK_TYPE_LTE), ClassParameter.from(String.class, "LTE"));
		List<Class<?>> replies = new ArrayList<>();
		for (StatusType type : StatusType.values()) {
			client.writeMessage(ChannelIndex.newBuilder().setIndex(type.value).build());
			Message reply;
			// Log lines can arrive between replies, so LogEntry messages are skipped; the list
			// then holds one reply class per StatusType, in the order of values().
			do reply = next(Message.class); while (reply instanceof LogEntry);
			replies.add(reply.getClass());
		}
		assertEquals(Arrays.asList(ConnectionStatus.class, ScriptStatus.class, SdCardStatus.class, SignalSample.class, Range.class), replies);
		// The main service is not running here.
		ConnectionStatus connection = status(StatusType.CONNECTION_STATUS, ConnectionStatus.class);
		// hasEnabled requires the field to be sent even though its value is false.
		assertTrue(connection.hasEnabled());
		assertFalse(connection.getEnabled());
		assertEquals(ConnectionType.CELLULAR, connection.getConnectionType());
		assertEquals("4G LTE", connection.getLabel());
	}

	@Test
	public void subscriptionPushesAtTheIntervalUntilUnsubscribed() throws Exception {
		client.writeMessage(SubscribeRequest.newBuilder().setStatusType(StatusType.PENDING_UPLOADS.value).setInterval(300).build());
		next(Range.class);
		long first = System.nanoTime();
		// Timing starts at the first push, so the next two pushes span two 300 ms intervals: 550
		// ms allows a little early firing, and 2000 ms bounds a slow run.
		next(Range.class);
		next(Range.class);
		long twoIntervals = (System.nanoTime() - first) / 1000000;
		assertTrue("two intervals took " + twoIntervals + " ms", twoIntervals >= 550 && twoIntervals < 2000);

		client.writeMessage(UnsubscribeRequest.newBuilder().setStatusType(StatusType.PENDING_UPLOADS.value).build());
		// Requests are handled in order: once this is answered, the unsubscribe is done.
		status(StatusType.SCRIPT_STATUS, ScriptStatus.class);
		// Pushes queued before the unsubscribe took effect are dropped; the 800 ms that follow
		// cover more than two intervals, and no Range may arrive in them.
		received.clear();
		Thread.sleep(800);
		assertFalse(received.stream().anyMatch(Range.class::isInstance));
	}

	@Test
	public void startsAndStopsTheScript() throws Exception {
		// Sizes the card image to 1 MiB (1 << 20 bytes) and writes two bytes at its start before
		// the script is started.
		try (RandomAccessFile card = new RandomAccessFile(System.getenv("MMIO_SD_IMAGE"), "rw")) {
			card.setLength(1 << 20);
			card.write(new byte[] { 0x07, 0x09 });
		}
		// The device log's current length marks where this test's lines begin, so ScriptStart or
		// ScriptStop lines from earlier tests are not counted.
		long before = new File(System.getenv("ICSNEO_LOG")).length();
		client.writeMessage(ScriptControlRequest.newBuilder().setAction(ScriptControlRequest.Action.START).build());
		assertEquals("Started script", log("SocketApi").getMessage());
		client.writeMessage(ScriptControlRequest.newBuilder().setAction(ScriptControlRequest.Action.STOP).build());
		assertEquals("Stopped script", log("SocketApi").getMessage());
		String device = deviceLog().substring((int) before);
		// Both lines must appear, with start before stop; a missing ScriptStop gives indexOf -1,
		// which fails the comparison, and a missing ScriptStart fails contains.
		assertTrue(device, device.indexOf("ScriptStop") > device.indexOf("ScriptStart") && device.contains("ScriptStart"));
	}

	@Test
	public void refreshReadsTheDeviceStatusAgain() throws Exception {
		// Adds up to 99 from the clock to 200, so the value changes between runs and a stale
		// reading is unlikely to match. The state file gets the value in tenths, and the reply
		// must show it divided by ten: 253, for example, must come back as 25.3.
		int tenths = 200 + (int) (System.nanoTime() % 100);
		try (FileWriter state = new FileWriter(System.getenv("ICSNEO_STATE"), true)) {
			state.write("temperature=" + tenths + "\n");
		}
		client.writeMessage(RefreshDeviceInfoRequest.getDefaultInstance());
		SignalSample device = status(StatusType.DEVICE_STATUS, SignalSample.class);
		assertEquals(tenths / 10f, device.getValue(), 0.001f);
	}

	@Test
	public void schedulesTheLogUploads() throws Exception {
		// LogDatabase keeps the context of the first test; this test's context gets a Log.db too.
		RuntimeEnvironment.getApplication().openOrCreateDatabase("Log.db", 0, null).close();
		// The count before the request serves as the baseline, so uploads already pending from
		// earlier tests do not matter.
		int before = status(StatusType.PENDING_UPLOADS, Range.class).getCount();
		client.writeMessage(UploadLogsRequest.getDefaultInstance());
		// The app's log and the logcat dump.
		assertEquals(before + 2, status(StatusType.PENDING_UPLOADS, Range.class).getCount());
	}

	@Test
	public void goesOnlineAndBackOffline() throws Exception {
		AppPreferences preferences = AppPreferences.getInstance();
		// Starting from false makes the switch to true visible. Each ScriptStatus request that
		// follows a Go request works as a barrier before the checks.
		preferences.setBooleanPref(PreferenceKey.NETWORK_COMM_ENABLED, false);
		client.writeMessage(GoOnlineRequest.getDefaultInstance());
		status(StatusType.SCRIPT_STATUS, ScriptStatus.class);
		assertTrue(preferences.getBooleanPref(PreferenceKey.NETWORK_COMM_ENABLED, false));
		// endsWith requires EnableNetworkCom 1 to be the latest line in the device log, not just
		// present somewhere in it.
		assertTrue(deviceLog().endsWith("EnableNetworkCom 1\n"));

		client.writeMessage(GoOfflineRequest.getDefaultInstance());
		status(StatusType.SCRIPT_STATUS, ScriptStatus.class);
		assertFalse(preferences.getBooleanPref(PreferenceKey.NETWORK_COMM_ENABLED, true));
		assertTrue(deviceLog().endsWith("EnableNetworkCom 0\n"));
	}

	@Test
	public void streamsTheAppsLogLines() throws Exception {
		// Answered only once the session's log receiver is registered.
		status(StatusType.SCRIPT_STATUS, ScriptStatus.class);
		// The logged line must reach the client as a LogEntry with the same tag and message and
		// the ERROR level; log runs the main looper that delivers it.
		LogDatabase.error("SocketApiTest", "something failed");
		LogEntry entry = log("SocketApiTest");
		assertEquals("something failed", entry.getMessage());
		assertEquals(LogEntryLevel.ERROR, entry.getLevel());
		assertTrue(entry.getTimestamp() > 0);
	}
}
