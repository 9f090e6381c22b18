/*
 * Checks the license once per timer run and reacts to changes. A run is skipped while
 * HidConnection is in field upgrade mode or when its lock cannot be taken; otherwise it calls
 * checkLicense under the lock, stores the result in the owner's licensed flag and compares it with
 * the previous run. A change updates notifications and resets the server connection. An unchanged
 * unlicensed state while the main service is running requests a license from the server on every
 * run.
 */
package com.pelvono.wivi.hid;

import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.NotificationHelper;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.services.MainService;
import com.pelvono.wivi.services.ServiceState;
import common.util.text.log.LogText;

import java.io.IOException;
import java.util.TimerTask;

class LicenseCheckTask extends TimerTask
{
    final HidConnection owner;
    /**
     * Starts true, so a first check that fails counts as a change and triggers the unlicensed
     * handling.
     */
    private boolean lastLicensed;
    /**
     * Consecutive failed checks; any successful check resets it.
     */
    private int failures=0;

    LicenseCheckTask(final HidConnection owner)
    {
        this.owner=owner;
        lastLicensed=true;
    }

    @Override
    public void run()
    {
        // A skipped run leaves both licensed and lastLicensed unchanged.
        if (owner.upgradeMode)
            return;

        if (!owner.acquireLock())
            return;

        try
        {
            //ask the HID server whether we are licensed; any failure throws
            owner.checkLicense((short)0, DeviceInfo.getSerialNumber());
            // Reached only when checkLicense returned, since it throws on every failure.
            owner.licensed=true;
            failures=0;
        }
        catch (IOException e)
        {
            LogDatabase.error("CheckLicenseTask", "Failed to check license status: " + e.getMessage() + ".  Will retry shortly");
            owner.licensed=false;

            failures++;
            // Raises the alert once, on the tenth failure in a row.
            if (failures == 10)
                AlertDatabase.getInstance().enqueue(AlertDatabase.TAG, "Cannot check license status, HID communication appears to be lost");
        }
        finally
        {
            // Released before the notification and connection work below, which does not use the
            // HID channel.
            owner.releaseLock();
        }

        // Only one branch runs per check. A fresh loss disconnects without requesting a license,
        // and requests begin on the next run if the state is still unlicensed.
        if (lastLicensed != owner.licensed)
        {
            LogDatabase.output("CheckLicenseTask", LogText.start("License status changed: ").append(owner.licensed ? "licensed" : "not licensed").toString(), false);

            if (owner.licensed)
            {
                NotificationHelper.getInstance().cancelNotification(8);
            }
            else
            {
                NotificationHelper.getInstance().cancelAllNotifications();
                NotificationHelper.getInstance().showLicenseExpiredNotification();
            }

            LogDatabase.output("CheckLicenseTask", "Resetting connection due to license change", false);
            ConnectionManager.getInstance().disconnect();
        }
        else
        if (!owner.licensed && MainService.getState() == ServiceState.RUNNING)
        {
            LogDatabase.output("CheckLicenseTask", "Requesting license from server", false);
            ConnectionManager.getInstance().sendMessage(Client.RequestLicense.getDefaultInstance());
        }

        // Set after the branches, so the next run compares against this run's result.
        lastLicensed=owner.licensed;
    }
}
