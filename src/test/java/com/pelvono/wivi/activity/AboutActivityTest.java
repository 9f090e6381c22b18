/*
 * Opens the About screen through the main screen's button and checks the exact text it shows for
 * the application name and version.
 */
package com.pelvono.wivi.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelvono.wivi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void showsNameAndVersion() {
		AboutActivity about = Screens.open(R.id.main_about_btn, AboutActivity.class).get();
		assertEquals("WiVi 1.0.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());
	}
}
