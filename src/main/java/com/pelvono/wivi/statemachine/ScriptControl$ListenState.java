/*
 * Carries out server script start and stop commands and acknowledges each ScriptControl message
 * with one ScriptControlAck. For START or STOP it first broadcasts an app-wide intent carrying the
 * cached script zip path, then calls the matching VnetDevice method. An IOException, or an action
 * that is neither START nor STOP, becomes the ack's error text.
 */
package com.pelvono.wivi.statemachine;

import android.content.Intent;

import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

import java.io.IOException;

class ScriptControl$ListenState extends State {
    ScriptControl control;

    ScriptControl$ListenState(ScriptControl control) {
        super();
        this.control = control;
    }

    @Override
    public void handleMessage(Server.ServerMessage message) {
        if (!message.hasScriptControl()) {
            return;
        }
        Server.ScriptControl scriptControl = message.getScriptControl();
        // Create a message builder for the response
        Client.ScriptControlAck.Builder reply = Client.ScriptControlAck.newBuilder();

        // Broadcast the request to the rest of the app
        Intent intent = new Intent();
        // The path extra is set for every action, but the intent is sent only for START and STOP.
        intent.putExtra("path", ScriptCache.vs3ZipFile.getPath());

        // The broadcast goes out before the device call, so receivers hear about the request even
        // when the call then fails.
        if (scriptControl.getAction() == Server.ScriptControl.Action.START) {
            intent.setAction("com.pelvono.wivi.SCRIPT_START_REQUESTED");
            App.getContext().sendBroadcast(intent);
        } else if (scriptControl.getAction() == Server.ScriptControl.Action.STOP) {
            intent.setAction("com.pelvono.wivi.SCRIPT_STOP_REQUESTED");
            App.getContext().sendBroadcast(intent);
        }

        // Whichever case runs, a single ack is sent after the switch, and it carries an error only
        // on an IOException or an unknown action.
        switch (scriptControl.getAction()) {
            case STOP: {
                try {
                    VnetDevice.getInstance().stopScript();

                    LogDatabase.output(control.getLogTag(), "Stopped script", false);
                } catch (IOException e) {
                    LogDatabase.error(control.getLogTag(), "Failed to stop script: " + e.getMessage());
                    reply.setError(e.getMessage());
                }
                break;
            }

            case START: {
                try {
                    VnetDevice.getInstance().startScript();

                    LogDatabase.output(control.getLogTag(), "Started script", false);
                } catch (IOException e) {
                    LogDatabase.error(control.getLogTag(), "Failed to start script: " + e.getMessage());
                    reply.setError(e.getMessage());
                }
                break;
            }

            // Reached by any action other than STOP or START, which also got no broadcast above.
            default: {
                LogDatabase.error(control.getLogTag(),
                        "Unknown script control command \"" + scriptControl.getAction() + "\"");
                reply.setError("Unknown script control action");
                break;
            }
        }

        // Send response and exit
        ConnectionManager.getInstance().sendMessage(reply);
    }
}
