/*
 * Reads the current wifi, mobile and ethernet state from the system services and stores it as
 * display strings and numbers in SwHwInfoActivity's fields. No view is touched here. After every
 * field is written, message 1 goes to the activity's uiHandler, and SwHwInfoHandler copies the
 * fields into the views. Each run overwrites the values from the previous run.
 */
package com.pelvono.wivi.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.pelvono.wivi.connection.ConnectionManager;
import common.util.text.log.LogText;

import java.util.TimerTask;

/**
 * Gathers the wifi, mobile and ethernet status and asks the activity's handler to show it
 * @see SwHwInfoHandler
 */
class NetworkStatusTask extends TimerTask
{
	final SwHwInfoActivity activity;
	
	NetworkStatusTask(final SwHwInfoActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		ConnectivityManager cMgr = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = cMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = cMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo ethInfo = cMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

		TelephonyManager tMgr = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wMgr = (WifiManager) this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wMgr.getConnectionInfo();
		String wssid = wInfo.getSSID();
		
		this.activity.wifiStateText = LogText.newBuilder("State\n").append(wifiInfo.getDetailedState().toString()).toString();
		this.activity.wifiMacText = LogText.newBuilder("MAC\n").append(wInfo.getMacAddress()).toString();
		this.activity.wifiIpText = LogText.newBuilder("IP\n").append(this.activity.formatIpAddress(wInfo.getIpAddress())).toString();

		if (wssid != null)
		{
			this.activity.wifiSsidText = LogText.concat("SSID\n", wssid);
			// calculateSignalLevel with 11 levels maps the RSSI onto 0 to 10, so the byte cast
			// never truncates and the handler can use the value directly as progress.
			this.activity.wifiSignalLevel = (byte)WifiManager.calculateSignalLevel(wInfo.getRssi(), 11);
			this.activity.wifiRssi = wInfo.getRssi();
		}
		else
		{
			this.activity.wifiSsidText = "SSID";
			// -1 tells the handler the wifi signal is unavailable; wifiRssi keeps its previous
			// value.
			this.activity.wifiSignalLevel = -1;
		}

		String inetState = mobileInfo.getDetailedState().toString();
		this.activity.modemStateText = LogText.concat("State\n", inetState);
		this.activity.modemTypeText = LogText.newBuilder("Type\n").append(mobileInfo.getSubtypeName()).toString();
		// The mobile IP is looked up only when the text of the detailed state equals CONNECTED;
		// compareTo returns 0 only for equal strings.
		this.activity.modemIpText = (inetState.compareTo("CONNECTED") == 0) ? (LogText.newBuilder("IP\n").append(this.activity.getLocalIpAddress()).toString()) : "IP\nNot Available";
		this.activity.signalLevel = ConnectionManager.getInstance().getSignalDbm();

		// getSimSerialNumber is called only when hasIccCard reports a card.
		this.activity.iccidText = LogText.newBuilder("ICCID\n").append(tMgr.hasIccCard() ? tMgr.getSimSerialNumber() : "No SIM present").toString();
		this.activity.imeiText = LogText.newBuilder("IMEI\n").append(tMgr.getDeviceId()).toString();
		
		// A device without ethernet has no ethernet network info at all.
		String ethState = ethInfo == null ? "Not Available" : ethInfo.getDetailedState().toString();
		this.activity.ethStateText = LogText.concat("State ", ethState);
		this.activity.ethExtraText = ethInfo == null || ethInfo.getExtraInfo() == null ? "Extra Info Not Available" : LogText.newBuilder("Extra Info ").append(ethInfo.getExtraInfo()).toString();
		// A missing ethernet info gives the state Not Available, which never matches CONNECTED, so
		// the ethernet IP is then shown as not available.
		this.activity.ethIpText = (ethState.compareTo("CONNECTED") == 0) ? LogText.newBuilder("IP ").append(this.activity.getLocalIpAddress()).toString() : "IP Not Available";
                   
        // The what value 1 is the only one SwHwInfoHandler acts on, so it must stay in step with
        // the check there.
        Message msg = this.activity.uiHandler.obtainMessage(1);
        msg.sendToTarget();
	}
	
}
