/*
 * Event naming the PreferenceKey that AppPreferences reports as changed.
 */
package com.pelvono.wivi.settings;

import com.pelvono.event.Event;

public class PreferenceChangeEvent implements Event {

    public final PreferenceKey key;

    public PreferenceChangeEvent(PreferenceKey key) {
        this.key = key;
    }
}
