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
	public void reportsScriptStatusOfDevice() throws Exception {
		StandIns.registerPlasma();
		StandIns.card(0, new byte[] { 0x07, 0x09 });
		StandIns.deviceState("present=1", "script_running=1", "coremini_version=53", "capture_count=7",
				"current_sector=1000", "temperature=235", "voltage=12500");

		VnetDevice vnet = VnetDevice.getInstance();
		DeviceInfo.refresh();

		assertTrue(vnet.isOpen());
		assertTrue(vnet.isScriptRunning());
		assertTrue(vnet.isScriptEnabled());
		assertEquals(7, vnet.getCaptureCount());
		assertEquals(53, CoreMiniManager.INSTANCE.getVersion());
		assertTrue(CoreMiniManager.INSTANCE.isVersionSupported());
		assertEquals(1000, CoreMiniManager.INSTANCE.getCurrentSector());
		assertEquals(23.5f, DeviceInfo.getTemperature(), 0.001f);
		assertEquals(12.5f, DeviceInfo.getBusVoltage(), 0.001f);
		assertEquals((2047 - 1000) * 512L, SdCardReader.getInstance().getFreeSpace());

		StandIns.deviceState("script_running=0", "coremini_version=30");
		DeviceInfo.refresh();

		assertFalse(vnet.isScriptRunning());
		assertTrue(vnet.isScriptEnabled());
		assertFalse(CoreMiniManager.INSTANCE.isVersionSupported());
	}
}
