package com.pelvono.wivi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvono.wivi.R;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.VnetException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Shows the device's serial number, build, firmware and chip versions (SwHwInfoTask) and the
 * wifi, mobile and ethernet status (NetworkStatusTask, shown by SwHwInfoHandler)
 */
public class SwHwInfoActivity extends Activity
{
	TextView serialView, buildView, boardRevView, bootloaderView;
	/**
	 * One view per chip, keyed by the chip type keys of VnetDevice.getChipVersions.
	 */
	final Map<String,TextView> deviceInfoViews = new HashMap<String,TextView>();
	
	TextView wifiStateView, wifiIpView, wifiMacView, wifiSsidView, wifiSignalView;
	TextView modemStateView, modemTypeView, modemIpView, iccidView, imeiView, signalStrView;
	TextView ethStateView, ethIpView, ethExtraView;
	ProgressBar wifiSignalProgress, signalProgress;
	
	/**
	 * Written by NetworkStatusTask on the timer thread and read by SwHwInfoHandler; see the
	 * handler for what each one holds.
	 */
	volatile String wifiStateText, wifiMacText, wifiIpText, wifiSsidText, modemStateText, modemTypeText,
		modemIpText, iccidText, imeiText, ethStateText, ethExtraText, ethIpText;
	volatile int wifiSignalLevel, wifiRssi, signalLevel;
	
	Handler uiHandler;
	private Timer statusTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swhwinfo);
		
		this.serialView = (TextView)findViewById(R.id.swhwinfo_serial);
		this.buildView = (TextView)findViewById(R.id.swhwinfo_build);
		this.boardRevView = (TextView)findViewById(R.id.swhwinfo_board_rev);
		this.bootloaderView = (TextView)findViewById(R.id.swhwinfo_bootloader);
		this.wifiStateView = (TextView)findViewById(R.id.swhwinfo_wifi_state);
		this.wifiIpView = (TextView)findViewById(R.id.swhwinfo_wifi_ip);
		this.wifiMacView = (TextView)findViewById(R.id.swhwinfo_wifi_mac);
		this.wifiSsidView = (TextView)findViewById(R.id.swhwinfo_wifi_ssid);
		this.wifiSignalView = (TextView)findViewById(R.id.swhwinfo_wifi_signal);
		this.wifiSignalProgress = (ProgressBar)findViewById(R.id.swhwinfo_wifi_signal_progress);
		this.modemStateView = (TextView)findViewById(R.id.swhwinfo_modem_state);
		this.modemTypeView = (TextView)findViewById(R.id.swhwinfo_modem_type);
		this.modemIpView = (TextView)findViewById(R.id.swhwinfo_modem_ip);
		this.iccidView = (TextView)findViewById(R.id.swhwinfo_iccid);
		this.imeiView = (TextView)findViewById(R.id.swhwinfo_imei);
		this.signalStrView = (TextView)findViewById(R.id.swhwinfo_signal_str);
		this.signalProgress = (ProgressBar)findViewById(R.id.swhwinfo_signal_progress);
		this.ethStateView = (TextView)findViewById(R.id.swhwinfo_eth_state);
		this.ethIpView = (TextView)findViewById(R.id.swhwinfo_eth_ip);
		this.ethExtraView = (TextView)findViewById(R.id.swhwinfo_eth_extra);
		
		// The chip names map has the same keys as the chip versions map; without a device there
		// are no chip views, and SwHwInfoTask reads no versions either.
		LinearLayout chips = (LinearLayout)findViewById(R.id.swhwinfo_chips);
		try
		{
			for (Object type : VnetDevice.getInstance().getChipNames().keySet())
			{
				TextView v = new TextView(this);
				chips.addView(v);
				this.deviceInfoViews.put((String)type, v);
			}
		}
		catch (VnetException ve)
		{
		}
		
		this.uiHandler = new SwHwInfoHandler(this);
		new SwHwInfoTask(this, (SwHwInfoHandler)this.uiHandler).execute();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The network status is refreshed every second while the screen shows.
		this.statusTimer = new Timer("Network Status");
		this.statusTimer.schedule(new NetworkStatusTask(this), 0, 1000);
	}
	
	@Override
	protected void onPause()
	{
		this.statusTimer.cancel();
		super.onPause();
	}
	
	/**
	 * The WifiInfo address is little-endian, e.g. 0x0100A8C0 gives "192.168.0.1".
	 */
	String formatIpAddress(int ip)
	{
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
	
	/**
	 * The first IPv4 address that is not a loopback one, or null.
	 */
	String getLocalIpAddress()
	{
		try
		{
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for (InetAddress addr : Collections.list(intf.getInetAddresses()))
				{
					if (!addr.isLoopbackAddress() && addr.getAddress().length == 4)
					{
						return addr.getHostAddress();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
}
