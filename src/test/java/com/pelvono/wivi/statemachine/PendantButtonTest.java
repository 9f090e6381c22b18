/*
 * Drives a pendant button push end to end under Robolectric. With the plasma pendant open and
 * MIC_TIME set to 2, a broadcast of the push action makes VSSALSpy record a WAV clip and queue it
 * as an AUDIO file event. The test polls the event queue for that file, then checks its folder,
 * its extension and its size.
 */
package com.pelvono.wivi.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelvono.plasma.PlasmaManagerTest;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendantButtonTest {
	@Test
	public void buttonPushRecordsAndQueuesAudio() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlasmaManagerTest.startPlasma();
		PlasmaManagerTest.await(((com.pelvono.plasma.PlasmaManager) app.getSystemService("plasma"))::pendantIsOpen);
		AppPreferences.getInstance().setStringPref(PreferenceKey.SERVER_HOST, "localhost");
		AppPreferences.getInstance().setStringPref(PreferenceKey.MIC_TIME, "2");
		VSSALSpy spy = new VSSALSpy();
		spy.onStart();

		app.sendBroadcast(new Intent("com.pelvono.plasma.action.PENDANT_BUTTON_PUSH"));
		// Idling the main looper delivers the broadcast to the receivers registered there.
		shadowOf(app.getMainLooper()).idle();

		File[] clip = new File[1];
		// Polls the queued file events until one is an AUDIO upload; the one-element array lets
		// the lambda keep the file it found.
		PlasmaManagerTest.await(() -> {
			for (FileEvent event : FileEventDatabase.getInstance().getQueuedEvents()) {
				if (event.type == Client.UploadStart.Type.AUDIO) clip[0] = new File(event.path);
			}
			return clip[0] != null;
		});
		spy.onStop();
		assertNotNull(clip[0]);
		assertEquals(new File(app.getExternalFilesDir(null), "neoVI MIC"), clip[0].getParentFile());
		assertTrue(clip[0].getName().endsWith(".wav"));
		// 2 s at 16000 Hz, 16-bit mono, in whole 14000-byte reads, after the 44-byte header.
		assertEquals(44 + 56000, clip[0].length());
	}
}
