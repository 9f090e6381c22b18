/*
 * Manual-upload subtype with type 5, fixed id 23 and utcStart of 0.
 */
package com.pelvono.wivi.dataevent;

public class RecoveryEvent extends ManualEvent {

    public RecoveryEvent() {
        id = 23;
        utcStart = 0;
    }

    @Override
    public byte getType() {
        return 5;
    }
    @Override
    public String getDescription() {
        return "Recovery upload";
    }
}
