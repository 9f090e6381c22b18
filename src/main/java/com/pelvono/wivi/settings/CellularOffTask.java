/*
 * Background Runnable that switches mobile data off one second after CELLULAR_ENABLED is cleared,
 * by calling ConnectivityManager's hidden setMobileDataEnabled through reflection on the service
 * obtained from AppPreferences.
 */
package com.pelvono.wivi.settings;

import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class CellularOffTask implements Runnable {

    private static final String TAG = "WiViPreferences";

    private final AppPreferences preferences;

    CellularOffTask(AppPreferences preferences) {
        this.preferences = preferences;

    }

    @Override
    public void run() {
        //Wait a second, then turn mobile data off through the hidden setMobileDataEnabled method
        try {
            Thread.sleep(1000);

            ConnectivityManager cm = preferences.getConnectivityManager();

            Method setMobileData = ConnectivityManager.class.getMethod(
                    "setMobileDataEnabled", boolean.class);

            setMobileData.invoke(cm, false);

        } catch (InterruptedException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            // Any of the four exceptions, an interrupted sleep included, ends the task with only a
            // log entry, and mobile data is left as it was.
            Log.e(TAG, "Interrupted sleep while waiting before turn off cellular" + ex.getMessage());
        }
    }
}
