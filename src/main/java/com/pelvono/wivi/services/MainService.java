/*
 * Hosts the app's long-running foreground service. On creation it registers connectivity and
 * shutdown receivers, starts helper threads and the WiFi priority service, starts the fixed set of
 * service state machines, posts the ongoing notification and starts MainLoopThread. The loop
 * thread drives the connection through the shared static state and calls back into
 * startUploadMachines and stopUploadMachines for each server session. onDestroy reverses this: it
 * stops and joins the loop before the connection and machines are torn down, so the loop can no
 * longer use them.
 */
package com.pelvono.wivi.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.pelvono.wivi.App;
import com.pelvono.wivi.ExternalStorageCleaner;
import com.pelvono.wivi.HotspotController;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.R;
import com.pelvono.wivi.SystemLibraryUpdater;
import com.pelvono.wivi.activity.MainActivity;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.VersionMaster;
import com.pelvono.wivi.hid.HidConnection;
import com.pelvono.wivi.statemachine.AlertUpload;
import com.pelvono.wivi.statemachine.CancelUploads;
import com.pelvono.wivi.statemachine.ComponentVersions;
import com.pelvono.wivi.statemachine.CrashReport;
import com.pelvono.wivi.statemachine.DataNotifier;
import com.pelvono.wivi.statemachine.Diagnostic;
import com.pelvono.wivi.statemachine.DownloadManager;
import com.pelvono.wivi.statemachine.DownloadProcessor;
import com.pelvono.wivi.statemachine.EventValidator;
import com.pelvono.wivi.statemachine.GpsCapture;
import com.pelvono.wivi.statemachine.GpsUpload;
import com.pelvono.wivi.statemachine.KittProcessor;
import com.pelvono.wivi.statemachine.License;
import com.pelvono.wivi.statemachine.LiveData;
import com.pelvono.wivi.statemachine.LogStreamer;
import com.pelvono.wivi.statemachine.RebootLinux;
import com.pelvono.wivi.statemachine.RequestDataUpload;
import com.pelvono.wivi.statemachine.RequestUpload;
import com.pelvono.wivi.statemachine.ScriptControl;
import com.pelvono.wivi.statemachine.ScriptServer;
import com.pelvono.wivi.statemachine.ScriptSync;
import com.pelvono.wivi.statemachine.SetSettings;
import com.pelvono.wivi.statemachine.SocketApi;
import com.pelvono.wivi.statemachine.StateMachine;
import com.pelvono.wivi.statemachine.StatusUpdate;
import com.pelvono.wivi.statemachine.UpdateSettings;
import com.pelvono.wivi.statemachine.UploadManager;
import com.pelvono.wivi.statemachine.VSSALSpy;

import java.util.HashSet;
import java.util.Set;

public class MainService extends Service {
    static final String TAG = "MainService";
    /**
     * Static so other components can read it through getState. In the code shown, only the loop
     * thread writes it.
     */
    static ServiceState state = ServiceState.CONNECTING;
    /**
     * Device time minus server time in milliseconds; stays 0 until a connect acknowledgement
     * carries the server time.
     */
    static long serverTimeOffset = 0;
    private MainLoopThread mainThread = null;
    HidConnection licenseManager;
    ConnectionManager connectionManager;
    /**
     * Kept on the service rather than the loop so that it lasts across reconnects, which lets the
     * time-mismatch alert fire once per drift episode.
     */
    boolean timeMismatchReported = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        LogDatabase.debug(TAG, "Started", false);
        connectionManager = ConnectionManager.getInstance();
        licenseManager = HidConnection.getInstance();

        // A failure here is only logged; service startup continues without the header update.
        try {
            CoreMiniManager.INSTANCE.updateCoreMiniHeader();
        } catch (Exception e) {
            LogDatabase.error(TAG, "There was a problem updating the Coremini Header: " + e.getMessage());
        }
        IntentFilter internetFilter = new IntentFilter();
        internetFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both receivers are unregistered in onDestroy, which needs them to have been registered
        // here.
        registerReceiver(networkReceiver, internetFilter);

        IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(shutdownReceiver, shutdownFilter);

