package com.pelvono.wivi;

import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 *
 * Hotspot Synchronization Task
 *
 */
class ApStateSyncTask implements Runnable {

    /**
     * Reference to the application context
     */
    private final Context context;


    /**
     * Synchronize the Wifi and Access Point state
     *
     * @param context the application context
     */
    public ApStateSyncTask(Context context) {
        // save reference to the context
        this.context = context;
    }

    /**
     * Makes the hardware match the HOTSPOT_ENABLED preference. This runs on the controller's
     * single scheduler thread, so it never overlaps another sync or a watchdog check.
     */
    @Override
    public void run() {

        // set the name of the worker thread
        Thread.currentThread().setName("SyncApStateTask");

        if (this.context == null) {
            Log.e("WiFiHotspot", "Context is null");
            return;
        }

        // get the Wifi manager
        WifiManager wm = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // check if the access point is enabled by the preference
        boolean hotspotEnabled = HotspotController.isHotspotEnabled();

        // check if the access point is enabled in hardware
        Integer wifiState;
        try {
            // If getWifiApState cannot be called through reflection, the state becomes -1. That
            // counts as inactive, so an enabled preference still reaches setApEnabled.
            Method m = wm.getClass().getMethod("getWifiApState");
            wifiState = (Integer) m.invoke(wm);
        } catch (Exception e) {
            LogDatabase.debug("WiFiHotspot", "Cannot determine access point state", false);
            wifiState = -1;
        }

        boolean apActive;
        // Only states 2 and 3 count as active. Every other value, including -1, is treated as off.
        if ((wifiState == 3) || (wifiState == 2)) {
            apActive = true;
        } else {
            apActive = false;
        }

        // get the WiFi hardware status
        Integer hwStatus;
        try {
            // If getWifiHwStatus cannot be called, status defaults to 2. That takes the path that
            // switches WiFi off first and never starts the watchdog.
            Method m = wm.getClass().getMethod("getWifiHwStatus");
            hwStatus = (Integer) m.invoke(wm);
        } catch (Exception e) {
            LogDatabase.debug("WiFiHotspot", "Cannot determine WiFi hardware configuration", false);
            hwStatus = 2;
        }

        // check if the access point state is different from the preference
        if (hotspotEnabled != apActive) {

            // check if the access point needs to be configured or unconfigured
            if ((hwStatus == 2) && hotspotEnabled && wm.isWifiEnabled()) {

                // disable the WiFi manager temporarily
                wm.setWifiEnabled(false);

                // wait for WiFi to be disabled
                for (int i = 0; i < 10; ++i) {

                    if (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                        break;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }

            // reset the hotspot state
            HotspotController.setApEnabled(this.context, hotspotEnabled);

            // check if the hotspot was just enabled
            if ((hwStatus == 1) && hotspotEnabled) {

                // spawn the watchdog thread
                HotspotController.scheduler.schedule(new HotspotBeaconWatchdog(this.context),
                                                     10000, TimeUnit.MILLISECONDS);
            }
        }

        // check if the wifi is enabled
        if (!hotspotEnabled || (hwStatus == 1)) {

            boolean wifiEnabled = AppPreferences.getInstance()
                    .getBooleanPref(PreferenceKey.WIFI_ENABLED, true);
            if (wifiEnabled) {
                wm.setWifiEnabled(true);
            }
        }

        Log.d("WiFiHotspot", "Access point state sync'd to " + hotspotEnabled);
    }
}
