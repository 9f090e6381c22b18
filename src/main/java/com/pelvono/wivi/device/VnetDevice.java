/*
 * Wraps one native device handle obtained through libicsneo from a neoVI server on localhost,
 * created lazily as a single shared instance. The constructor starts the API, opens the device and
 * schedules a VnetMonitorTask every 10 seconds on its own timer. Most device operations are
 * synchronized, throw VnetUnavailableException when no handle is open, call one libicsneo function
 * with deviceHandle and turn a failing return code into a VnetException whose text comes from
 * getLastErrorMessage. Status queries such as isBusy read cached CoreMiniManager state instead of
 * calling the device. closeDevice, openDevice and restartServer manage the handle's lifecycle, and
 * field upgrade mode closes it.
 */
package com.pelvono.wivi.device;

import com.pelvono.AbstractMessage;
import com.pelvono.CoreMiniWiVIComm;
import com.pelvono.NeoDevice;
import com.pelvono.icsSpyMessageBuffer;
import com.pelvono.icsSpyTime;
import com.pelvono.libicsneo;
import com.pelvono.stAPIFirmwareInfo;
import com.pelvono.event.EventDispatcher;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.neoviserver.NeoVIServerManager;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.TimeUtils;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.statemachine.VSSALSpy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;

public class VnetDevice implements EventSource 
{
	/**
	 * Created on the first getInstance call; creating it opens the device and starts the polling
	 * timer.
	 */
	private static VnetDevice instance;
	/**
	 * CoreMiniManager singleton that answers isBusy, isUploading, isScriptRunning, isScriptEnabled
	 * and getCaptureCount without touching the device handle.
	 */
	CoreMiniManager vnetStatus;
	
	static final Object LOCK = new Object();
	
	/**
	 * One-slot message buffer shared by every transmit call; transmit is synchronized, so filling
	 * slot 0 and sending it happen under the same instance lock.
	 */
	private final icsSpyMessageBuffer messageBuffer = icsSpyMessageBuffer.allocate(1);
	
	/**
	 * Zero means no device is open; openDevice sets it, closeDevice resets it to 0, and isOpen
	 * tests it.
	 */
	int deviceHandle = 0;
	SdCardReader sdCardReader;
	boolean ready;
	boolean fieldUpgradeMode = false;
	boolean upgradeDone = false;
	
	/** Sectors the device can still write before it reaches the next pending upload. */
	long remainingSectors = 0;
	
	/**
	 * Filled on the first getChipVersions call and returned from then on.
	 */
	private HashMap chipVersionMap = null;
	/**
	 * Filled on the first getChipNames call, with any "Core" name rewritten to "Core FPGA".
	 */
	private HashMap chipNameMap = null;
	/**
	 * Dispatches events with this device as their source.
	 */
	final EventDispatcher listenerRegistry = new EventDispatcher(this);
	private NeoVIServerManager neoViServer; 
	
	private Timer updateTimer;
	private VnetMonitorTask updateTask;
	
	public static VnetDevice getInstance()
	{
		if(instance == null)
		{
			instance = new VnetDevice();
		}
		return instance;
	}

	/**
	 * The API is initialized before openDevice, which depends on libicsneo calls.
	 */
	private VnetDevice()
	{
		neoViServer = NeoVIServerManager.getInstance();
		
		libicsneo.InitializeAPI();
		
		sdCardReader = SdCardReader.getInstance();
		
		vnetStatus = CoreMiniManager.INSTANCE;
		
		// Opened before the first poll, which would otherwise find it closed and restart the server
		openDevice();
		
		// The named timer thread runs updateTask.
		updateTimer = new Timer("Vnet Update");
		updateTask = new VnetMonitorTask(this);
		
		//Poll the device every 10 seconds
		updateTimer.schedule(updateTask, 0, 10000);
	}
	
