/*
 * Sends one event to every registered listener, passing each the source given at construction.
 * Listeners live in a concurrent set, so listeners can be added or removed while a dispatch is
 * running.
 */
package com.pelvono.event;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EventDispatcher implements EventSource {

    private final EventSource source;
    /**
     * A ConcurrentHashMap backs this set, so the loop in dispatch tolerates adds and removes
     * mid-iteration. A listener added twice is held only once, and add returns false the second
     * time.
     */
    private final Set<EventListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<EventListener, Boolean>());

    public EventDispatcher(EventSource source) {
        this.source = source;
    }

    public void dispatch(Event event) {
        for (EventListener eventListener : listeners) {
            try {
                // Anything a listener throws is swallowed, so the listeners after it still receive
                // the event.
                eventListener.onEvent(source, event);
            } catch (Throwable t) {
                // ignore listener exceptions and keep going with other listeners
            }
        }
    }

    public boolean addListener(EventListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(EventListener listener) {
        return listeners.remove(listener);
    }
}
