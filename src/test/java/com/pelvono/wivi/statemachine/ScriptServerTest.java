/*
 * Tests ScriptServer as a socket client. With a script zip cached and VS4A_ENABLED on, a
 * connection first receives the OHAI greeting, the script's name and the zip's MD5, and after it
 * sends CANHAZ it receives the length-prefixed zip itself. The second test checks that the port
 * opens and closes as the preference is switched.
 */
package com.pelvono.wivi.statemachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A client of the script-sync server on 127.0.0.1:27502. */
@RunWith(RobolectricTestRunner.class)
public class ScriptServerTest {
	/**
	 * Builds a zip with a single spy.mnf entry holding the name and a newline; the first test
	 * expects the server to report that name as the script name.
	 */
	private static byte[] scriptZip(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("spy.mnf"));
			zip.write((name + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static void setEnabled(boolean enabled) {
		AppPreferences.getInstance().setBooleanPref(PreferenceKey.VS4A_ENABLED, enabled);
		// Runs the main looper so that any work the preference change posted there is done before
		// the port is checked.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void sendsTheScriptWhenEnabledAtStart() throws Exception {
		byte[] zip = scriptZip("Test Script");
		ScriptCache.vs3ZipFile.getParentFile().mkdirs();
		Files.write(ScriptCache.vs3ZipFile.toPath(), zip);
		setEnabled(true);
		ScriptServer server = new ScriptServer();
		server.start();
		try (Socket socket = new Socket("127.0.0.1", 27502)) {
			socket.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] magic = new byte[4];
			in.readFully(magic);
			assertEquals("OHAI", new String(magic, StandardCharsets.US_ASCII));
			// The name comes as a big-endian int length, as DataInputStream.readInt reads it,
			// followed by its UTF-8 bytes; the file sent after CANHAZ is prefixed by a long length
			// instead.
			byte[] name = new byte[in.readInt()];
			in.readFully(name);
			assertEquals("Test Script", new String(name, StandardCharsets.UTF_8));
			byte[] md5 = new byte[16];
			in.readFully(md5);
			assertArrayEquals(MessageDigest.getInstance("MD5").digest(zip), md5);

			socket.getOutputStream().write("CANHAZ".getBytes(StandardCharsets.US_ASCII));
			byte[] file = new byte[(int) in.readLong()];
			in.readFully(file);
			assertArrayEquals(zip, file);
		} finally {
			server.stop();
		}
	}

	@Test
	public void opensAndClosesWithThePreference() throws Exception {
		setEnabled(false);
		ScriptServer server = new ScriptServer();
		server.start();
		try {
			assertRefused();
			setEnabled(true);
			new Socket("127.0.0.1", 27502).close();
			setEnabled(false);
			assertRefused();
		} finally {
			server.stop();
		}
	}

	private static void assertRefused() throws IOException {
		try {
			new Socket("127.0.0.1", 27502).close();
			fail("port 27502 is open");
		} catch (ConnectException expected) {
		}
	}
}
