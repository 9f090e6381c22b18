/*
 * Event of type 4 for a manual upload, with no bounds adjustment.
 */
package com.pelvono.wivi.dataevent;

public class ManualEvent extends DataEvent {
    @Override
    public byte getType() {
        return 4;
    }
    @Override
    public String getDescription() {
        return "Manual upload";
    }
}
