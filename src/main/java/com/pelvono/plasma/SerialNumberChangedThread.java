/*
 * Rewrites /system/build.prop so that ro.serialno matches the service's serial number. It first
 * makes the file owned by system via su, then reads every line into memory except those starting
 * with ro.serialno. It appends a fresh ro.serialno line and overwrites the file. Any exception is
 * printed and ends the thread.
 */
package com.pelvono.plasma;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class SerialNumberChangedThread extends Thread {
	final PlasmaService plasmaService;
	
	SerialNumberChangedThread(PlasmaService plasmaService) {
		this.plasmaService = plasmaService;
	}
	
	public void run() {
		Log.e(PlasmaService.TAG, "Serial number in Android does not match VNET! Syncing");
		try {
			Process chownBuildProcess = Runtime.getRuntime().exec(new String[]{"su", "0", "sh", "-c", "chown system /system/build.prop"});
			// Waits for the ownership change to finish before the file is opened.
			chownBuildProcess.waitFor();
			
			FileInputStream buildPropIn = new FileInputStream("/system/build.prop");
			BufferedReader buildPropBR = new BufferedReader(new InputStreamReader(buildPropIn));
			
			ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
			OutputStreamWriter buildPropOut = new OutputStreamWriter(tempOut);

			String newLine = String.format("%n");
			
			String line = null;
			
			while((line = buildPropBR.readLine()) != null) {
				if(!line.startsWith("ro.serialno")) buildPropOut.write(line + newLine);
			}
			
			buildPropIn.close();
			
			// The new property goes last, after all the retained lines.
			buildPropOut.write(String.format("ro.serialno=%d%n", plasmaService.getPlasmaSerialNumber()));
			
			buildPropOut.flush();
			
			// The whole file was built in memory first, so reading is finished before
			// FileOutputStream truncates it.
			FileOutputStream buildPropFileOut = new FileOutputStream("/system/build.prop");
			buildPropFileOut.write(tempOut.toByteArray());

			buildPropFileOut.close();
			Log.i(PlasmaService.TAG, "Updated build.prop with new ro.serialno. Build.SERIAL will be correct on next reboot");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
