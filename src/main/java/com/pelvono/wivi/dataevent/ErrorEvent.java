/*
 * Immutable event carrying a numeric code and message; CompressThread fills the code with the
 * failing segment number.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.event.Event;

public class ErrorEvent implements Event {
    
    public final int code;
    public final String message;
    
    public ErrorEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
