/*
 * Event that carries one DataEvent to Event listeners.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.event.Event;

public class EventWrapper implements Event {
    public final DataEvent event;

    public EventWrapper(DataEvent event) {
        this.event = event;
    }
}
