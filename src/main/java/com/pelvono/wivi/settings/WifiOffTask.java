/*
 * Background Runnable that waits one second, then switches Wi-Fi off through the WifiManager
 * obtained from AppPreferences.
 */
package com.pelvono.wivi.settings;

import android.util.Log;

class WifiOffTask implements Runnable {

    private static final String TAG = "WiViPreferences";

    private final AppPreferences preferences;

    WifiOffTask(AppPreferences preferences) {
        this.preferences = preferences;

    }

    @Override
    public void run() {
        //Wait a second before turning wifi off
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            // An interrupted sleep is only logged; Wi-Fi is still turned off, just sooner.
            Log.e(TAG, "Interrupted sleep while waiting before turn off wifi" + ex.getMessage());
        }

        preferences.getWifiManager().setWifiEnabled(false);
    }
}
