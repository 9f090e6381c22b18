/*
 * Logs each change in network connectivity reported by the system broadcast as a debug line naming
 * the network type and its new state. It only records the change and does not act on the
 * connection loop.
 */
package com.pelvono.wivi.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvono.wivi.LogDatabase;

class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * The service argument is accepted but not kept.
     */
    NetworkChangeReceiver(MainService service) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the NetworkInfo that the connectivity broadcast attaches under EXTRA_NETWORK_INFO.
        NetworkInfo info = (NetworkInfo) intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
        String name = info.getTypeName();
        @SuppressWarnings("IfCanBeSwitch") String message;
        NetworkInfo.State state = info.getState();
        if (state == NetworkInfo.State.CONNECTING) {
            message = name + " network is connecting";
        } else if (state == NetworkInfo.State.CONNECTED) {
            message = name + " network is connected";
        } else if (state == NetworkInfo.State.DISCONNECTING) {
            message = name + " network is disconnecting";
        } else if (state == NetworkInfo.State.DISCONNECTED) {
            message = name + " network is disconnected";
        } else if (state == NetworkInfo.State.SUSPENDED) {
            message = name + " network is suspended";
        } else if (state == NetworkInfo.State.UNKNOWN) {
            message = name + " network is in an unknown state";
        } else {
            // Any state not listed above is left out of the log.
            return;
        }
        LogDatabase.debug(MainService.TAG, message, false);
    }
}