	/**
	 * Returns true at once if a handle already exists. Otherwise it starts the neoVI server if
	 * needed and opens the first device the server reports. On success it applies the
	 * network-communication preference, which defaults to off.
	 */
	private synchronized boolean openDevice() 
	{
		if( deviceHandle != 0 ) { return true; }
		
		if( neoViServer.isRunning() == false )
		{
			if( neoViServer.start() == false )
			{
				LogDatabase.debug("Vnet", "Failed to start neoVI server upon opening the device", false);
				return false;
			}
		}
		
		NeoDevice[] devices;
		
		// Devices are looked up on the local server that was started above.
		devices = libicsneo.FindRemoteNeoDevices("localhost");
		
		if (devices.length == 0) 
		{
			LogDatabase.debug("Vnet", "libicsneo.FindRemoteNeoDevices Couldn't connect, no devices found", false);
			return false;
		}
		
		// Only the first device found is opened; any others are ignored.
		deviceHandle = libicsneo.OpenRemoteNeoDevice("localhost", devices[0], null, 0);
		if( deviceHandle != 0 )
		{
			libicsneo.EnableNetworkCom(deviceHandle, AppPreferences.getInstance().getBooleanPref(PreferenceKey.NETWORK_COMM_ENABLED, false)?1:0);
		}
		return (deviceHandle != 0);
	}
	
	/**
	 * Marks the task cancelled and cancels the timer. A cancelled java.util.Timer rejects new
	 * schedules and is not recreated here, so polling cannot be resumed on this instance.
	 */
	public void stopUpdates()
	{
		if(updateTimer != null)
		{
			updateTask.cancelled = true;
			updateTimer.cancel();
		}
	}
	
	/** Sets the Vnet date to the given date. */
	public synchronized /* throws VnetUnavailableException */ void syncClock(long time) throws VnetException
	{
		LogDatabase.output("Vnet", "Syncing clock to: (UTC) " + WiViUtils.formatTimestamp(time), false);
		
		//It doesn't matter what timezone the system thinks it is in.
		Calendar	systemDate = Calendar.getInstance();
		
		//Our new date is in UTC (i.e. always universal)
		systemDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		//Update the date
		systemDate.setTimeInMillis(time);
		
		//Prepare the date struct for Vnet
		icsSpyTime vnetTime = new icsSpyTime();
		// The year is sent as an offset from 2000 and cast to a byte, so only offsets 0 to 127
		// keep their value.
		vnetTime.year = (byte)(systemDate.get(Calendar.YEAR) - 2000); //Vnet counts years from 2000
		// Calendar.MONTH counts from 0, so January (0) is sent as 1.
		vnetTime.month = (byte)(systemDate.get(Calendar.MONTH)+1); //Why does Vnet have a 1 based month?
		vnetTime.day = (byte)systemDate.get(Calendar.DAY_OF_MONTH);
		vnetTime.hour = (byte)systemDate.get(Calendar.HOUR_OF_DAY); //Vnet expects 24 hr
		vnetTime.min = (byte)systemDate.get(Calendar.MINUTE);
		vnetTime.sec = (byte)systemDate.get(Calendar.SECOND);
		
		//Set the Vnet date
		setRtc(vnetTime);
		
		//Get the time from Vnet to ensure the setting worked
		icsSpyTime resultTime = getRtc();
		
		// The value read back is only logged; a mismatch with the requested time is not detected
		// here.
		LogDatabase.output("Vnet", "Clock set to: (UTC) " + TimeUtils.formatTime(resultTime), false);
	}

	/**
	 * Closing the handle makes every guarded call throw VnetUnavailableException. exitFieldUpgrade
	 * does not reopen it.
	 */
	public synchronized void enterFieldUpgrade()
	{
		LogDatabase.output("Vnet", "VNET connection: entering field upgrade mode", false);
		fieldUpgradeMode = true;
		closeDevice();
	}
	
	public synchronized void exitFieldUpgrade()
	{
		LogDatabase.output("Vnet", "VNET connection: exiting field upgrade mode", false);
		fieldUpgradeMode = false;
		upgradeDone = true;
	}
	
