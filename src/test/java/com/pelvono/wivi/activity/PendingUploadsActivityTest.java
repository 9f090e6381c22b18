/*
 * Stores one PrePostEvent in the DataEventDatabase singleton and opens the pending uploads screen
 * from the main screen. It checks both the list row and the detail dialog that a click on the row
 * shows. The row shows start and end times formatted from utcStart and utcEnd, plus the event's
 * class name. The dialog's numbered fields show the start sector, upload route, status and
 * pre-trigger size.
 */
package com.pelvono.wivi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvono.wivi.R;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.PrePostEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PendingUploadsActivityTest {
	@Test
	public void listsEventAndShowsItsDetails() {
		PrePostEvent event = new PrePostEvent();
		event.id = 1700000000000L;
		event.startSector = 300;
		event.endSector = 400;
		event.utcStart = 1700000000000L;
		event.utcEnd = 1700000060000L;
		event.captureBlockIndex = 2;
		event.cellularUpload = true;
		event.preTriggerSize = 50;
		assertTrue(DataEventDatabase.getInstance().insertEvent(event));

		PendingUploadsActivity screen = Screens.open(R.id.main_pending_uploads_btn, PendingUploadsActivity.class).get();
		ListView list = (ListView) screen.findViewById(R.id.pending_uploads_list);
		// Idled so that any work the screen posted to the main looper has filled the list before
		// the count is read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2023/11/14 22:13:20", text(row, R.id.upload_time_start));
		assertEquals("2023/11/14 22:14:20", text(row, R.id.upload_time_end));
		assertEquals("PrePostEvent", text(row, R.id.upload_event_type));

		list.performItemClick(row, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Start Sector: 300", text(dialog.getWindow().getDecorView(), R.id.upload_event_field_2));
		// cellularUpload set to true is shown as Yes.
		assertEquals("Upload over 3G?: Yes", text(dialog.getWindow().getDecorView(), R.id.upload_event_field_5));
		// No upload status was set on the event, so its stored default is expected to read as
		// Capturing.
		assertEquals("Upload Status: Capturing", text(dialog.getWindow().getDecorView(), R.id.upload_event_field_7));
		// The preTriggerSize of 50 is shown with the unit Messages.
		assertEquals("Pre Trigger Num Msgs/Millisec: 50 Messages", text(dialog.getWindow().getDecorView(), R.id.upload_event_field_9));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
