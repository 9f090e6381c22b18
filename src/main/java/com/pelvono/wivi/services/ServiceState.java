/*
 * Lists the four phases of the main connection loop. copyValues returns a new array each call, so
 * callers can change it without affecting the enum's own values.
 */
package com.pelvono.wivi.services;

public enum ServiceState {
    CONNECTING,
    STARTING,
    RUNNING,
    STOPPING;

    @SuppressWarnings("unused")
    public static ServiceState[] copyValues() {
        return values().clone();
    }
}
