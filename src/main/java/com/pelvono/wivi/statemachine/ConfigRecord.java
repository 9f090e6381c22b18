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
     * Private, so only code inside this class can create a record.
     */
    private ConfigRecord() {
        enabled = false;
    }
}
