package com.pelvono.wivi.download;

import com.pelvono.event.Event;

/**
 * Event that is fired when a download is added to the queue.
 */
public class DownloadAddedEvent implements Event {

    /**
     * The id is not kept; listeners only learn that an item was added.
     */
    public DownloadAddedEvent(long id) {

    }
}
