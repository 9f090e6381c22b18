package com.pelvono.wivi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.protocol.client.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogDataReceiverTest {
	@Test
	public void outsideBroadcastBecomesLogDataAlert() {
		Application app = RuntimeEnvironment.getApplication();
		AlertDatabase.resetCorruptDatabase().getWritableDatabase().delete("queued", null, null);

		app.sendBroadcast(new Intent("com.pelvono.wivi.LOG_DATA").putExtra("string", "card full"));
		shadowOf(app.getMainLooper()).idle();

		Client.Alert alert = AlertDatabase.resetCorruptDatabase().getAlert(0);
		assertEquals("LogData", alert.getType());
		assertEquals("card full", alert.getMessage());
		assertEquals(1, AlertDatabase.resetCorruptDatabase().countAlertsFrom(alert.getId()));
	}
}
