package com.pelvono.wivi.fileevent;

import com.pelvono.event.Event;

/**
 * Notifies listeners when a FileEvent field has been updated.
 * 
 * @see FileEventDatabase
 */
public class FileEventFieldUpdatedEvent implements Event {
    
    /**
     * ID of the updated event, as passed to updateField.
     */
    public final long timestamp;
    
    /**
     * Raw column name of the events table, exactly as passed to updateField.
     */
    public final String column;
    
    public final long value;
    
    public FileEventFieldUpdatedEvent(long timestamp, String column, long value) {
        this.timestamp = timestamp;
        this.column = column;
        this.value = value;
    }

}
