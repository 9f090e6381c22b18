package com.pelvono.wivi.fileevent;

import com.pelvono.event.Event;

/**
 * Notifies listeners when a FileEvent has been added to the database.
 * 
 * @see FileEventDatabase
 */
public class FileEventAddedEvent implements Event {

    /**
     * Listeners learn only that some event was added, not which one or its ID.
     */
    public FileEventAddedEvent(FileEvent addedEvent) {
        // The added event is not stored
    }

}
