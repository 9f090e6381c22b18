package com.pelvono.wivi;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Log entry queue.  Allows logging to the log database from multiple threads.
 */
class LogHandlerThread extends HandlerThread {

    /**
     * Assigned on the log thread itself once its looper is ready, so it stays null for a short
     * time after start().
     */
    private static Handler handler;

    public LogHandlerThread(String name) {
        super(name);
    }

    public static void log(LogLevel level, String tag, String message) {
        if (handler != null) {
            final Bundle data = new Bundle();
            data.putByte("level", level.code);
            data.putString("tag", tag);
            data.putString("message", message);

            final Message msg = new Message();
            msg.setData(data);

            // Queued entries are written in send order on the log thread, not on the caller's
            // thread.
            handler.sendMessage(msg);
        } else {
            // The log thread may not have been started yet, so write the entry directly
            LogDatabase.getInstance().writeEntry(level, tag, message);
        }
    }

    @Override
    protected void onLooperPrepared() {
        handler = new LogHandler(this, getLooper());
    }
}
