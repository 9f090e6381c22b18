package com.pelvono.wivi;

import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 *
 * Hotspot Controller
 *
 */
public final class HotspotController {

    /**
     * Task scheduler
     */
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();


    /**
     * Enable or disable the access point through the hidden WifiManager API
     *
     * @param context application context
     * @param enabled true to enable the access point
     */
    static void setApEnabled(Context context, boolean enabled) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // The hidden setWifiApEnabled is called with a null configuration. Any failure,
            // including a missing method, is swallowed, so the caller gets no result.
            Method m = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            m.invoke(wm, null, enabled);
        } catch (Exception e) { /* Fail Silently */ }
    }

    /**
     * Schedule the task to sync the local save state with the hotspot
     *
     * @param context application context
     */
    public static synchronized void scheduleApSync(Context context) {
        // Syncs and watchdog checks share one thread and run in order. A sync queued behind a
        // reset waits out its 5 s pause.
        scheduler.execute(new ApStateSyncTask(context));
    }

    /**
     * Check if the access point is enabled
     *
     * @return true if enabled
     */
    public static synchronized boolean isHotspotEnabled() {
        // Returns false when the preference has never been set.
        return AppPreferences.getInstance().getBooleanPref(PreferenceKey.HOTSPOT_ENABLED, false);
    }
}
