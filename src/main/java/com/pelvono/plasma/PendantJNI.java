/*
 * Loads the ffmpeg and pendant native libraries when the class is first used and sets LOADED only
 * if both load; errors are printed, not thrown.
 */
package com.pelvono.plasma;

class PendantJNI {
	static boolean LOADED = false;
	static {	
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("pendant");
			LOADED = true;
		}
		catch(Error error) {
			error.printStackTrace();
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	
	static native boolean openPendant();
	static native boolean openMic();
	static native int getButtonState();
	static native void setBuzzer(boolean buzz);
	static native void closePendant();
	
	/**
	 * Empty; calling it just forces the static loading above to run.
	 */
	static void load() {}
}
