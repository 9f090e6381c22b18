/*
 * Handles server log-upload requests and ignores any RequestUpload whose type is not LOG. A LOG
 * request gets exactly one UploadQueued reply of type LOG, carrying a generic error text if
 * scheduling fails.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.LogcatUploader;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

class RequestUpload$ListenState extends State {
    RequestUpload$ListenState(RequestUpload upload) {
        super();
    }

    @Override
    public void handleMessage(Server.ServerMessage message) {
        if (!message.hasRequestUpload()) {
            return;
        }

        if (message.getRequestUpload().getType() != Server.RequestUpload.Type.LOG) {
            return;
        }

        boolean failed = false;
        if (!LogDatabase.getInstance().scheduleUpload()) {
            failed = true;
        } else if (!LogcatUploader.getInstance().scheduleLogcatUpload()) {
            failed = true;
        }
        // Create message builder
        Client.UploadQueued.Builder reply = Client.UploadQueued.newBuilder();
        reply.setType(Client.UploadQueued.Type.LOG);

        // Check for failure
        if (failed) {
            // Send error
            reply.setError("Failed to schedule upload");
        }

        // Send
        ConnectionManager.getInstance().sendMessage(reply);
    }
}
