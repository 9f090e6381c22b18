/*
 * Marker event type with no fields, used only as an Event.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.event.Event;

public class CaptureEventTag implements Event {
}
