/*
 * Owns a native FPGA bootloader created in the constructor and deleted in finalize, and forwards
 * watchdog toggles to it.
 */
package com.pelvono.vspy;

public class FpgaBootloaderLinux extends CoreLibObject {
	public FpgaBootloaderLinux() {
		super(libvspy.clFpgaBootloaderLinuxnew(), true);
	}

	public void watchdogDisable() {
		libvspy.clFpgaBootloaderLinuxWatchDogDisable(m_This);
	}

	public void watchdogEnable() {
		libvspy.clFpgaBootloaderLinuxWatchDogEnable(m_This);
	}

	@Override
	protected void finalize() {
		// The object is deleted only when this wrapper owns it, which the constructor sets to
		// true.
		if (allocated)
			libvspy.clFpgaBootloaderLinuxdelete(m_This);
	}

}
