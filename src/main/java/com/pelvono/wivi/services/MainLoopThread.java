/*
 * Runs the service's connection loop on its own thread as a four-state machine driven by the
 * static MainService.state. CONNECTING opens a socket and performs the connect handshake. STARTING
 * starts the per-session upload machines and logs the link. RUNNING reads one server message per
 * pass and hands it to the active state machines. STOPPING disconnects, stops the upload machines
 * and returns to CONNECTING after a one-second pause. Every failure in the other states moves to
 * STOPPING, so per-session teardown happens in one place. The loop shares the connection manager,
 * the license manager and both machine sets with MainService, and keeps looping until stopLoop
 * sets the flag.
 */
package com.pelvono.wivi.services;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.NotificationHelper;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.alerts.AlertDatabase;
import com.pelvono.wivi.connection.NetworkType;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.device.VersionMaster;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.statemachine.StateMachine;

import java.io.IOException;
import java.util.Set;

class MainLoopThread extends Thread {
    /**
     * Set from the service's thread by stopLoop and read by this thread at the top of each pass;
     * volatile makes the write visible without locking.
     */
    private volatile boolean stopRequested = false;
    /**
     * Counts consecutive connect failures; reset to 0 after a successful connect and used to pace
     * WiFi resets.
     */
    private int failedAttempts = 0;
    /**
     * Makes the "No server host configured" notification fire once per run of empty-host passes
     * rather than on every pass.
     */
    private boolean noServerHostReported = false;
    final MainService service;
    WifiManager wifiManager;
    /**
     * Only used to build the STARTING status line; it is refreshed there before each use.
     */
    WifiInfo wifiInfo;

    @SuppressWarnings("UnusedAssignment")
    public MainLoopThread(MainService service) {
        super("Main Service");
        this.service = service;
        wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Taken again in STARTING, so the AP and WiFi MAC in its status are those of the session.
        wifiInfo = wifiManager.getConnectionInfo();
    }

