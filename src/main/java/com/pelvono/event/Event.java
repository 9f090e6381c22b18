/*
 * Memberless marker type; every object that EventDispatcher.dispatch delivers implements it.
 */
package com.pelvono.event;

public interface Event {
}
