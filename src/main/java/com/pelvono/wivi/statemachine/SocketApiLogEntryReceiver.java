/*
 * Turns log-entry broadcasts into LogEntry messages and passes each one to the owning socket API
 * server thread's message parser.
 */
package com.pelvono.wivi.statemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvono.wivi.LogLevel;
import com.pelvono.wivi.settings2.LogEntry;
import com.pelvono.wivi.settings2.LogEntryLevel;

class SocketApiLogEntryReceiver extends BroadcastReceiver {
    final SocketApiServerThread owner;

    SocketApiLogEntryReceiver(SocketApiServerThread owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras are read by fixed keys, and the level byte goes through LogLevel.fromCode before
        // it is mapped.
        long timestamp = intent.getExtras().getLong("log_entry_timestamp");
        LogLevel level = LogLevel.fromCode(intent.getExtras().getByte("log_entry_level"));
        String tag = intent.getExtras().getString("log_entry_tag");
        String message = intent.getExtras().getString("log_entry_message");

        LogEntry.Builder builder = LogEntry.newBuilder();
        builder.setTimestamp(timestamp);
        builder.setTag(tag);
        builder.setMessage(message);
        // The mapping goes by ordinal: 0 becomes DEBUG, 2 becomes ERROR, and every other ordinal,
        // 1 included, becomes OUTPUT.
        switch (level.ordinal()) {
            case 0: builder.setLevel(LogEntryLevel.DEBUG); break;
            case 2: builder.setLevel(LogEntryLevel.ERROR); break;
            default: builder.setLevel(LogEntryLevel.OUTPUT); break;
        }
        LogEntry entry = builder.build();
        owner.messageParser.sendLogEntry(entry);
    }
}
