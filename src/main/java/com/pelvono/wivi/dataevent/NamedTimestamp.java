package com.pelvono.wivi.dataevent;

import com.pelvono.event.Event;

/**
 * Event holding a label and timestamp; id is not stored.
 */
public class NamedTimestamp implements Event {
    public final String label;
    public final long timestamp;

    public NamedTimestamp(long id, String label, long timestamp) {
        this.label = label;
        this.timestamp = timestamp;
    }
}
