/*
 * Collects a health snapshot of the device into a map and logs it. Each run reads network sleep
 * time, current sector, temperature, bus voltage and SD card state, and marks unavailable values
 * as n/a. Two alarm flags persist on the instance between runs. As a result, each out-of-range
 * error is logged only when a reading first leaves its range. The snapshot itself is logged as an
 * error while any alarm is set, and as debug otherwise.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.VnetException;

import java.util.HashMap;
import java.util.Map;

class DiagnosticReporter implements Runnable {
    private final VnetDevice device = VnetDevice.getInstance();

    private boolean temperatureAlarm = false;
    private boolean voltageAlarm = false;

    @Override
    public void run() {
        Thread.currentThread().setName("Diagnostic");

        Map<String, Object> diagnostic = new HashMap<String, Object>();

        if (device.isOpen()) {
            try {
                if (device.isFire2Vnet(0) || device.isFlexVnet(0)) {
                    // Signal 111 is read only while the device is busy, and the int cast drops any
                    // fraction before ms is appended.
                    diagnostic.put("network sleep time", device.isBusy() ? (int) device.getSignal((short) 111) + "ms" : "n/a");
                }

                // Check real time clock
                boolean rtcValidFlag = device.isRtcValid();
                if (!rtcValidFlag){
                    LogDatabase.error("Diagnostic", "RTC might have issue");
                }
            } catch (VnetException e) {
                LogDatabase.debug("Diagnostic", "Couldn't get time since last message: " + e.getMessage(), false);
            }
        }

        diagnostic.put("sector", device.isOpen() && device.isBusy() ? Integer.toString(CoreMiniManager.INSTANCE.getCurrentSector()) : "n/a");

        Float temperature = DeviceInfo.getTemperature();
        if (temperature == null) {
            diagnostic.put("temperature", "n/a");
        } else {
            diagnostic.put("temperature", Float.toString(temperature));
            // The normal range is -35 to 85 inclusive. One flag covers both limits, so a reading
            // that jumps straight from too low to too high logs no second error until it has
            // passed back through the normal range.
            if (temperature < -35) {
                if (!temperatureAlarm) {
                    LogDatabase.error("Diagnostic", "Temperature is too low");
                    temperatureAlarm = true;
                }
            } else if (temperature > 85) {
                if (!temperatureAlarm) {
                    LogDatabase.error("Diagnostic", "Temperature is too high");
                    temperatureAlarm = true;
                }
            } else {
                temperatureAlarm = false;
            }
        }

        Float voltage = DeviceInfo.getBusVoltage();
        if (voltage == null) {
            diagnostic.put("voltage", "n/a");
        } else {
            diagnostic.put("voltage", Float.toString(voltage));
            Double threshold = 10.0;
            // A threshold of -1 from ScriptCache keeps the 10.0 default. For example, a configured
            // 12.0 makes a reading of 11.5 log Voltage is too low, while anything from 12.0 to 30
            // clears the alarm.
            if (ScriptCache.getInstance().getVoltageThreshold() != -1)
                threshold = ScriptCache.getInstance().getVoltageThreshold();
            if (voltage < threshold) {
                if (!voltageAlarm) {
                    LogDatabase.error("Diagnostic", "Voltage is too low");
                    voltageAlarm = true;
                }
            } else if (voltage > 30) {
                if (!voltageAlarm) {
                    LogDatabase.error("Diagnostic", "Voltage is too high");
                    voltageAlarm = true;
                }
            } else {
                voltageAlarm = false;
            }
        }

        diagnostic.put("sdcard", SdCardReader.getInstance().isAvailable() ? "open" : "not open");

        if (temperatureAlarm || voltageAlarm)
            LogDatabase.error("Diagnostic", diagnostic.toString());
        else
            LogDatabase.debug("Diagnostic", diagnostic.toString(), false);
    }

    public DiagnosticReporter() {}
}
