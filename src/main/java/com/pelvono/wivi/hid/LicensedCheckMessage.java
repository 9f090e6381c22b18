/*
 * Wraps one license-check packet and builds an ack or a response part from dataFlags. The part
 * that is built sets this message's type, which checkLicense then checks on each of the two
 * replies it reads.
 */
package com.pelvono.wivi.hid;

public class LicensedCheckMessage extends Packet
{
    public LicensedCheckResp resp=null;
    public LicensedCheckAck ack=null;

    public LicensedCheckMessage(byte dataFlags, byte[] msgData, byte[] data)
    {
        // 0 carries nothing, 2 is an ack, anything else is a response
        switch(dataFlags)
        {
            case 0:
                break;

            case 2:
                ack = new LicensedCheckAck(this, msgData);
                break;

            default:
                resp = new LicensedCheckResp(this, msgData, data);
                break;
        }
    }
}
