package com.pelvono.wivi.statemachine;

/**
 * Plain field holder; instances start disabled.
 */
class ConfigRecord {
    String messageDescription;
    String signalDescription;
    String signalKey;
    String networkKey;
    String equivalencyNetwork;
    String equivalencySignalKey;
    String equivalencyMessage;
    String messageKey;
    boolean enabled;
    /**
     * Symbol number of the signal in vs3cmb.h; polled signals are read from the device by it.
     */
    int symbol;

    ConfigRecord() {
        enabled = false;
    }
}
