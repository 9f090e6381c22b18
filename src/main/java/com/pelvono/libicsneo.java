/*
 * Exposes the native icsneo library to Java as one static API: a static initializer loads the
 * shared library when the class is first used, and most of the native methods take an int hObject
 * as their first argument. OpenNeoDevice and OpenRemoteNeoDevice are plain Java wrappers that
 * unpack a NeoDevice's fields into primitives, so their private native counterparts take only
 * primitives, a byte array and booleans. Structured data crosses the boundary as NativeStruct
 * subclasses, message buffers, maps, lists or arrays handed to the native side by reference.
 * FindNeoDevices and FindRemoteNeoDevices return NeoDevice arrays, and their elements are the
 * records the two open wrappers accept.
 */
package com.pelvono;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

final public class libicsneo {

	static {
		// Catching Throwable rather than only UnsatisfiedLinkError keeps class initialization from
		// failing, so the class still loads when the library is absent. In that case the error is
		// only logged, and any native method called later throws UnsatisfiedLinkError at the call
		// site instead.
		try
		{
		    System.loadLibrary("icsneo");
		}
		catch (Throwable e){
		    e.printStackTrace();
		    Log.e("libicsneo", "libicsneo.so missing. This is bad.");
		}
    }

    public native static void printSizes();

	/**
	 * Package-private, so only classes in com.pelvono can allocate or free icsSpyMessageBuffer
	 * instances through these.
	 */
	static native icsSpyMessageBuffer allocateMessageBuffer(int numMessages);
    static native void freeMessageBuffer(icsSpyMessageBuffer msgs);

	public static int GetMessages(int hObject, icsSpyMessageBuffer Messages, NativeConstants constants) {
		throw null;
	}
	private native static int GetMessagesModified(int hObject, icsSpyMessageBuffer Messages, int[] sizes);

	/**
	 * Unpacks the device record in the order type, handle, numberOfClients, ID, maxAllowedClients
	 * that OpenNeoDeviceModified declares. A null neoDevice throws NullPointerException here,
	 * before any native code runs. hObject is passed as an array reference, so the native side can
	 * write into it and the caller can read the result after the call.
	 */
	public static int OpenNeoDevice(NeoDevice neoDevice, byte[] hObject, boolean writeErrors, boolean continueError) {
		return OpenNeoDeviceModified(neoDevice.DeviceType, neoDevice.Handle, neoDevice.NumberOfClients, neoDevice.ID,
			neoDevice.MaxAllowedClients, hObject, writeErrors, continueError);
	}
	private native static int OpenNeoDeviceModified(int type, int handle, int numberOfClients, int devId,
			int maxAllowedClients, byte[] hObject, boolean writeErrors, boolean continueError);
	/**
	 * Uses the same unpacking as OpenNeoDevice, with ipAddress placed first and the trailing int i
	 * forwarded unchanged.
	 */
	public static int OpenRemoteNeoDevice(String ipAddress, NeoDevice neoDevice, byte[] hObject, int i) {
		return OpenRemoteNeoDeviceModified(ipAddress, neoDevice.DeviceType, neoDevice.Handle, neoDevice.NumberOfClients,
			neoDevice.ID, neoDevice.MaxAllowedClients, hObject, i);
	}
	private native static int OpenRemoteNeoDeviceModified(String ipAddress, int type, int handle,
			int numberOfClients, int devId, int maxAllowedClients, byte[] hObject, int i);

	public native static NeoDevice[] FindNeoDevices(int devicesToFind);
	public native static NeoDevice[] FindRemoteNeoDevices(String ipAddress);

