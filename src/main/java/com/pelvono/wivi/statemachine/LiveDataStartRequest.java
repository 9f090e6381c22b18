/*
 * A marker event with no data; on receiving one, LiveData starts setup parsing.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.event.Event;

public class LiveDataStartRequest implements Event {
}
