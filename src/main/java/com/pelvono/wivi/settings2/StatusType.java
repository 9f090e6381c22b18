package com.pelvono.wivi.settings2;

/**
 * The statuses a client can ask for or subscribe to; value is the number sent in ChannelIndex,
 * SubscribeRequest and UnsubscribeRequest.
 */
public enum StatusType {
    CONNECTION_STATUS(0),
    SCRIPT_STATUS(1),
    SDCARD_STATUS(2),
    DEVICE_STATUS(3),
    PENDING_UPLOADS(4);

    public final int value;

    StatusType(int value) {
        this.value = value;
    }

    /**
     * Returns null for a number no type has.
     */
    public static StatusType fromValue(int value) {
        for (StatusType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
