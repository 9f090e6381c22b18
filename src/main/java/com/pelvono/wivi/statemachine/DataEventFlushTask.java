/*
 * Runnable that makes CaptureEventProcessor handle interrupted events; the constructor ignores its
 * parent argument.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.dataevent.CaptureEventProcessor;

class DataEventFlushTask implements Runnable {
    DataEventFlushTask(ApkRestartCheckTask parent) {
    }

    @Override
    public void run() {
        CaptureEventProcessor.INSTANCE.processInterrupted();
    }
}
