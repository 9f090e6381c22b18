/*
 * Handles the system shutdown broadcast. It stops the VNET device and the NeoVI server, writes a
 * final log line, disables further logging, tells the server why the device is going to sleep and
 * then stops MainService, which runs its onDestroy teardown.
 */
package com.pelvono.wivi.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvono.neoviserver.NeoVIServerManager;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.statemachine.VSSALSpy;

class ShutdownReceiver extends BroadcastReceiver {
    final MainService service;

    ShutdownReceiver(MainService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogDatabase.debug(MainService.TAG, "Stopping VNET updates", true);
        VnetDevice.getInstance().stopUpdates();
        VnetDevice.getInstance().closeDevice();
        NeoVIServerManager.getInstance().stop();
        // The wording depends on whether the pendant signal was seen recently; otherwise the
        // shutdown is logged as forced.
        LogDatabase.output(MainService.TAG, VSSALSpy.isPendantRecent() ?
                "Android was shutdown" :
                "Android was forcefully shutdown; overall timeout or voltage cutoff triggered", true);
        // Disabled only after the shutdown line is written, so that line is the last entry this
        // receiver adds.
        LogDatabase.getInstance().setDisabled(true);
        Client.SleepNotification.Builder sleepNotificationBuilder = Client.SleepNotification.newBuilder();
        // Passing null asks the database to count uploads without restricting them to one class.
        int uploadCount = DataEventDatabase.getInstance().countUploads((Class) null);
        // DONE_UPLOADING is sent only when the pendant was recent and no uploads remain. For
        // example, a recent pendant with 3 pending uploads still reports TIMED_OUT.
        boolean pendantDone = VSSALSpy.isPendantRecent() && uploadCount == 0;
        sleepNotificationBuilder.setReason(pendantDone ?
                Client.SleepNotification.Reason.DONE_UPLOADING :
                Client.SleepNotification.Reason.TIMED_OUT);
        // The send result is not checked; stopSelf runs whether or not the notification went out.
        service.connectionManager.sendBuilder(sleepNotificationBuilder);
        service.stopSelf();
    }
}
