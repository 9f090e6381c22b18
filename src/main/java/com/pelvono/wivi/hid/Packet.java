/*
 * Abstract base for HID messages; it holds only the type, which each message's parts assign.
 */
package com.pelvono.wivi.hid;

public abstract class Packet
{
    public MessageType type;

    public Packet() { }
}
