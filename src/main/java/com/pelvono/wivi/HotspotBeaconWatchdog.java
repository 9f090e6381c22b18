package com.pelvono.wivi;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Wireless Driver Watchdog
 *
 */
class HotspotBeaconWatchdog implements Runnable {

    /**
     * WiFi driver configuration location
     */
    private static final File driverFile = new File("/proc/net/rtl819xC/wlap0");

    /**
     * File containing current broadcast configuration
     */
    private static final File beaconStateFile = new File(driverFile, "beacon_state");

    /**
     * Command to check the current beacon state
     */
    private static final String beaconCommand = "cat " + beaconStateFile.getPath();

    /**
     * Reference to the application context
     */
    private final Context context;


    /**
     * Restart the hotspot (and driver) programatically
     *
     * @param errorMsg error with the hotspot
     */
    private void resetHotspot(String errorMsg) {
        LogDatabase.debug("WiFiHotspot", "Resetting WiFi hotspot: " + errorMsg, false);

        // remove the broadcast
        HotspotController.setApEnabled(context, false);

        // delay
        try {
            // The 5 s pause keeps the access point off before the sync runs. The sync turns it
            // back on only if the HOTSPOT_ENABLED preference still asks for it.
            Thread.sleep(5000);
        } catch (InterruptedException e) { /* Don't care */ }

        // re-sync the hotspot
        HotspotController.scheduleApSync(context);
    }


    /**
     * @param context the application context
     */
    public HotspotBeaconWatchdog(Context context) {
        // save reference to the context
        this.context = context;
    }

    /**
     * ApStateSyncTask schedules this 10 s after enabling the hotspot. A missing driver directory
     * means reset and stop. A missing beacon_state file skips the beacon check entirely.
     */
    @Override
    public void run() {

        // check if the driver file exists
        if (!HotspotBeaconWatchdog.driverFile.exists()) {
            resetHotspot("driver failed to initialize");
            return;
        }

        // check if the beacon state file exists
        if (HotspotBeaconWatchdog.beaconStateFile.exists()) {

            // catch exceptions
            List<String> lines = new ArrayList<String>();
            // The state file is read through a su command. If that is interrupted or fails and
            // nothing is read, the state stays null and the hotspot is reset.
            try {
                // read the driver's beacon state
                WiViUtils.runSuCommand(HotspotBeaconWatchdog.beaconCommand, lines);
            } catch (InterruptedException e) {
                // don't care
            } catch (Exception e) {
                LogDatabase.error("WiFiHotspot", "Can't check hotspot beacon state: " + e.getMessage());
            }

            // get the beacon state
            Integer beaconState = null;
            if (lines.size() >= 1) {
                try {
                    // Only the first output line is parsed. Non-numeric text, "0" or any negative
                    // value all lead to a reset.
                    beaconState = Integer.parseInt(lines.get(0));
                } catch (NumberFormatException e) {
                    // fail silently
                }
            }

            // check for invalid beacon state
            if ((beaconState == null) || (beaconState <= 0)) {
                resetHotspot("no beacon broadcast detected");
            }
        }
    }
}
