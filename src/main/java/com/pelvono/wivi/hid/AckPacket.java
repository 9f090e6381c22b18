/*
 * Parses an acknowledgement from a 7-byte header, taking sequence from byte 5 and status from byte
 * 6, and retypes its owning message.
 */
package com.pelvono.wivi.hid;

public class AckPacket {
    public final byte sequence;
    public final byte status;

    public AckPacket(SendLicMessage parentObject, byte[] header) {
        parentObject.type = MessageType.eSEND_LIC_ACK;
        byte ackResponse = header[4];
        this.sequence = header[5];
        this.status = header[6];
    }
}
