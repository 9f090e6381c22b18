/*
 * Holds a device's serial number and clock; null means not read.
 */
package com.pelvono.plasma;

import com.pelvono.icsSpyTime;

class NeoDeviceInfo {
	Integer serialNumber = null;
	icsSpyTime rtc = null;
}
