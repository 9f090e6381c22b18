/*
 * Static native bindings into the lz4 library, which loads when the class initializes. initialize
 * returns an int session that stream, streamVSA and close take.
 */
package com.pelvono.lz4;

public class liblz4 {
	static {
		System.loadLibrary("lz4");
	}
	
	public static native int initialize(String filePath,int bufferSize);
	public static native boolean close(int session);
	public static native boolean stream(int session, byte[] buffer, int bufferSize, int session_indexFileIndex);
	public static native boolean streamVSA(int session, byte[] buffer, int bufferSize, int session_indexFileIndex, short vsa_HardwareConfigurationDeviceIndex);
}
