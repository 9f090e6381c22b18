package com.pelvono.wivi.gps;

import android.location.Location;

import com.pelvono.event.Event;

public class LocationEvent implements Event {

    /**
     * The location is not stored, so listeners receive no coordinates.
     */
    public LocationEvent(Location loc) {

    }
}
