/*
 * Keeps one lazily created helper that posts and cancels system notifications through the app
 * context. Each show method builds an intent that opens MainActivity, marks the notification
 * ongoing and posts it under a fixed id. showNotification and showAlertNotification both use id 1,
 * so each replaces whatever the other last posted, while the license warning uses id 8 and stays
 * separate. cancelNotification takes one of these ids, and cancelAllNotifications clears them all.
 */
package com.pelvono.wivi;

import com.pelvono.wivi.connection.ConnectionManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 *
 * Notification Helper
 *
 */
public final class NotificationHelper {

    /** Internal Instance */
    private static NotificationHelper instance;

    /** App Context */
    private final Context context;


    private NotificationHelper() {
        // The context is read from App once, when the instance is built, and every later call
        // reuses it.
        context = App.getContext();
    }


    /**
     * Get the shared instance
     */
    public static synchronized NotificationHelper getInstance() {

        // getInstance is synchronized, so two threads making the first call still create only one
        // helper.
        if (instance == null) {
            instance = new NotificationHelper();
        }

        return instance;
    }

    /**
     * Create and show a license expiration warning notification to the user
     */
    public void showLicenseExpiredNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, com.pelvono.wivi.activity.MainActivity.class);
        // All three show methods pass the same request code 0 and the same target, so tapping any
        // of these notifications opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // The seven leading spaces pad the body text, and the show methods add the same padding to
        // their messages.
        String message = "       " + "WirelessneoVI License has Expired";
        Notification notification = new Notification.Builder(context, App.NOTIFICATION_CHANNEL).setSmallIcon(R.drawable.launcher_main_x)
                .setTicker("WirelessneoVI License has Expired").setWhen(System.currentTimeMillis())
                .setContentTitle("WirelessNeoVI License Expired").setContentText(message).setContentIntent(pendingIntent).build();

        // Keep the notification ongoing
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Id 8 keeps the license warning apart from the general notifications on id 1, so
        // cancelNotification(8) removes only this one.
        nm.notify(8, notification);
    }

    /**
     * Kills a notification if shown
     */
    public void cancelNotification(int ID) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pass 1 to remove the general or alert notification, or 8 to remove the license warning.
        nm.cancel(ID);
    }

    /**
     * Shows a notification up in the android system notification bar
     * @param message The notification message to be shown
     */
    public void showNotification(String message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, com.pelvono.wivi.activity.MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        String text = "       " + message;
        // The icon reflects the connection state only at the moment of posting, so it changes only
        // when a notification is posted again.
        Notification notification = new Notification.Builder(context, App.NOTIFICATION_CHANNEL).setSmallIcon(ConnectionManager.getInstance().isConnected() ? R.drawable.launcher_main : R.drawable.launcher_main_x)
                .setTicker(message).setWhen(System.currentTimeMillis())
                .setContentTitle("WirelessNeoVI Notification").setContentText(text).setContentIntent(pendingIntent).build();

        // Keep the notification ongoing
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Posting again under id 1 replaces the notification already shown instead of adding
        // another.
        nm.notify(1, notification);
    }

    /**
     * Method cancelAllNotifications
     *
     * Cancel all active notifications
     *
     */
    public void cancelAllNotifications() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This also removes the ongoing license warning, which a user cannot dismiss by swiping.
        nm.cancelAll();
    }

    /**
     * Method showAlertNotification
     *
     * Display a notification message
     *
     * @param message The notification text to display
     */
    public void showAlertNotification(String message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, com.pelvono.wivi.activity.MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        String text = "       " + message;
        Notification notification = new Notification.Builder(context, App.NOTIFICATION_CHANNEL).setSmallIcon(R.drawable.launcher_main_x)
                .setTicker(message).setWhen(System.currentTimeMillis())
                .setContentTitle("WirelessNeoVI Notification").setContentText(text).setContentIntent(pendingIntent).build();
        // The ongoing flag stops a user from swiping the notification away, so only the cancel
        // methods remove it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // This shares id 1 with showNotification, so an alert replaces a general notification and
        // a general notification replaces an alert.
        nm.notify(1, notification);
    }
}