	/**
	 * The handle is closed before the server is stopped and reopened only after the server
	 * restarts. Any failing step returns false with the device left closed.
	 */
	public synchronized boolean restartServer()
	{
		closeDevice();
		
		if( neoViServer.stop() == false )
		{
			LogDatabase.debug("Vnet", "Couldn't stop neoVI Server", false);
			return false;
		}
		
		if( neoViServer.start() == false )
		{
			LogDatabase.debug("Vnet", "Couldn't start neoVI Server", false);
			return false;
		}
		
		if( openDevice() == false )
		{
			return false;
		}
		
		return true;
	}

	/**
	 * The error code is read first, but a recent sleep request takes precedence over it. Codes
	 * outside 0 to 1000 are reported as invalid, and unmapped codes become "#" plus the number,
	 * for example 99 gives "#99".
	 */
	final synchronized String getLastErrorMessage()
	{
		int errorCode = libicsneo.GetLastAPIError(deviceHandle);
		if (VSSALSpy.isPendantRecent())
		{
			return "Sleep recently requested";
		}

		if(errorCode < 0 || errorCode > 1000)
		{
			return "Error number not valid, device may be being reflashed";
		}
		
		String ret;
		
		switch(errorCode)
		{
			case 75:	ret = "No response from VNET"; break;
			case 215:	ret = "SD card not formatted"; break;
			case 214:	ret = "SD card not inserted"; break;
			case 216:	ret = "SD card write error"; break;
			case 217:	ret = "SD card read error"; break;
			case 218:	ret = "Script start error"; break;
			case 221:	ret = "Script clear error"; break;
			case 225:	ret = "Invalid application signal index"; break;
			case 226:	ret = "No script running"; break;
			default:	ret = "#" + errorCode; break;
		}
		
		return ret;
	}
	
