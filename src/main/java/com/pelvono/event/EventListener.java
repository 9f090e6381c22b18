/*
 * Callback that receives each dispatched event with the dispatcher's fixed source.
 */
package com.pelvono.event;

public interface EventListener {

    void onEvent(EventSource src, Event event);

}
