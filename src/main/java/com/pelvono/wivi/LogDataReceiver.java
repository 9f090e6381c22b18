/*
 * Turns broadcasts that carry a "string" extra into alerts tagged "LogData". A broadcast without
 * that extra only produces an error log entry.
 */
package com.pelvono.wivi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvono.wivi.alerts.AlertDatabase;

/**
 * Enqueues the text of log data broadcasts.
 */
public class LogDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // hasExtra checks only that the key is present, so an extra whose value is null is still
        // enqueued.
        if (intent.hasExtra("string")) {
            AlertDatabase.getInstance().enqueue("LogData", intent.getStringExtra("string"));
        } else {
            LogDatabase.error("LogDataReceiver", "Log data broadcast received, but no text specified");
        }

    }
}
