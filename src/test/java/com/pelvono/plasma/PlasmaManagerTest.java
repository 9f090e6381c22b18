/*
 * Robolectric test of PlasmaManager. startPlasma clears the manager's cached service, writes a
 * device state file, registers a PlasmaService through StandIns and marks it ready. The test then
 * rewrites the pendant lines of that file, waits until the manager reports each change, and checks
 * that pendant audio recording starts and stops.
 */
package com.pelvono.plasma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.pelvono.wivi.device.StandIns;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlasmaManagerTest {
	/** Sets the pendant lines of the device state file in one step, so the polling thread never reads a half-written file. */
	public static void pendant(boolean plugged, boolean pressed) throws Exception {
		// The path comes from an environment variable that must be set; if it is unset, getenv
		// returns null and new File throws NullPointerException.
		File state = new File(System.getenv("ICSNEO_STATE"));
		File next = new File(state.getPath() + ".next");
		// All four lines are written each time, so every call restates presence and serial along
		// with both pendant flags.
		Files.write(next.toPath(), ("present=1\nserial=4711\npendant=" + (plugged ? 1 : 0) + "\npendant_button=" + (pressed ? 1 : 0) + "\n").getBytes());
		Files.move(next.toPath(), state.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	/** The platform's part: one PlasmaService, ready, behind the "plasma" manager (the manager keeps the first service it is given). */
	public static PlasmaManager startPlasma() throws Exception {
		StandIns.deviceState("present=1", "serial=4711");
		pendant(true, false);
		// Matches the serial line in the state file and the 4711 the test later expects.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "4711");
		Field service = PlasmaManager.class.getDeclaredField("sService");
		service.setAccessible(true);
		// Clearing the static field means the service registered next is the one the manager
		// keeps, even if an earlier test already set one.
		service.set(null, null);
		StandIns.registerPlasma();
		PlasmaManager plasma = (PlasmaManager) RuntimeEnvironment.getApplication().getSystemService("plasma");
		((PlasmaService) service.get(null)).systemReady();
		return plasma;
	}

	public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about 10 seconds, and returns quietly on timeout, so
		// the assertion that follows reports the failure.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
	}

	@Test
	public void serialPendantStateAndAudioRecording() throws Exception {
		PlasmaManager plasma = startPlasma();
		assertEquals(4711, plasma.getPlasmaSerialNumber());
		// The manager may lag behind the file, so each check first waits for the expected state.
		await(plasma::pendantIsOpen);
		assertTrue(plasma.pendantIsOpen());
		assertFalse(plasma.getPendantPressedState());

		pendant(true, true);
		await(plasma::getPendantPressedState);
		assertTrue(plasma.getPendantPressedState());
		pendant(true, false);
		// Releases the button so the pendant is back to plugged and unpressed before recording
		// starts.
		await(() -> !plasma.getPendantPressedState());

		Application app = RuntimeEnvironment.getApplication();
		// The recording goes to a file in the app's cache directory.
		File wav = new File(app.getCacheDir(), "pendant.wav");
		assertTrue(plasma.startPendantAudioRecord(wav.getPath(), 0));
		assertTrue(plasma.pendantAudioIsRecording());
		assertTrue(plasma.stopPendantAudioRecord());
		assertFalse(plasma.pendantAudioIsRecording());
	}
}
