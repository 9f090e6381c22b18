package com.pelvono.wivi.statemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvono.wivi.LogLevel;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.protocol.client.Client;

/**
 * Forwards broadcast log entries to the server; DEBUG entries and entries without a message are
 * dropped.
 */
class LogEntryReceiver extends BroadcastReceiver {
  LogEntryReceiver() {}
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent) {
    byte b = paramIntent.getExtras().getByte("log_entry_level");
    String message = paramIntent.getExtras().getString("log_entry_message");
    if (message != null) {
      if (b != LogLevel.DEBUG.code) {
        Client.LogStream.Builder client$LogStream$Builder = Client.LogStream.newBuilder();
        // Timestamp defaults to 0 when the extra is missing.
        client$LogStream$Builder.setTimestamp(paramIntent.getExtras().getLong("log_entry_timestamp"));
        Client.LogStream.Level level;
        if (b == LogLevel.ERROR.code) {
          level = Client.LogStream.Level.ERROR;
        } else if (b == LogLevel.OUTPUT.code) {
          level = Client.LogStream.Level.OUTPUT;
        } else {
          // Any level other than ERROR or OUTPUT is sent as INFO.
          level = Client.LogStream.Level.INFO;
        } 
        client$LogStream$Builder.setLevel(level);
        client$LogStream$Builder.setMessage(message);
        ConnectionManager.getInstance().sendMessage(client$LogStream$Builder.build());
      } 
    } 
  }
}
