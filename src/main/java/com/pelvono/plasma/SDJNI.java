/*
 * Native bindings to the mmio_sd library for raw SD card sector access, loaded on first use;
 * LoggerSDCard drives open, read, write and the reconnect checks.
 */
package com.pelvono.plasma;

class SDJNI {
	static { 
		System.loadLibrary("mmio_sd");
	}
	
	static native boolean open(int deviceOrSize, long[] sdCardStatus);
	static native boolean read(long startSector, byte[] buffer, int offset, int sectors);
	static native boolean readForCompression(long startSector, byte[] buffer, int offset, int sectors);
	static native boolean write(long startSector, byte[] buffer, int offset, int len);
	static native void close();
	static native boolean cardIsConnected();
	static native int getReconnectCount();
	
	/**
	 * Empty; calling it only triggers the static load.
	 */
	static void load() {}
}
