/*
 * For each listed native library bundled with the app, compares the app's copy with the one under
 * /system/lib. When they differ, it runs a root shell sequence: remount the root filesystem
 * writable, copy the file, remount it read-only, then sync. If any copy sequence finishes without
 * an exception, the device is rebooted once after the loop so the updated libraries are loaded.
 */
package com.pelvono.wivi;

import common.util.text.log.LogText;

import com.pelvono.wivi.device.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the app's native libraries to the system library directory when they differ,
 * and reboots the device if any were updated.
 */
public class SystemLibraryUpdater implements Runnable {

    private static final String[] LIBRARY_NAMES = {
            "libicsneo.so",
            "libneoviserver.so"
    };

    @Override
    public void run() {

        boolean needReboot = false;
        // The directory where the installed package's native libraries are unpacked.
        final File libPath = new File(App.getContext().getApplicationInfo().nativeLibraryDir);

        for (final String libName : LIBRARY_NAMES) {

            final File apkLibrary = new File(libPath, libName);

            if (!apkLibrary.exists()) {
                LogDatabase.error("UpdateSystemLibraries", "Failed to update system library " + libName + " - library doesn't exist");
                continue;
            }

            final File systemLibrary = new File("/system/lib", libName);
            // Only existence and byte length are compared, so a changed library with the same
            // length is not copied.
            if (!systemLibrary.exists() || systemLibrary.length() != apkLibrary.length()) {

                LogDatabase.output("UpdateSystemLibraries", "Updating system library \"" + libName + "\"", false);

                final List<String> shellCommands = new ArrayList<>();
                shellCommands.add("mount -o remount,rw rootfs /;");
                shellCommands.add(LogText.newBuilder("busybox cp \"").append(apkLibrary.getPath()).append("\" \"").append(systemLibrary.getPath()).append("\";").toString());
                shellCommands.add("mount -o remount,ro rootfs /;");
                shellCommands.add("sync;");
                try {
                    WiViUtils.runSuAndWait(shellCommands);
                    // Set only after the shell commands return without throwing, so a failed copy
                    // does not by itself cause a reboot.
                    needReboot = true;
                } catch (Exception e) {

                    final String exceptionLog = LogText.newBuilder("Failed to update system library: ").append(e.getMessage()).toString();
                    LogHandlerThread.log(LogLevel.ERROR, "UpdateSystemLibraries", exceptionLog);

                }
            }
        }

        if (needReboot) {
            // Passing true writes the entry straight to the database, so it is stored before the
            // reboot rather than left waiting in the log thread queue.
            LogDatabase.output("UpdateSystemLibraries", "Rebooting Android to apply system library updates", true);
            DeviceInfo.rebootDevice();
        }

    }
}
