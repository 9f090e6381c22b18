/*
 * Implements the plasma binder service. systemReady, under a lock, finds the first attached device
 * through libicsneo and copies its serial number and real-time clock into this service and the
 * system clock. It then starts the PendantThread, whose atomics answer the pendant queries. Audio
 * recording runs as a separate su process held in recordingProcess: startPendantAudioRecord sets
 * it and killAllRecording clears it. The pendant thread also calls killAllRecording each time the
 * pendant opens.
 */
package com.pelvono.plasma;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.pelvono.NeoDevice;
import com.pelvono.icsSpyTime;
import com.pelvono.libicsneo;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A system service that syncs the serial number and clock from the VNET and
 * handles the pendant button and audio recording.
 */
public final class PlasmaService extends IPlasmaService$Stub {

	final static boolean DEBUG = false;
	final static String TAG = "PlasmaService";
	public static final String ACTION_PENDANT_BUTTON_PUSH = "com.pelvono.plasma.action.PENDANT_BUTTON_PUSH";
	
	final Context context;
	private final Object lock = new Object();
	private int plasmaSerialNumber = 0;
	private final PendantThread pendantThread;

	public PlasmaService(Context context) {
		pendantThread = new PendantThread(this);
		this.context = context;

	}

	/**
	 * Opens the device, then reads the serial and RTC separately. The port is closed in finally
	 * whenever it was opened. A failed read leaves the matching field null, so callers check each
	 * field.
	 */
	static NeoDeviceInfo getNeoDeviceInfo(NeoDevice device) {
		NeoDeviceInfo info = new NeoDeviceInfo();
		int connectionID = 0;
		try {
			connectionID = libicsneo.OpenNeoDevice(device, null, false, false);
			if(connectionID == 0) {
				Log.e(TAG, "ERROR: COULD NOT CONNECT TO VNET -- SERIAL NUMBER AND RTC WRONG");
			} else {
				int[] serialNumber = new int[1];
				if(libicsneo.GetSerialNumber(connectionID, serialNumber) == 1) {
					info.serialNumber = serialNumber[0];
				}
				
				icsSpyTime time = new icsSpyTime();
				if(libicsneo.GetRTC(connectionID, time) == 1) {
					info.rtc = time;
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		} finally {
			if(connectionID != 0) {
				libicsneo.ClosePort(connectionID);
			}
		}
		
		return info;
	}
	
	Process recordingProcess = null;
	
	/**
	 * Besides destroying the tracked process, kills every alsa_arecord process by name, so
	 * recorders not held in recordingProcess stop too.
	 */
	final void killAllRecording() {
		if(recordingProcess != null) {
			recordingProcess.destroy();
		}
		
		recordingProcess = null;
		
		try {
			Runtime.getRuntime().exec(new String[]{"su", "0","busybox","killall", "alsa_arecord"});
		}
		catch (IOException e) {
			e.printStackTrace();
		}       	
	}
	
	@Override
	public boolean getPendantPressedState() {
		// Reports false while the pendant is closed, whatever the last debounced state was.
		if(!pendantIsOpen()) return false;
		return pendantThread.debouncedState.get();
	}
	
	@Override
	public int getPlasmaSerialNumber() {
		return plasmaSerialNumber;
	}
	
	@Override
	public boolean pendantAudioIsRecording() {
		if(!pendantIsOpen()) return false;
		return recordingProcess != null;
	}
	
	@Override
	public boolean pendantIsOpen() {
		return pendantThread != null && pendantThread.pendantOpen.get();
	}
	
	void setSerialNumberAndRTC() {
		try {
			// The VNeTRadio will be the first device on the list
			NeoDevice[] devices = libicsneo.FindNeoDevices(-1);
			if(devices != null && devices.length > 0) {
				NeoDeviceInfo info = getNeoDeviceInfo(devices[0]);
				if(info.serialNumber != null) {
					plasmaSerialNumber = info.serialNumber;
					Log.i(TAG, String.format("Plasma serial number is %d", plasmaSerialNumber));
					// Build.SERIAL is compared against the decimal string form of the serial.
					if(!String.valueOf(plasmaSerialNumber).equals(Build.SERIAL)) {
						// Build.SERIAL doesn't match the VNET, so rewrite build.prop in the background
						new SerialNumberChangedThread(this).start();
					}
				}
				
				if(info.rtc != null) {
					Log.d(TAG, String.format("VNET RTC is: Year=%d, Month=%d, Day=%d, Hour=%d, Minute=%d, Second=%d", 
							info.rtc.year, info.rtc.month, info.rtc.day, info.rtc.hour, info.rtc.min, info.rtc.sec));
					
					// The RTC is read as UTC. clear() zeroes the milliseconds and any leftover
					// fields before set.
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.clear();
					// The RTC year counts from 2000 and the month from 1. For example, year 7 and
					// month 1 become Calendar year 2007 and month index 0.
					cal.set(2000 + info.rtc.year, info.rtc.month - 1, info.rtc.day, info.rtc.hour, info.rtc.min, info.rtc.sec);
					// Returns false if the clock could not be set; in that case nothing is logged.
					if(SystemClock.setCurrentTimeMillis(cal.getTimeInMillis())) {
						Log.i(TAG, "Synced date/time to "+cal.toString()+" from VNET");
					}
				}
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public boolean startPendantAudioRecord(String fileName, int numberOfSeconds) {
		if(!pendantIsOpen()) return false;
		if(recordingProcess != null) return false;		
		// Shares the polling thread's lock so the two reads don't overlap. A negative state means
		// the pendant can't be read, so recording isn't started.
		synchronized(pendantThread.buttonPollLock) {
			if(PendantJNI.getButtonState() < 0) return false;
		}
		Runtime r = Runtime.getRuntime();
		try {
			// Links alsa_arecord to alsa_aplay and makes it executable; exec returns without
			// waiting for these commands.
			r.exec(new String[]{"su", "0","ln","-s", "/system/bin/alsa_aplay", "/system/bin/alsa_arecord"});
			r.exec(new String[]{"su", "0","chmod","777", "/system/bin/alsa_arecord"});
			// Records 44.1 kHz signed 16-bit little-endian WAV from ALSA device hw:1,0 into
			// fileName with a duration of 9999 seconds. The recording runs until
			// stopPendantAudioRecord or killAllRecording ends it.
			recordingProcess = new ProcessBuilder("su", "0","alsa_arecord","-t","wav","-d","9999","-r","44100","-f","S16_LE","-v",fileName,"-D","hw:1,0").start();
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	public boolean stopPendantAudioRecord() {
		if(!pendantIsOpen()) return false;
		if(recordingProcess == null) return false;
		killAllRecording();
		return true;
	}	

	/**
	 * Call only once, because starting the same Thread a second time throws
	 * IllegalThreadStateException.
	 */
	public void systemReady() {
		synchronized(lock) {
			setSerialNumberAndRTC();
			pendantThread.start();
		}
	}
}
