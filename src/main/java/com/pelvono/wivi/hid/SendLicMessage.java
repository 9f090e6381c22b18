/*
 * Wraps a received license-send packet; only receive type 2 attaches a parsed acknowledgement from
 * the header.
 */
package com.pelvono.wivi.hid;

public class SendLicMessage extends Packet {
    public AckPacket ack = null;

    public SendLicMessage(byte rxType, byte[] header, byte[] body) {
        if (rxType != 0 && rxType == 2) {
            this.ack = new AckPacket(this, header);
        }
    }
}
