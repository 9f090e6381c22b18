/*
 * Enters the alert-upload state on start and gives that state the shared AlertDatabase instance
 * through the package-visible database field.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.alerts.AlertDatabase;

public class AlertUpload extends StateMachine {
    final AlertDatabase database;

    public AlertUpload() {
        this.database = AlertDatabase.getInstance();
    }

    @Override
    public void onStart() {
        setState(new AlertUpload$UploadState(this));
    }

    @Override
    public boolean isBlocked() {
        return false;
    }
}
