/*
 * Writes a license to the HID device and checks the result by reading it back. Under the HID lock
 * it reads the current license, sends the new one with 500 ms pauses around the send, and reads
 * again. The lock is released on every path that acquired it. The final read is compared with both
 * the sent license and the previous one, to tell a successful update from a device that kept its
 * old license.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.NotificationHelper;
import com.pelvono.wivi.hid.HidConnection;
import com.pelvono.wivi.hid.LicenseData;

import java.util.Arrays;

class LicenseLoadTask implements Runnable {

    private final HidConnection hidDevice;
    private final byte[] license;

    /**
     * Writes the given license to the HID device
     *
     * @param license license data to send
     */
    LicenseLoadTask(byte[] license) {
        this.license = license;
        hidDevice = HidConnection.getInstance();
    }

    private void reportFailure(String message) {
        NotificationHelper.getInstance().showNotification("Failed to update license");
        LogDatabase.error("LoadLicense", "Failed to update license: " + message);
    }

    @Override
    public void run() {
        if (!hidDevice.acquireLock()) {
            reportFailure("couldn't obtain HID lock");
            return;
        }
        // Field upgrade mode ends the task quietly, with no notification.
        if (hidDevice.isFieldUpgradeMode()) {
            hidDevice.releaseLock();
            return;
        }
        LicenseData existingLicense = hidDevice.fetchLicenseData();
        if (existingLicense == null) {
            hidDevice.releaseLock();
            reportFailure("couldn't read existing license from HID");
            return;
        }
        try {
            // An interrupt only shortens the pause; the send still proceeds.
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
        if (!hidDevice.sendLicense(license)) {
            hidDevice.releaseLock();
            reportFailure("couldn't send license to HID");
            return;
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }

        LicenseData newLicense = hidDevice.fetchLicenseData();
        // Release the lock before checking the result
        hidDevice.releaseLock();

        // Matching the sent bytes means success. Matching the old bytes means the device refused
        // the license, which is logged as output rather than reported as a failure. Every branch
        // ends the task.
        do {
            if (newLicense == null) {
                reportFailure("couldn't read license from HID");
            } else if (newLicense.raw.length != license.length) {
                reportFailure("license lengths do not match.  Loaded " + license.length + "B, read " + newLicense.raw.length + "B");
            } else if (Arrays.equals(newLicense.raw, license)) {
                String logMessage = "Updated license";
                LogDatabase.output("LoadLicense", logMessage, false);
            } else if (Arrays.equals(newLicense.raw, existingLicense.raw)) {
                String logMessage = "License was not valid for this device";
                LogDatabase.output("LoadLicense", logMessage, false);
            } else {
                reportFailure("license data doesn't match");
                break;
            }
            return;
        } while (false);
    }
}
