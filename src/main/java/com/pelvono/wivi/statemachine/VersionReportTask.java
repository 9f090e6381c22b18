/*
 * Builds one ComponentVersions message of parallel component-name and version lists and sends it
 * through the ConnectionManager singleton. Entries come from VersionMaster (firmware, VNET, APK,
 * Android, script compiler and radio APK versions), from the ICB library and from CoreMiniManager.
 * Others come from the telephony and Wi-Fi services reached through the owner's context, and from
 * three shell commands. Optional sources add an entry only when they have a value. The ICB, IMEI,
 * modem type, Overo type, memory and SIM entries are always added, and the last five fall back to
 * fixed text.
 */
package com.pelvono.wivi.statemachine;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.pelvono.icb.libicb;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.Version;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.VersionMaster;
import com.pelvono.wivi.protocol.client.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class VersionReportTask implements Runnable {
    final ComponentVersions owner;

    @Override
    public void run() {
        Client.ComponentVersions.Builder builder = Client.ComponentVersions.newBuilder();

        HashMap<String, Version> versions = VersionMaster.getInstance().getFirmwareVersions();

        if (versions != null) {
            // Firmware entries follow the HashMap's iteration order, which is unspecified, so
            // their position in the message can vary; a null map adds none.
            for (String key : versions.keySet()) {
                builder.addComponent(key);
                builder.addVersion(versions.get(key).getValue());
            }
        }

        HashMap<String, String> vnetVersions = VersionMaster.getInstance().getVnetVersions();

        // VNET versions are already strings and are added as they are, again in HashMap order.
        for (String key : vnetVersions.keySet()) {
            builder.addComponent(key);
            builder.addVersion(vnetVersions.get(key));
        }

        Version version = VersionMaster.getInstance().getApkVersion();
        if (version != null) {
            builder.addComponent("WiVI APK");
            builder.addVersion(version.getValue());
        }

        String icbVersion = libicb.getVersion();

        // Added with whatever libicb returns, with no absence check.
        builder.addComponent("ICB");
        builder.addVersion(icbVersion);

        version = VersionMaster.getInstance().getAndroidVersion();
        if (version != null) {
            builder.addComponent("Android");
            builder.addVersion(version.getValue());
        }

        version = VersionMaster.getInstance().getVspyCompilerVersion();
        if (version != null) {
            builder.addComponent("VSpy Script Compiler");
            builder.addVersion(version.getValue());
        }

        int coreminiVersion = CoreMiniManager.INSTANCE.getVersion();
        // A version or size of zero or less is treated as absent and left out.
        if (coreminiVersion > 0) {
            builder.addComponent("Coremini");
            builder.addVersion(String.valueOf(coreminiVersion));
        }

        int coreminiSize = CoreMiniManager.INSTANCE.getStorageSize();
        if (coreminiSize > 0) {
            builder.addComponent("Coremini Size");
            builder.addVersion(String.valueOf(coreminiSize));
        }

        TelephonyManager telephonyManager = ((TelephonyManager) owner.context.getSystemService(Context.TELEPHONY_SERVICE));

        // The name goes in before the lookup, and a null IMEI is replaced with text, so the two
        // lists stay aligned.
        builder.addComponent("Modem IMEI");
        String imei = telephonyManager.getDeviceId();
        if (imei == null) {
            imei = "No IMEI Number Present";
        }
        builder.addVersion(imei);

        // Each shell probe adds its name, defaults the value to UNKNOWN, reads into a fresh output
        // list and adds the value whatever happened, so a failed or interrupted command still
        // yields one entry.
        String modemType = "UNKNOWN";
        builder.addComponent("Modem Type");
        List<String> output = new ArrayList<String>();
        try {
            // The first output line becomes the modem type; empty output keeps UNKNOWN.
            WiViUtils.runCommand("getprop gsm.version.baseband", output);
            if (output.size() > 0) {
                modemType = output.get(0);
            }
        } catch (InterruptedException e) {
            LogDatabase.debug("Device", "get modem type interrupted: " + e.getMessage(), false);
        } catch (Exception e) {
            LogDatabase.debug("Device", "Can't read modem type: " + e.getMessage(), false);
        }
        builder.addVersion(modemType);

        String overoType = "UNKNOWN";
        builder.addComponent("Overo Type");
        // A fresh list keeps lines from the previous command out of this scan.
        output = new ArrayList<String>();
        try {
            WiViUtils.runCommand("cat /proc/cpuinfo", output);
            for (String line : output) {
                // The first CPU variant line containing 0x3 or 0x1 decides; 0x3 is checked first,
                // so a line holding both gives IRONSTORM_Y, and a line holding neither lets the
                // scan go on.
                if (line.startsWith("CPU variant")) {
                    if (line.contains("0x3")) {
                        overoType = "IRONSTORM_Y";
                        break;
                    } else if (line.contains("0x1")) {
                        overoType = "FIRESTORM";
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            LogDatabase.debug("Device", "get CPU type interrupted: " + e.getMessage(), false);
        } catch (Exception e) {
            LogDatabase.debug("Device", "Can't read CPU type: " + e.getMessage(), false);
        }
        builder.addVersion(overoType);

        String memTotal = "UNKNOWN";
        builder.addComponent("Mem Total");
        output = new ArrayList<String>();
        try {
            WiViUtils.runCommand("cat /proc/meminfo", output);
            for (String line : output) {
                if (line != null && line.startsWith("MemTotal:")) {
                    // substring(9) drops the nine-character prefix and trim removes padding, so
                    // "MemTotal:     2048000 kB" gives "2048000 kB".
                    memTotal = line.substring(9).trim();
                    break;
                }
            }
        } catch (InterruptedException e) {
            LogDatabase.debug("Device", "get ram total interrupted: " + e.getMessage(), false);
        } catch (Exception e) {
            LogDatabase.debug("Device", "Can't read memory total: " + e.getMessage(), false);
        }
        builder.addVersion(memTotal);

        builder.addComponent("SIM ICCID");

        String simSerial;
        String simSerialNumber = telephonyManager.getSimSerialNumber();
        // The serial is used only when hasIccCard is true and the serial is non-null; otherwise
        // the value is No SIM Present.
        if (telephonyManager.hasIccCard()) {
            simSerial = simSerialNumber != null ? simSerialNumber : "No SIM Present";
        } else {
            simSerial = "No SIM Present";
        }
        builder.addVersion(simSerial);

        // Taken from the application context; connection info is fetched again for each check, and
        // the MAC and BSSID are each added only when non-null.
        WifiManager wifiManager = (WifiManager) owner.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getConnectionInfo() != null) {
            if (wifiManager.getConnectionInfo().getMacAddress() != null) {
                builder.addComponent("WiFi MAC");
                builder.addVersion(wifiManager.getConnectionInfo().getMacAddress());
            }
            if (wifiManager.getConnectionInfo().getBSSID() != null) {
                builder.addComponent("Access Point MAC");
                builder.addVersion(wifiManager.getConnectionInfo().getBSSID());
            }
        }

        version = VersionMaster.getInstance().getRadioApkVersion();
        if (version != null) {
            builder.addComponent("RAD-IO2 APK");
            builder.addVersion(version.getValue());
        }

        // Built and sent once, after every entry has been added.
        ConnectionManager.getInstance().sendMessage(builder.build());
    }

    VersionReportTask(ComponentVersions owner) {
        this.owner = owner;
    }
}
