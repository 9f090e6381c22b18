package com.pelvono.wivi.hid;

public class LicensedCheckAck
{
    public final byte subType;
    public final byte flags;

    public LicensedCheckAck(LicensedCheckMessage self, byte[] msgData)
    {
        self.type = MessageType.eLICENSED_CHECK_ACK;
        byte reserved = msgData[4];
        subType = msgData[5];
        flags = msgData[6];
    }
}
