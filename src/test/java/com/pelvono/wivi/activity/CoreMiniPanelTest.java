/*
 * Drives the CoreMini panel from end to end. The plasma service is registered and the card image's
 * first sector starts with the coremini signature bytes. The main screen's button then opens the
 * panel dialog, and the test clicks its start image. The result arrives asynchronously, so the
 * looper is idled until a toast appears. The test then expects the Script started toast and a
 * ScriptStart line in the ICSNEO_LOG text appended after the length recorded before the click.
 */
package com.pelvono.wivi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.pelvono.wivi.R;
import com.pelvono.wivi.device.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreMiniPanelTest {
	@Test
	public void startImageStartsScriptOnDevice() throws Exception {
		// A card whose first sector holds the coremini signature: a script is loaded.
		StandIns.registerPlasma();
		StandIns.card(0, new byte[] { 0x07, 0x09 });
		long before = new File(System.getenv("ICSNEO_LOG")).length();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_coremini_btn).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		panel.findViewById(R.id.coremini_start_img).performClick();
		Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Script started", ShadowToast.getTextOfLatestToast());
		assertTrue(new String(Files.readAllBytes(Paths.get(System.getenv("ICSNEO_LOG")))).substring((int) before).contains("ScriptStart"));
	}
}
