/*
 * Runs one pass of an upload search over the shared UploadManager.ListenState, first trying a file
 * event and then, if no file upload was sent, a data event. The chosen event is stored in the
 * state (fileEvent, or dataEvent and segment) so the rest of the upload flow can use it. A pass
 * that starts an upload shuts down the state's executor so no further scans run. A pass that fails
 * while preparing a data event schedules a fresh scanner on the same executor ten seconds later.
 * Ordering matters: pending immediate script or kitt updates block the scan, and files are always
 * tried before data events.
 */
package com.pelvono.wivi.statemachine;

import android.database.Cursor;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.connection.NetworkType;
import com.pelvono.wivi.dataevent.DataCompressor;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.ManualEvent;
import com.pelvono.wivi.dataevent.PrePostEvent;
import com.pelvono.wivi.dataevent.SleepEvent;
import com.pelvono.wivi.dataevent.WhenTrueEvent;
import com.pelvono.wivi.device.VersionMaster;
import com.pelvono.wivi.device.persistent.PersistentLogManager;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/*
 * Looks for the next pending file or data event and asks the server to start its upload.
 */
class UploadScanner implements Runnable {
    /**
     * Shared with UploadManager; this scanner reads the manager's stores and writes dataEvent,
     * fileEvent and segment back into it.
     */
    private final UploadManager.ListenState state;

    UploadScanner(UploadManager.ListenState state) {
        this.state = state;
    }

    /**
     * Marks the current data event as done without uploading, tells the server if a sequence
     * exists, and clears state.dataEvent so later code sees no event.
     */
    private void abortUpload(String reason) {
        LogDatabase.output(state.manager.getLogTag(),
                state.dataEvent.toString() + " was skipped, " + reason, false);

        // Sleep events get upload_status 3 while every other event type gets 4, so the two cases
        // are stored differently.
        if (state.dataEvent instanceof SleepEvent) {
            state.manager.dataEventStore
                    .updateLongByTimestamp(state.dataEvent.id,
                            "upload_status",
                            3L);
        } else {
            state.manager.dataEventStore
                    .updateLongByTimestamp(state.dataEvent.id,
                            "upload_status",
                            4L);
        }

        // A non-zero sequence shows the server already knows the upload, so it is told to abort
        // with retry false; otherwise no message is sent.
        if (state.dataEvent.sequence > 0) {
            state.manager.serverClient.sendBuilder(Client.UploadAbort.newBuilder()
                    .setSequence(state.dataEvent.sequence)
                    .setRetry(false)
                    .setError(reason));
        }

        state.dataEvent = null;
    }

