/*
 * Answers server cancel-upload requests. When the all flag is set, it clears pending data-event
 * uploads, marks every file event completed, turns script syncing off and replies that all uploads
 * were cancelled. Otherwise it marks each listed data event with upload_status 4, answers unknown
 * ids with DataUnavailable, and replies with the full list of ids.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

import java.util.Iterator;
import java.util.List;

class CancelUploads$ListenState extends State {
    final CancelUploads uploads;
    
    CancelUploads$ListenState(final CancelUploads cancelupload) {
        super();
        this.uploads = cancelupload;
    }

    @Override
    public void handleMessage(Server.ServerMessage servermessage) {
        if(!servermessage.hasCancelUploads())
            return;
        Server.CancelUploads cancelupload = servermessage.getCancelUploads();
        // hasAll guards against reading an unset field. An all flag of false also takes the per-id
        // path, and an empty id list then sends a confirmation with no ids.
        if(cancelupload.hasAll() && cancelupload.getAll()) {
            DataEventDatabase.getInstance().clearUploads(false);
            FileEventDatabase.getInstance().markAllCompleted();
            AppPreferences.getInstance().setBooleanPref(PreferenceKey.SCRIPT_SYNCING, false);
            LogDatabase.output(uploads.getLogTag(), "Canceled all pending uploads", false);
            ConnectionManager.getInstance().sendMessage(Client.UploadsCancelled.newBuilder().setAll(true));
        } else {
            List<Long> list = cancelupload.getIdList();
            Client.UploadsCancelled.Builder uploadcancelled_builder = Client.UploadsCancelled.newBuilder();
            Long id;
            // The loop's update clause adds each id to the reply after the body runs, so every
            // requested id is echoed even when no event matched it.
            for(Iterator<Long> iterator = list.iterator(); iterator.hasNext(); uploadcancelled_builder.addId(id)) {
                id = iterator.next();
                // A result above 0 takes the logging path. Otherwise the id is reported as
                // unavailable.
                if(DataEventDatabase.getInstance().updateLongByTimestamp(id.longValue(), "upload_status", 4L) > 0) {
                    DataEvent dataevent = DataEventDatabase.getInstance().getEventByTimestamp(id.longValue());
                    LogDatabase.output(uploads.getLogTag(), new StringBuilder("Canceled ").append(dataevent.toString()).toString(), false);
                } else {
                    ConnectionManager.getInstance().sendMessage(Client.DataUnavailable.newBuilder().setId(id.longValue()).build());
                }
            }
            ConnectionManager.getInstance().sendMessage(uploadcancelled_builder.build());
        }
    }
}
