/*
 * Wraps one license-fetch packet: dataFlags 1 builds a response with payload and 2 builds an ack,
 * and each part sets this message's type while it is constructed. Any other flag builds neither
 * part, leaving both fields null and type unset.
 */
package com.pelvono.wivi.hid;

public class GetLicenseMessage extends Packet
{
    public GetLicenseResp resp=null;
    public GetLicenseAck ack=null;

    public GetLicenseMessage(byte dataType, byte dataFlags, byte[] msgData, byte[] data)
    {
        switch(dataFlags)
        {
            case 1:
                resp = new GetLicenseResp(this, dataType, msgData, data);
                break;

            case 2:
                ack = new GetLicenseAck(this, dataType, msgData);
                break;

            default:
                break;
        }
    }
}
