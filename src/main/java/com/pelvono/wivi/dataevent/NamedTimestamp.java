package com.pelvono.wivi.dataevent;

import com.pelvono.event.Event;

/**
 * Event holding a column name and its new value; the row's timestamp is not stored.
 */
public class NamedTimestamp implements Event {
    public final String column;
    public final long value;

    public NamedTimestamp(long timestamp, String column, long value) {
        this.column = column;
        this.value = value;
    }
}
