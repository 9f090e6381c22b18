/*
 * Holds the single TLS socket to the server named in preferences, with a MessageParser on top of
 * it that sends client protobuf messages and reads server messages. connect resolves the host,
 * builds an SSL context, connects with a handshake, starts a keep-alive timer and notifies
 * ConnectionListeners; disconnect reverses these steps. When the handshake fails and an SSL path
 * is configured, connect downloads a certificate, builds a trust store around it and returns
 * false, so the caller must call connect again to use it. The class also reports network type,
 * name, operator and signal level from Android services and from fields written by
 * SignalStrengthListener.
 */
package com.pelvono.wivi.connection;

import com.google.protobuf.Message;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.NotificationHelper;
import com.pelvono.wivi.protocol.MessageParser;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceChangeEvent;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class ConnectionManager implements EventListener {
    /**
     * Created eagerly when the class loads, so App.getContext() must already return a usable
     * context at that point.
     */
    private static final ConnectionManager instance = new ConnectionManager();
    private final SignalStrengthListener signalListener;
    /**
     * Raw set of ConnectionListener. Every access synchronizes on the set itself.
     */
    private final Set listeners;
    private SSLSocket socket;
    private MessageParser messageParser;
    /**
     * Created only after a successful handshake. readServerMessage resets it and disconnect
     * cancels it.
     */
    private ConnectionTimeout keepAliveTimer;
    private final ConnectivityManager connectivityManager;
    final TelephonyManager telephonyManager;
    private final WifiManager wifiManager;
    /**
     * Written by SignalStrengthListener on its callback thread, which is why it is
     * package-private. It holds dBm for CDMA/EVDO but the 0–31 GSM reading otherwise.
     */
    int signalDbm;
    /**
     * Bucket 0–3 set by SignalStrengthListener. getSignalLevel returns it only on cellular.
     */
    byte signalLevel;
    /**
     * Counts failed host resolutions so that only one in ten is logged. DNS failures and null
     * results share this counter.
     */
    private byte failureCount;
    /**
     * SSL path from which the current tmf was built. It starts at the saved preference, but
     * because tmf starts null the first handshake failure still downloads the certificate.
     */
    private String lastCertPath;
    /**
     * Null means the SSL context uses the platform's default trust. Otherwise it trusts only the
     * certificate downloaded in connect.
     */
    private TrustManagerFactory tmf;

    /**
     * Blocks the calling thread for about 3 seconds between turning Wi-Fi off and on. An interrupt
     * only shortens the wait.
     */
    public void resetWifi() {
        LogDatabase.output("Connection", "Resetting WiFi", false);
        wifiManager.setWifiEnabled(false);
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException ignored) {

        }
        wifiManager.setWifiEnabled(true);
    }

    private ConnectionManager() {
        signalListener = new SignalStrengthListener(this);
        listeners = new HashSet();
        socket = null;
        messageParser = null;
        signalDbm = 0;
        signalLevel = 3;
        failureCount = 0;
        Context ctx = App.getContext();
        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Registers for signal-strength callbacks for the life of the singleton. No unregistration
        // appears in this class.
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        lastCertPath = AppPreferences.getInstance().get(PreferenceKey.SSL_PATH, "");
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * Registered only while connected. A change to host, port or the Wi-Fi reset setting drops the
     * connection so that the next connect picks up the new values.
     */
    @Override
    public void onEvent(EventSource source, Event event) {
        if (event instanceof PreferenceChangeEvent) {
            PreferenceChangeEvent changeEvent = (PreferenceChangeEvent) event;
            PreferenceKey key = changeEvent.key;
            if (key == PreferenceKey.SERVER_HOST || key == PreferenceKey.SERVER_PORT
                    || key == PreferenceKey.RESET_WIFI_ENABLED) {
                Log.d("Connection", "New server connection settings accepted, disconnecting");
                disconnect();
            }
        }
    }

    public void addListener(ConnectionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Synchronized with disconnect. Returns false if a socket is already connected or the host
     * preference is blank. Returns true only after the handshake succeeds and listeners have been
     * notified.
     */
    public synchronized boolean connect() {
        String logTag = "Connection";
        String error;
        if (isConnected()) {
            error = "Cannot connect() while isConnected()";
            Log.e(logTag, error);
            return false;
        }

        String host = AppPreferences.getInstance().get(PreferenceKey.SERVER_HOST, "");
        int port = AppPreferences.getInstance().get(PreferenceKey.SERVER_PORT, 10101);
        if (host != null && !host.trim().isEmpty()) {
            int n = host.indexOf("://");
            if (n >= 0) {
                host = host.substring(n + 3);
            }

            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }

            SSLSocketFactory socketFactory;
            SSLContext context;
            try {
                context = SSLContext.getInstance("TLS");
                // Passing null trust managers to init makes the context use the platform's default
                // trust.
                TrustManager[] trustManagers = tmf == null ? null : tmf.getTrustManagers();
                context.init(null, trustManagers, null);
                socketFactory = context.getSocketFactory();
            } catch (Exception e) {
                error = "Failed to generate client SSL context: " + e.getMessage();
                Log.e(logTag, error);
                return false;
            }

            try {
                socket = (SSLSocket)socketFactory.createSocket();
            } catch (IOException e) {
                error = "Failed to create SSL socket";
                Log.e(logTag, error);
                return false;
            }

            socket.setUseClientMode(true);
            socket.setEnabledCipherSuites(socketFactory.getDefaultCipherSuites());

            try {
                socket.setTcpNoDelay(false);
                socket.setKeepAlive(false);
                // Reads blocking longer than 60 s throw SocketTimeoutException. A linger of 0
                // makes close reset the connection immediately. A failure here is only logged, and
                // connecting continues.
                socket.setSoTimeout(60000);
                socket.setSoLinger(true, 0);
            } catch (SocketException e) {
                error = "Cannot set socket options: " + e.getMessage();
                LogDatabase.error(logTag, error);
            }

            InetAddress inetAddress;
            try {
                // Blocking DNS lookup. It runs while the instance monitor is held, so disconnect
                // waits for it.
                inetAddress = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                // Post-increment compares the old count, so the 1st, 11th, 21st and later failures
                // are logged.
                if ((failureCount++) % 10 == 0) {
                    error = "DNS lookup of host failed: " + host;
                    LogDatabase.error(logTag, error);
                }

                return false;
            }

            if (inetAddress == null) {
                if (failureCount++ % 10 == 0) {
                    error = "Unable to resolve hostname to an IP: " + host;
                    LogDatabase.error(logTag, error);
                }

                return false;
            }

            InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, port);
            try {
                // Connection times out after 10 s. An explicit handshake makes TLS failures
                // surface here as SSLException rather than on the first read.
                socket.connect(socketAddress, 10000);
                socket.startHandshake();
                messageParser = new MessageParser(socket);
            } catch (SSLException e) {
                try {
                    socket.close();
                } catch (IOException closeError) {
                    LogDatabase.error(logTag, "Error closing ssl socket: " + closeError.getMessage());
                }

                String certPath = AppPreferences.getInstance().get(PreferenceKey.SSL_PATH, "");
                String server = AppPreferences.getInstance().get(PreferenceKey.SERVER_HOST, "");
                if (!certPath.isEmpty()) {
                    // The handshake just failed while tmf was already built from this same path,
                    // so the method returns false without downloading again and keeps tmf.
                    if (tmf != null && certPath.equalsIgnoreCase(lastCertPath)) {
                        return false;
                    }

                    lastCertPath = certPath;
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        // The URL is the raw host preference, not the stripped host, followed by
                        // the configured path. The downloaded X.509 certificate becomes the only
                        // entry in a fresh in-memory key store.
                        URL u = new URL("http://" + server + lastCertPath);
                        InputStream caInput = u.openStream();
                        Certificate ca = cf.generateCertificate(caInput);
                        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        trustStore.load(null, null);
                        trustStore.setCertificateEntry("server", ca);
                        tmf = TrustManagerFactory.getInstance("X509");
                        tmf.init(trustStore);
                        // Returns false even on success. The new trust store takes effect only
                        // when connect is called again.
                        return false;
                    } catch (Exception ex) {
                        LogDatabase.error(logTag, "Error adding self assigned certs " + ex.getMessage());
                    }
                }

                // Reached when no SSL path is set or loading the certificate failed. The next
                // attempt falls back to default trust.
                tmf = null;
                return false;
            } catch (Exception e) {
                LogDatabase.error(logTag, "Error connecting to server: " + e.getMessage());

                try {
                    socket.close();
                } catch (IOException closeError) {
                    LogDatabase.error(logTag, "Error closing ssl socket: " + closeError.getMessage());
                }

                return false;
            }

            // The keep-alive timer starts only once the handshake has succeeded and the parser
            // exists.
            keepAliveTimer = new ConnectionTimeout(60);
            keepAliveTimer.start();

            // Preference listening starts only while connected. disconnect removes it.
            AppPreferences.getInstance().addListener(this);
            // onConnected runs on the connecting thread while both the instance monitor and the
            // listener lock are held.
            synchronized (listeners) {
                Iterator iter = listeners.iterator();

                while(iter.hasNext()) {
                    ConnectionListener listener = (ConnectionListener) iter.next();
                    listener.onConnected();
                }

                return true;
            }
        }
        return false;
    }


    /**
     * build() throws if the protobuf message is missing required fields. Otherwise the message
     * goes to sendMessage(Message).
     */
    public boolean sendBuilder(Message.Builder builder) {
        Message message = builder.build();
        return sendMessage(message);
    }

    /**
     * Forwards to sendBuilder, which builds the message and calls sendMessage(Message).
     */
    public boolean sendMessage(Message.Builder builder) {
        return sendBuilder(builder);
    }

    /**
     * Returns false for a null message or when not connected; otherwise it returns the parser's
     * result. Upload packets and live data values are sent without logging. Status is logged by
     * class name only, and other messages also log their text with newlines flattened.
     */
    public boolean sendMessage(Message message) {
        if (message != null && isConnected()) {
            if (!(message instanceof Client.UploadPacket) && !(message instanceof Client.LiveDataStringValues) && !(message instanceof Client.LiveDataFloatValues)) {
                String msg;
                if (message instanceof Client.Status) {
                    msg = "Sending " + message.getClass().getSimpleName();
                } else {
                    msg = "Sending " + message.getClass().getSimpleName() + " [" + message.toString().replace("\n", " ").trim() + "]";
                }

                Log.d("Connection", msg);
            }

            return messageParser.sendClientMessage(message);
        } else {
            return false;
        }
    }

    /**
     * Does nothing only if no socket was ever created. Otherwise it cancels the timer, closes the
     * socket, stops preference listening, shows a notification and calls onDisconnected on each
     * listener, in that order.
     */
    public synchronized void disconnect() {
        if (socket == null) {
            return;
        }

        if (keepAliveTimer != null) {
            keepAliveTimer.cancelTimer();
        }

        try {
            socket.close();
        } catch (IOException e) {
            String error = "Failed to close socket: " + e.getMessage();
            Log.e("Connection", error);
        }
        AppPreferences.getInstance().removeListener(this);
        NotificationHelper.getInstance().showAlertNotification("Disconnected from Wireless neoVI");

        synchronized (listeners) {
            Iterator iter = listeners.iterator();
            while(iter.hasNext()) {
                ConnectionListener listener = (ConnectionListener)iter.next();
                listener.onDisconnected();
            }
        }

    }

    public void removeListener(ConnectionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Null before the first socket is created.
     */
    public String getLocalAddress() {
        return socket != null ? socket.getLocalAddress().getHostAddress() : null;
    }

    /**
     * Classification by substring checks the 2G names first, then 3G, then 4G. So "1xRTT" gives
     * "2G 1xRTT", "HSPA+" gives "3G HSPA+", "LTE" gives "4G LTE", and "CDMA - EvDo rev. A" gives
     * 2G because it contains "CDMA".
     */
    public String getNetworkName() {
        NetworkType networkType = getNetworkType();
        if (networkType == null) {
            return null;
        } else {
            switch(networkType) {
                case CELLULAR:
                    String subtypeName = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getSubtypeName();
                    if (!subtypeName.contains("RTT") && !subtypeName.contains("EDGE") && !subtypeName.contains("GPRS") && !subtypeName.contains("CDMA")) {
                        if (!subtypeName.contains("UMTS") && !subtypeName.contains("EVDO") && !subtypeName.contains("HSDPA") && !subtypeName.contains("HSPA") && !subtypeName.contains("HSUPA")) {
                            return !subtypeName.contains("LTE") && !subtypeName.contains("EHRPD") ? "Mobile Network (Type Unknown) " : "4G " + subtypeName;
                        }
                        else {
                            return "3G " + subtypeName;
                        }
                    }
                    else {
                        return "2G " + subtypeName;
                    }

                case WIFI:
                    return "WiFi " + wifiManager.getConnectionInfo().getLinkSpeed() + "Mbps";

                case ETHERNET:
                    return "Ethernet";

                default:
                    return "Loading Network Type...";
            }
        }
    }

    /**
     * Only a connected or connecting active network counts. Types other than Wi-Fi, mobile and
     * Ethernet map to null, just as having no network does.
     */
    public NetworkType getNetworkType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting() ? (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ? NetworkType.CELLULAR : (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET ? NetworkType.ETHERNET : null))) : null;
    }

    public String getOperatorName() {
        NetworkType networkType = getNetworkType();
        if (networkType == null) {
            return null;
        } else {
            switch(networkType) {
                case CELLULAR:
                    // The operator name is returned only for GSM or CDMA phone types. Other phone
                    // types get a fixed placeholder.
                    return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM ? "Mobile SPN Unknown" : telephonyManager.getNetworkOperatorName();

                case WIFI:
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    // Android reports a UTF-8 SSID wrapped in double quotes. isOnLowPriorityWifi
                    // strips them before comparing.
                    return connectionInfo != null ? connectionInfo.getSSID() : "WiFi SSID Unknown";

                case ETHERNET:
                    return "LAN";

                default:
                    return "Loading SPN/SSID...";
            }
        }
    }

    public int getSignalDbm() {
        return signalDbm;
    }

    /**
     * Returns a 0–3 level: 0 with no network, the cached cellular bucket on cellular, Wi-Fi RSSI
     * split into 4 levels, and 3 for Ethernet.
     */
    public byte getSignalLevel() {
        NetworkType networkType = getNetworkType();
        if (networkType == null) {
            return 0;
        }
        else {
            switch(networkType) {
                case CELLULAR:
                    return signalLevel;

                case WIFI:
                    return (byte) WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 4);

                default:
                    return 3;
            }
        }
    }

    /**
     * Socket.isConnected stays true after close, so a closed socket has to be ruled out
     * explicitly.
     */
    public boolean isConnected() {
        if (socket == null) {
            return false;
        } else if (socket.isConnected() && socket.isClosed()) {
            return false;
        }
        return socket.isConnected();
    }

    /**
     * True only when connected to the server over Wi-Fi whose SSID, with quotes removed and
     * compared without regard to case, equals the LOWEST_PRIORITY_WIFI preference. A blank
     * preference or the literal text "null" means none is configured.
     */
    public boolean isOnLowPriorityWifi() {
        boolean connected = isConnected();
        if (!connected || getNetworkType() != NetworkType.WIFI) {
            return false;
        }
        String priorityNetworkName = AppPreferences.getInstance().get(PreferenceKey.LOWEST_PRIORITY_WIFI, "");
        if (priorityNetworkName == null || priorityNetworkName.trim().isEmpty() || priorityNetworkName.equalsIgnoreCase("null")) {
            return false;
        }
        String connectedWifiSsid = getOperatorName();
        //noinspection RedundantIfStatement
        if (connectedWifiSsid != null && connectedWifiSsid.replace("\"", "").equalsIgnoreCase(priorityNetworkName)) {
            return true;
        }
        return false;
    }

    /**
     * Throws IOException when not connected or when the parser returns null. Each message received
     * resets the keep-alive timer, and download packets are logged by kind only.
     */
    public Server.ServerMessage readServerMessage() throws IOException {
        if (!isConnected()) {
            throw new IOException("Not connected");
        }

        Server.ServerMessage msg = messageParser.readServerMessage();
        if (msg == null) {
            throw new IOException("Read null");
        }

        if (keepAliveTimer != null) {
            keepAliveTimer.reset();
        }

        String msgName = "Received ";
        if (msg.hasDownloadPacket()) {
            msgName = msgName + "download packet";
        }
        else {
            msgName = msgName + msg.toString().replace("\n", " ").trim();
        }

        Log.d("Connection", msgName);
        return msg;
    }
}
