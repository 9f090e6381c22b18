/*
 * Holds a capture info and its record so that SpySleepHandler.handleUpload can be called with them
 * later, on whatever thread runs this Runnable; all three fields are fixed at construction.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.CoreMiniWiVICaptureInfo;
import com.pelvono.CaptureInfoRecord;

class CaptureNotifyTask implements Runnable {
    final SpySleepHandler handler;
    final CoreMiniWiVICaptureInfo info;
    final CaptureInfoRecord record;

    CaptureNotifyTask(
        SpySleepHandler handler,
        CoreMiniWiVICaptureInfo info,
        CaptureInfoRecord record
    ) {
        this.handler = handler;
        this.info = info;
        this.record = record;
    }

    @Override
    public void run() {
        this.handler.handleUpload(this.info, this.record);
    }
}
