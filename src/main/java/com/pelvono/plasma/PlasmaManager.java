/*
 * Wraps the plasma service binder for clients. Each call forwards to IPlasmaService and returns
 * false or 0 when the remote call throws RemoteException. The interface is cached in a static
 * field by the first manager constructed, so later instances reuse it and ignore their own binder.
 * readLoggerSDCard bypasses the service and opens the first SD card device directly in the
 * caller's process.
 */
package com.pelvono.plasma;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

/**
 * Manager class for communicating with the VNetRadio PlasmaService.
 * 
 * 
 */
public class PlasmaManager {
	public static final String PLASMA_SERVICE = "plasma";

	public static final String ACTION_PENDANT_BUTTON_PUSH = "com.pelvono.plasma.action.PENDANT_BUTTON_PUSH";

	public static final String ACTION_VNET_STATUS_CHANGED = "com.pelvono.plasma.action.VNET_STATUS_CHANGED";
	public static final String CATEGORY_FIRE_VNET = "com.pelvono.plasma.category.FIRE_VNET";
	public static final String EXTRA_VNET_ID = "com.pelvono.plasma.extra.VNET_ID";
	public static final String EXTRA_CONNECTED = "com.pelvono.plasma.extra.CONNECTED";

	private static IPlasmaService sService;

	public PlasmaManager(IBinder service) {
		if (sService == null) {
			sService = IPlasmaService$Stub.asInterface(service);
		}
	}

	public boolean getPendantPressedState() {
		try {
			return sService.getPendantPressedState();
		}
		catch (RemoteException e) {
			return false;
		}
	}
	
	public int getPlasmaSerialNumber() {
		try {
			return sService.getPlasmaSerialNumber();
		}
		catch (RemoteException e) {
			// 0 also means unknown, which matches the service's initial value before a serial is
			// read.
			return 0;
		}
	}
	
	public boolean pendantAudioIsRecording() {
		try {
			return sService.pendantAudioIsRecording();
		}
		catch (RemoteException e) {
			return false;
		}
	}

	public boolean pendantIsOpen() {
		try {
			return sService.pendantIsOpen();
		}
		catch (RemoteException e) {
			return false;
		}
	}
	
	/**
	 * Throws IOException if the card is absent or badly formatted; the caller must close the
	 * returned stream.
	 */
	public LoggerSDCard readLoggerSDCard() throws IOException {
		return new LoggerSDCard(LoggerSDCard.DEVICE_SDCARD1);
	}

	public boolean startPendantAudioRecord(String fileName, int mode) {
		try {
			return sService.startPendantAudioRecord(fileName, mode);
		}
		catch (RemoteException e) {
			return false;
		}
	}

	public boolean stopPendantAudioRecord() {
		try {
			return sService.stopPendantAudioRecord();
		}
		catch (RemoteException e) {
			return false;
		}
	}
}
