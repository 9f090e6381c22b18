package com.pelvono.wivi.connection;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.services.MainService;
import com.pelvono.wivi.services.ServiceState;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.util.TimerTask;

class SleepTimeoutTask extends TimerTask {
    private int elapsedSeconds;
	private final int timeoutSeconds;
	/*package*/ final SleepConnectionManager sleepManager;

	/**
	 * Creates a task that watches pending uploads. It cancels itself once the timeout
     * expires or nothing is left to upload.
	 *
     * @param sleepManager    provides the spy and the data event database
     * @param timeoutSeconds   sleep connection expiry time in seconds
	 */
    SleepTimeoutTask(SleepConnectionManager sleepManager, int timeoutSeconds) {
        this.elapsedSeconds = 10;
        this.timeoutSeconds = timeoutSeconds;
        this.sleepManager = sleepManager;
    }

	@Override
	public void run() {
        String msg;
        NetworkType networkType;
        boolean hasOutboundMobileData;
        boolean hasOutboundWifiData;
        boolean capableUsingConnectedMobileNetwork;
        boolean capableUsingConnectedWifiNetwork;

        if (elapsedSeconds > timeoutSeconds) {
            msg = "Sleep connection timeout expired";
        }
        else if  (sleepManager.dataEvents.countUploads((Class) null) == 0) {
            // There is no more outgoing data
            msg = "Done uploading";
        }
        else {
            // There is outgoing data and the timeout has not expired; check whether the
            // current network can carry it.
            networkType = ConnectionManager.getInstance().getNetworkType();
            hasOutboundMobileData = sleepManager.dataEvents.hasCellularUploads()
                    && AppPreferences.getInstance().get(PreferenceKey.CELLULAR_ENABLED, true);
            hasOutboundWifiData = sleepManager.dataEvents.hasWifiUploads()
                    && AppPreferences.getInstance().get(PreferenceKey.WIFI_ENABLED, true);
            capableUsingConnectedMobileNetwork = networkType == NetworkType.CELLULAR || networkType == NetworkType.ETHERNET;
            capableUsingConnectedWifiNetwork = networkType == NetworkType.WIFI || networkType == NetworkType.ETHERNET;
            if (MainService.getState() != ServiceState.RUNNING
                    || ((!hasOutboundMobileData || !capableUsingConnectedMobileNetwork)
                        && (!hasOutboundWifiData || !capableUsingConnectedWifiNetwork)))
            {
                // The current connection will not upload the outgoing data
                elapsedSeconds += 10;
                return;
            }

            // The data can be uploaded over the current network; restart the countdown
            elapsedSeconds = 0;
            return;
        }

		LogDatabase.output("SleepConnectionTimeout", msg, false);

		sleepManager.spy.requestSleep();
		cancel();
	}
}
