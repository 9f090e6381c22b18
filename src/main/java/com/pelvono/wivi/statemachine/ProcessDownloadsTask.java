/*
 * Processes finished downloads one at a time. run() repeatedly takes the oldest download in
 * DOWNLOADED status for the current device-open state, marks it EXECUTING and picks a handler from
 * the name suffix. vs3zip files are validated and written as a coremini script by loadScript, kitt
 * archives are unpacked and turned into Kitt stages, and apk files are queued for install as a
 * script stage. Each handler yields a DownloadResult, which run() turns into a log line, a PENDED
 * status, or deletion with an alert.
 */
package com.pelvono.wivi.statemachine;

import android.util.Log;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.device.CoreMiniHeader;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.VnetException;
import com.pelvono.wivi.download.DownloadDb;
import com.pelvono.wivi.download.DownloadItem;
import com.pelvono.wivi.download.DownloadStatus;
import com.pelvono.wivi.kitt.KittManager;
import com.pelvono.wivi.kitt.KittStage;
import com.pelvono.wivi.kitt.StageDb;
import com.pelvono.wivi.kitt.StageType;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

/**
 * Job to process all downloads, either immediately or pended
 */
class ProcessDownloadsTask implements Runnable {
    final DownloadProcessor processor;

    ProcessDownloadsTask(final DownloadProcessor processor) {
        this.processor = processor;
    }

