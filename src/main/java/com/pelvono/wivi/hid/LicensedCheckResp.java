package com.pelvono.wivi.hid;

import com.pelvono.wivi.WiViUtils;

public class LicensedCheckResp
{
    public final byte subType;
    public final byte flags;
    public final byte[] validation=new byte[8];
    public final int numDays;

    public LicensedCheckResp(LicensedCheckMessage self, byte[] msgData, byte[] data)
    {
        self.type = MessageType.eLICENSED_CHECK_RESP;
        byte reserved = msgData[4];
        subType = msgData[5];
        flags = msgData[6];
        System.arraycopy(data, 0, validation, 0, validation.length);
        numDays = WiViUtils.readShortLe(data, validation.length);
    }
}
