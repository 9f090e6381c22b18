/*
 * Checks that the launcher activity in com.pelvono.wivi starts the main screen of the activity
 * package, which shares its simple name. It also checks that the launcher finishes itself as soon
 * as it is set up.
 */
package com.pelvono.wivi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launcherOpensMainScreen() {
		com.pelvono.wivi.MainActivity launcher = Robolectric.buildActivity(com.pelvono.wivi.MainActivity.class).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}
}
