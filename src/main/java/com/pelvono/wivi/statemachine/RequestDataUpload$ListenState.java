/*
 * Answers server requests to upload recorded data by queuing or updating upload events and
 * replying with DataUploadQueued. handleMessage chooses one of three paths from the request id. Id
 * 23 builds a recovery event through startRecovery. Id -1 works on the still-running session that
 * createCurrentSessionEvent builds. Any other id is looked up as a stored event. Time-bounded
 * requests go through createUploadEvent, which copies the source event into a new manual event
 * narrowed with TimeBasedBinarySearch. Steps that can fail here report the failure back as a
 * DataUploadQueued reply with error text rather than throwing.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.ManualEvent;
import com.pelvono.wivi.dataevent.RecoveryEvent;
import com.pelvono.wivi.dataevent.SleepEvent;
import com.pelvono.wivi.dataevent.TimeBasedBinarySearch;
import com.pelvono.wivi.device.CoreMiniHeader;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

import java.io.IOException;

class RequestDataUpload$ListenState extends State {
    /**
     * Owning state machine, used here only for its log tag.
     */
    RequestDataUpload upload = null;

    RequestDataUpload$ListenState(RequestDataUpload upload) {
        super();
        this.upload = upload;
    }

    /**
     * Copies the sector range and capture block of dataEvent into a new manual event, optionally
     * narrowing the range by time. Replies carry dataEvent's id, not the new event's id.
     */
    private void createUploadEvent(Server.RequestDataUpload requestDataUpload, DataEvent dataEvent) {
        DataEvent manualEvent = new ManualEvent();
        // The id is the current time in milliseconds, the same kind of value handleMessage looks
        // up with getEventByTimestamp.
        manualEvent.id = System.currentTimeMillis();
        manualEvent.startSector = dataEvent.startSector;
        manualEvent.endSector = dataEvent.endSector;
        manualEvent.captureBlockIndex = dataEvent.captureBlockIndex;
        // The copy is queued for both cellular and WiFi at priority 1, whatever flags the source
        // event had.
        manualEvent.cellularUpload = true;
        manualEvent.wifiUpload = true;
        manualEvent.priority = 1;
        try {
            if (requestDataUpload.hasStart()) {
                // The start search runs over the source's whole range, so a start time narrows the
                // range from below. For example, a range of 100..900 with a start found at sector
                // 300 becomes 300..900.
                manualEvent.startSector = new TimeBasedBinarySearch(
                        manualEvent.startSector, manualEvent.endSector, requestDataUpload.getStart()).search();
            }
            // The end search runs over the range already narrowed by the start search, so in the
            // example above the end is looked for only within 300..900.
            if (requestDataUpload.hasEnd()) {
                manualEvent.endSector = new TimeBasedBinarySearch(
                        manualEvent.startSector, manualEvent.endSector, requestDataUpload.getEnd()).search();
            }
        } catch (IOException e) {
            // A failed search stores nothing, because the event is added only after both searches
            // succeed.
            final String errorMessage = "Failed to find new start/end sector for manual upload event " +
                    manualEvent + ": " + e;
            LogDatabase.error(upload.getLogTag(), errorMessage);
            ConnectionManager.getInstance().sendMessage(Client.DataUploadQueued.newBuilder()
                    .setId(dataEvent.id)
                    .setError(errorMessage));
            return;
        }
        // A false from addEvent is reported as an error; a successful add gets a reply with no
        // error set.
        if (!DataEventDatabase.getInstance().addEvent(manualEvent)) {
            final String errorMessage = "Failed to create new manual upload from " + manualEvent;
            LogDatabase.error(upload.getLogTag(), errorMessage);
            ConnectionManager.getInstance().sendMessage(Client.DataUploadQueued.newBuilder()
                    .setId(dataEvent.id)
                    .setError(errorMessage));
        } else {
            LogDatabase.output(upload.getLogTag(), "New manual upload created: " + manualEvent, false);
            ConnectionManager.getInstance().sendMessage(Client.DataUploadQueued.newBuilder()
                    .setId(dataEvent.id));
        }
    }

    /**
     * Builds an unsaved SleepEvent with id -1 that ends at getCurrentSector. Throws IOException when
     * the header cannot be read.
     */
    private SleepEvent createCurrentSessionEvent() throws IOException {
        CoreMiniHeader coreMiniHeader;
        SdCardReader cardReader = SdCardReader.getInstance();
        SleepEvent currentSession = new SleepEvent();
        // Id -1 marks the session as not stored, and every handleMessage reply about it uses the
        // same -1.
        currentSession.id = -1;
        currentSession.endSector = CoreMiniManager.INSTANCE.getCurrentSector();
        coreMiniHeader = CoreMiniManager.INSTANCE.getHeader();
        if (coreMiniHeader == null) {
            throw new IOException("couldn't read coremini header");
        }
        // By default the session starts at the header's payloadSize sector.
        currentSession.startSector = coreMiniHeader.payloadSize;
        DataEvent lastSleep = DataEventDatabase.getInstance().getLatestSleepEvent();
        // State 4: the event is already finished
        if (lastSleep != null && lastSleep.state != 4) {
            // When a latest sleep event exists and is not in state 4, the session starts where
            // that event ends instead. With no sleep event, or one in state 4, payloadSize stays
            // as the start.
            currentSession.startSector = lastSleep.endSector;
        }
        // Timestamps are loaded last, once both sectors are set, and handleMessage then reads
        // utcStart and utcEnd from the event.
        cardReader.loadTimestamps(currentSession);
        return currentSession;
    }

    @Override
    public void handleMessage(Server.ServerMessage message) {
        if (!message.hasRequestDataUpload()) {
            return;
        }

        // Grab the request data upload request
        Server.RequestDataUpload requestDataUpload = message.getRequestDataUpload();
        DataEvent event;

        // On this path the request's start, end and transport fields are never read, because
        // startRecovery receives only the flag false.
        if (requestDataUpload.getId() == 23L) {
            // Recovery upload request
            this.startRecovery(false);
        } else if (requestDataUpload.getId() == -1) { // Current running session

            // Without a start or end, the running session is only reported: a DataAvailable
            // message describing it is followed by an acknowledgement, and no event is stored.
            if (!(requestDataUpload.hasStart() || requestDataUpload.hasEnd())) {
                // Report the current running session if no time start or end is specified
                try {
                    SleepEvent currentSession = this.createCurrentSessionEvent();
                    SdCardReader cardReader = SdCardReader.getInstance();

                    ConnectionManager.getInstance().sendMessage(
                            Client.DataAvailable.newBuilder()
                                    .setId(-1)
                                    .setName("Current session")
                                    .setSize(cardReader.getAvailableDataSize(currentSession))
                                    .setStartTimestamp(currentSession.utcStart)
                                    .setEndTimestamp(currentSession.utcEnd)
                                    .setUploadOverCellular(false)
                                    .setUploadOverWiFi(false));
                    ConnectionManager.getInstance().sendMessage(
                            Client.DataUploadQueued.newBuilder().setId(-1));
                } catch (IOException e) {
                    // Any IOException from building the session, such as an unreadable header,
                    // becomes an error reply with id -1.
                    ConnectionManager.getInstance().sendMessage(
                            Client.DataUploadQueued.newBuilder().setId(-1).setError(e.getMessage()));
                }
            } else {
                // Create an upload event to handle timestamp start/end slicing
                try {
                    // With a start or end, the temporary session event becomes the source of a new
                    // stored manual event, so createUploadEvent's replies also carry id -1.
                    event = this.createCurrentSessionEvent();
                    this.createUploadEvent(requestDataUpload, event);
                } catch (IOException e) {
                    ConnectionManager.getInstance().sendMessage(
                            Client.DataUploadQueued.newBuilder().setId(-1).setError(e.getMessage()));
                }
            }
            return;

        } else {
            // Every other id is treated as the timestamp id of a stored event.
            event = DataEventDatabase.getInstance().getEventByTimestamp(requestDataUpload.getId());

            if (event == null) {
                LogDatabase.error(upload.getLogTag(),
                        "Request data upload failed: no data found with id " + requestDataUpload.getId());
                ConnectionManager.getInstance().sendMessage(
                        Client.DataUploadQueued.newBuilder()
                                .setId(requestDataUpload.getId())
                                .setError("No data found with id " + requestDataUpload.getId()));
                return;
            }

            // A start or end time always creates a new sliced manual event and leaves the
            // looked-up event unchanged, even when transport flags are also set.
            if (requestDataUpload.hasStart() || requestDataUpload.hasEnd()) {
                createUploadEvent(requestDataUpload, event);

            } else if (requestDataUpload.hasUploadOverCellular() || requestDataUpload.hasUploadOverWiFi()) {
                // No start/end time, but specifying 3g/WiFi: update the existing queue entry
                if (event.state == 4) {
                    ConnectionManager.getInstance().sendMessage(
                            Client.DataUploadQueued.newBuilder()
                                    .setId(event.id)
                                    .setError("Can't update upload " + event + ", it's already finished"));
                } else {
                    // Updating pending or in-process upload entry
                    DataEventDatabase.getInstance().updateLongByTimestamp(event.id, "upload_3g",
                            requestDataUpload.hasUploadOverCellular() && !requestDataUpload
                                    .getUploadOverCellular() ? 0 : 1);
                    // As with upload_3g above, a flag is written 0 only when the request carries
                    // it and it is false; a flag missing from the request is written 1. For
                    // example, a request with only WiFi=false sets upload_3g to 1 and upload_wifi
                    // to 0.
                    DataEventDatabase.getInstance().updateLongByTimestamp(event.id, "upload_wifi",
                            requestDataUpload.hasUploadOverWiFi() && !requestDataUpload
                                    .getUploadOverWiFi() ? 0 : 1);
                    LogDatabase.output(upload.getLogTag(),
                            "Updated " + event, false);
                    ConnectionManager.getInstance().sendMessage(
                            Client.DataUploadQueued.newBuilder().setId(event.id));
                }
            } else {
                // No start/end time and not specifying 3g/WiFi: mark the entry for priority upload
                if (event.state == 4) {
                    ConnectionManager.getInstance().sendMessage(
                            Client.DataUploadQueued.newBuilder()
                                    .setId(event.id)
                                    .setError("Can't upload " + event + " immediately, it's already finished"));
                } else {
                    // A priority upload writes priority 0, the value recovery events are created
                    // with, and also turns both transports on.
                    DataEventDatabase.getInstance().updateLongByTimestamp(event.id,
                            "priority",
                            0L);
                    DataEventDatabase.getInstance().updateLongByTimestamp(event.id,
                            "upload_3g",
                            1);
                    DataEventDatabase.getInstance().updateLongByTimestamp(event.id,
                            "upload_wifi",
                            1);
                    LogDatabase.output(upload.getLogTag(),
                            "Priority upload requested for " + event, false);
                    ConnectionManager.getInstance().sendMessage(
                            Client.DataUploadQueued.newBuilder().setId(event.id));
                }
            }
        }
    }

    /**
     * Builds a recovery event from the header payload size up to either the card's last sector
     * (fullCard) or getCurrentSector. The only shown caller passes false.
     */
    private void startRecovery(boolean fullCard) {
        VnetDevice vnetDevice = VnetDevice.getInstance();
        SdCardReader sdCardReader = SdCardReader.getInstance();
        CoreMiniManager coreMiniManager = CoreMiniManager.INSTANCE;
        CoreMiniHeader coreMiniHeader = coreMiniManager.getHeader();

        // Set up an event for recovery upload
        DataEvent recoveryEvent = new RecoveryEvent();
        // Like manual events, recovery events use both transports, but they start at priority 0.
        recoveryEvent.cellularUpload = true;
        recoveryEvent.wifiUpload = true;
        recoveryEvent.priority = 0;
        // Without a header the start sector cannot be set, so nothing is queued.
        if (coreMiniHeader == null) {
            LogDatabase.error(upload.getLogTag(), "Failed to create recovery upload event, couldn't read coremini header.");
            ConnectionManager.getInstance().sendMessage(
                    Client.DataUploadQueued.newBuilder()
                            .setId(recoveryEvent.id)
                            .setError("Failed to create recovery upload event, couldn't read coremini header."));
            return;
        }
        // The recovery range starts at the header's payloadSize, the same default start that
        // createCurrentSessionEvent uses.
        recoveryEvent.startSector = coreMiniHeader.payloadSize;

        try {
            // The end sector is read while holding the RequestDataUpload class lock, so the read
            // cannot overlap other code that synchronizes on that class.
            synchronized (RequestDataUpload.class) {
                recoveryEvent.endSector = (int) (fullCard
                        ? sdCardReader.getLastSector()
                        : coreMiniManager.getCurrentSector());
            }
        } catch (IOException e) {
            // Failed to read sd card total sectors
            LogDatabase.error(upload.getLogTag(),
                    "Failed to create recovery upload event, unable to read SD Card total sectors.");
            ConnectionManager.getInstance().sendMessage(
                    Client.DataUploadQueued.newBuilder()
                            .setId(recoveryEvent.id)
                            .setError("Failed to create recovery upload event, unable to read SD Card total sectors."));
            return;
        }

        // Check for a duplicate recovery event and add the new one
        boolean duplicate = DataEventDatabase.getInstance().isDuplicate(recoveryEvent);
        // addEvent is called whatever isDuplicate returned. A non-duplicate that fails to add is
        // reported as an error, and a non-duplicate that is added is logged as new. A duplicate is
        // acknowledged without error, whatever addEvent returned.
        boolean added = DataEventDatabase.getInstance().addEvent(recoveryEvent);
        if (!duplicate && !added) {
            final String errorMessage = "Failed to create recovery upload event from " + recoveryEvent;
            LogDatabase.error(upload.getLogTag(), errorMessage);
            ConnectionManager.getInstance().sendMessage(
                    Client.DataUploadQueued.newBuilder()
                            .setId(recoveryEvent.id)
                            .setError(errorMessage));
        } else {
            if (!duplicate && added) {
                LogDatabase.output(upload.getLogTag(), "New recovery upload created: " + recoveryEvent, false);
            }
            // Success replies use the fixed id 23 from the request, not recoveryEvent.id.
            ConnectionManager.getInstance().sendMessage(
                    Client.DataUploadQueued.newBuilder().setId(23L));
        }
    }
}
