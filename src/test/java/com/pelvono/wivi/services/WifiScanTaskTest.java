/*
 * Tests WiFiPriorityService and its WifiScanTask against Robolectric's shadow Wi-Fi and
 * connectivity managers. Helper methods add configured networks, build scan results and read
 * private fields of ConnectionManager. One test checks that destroy cancels the scan timer. The
 * other runs the task twice: the first run re-enables a disabled network, and the second, with
 * ConnectionManager made to look connected over the lowest-priority SSID, joins the strongest
 * other network.
 */
package com.pelvono.wivi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiScanTaskTest {
	static int add(WifiManager wifi, String ssid, int status) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration keeps the SSID in double quotes, while the scan results built by seen
		// use bare names.
		config.SSID = "\"" + ssid + "\"";
		config.status = status;
		int id = wifi.addNetwork(config);
		// Setting status alone does not disable the network in the shadow; disableNetwork makes
		// isNetworkEnabled return false.
		if (status == WifiConfiguration.Status.DISABLED) wifi.disableNetwork(id);
		return id;
	}

	static ScanResult seen(String ssid, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.level = level;
		return result;
	}

	static Object field(Object owner, String name) throws Exception {
		// The field is always looked up on ConnectionManager, so the owner must be a
		// ConnectionManager.
		Field field = ConnectionManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void destroyStopsTheScanTimer() throws Exception {
		// The service is created and destroyed before its timer is inspected.
		WiFiPriorityService service = Robolectric.buildService(WiFiPriorityService.class).create().destroy().get();
		Field scanTimer = WiFiPriorityService.class.getDeclaredField("scanTimer");
		scanTimer.setAccessible(true);
		try {
			((Timer) scanTimer.get(service)).schedule(new TimerTask() { public void run() {} }, 0);
			// Reached only if schedule did not throw IllegalStateException, which java.util.Timer
			// does once it is cancelled.
			fail("the scan timer still runs after onDestroy");
		} catch (IllegalStateException cancelled) {
			// Timer already cancelled
		}
	}

	@Test
	public void disabledNetworksComeBackAndTheLowestPrioritySsidIsLeft() throws Exception {
		WiFiPriorityService service = Robolectric.buildService(WiFiPriorityService.class).create().get();
		WifiManager wifi = service.wifiManager;
		ShadowWifiManager shadowWifi = shadowOf(wifi);
		add(wifi, "Depot", WifiConfiguration.Status.CURRENT);
		int shop = add(wifi, "Shop", WifiConfiguration.Status.DISABLED);
		int yard = add(wifi, "Yard", WifiConfiguration.Status.ENABLED);
		assertFalse(shadowWifi.isNetworkEnabled(shop));
		// Signal levels: Depot at -40 is strongest, then Yard at -50, then Shop at -60.
		shadowWifi.setScanResults(Arrays.asList(seen("Depot", -40), seen("Shop", -60), seen("Yard", -50)));
		AppPreferences.getInstance().setStringPref(PreferenceKey.LOWEST_PRIORITY_WIFI, "Depot");

		// First tick, not on the server: the disabled network is enabled again, nothing else changes.
		new WifiScanTask(service).run();
		assertTrue(shadowWifi.isNetworkEnabled(shop));
		// The pair is (network id, disableOthers); false means Shop was enabled without disabling
		// the others.
		assertEquals(Pair.create(shop, false), shadowWifi.getLastEnabledNetwork());

		// On the server over the lowest-priority Wi-Fi: the next tick joins the strongest other configured network.
		ConnectionManager connection = ConnectionManager.getInstance();
		// Both the ConnectivityManager and the WifiManager inside the ConnectionManager singleton
		// are set, so it sees an active Wi-Fi connection to Depot.
		shadowOf((ConnectivityManager) field(connection, "connectivityManager")).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((WifiManager) field(connection, "wifiManager")).setConnectionInfo(
				new WifiInfo.Builder().setSsid("Depot".getBytes(StandardCharsets.UTF_8)).build());
		// Port 0 takes a free port, with a backlog of 1 for the single client socket.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Field socket = ConnectionManager.class.getDeclaredField("socket");
			socket.setAccessible(true);
			// A socket connected to this listener makes ConnectionManager count as connected to
			// the server, which isOnLowPriorityWifi needs.
			socket.set(connection, SSLSocketFactory.getDefault().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
			assertTrue(connection.isOnLowPriorityWifi());

			new WifiScanTask(service).run();
			// Yard (-50) beats Shop (-60), and Depot is excluded as the lowest-priority SSID; true
			// means the others were disabled.
			assertEquals(Pair.create(yard, true), shadowWifi.getLastEnabledNetwork());
			((java.net.Socket) socket.get(connection)).close();
			// Reset to null so the singleton does not keep a closed socket for later tests in the
			// process.
			socket.set(connection, null);
		}
	}
}
