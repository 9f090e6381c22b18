package com.pelvono.wivi.hid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.pelvono.wivi.App;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.protocol.MessageParser;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.services.MainService;
import com.pelvono.wivi.services.ServiceState;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void withoutDongleTheLicenceExpiresOnceThenTheAppAsksTheServer() throws Exception {
		// the serial number for the check comes from the plasma service; there is no HID server behind "plasma"
		StandIns.registerPlasma();
		// made on the main thread before the licence check's timer starts, as MainService.onCreate does
		ConnectionManager.getInstance();
		HidConnection hid = HidConnection.getInstance();
		assertFalse(hid.isLicensed());

		// a session with a server on this machine, as MainLoopThread holds it
		File keys = serverKeys();
		Field state = MainService.class.getDeclaredField("state");
		state.setAccessible(true);
		Object before = state.get(null);
		String host = AppPreferences.getInstance().getStringPref(PreferenceKey.SERVER_HOST, "");
		try (SSLServerSocket server = listen(keys)) {
			// the app connects twice: the licence change resets the first connection
			CompletableFuture<Boolean> asked = CompletableFuture.supplyAsync(() -> {
				for (int connection = 0; connection < 2; connection++) {
					try (Socket client = server.accept()) {
						MessageParser parser = new MessageParser(client);
						for (Client.ClientMessage message; (message = parser.readClientMessage()) != null; ) {
							if (message.hasRequestLicense()) return true;
						}
					} catch (Exception reset) {
						// the app closes with a reset; its next connection follows
					}
				}
				return false;
			});
			AppPreferences.getInstance().setStringPref(PreferenceKey.SERVER_HOST, "localhost");
			AppPreferences.getInstance().setStringPref(PreferenceKey.SERVER_PORT, Integer.toString(server.getLocalPort()));
			assertTrue(ConnectionManager.getInstance().connect());
			state.set(null, ServiceState.RUNNING);

			// the first failed check is a change from licensed: the expiry notice and a new connection
			LicenseCheckTask check = new LicenseCheckTask(hid);
			check.run();
			assertFalse(hid.isLicensed());
			NotificationManager notifications = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			assertTrue(Arrays.stream(notifications.getActiveNotifications()).anyMatch(shown -> shown.getId() == 8));
			assertFalse(ConnectionManager.getInstance().isConnected());

			// the next one, still unlicensed, asks the server
			assertTrue(ConnectionManager.getInstance().connect());
			check.run();
			assertTrue(asked.get(20, TimeUnit.SECONDS));
		} finally {
			ConnectionManager.getInstance().disconnect();
			state.set(null, before);
			AppPreferences.getInstance().setStringPref(PreferenceKey.SERVER_HOST, host);
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
		}
	}

	/** A self-signed key for localhost, also made the client's trust store. */
	private File serverKeys() throws Exception {
		File keys = new File(folder.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
				"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start();
		assertTrue(keytool.waitFor() == 0);
		System.setProperty("javax.net.ssl.trustStore", keys.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return keys;
	}

	private static SSLServerSocket listen(File keys) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		return (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}
}
