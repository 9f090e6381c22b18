/*
 * Periodically polls the Vnet device's script status under VnetDevice.LOCK and keeps the shared
 * VnetDevice fields current: vnetStatus through refreshScriptStatus, ready when the current sector
 * moved, and remainingSectors until the next pending data event. When the script-restart
 * preference is on, it can restart a stopped script, using upgradeDone as a one-shot request flag.
 * A VnetException makes it restart the server; once linked again, it reloads version info and
 * dispatches VnetRecoveryAction to listeners. Runs do nothing in field upgrade mode or after
 * cancelled is set.
 */
package com.pelvono.wivi.device;

import com.pelvono.libicsneo;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.IOException;
import java.util.TimerTask;

class VnetMonitorTask extends TimerTask {
    final VnetDevice vnet;
    private int lastCount;
    /**
     * Checked under the lock at the start of each run and after a VnetException, so setting it
     * stops further polling and recovery.
     */
    public boolean cancelled = false;
    /**
     * Counts consecutive failed reconnects; reset to 0 when restartServer links again.
     */
    private int failureCount = 0;

    VnetMonitorTask(VnetDevice vnet) {
        this.vnet = vnet;
    }

    public void run() {
        synchronized (VnetDevice.LOCK) {
            if (vnet.fieldUpgradeMode) {
                return;
            } else if (cancelled) {
                return;
            }

            try {
                refreshScriptStatus();

                // When restart is enabled and the script is enabled but not uploading, a restart
                // is flagged and an alert queued; the flag is consumed just below in the same run.
                if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.SCRIPT_RESTART_ENABLED, false) &&
                       vnet.isScriptEnabled() && !vnet.isUploading() && !vnet.upgradeDone) {

                    vnet.upgradeDone = true;
                    AlertDatabase.getInstance().enqueue("Notification", "Script is not running, " +
                                    "automatically restarting it");
                }

                if (vnet.upgradeDone) {
                    // Cleared before the attempt, so a failed start is retried when a later run
                    // sees the same condition again.
                    vnet.upgradeDone = false;

                    if (vnet.vnetStatus.isScriptRunnable()) {
                        vnet.startScript();
                        refreshScriptStatus();
                        if (vnet.isUploading()) {
                            vnet.upgradeDone = false;
                            LogDatabase.output("Vnet", "Restarted script", false);
                        } else {
                            LogDatabase.error("Vnet", "Failed to restart script, will try again");
                        }
                    }
                }

                // ready is true when getCurrentSector changed since the previous run; the first run
                // compares against 0.
                vnet.ready = lastCount != vnet.vnetStatus.getCurrentSector();
                vnet.remainingSectors = calcRemainingSectors(vnet.vnetStatus.getCurrentSector());
                lastCount = vnet.vnetStatus.getCurrentSector();
            } catch (VnetException e) {
                if (cancelled) {
                    LogDatabase.debug("Vnet", "I wanted to reset the Vnet, but we're about to sleep.", false);
                    return;
                }

                boolean linked = vnet.restartServer();
                if (linked) {
                    // Reset failure count and refresh versions
                    failureCount = 0;
                    VersionMaster.getInstance().loadVnetVersions();
                    VersionMaster.getInstance().loadFirmwareInfo();
                    vnet.listenerRegistry.dispatch(new VnetRecoveryAction(vnet));
                } else {
                    ++failureCount;
                    // The first two consecutive failures are logged at debug level; the third and
                    // later ones are logged as errors until a reconnect succeeds.
                    if (failureCount < 3) {
                        LogDatabase.debug("Vnet", "Failed to establish vnet connection: " + vnet.getLastErrorMessage(), false);
                    } else {
                        LogDatabase.error("Vnet", "Failed to establish vnet connection: " + vnet.getLastErrorMessage());
                    }
                }
            } catch(IOException e) {
                // VnetException is an IOException but is caught above; this branch logs card
                // errors, such as those from calcRemainingSectors.
                LogDatabase.debug("Vnet", "IO Exception: "+e.getMessage(), false);
            }

        }
    }

    /**
     * Counts the sectors the device can still write before reaching the start of the next pending
     * event, treating the card as a ring that wraps to just after the CoreMini header.
     */
    private long calcRemainingSectors(long currentSector) throws IOException {
        long sdLastSector = SdCardReader.getInstance().getLastSector();

        // An unknown or out-of-range position yields 0.
        if(currentSector <= 0 || sdLastSector <= 0 || currentSector > sdLastSector) {
            return 0;
        }

        DataEvent nextEvent = DataEventDatabase.getInstance().getNextPendingEvent(currentSector);

        if(nextEvent == null) {
            // no pending event found
            return sdLastSector;
        }

        int nextEventStartSector = nextEvent.startSector;

        if(nextEventStartSector > currentSector) {
            // Didn't wrap around yet, just return the diff
            return nextEventStartSector - currentSector;
        }

        // If we wrapped around, return total number of sectors,
        // minus the sectors we've already look at,
        // plus the number of sectors we need to look at until
        // the current position is at the next unsent event's start sector

        int cmHeaderSize;
        CoreMiniHeader cm = vnet.vnetStatus.getHeader();
        // Without a header, the header size is derived from the storage size instead.
        if (cm != null) {
            cmHeaderSize = cm.payloadSize;
        } else {
            int storageSize = vnet.vnetStatus.getStorageSize();
            cmHeaderSize = storageSize / 512 + 8192;
        }

        // With last sector 999, current sector 500, next event start 150 and header 100: 999 - 500
        // + (150 - 100) = 549. Without wrapping, a start of 700 would give 700 - 500 = 200.
        return sdLastSector - currentSector + (nextEventStartSector - cmHeaderSize);
    }

    /**
     * A closed device raises VnetUnavailableException, which run treats like any VnetException and
     * answers with a server restart.
     */
    private void refreshScriptStatus() throws VnetException {
        if (!vnet.isOpen()) {
            throw new VnetUnavailableException();
        }

        int[] count = new int[1]; // An int passed by reference
        int[] data = new int[66];
        // The native call fills data and the count slot; any return other than 1 is an error
        // carrying the device's last error message.
        if (libicsneo.ScriptGetScriptStatusEx(vnet.deviceHandle, data, count) != 1) {
            throw new VnetException(vnet.getLastErrorMessage());
        }
        vnet.vnetStatus.applyConfig(data, count[0]);
    }
}
