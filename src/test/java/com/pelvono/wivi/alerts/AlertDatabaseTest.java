package com.pelvono.wivi.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelvono.wivi.protocol.client.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDatabaseTest {
	@Test
	public void alertsAreCountedReadAndDeletedFromAnId() {
		AlertDatabase alerts = AlertDatabase.resetCorruptDatabase();
		// The singleton outlives a test, so its rows are cleared first and last.
		alerts.getWritableDatabase().delete("queued", null, null);
		alerts.enqueue("Clock", "clock was reset");
		alerts.enqueue(AlertDatabase.TAG, "licence check failed");
		alerts.enqueue("LogData", "card full");

		Client.Alert first = alerts.getAlert(0);
		assertEquals("clock was reset", first.getMessage());
		assertEquals("Clock", first.getType());
		long second = first.getId() + 1;
		assertEquals(3, alerts.countAlertsFrom(first.getId()));
		assertEquals(2, alerts.countAlertsFrom(second));
		assertEquals("licence check failed", alerts.getAlert(second).getMessage());
		assertFalse(alerts.getAlert(second).hasType());

		assertEquals(1, alerts.deleteAlert(second));
		assertEquals("card full", alerts.getAlert(second).getMessage());
		assertEquals(1, alerts.countAlertsFrom(second));
		assertNull(alerts.getAlert(second + 2));
		alerts.getWritableDatabase().delete("queued", null, null);
	}
}
