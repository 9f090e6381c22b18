/*
 * Runs on each timer tick of WiFiPriorityService. It first re-enables any configured network that
 * is disabled. Then, only while the device is on the low-priority network, it compares the latest
 * scan results with the configured networks. It switches to the strongest visible network other
 * than the one saved as lowest priority.
 */
package com.pelvono.wivi.services;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.util.List;
import java.util.TimerTask;

class WifiScanTask extends TimerTask {
    final WiFiPriorityService service;

    WifiScanTask(WiFiPriorityService service) {
        this.service = service;
    }

    @Override
    public void run() {
        final List<WifiConfiguration> configuredNetworks = service.wifiManager.getConfiguredNetworks();
        // Without the configured list there is nothing to re-enable or compare, so the tick is
        // skipped.
        if (configuredNetworks == null) {
            return;
        }

        // Re-enable disabled networks without forcing a connection to them
        for (WifiConfiguration config : configuredNetworks) {
            if (config.status == WifiConfiguration.Status.DISABLED) {
                // Passing false re-enables the network for auto-join without disabling the others
                // or forcing a connection.
                service.wifiManager.enableNetwork(config.networkId, false);
            }
        }

        // Scanning and switching happen only when ConnectionManager reports the device is on the
        // low-priority network.
        if (!ConnectionManager.getInstance().isOnLowPriorityWifi()) {
            return;
        }

        // WifiManager.startScan only requests a scan. getScanResults returns the latest results
        // already available, which may come from an earlier scan.
        service.wifiManager.startScan();
        final List<ScanResult> scanResults = service.wifiManager.getScanResults();
        if (scanResults == null) {
            return;
        }

        final String lowPrioritySsid = AppPreferences.getInstance().getStringPref(PreferenceKey.LOWEST_PRIORITY_WIFI, "");
        int strongestLevel = Integer.MIN_VALUE;
        WifiConfiguration newNetworkConfig = null;
        for (WifiConfiguration c : configuredNetworks) {
            // Configured SSIDs are stored in double quotes and scan results are not, so the quotes
            // are stripped before comparing.
            final String configSsid = c.SSID.replaceAll("\"", "");

            //Don't choose the SSID the user has chosen as the lowest priority
            if (configSsid.equalsIgnoreCase(lowPrioritySsid)) {
                continue;
            }

            for (ScanResult result : scanResults) {
                if (result.SSID.equalsIgnoreCase(configSsid.replace("\"", ""))) {
                    // Keeps the strongest match across all configurations. For example, with
                    // matches at -70 and then -50 dBm, the second wins because -50 > -70. The null
                    // check makes the first match count even though strongestLevel starts at
                    // Integer.MIN_VALUE.
                    if (newNetworkConfig == null || result.level > strongestLevel) {
                        strongestLevel = result.level;
                        newNetworkConfig = c;
                    }
                }
            }
        }

        if (newNetworkConfig != null) {
            service.wifiManager.disconnect();
            // Passing true disables the other configured networks so the device joins this one;
            // reconnect then starts the join.
            service.wifiManager.enableNetwork(newNetworkConfig.networkId, true);
            service.wifiManager.reconnect();
        }
    }
}
