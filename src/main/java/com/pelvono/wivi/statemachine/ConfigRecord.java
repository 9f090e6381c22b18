package com.pelvono.wivi.statemachine;

/**
 * Plain field holder; instances start disabled.
 */
class ConfigRecord {
    String key;
    String label;
    String value;
    String source;
    String target;
    String path;
    String detail;
    String summary;
    boolean enabled;
    /**
     * Symbol number of the signal in vs3cmb.h; polled signals are read from the device by it.
     */
    int symbol;

    ConfigRecord() {
        enabled = false;
    }
}
