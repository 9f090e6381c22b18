/*
 * Parses a license-fetch response. The type comes from dataType (0 for cipher, otherwise plain),
 * sequence and status come from msgData bytes 5 and 6, and it keeps a private copy of the payload,
 * which fetchLicenseData appends to its license buffer.
 */
package com.pelvono.wivi.hid;

public class GetLicenseResp
{
    public final byte sequence;
    public final byte status;
    public final byte[] data;

    public GetLicenseResp(GetLicenseMessage self, byte dataType, byte[] msgData, byte[] data)
    {
        if (dataType == 0)
            self.type = MessageType.eGET_CIPHER_LIC_RESP;
        else
            self.type = MessageType.eGET_PLAIN_LIC_RESP;
        byte reserved = msgData[4];
        sequence = msgData[5];
        status = msgData[6];

        // Copying keeps the segment independent of the caller's array; a null payload throws here.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, this.data.length);
    }
}
