package com.pelvono.wivi.device;

import com.pelvono.libicsneo;
import com.pelvono.plasma.PlasmaManager;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;

import java.util.Collections;

/**
 * The logger's serial number, temperature and bus voltage, and the Android reboot.
 */
public class DeviceInfo {

    /** The serial number the plasma service read from the device; 0 when there is none. */
    public static int getSerialNumber() {
        PlasmaManager plasma = (PlasmaManager) App.getContext().getSystemService("plasma");
        return plasma.getPlasmaSerialNumber();
    }

    /** Degrees Celsius of the last device status (reported in tenths), null while unknown. */
    public static Float getTemperature() {
        CoreMiniStatus status = CoreMiniManager.INSTANCE.status;
        return status == null || status.temperature == -1 ? null : status.temperature / 10.0f;
    }

    /** Bus volts of the last device status (reported in millivolts), null while unknown. */
    public static Float getBusVoltage() {
        CoreMiniStatus status = CoreMiniManager.INSTANCE.status;
        return status == null || status.voltage == -1 ? null : status.voltage / 1000.0f;
    }

    /** Reads the device status now instead of at the next poll. */
    public static void refresh() {
        VnetDevice vnet = VnetDevice.getInstance();
        int[] count = new int[1];
        int[] tokens = new int[66];
        synchronized (VnetDevice.LOCK) {
            if (vnet.isOpen() && libicsneo.ScriptGetScriptStatusEx(vnet.deviceHandle, tokens, count) == 1) {
                CoreMiniManager.INSTANCE.applyConfig(tokens, count[0]);
            }
        }
    }

    /** Reboots Android through su; true if the command was issued. */
    public static boolean rebootDevice() {
        try {
            return WiViUtils.runSuAndWait(Collections.singletonList("reboot")) == 0;
        } catch (Exception e) {
            LogDatabase.error("DeviceInfo", "Failed to reboot: " + e.getMessage());
            return false;
        }
    }
}
