/*
 * Event AlertDatabase dispatches to its listeners after each successful alert insert.
 */
package com.pelvono.wivi.alerts;

import com.pelvono.event.Event;

public class QueuedAlertEvent implements Event {

    public QueuedAlertEvent(long id) {
    }
}
