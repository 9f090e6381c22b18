package com.pelvono.wivi.download;

import com.pelvono.event.Event;

/**
 * Event that is fired when the download status of an item changes.
 */
public class DownloadStatusEvent implements Event {

    public final long id;
    public final DownloadStatus status;

    /**
     * DownloadDb.updateStatus dispatches this only after at least one row changed.
     */
    public DownloadStatusEvent(long id, DownloadStatus status) {
        this.id = id;
        this.status = status;
    }
}