        new Thread(new SystemLibraryUpdater(), "Update System Libraries").start();
        new Thread(new ExternalStorageCleaner(), "Cleanup Orphaned Files").start();
        HotspotController.scheduleApSync(this);
        this.startService(new Intent(App.getContext(), WiFiPriorityService.class));

        // All service machines are started before the loop thread exists, so they are ready before
        // the first server message can arrive.
        serviceMachines.add(new CancelUploads());
        serviceMachines.add(new Diagnostic());
        serviceMachines.add(new DownloadProcessor());
        serviceMachines.add(new EventValidator());
        serviceMachines.add(GpsCapture.getInstance());
        serviceMachines.add(new KittProcessor());
        serviceMachines.add(new License());
        serviceMachines.add(new LiveData());
        serviceMachines.add(new RequestUpload());
        serviceMachines.add(new RequestDataUpload());
        serviceMachines.add(new RebootLinux());
        serviceMachines.add(new ScriptControl());
        serviceMachines.add(new ScriptServer());
        serviceMachines.add(new SetSettings());
        serviceMachines.add(new SocketApi());
        serviceMachines.add(VersionMaster.getInstance());
        serviceMachines.add(new VSSALSpy());
        for (StateMachine machine : (Set<StateMachine>) serviceMachines) {
            machine.start();
        }

        //Create an Ongoing status bar item so that we remain in the foreground
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, App.NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.launcher_main_x)
                .setTicker(getText(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.wivi_is_enabled))
                .setContentText(getText(R.string.wivi_is_enabled))
                .setContentIntent(pending)
                .build();
        // Runs as a foreground service with notification id 1; tapping the notification opens
        // MainActivity.
        startForeground(1, notification);

        // Started last, after the connection manager, license manager and machines it uses are set
        // up.
        mainThread = new MainLoopThread(this);
        mainThread.start();
    }

    /**
     * Field initializers run when the service object is constructed, so both receivers exist
     * before onCreate registers them.
     */
    private final BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);

    private final BroadcastReceiver shutdownReceiver = new ShutdownReceiver(this);

    /**
     * The service machines live for the whole service. The upload machines hold only the current
     * session's instances and are empty between sessions.
     */
    final Set serviceMachines = new HashSet();
    final Set uploadMachines = new HashSet();

    @Override
    public void onDestroy() {
        // The loop is stopped, interrupted out of any sleep and joined first, so it cannot start a
        // session or touch the machine sets while they are being stopped below. An interrupt
        // during join ends the wait early.
        if (mainThread != null) {
            mainThread.stopLoop();
            mainThread.interrupt();
            try {
                mainThread.join();
            } catch (InterruptedException ignore) {
            }
        }
        connectionManager.disconnect();
        for (StateMachine machine : (Set<StateMachine>) serviceMachines) {
            machine.stop();
        }
        serviceMachines.clear();
        stopUploadMachines();
        LogDatabase.getInstance().quitLogThread();
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(networkReceiver);
        stopForeground(false);
    }

    /**
     * Called by the loop thread in STARTING. It adds new instances on each call, so it relies on
     * stopUploadMachines having cleared the set after the previous session.
     */
    final void startUploadMachines() {
        uploadMachines.add(new AlertUpload());
        uploadMachines.add(new ComponentVersions(getApplicationContext()));
        uploadMachines.add(new CrashReport());
        uploadMachines.add(new DataNotifier());
        uploadMachines.add(new DownloadManager());
        uploadMachines.add(new GpsUpload());
        uploadMachines.add(new LogStreamer());
        uploadMachines.add(new UploadManager());
        uploadMachines.add(new UpdateSettings());
        uploadMachines.add(new StatusUpdate());
        uploadMachines.add(new ScriptSync());
        for (StateMachine machine : (Set<StateMachine>) uploadMachines) {
            machine.start();
        }
    }

    /**
     * Stops and then clears, so a later startUploadMachines begins with an empty set. With an
     * empty set it does nothing, which is why onDestroy can call it after the loop has already
     * cleaned up.
     */
    final void stopUploadMachines() {
        for (StateMachine machine : (Set<StateMachine>) uploadMachines) {
            machine.stop();
        }
        uploadMachines.clear();
    }

    public static long getServerTimeOffset() {
        return serverTimeOffset;
    }

    public static ServiceState getState() {
        return state;
    }
}
