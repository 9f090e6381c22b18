/*
 * Exposes a J2534 pass-through API as static native methods backed by a native library loaded when
 * the class is initialised. Devices, channels, filters and periodic messages are named by int IDs
 * that the native side returns. Single-element arrays act as output slots for values such as new
 * IDs or message counts. Message batches travel in PASSTHRU_MSGBuffer objects, which this class
 * also allocates and frees natively.
 */
package com.pelvono;

import android.util.Log;

public class J2534 {
	
	static {
		// A load failure is only logged, so class setup still completes; calling any native method
		// afterwards then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("icsneo");
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e("libicsneo", "libicsneo.so missing. This is bad.");
		}
	}

	/**
	 * pDeviceID is filled by the native call, so the caller passes an array of length at least one
	 * and reads index 0 afterwards.
	 */
	public static native int PassThruOpen(Object pName, int[] pDeviceID);
	public static native int PassThruClose(int DeviceID);
	public static native int PassThruConnect(int DeviceID, int ProtocolID, int Flags, int BaudRate, int[] pChannelID);
	public static native int PassThruDisconnect(int ChannelID);
	
	public static native int PassThruStartMsgFilter(int ChannelID, int FilterType, PASSTHRU_MSG pMaskMsg, PASSTHRU_MSG pPatternMsg, PASSTHRU_MSG pFlowControlMsg, int[] pFilterID);
	public static native int PassThruStopMsgFilter(int ChannelID, int FilterID);
	
	/**
	 * pNumMsgs carries a message count into and out of the native call.
	 */
	public static native int PassThruReadMsgs(int ChannelID, PASSTHRU_MSGBuffer pMsgs, int[] pNumMsgs, int Timeout);
	public static native int PassThruWriteMsgs(int ChannelID, PASSTHRU_MSGBuffer pMsgs, int[] pNumMsgs, int Timeout);
	
	// Spelling must match the native symbol.
	public static native int PassThruStartPeroidicMsg(int ChannelID, PASSTHRU_MSG pMsg, int[] pMsgID, int TimeInterval);
	public static native int PassThruStopPeriodicMsg(int ChannelID, int MsgID);
	
	public static native int PassThruIoctl(int ChannelID, int IoctlID, Object[] pInput, Object[] pOutput);
	
	public static native int PassThruReadVersion(int DeviceID, String[] pFirmwareVersion, String[] pDllVersion, String[] pApiVersion);
	public static native int PassThruGetLastError(String[] pErrorDescription);
	
	public static native int PassThruSetProgrammingVoltage(int DeviceID, int PinNumber, int Voltage);

	/**
	 * Package-private: PASSTHRU_MSGBuffer.allocate and finalize are the callers that pair
	 * allocation with release.
	 */
	static native PASSTHRU_MSGBuffer allocateMessageBuffer(int length);
	static native void freeMessageBuffer(PASSTHRU_MSGBuffer pMsgs);
}
