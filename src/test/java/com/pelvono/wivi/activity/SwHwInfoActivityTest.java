/*
 * Checks that the software and hardware info screen shows chip versions, the board revision and
 * the bootloader version read from the device, plus the network states. The device state lines are
 * written before the screen opens. The test waits until both the bootloader view and the Wi-Fi
 * view have text, because they are filled by work that posts back to the main looper. The Ethernet
 * view is expected to fall back to State Not Available.
 */
package com.pelvono.wivi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvono.wivi.R;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.device.VnetDevice;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SwHwInfoActivityTest {
	@Test
	public void showsVersionsFromDeviceAndNetworkState() throws Exception {
		StandIns.registerPlasma();
		// Made on the main thread, as the running MainService has it before the screen opens.
		ConnectionManager.getInstance();
		StandIns.deviceState("chip.11=Core,2.7", "board_rev=3.1", "bootloader=1.4");
		// VnetDevice keeps the chip maps of its first read: drop those an earlier test may have made.
		for (String map : new String[] { "chipNameMap", "chipVersionMap" }) {
			Field field = VnetDevice.class.getDeclaredField(map);
			field.setAccessible(true);
			field.set(VnetDevice.getInstance(), null);
		}

		ActivityController<SwHwInfoActivity> controller = Screens.open(R.id.main_swhwinfo_btn, SwHwInfoActivity.class);
		SwHwInfoActivity screen = controller.get();
		Screens.idleUntil(() -> screen.bootloaderView.getText().length() > 0 && screen.wifiStateView.getText().length() > 0);

		// The state line for chip 11 carries the name Core and the version 2.7. The view kept
		// under the key 11 is expected to show only the version.
		assertEquals("2.7", screen.deviceInfoViews.get("11").getText().toString());
		assertEquals("3.1", screen.boardRevView.getText().toString());
		assertEquals("1.4", screen.bootloaderView.getText().toString());
		assertTrue(screen.wifiStateView.getText().toString().startsWith("State\n"));
		assertEquals("State Not Available", screen.ethStateView.getText().toString());
		controller.pause();
	}
}
