package com.pelvono.plasma;

import com.pelvono.icsneo.icsSpyTime;

class NeoDeviceInfo {
	Integer serialNumber = null;
	icsSpyTime rtc = null;
}
