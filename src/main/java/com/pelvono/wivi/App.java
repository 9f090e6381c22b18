/*
 * Sets up app-wide state when the process starts. It stores the application context in a static
 * field that other classes reach through getContext, and registers the single low-importance
 * notification channel. It then installs a default uncaught-exception handler that appends a
 * timestamped report (the exception, its cause and each stack frame) to crashReport.log in the
 * external files directory. After writing the report, the handler passes the exception on to the
 * handler that was in place before. whiteText sets a view's text colour and returns the same view
 * so calls can be chained.
 */
package com.pelvono.wivi;

import common.util.text.log.LogText;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class App extends Application {

    /**
     * Null until onCreate runs, so getContext returns null to any caller that runs before then.
     */
    private static Context appContext;

    /**
     * The one channel every notification of the app is posted on.
     */
    public static final String NOTIFICATION_CHANNEL = "wivi";

    public static Context getContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("App", "Created");

        // Assigned first because code reached from here, such as LogDatabase, builds its file
        // paths from getContext.
        appContext = getApplicationContext();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(NOTIFICATION_CHANNEL, getText(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

        final File crashReport = new File(appContext.getExternalFilesDir(null), "crashReport.log");

        // Captured before it is replaced so the new handler can chain to it and the crash still
        // ends the process as it would have.
        final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {

            final StringBuilder stackTrace = new StringBuilder(WiViUtils.formatTimestamp(System.currentTimeMillis()) + "\n");
            stackTrace.append(e.toString());
            stackTrace.append("\n");
            if (e.getCause() != null) {
                stackTrace.append(e.getCause().toString());
                stackTrace.append("\n");
            }

            if (e.getStackTrace() != null) {
                for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                    stackTrace.append(stackTraceElement.toString());
                    stackTrace.append("\n");
                }
                stackTrace.append("\n");
            }

            try {
                // Opened in append mode, so each crash adds a report after the earlier ones
                // instead of replacing them.
                final FileOutputStream out = new FileOutputStream(crashReport, true);
                out.write(stackTrace.toString().getBytes());
                out.close();
            } catch (IOException e2) {
                // Passing false routes the entry through the log thread queue when that thread's
                // handler exists.
                LogDatabase.debug("App", LogText.newBuilder("Failed to write crash report: ").append(e2.getMessage()).toString(), false);
            }

            // Let the default exception handler handle the exception, effectively crashing the app
            defaultExceptionHandler.uncaughtException(t, e);
        });
    }

    public static TextView whiteText(TextView textView) {
        textView.setTextColor(Color.WHITE);
        return textView;
    }
}
