/*
 * Opens the preferences screen from the main screen and edits preferences through their dialogs,
 * as a user would. It checks what AppPreferences stores and which keys its listeners hear. The
 * server port edit is stored and announced. A segment size outside 1 to 255 is refused with a
 * toast, and getIntPref then still returns the default of 10.
 */
package com.pelvono.wivi.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.TextView;

import com.pelvono.wivi.R;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceChangeEvent;
import com.pelvono.wivi.settings.PreferenceKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class WiViPreferenceActivityTest {
	@Test
	public void editIsStoredAndOutOfRangeSegmentSizeRefused() throws Exception {
		// AppPreferences is a process-wide singleton: drop one that an earlier test made over its own application.
		Field instance = AppPreferences.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so the object passed to set is null; the next getInstance call then
		// builds a fresh instance over this test's application.
		instance.set(null, null);
		List<PreferenceKey> changed = new ArrayList<>();
		AppPreferences.getInstance().addListener((src, event) -> changed.add(((PreferenceChangeEvent) event).key));

		WiViPreferenceActivity screen = Screens.open(R.id.main_preferences_btn, WiViPreferenceActivity.class).get();
		EditTextPreference port = (EditTextPreference) screen.findPreference(PreferenceKey.SERVER_PORT.key);
		// The screen's view factory recolours the preference texts.
		View row = screen.getListView().getAdapter().getView(port.getOrder(), null, screen.getListView());
		assertEquals(Color.WHITE, ((TextView) row.findViewById(android.R.id.title)).getCurrentTextColor());

		enter(screen, port, "12345");
		assertEquals("12345", AppPreferences.getInstance().getStringPref(PreferenceKey.SERVER_PORT, ""));
		assertEquals(PreferenceKey.SERVER_PORT, changed.get(0));

		EditTextPreference segment = (EditTextPreference) screen.findPreference(PreferenceKey.SEGMENT_SIZE.key);
		enter(screen, segment, "300");
		assertEquals("Input must be between 1 and 255", ShadowToast.getTextOfLatestToast());
		// 300 is above 255, so the refused edit must leave the segment size unchanged.
		assertEquals(10, (int) AppPreferences.getInstance().getIntPref(PreferenceKey.SEGMENT_SIZE, 10));
	}

	/** Taps the preference's row, types the text and presses OK. */
	private static void enter(WiViPreferenceActivity screen, EditTextPreference pref, String text) {
		// Clicking the row opens the preference's edit dialog; the text goes into its EditText
		// before OK is pressed.
		screen.getListView().performItemClick(null, pref.getOrder(), 0);
		pref.getEditText().setText(text);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any listener calls or toasts posted to the main looper before the caller's
		// assertions.
		ShadowLooper.idleMainLooper();
	}
}
