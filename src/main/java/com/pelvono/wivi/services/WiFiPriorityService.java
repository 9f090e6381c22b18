/*
 * Runs a sticky background service whose only job is to schedule WifiScanTask on a timer every 30
 * seconds. The task reads this service's WifiManager field, which onCreate sets before scheduling,
 * and onDestroy cancels the timer so no more scans run.
 */
package com.pelvono.wivi.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.pelvono.wivi.App;

import java.util.Timer;

public class WiFiPriorityService extends Service {

    private final ServiceBinder binder = new ServiceBinder(this);
    /**
     * Created with the service object, so it exists before onCreate schedules the task.
     */
    private Timer scanTimer = new Timer("WiFi Scan");
    WifiManager wifiManager;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The first run comes 30 seconds after creation, and later runs start 30 seconds apart.
        scanTimer.schedule(new WifiScanTask(this), 30 * 1000, 30 * 1000);
    }

    @Override
    public void onDestroy() {
        // Cancelling discards all pending runs; a run already in progress is allowed to finish.
        scanTimer.cancel();
    }

}
