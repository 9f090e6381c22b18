package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.protocol.client.Client;

/**
 * Sends stored alerts in id order from uploadState.lastUpdate until none remain.
 */
class AlertUploadRunnable implements Runnable {
    final AlertUpload$UploadState uploadState;

    AlertUploadRunnable(AlertUpload$UploadState owner) {
        this.uploadState = owner;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Alert Upload");
        // Stops on interrupt, when no alerts remain at or after lastUpdate, or when an alert
        // cannot be read.
        while (!Thread.interrupted() && uploadState.upload.database.countAlertsFrom(uploadState.lastUpdate) > 0) {
            Client.Alert alert = uploadState.upload.database.getAlert(uploadState.lastUpdate);
            if (alert != null) {
                ConnectionManager.getInstance().sendMessage(alert);
                // Advances past the id actually sent, so gaps are skipped: sending id 7 makes the
                // next lookup start at 8.
                uploadState.lastUpdate = alert.getId() + 1;
            }
            else {
                break;
            }
        }
    }
}