    @Override
    public void run() {
        boolean uploading = false;

        // A scanner left over from an earlier state stops its executor so it cannot schedule
        // itself again.
        if (state.manager.getState() != state) {
            Log.d(state.manager.getLogTag(), "Aborting upload scan; invalid current state");
            state.executor.shutdownNow();
            return;
        }

        boolean pendingScriptUpdate = AppPreferences.getInstance().getBooleanPref(
                PreferenceKey.SCRIPT_LOAD_PENDING, false);
        Server.DownloadStart.Behavior scriptBehavior = Server.DownloadStart.Behavior
                .valueOf(AppPreferences.getInstance().getIntPref(
                        PreferenceKey.SCRIPT_LOAD_BEHAVIOR,
                        Server.DownloadStart.Behavior.IMMEDIATE.getNumber()));
        // Only the IMMEDIATE behavior blocks the scan; this return leaves the executor running,
        // unlike the state check above.
        if (pendingScriptUpdate && scriptBehavior == Server.DownloadStart.Behavior.IMMEDIATE) {
            Log.d(state.manager.getLogTag(),
                    "Aborting upload scan; script load is pending");
            return;
        }

        boolean pendingKittUpgrade = AppPreferences.getInstance().getBooleanPref(
                PreferenceKey.KITT_UPGRADE_PENDING, false);
        Server.DownloadStart.Behavior kittBehavior = Server.DownloadStart.Behavior
                .valueOf(AppPreferences.getInstance().getIntPref(
                        PreferenceKey.KITT_UPGRADE_BEHAVIOR,
                        Server.DownloadStart.Behavior.IMMEDIATE.getNumber()));
        if (pendingKittUpgrade && kittBehavior == Server.DownloadStart.Behavior.IMMEDIATE) {
            Log.d(state.manager.getLogTag(),
                    "Aborting upload scan; kitt upgrade is pending");
            return;
        }

        // Files are searched in fixed priority: a resumable upload, then a retry, then a new
        // pending one.
        FileEvent file = state.manager.fileEventStore.findResumableUpload();
        if (file == null) {
            file = state.manager.fileEventStore.findRetryUpload();
        }
        if (file == null) {
            file = state.manager.fileEventStore.findPendingUpload();
        }
        if (file != null) {
            if (file.needToZip) {
                Log.d(state.manager.getLogTag(), "Zipping \"" + file.path + "\"");

                File uncompressedFile = new File(file.path);
                File compressedFile = new File(file.path + ".zip");

                // If zipping fails, the event keeps its original path and needToZip stays true, so
                // the checks below run against the uncompressed file.
                if (WiViUtils.zipFile(uncompressedFile, compressedFile)) {
                    file.path = compressedFile.getPath();
                    file.size = compressedFile.length();
                    file.md5 = WiViUtils.md5OfFile(compressedFile);
                    file.needToZip = false;

                    // The uncompressed file is deleted only after the store accepts the new path,
                    // so a failed update leaves the original file on disk.
                    if (state.manager.fileEventStore.updateEvent(file) > 0) {
                        if (uncompressedFile.exists()) {
                            uncompressedFile.delete();
                        }
                    }
                }

                Log.d(state.manager.getLogTag(), "Zipped \"" + file.path + "\", alerting server");
            }

            boolean fileValid = true;

            File uploadFile = new File(file.path);
            if (!uploadFile.exists()) {
                LogDatabase.debug(state.manager.getLogTag(), file + " doesn't exist", false);
                fileValid = false;
            } else if (uploadFile.length() == 0) {
                LogDatabase.debug(state.manager.getLogTag(), file + " length was 0", false);
                fileValid = false;
            } else if (file.resume > uploadFile.length()) {
                LogDatabase.debug(state.manager.getLogTag(),
                        "Resume position " + file.resume + " for " + file
                                + " is greater than file length " + uploadFile.length(), false);
                fileValid = false;
            }

            // An invalid file gets status 3 and an alert, and uploading stays false, so the same
            // pass goes on to look for a data event.
            if (!fileValid) {
                state.manager.fileEventStore
                        .updateField(file.timestamp,
                                "status",
                                3L);

                LogDatabase.error(state.manager.getLogTag(),
                        "Skipping " + file + ", the file wasn't found or was corrupt");

                AlertDatabase
                        .getInstance()
                        .enqueue(
                                AlertDatabase.TAG,
                                "A pending file upload was dropped, the file wasn't found or was corrupt");
            } else {
                state.fileEvent = file;

                Client.UploadStart.Builder builder = Client.UploadStart.newBuilder()
                        .setId(file.timestamp)
                        .setType(file.type)
                        .setFilesToUpload(1)
                        .setFilesUploaded(0)
                        .setScriptMd5(ByteString.copyFrom(state.manager.scriptStore.getScriptMd5()));
                if (file.sequence > 0) {
                    builder.setSequence(file.sequence);
                }

                ConnectionManager cm = ConnectionManager.getInstance();
                // The send result alone decides uploading; if sending fails, the pass falls
                // through to the data-event search.
                uploading = cm.sendBuilder(builder);
            }
        }

        // Data events are considered only when no file upload was started.
        if (uploading == false) {
            boolean allowUpload;

            NetworkType network = state.manager.serverClient.getNetworkType();
            // Low-priority Wi-Fi is checked before the null check and counts as cellular, so it
            // follows the cellular upload preference.
            if (ConnectionManager.getInstance().isOnLowPriorityWifi()) {
                network = NetworkType.CELLULAR;
            }
            // An unknown network type is treated as Wi-Fi.
            if (network == null) {
                network = NetworkType.WIFI;
            }
            switch (network) {
                case CELLULAR:
                    allowUpload = AppPreferences.getInstance().getBooleanPref(
                            PreferenceKey.CELLULAR_UPLOAD_ENABLED, true);
                    break;
                case WIFI:
                    allowUpload = AppPreferences.getInstance().getBooleanPref(
                            PreferenceKey.WIFI_UPLOAD_ENABLED, true);
                    break;
                // Network types other than cellular and Wi-Fi are not limited by any preference.
                default:
                    allowUpload = true;
                    break;
            }

            if (allowUpload) {
                // Only the first ready row is read; the cursor is closed straight after.
                Cursor uploadQuery = state.manager.dataEventStore.queryReadyUploads(true);
                state.dataEvent = null;
                if (uploadQuery != null) {
                    if (uploadQuery.moveToFirst()) {
                        state.dataEvent = DataEventDatabase.readEvent(uploadQuery);
                    }
                    uploadQuery.close();
                }

                // If no event was ready but some skipped uploads were reset, a new scan is
                // scheduled in ten seconds to pick them up; this pass then ends with nothing
                // uploadable.
                if (state.dataEvent == null && state.manager.dataEventStore.resetSkippedUploads() > 0) {
                    // Retry the query scan shortly
                    state.executor.schedule(
                            new UploadScanner(state),
                            10000, TimeUnit.MILLISECONDS);

                }

                if (state.dataEvent != null) {
                    // Persistent log data goes first; the scan returns without marking the data
                    // event as begun.
                    if (PersistentLogManager.getInstance().scheduleUpload()) {
                        Log.d(state.manager.getLogTag(),
                                "Aborting upload scan; persistent log data needs uploading first");
                        return;
                    }

                    // The event is recorded as begun before the device connection is checked, so
                    // it is recorded even if a later step fails.
                    state.manager.uploadTracker.begin(state.dataEvent.id);

                    // Stays false unless the UploadStart message is actually sent; every other
                    // path below leads to a retry scan.
                    boolean started = false;

                    try {
                        state.manager.deviceManager.ensureConnected();

                        // Type 5 events skip the check that their data was not overwritten.
                        if (state.dataEvent.getType() == 5 ||
                                DataEventDatabase.isEventStillValid(state.dataEvent)) {
                            state.segment = new DataEventSnapshot(state.dataEvent);

                            try {
                                state.segment.sectorCount = (int)state.manager.deviceManager.
                                        countSectors(state.segment.startSector, state.segment.endSector);
                                // Rounds up to whole segments; for example, 1000 sectors with a
                                // minimum segment size of 300 gives ceil(3.33) = 4 segments.
                                state.segment.segmentCount = (int)Math.ceil(
                                        ((double)state.segment.sectorCount)
                                        / ((double)DataCompressor.getMinSegmentSize()));

                                // The sector limit does not apply to type 5 events.
                                if (state.segment.sectorCount > 268435456 && state.dataEvent.getType() != 5) {
                                    // Greater than 256MB
                                    abortUpload("upload size exceeds maximum allowed");
                                } else if (state.dataEvent.sequence > 0 &&
                                        state.dataEvent.segmentsUploaded + 1 > state.segment.segmentCount) {
                                    // A resume index that points past the last segment is set back
                                    // to 0 in the store; for example, 4 uploaded of 4 segments
                                    // gives 5 > 4. No message is sent, so the retry scan picks the
                                    // event up again with the reset index.
                                    LogDatabase.error(
                                            state.manager.getLogTag(),
                                            "Invalid upload resume index ("
                                                    + state.dataEvent.segmentsUploaded
                                                    + ") / ("
                                                    + state.segment.segmentCount
                                                    + "). Resetting resume index to 0");
                                    state.manager.dataEventStore.updateLongByTimestamp(
                                            state.dataEvent.id,
                                            "last_icb_index", 0L
                                    );
                                } else if (state.dataEvent.startSector == state.dataEvent.endSector &&
                                        state.dataEvent.startOffset == state.dataEvent.endOffset) {
                                    // Matching start and end sector and offset mean the event
                                    // covers zero bytes.
                                    abortUpload("no data to upload");
                                } else {
                                    Client.UploadStart.Builder builder =
                                            Client.UploadStart.newBuilder()
                                                    .setId(state.dataEvent.id)
                                                    .setType(Client.UploadStart.Type.VEHICLE_DATA)
                                                    .setFilesToUpload(state.segment.segmentCount)
                                                    .setFilesUploaded(state.dataEvent.segmentsUploaded)
                                                    .setScriptMd5(ByteString.copyFrom(state.dataEvent.scriptMd5));
                                    // The core mini fields are only sent when the server version
                                    // is at least the server create time.
                                    if(VersionMaster.getInstance().getWiviServerVersion().compareTo(VersionMaster.getInstance().getServerCreateTime()) >= 0) {
                                        builder.setCoreminiCreateTime(state.dataEvent.coreMiniCreateTime);
                                        builder.setCoreminiVersion(state.dataEvent.coreMiniVersion);
                                    }
                                    if (state.dataEvent.sequence > 0) {
                                        builder.setSequence(state.dataEvent.sequence);
                                    }

                                    started = state.manager.serverClient.sendBuilder(
                                            builder
                                    );

                                    // Set even when the send fails; in that case started stays
                                    // false and the retry below returns before uploading is read.
                                    uploading = true;
                                }
                            } catch (IOException e) {
                                Log.d(state.manager.getLogTag(),
                                        "Failed to start upload: cannot calculate total segments for upload: " + e.getMessage());
                            }
                        } else {
                            abortUpload("original data has been overwritten");
                        }
                    } catch (IOException e) {
                        LogDatabase.error(state.manager.getLogTag(),
                                "Failed to start upload, cannot read from external SD card: " +
                                        e.getMessage());
                    }

                    // Reached after any abort, invalid resume index, I/O error or failed send; a
                    // new scanner runs on the same executor in ten seconds.
                    if (!started) {
                        Log.d(state.manager.getLogTag(),
                                "Failed preparing upload, retrying upload scan");

                        // Give it some time before retrying
                        state.executor.schedule(
                                new UploadScanner(state),
                                10000, TimeUnit.MILLISECONDS);
                        return;
                    }
                }
            }
        }

        if (uploading) {
            // The pending-upload summary is written only while skippedSyncCount is below the
            // manager's syncBlockThreshold.
            if (state.manager.skippedSyncCount < state.manager.syncBlockThreshold) {
                int preCount = 0;
                int whenCount = 0;
                int sleepCount = 0;
                int manualCount = 0;
                int fileCount = 0;

                preCount = state.manager.dataEventStore.countUploads(PrePostEvent.class);
                whenCount = state.manager.dataEventStore.countUploads(WhenTrueEvent.class);
                sleepCount = state.manager.dataEventStore.countUploads(SleepEvent.class);
                manualCount = state.manager.dataEventStore.countUploads(ManualEvent.class);
                // File uploads are counted from the file store's unfinished entries, not from the
                // data event queries above.
                fileCount = state.manager.fileEventStore.getUnfinishedCount();

                String log = "Pending uploads:";
                if (preCount > 0) {
                    log += " Pre/Post=" + preCount;
                }
                if (whenCount > 0) {
                    log += " WhenTrue=" + whenCount;
                }
                if (sleepCount > 0) {
                    log += " Sleep=" + sleepCount;
                }
                if (manualCount > 0) {
                    log += " Manual=" + manualCount;
                }
                if (fileCount > 0) {
                    log += " File=" + fileCount;
                }

                LogDatabase.output(state.manager.getLogTag(), log, false);
            }

            // Stop scanning once an upload has started
            state.executor.shutdownNow();
        } else {
            Log.d(state.manager.getLogTag(), "Nothing uploadable found");
        }
    }
}
