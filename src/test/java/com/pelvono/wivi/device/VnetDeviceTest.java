package com.pelvono.wivi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VnetDeviceTest {
	@Test
	public void reportsTheDeviceStatusInItsUnits() throws Exception {
		StandIns.registerPlasma();
		StandIns.card(0, new byte[] { 0x07, 0x09 });
		StandIns.deviceState("present=1", "coremini_version=53", "current_sector=1000", "temperature=235", "voltage=12500");

		VnetDevice vnet = VnetDevice.getInstance();
		DeviceInfo.refresh();

		assertTrue(vnet.isOpen());
		assertTrue(CoreMiniManager.INSTANCE.isVersionSupported());
		assertEquals(23.5f, DeviceInfo.getTemperature(), 0.001f);
		assertEquals(12.5f, DeviceInfo.getBusVoltage(), 0.001f);
		// From sector 1000: (2047 − 1000) × 512 = 536064 bytes.
		assertEquals((2047 - 1000) * 512L, SdCardReader.getInstance().getFreeSpace());

		StandIns.deviceState("coremini_version=30");
		DeviceInfo.refresh();

		assertFalse(CoreMiniManager.INSTANCE.isVersionSupported());
	}
}
