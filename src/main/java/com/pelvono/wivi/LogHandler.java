/*
 * Runs on the log thread's looper and writes each queued message back out as an entry in the log
 * database.
 */
package com.pelvono.wivi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LogHandler extends Handler {

    /**
     * The thread argument is not stored; only the looper decides which thread handles the
     * messages.
     */
    LogHandler(LogHandlerThread thread, Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {

        final Bundle data = msg.getData();
        // The bundle keys match the ones LogHandlerThread.log puts in each message.
        final LogLevel level = LogLevel.fromCode(data.getByte("level"));
        final String tag = data.getString("tag");
        final String message = data.getString("message");

        LogDatabase.getInstance().writeEntry(level, tag, message);

    }
}
