/*
 * Reads the sequence and status of a license-fetch ack from msgData bytes 5 and 6. It also sets
 * the parent message's type to the cipher ack when dataType is 0 and to the plain ack otherwise.
 */
package com.pelvono.wivi.hid;

public class GetLicenseAck
{
    public final byte sequence;
    public final byte status;

    public GetLicenseAck(GetLicenseMessage self, byte dataType, byte[] msgData)
    {
        if (dataType == 0)
            self.type = MessageType.eGET_CIPHER_LIC_ACK;
        else
            self.type = MessageType.eGET_PLAIN_LIC_ACK;
        // msgData must hold at least 7 bytes; byte 4 is read and then discarded.
        byte reserved = msgData[4];
        sequence = msgData[5];
        status = msgData[6];
    }
}
