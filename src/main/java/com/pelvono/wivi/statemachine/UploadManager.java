/*
 * Uploads device data captures and stored files to the server through a state machine with three
 * states. ListenState waits for database events or a delayed UploadScanner run, then on the
 * server's upload-proceed message switches to FileEventUploadState or DataEventUploadState,
 * depending on which of its event fields is set. DataEventUploadState reads sectors from the SD
 * card and has a compressor produce segment files, which it queues and announces to the server one
 * at a time. FileEventUploadState announces a single file and records the resume position. Both
 * upload states feed a periodic watchdog on each sign of progress, and their shown completion,
 * abort and failure paths set a new ListenState.
 */
package com.pelvono.wivi.statemachine;

import android.text.format.Formatter;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.dataevent.CaptureEventTag;
import com.pelvono.wivi.dataevent.DataCompressor;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.ErrorEvent;
import com.pelvono.wivi.dataevent.EventWrapper;
import com.pelvono.wivi.dataevent.IcbCompressor;
import com.pelvono.wivi.dataevent.Lz4Compressor;
import com.pelvono.wivi.dataevent.ManualEvent;
import com.pelvono.wivi.dataevent.NamedTimestamp;
import com.pelvono.wivi.dataevent.ProcessTimer;
import com.pelvono.wivi.dataevent.SegmentEvent;
import com.pelvono.wivi.dataevent.SessionEventTag;
import com.pelvono.wivi.dataevent.SleepEvent;
import com.pelvono.wivi.dataevent.UploadEventTag;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.SdCardInputStream;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.device.persistent.PersistentLogManager;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.fileevent.FileEventFieldUpdatedEvent;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UploadManager extends StateMachine {
    /**
     * Counts upload proceeds discarded while script syncing is on. It lives on the manager, so the
     * count carries across the short-lived ListenState instances, and it goes back to 0 once an
     * upload actually starts.
     */
    int skippedSyncCount = 0;
    /**
     * The check uses equality, so the script-sync warning is logged only when the count reaches
     * exactly 5. It is not logged again at 6 or 7 unless the count is first reset.
     */
    int syncBlockThreshold = 5;

    final ConnectionManager serverClient = ConnectionManager.getInstance();
    final FileEventDatabase fileEventStore = FileEventDatabase.getInstance();
    final DataEventDatabase dataEventStore = DataEventDatabase.getInstance();
    final SdCardReader deviceManager = SdCardReader.getInstance();
    final CoreMiniManager deviceConfig = CoreMiniManager.INSTANCE;
    final ScriptCache scriptStore = ScriptCache.getInstance();
    final ProcessTimer uploadTracker = ProcessTimer.getInstance();

    @Override
    protected void onStart() {
        // A ListenState built without a timeout schedules its first scan with a 0 ms delay.
        setState(new ListenState());

        // Segment files are written under the cache directory in per-sequence folders, so this
        // start clears what any earlier run left there.
        WiViUtils.deleteRecursive(App.getContext().getCacheDir().getPath());

        if (!AppPreferences.getInstance().getBooleanPref(PreferenceKey.CELLULAR_UPLOAD_ENABLED, true)) {
            LogDatabase.output(getLogTag(), "Cellular uploads won't be uploaded due to cellular uploading being disabled in settings", false);
        }

        if (!AppPreferences.getInstance().getBooleanPref(PreferenceKey.WIFI_UPLOAD_ENABLED, true)) {
            LogDatabase.output(getLogTag(), "Wi-Fi uploads won't be uploaded due to Wi-Fi uploading being disabled in settings", false);
        }
    }

    @Override
    public boolean isBlocked() {
        return true;
    }

    /**
     * Removes the segment folder named by the event's upload sequence, the same folder onEnter
     * creates. It then stores upload_status 3 for sleep events and 4 for every other event type.
     */
    private void markEventUploaded(final DataEvent event) {
        WiViUtils.deleteRecursive(new StringBuilder(App.getContext().getCacheDir().getPath())
                .append(File.separator)
                .append(event.sequence).toString());

        if (event instanceof SleepEvent) {
            dataEventStore.updateLongByTimestamp(event.id, "upload_status", 3L);
        } else {
            dataEventStore.updateLongByTimestamp(event.id, "upload_status", 4L);
        }
    }

    /**
     * Runs the upload of one data event. The compressor reports each finished segment as a
     * SegmentEvent, which is queued. sendNextSegment then announces one segment at a time, the
     * server's proceed starts the file transfer, and its completion message moves on to the next
     * segment. When the last segment is done, the event is marked uploaded.
     */
    class DataEventUploadState extends State implements FileUploadCallback, EventListener {
        /**
         * Holds at most five finished segments. When five are already waiting, put blocks the
         * thread that delivered the SegmentEvent.
         */
        private final BlockingQueue segmentQueue = new ArrayBlockingQueue<>(5);
        /**
         * Fires 10 s after entry and every 10 s after that. Each progress signal in this state
         * calls watchdogTask.reset().
         */
        private final Timer watchdog = new Timer("Upload Watchdog");
        private final UploadWatchdog watchdogTask = new UploadWatchdog(UploadManager.this);
        private final DataEvent event;
        private final DataEventSnapshot segment;
        private final String totalSizeText;
        private DataCompressor segmentReader;
        private File segmentFile;
        /**
         * Null means no segment is in flight. sendNextSegment sets it, and it is cleared only
         * after a non-final segment completes.
         */
        private Integer segmentIndex;
        private long transferStartMillis;
        /**
         * Zero means the transfer time has not been measured yet. It is filled either by the ack
         * that reports the whole file, or by the completion message.
         */
        private long transferMillis;

        DataEventUploadState(final DataEvent event, final DataEventSnapshot segment) {
            this.event = event;
            this.segment = segment;

            // Sectors are 512 bytes, and the long multiply avoids int overflow. For example, 2048
            // sectors become 1048576 bytes before formatting.
            totalSizeText = Formatter.formatFileSize(App.getContext(), segment.sectorCount * 512L);
        }

        @Override
        public void onEnter() {
            // First run after 10000 ms, then repeated every 10000 ms.
            watchdog.schedule(watchdogTask, 10000L, 10000L);
            // Data-event changes such as manual requests, priority changes and session clears
            // reach onEvent while this state is active.
            dataEventStore.addListener(this);

            // Named by the event's upload sequence, which is the folder that markEventUploaded
            // later deletes.
            final File cacheEventDir = new File(App.getContext().getCacheDir(), String.valueOf(event.sequence));

            if (!cacheEventDir.exists())
                cacheEventDir.mkdirs();

            // The start is advanced by getSegmentSize()/16 per uploaded segment, and the division
            // truncates first. For example, a segment size of 160, startSector = 1000 and two segments uploaded
            // give 1000 + 10 * 2 = 1020.
            long effectiveStart = segment.startSector + DataCompressor.getSegmentSize() / 16 * event.segmentsUploaded;

            // Wrap example: with lastSector 5000, payloadSize 100 and effectiveStart 5010, the
            // read starts at 100 + 5010 - 5000 = 110.
            try {
                // Past the last sector the position continues from the header's start sector
                if (effectiveStart > deviceManager.getLastSector())
                    effectiveStart = deviceConfig.getHeader().payloadSize + effectiveStart - (int) deviceManager.getLastSector();
            } catch (IOException e) {
                // Returning here skips opening the stream. The listener and watchdog set up above
                // are released in onExit.
                abortUpload("failed to calculate the effective upload start sector: " + e.getMessage());
                return;
            }

            SdCardInputStream segmentStream;

            try {
                // The sector number is turned into a byte offset. For example, sector 110 starts
                // at 56320.
                segmentStream = new SdCardInputStream(512L * effectiveStart);
            } catch (Exception e) {
                abortUpload("cannot open sd card input stream");
                return;
            }

            // This shrinks by getSegmentSize() per uploaded segment, so later segments read only what the
            // advanced start leaves. For example, sectorCount 100, segment size 160 and one segment uploaded
            // give 1600 - 160 = 1440.
            int recordsToRead = segment.sectorCount * 16 - DataCompressor.getSegmentSize() * event.segmentsUploaded;

            // The start offset applies only to the first segment, because later segments already
            // begin past it.
            if (event.segmentsUploaded == 0 && event.startOffset > 0) {
                // Records are 32 bytes, so a sector holds 16 of them. For example, startOffset 3
                // skips 96 bytes and reads 3 fewer records.
                final long startOffsetBytes = event.startOffset * 32;

                try {
                    segmentStream.skip(startOffsetBytes);
                    // The count is reduced only if the skip succeeded. After a failed skip,
                    // reading starts at the sector start with the full count.
                    recordsToRead -= event.startOffset;
                } catch (IOException e) {
                    LogDatabase.error(getLogTag(), "Failed to seek to start of collection: " + e.getMessage());
                }
            }

            // The tail trim is skipped only for the first segment when the end sector equals the
            // effective start.
            if (event.segmentsUploaded != 0 || segment.endSector != effectiveStart) {
                // With endOffset 10, the count drops by 16 - 10 = 6, leaving out the unused end of
                // the last sector. Values outside 0 to 15 leave the count unchanged.
                if (event.endOffset >= 0 && event.endOffset < 16) {
                    recordsToRead -= 16 - event.endOffset;
                }
            }

            // The ICB_ENABLED preference defaults to false, which selects LZ4. Both compressors
            // take the same stream, record count, segment number, capture block index and output
            // folder.
            if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.ICB_ENABLED, false).booleanValue()) {
                segmentReader = new IcbCompressor(
                        segmentStream,
                        recordsToRead,
                        event.segmentsUploaded,
                        event.captureBlockIndex,
                        cacheEventDir);
            } else {
                segmentReader = new Lz4Compressor(
                        segmentStream,
                        recordsToRead,
                        event.segmentsUploaded,
                        event.captureBlockIndex,
                        cacheEventDir);
            }

            // The listener is registered before start so that no segment or error event can be
            // emitted unheard.
            segmentReader.addListener(this);
            segmentReader.start();
        }

        @Override
        public void handleMessage(final Server.ServerMessage msg) {
            // The server accepted the last announce, so the whole segment file is sent from offset
            // 0 on a separate thread. That thread reports back through onUploadComplete or
            // onUploadFailed.
            if (msg.hasUploadFileProceed()) {
                transferMillis = 0;
                watchdogTask.reset();

                new Thread(new FileUploadTask(serverClient, segmentFile, 0L, this), "File Uploader").start();

                transferStartMillis = System.currentTimeMillis();
            } else if (msg.hasUploadPacketAck()) {
                final Server.UploadPacketAck ack = msg.getUploadPacketAck();

                // An ack covering the full file length fixes the transfer time before the server's
                // completion message arrives.
                if (transferMillis == 0 && ack.getBytesReceived() == segmentFile.length())
                    transferMillis = System.currentTimeMillis() - transferStartMillis;

                watchdogTask.reset();

            } else if (msg.hasUploadFileComplete()) {
                // Falls back to the completion time when no ack ever reported the full length.
                if (transferMillis == 0) {
                    transferMillis = System.currentTimeMillis() - transferStartMillis;
                }

                final String transferSpeed = WiViUtils.formatBitrate(segmentFile.length(), transferMillis);
                final String totalSize = Formatter.formatFileSize(App.getContext(), segmentFile.length());

                // segmentIndex is zero-based, so 1 is added for the log. Segment 0 of 3 is shown
                // as "segment 1 of 3".
                LogDatabase.output(getLogTag(), event.getDescription() + " segment " + (segmentIndex + 1) + " of " + segment.segmentCount+ " {sectors=" + segment.startSector + "|" + segment.endSector + ", total=" + totalSizeText + "} uploaded (" + transferSpeed + ", " + totalSize + " in " + WiViUtils.formatDuration(transferMillis) + ", " + segmentReader.getCompressorName() + ")", false);

                // The file is deleted only after its length has been read for the speed and size
                // text above.
                segmentFile.delete();

                // With segmentCount 3, indexes 0 and 1 advance to the next segment, and index 2
                // finishes the event.
                if (segmentIndex != segment.segmentCount - 1) {
                    final int nextIndexToUpload = segmentIndex + 1;

                    watchdogTask.reset();
                    // Stores the next index in last_icb_index on the event's row.
                    dataEventStore.updateLongByTimestamp(event.id, "last_icb_index", nextIndexToUpload);
                    Log.d(getLogTag(), "Updated CurrentChunkIndex = " + nextIndexToUpload);
                    // Clearing the index lets sendNextSegment take the next queued segment instead
                    // of returning early.
                    segmentIndex = null;

                    sendNextSegment();
                } else {
                    // The event's data is complete, so the timer is finished, the event is marked
                    // uploaded and its cache folder is removed before listening resumes.
                    LogDatabase.output(getLogTag(), "Uploaded " + event, false);
                    uploadTracker.finish();
                    markEventUploaded(event);
                    setState(new ListenState());
                }
            } else if (msg.hasDataUnavailableAck()) {
                // Unavailability notices for other ids are ignored.
                if (msg.getDataUnavailableAck().getId() == event.id) {
                    abortUpload(event.getName() + " [id=" + event.id + "] is no longer available");
                }
            } else if (msg.hasUploadAbort()) {
                final Server.UploadAbort abort = msg.getUploadAbort();

                if (abort.hasError())
                    LogDatabase.error(getLogTag(), "Server failed to complete upload: " + abort.getError());
                else
                    LogDatabase.error(getLogTag(), "Server failed to complete upload");

                // Unlike abortUpload, a server-side abort sends nothing back; the state retries
                // after 10 seconds.
                setState(new ListenState(10000L));
            }
        }

        @Override
        public void onEvent(final EventSource source, final Event event) {
            // Events arrive both from the data-event database and from the compressor. Manual
            // requests, priority changes, session clears and upgrade requests end the upload,
            // while segments and errors come from the compressor.
            if (event instanceof EventWrapper) {
                EventWrapper wrapped = (EventWrapper) event;

                if (wrapped.event instanceof ManualEvent)
                    abortUpload("interrupted by manual upload request");

            } else if (event instanceof NamedTimestamp) {
                final NamedTimestamp nt = (NamedTimestamp) event;

                // A priority column set to 0 suspends this upload.
                if (nt.column.equals("priority") && nt.value == 0)
                    suspendUpload("A priority upload was requested, upload will resume after priority upload");
            } else if (event instanceof SessionEventTag) {
                abortUpload("uploads cleared");
            } else if (event instanceof UploadEventTag) {
                suspendUpload("Kitt upgrade has been requested, upload will resume after upgrade has completed");
            } else if (event instanceof SegmentEvent) {
                final SegmentEvent seg = (SegmentEvent) event;

                try {
                    // This can block while the queue holds five segments. An interrupt drops the
                    // segment and only logs it.
                    segmentQueue.put(seg);

                    LogDatabase.debug(getLogTag(), "Segments ready to upload: " + segmentQueue.size(), false);
                } catch (InterruptedException e) {
                    LogDatabase.debug(getLogTag(), "Interrupted while putting segment in queue: " + e.getMessage(), false);
                }

                watchdogTask.reset();

                // Announces the new segment at once when nothing is in flight. Otherwise it stays
                // queued until the current segment completes.
                sendNextSegment();
            } else if (event instanceof ErrorEvent) {
                final ErrorEvent err = (ErrorEvent) event;

                abortUpload("compression failure on segment " + err.code + ": " + err.message);

                // A compression failure both aborts the upload and drops the server connection.
                serverClient.disconnect();
            }
        }

        @Override
        public void onUploadFailed(final File file) {
            // A send failure on the uploader thread aborts with retry and also disconnects.
            abortUpload("failed to transmit file " + file.getName());

            serverClient.disconnect();
        }

        @Override
        public void onUploadComplete(final File file) {
            // Only the watchdog is fed here. Moving to the next segment waits for the server's
            // UploadFileComplete.
            watchdogTask.reset();

            Log.d(getLogTag(), "\"" + file.getName() + "\" sent() completely");
        }

        @Override
        public void onExit() {
            // Listening stops first so that no further segments are queued. Then the compressor is
            // stopped and any queued segments are discarded.
            dataEventStore.removeListener(this);

            watchdog.cancel();

            if (segmentReader != null)
                segmentReader.stop();

            segmentQueue.clear();

            PersistentLogManager.getInstance().clearUploadFlag();
        }

        /**
         * Tells the server to abort with retry set, then listens again after 10 seconds.
         */
        private void abortUpload(final String reason) {
            LogDatabase.error(getLogTag(), "Aborting upload: " + reason);
            serverClient.sendBuilder(Client.UploadAbort.newBuilder().setError(reason).setRetry(true));

            setState(new ListenState(10000L));
        }

        /**
         * Behaves exactly like abortUpload and differs only in the logged wording.
         */
        private void suspendUpload(final String reason) {
            LogDatabase.error(getLogTag(), "Suspending upload: " + reason);
            serverClient.sendBuilder(Client.UploadAbort.newBuilder().setError(reason).setRetry(true));

            setState(new ListenState(10000L));
        }

        /**
         * Synchronized so that the in-flight check and the take act as one step when handleMessage
         * and onEvent both call in.
         */
        private synchronized void sendNextSegment() {
            watchdogTask.reset();

            // Only one segment is announced at a time. An empty queue waits for the next
            // SegmentEvent.
            if (segmentIndex != null || segmentQueue.isEmpty())
                return;

            try {
                final SegmentEvent segmentEvent = (SegmentEvent) segmentQueue.take();
                segmentIndex = segmentEvent.segmentNumber;
                segmentFile = segmentEvent.file;
            } catch (InterruptedException e) {
                return;
            }

            // The announce carries the size, MD5 and name. The server's UploadFileProceed then
            // triggers the transfer in handleMessage.
            serverClient.sendBuilder(Client.UploadFile.newBuilder()
                    .setSize(segmentFile.length())
                    .setMd5(ByteString.copyFrom(WiViUtils.md5OfFile(segmentFile)))
                    .setName(segmentFile.getName()));
        }
    }

    /**
     * Uploads one stored file. The announce goes out in the constructor, proceed starts the
     * transfer from the saved resume position, acks update that position, and completion marks the
     * file's status 3.
     */
    class FileEventUploadState extends State implements FileUploadCallback {
        private final Timer watchdog = new Timer("Upload Watchdog");
        private final UploadWatchdog watchdogTask = new UploadWatchdog(UploadManager.this);
        private final FileEvent fileEvent;

        FileEventUploadState(final FileEvent fileEvent) {
            this.fileEvent = fileEvent;

            // The resume position is sent only when above 0, so the server continues from bytes
            // already acknowledged by earlier acks.
            final Client.UploadFile.Builder b = Client.UploadFile.newBuilder().setSize(fileEvent.size).setMd5(ByteString.copyFrom(fileEvent.md5)).setName(new File(fileEvent.path).getName());

            if (fileEvent.resume > 0)
                b.setResumePosition(fileEvent.resume);

            // On a failed announce the state machine returns to listening at once. ListenState's
            // getState() check then keeps this state from being set.
            if (!serverClient.sendBuilder(b)) {
                Log.e(getLogTag(), "Failed to send file announce");
                setState(new ListenState());
            }
        }

        @Override
        public void onEnter() {
            watchdog.schedule(watchdogTask, 10000L, 10000L);
        }

        @Override
        public void onExit() {
            watchdog.cancel();
        }

        @Override
        public void handleMessage(Server.ServerMessage msg) {
            if (msg.hasUploadFileProceed()) {
                watchdogTask.reset();

                // Status 2 is stored on the file event once the server accepts the transfer.
                fileEventStore.updateField(fileEvent.timestamp, "status", 2L);

                // Sends from the stored resume offset rather than from 0.
                new Thread(new FileUploadTask(serverClient, new File(fileEvent.path), fileEvent.resume, this), "File Uploader").start();
            } else if (msg.hasUploadPacketAck()) {
                watchdogTask.reset();

                final Server.UploadPacketAck last = msg.getUploadPacketAck();

                // Each ack saves the received byte count, so a later attempt announces it as the
                // resume position.
                fileEventStore.updateField(fileEvent.timestamp, "resume", last.getBytesReceived());
            } else if (msg.hasUploadFileComplete()) {
                watchdogTask.reset();

                // Finishing a script upload also posts a live-data stop request.
                if (fileEvent.type == Client.UploadStart.Type.SCRIPT)
                    fileEventStore.postLiveDataStopRequest();

                fileEventStore.updateField(fileEvent.timestamp, "status", 3L);
                LogDatabase.output(getLogTag(), "Uploaded " + fileEvent, false);
                setState(new ListenState());
            } else if (msg.hasUploadAbort()) {
                watchdogTask.reset();

                final Server.UploadAbort abort = msg.getUploadAbort();

                // A server abort resets resume to 0, so the next attempt sends the whole file.
                fileEventStore.updateField(fileEvent.timestamp, "resume", 0L);

                if (abort.hasError())
                    LogDatabase.error(getLogTag(), "Server failed to complete upload: " + abort.getError());
                else
                    LogDatabase.error(getLogTag(), "Server failed to complete upload");

                setState(new ListenState(10000L));
            }
        }

        @Override
        public void onUploadComplete(File file) {
            watchdogTask.reset();
        }

        @Override
        public void onUploadFailed(File file) {
            // A local send failure returns to listening with no delay and keeps the stored resume
            // position.
            LogDatabase.output(getLogTag(), "Upload failure, resetting", false);

            setState(new ListenState());

            serverClient.disconnect();
        }
    }

    /**
     * Waits for work. Database events or the timed start run an UploadScanner with this state.
     * When the server says proceed, the choice between uploading fileEvent and dataEvent is made,
     * checking the file first.
     */
    class ListenState extends State implements EventListener {
        final UploadManager manager = UploadManager.this;
        /**
         * Each instance owns its own executor, which is shut down in onExit. Later execute calls
         * are then rejected.
         */
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        private final long timeoutMillis;
        DataEvent dataEvent;
        DataEventSnapshot segment;
        FileEvent fileEvent;

        ListenState() {
            this.timeoutMillis = 0;
        }

        ListenState(final long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        @Override
        public void onEnter() {
            dataEventStore.addListener(this);
            fileEventStore.addListener(this);

            // The delay is 0 for a plain ListenState, or the given timeout such as 10000 ms after
            // an abort.
            executor.schedule(new UploadScanner(this), timeoutMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onExit() {
            dataEventStore.removeListener(this);
            fileEventStore.removeListener(this);

            executor.shutdownNow();
        }

        @Override
        public void handleMessage(Server.ServerMessage msg) {
            if (msg.hasUploadProceed()) {
                final Server.UploadProceed proceed = msg.getUploadProceed();
                State state;

                if (fileEvent != null) {
                    // The server-assigned sequence is saved both in the database and on the
                    // in-memory event.
                    fileEventStore.updateField(fileEvent.timestamp, "sequence", proceed.getSequence());
                    fileEvent.sequence = proceed.getSequence();

                    // While script syncing is on, every non-script file proceed is refused with a
                    // default UploadAbort and listening restarts immediately.
                    if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.SCRIPT_SYNCING, false) && fileEvent.type != Client.UploadStart.Type.SCRIPT) {
                        skippedSyncCount++;

                        if (skippedSyncCount == syncBlockThreshold && !fileEventStore.hasScriptEvent()) {
                            LogDatabase.error(getLogTag(), "Script sync is blocking uploads, make sure your Wireless neoVI Server version is at least 3.3.6");
                        }

                        ConnectionManager.getInstance().sendMessage(Client.UploadAbort.getDefaultInstance());

                        state = new ListenState();
                    } else {
                        skippedSyncCount = 0;

                        LogDatabase.output(getLogTag(), "Uploading " + fileEvent, false);

                        state = new FileEventUploadState(fileEvent);
                    }
                } else if (dataEvent != null) {
                    if (proceed.hasSequence()) {
                        dataEventStore.updateLongByTimestamp(dataEvent.id, "upload_sequence", proceed.getSequence());
                        dataEvent.sequence = proceed.getSequence();
                    }

                    // While script syncing is on, every data event is refused in the same way,
                    // whatever its type.
                    if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.SCRIPT_SYNCING, false)) {
                        skippedSyncCount++;

                        if (skippedSyncCount == syncBlockThreshold && !fileEventStore.hasScriptEvent()) {
                            LogDatabase.error(getLogTag(), "Script sync is blocking uploads, make sure your Wireless neoVI Server version is at least 3.3.6");
                        }

                        ConnectionManager.getInstance().sendMessage(Client.UploadAbort.getDefaultInstance());

                        state = new ListenState();
                    } else {
                        skippedSyncCount = 0;

                        // Also reads segment.segmentCount, so segment is expected to be set
                        // together with dataEvent.
                        LogDatabase.output(getLogTag(), "Uploading " + dataEvent + " (" + (dataEvent.segmentsUploaded) + "/" + segment.segmentCount + ")", false);

                        state = new DataEventUploadState(dataEvent, segment);
                    }
                } else {
                    // Neither event field is set, so the proceed is ignored and the state stays
                    // the same.
                    LogDatabase.error(getLogTag(), "Received unexpected upload start message from server");

                    return;
                }

                // A file announce that failed to send has already returned to listening.
                if (getState() == this)
                    setState(state);
            } else if (msg.hasUploadAbort()) {
                final Server.UploadAbort abort = msg.getUploadAbort();

                if (abort.hasError())
                    LogDatabase.error(getLogTag(), "Server failed to start upload: " + abort.getError());
                else
                    LogDatabase.error(getLogTag(), "Server failed to start upload");

                State state;

                // Only an explicit retry of false marks the item finished. A missing flag, or
                // true, retries after 10000 ms.
                if (abort.hasRetry() && !abort.getRetry())  {
                    if (fileEvent != null)
                        fileEventStore.updateField(fileEvent.timestamp, "status", 3L);
                    else if (dataEvent != null)
                        markEventUploaded(dataEvent);

                    // Listening resumes with no delay because the refused item is no longer
                    // pending.
                    state = new UploadManager.ListenState();
                } else {
                    state = new UploadManager.ListenState(10000L);
                }

                setState(state);
            }
        }

        @Override
        public void onEvent(final EventSource source, final Event event) {
            try {
                // Three kinds of change start a new scan: a data event's upload_status set to 1, a
                // file event's status set to 1, or a capture tag.
                if (event instanceof NamedTimestamp) {
                    final NamedTimestamp nt = (NamedTimestamp) event;

                    if (nt.column.equalsIgnoreCase("upload_status") && nt.value == 1)
                        executor.execute(new UploadScanner(this));
                } else if (event instanceof FileEventFieldUpdatedEvent) {
                    final FileEventFieldUpdatedEvent ne = (FileEventFieldUpdatedEvent) event;

                    if (ne.column.equalsIgnoreCase("status") && ne.value == 1)
                        executor.execute(new UploadScanner(this));
                } else if (event instanceof CaptureEventTag) {
                    executor.execute(new UploadScanner(this));
                }
            } catch (RejectedExecutionException e) {
                LogDatabase.debug(getLogTag(), "Upload already executing: " + e.getMessage(), false);
            }
        }
    }
}
