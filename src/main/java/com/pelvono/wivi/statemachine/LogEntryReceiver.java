/*
 * Forwards log entries received as broadcasts to the server as LogStream messages, reading level,
 * message and timestamp from the intent extras.
 */
package com.pelvono.wivi.statemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvono.wivi.LogLevel;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.protocol.client.Client;

class LogEntryReceiver extends BroadcastReceiver {
  LogEntryReceiver() {}
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent) {
    byte levelCode = paramIntent.getExtras().getByte("log_entry_level");
    String message = paramIntent.getExtras().getString("log_entry_message");
    // Entries with no message and entries at DEBUG level are dropped.
    if (message != null) {
      if (levelCode != LogLevel.DEBUG.code) {
        Client.LogStream.Builder builder = Client.LogStream.newBuilder();
        builder.setTimestamp(paramIntent.getExtras().getLong("log_entry_timestamp"));
        Client.LogStream.Level level;
        // ERROR and OUTPUT keep their level; any other code that isn't DEBUG is sent as INFO.
        if (levelCode == LogLevel.ERROR.code) {
          level = Client.LogStream.Level.ERROR;
        } else if (levelCode == LogLevel.OUTPUT.code) {
          level = Client.LogStream.Level.OUTPUT;
        } else {
          level = Client.LogStream.Level.INFO;
        } 
        builder.setLevel(level);
        builder.setMessage(message);
        ConnectionManager.getInstance().sendMessage(builder.build());
      } 
    } 
  }
}
