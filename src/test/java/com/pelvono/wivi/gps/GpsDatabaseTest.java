package com.pelvono.wivi.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.pelvono.wivi.protocol.client.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsDatabaseTest {
	@Test
	public void fixesAreCountedReadAndDeletedFromAnId() {
		GpsDatabase fixes = GpsDatabase.getInstance();
		// The singleton outlives a test, so its rows are cleared first and last.
		fixes.getWritableDatabase().delete("queued", null, null);
		for (int i = 0; i < 3; i++) {
			assertTrue(fixes.insert3(fix(1700000000000L + i * 1000L, 8.5 + i, 47.25)));
		}

		long first = fixes.getLocations(0, 1).getId(0);
		assertEquals(3, fixes.resetCorruptDatabase());
		assertEquals(2, fixes.countFrom(first + 1));

		Client.Location read = fixes.getLocations(first + 1, 5);
		assertEquals(2, read.getIdCount());
		assertEquals(first + 1, read.getId(0));
		assertEquals(1700000001000L, read.getTimestamp(0));
		assertEquals(9.5, read.getLongitude(0), 0);
		assertEquals(47.25, read.getLatitude(0), 0);
		assertEquals(12.5f, read.getSpeed(0), 0);

		// sent fixes are deleted up to and including the last id sent
		assertEquals(2, fixes.deleteUpTo(first + 1));
		assertEquals(1, fixes.countFrom(0));
		assertEquals(first + 2, fixes.getLocations(0, 5).getId(0));
		fixes.getWritableDatabase().delete("queued", null, null);
	}

	private static Location fix(long time, double longitude, double latitude) {
		Location location = new Location("gps");
		location.setTime(time);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAltitude(400);
		location.setSpeed(12.5f);
		location.setAccuracy(3);
		return location;
	}
}
