/*
 * Receives broadcasts for the "com.pelvono.wivi.receive.log" action on a dedicated background
 * thread. onStart creates a HandlerThread and registers a LogEntryReceiver with a Handler on that
 * thread's looper, so deliveries run there rather than on the main thread. onStop unregisters the
 * receiver and then quits the thread.
 */
package com.pelvono.wivi.statemachine;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelvono.wivi.App;

public class LogStreamer extends StateMachine {
    private final LogEntryReceiver receiver = new LogEntryReceiver();
    private HandlerThread handlerThread;

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    protected void onStart() {
        // handlerThread is set only here, so onStop must follow onStart.
        handlerThread = new HandlerThread("LogStreamer");
        handlerThread.start();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvono.wivi.receive.log");
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
        App.getContext().registerReceiver(
            receiver, intentFilter, null, new Handler(handlerThread.getLooper()), Context.RECEIVER_NOT_EXPORTED
        );
    }

    @Override
    protected void onStop() {
        // The receiver is unregistered before its thread quits, so no delivery is queued on a
        // looper that is shutting down.
        App.getContext().unregisterReceiver(receiver);
        handlerThread.quit();
    }
}
