package com.pelvono.wivi.fileevent;

import com.pelvono.event.Event;

/**
 * Notifies listeners when all FileEvent objects have been marked completed.
 * 
 * @see FileEventDatabase
 */
public class AllFileEventsDoneEvent implements Event {

}
