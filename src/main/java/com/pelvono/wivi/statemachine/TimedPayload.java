/*
 * An event that carries a timestamp; this constructor always leaves the payload null.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.event.Event;

public class TimedPayload implements Event {
    public final long timestamp;
    public final byte[] payload;
    
    public TimedPayload(final long timestamp) {
        this.timestamp = timestamp;
        this.payload = null;
    }
}