    /**
     * Returns FAILURE when validation, the script-state query or the write fails, and PENDED when
     * a queued behavior must wait for uploads. Otherwise it returns SUCCESS, even when saving the
     * script copy fails.
     */
    private DownloadResult loadScript(DownloadItem download) {
        File processDir;
        try {
            // Validation compares against the firmware version as it stands now, before the wait
            // loop below runs.
            processDir = validateScript(download);
        } catch (Exception e) {
            LogDatabase.error(processor.getLogTag(), "Failed to validate new script: " + e.getMessage());
            return DownloadResult.FAILURE;
        }

        // The behavior comes from SCRIPT_LOAD_BEHAVIOR, defaulting to IMMEDIATE, and is passed to
        // CoreMiniManager before any check.
        int defaultBehavior = Server.DownloadStart.Behavior.IMMEDIATE.getNumber();
        Server.DownloadStart.Behavior downloadBehavior = Server.DownloadStart.Behavior.valueOf(
                AppPreferences.getInstance().getIntPref(PreferenceKey.SCRIPT_LOAD_BEHAVIOR,
                        defaultBehavior));
        CoreMiniManager coreMiniManager = CoreMiniManager.INSTANCE;
        coreMiniManager.setDownloadBehavior(downloadBehavior);
        // Pending uploads hold back the script only when the version is unsupported and the
        // behavior is CURRENTLY_QUEUED or ALL_QUEUED; other behaviors never pend.
        if (!coreMiniManager.isVersionSupported()) {
            if (downloadBehavior == Server.DownloadStart.Behavior.CURRENTLY_QUEUED || downloadBehavior == Server.DownloadStart.Behavior.ALL_QUEUED) {
                if (processor.dataEventHub.countUploads(null) != 0) {
                    return DownloadResult.PENDED;
                }
            }
        }

        VnetDevice vnet = VnetDevice.getInstance();

        // Wait for the vnet to be open and to report a coremini version
        final int MAX_CONNECT_RETRIES = 10;
        // The loop runs up to 10 sleeps of 10 s, so about 100 s at most. It ends early once the
        // vnet is open with a nonzero version, and after the last retry processing continues
        // regardless.
        for (int retry = 0; retry < MAX_CONNECT_RETRIES && (!vnet.isOpen() || coreMiniManager.getVersion() == 0); retry++) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // The interrupt is only logged; the retry is still used up.
                Log.e(processor.getLogTag(), "Interrupted sleep while waiting for vnet connected: " + e.getMessage());
            }
        }

        if (coreMiniManager.isVersionSupported()) {
            // Synchronizing on the VnetDevice instance serializes this query with the write below
            // and with any other block that locks the same instance.
            synchronized (VnetDevice.getInstance()) {
                try {
                    int state = vnet.getScriptState();
                    if (state < 0) {
                        LogDatabase.error(processor.getLogTag(), "Failed to prepare for new script: " + state);
                        return DownloadResult.FAILURE;
                    }
                } catch (VnetException e) {
                    LogDatabase.error(processor.getLogTag(), "Failed to prepare for new script: " + e.getMessage());
                    return DownloadResult.FAILURE;
                }
            }
        }

        synchronized (VnetDevice.getInstance()) {
            try {
                coreMiniManager.writeScript(processDir);
            } catch (Exception e) {
                LogDatabase.error(processor.getLogTag(), "Failed to load new script: " + e.getMessage());
                return DownloadResult.FAILURE;
            }
            // markUpgradeDone runs inside the lock, and only after writeScript returned without
            // throwing.
            vnet.markUpgradeDone();
        }

        coreMiniManager.clearPendingUploads();

        // Keeps a copy of the archive as ScriptCache.vs3ZipFile; an IOException here is logged but
        // does not change the SUCCESS result.
        try {
            File vs3zipFile = new File(download.getFilePath());
            WiViUtils.copyFile(vs3zipFile, ScriptCache.vs3ZipFile);
            Log.d(processor.getLogTag(), "Saved vs3zip");
            ScriptCache.savePreviousScript();
        } catch (IOException e) {
            LogDatabase.error(processor.getLogTag(), "Failed to save script on Android SD card");
        }

        // Caching waits 10 s on a separate thread, so loadScript returns without blocking on it.
        new Thread(() -> {
            // Give the script time to unzip before caching its info
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Log.e(processor.getLogTag(), "Interrupted sleep while waiting for script to unzip: " + e.getMessage());
            }
            ScriptCache.getInstance().cacheScriptInfo();
            LogDatabase.output(processor.getLogTag(), "Loaded script from WiVI: \"" + ScriptCache.getInstance().getScriptName() + "\"", false);
        }, "Script Cache").start();

        // DONE is set only on this script path; run() itself changes no status on SUCCESS.
        DownloadDb.getInstance().updateStatus(download.id, DownloadStatus.DONE);

        return DownloadResult.SUCCESS;
    }

    /**
     * Prepares a fresh process directory beside the download and passes vs3cmb, 32 and readbin to
     * unzipFiltered as the allowed extensions. It then checks the coremini binary found among the
     * extracted files. Any problem is thrown as an Exception carrying the reason, which loadScript
     * logs and turns into FAILURE.
     */
    private File validateScript(DownloadItem download) throws Exception {
        File processDir = new File(download.getDownloadDirectory(), "process");
        // Deleting first keeps files from an earlier attempt from mixing with this extraction.
        WiViUtils.deleteRecursive(processDir.getPath());
        processDir.mkdirs();

        Set<String> whitelistExtNames = new HashSet<>();
        whitelistExtNames.add("vs3cmb");
        whitelistExtNames.add("32");
        whitelistExtNames.add("readbin");
        File cmbFile = null;
        Set<File> extractFiles = WiViUtils.unzipFiltered(new File(download.getFilePath()), processDir, whitelistExtNames);
        // Matching against the binary name from CoreMiniManager ignores case; if several files
        // match, the last one iterated wins.
        for (File extFile : extractFiles) {
            if (!extFile.getName().equalsIgnoreCase(CoreMiniManager.INSTANCE.getBinaryName())) {
                continue;
            }
            cmbFile = extFile;
        }
        if (cmbFile == null) {
            throw new Exception("Invalid script: no compatible coremini binary");
        }

        RandomAccessFile randomAccessFile = new RandomAccessFile(cmbFile, "r");
        // Only the first 8 bytes are needed for the format version; a shorter file makes readFully
        // throw EOFException.
        byte[] header = new byte[8];
        try {
            randomAccessFile.readFully(header);
        } finally {
            randomAccessFile.close();
        }
        int cmbVersion = CoreMiniHeader.getFormatVersion(header);
        int currentVersion = CoreMiniManager.INSTANCE.getVersion();
        // The script's version must equal the firmware's exactly; a current version of 0 gets the
        // connection-needed message instead.
        if (cmbVersion != currentVersion) {
            if (currentVersion == 0) {
                throw new Exception("Vnet connection needed to verify coremini version match.");
            }
            throw new Exception(
                    "Coremini version mismatch. New script is v" + cmbVersion + ", " +
                            "firmware supports v" + currentVersion);
        }
        // This is checked after the match, so a script and firmware both at v54 still fail here.
        if (cmbVersion > 53) {
            throw new Exception(
                    "Unsupported Coremini version. New script is v" + cmbVersion + ", " +
                            "APK supports up to v53. "
                            + "Upgrade to a newer APK or downgrade firmware/script");
        }
        if (cmbFile.length() > CoreMiniManager.INSTANCE.getStorageSize()) {
            throw new Exception("Script coremini size greater than max coremini size. Make sure script was generated with the correct Vnet.");
        }
        return processDir;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ProcessAllDownloadsJob");

        // Downloads are taken one at a time, so the vnet state is re-read for each one
        while (true) {
            DownloadItem download = processor.downloadRegistry.getOldestByStatusAndVnet(DownloadStatus.DOWNLOADED, processor.deviceManager.isOpen());
            if (download == null) {
                break;
            }
            // Moving the item to EXECUTING before processing keeps the query above from returning
            // it again, so the loop ends once no DOWNLOADED item remains.
            processor.downloadRegistry.updateStatus(download.id, DownloadStatus.EXECUTING);

            LogDatabase.output(processor.getLogTag(), "Processing \"" + download.name + "\"", false);

            DownloadResult processResult = null;
            // The handler is chosen by the suffix of the name, not of the file path; a name
            // matching none leaves processResult null.
            if (download.name.endsWith("vs3zip")) {
                processResult = loadScript(download);
            } else if (download.name.endsWith("kitt")) {
                File workFile = new File(download.getFilePath());
                File workDir = KittManager.getInstance().getWorkDir();
                // Each failure breaks out of this do/while(false) with processResult already set.
                do {
                    if (!workFile.exists()) {
                        LogDatabase.error(processor.getLogTag(), "File \"" + download.name + "\" was not found");
                        processResult = DownloadResult.FAILURE;
                        break;
                    }

                    // KITT_UPGRADE_BEHAVIOR defaults to IMMEDIATE; only CURRENTLY_QUEUED can pend,
                    // and only while uploads are counted.
                    int defaultBehavior = Server.DownloadStart.Behavior.IMMEDIATE.getNumber();
                    Server.DownloadStart.Behavior downloadBehavior = Server.DownloadStart.Behavior.valueOf(
                            AppPreferences.getInstance().getIntPref(PreferenceKey.KITT_UPGRADE_BEHAVIOR,
                                    defaultBehavior));
                    if (downloadBehavior == Server.DownloadStart.Behavior.CURRENTLY_QUEUED) {
                        if (processor.dataEventHub.countUploads(null) != 0) {
                            processResult = DownloadResult.PENDED;
                            break;
                        }
                    } else {
                        // Any other behavior pauses uploads before the upgrade
                        LogDatabase.output(processor.getLogTag(), "Pausing uploads, immediate kitt upgrade requested", false);
                        processor.dataEventHub.notifyUploadsChanged();
                    }

                    // The work directory is wiped and recreated, so each kitt starts from an empty
                    // directory; a failed unpack wipes it again.
                    WiViUtils.deleteRecursive(workDir.getPath());
                    workDir.mkdirs();
                    Set<File> extractedFiles;
                    try {
                        LogDatabase.output(processor.getLogTag(), "Unpacking kitt file...", false);
                        extractedFiles = WiViUtils.unzip(workFile, workDir);
                    } catch (IOException e) {
                        LogDatabase.error(processor.getLogTag(), "Failed to unpack kitt file: " + e.getMessage());
                        WiViUtils.deleteRecursive(workDir.getPath());
                        processResult = DownloadResult.FAILURE;
                        break;
                    }
                    File configFile = new File(workDir, KittConfigTask.CONFIG_NAME);
                    if (configFile.exists()) {
                        // The KittConfigTask constructor parses and registers stages on this
                        // thread; only its run() moves to the new thread. Config errors are logged
                        // there and still count as SUCCESS here.
                        new Thread(new KittConfigTask(download.id)).start();
                    } else {
                        // Without a config, one stage runs kitt.sh. It is a SOFTWARE_UPDATE stage
                        // unless an extracted file is named skipfieldupgrademode, ignoring case,
                        // which makes it a SCRIPT stage.
                        boolean stateMachineUpdate = true;
                        for (File extractedFile : extractedFiles) {
                            if (extractedFile.getName().equalsIgnoreCase("skipfieldupgrademode")) {
                                stateMachineUpdate = false;
                            }
                        }
                        StageType type = stateMachineUpdate ? StageType.SOFTWARE_UPDATE : StageType.SCRIPT;
                        KittStage fallbackStage = new KittStage(download.id, download.name, type, "sh kitt.sh");
                        StageDb.getInstance().addStage(fallbackStage);
                        KittProcessor.startKittThread();
                    }
                    processResult = DownloadResult.SUCCESS;
                } while (false);
            } else if (download.name.endsWith("apk")) {
                // The flag is set before the file check, so it stays true even when the APK is
                // missing; ApkRestartCheckTask clears it when it finds it set.
                AppPreferences.getInstance().setBooleanPref(PreferenceKey.APK_RESTARTING, true);
                LogDatabase.debug(processor.getLogTag(), "Marking APK restarting as true", false);

                File apkFile = new File(download.getFilePath());
                if (!apkFile.exists()) {
                    LogDatabase.error(processor.getLogTag(), "APK file \"" + download.getFilePath() + "\" not found");
                    processResult = DownloadResult.FAILURE;
                } else {
                    // pm install -r replaces the installed app, and because of the &&, the main
                    // activity is started only if the install succeeds.
                    String script = "pm install -r \"" + apkFile.getPath() + "\"" + " && " +
                            "am start -n com.pelvono.wivi/.activity.MainActivity";
                    KittStage apkInstall = new KittStage(download.id, apkFile.getName() + " Install", StageType.SCRIPT, script);
                    StageDb.getInstance().addStage(apkInstall);
                    KittProcessor.startKittThread();
                    processResult = DownloadResult.SUCCESS;
                }
            } else {
                LogDatabase.error(processor.getLogTag(), "Unknown file type for file \"" + download.name + "\"");
            }

            // Unknown file types reach here with null and are treated as FAILURE.
            if (processResult == null) {
                processResult = DownloadResult.FAILURE;
            }

            // SUCCESS only logs. PENDED stores the PENDED status, so this loop does not pick the
            // item again. FAILURE removes the files and the record, raises an alert and schedules
            // a log upload.
            switch (processResult) {
                case SUCCESS:
                    LogDatabase.output(processor.getLogTag(), "Download \"" + download.name + "\" processed successfully", false);
                    break;
                case PENDED:
                    processor.downloadRegistry.updateStatus(download.id, DownloadStatus.PENDED);
                    LogDatabase.output(processor.getLogTag(), "Download \"" + download.name + "\" has been pended for later execution", false);
                    break;
                case FAILURE:
                    processor.cleanupDownload(download);
                    processor.downloadRegistry.delete(download.id);
                    String deleteMsg = "Failed to process download \"" + download.name + "\", deleted";
                    LogDatabase.error(processor.getLogTag(), deleteMsg);
                    AlertDatabase.getInstance().enqueue(AlertDatabase.TAG, deleteMsg);
                    LogDatabase.getInstance().scheduleUpload();
                    break;
            }
        }

        Log.d(processor.getLogTag(), "Finished processing downloads");
    }
}
