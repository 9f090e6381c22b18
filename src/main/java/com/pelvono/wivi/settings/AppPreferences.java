/*
 * Wraps the app's single "Preferences" SharedPreferences file as a lazily created singleton. On
 * creation it seeds defaults from R.xml.preferences, then moves values from older key names to the
 * PreferenceKey names, and then listens for every change. Reads and writes go through
 * PreferenceKey, with numbers kept as strings and parsed on read. A user change to a non-internal
 * key may trigger a device action (hotspot sync, network comm, Wi-Fi, mobile data), stamps
 * LAST_UPDATED, sets DIRTY and is forwarded to registered listeners as a PreferenceChangeEvent.
 * applyServerSettings writes server-sent values while suppressNotifications is set, so those
 * writes skip the stamping, dirty marking and client logging.
 */
package com.pelvono.wivi.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvono.event.EventDispatcher;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.App;
import com.pelvono.wivi.R;
import com.pelvono.wivi.device.VnetException;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.HotspotController;

import java.lang.reflect.Method;

public class AppPreferences implements SharedPreferences.OnSharedPreferenceChangeListener, EventSource {

    private static final String TAG = "WiViPreferences";

    /**
     * Holds the listeners added through addListener; onSharedPreferenceChanged and
     * applyServerSettings send their PreferenceChangeEvent objects through it.
     */
    private final EventDispatcher listeners = new EventDispatcher(this);
    private static AppPreferences instance;
    private final SharedPreferences prefs;
    private final Context context;
    /**
     * True only while applyServerSettings runs; while set, the change handler still performs
     * device actions and dispatches events but does not stamp LAST_UPDATED, set DIRTY or log a
     * client change.
     */
    private boolean suppressNotifications = false;