	public native static int RequestEnterSleepMode(int hObject, int type, int timeForNeoVIPlayback, int forceSleep);
	public native static int ClearWiVIUploads(int hObject, byte[] callbackFunction);
	public native static int ScriptStop(int hObject);
	/**
	 * uploads is a raw ArrayList, so its element type is not checked at compile time. The native
	 * side receives the caller's list object itself, not a copy.
	 */
	public native static int RequestWiVIInfo(int hObject, CoreMiniWiVIComm config, ArrayList uploads);
	public native static int SetBitRate(int hObject, int baudrate, int index);
	public native static void ShutdownAPI();
	public native static void InitializeAPI();
	/**
	 * Java passes primitives by value, so array parameters such as SpySize here, and the int[] and
	 * double[] parameters below, are how the native side hands back extra values. The caller
	 * allocates the array and reads it after the call returns.
	 */
	public native static int ReadSDCard(int nHObject, int nCard, byte[] pIcsSpyMessage, int[] SpySize);
	public native static boolean VnetIsFireVnet(int hObject, int vnet);
	public native static boolean VnetIsFire2Vnet(int hObject, int vnet);
	public native static boolean VnetIsFlexVnet(int hObject, int vnet);
	public native static int WriteSDCard(int nHObject, int nCard, byte[] pIcsSpyMessage);
	public native static int GetLastAPIError(int hObject);
	public native static int ScriptGetScriptStatus(int hObject, int[] iScriptStatus);
	public native static int ClosePort(int hObject);
	public native static int GetTimeStampForMsgPointer(int hObject, int pointer, double[] TimeSystemTimeStamp);
	public native static int GetHWFirmwareInfo(int hObject, stAPIFirmwareInfo firmwareInfo);
	public native static int GetAllChipVersions(int hObject, stChipVersions chipVersions);
	/**
	 * The map is passed by reference, so entries the native side puts into it stay visible to the
	 * caller. Its values are boxed Byte[] arrays, not byte[].
	 */
	public native static int GetChipVersionMap(int hObject, HashMap<Integer, Byte[]> chipInfoMap);
	public native static int GetChipNameMap(int hObject, HashMap<Integer, String> chipNameMap);
	public native static int GetTextApi(int hObject, byte[] returnSize, int stringSize);
	public native static int SendTextApi(int hObject, byte[] input);
	/**
	 * The trailing [] after the parameter list is the legacy array-return syntax, so the return
	 * type is int[], the same as declaring int[] GetErrorMessages(int hObject).
	 */
	public native static int GetErrorMessages(int hObject)[];
	public native static int GetWiVISignal(int hObject, short signalId,  double[]AppSignalReadData);
	public native static int SetWiVISignal(int hObject, short signalId, double value);
	public native static int GetWiVIBuzzerSignal(int hObject, double[] buzzerSignal);
	public native static int ScriptReadAppSignal(int hObject, int signalId, double[] AppSignalReadData);
	public native static int GetVnetAgnosticNetid(int hObject);
	public native static int GetVnetNetid(int hObject, int pos);
	public native static int GetVnetPos(int hObject);
	public native static void FreeObject(int hObject);
	public native static int WaitForRxMessagesWithTimeOut(int hObject, int timeout);
	public native static int GetSerialNumber(int hObject, int[] SerialNumber);
	public native static int CheckRTC(int hObject);
	public native static int GetRTC(int hObject, icsSpyTime time);
	public native static int SetRTC(int hObject, icsSpyTime time);
	public native static int TxMessages(int hObject, icsSpyMessageBuffer pMessages, int nNetworkID, int nNumMessages);
	public native static int J2534Cmd(int hObject, byte[] InBuffer, int inLength, byte[] OutBuffer);
	public native static int GetNetworksAreEnabled(int hObject, int[] arrNetworksAreOn);
	public native static int EnableNetworkComEx(int hObject, int Network, int pComEnableArray);
	public native static int EnableNetworkCom(int hObject, int Network_ID_For_Com_Enable);
	public native static int EnableNetworkRXQueue(int hObject, int bOn);
	public native static int PrepareScriptLoad(int hObject, byte[] data);
	public native static int ScriptLoad(int hObject, byte[] data, int size);
	public native static int ScriptLoadReadBin(int hObject, byte[] data, int size);
	public native static int ScriptStart(int hObject, int location);
	public native static int ScriptWriteAppSignal(int hObject, int signalId, double motorPWMVoltage);
	public native static int ISO15765DisableNetworks(int hObject);
	public native static int ISO15765EnableNetworks(int hObject, int vnets);
	/**
	 * The message's byte layout is set by stCM_ISO157652_TxMessage.toNative and fromNative, 4126
	 * bytes in all.
	 */
	public native static int ISO15765TransmitMessage(int hObject, int netId, stCM_ISO157652_TxMessage message, int index);

	public native static int ScriptReadISO157652TxMessage(int hObject, int index, stCM_ISO157652_TxMessage pMessage);
	public native static int ScriptWriteISO157652TxMessage(int hObject, int index, stCM_ISO157652_TxMessage pMessage);
	public native static int ScriptWriteISO157652RxMessage(int hObject, int index, stCM_ISO157652_RxMessage pMessage);
	public native static int ScriptReadISO157652RxMessage(int hObject, int index, stCM_ISO157652_RxMessage pMessage);
	public native static int ScriptWriteTxMessage(int hObject, int index, AbstractMessage message);
	public native static int ScriptReadTxMessage(int hObject, int index, AbstractMessage message);
	/**
	 * The Rx variants take two AbstractMessage objects, a message and a header, while the Tx
	 * variants take one.
	 */
	public native static int ScriptWriteRxMessage(int hObject, int index, AbstractMessage message, AbstractMessage headerMessage);
	public native static int ScriptReadRxMessage(int hObject, int index, AbstractMessage pMessage, AbstractMessage Header);
	public native static int ScriptStartFBlock(int hObject, int function);
	public native static int ScriptStopFBlock(int hObject, int function);
	public native static int ScriptGetFBlockStatus(int hObject, int function, int[] status);
	public native static int ScriptGetScriptStatusEx(int hObject, int[] Status1, int[] Status2);
	public native static int SetFireSettings(int hObject, SFireSettings pFire, int nSize);
	public native static int SetFireVnetSettingsForVnet(int hObject, SFireVnetSettings pFire, int vnet, int nSize);
	public native static int GetFireVnetSettingsForVnet(int hObject, SFireVnetSettings pFire, int nSize);
	public native static int GetFireSettings(int hObject, SFireSettings pFire);
	public native static String GetLogDataStream(int hObject);
	public native static int GetMessageData(int hObject, byte[] message);
	public native static int GetMessageNumberBytesData(int hObject);
	public native static int GetMessageArbID(int hObject);
	public native static int GetMessageNetwork(int hObject);
	/**
	 * double time[] is the C-style spelling of double[] time and means the same thing.
	 */
	public native static int GetTimeStampForMsg(int hObject, AbstractMessage message, double time[]);
	public native static int ScriptClear(int hObject, int Scriptslot);
}
