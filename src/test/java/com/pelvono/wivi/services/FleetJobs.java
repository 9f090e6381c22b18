package com.pelvono.wivi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelvono.plasma.PlasmaManagerTest;
import com.pelvono.stub.FleetServer;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.VersionMaster;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.statemachine.GpsCapture;
import com.pelvono.wivi.statemachine.StateMachine;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the job tests share: the app booted as on the device against the stand-in fleet server on loopback, and the
 * server's record of what the app sent.
 */
public abstract class FleetJobs {
	static final long WAIT = 60;

	FleetServer server;
	File uploads;
	ServiceController<MainService> service;
	/** Every message the server got, in order, so a test can look back to the boot. */
	final List<Client.ClientMessage> seen = new ArrayList<>();

	/** The platform's part, before a test readies the logger. */
	@Before
	public void platform() throws Exception {
		// The trust store the build makes for the stand-in server, as the start profile gives it.
		System.setProperty("javax.net.ssl.trustStore", "target/tls/truststore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "wivistub");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// The plasma service comes up as on the device, with the logger's serial (4711) in the stand-in's state.
		PlasmaManagerTest.startPlasma();
		// The device is on an LTE network (the app keeps the connectivity service it first got).
		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
		Field connectivity = ConnectionManager.class.getDeclaredField("connectivityManager");
		connectivity.setAccessible(true);
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) connectivity.get(ConnectionManager.getInstance()));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
		network.setActiveNetworkInfo(lte);
	}

	/** Starts the server, boots the app against it and waits until it runs. */
	void boot() throws Exception {
		uploads = Files.createTempDirectory("fleet-uploads").toFile();
		server = new FleetServer(0, uploads);
		server.start();
		AppPreferences.getInstance().setStringPref(PreferenceKey.SERVER_HOST, "localhost");
		AppPreferences.getInstance().setStringPref(PreferenceKey.SERVER_PORT, Integer.toString(server.getPort()));
		MainService.state = ServiceState.CONNECTING;

		// BootReceiver takes BOOT_COMPLETED from the manifest and starts MainService.
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
		waitFor(() -> MainService.getState() == ServiceState.RUNNING);
	}

	@After
	public void shutDown() throws Exception {
		// The server goes first: the main loop ends only once its blocking read returns.
		server.close();
		service.destroy();
		// Each test boots as a new process would: the machines the app keeps as singletons start anew.
		for (Class<?> type : new Class<?>[] {GpsCapture.class, VersionMaster.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** The started machine of the given type, a service or an upload machine. */
	StateMachine machine(Class<? extends StateMachine> type) {
		for (Iterable<?> machines : List.<Iterable<?>>of(service.get().serviceMachines, service.get().uploadMachines)) {
			for (Object machine : machines) {
				if (type.isInstance(machine)) {
					return (StateMachine) machine;
				}
			}
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	/** The first message the server got that matches, within the bounded wait. */
	Client.ClientMessage await(Predicate<Client.ClientMessage> wanted) throws InterruptedException {
		return await(0, wanted);
	}

	/** The first matching message from the given place in the server's record on, within the bounded wait. */
	Client.ClientMessage await(int from, Predicate<Client.ClientMessage> wanted) throws InterruptedException {
		return seen.get(find(from, wanted));
	}

	/** The place in the server's record of the first matching message from the given place on, within the bounded wait. */
	int find(int from, Predicate<Client.ClientMessage> wanted) throws InterruptedException {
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

	/** The place in the server's record after every message it has got so far. */
	int mark() {
		server.received.drainTo(seen);
		return seen.size();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT * 1000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met within " + WAIT + " s", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