	/**
	 * The library writes the signal value into a one-element array; only a return of 1 counts as
	 * success.
	 */
	public synchronized double getSignal(short searchID) throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		
		double vnetSignalTempRet[] = new double[1];
		int ret = libicsneo.GetWiVISignal(deviceHandle, searchID, vnetSignalTempRet);
		if ( ret == 1 )
		{
			return vnetSignalTempRet[0];
		}
		else
		{
			throw new VnetException(getLastErrorMessage());
		}
	}
	
	/**
	 * Only a return value of 0 is treated as failure here.
	 */
	public synchronized void writeAppSignal(int index, double value) throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		
		int vnetRet = libicsneo.ScriptWriteAppSignal(deviceHandle, index, value);
		if(vnetRet == 0) throw new VnetException(getLastErrorMessage());
	}
	
	/**
	 * The library fills the caller's data list according to the requested mode.
	 */
	public synchronized void requestInfo(CoreMiniWiVIComm mode,
			ArrayList data) throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		
		int vnetRet = libicsneo.RequestWiVIInfo(deviceHandle, mode, data);

		if(vnetRet == 0) throw new VnetException(getLastErrorMessage());
	}
	
	/** Updates the Vnet RTC to the specified time. */
	public synchronized void setRtc(icsSpyTime vnetDate) throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		
		int vnetRet = libicsneo.SetRTC(deviceHandle, vnetDate);
		if (vnetRet == 0)
		{
			throw new VnetException(getLastErrorMessage());
		}
	}
	
	public synchronized void setSignal(short signal, double value) throws VnetException 
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		
		int vnetSignalRet = libicsneo.SetWiVISignal(deviceHandle, signal, value);
		
		if( vnetSignalRet == 0 )
		{
			throw new VnetException(getLastErrorMessage());
		}
	}
	
	public synchronized void clearUploads(byte[] transferClearMask) throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		if(libicsneo.ClearWiVIUploads(deviceHandle, transferClearMask) == 0)
		{
			throw new VnetException(getLastErrorMessage());
		}
	}
	
	/** Returns true if the RTC is valid. Returns false if the RTC is 
	 * reset. */
	public synchronized boolean isRtcValid() throws VnetUnavailableException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		return ( libicsneo.CheckRTC(deviceHandle) == 0 );
	}
	
	public boolean isFire2Vnet(int networkID) throws VnetUnavailableException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		return libicsneo.VnetIsFire2Vnet(deviceHandle, networkID);
	}
	
	/**
	 * Overwrites slot 0 with the message and returns true only when the library reports exactly
	 * one message sent.
	 */
	public synchronized boolean transmit(AbstractMessage message, int netID) throws VnetUnavailableException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		messageBuffer.setItem(0, message);
		return libicsneo.TxMessages(deviceHandle, messageBuffer, netID, 1) == 1;
	}
	
	public boolean addListener(EventListener listener)
	{
		return listenerRegistry.addListener(listener);
	}
	
	public boolean removeListener(EventListener listener)
	{
		return listenerRegistry.removeListener(listener);
	}
	
	/**
	 * Returns false rather than throwing when the library does not return 1.
	 */
	public synchronized boolean enableNetworkCom(boolean enable) throws VnetUnavailableException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		return (libicsneo.EnableNetworkCom(deviceHandle, enable?1:0) == 1);
	}

	public boolean isFlexVnet(int networkID) throws VnetUnavailableException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		return libicsneo.VnetIsFlexVnet(deviceHandle, networkID);
	}
	
	/**
	 * Any return other than 1 is a failure, unlike writeAppSignal, which only rejects 0.
	 */
	public synchronized double readAppSignal(int signalID) throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		
        double val[] = new double[1];
        int ret = libicsneo.ScriptReadAppSignal(deviceHandle, signalID, val);
		if( ret != 1 ) throw new VnetException(getLastErrorMessage());
		
		return val[0];
	}
	
	public synchronized void clearScript() throws VnetException 
	{
		if(isOpen() == false) throw new VnetUnavailableException();

		if(libicsneo.ScriptClear(deviceHandle, 1) == 0)
		{
			throw new VnetException(getLastErrorMessage());
		}
	}

	/** Stop and free the device handle.
	 */
	public synchronized void closeDevice()
	{
		// The port is closed before the object is freed. The handle is then zeroed so that isOpen
		// reports false and openDevice can open the device again.
		if( deviceHandle != 0 )
		{
			libicsneo.ClosePort(deviceHandle);
			libicsneo.FreeObject(deviceHandle);
			deviceHandle = 0;
		}
	}
	
	public synchronized HashMap getChipNames() throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();

		// The map is created before the library call, so it is already non-null when the fill is
		// attempted.
		if(chipNameMap == null)
		{
			chipNameMap = new HashMap();
			if(libicsneo.GetChipNameMap(deviceHandle, chipNameMap) != 1)
			{
				throw new VnetException(getLastErrorMessage());
			}
			/*
			 * Little hack to change Core to Core FPGA
			 */
			if(chipNameMap.containsValue("Core"))
			{
				Iterator it = chipNameMap.keySet().iterator();
				
				String key = null;
				while(it.hasNext())
		      {
					String key_temp = (String)it.next();
					
					// Keys and values are cast to String, so the library must fill the map with
					// strings.
					if(((String)(chipNameMap.get(key_temp))).equals("Core"))
					{
						key = key_temp;
						break;
					}
		      }
				if(key != null)
				{
					chipNameMap.remove(key);
					chipNameMap.put(key, "Core FPGA");
				}
			}
		}
		return chipNameMap;
	}
	
	public synchronized HashMap getChipVersions() throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();

		if(chipVersionMap == null)
		{
			chipVersionMap = new HashMap();
			if(libicsneo.GetChipVersionMap(deviceHandle, chipVersionMap) != 1)
			{
					throw new VnetException(getLastErrorMessage());
			}
		}
		return chipVersionMap;
	}
	
	/**
	 * Unlike the chip maps, this is queried from the device on every call.
	 */
	public synchronized stAPIFirmwareInfo getFirmwareInfo() throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();

		stAPIFirmwareInfo info = new stAPIFirmwareInfo();
		int ret = libicsneo.GetHWFirmwareInfo(this.deviceHandle, info);
		if(ret != 1)
		{
			throw new VnetException(getLastErrorMessage());
		}
		return info;
	}
	
	public synchronized String getLogDataStream() throws VnetUnavailableException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		return libicsneo.GetLogDataStream(deviceHandle);
	}
	
	/** Sectors the device can still write before it reaches the next pending upload. */
	public long getRemainingSectors()
	{
		return remainingSectors;
	}

	/** Get the RTC time. */
	public synchronized icsSpyTime getRtc() throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();

		icsSpyTime date = new icsSpyTime();
		int ret = libicsneo.GetRTC(deviceHandle, date);
		if(ret == 0)
		{
			throw new VnetException(getLastErrorMessage());
		}
		return date;
	}

	/** Returns the buzzer signal. */
	public synchronized double getBuzzerSignal() throws VnetUnavailableException
	{
		if(isOpen() == false) throw new VnetUnavailableException();

		double[] ret = new double[1];
		// Returns -1 when the read fails instead of throwing, so callers must treat -1 as the
		// failure value.
		if(libicsneo.GetWiVIBuzzerSignal(deviceHandle, ret) == 1)
		{
			return ret[0];	
		}
		
		return -1;
	}

	/** Returns true if the device is connected and ready. */
	public boolean isOpen()
	{
		return (deviceHandle != 0);
	}
	
	/** Returns true if the device is busy (in-progress
	 * upload, log capture, etc..) 
	 */
	public boolean isBusy()
	{
		// The device is busy if uploading is enabled, the buffer holds data or the current sector
		// is nonzero; all three are CoreMiniManager values from its last update.
		return (vnetStatus.isEnabled() ||
				vnetStatus.getBufferSize() != 0 ||
				vnetStatus.getCurrentSector() != 0);
	}
	
	/** Returns true if the device is done connecting and
	 * ready to be used.
	 */
	public boolean isReady()
	{
		return ready;
	}
	
	/** Returns true if the device is currently uploading. */
	public boolean isUploading()
	{
		// Uses the same enabled flag as isScriptRunning, so the two methods always agree.
		return vnetStatus.isEnabled();
	}
	
	/** Returns true if the script is running. */
	public boolean isScriptRunning()
	{
		return vnetStatus.isEnabled();
	}
	
	/** Returns true if a script is loaded and can run. */
	public boolean isScriptEnabled()
	{
		return vnetStatus.isScriptRunnable();
	}
	
	/** Returns the number of captures the script has made. */
	public long getCaptureCount()
	{
		return vnetStatus.getCaptureCount();
	}
	
	/**
	 * The one-byte state returned by PrepareScriptLoad is widened with its sign, so a byte of 0xFF
	 * comes back as -1.
	 */
	public synchronized int getScriptState() throws VnetException
	{
		if(isOpen() == false) throw new VnetUnavailableException();
		byte[] message = new byte[1];
		int ret = libicsneo.PrepareScriptLoad(deviceHandle, message);
		if(ret != 1)
		{
			throw new VnetException(getLastErrorMessage());
		}
		return message[0];
	}

	public void markUpgradeDone()
	{
		upgradeDone = true;
	}

	/**
	 * The SD card signature is checked before the open check, so a missing script is reported even
	 * when no device is open.
	 */
	public synchronized void startScript() throws IOException 
	{
		if(!SdCardReader.getInstance().checkSignature())
		{
			throw new ScriptNotLoadedException();
		}
		if(isOpen() == false) throw new VnetUnavailableException();

		int ret = libicsneo.ScriptStart(deviceHandle, 1);
		if(ret == 0)
		{
			throw new VnetException(getLastErrorMessage());
		}
	}

	/**
	 * Uses the same ordering as startScript: the signature check comes before the open check, and
	 * a stop return of 0 becomes a VnetException.
	 */
	public synchronized void stopScript() throws IOException 
	{
		if(!SdCardReader.getInstance().checkSignature())
		{
			throw new ScriptNotLoadedException();
		}
		if(isOpen() == false) throw new VnetUnavailableException();

		int ret = libicsneo.ScriptStop(deviceHandle);
		if(ret == 0)
		{
			throw new VnetException(getLastErrorMessage());
		}
	}
	
}
