/*
 * Parses a license-check response. Sequence and status come from msgData bytes 5 and 6, the 8 byte
 * validation is copied from the start of data, and numDays is read by readShortLe at data offset
 * 8.
 */
package com.pelvono.wivi.hid;

import com.pelvono.wivi.WiViUtils;

public class LicensedCheckResp
{
    public final byte sequence;
    public final byte status;
    /**
     * Only the reference is final; checkLicense decrypts the contents in place when the plain
     * comparison fails.
     */
    public final byte[] validation=new byte[8];
    public final int numDays;

    public LicensedCheckResp(LicensedCheckMessage self, byte[] msgData, byte[] data)
    {
        self.type = MessageType.eLICENSED_CHECK_RESP;
        byte reserved = msgData[4];
        sequence = msgData[5];
        status = msgData[6];
        System.arraycopy(data, 0, validation, 0, validation.length);
        numDays = WiViUtils.readShortLe(data, validation.length);
    }
}
