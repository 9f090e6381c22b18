/*
 * Reads the sequence and status of a license-check ack from msgData bytes 5 and 6, and marks the
 * parent message as eLICENSED_CHECK_ACK.
 */
package com.pelvono.wivi.hid;

public class LicensedCheckAck
{
    public final byte sequence;
    public final byte status;

    public LicensedCheckAck(LicensedCheckMessage self, byte[] msgData)
    {
        self.type = MessageType.eLICENSED_CHECK_ACK;
        // msgData needs at least 7 bytes.
        byte reserved = msgData[4];
        sequence = msgData[5];
        status = msgData[6];
    }
}
