/*
 * A marker event with no fields or methods, carrying no data.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.event.Event;

public class LiveDataStopRequest implements Event {
}
