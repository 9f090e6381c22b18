/*
 * Memberless marker type for the originator handed to listeners with each event.
 */
package com.pelvono.event;

public interface EventSource {

}