    /**
     * The state is switched once per pass. A switch can block for a long time in connect, a read
     * or a sleep, so a stop request is only seen after the current step returns.
     */
    @SuppressWarnings("UnusedAssignment")
    @Override
    public void run() {
        (new Thread(new ScriptCacheTask(this), "Script Cache")).start();
        // Throttles the "Connecting to" log line to one per 10 seconds. Failed passes repeat about
        // once a second through STOPPING, so without this the log would fill with the same line.
        long lastConnectLog = 0;
        while (!stopRequested) {
            switch (MainService.state) {
                case CONNECTING:
                    String host;
                    host = AppPreferences.getInstance().getStringPref(PreferenceKey.SERVER_HOST, "").trim();
                    // An empty host is reported once. After that, passes go on to connect with
                    // the empty host until STARTING clears the flag.
                    if (!host.isEmpty() || noServerHostReported) {
                        if (System.currentTimeMillis() - lastConnectLog > 10000) {
                            LogDatabase.output(MainService.TAG, "Connecting to " + host, false);
                            lastConnectLog = System.currentTimeMillis();
                        }
                        // A true result only means the transport is open; the handshake below
                        // still decides whether the session starts. failedAttempts counts
                        // transport failures only, so it is reset here even if the handshake then
                        // fails.
                        if (service.connectionManager.connect()) {
                            failedAttempts = 0;
                            // Once connected, for this device to communicate with the server or
                            // simply to authenticate, it must do a handshake with the server.
                            // To so the following must occur in order:
                            //  Client (the app) sends Connection Message
                            //  Server may either respond with a Connection ACK, a Connection NAK,
                            //   or it may simply terminate the connection. The handshake is only
                            //   successful when the Client has received a Connection ACK from
                            //   the Server, any other response (including no response) should
                            //   result in the Client retrying the handshake.
                            String error = null;
                            boolean connected = false;
                            // The serial is sent as a decimal string, so the server identifies the
                            // device by its serial number.
                            Client.Connect.Builder connectBuilder = Client.Connect.newBuilder().setSerial(Integer.toString(DeviceInfo.getSerialNumber()));
                            if (service.connectionManager.sendBuilder(connectBuilder)) {
                                // Preset before the read so that an IOException, which the catch
                                // below swallows, leaves a meaningful message for the log.
                                error = "Connection handshake failed, couldn't read connect acknowledgement";
                                try {
                                    Server.ServerMessage inc = service.connectionManager.readServerMessage();
                                    if (inc != null && inc.hasConnectAck()) {
                                        Server.ConnectAck ack = inc.getConnectAck();
                                        if (!ack.hasError()) {
                                            if (ack.hasServerTime()) {
                                                long serverTime = ack.getServerTime();
                                                // Positive when the device clock is ahead of the
                                                // server. For example, a device 25 hours ahead gives
                                                // 90,000,000 ms, which is above the 86,400,000 ms
                                                // (one day) limit, so the mismatch alert is raised.
                                                long offset = System.currentTimeMillis() - serverTime;
                                                if (Math.abs(offset) > 24 * 60 * 60 * 1000) {
                                                    // The alert is queued only once while the clocks
                                                    // stay apart. A later handshake within one day
                                                    // clears the flag, so a fresh drift is reported
                                                    // again.
                                                    if (!service.timeMismatchReported) {
                                                        AlertDatabase.getInstance().enqueue(AlertDatabase.TAG, "Android system time doesn't match server time of " + WiViUtils.formatTimestamp(serverTime));
                                                        service.timeMismatchReported = true;
                                                    }
                                                } else {
                                                    service.timeMismatchReported = false;
                                                }
                                                // Stored even when the mismatch is over a day, so
                                                // readers of getServerTimeOffset always see the
                                                // latest measured offset.
                                                MainService.serverTimeOffset = offset;
                                            }
                                            connected = true;
                                            if (ack.hasVersion()) {
                                                VersionMaster.getInstance().setServerVersion(ack.getVersion());
                                            } else {
                                                // A server that omits its version is recorded as
                                                // "0.0.0", so version checks treat it as older than
                                                // any real release.
                                                VersionMaster.getInstance().setServerVersion("0.0.0");
                                                LogDatabase.debug(MainService.TAG, "EPK check will not work with this version of server", false);
                                            }
                                        } else {
                                            error = "Connection handshake failed, server error: " + ack.getError();
                                        }
                                    } else {
                                        error = "Connection handshake failed, received invalid acknowledgement";
                                    }
                                } catch (IOException ioe) {
                                    // just break
                                }
                            } else {
                                error = "Connection handshake failed, couldn't send connect message";
                            }
                            // error is never null here: every path that leaves connected false has
                            // assigned one of the messages above.
                            if (!connected) {
                                LogDatabase.error(MainService.TAG, error);
                            }
                            if (connected) {
                                NotificationHelper.getInstance().showNotification("Connected to " + host);
                                MainService.state = ServiceState.STARTING;
                            } else {
                                // Waits 30 seconds before a new handshake so that a server
                                // rejecting the device is not reconnected once a second. onDestroy
                                // interrupts this sleep so shutdown doesn't wait the full time.
                                try {
                                    //noinspection MagicNumber
                                    Thread.sleep(30000);
                                } catch (InterruptedException e) {
                                    Log.e(MainService.TAG, "Interrupted while waiting to retry handshake for server connection");
                                }
                                // The retry goes through STOPPING, which closes the socket, so
                                // each handshake attempt starts on a fresh connection.
                                MainService.state = ServiceState.STOPPING;
                            }
                        } else {
                            failedAttempts++;
                            boolean wifiEnabled = AppPreferences.getInstance().getBooleanPref(PreferenceKey.WIFI_ENABLED, true);
                            boolean resetWifiEnabled = AppPreferences.getInstance().getBooleanPref(PreferenceKey.RESET_WIFI_ENABLED, true);
                            // Since every failed pass also sleeps one second in STOPPING, the
                            // 300th, 600th and later consecutive failures come at least 300
                            // seconds apart. Only those passes reset WiFi, and only when both
                            // preferences allow it (each defaults to true).
                            if ((wifiEnabled && resetWifiEnabled) && failedAttempts % 300 == 0) {
                                service.connectionManager.resetWifi();
                            }
                            MainService.state = ServiceState.STOPPING;
                        }
                    } else {
                        // No connection is attempted on this pass. The next pass sees the flag set
                        // and tries to connect even with an empty host.
                        noServerHostReported = true;
                        String message = "No server host configured";
                        NotificationHelper.getInstance().showNotification(message);
                        LogDatabase.debug(MainService.TAG, message, false);
                        MainService.state = ServiceState.STOPPING;
                    }
                    break;
                case STARTING:
                    // Clearing the flag here means a host that is removed after a successful
                    // session is reported again.
                    noServerHostReported = false;
                    // A null type means the link dropped or is unknown, so the session is
                    // abandoned and the connection is retried through STOPPING.
                    NetworkType networkType = service.connectionManager.getNetworkType();
                    if (networkType != null) {
                        // Upload machines are created fresh for each session and cleared again in
                        // STOPPING.
                        service.startUploadMachines();
                        String status = "Connected via " + networkType + ", APK version " + VersionMaster.getInstance().getApkVersion();
                        if (networkType == NetworkType.WIFI) {
                            // Re-read here so that the AP and MAC in the status line belong to the
                            // network this session actually uses.
                            wifiInfo = wifiManager.getConnectionInfo();
                            status += ", AP MAC: " + (wifiInfo.getBSSID() == null ? "N/A" : wifiInfo.getBSSID());
                            status += ", WiFi MAC: " + (wifiInfo.getMacAddress() == null ? "N/A" : wifiInfo.getMacAddress());
                        }
                        LogDatabase.output(MainService.TAG, status, false);
                        // An unlicensed device still goes to RUNNING; handleMessages then
                        // withholds messages from machines that report themselves as blocked.
                        if (!service.licenseManager.isLicensed()) {
                            LogDatabase.error(MainService.TAG, "Device is not licensed");
                        }
                        MainService.state = ServiceState.RUNNING;
                    } else {
                        LogDatabase.error(MainService.TAG, "Connected via unknown network type, retrying connection");
                        MainService.state = ServiceState.STOPPING;
                    }
                    break;
                case RUNNING:
                    // Process messages from the server.
                    try {
                        // A null message (no message read) and an IOException both end the session
                        // the same way, through STOPPING.
                        if (!handleMessages()) {
                            MainService.state = ServiceState.STOPPING;
                        }
                    } catch (IOException e) {
                        MainService.state = ServiceState.STOPPING;
                    }
                    break;
                case STOPPING:
                    // Disconnecting first means no machine can write to the old socket once the
                    // upload machines are stopped.
                    service.connectionManager.disconnect();
                    service.stopUploadMachines();
                    // The next state is set before sleeping, so an interrupted sleep still leads
                    // back to CONNECTING or to loop exit if a stop was requested.
                    MainService.state = ServiceState.CONNECTING;
                    try {
                        //noinspection MagicNumber
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(MainService.TAG, "Interrupted while waiting to retry server connection");
                    }
                    break;
            }
        }
    }

    /**
     * Reads one message (blocking in the connection manager) and returns false when none was read,
     * which the caller treats as the end of the session. Each message goes to every service
     * machine, then to every upload machine, that is active and either the device is licensed or
     * the machine is not blocked. The sets are HashSets, so the order in which machines see a
     * message is not fixed.
     */
    private boolean handleMessages() throws IOException {
        Server.ServerMessage message = service.connectionManager.readServerMessage();
        if (message != null) {
            for (StateMachine machine : (Set<StateMachine>) service.serviceMachines) {
                if ((service.licenseManager.isLicensed() || !machine.isBlocked()) && machine.isActive()) {
                    machine.processMessage(message);
                }
            }
            // This set is empty outside a session, so before STARTING only the service machines
            // receive messages.
            for (StateMachine machine : (Set<StateMachine>) service.uploadMachines) {
                if ((service.licenseManager.isLicensed() || !machine.isBlocked()) && machine.isActive()) {
                    machine.processMessage(message);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only sets the flag. The caller must also interrupt the thread to cut a sleep short; even
     * then a blocking connect or read must return before the loop can see the flag.
     */
    public void stopLoop() {
        stopRequested = true;
    }
}
