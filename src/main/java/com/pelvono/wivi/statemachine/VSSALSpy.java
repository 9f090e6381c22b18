/*
 * A StateMachine whose onStart fetches the device singletons and the location service and creates
 * a single-thread executor. It also registers a receiver for pendant button broadcasts and runs
 * ApkRestartCheckTask on captureTimer every 5 seconds. onStop unregisters the receiver, shuts down
 * the executor and cancels both timers. The static lastPendantPush timestamp, read by
 * isPendantRecent, is shared across all instances. isBlocked always returns false, and
 * requestSleep forwards to handler once it is assigned.
 */
package com.pelvono.wivi.statemachine;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.pelvono.wivi.App;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.device.VnetDevice;

import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VSSALSpy extends StateMachine {
    ExecutorService executor;
    VnetDevice deviceManager;
    SdCardReader sdCardReader;
    LocationManager locationManager;
    StateMachineHandler handler;
    final Timer spyTimer;
    final Timer captureTimer;

    boolean buzzing;
    CoreMiniManager deviceStorage;

    /**
     * Wall-clock milliseconds of the last pendant press; the initial 0 is decades old, so
     * isPendantRecent reads it as not recent.
     */
    static long lastPendantPush = 0;
    private final PendantButtonReceiver pendantReceiver = new PendantButtonReceiver(this);

    static final int PENDANT_MAX_TIME = 30000; //presses less than 30 seconds old



    public VSSALSpy() {
        this.spyTimer = new Timer("VSSAL Spy Timer");
        this.captureTimer = new Timer("Unfinished Capture Timer");
    }
    public static boolean isPendantRecent() {
        final long ts = System.currentTimeMillis();
        final long pushTs = lastPendantPush;
        // Math.abs also counts a timestamp up to 30000 ms ahead of the current clock as recent.
        return Math.abs(ts - pushTs) < PENDANT_MAX_TIME;
    }

    /**
     * Returns false until handler has been assigned.
     */
    public boolean requestSleep() {
        if (handler != null) {
            return handler.requestSleep();
        }
        return false;
    }

    @Override
    public void onStart() {
        this.deviceManager = VnetDevice.getInstance();
        this.sdCardReader = SdCardReader.getInstance();
        this.deviceStorage = CoreMiniManager.INSTANCE;
        this.locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        this.executor = Executors.newSingleThreadExecutor();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelvono.plasma.action.PENDANT_BUTTON_PUSH");
        // Registered as exported, so broadcasts from other apps with this action are delivered; it
        // must be unregistered in onStop.
        App.getContext().registerReceiver(pendantReceiver, filter, Context.RECEIVER_EXPORTED);

        // Initial delay 0 runs the first check at once, then every 5000 ms until captureTimer is
        // cancelled.
        captureTimer.schedule(new ApkRestartCheckTask(this), 0, 5000);
    }
    @Override
    public void onStop() {
        // A cancelled Timer cannot schedule again, and start refuses a second call, so an instance
        // runs only once.
        App.getContext().unregisterReceiver(pendantReceiver);
        executor.shutdown();
        spyTimer.cancel();
        captureTimer.cancel();
    }

    @Override
    public boolean isBlocked() { return false; }
}
