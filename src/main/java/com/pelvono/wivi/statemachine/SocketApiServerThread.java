/*
 * Serves one client socket of the socket API. run reads protobuf messages through a MessageParser
 * in a loop and dispatches each by type until the client disconnects or a read fails. Status
 * requests get an immediate snapshot from one of the build methods. Subscribe requests schedule
 * repeated pushes of a status type on a single-thread scheduler, tracked per type in
 * scheduledTasks. Other requests drive the device connection, script control, log uploads and the
 * network-communication preference kept on the shared SocketApi. When the loop ends, pushes are
 * stopped, the log receiver is unregistered and the socket is closed.
 */
package com.pelvono.wivi.statemachine;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Message;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.connection.NetworkType;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.PrePostEvent;
import com.pelvono.wivi.dataevent.SleepEvent;
import com.pelvono.wivi.dataevent.WhenTrueEvent;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.device.LogcatUploader;
import com.pelvono.wivi.device.VnetException;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.services.MainService;
import com.pelvono.wivi.services.ServiceState;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.settings2.Availability;
import com.pelvono.wivi.settings2.ChannelIndex;
import com.pelvono.wivi.settings2.ConnectionStatus;
import com.pelvono.wivi.settings2.ConnectionStatusBuilder;
import com.pelvono.wivi.settings2.ConnectionType;
import com.pelvono.wivi.settings2.GoOfflineRequest;
import com.pelvono.wivi.settings2.GoOnlineRequest;
import com.pelvono.wivi.settings2.MessageParser;
import com.pelvono.wivi.settings2.Mode;
import com.pelvono.wivi.settings2.Range;
import com.pelvono.wivi.settings2.RangeBuilder;
import com.pelvono.wivi.settings2.RefreshDeviceInfoRequest;
import com.pelvono.wivi.settings2.ScriptControlRequest;
import com.pelvono.wivi.settings2.ScriptStatus;
import com.pelvono.wivi.settings2.SdCardStatus;
import com.pelvono.wivi.settings2.SignalSample;
import com.pelvono.wivi.settings2.SignalSampleBuilder;
import com.pelvono.wivi.settings2.StatusType;
import com.pelvono.wivi.settings2.SubscribeRequest;
import com.pelvono.wivi.settings2.UnsubscribeRequest;
import com.pelvono.wivi.settings2.UploadLogsRequest;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class SocketApiServerThread implements Runnable {
    /**
     * Shared holder of the device connection, SD card reader, log tag and saved network setting
     * that the handlers below read and write.
     */
    final SocketApi socketApi;

    private final Socket socket;
    /**
     * Maps each StatusType to the ScheduledFuture pushing it, so a type has at most one active
     * push; subscribe and unsubscribe both synchronize on this map before touching it.
     */
    private final Map scheduledTasks;
    /**
     * One thread runs every scheduled status push, so pushes never overlap each other.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Stays null if the constructor failed to create it; run then skips the read loop and goes
     * straight to cleanup.
     */
    MessageParser messageParser;

    public SocketApiServerThread(SocketApi api, Socket socket)
    {
        socketApi = api;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduledTasks = new HashMap();
        this.socket = socket;

        try {
            messageParser = new MessageParser(socket);
        }
        catch (IOException e) {
            Log.e("SocketAPIServerThread", "Failed to create a MessageParser: " + e.getMessage());
        }
    }

    @Override
    public void run() {
        // The receiver is given this thread, and RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from within the app; it must be unregistered once the loop ends.
        SocketApiLogEntryReceiver logEntryReceiver = new SocketApiLogEntryReceiver(this);
        IntentFilter logEntryIntentFilter = new IntentFilter();
        logEntryIntentFilter.addAction("com.pelvono.wivi.receive.log");
        App.getContext().registerReceiver(logEntryReceiver, logEntryIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        // Each read blocks until a message arrives. EOF is the normal disconnect, and any other
        // read or parse error also ends the session rather than skipping the bad message.
        while (messageParser != null)
        {
            Message message;

            try {
                message = messageParser.readMessage();
            }
            catch (EOFException e) {
                Log.d("SocketAPIServerThread", "Client disconnected");
                break;
            }
            catch (IOException e) {
                Log.e("SocketAPIServerThread", "Failed to read message: " + e.getMessage());
                break;
            }
            catch (Throwable e) {
                Log.e("SocketAPIServerThread", "Failed to parse message: " + e.getMessage());
                break;
            }

            if (message instanceof ChannelIndex)
            {
                GeneratedMessageV3 status = null;
                ChannelIndex statusRequest = (ChannelIndex)message;


                // The request's numeric status type is compared with each StatusType value; an
                // unrecognised value leaves status null, so no reply is written.
                if (statusRequest.getStatusType() == StatusType.CONNECTION_STATUS.value) {
                    status = buildConnectionStatus();
                }
                else if (statusRequest.getStatusType() == StatusType.SCRIPT_STATUS.value) {
                    status = buildScriptStatus();
                }
                else if (statusRequest.getStatusType() == StatusType.SDCARD_STATUS.value) {
                    status = buildSdCardStatus();
                }
                else if (statusRequest.getStatusType() == StatusType.DEVICE_STATUS.value) {
                    status = buildDeviceStatus();
                }
                else if (statusRequest.getStatusType() == StatusType.PENDING_UPLOADS.value) {
                    status = buildPendingUploads();
                }

                if (status != null) {

                    messageParser.writeMessage(status);

                }
            }
            else if (message instanceof SubscribeRequest)
            {
                subscribe((SubscribeRequest)message);
            }
            else
            {
                if (message instanceof UnsubscribeRequest)
                {
                    unsubscribe((UnsubscribeRequest)message);
                }
                else if (message instanceof ScriptControlRequest)
                {
                    // Action ordinal 0 starts the script, 1 stops it
                    switch (((ScriptControlRequest)message).getAction().ordinal())
                    {
                        // Ordinals other than 0 and 1 match no case and are ignored. A failure is
                        // logged under the SocketApi tag and the loop goes on to the next message.
                        case 0:
                            try
                            {
                                socketApi.deviceConnection.startScript();
                                LogDatabase.output(socketApi.getLogTag(), "Started script", false);
                            }
                            catch (IOException e)
                            {
                                LogDatabase.error(socketApi.getLogTag(),
                                        "Failed to start script: " + e.getMessage());
                            }
                            break;
                        case 1:
                            try
                            {
                                socketApi.deviceConnection.stopScript();
                                LogDatabase.output(socketApi.getLogTag(), "Stopped script", false);
                            }
                            catch (IOException e)
                            {
                                LogDatabase.error(socketApi.getLogTag(),
                                        "Failed to stop script: " + e.getMessage());
                            }
                            break;
                    }

                }
                else if (message instanceof RefreshDeviceInfoRequest)
                {
                    DeviceInfo.refresh();
                }
                else if (message instanceof UploadLogsRequest)
                {
                    // Queues both the log database upload and the logcat upload.
                    LogDatabase.getInstance().scheduleUpload();
                    LogcatUploader.getInstance().scheduleLogcatUpload();
                }
                else if (message instanceof GoOnlineRequest)
                {
                    // Remember the previous setting so going offline can restore it
                    socketApi.savedNetworkCommEnabled = AppPreferences.getInstance().getBooleanPref(PreferenceKey.NETWORK_COMM_ENABLED, false);
                    // The preference is set to true before the device call, so a VnetException
                    // below still leaves the preference on.
                    AppPreferences.getInstance().setBooleanPref(PreferenceKey.NETWORK_COMM_ENABLED, true);
                    try {
                        socketApi.deviceConnection.enableNetworkCom(true);
                    }
                    catch (VnetException e)
                    {
                        LogDatabase.debug("SocketAPIServerThread", "Couldn't enable network communication when going online in Vehicle Spy for Android: " + e.getMessage(), false);
                    }
                }
                else if (message instanceof GoOfflineRequest)
                {
                    // Restores the value saved by the last GoOnlineRequest; without one, whatever
                    // socketApi.savedNetworkCommEnabled holds is written.
                    AppPreferences.getInstance().setBooleanPref(PreferenceKey.NETWORK_COMM_ENABLED, socketApi.savedNetworkCommEnabled);
                    try {
                        socketApi.deviceConnection.enableNetworkCom(socketApi.savedNetworkCommEnabled);
                    }
                    catch (VnetException e)
                    {
                        LogDatabase.debug("SocketAPIServerThread", "Couldn't change network communication when going offline in Vehicle Spy for Android: " + e.getMessage(), false);
                    }
                }
                else
                {
                    // An unknown message type is only logged, and the session continues.
                    Log.d("SocketAPIServerThread", "Unhandled message: " + message);
                }
            }
        }

        // Pushes are stopped first, interrupting any that is running, so no scheduled task is left
        // writing for this session. An error from closing the socket is ignored because the
        // session is ending anyway.
        scheduler.shutdownNow();

        App.getContext().unregisterReceiver(logEntryReceiver);

        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Starts pushing one status type on a repeating schedule and replaces any existing push for
     * that type. The interval defaults to 1000 ms and is raised to a 250 ms floor: a request for
     * 100 becomes 250, while 2000 stays 2000.
     */
    private void subscribe(SubscribeRequest request) {
        StatusType statusType = StatusType.fromValue(request.getStatusType());
        int interval = 1000;

        if (request.hasInterval()) {
            interval = request.getInterval();
        }

        // Push interval is at least 250 ms
        if (interval < 250) {
            interval = 250;
        }

        synchronized (scheduledTasks)
        {
            if (scheduledTasks.containsKey(statusType)) {
                ScheduledFuture future = (ScheduledFuture)scheduledTasks.remove(statusType);

                // cancel(true) may interrupt a push that is already running.
                future.cancel(true);
            }

            StatusDispatcher statusDispatcher = new StatusDispatcher(this, statusType);
            // An initial delay of 0 sends the first snapshot right away. With a fixed delay, each
            // run starts interval ms after the previous one finishes, so a slow build stretches
            // the period.
            ScheduledFuture statusPushTask = scheduler.scheduleWithFixedDelay(statusDispatcher, 0, interval, TimeUnit.MILLISECONDS);
            scheduledTasks.put(statusType, statusPushTask);
        }
    }

    /**
     * Cancels the push for one status type; a type with no active push is a no-op.
     */
    private void unsubscribe(UnsubscribeRequest request) {
        StatusType statusType = StatusType.fromValue(request.getStatusType());

        synchronized (scheduledTasks)
        {
            if (scheduledTasks.containsKey(statusType)) {
                ScheduledFuture future = (ScheduledFuture)scheduledTasks.remove(statusType);

                future.cancel(true);
            }
        }
    }

    /**
     * Connected reflects whether MainService is RUNNING, not whether the network is up. Network
     * type ordinals 0, 1 and 2 map to cellular, Wi-Fi and Ethernet. Signal levels 0 to 4 map to
     * quality modes, and GPS statuses 0 to 3 map to availability. A null type, name or operator,
     * or any value outside these cases, leaves that field unset.
     */
    final ConnectionStatus buildConnectionStatus () {
        ConnectionManager connectionManager = ConnectionManager.getInstance();


        boolean connected = MainService.getState() == ServiceState.RUNNING;

        ConnectionStatusBuilder statusBuilder = ConnectionStatus.newBuilder();

        statusBuilder.setConnected(connected);


        NetworkType networkType = connectionManager.getNetworkType();

        if (networkType != null) {
            switch (networkType.ordinal()) {
                case 0:
                    statusBuilder.setConnectionType(ConnectionType.CELLULAR);
                    break;
                case 1:
                    statusBuilder.setConnectionType(ConnectionType.WIFI);
                    break;
                case 2:
                    statusBuilder.setConnectionType(ConnectionType.ETHERNET);
                    break;
            }
        }

        String networkName = connectionManager.getNetworkName();

        if (networkName != null) {
            statusBuilder.setNetworkName(networkName);
        }

        String operatorName = connectionManager.getOperatorName();

        if (operatorName != null) {
            statusBuilder.setOperatorName(operatorName);
        }

        switch (connectionManager.getSignalLevel()) {
            case 0:
                statusBuilder.setSignalQuality(Mode.SHIT);
                break;
            case 1:
                statusBuilder.setSignalQuality(Mode.MEH);
                break;
            case 2:
                statusBuilder.setSignalQuality(Mode.GOOD);
                break;
            case 3:
                statusBuilder.setSignalQuality(Mode.AWESOMESAUCE);
                break;
            case 4:
                statusBuilder.setSignalQuality(Mode.NONE);
                break;
        }

        switch (GpsCapture.getInstance().getGpsStatus()) {
            case 0:
                statusBuilder.setGpsAvailability(Availability.NOT_AVAILABLE);
                break;
            case 1:
            // GPS statuses 1 and 2 are both reported as available.
            case 2:
                statusBuilder.setGpsAvailability(Availability.AVAILABLE);
                break;
            case 3:
                statusBuilder.setGpsAvailability(Availability.DISABLED);
                break;
        }

        return statusBuilder.build();
    }

    /**
     * The max captures field carries CoreMiniManager's current sector, and the counts are narrowed
     * to int. If reading free space throws IOException, only that field is left unset and the rest
     * is still returned.
     */
    final SdCardStatus buildSdCardStatus() {
        SdCardStatus.Builder builder = SdCardStatus.newBuilder();

        builder.setMaxCaptures(CoreMiniManager.INSTANCE.getCurrentSector());
        builder.setCaptureCount((int)socketApi.deviceConnection.getCaptureCount());

        try {
            builder.setFreeSpace((int)socketApi.sdCardReader.getFreeSpace());
        }
        catch (IOException e)
        {

        }

        return builder.build();
    }

    /**
     * The name comes from ScriptCache; the running and enabled flags come from the device
     * connection.
     */
    final ScriptStatus buildScriptStatus() {
        ScriptStatus.Builder builder = ScriptStatus.newBuilder();

        builder.setName(ScriptCache.getInstance().getScriptName());
        builder.setRunning(socketApi.deviceConnection.isScriptRunning());
        builder.setEnabled(socketApi.deviceConnection.isScriptEnabled());

        return builder.build();
    }

    /**
     * The serial number is sent only when it is positive. Temperature and bus voltage are sent
     * only when DeviceInfo returns non-null, so a 0 serial or a missing reading leaves that field
     * unset. Connected tells whether the device connection is open.
     */
    final SignalSample buildDeviceStatus() {
        SignalSampleBuilder builder = SignalSample.newBuilder();

        int serialNumber = DeviceInfo.getSerialNumber();

        if (serialNumber > 0) {
            builder.setSerialNumber(serialNumber);
        }

        Float temperature = DeviceInfo.getTemperature();

        if (temperature != null) {
            builder.setTemperature(temperature.floatValue());
        }

        Float busVoltage = DeviceInfo.getBusVoltage();

        if (busVoltage != null) {
            builder.setBusVoltage(busVoltage);
        }

        builder.setConnected(socketApi.deviceConnection.isOpen());

        return builder.build();
    }

    /**
     * Counts pending uploads by kind: three data event types from DataEventDatabase, plus file
     * events from FileEventDatabase narrowed to int.
     */
    final Range buildPendingUploads() {
        DataEventDatabase dataEventDatabase = DataEventDatabase.getInstance();
        int prePost = dataEventDatabase.countUploads(PrePostEvent.class);
        int whenTrue = dataEventDatabase.countUploads(WhenTrueEvent.class);
        int sleep = dataEventDatabase.countUploads(SleepEvent.class);
        FileEventDatabase fileEventDatabase = FileEventDatabase.getInstance();
        int file = (int)fileEventDatabase.getEventCount();
        RangeBuilder rangeBuilder = Range.newBuilder();

        rangeBuilder.setPrePostCount(prePost);
        rangeBuilder.setWhenTrueCount(whenTrue);
        rangeBuilder.setSleepCount(sleep);
        rangeBuilder.setFileCount(file);

        return rangeBuilder.build();
    }
}
