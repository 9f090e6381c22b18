/*
 * Collects one status snapshot per run as parallel name and value lists in a Client.Status message
 * and sends it through the owner's server connection. Values come from the owner's device manager,
 * device connection and server connection, and from the script cache, GPS capture, CoreMiniManager
 * and DeviceInfo. Fields carry state between runs. The local address goes only into the first
 * message, and the script hash only when it has changed. Alert flags make each temperature or
 * voltage excursion log once until the reading returns to range.
 */
package com.pelvono.wivi.statemachine;

import android.util.Log;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.connection.NetworkType;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.protocol.client.Client;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Sends out general status messages listing device information.
 */
class StatusUpdateTask extends TimerTask {
    /**
     * True until the end of the first run; set by the constructor and cleared as the last step of
     * run.
     */
    private boolean firstRun;
    final StatusUpdate owner;

    /**
     * Hash seen on the previous run; it starts null, so the first non-empty hash always counts as
     * changed.
     */
    private byte[] lastScriptHash;
    /**
     * Each flag latches when an out-of-range reading is logged and clears on an in-range reading,
     * so a lasting excursion logs once.
     */
    private boolean voltageAlerted = false;
    private boolean temperatureAlerted = false;


    @Override
    public void run() {
        // For a TimerTask this renames the Timer's own thread, which then keeps the name between
        // runs.
        Thread.currentThread().setName(owner.getLogTag());
        Client.Status.Builder builder = Client.Status.newBuilder();

        if (firstRun) {
            // Every addName is followed by exactly one addVal, keeping the two lists aligned by
            // index; a skipped value must also skip its name.
            builder.addName("localIpAddress");
            builder.addVal(ConnectionManager.getInstance().getLocalAddress());
        }

        long sectorCount = 0;
        // Synchronizes on the device manager so getLastSector does not overlap other users of that
        // lock; on IOException sectorCount stays 0 and totalStorage reports 0.
        synchronized (owner.deviceManager) {
            try {
                sectorCount = owner.deviceManager.getLastSector();
            } catch (IOException e) {
                LogDatabase.debug(owner.getLogTag(), "Failed to get total sectors of SdCard for StatusUpdate: " + e.getMessage(), false);
            }
        }

        builder.addName("totalStorage");
        // Sectors are 512 bytes and the product is a long, so 1000000 sectors reports 512000000.
        builder.addVal(Long.toString(sectorCount * 512L));

        byte[] scriptHash = ScriptCache.getInstance().getScriptMd5();
        // Reported only when non-empty and different from the last run; lastScriptHash is updated
        // every run, so hash A, then null, then A again reports A twice.
        if (scriptHash != null &&
                scriptHash.length > 0 &&
                !Arrays.equals(lastScriptHash, scriptHash)) {
            builder.addName("scriptMd5");
            builder.addVal(WiViUtils.toHex(scriptHash));
        }
        lastScriptHash = scriptHash;

        NetworkType networkType = owner.serverConnection.getNetworkType();
        builder.addName("networkType");
        // A null source becomes an empty string so every name still gets a value; the type name is
        // lower-cased in the default locale.
        builder.addVal(networkType == null ? "" : networkType.toString().toLowerCase(Locale.getDefault()));
        String networkName = owner.serverConnection.getNetworkName();
        builder.addName("network");
        builder.addVal(networkName == null ? "" : networkName);
        String operatorName = owner.serverConnection.getOperatorName();
        builder.addName("networkProvider");
        builder.addVal(operatorName == null ? "" : operatorName);
        byte signalLevel = owner.serverConnection.getSignalLevel();
        builder.addName("signalBars");
        builder.addVal(Byte.toString(signalLevel));
        builder.addName("gpsStatus");
        builder.addVal(Integer.toString(GpsCapture.getInstance().getGpsStatus()));

        boolean capturingData = owner.deviceConnection.isUploading();
        builder.addName("running");
        builder.addVal(Boolean.toString(capturingData));


        long lastWrittenSector = CoreMiniManager.INSTANCE.getCurrentSector();
        builder.addName("lastWrittenSector");
        builder.addVal(Long.toString(lastWrittenSector));
        builder.addName("logging");
        // false whenever the device is not uploading; otherwise it mirrors isReady.
        builder.addVal(capturingData ? Boolean.toString(owner.deviceConnection.isReady()) : Boolean.toString(false));

        if (lastWrittenSector > 0) {  //don't do remaining storage query if there are no captures
            long remainingSectors = owner.deviceConnection.getRemainingSectors();
            builder.addName("remainingStorage");
            // Uses the same 512-byte sector size as totalStorage.
            builder.addVal(String.valueOf(remainingSectors * 512L));
        }

        Float temp = DeviceInfo.getTemperature();
        if (temp != null) {
            builder.addName("temperature");
            builder.addVal(Float.toString(temp));

            // The accepted range is -35 to 85 inclusive: 90.0 logs once, a second 90.0 stays
            // silent, 20.0 clears the flag. Both ends share one flag, so a jump from 90.0 straight
            // to -40.0 does not log again.
            if (temp > 85.0f) {
                if(!temperatureAlerted){
                    LogDatabase.error(owner.getLogTag(), "Temperature is too high; temperature: " + temp);
                    temperatureAlerted = true;
                }
            } else if(temp < -35){
                if(!temperatureAlerted){
                    LogDatabase.error(owner.getLogTag(), "Temperature is too low; temperature: " + temp);
                    temperatureAlerted = true;
                }
            } else {
                temperatureAlerted = false;
            }
        }

        Float voltage = DeviceInfo.getBusVoltage();
        if (voltage != null) {
            builder.addName("voltage");
            builder.addVal(Float.toString(voltage));

            // A threshold of exactly -1.0 falls back to 10 volts, so 9.5 logs too low under the
            // default, while anything above 30 logs too high whatever the threshold.
            Double minVoltage = owner.scriptStore.getVoltageThreshold() != -1.0 ? owner.scriptStore.getVoltageThreshold() : 10.0f;
            if (voltage > 30.0f) {
                if(!voltageAlerted){
                    LogDatabase.error(owner.getLogTag(), "Voltage is too high; voltage: " + voltage);
                    voltageAlerted = true;
                }
            } else if(voltage < minVoltage){
                if(!voltageAlerted){
                    LogDatabase.error(owner.getLogTag(), "Voltage is too low; voltage: " + voltage + " voltage threshold: " + minVoltage);
                    voltageAlerted = true;
                }
            } else {
                voltageAlerted = false;
            }
        }

        // A failed send is only logged: firstRun is still cleared below, so localIpAddress is not
        // resent, and lastScriptHash already holds the unsent hash.
        if (!owner.serverConnection.sendBuilder(builder)) {
            Log.e(owner.getLogTag(), "Failed to send status update");
        }

        firstRun = false;
    }

    StatusUpdateTask(StatusUpdate owner) {
        this.owner = owner;
        firstRun = true;
        voltageAlerted = false;
        temperatureAlerted = false;
    }
}
