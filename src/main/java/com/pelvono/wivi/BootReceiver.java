/*
 * Runs when the device finishes booting. It records a boot entry, raises an alert when the clock
 * reads at or before the 2007 epoch used here, and starts MainService.
 */
package com.pelvono.wivi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.services.MainService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LogDatabase.debug("BootReceiver", "Android booted", false);

        // A system time at or before midnight, January 1, 2007 (UTC) means the system clock was not set
        if (System.currentTimeMillis() <= 1167609600000L) {
            AlertDatabase.getInstance().enqueue(AlertDatabase.TAG, "Android system time was not set on boot");
        }

        final ComponentName componentName = context.startService(new Intent(context, MainService.class));
        // startService returns null when the service cannot be found; that case is only logged as
        // an error and is not retried.
        if (componentName == null) {
            LogHandlerThread.log(LogLevel.ERROR, "BootReceiver", "Failed to start main service");
        }

    }
}
