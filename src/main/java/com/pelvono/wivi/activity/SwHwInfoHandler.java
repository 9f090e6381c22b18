/*
 * Runs on the handler's thread and, for message 1 sent by NetworkStatusTask, copies the strings
 * that task stored in SwHwInfoActivity into the matching views. Each signal bar is either set to
 * its value or switched to indeterminate with an Unavailable label. Every other message is
 * ignored.
 */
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
		if(msg.what == 1)
		{
			// These fields are filled by NetworkStatusTask.
			this.activity.wifiStateView.setText(this.activity.wifiStateText);
			this.activity.wifiIpView.setText(this.activity.wifiIpText);
			this.activity.wifiMacView.setText(this.activity.wifiMacText);
			this.activity.wifiSsidView.setText(this.activity.wifiSsidText);
			// wifiSignalLevel holds the wifi level 0 to 10, or -1 when there is no SSID.
			if (this.activity.wifiSignalLevel >= 0)
			{
				this.activity.wifiSignalProgress.setIndeterminate(false);
				this.activity.wifiSignalProgress.setProgress(this.activity.wifiSignalLevel);
				// The label shows the raw RSSI and the bar shows the 0 to 10 level; for example,
				// an RSSI of -60 appears as "-60 dBm".
				this.activity.wifiSignalView.setText(this.activity.wifiRssi + " dBm");
			}
			else
			{
				this.activity.wifiSignalProgress.setIndeterminate(true);
				this.activity.wifiSignalView.setText("Unavailable");
			}
			this.activity.modemStateView.setText(this.activity.modemStateText);
			this.activity.modemTypeView.setText(this.activity.modemTypeText);
			this.activity.modemIpView.setText(this.activity.modemIpText);
			this.activity.iccidView.setText(this.activity.iccidText);
			this.activity.imeiView.setText(this.activity.imeiText);
			// 99 means the signal level is unknown
			if (this.activity.signalLevel != 99)
			{
				this.activity.signalProgress.setIndeterminate(false);
				this.activity.signalProgress.setProgress(this.activity.signalLevel);
				// The mobile level is shown out of 31, so a level of 18 reads "18/31".
				this.activity.signalStrView.setText(this.activity.signalLevel + "/31");
			}
			else
			{
				this.activity.signalProgress.setIndeterminate(true);
				this.activity.signalStrView.setText("Unavailable");
			}
			this.activity.ethStateView.setText(this.activity.ethStateText);
			this.activity.ethIpView.setText(this.activity.ethIpText);
			this.activity.ethExtraView.setText(this.activity.ethExtraText);
		}
	}
}