    /**
     * Migration runs before the change listener is registered, so the migration writes never reach
     * onSharedPreferenceChanged.
     */
    private AppPreferences() {

        // Uses the application context so the long-lived singleton does not hold on to a
        // shorter-lived context.
        context = App.getContext().getApplicationContext();

        // Defaults are written before migration so that a value moved from an old key overwrites
        // the default under the new key; with readAgain false the defaults are applied only once.
        PreferenceManager.setDefaultValues(context, "Preferences", Context.MODE_PRIVATE, R.xml.preferences, false);
        prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        //<editor-fold defaultstate="collapsed" desc="Preference migration">
        //Move values stored under old keys to the new keys
        migrateStringPref(   "serveripPref",           PreferenceKey.SERVER_HOST.key);
        migrateStringPref(   "serverportPref",         PreferenceKey.SERVER_PORT.key);
        migrateBooleanPref(  "rstWiFiPref",            PreferenceKey.RESET_WIFI_ENABLED.key);
        migrateBooleanPref(  "gpsUpdateEnabled",       PreferenceKey.GPS_ENABLED.key);
        migrateStringPref(   "gpsMinInterval",         PreferenceKey.GPS_MIN_TIME.key);
        migrateBooleanPref(  "audioRecordEnabled",     PreferenceKey.MIC_ENABLED.key);
        migrateStringPref(   "audioRecTimePref",       PreferenceKey.MIC_TIME.key);
        migrateStringPref(   "audioRecVolumePref",     PreferenceKey.MIC_VOLUME.key);
        migrateStringPref( "audioRecFreqPref",         PreferenceKey.MIC_FREQ.key);
        migrateBooleanPref("wifiHotspotEnabled",       PreferenceKey.HOTSPOT_ENABLED.key);
        // Old long values are rewritten as strings because their new keys are non-boolean,
        // string-stored keys read back through getLongPref.
        migrateLongPref(   "lastSavedTimePref",        PreferenceKey.LAST_UPDATED.key);

        migrateLongPref   ("scriptLoadTimePref",       PreferenceKey.COREMINI_CREATE_TIME.key);
        //</editor-fold>

        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The first call builds the instance and needs App.getContext() to be ready; later calls
     * return the same object.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * Copies the boolean under oldKey to newKey and removes oldKey in one edit, so the next start
     * finds nothing to move and returns false without changes. apply() updates memory at once and
     * writes to disk in the background.
     */
    private boolean migrateBooleanPref(String oldKey, String newKey) {
        boolean value;

        if (!prefs.contains(oldKey)) {
            //Old preference is not present; just return false
            return false;
        }

        value = prefs.getBoolean(oldKey, false);

        prefs.edit().putBoolean(newKey, value).remove(oldKey).apply();
        return true;
    }

    /**
     * Same pattern, but stores the long as decimal text, e.g. 1500L becomes "1500", to match the
     * string-stored target keys.
     */
    private boolean migrateLongPref(String oldKey, String newKey) {
        long value;

        if (!prefs.contains(oldKey)) {
            //Old preference is not present; just return false
            return false;
        }

        value = prefs.getLong(oldKey, 0);

        prefs.edit().putString(newKey, String.valueOf(value)).remove(oldKey).apply();
        return true;
    }

    private boolean migrateStringPref(String oldKey, String newKey) {
        String value;

        if (!prefs.contains(oldKey)) {
            //Old preference is not present; just return false
            return false;
        }

        value = prefs.getString(oldKey, null);

        prefs.edit().putString(newKey, value).remove(oldKey).apply();
        return true;
    }

    public boolean addListener(EventListener l) {
        return listeners.addListener(l);
    }

    public boolean removeListener(EventListener l) {
        return listeners.removeListener(l);
    }

    public boolean hasPref(PreferenceKey key) {
        return prefs.contains(key.key);
    }

    /**
     * Returns defaultValue when the key is absent; a value stored under this key with another type
     * would make getBoolean throw ClassCastException.
     */
    public Boolean getBooleanPref(PreferenceKey key, boolean defaultValue) {
        if (!prefs.contains(key.key)) { return defaultValue; }
        return prefs.getBoolean(key.key, defaultValue);
    }

    public boolean setBooleanPref(PreferenceKey key, boolean value) {
        boolean success;

        // commit() writes synchronously and reports success, so a failed write is logged and
        // reported as false.
        success = prefs.edit().putBoolean(key.key, value).commit();

        if (!success) {
            LogDatabase.debug(TAG, "Failed to update " + key.label + " with value " + value, false);
            return false;
        }

        return true;
    }

    public String getStringPref(PreferenceKey key, Object defaultValue) {
        // The default goes through toString, so numeric defaults from getIntPref and getLongPref
        // arrive as text, and a null default stays null.
        String stringDefaultValue = defaultValue == null ? null : defaultValue.toString();

        if (!prefs.contains(key.key)) { return stringDefaultValue; }
        return prefs.getString(key.key, stringDefaultValue);
    }

    public boolean setStringPref(PreferenceKey key, String value) {
        boolean success;

        success = prefs.edit().putString(key.key, value).commit();

        if (!success) {
            LogDatabase.debug(TAG, "Failed to update " + key.label + " with value " + value, false);
            return false;
        }

        return true;
    }

    /**
     * Numbers are stored as strings and parsed here; an absent key falls back to the default's
     * text, e.g. default 5 becomes "5" and then 5. Unparseable text, or a null from an absent key
     * with a null default, raises NumberFormatException and yields defaultValue.
     */
    public Integer getIntPref(PreferenceKey key, Integer defaultValue) {

        String value = getStringPref(key, defaultValue);
        Integer result = null;

        try {
            result = Integer.parseInt(value);
        }
        catch (NumberFormatException ex) {
            result = defaultValue;
            LogDatabase.debug(TAG, "Exception getting Int from String: " + ex.getMessage() + "; Returning default value " + defaultValue, false);
        }

        return result;
    }

    /**
     * Same parsing and fallback path as getIntPref, using Long.parseLong.
     */
    public Long getLongPref(PreferenceKey key, Long defaultValue) {

        String value = getStringPref(key, defaultValue);
        Long result = null;

        try {
            result = Long.parseLong(value);
        }
        catch (NumberFormatException ex) {
            result = defaultValue;
            LogDatabase.debug(TAG, "Exception getting Long from String: " + ex.getMessage() + "; Returning default value " + defaultValue, false);
        }

        return result;
    }

    public String get(PreferenceKey key, String defaultValue) { return getStringPref(key, defaultValue); }

    /**
     * Unboxes getIntPref's result; the default is boxed from a primitive, so the fallback is never
     * null.
     */
    public int get(PreferenceKey key, int defaultValue) { return getIntPref(key, defaultValue); }

    public boolean get(PreferenceKey key, boolean defaultValue) { return getBooleanPref(key, defaultValue); }

    /**
     * Runs for every change to the file, including writes made by this class. Unknown and internal
     * keys return early, which also keeps the LAST_UPDATED and DIRTY writes below from re-entering
     * the stamping path.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //Case-insensitive lookup of the changed key
        PreferenceKey pref = PreferenceKey.fromKey(key);

        if (pref == null || pref.internal) { return; }

        if (pref == PreferenceKey.HOTSPOT_ENABLED) {
            HotspotController.scheduleApSync(context);
        }
        else if (pref == PreferenceKey.NETWORK_COMM_ENABLED) {
            try {
                // Reads the just-stored value back and passes it to the device; a VnetException is
                // only logged, so the preference stays changed even if the device call fails.
                VnetDevice.getInstance().enableNetworkCom(getBooleanPref(PreferenceKey.NETWORK_COMM_ENABLED, false));
            } catch (VnetException ex) {
                LogDatabase.debug(TAG, "Failed to set network communication preference: " + ex.getMessage(), false);
            }
        }
        else if (pref == PreferenceKey.WIFI_ENABLED) {
            WifiManager wm = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Wi-Fi is enabled at once, but disabling is handed to WifiOffTask on a new thread,
            // which waits one second first.
            if (getBooleanPref(PreferenceKey.WIFI_ENABLED, true)) {
                Log.d(TAG, "Enabling WiFi Connection");
                wm.setWifiEnabled(true);
            }
            else {
                Log.d(TAG, "Disabling WiFi Connection");
                new Thread(new WifiOffTask(this), "turn wifi off").start();
            }
        }
        else if (pref == PreferenceKey.CELLULAR_ENABLED) {
            ConnectivityManager cm = (ConnectivityManager) App.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Method setMobileData = null; //Used to enable/disable cellular

            try {
                // setMobileDataEnabled is looked up by reflection; if the lookup fails,
                // setMobileData stays null and neither branch below does anything.
                setMobileData = ConnectivityManager.class.getMethod(
                        "setMobileDataEnabled", boolean.class);

                setMobileData.setAccessible(true);
            }
            catch (Exception ex) { //Probably NoSuchMethodException

                Log.e(TAG, "Failed to change cellular connection preference");
            }

            if (getBooleanPref(PreferenceKey.CELLULAR_ENABLED, true)) {
                if (setMobileData != null) {
                    try {
                        Log.d("WiViPreferences", "Enabling Cellular Connection");
                        setMobileData.invoke(cm, Boolean.valueOf(true));

                    }
                    catch (Exception ex) { //InvocationTargetException or IllegalAccessException

                        Log.e(TAG, "Failed to enable cellular connection preference");
                    }
                }
            }
            else {
                if (setMobileData != null) {
                    try {
                        Log.d("WiViPreferences", "Disabling Cellular Connection");

                        // Here the Method only proves the call exists; CellularOffTask looks it up
                        // again and calls it after its one-second delay on its own thread.
                        new Thread(new CellularOffTask(this), "turn cellular off").start();
                    }
                    catch (Exception ex) {

                        Log.e(TAG, "Failed to disable cellular connection preference");
                    }
                }
            }
        }

        // Skipped for writes made while applyServerSettings runs, so server values are not stamped
        // with the local time, marked dirty or logged as client changes; the event below is
        // dispatched either way.
        if (!suppressNotifications) {
            //User has changed a preference; record the time and mark the preferences dirty
            setStringPref (PreferenceKey.LAST_UPDATED,   Long.toString(System.currentTimeMillis()));
            setBooleanPref(PreferenceKey.DIRTY,          true);

            // pref is non-null here because of the early return, and isBoolean picks the getter
            // that reads the new value for the log.
            LogDatabase.output(TAG, pref.isBoolean ? "[Client] " + pref.label + " set to " + getBooleanPref(pref, false) : "[Client] " + pref.label + " set to " + getStringPref(pref, ""), false);
        }

        listeners.dispatch(new PreferenceChangeEvent(pref));
    }

    /**
     * Apply settings received from the server.
     * @param settings names and values of the settings to apply
     */
    public void applyServerSettings(Server.SetSettings settings) {

        // Set first so the change handler treats the writes below as server changes; cleared only
        // after the final LAST_UPDATED write.
        suppressNotifications = true;

        boolean changedServerAddress = false;

        String oldPrefServerIp;
        String curPrefServerIp;

        // Captured before any write so a host change can be detected afterwards, compared
        // case-insensitively: "ABC" to "abc" does not count as a change.
        oldPrefServerIp = getStringPref(PreferenceKey.SERVER_HOST, "");

        // Names and values are parallel lists indexed 0 to getNameCount()-1. fromKey matches
        // case-insensitively and also finds internal keys, so the server can set those as well.
        for (int i = 0; i < settings.getNameCount(); ++i) {
            PreferenceKey pref = PreferenceKey.fromKey(settings.getName(i));

            if (pref == null) { continue; } //Not a known preference; ignore

            if (pref.isBoolean) {
                // Boolean.parseBoolean gives true only for "true" in any case; any other text,
                // e.g. "1" or "yes", stores false.
                boolean val = Boolean.parseBoolean(settings.getVal(i));

                // Logs only a real change but always writes; an absent key compares as false.
                if (val != getBooleanPref(pref, false)) {
                    LogDatabase.output(TAG, "[Server] " + pref.label + " set to " + val, false);
                }

                setBooleanPref(pref, val);

            }
            else {
                String val = settings.getVal(i);

                //A server host of "null" is not stored
                if (pref == PreferenceKey.SERVER_HOST && val.equalsIgnoreCase("null")) {
                    // The stored host is left unchanged, but the flag later forces DIRTY and a
                    // SERVER_HOST event.
                    changedServerAddress = true;
                }
                else {
                    // An absent key reads as null, which never equals val, so the first value
                    // stored for a key is always logged.
                    if (!val.equalsIgnoreCase(getStringPref(pref, null))) {
                        LogDatabase.output(TAG, "[Server] " + pref.label + " set to " + val, false);
                    }

                    setStringPref(pref, val);
                }
            }
        }

        curPrefServerIp = getStringPref(PreferenceKey.SERVER_HOST, "");

        // DIRTY is set when the host arrived as "null" or its stored text changed.
        if (changedServerAddress || !oldPrefServerIp.equalsIgnoreCase(curPrefServerIp)) {
            setBooleanPref(PreferenceKey.DIRTY, true);
        }

        if (changedServerAddress) {
            // Needed because a "null" host causes no write, so the change handler never dispatched
            // an event for it.
            listeners.dispatch(new PreferenceChangeEvent(PreferenceKey.SERVER_HOST));
        }

        // LAST_UPDATED takes the server's timestamp rather than the local clock.
        setStringPref(PreferenceKey.LAST_UPDATED, Long.toString(settings.getTimestamp()));
        suppressNotifications = false;
    }

    //<editor-fold defaultstate="collapsed" desc="Convenience methods">
    public ConnectivityManager getConnectivityManager() {
        // Used by CellularOffTask and WifiOffTask to fetch system services at the moment they run.
        return (ConnectivityManager) App.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public WifiManager getWifiManager() {
        return (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
    //</editor-fold>
}
