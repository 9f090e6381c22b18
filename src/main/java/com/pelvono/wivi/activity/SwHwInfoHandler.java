package com.pelvono.wivi.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Shows the network status gathered by NetworkStatusTask in the SwHwInfoActivity views
 */
class SwHwInfoHandler extends Handler
{
	final SwHwInfoActivity activity;

	SwHwInfoHandler(final SwHwInfoActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Only message 1 is handled; NetworkStatusTask sends it after filling every text field, so
		// the views are set on the handler's thread.
		if(msg.what == 1)
		{
			// These fields are filled by NetworkStatusTask under these names: ethStateText holds
			// the wifi state, ethExtraText the wifi IP and ethIpText the wifi MAC.
			this.activity.wifiStateView.setText(this.activity.ethStateText);
			this.activity.wifiIpView.setText(this.activity.ethExtraText);
			this.activity.wifiMacView.setText(this.activity.ethIpText);
			this.activity.wifiSsidView.setText(this.activity.serialNumber);
			// boardRevision holds the wifi level 0 to 10, or -1 when there is no SSID.
			if (this.activity.boardRevision >= 0)
			{
				this.activity.wifiSignalProgress.setIndeterminate(false);
				this.activity.wifiSignalProgress.setProgress(this.activity.boardRevision);
				this.activity.wifiSignalView.setText(this.activity.buildNumber + " dBm");
			}
			else
			{
				this.activity.wifiSignalProgress.setIndeterminate(true);
				this.activity.wifiSignalView.setText("Unavailable");
			}
			this.activity.modemStateView.setText(this.activity.bootloaderVersion);
			this.activity.modemTypeView.setText(this.activity.modemStateText);
			this.activity.modemIpView.setText(this.activity.modemTypeText);
			this.activity.iccidView.setText(this.activity.signalStrengthText);
			this.activity.imeiView.setText(this.activity.modemIpText);
			// 99 means the signal level is unknown
			if (this.activity.signalLevel != 99)
			{
				this.activity.signalProgress.setIndeterminate(false);
				this.activity.signalProgress.setProgress(this.activity.signalLevel);
				// The level is shown on a 31 step scale, e.g. 18 shows "18/31".
				this.activity.signalStrView.setText(this.activity.signalLevel + "/31");
			}
			else
			{
				this.activity.signalProgress.setIndeterminate(true);
				this.activity.signalStrView.setText("Unavailable");
			}
			this.activity.ethStateView.setText(this.activity.imeiText);
			this.activity.ethIpView.setText(this.activity.wifiStateText);
			this.activity.ethExtraView.setText(this.activity.iccidText);
		}
	}
}
