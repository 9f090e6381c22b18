/*
 * Frames and exchanges license-related packets over an Android LocalSocket. readMessage reads a
 * 7-byte header, then a body whose length comes from header byte 3, and picks a message class from
 * header byte 4. buildPacket writes the same layout for outgoing data, which sendMessage writes to
 * the socket. checkPacket then validates a parsed reply against the expected type, sequence and
 * status. The header and message fields hold the state of the latest read, and each readMessage
 * call resets them.
 */
package com.pelvono.wivi.hid;

import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HidComMessageManager
{
    private final LocalSocket socket;
    private final InputStream input;
    private final OutputStream output;
    /**
     * Header of the current read; set to null on every failure path.
     */
    private byte[] header;
    /**
     * Result of the latest readMessage, left null whenever that read fails.
     */
    private Packet message;

    /**
     * Returns true only when the reply's type equals the requested one and the relevant ack or
     * resp part has the right status and a sequence equal to seq. Status 15 is always reported as
     * busy. expectedStatus is consulted only for ordinals 8 and 11; the other cases compare
     * against fixed values.
     */
    public static boolean checkPacket(MessageType type, byte seq, byte expectedStatus, Packet responsePacket)
    {
        // Rejecting a type mismatch here means the switch below only ever sees the requested
        // type's ordinal.
        if (responsePacket.type.ordinal() != type.ordinal()) {
            Log.e("HidComMessageManager", "ERR CHECK RX PACKET: Unexpected HID Packet");
            return false;
        }

        // Dispatch on the ordinal of the received packet's MessageType
        switch (responsePacket.type.ordinal()) 
        {
            // Read as a SendLicMessage: status 15 means busy, only 7 is accepted as an ack, then
            // the sequence must equal seq.
            case 3:
            {
                SendLicMessage sendLicResponsePacket = (SendLicMessage)responsePacket;
                if (sendLicResponsePacket.ack.status == (byte)15) {
                    Log.e("HidComMessageManager", "ERR SEND_LIC: HID is Busy");
                    return false;
                }

                if (sendLicResponsePacket.ack.status != (byte)7) {
                    Log.e("HidComMessageManager", "ERR SEND_LIC: Not a HID ACK Packet");
                    return false;
                }

                if (sendLicResponsePacket.ack.sequence != seq) {
                    Log.e("HidComMessageManager", new StringBuilder("ERR SEND_LIC: HID ACK Packet Not in Sequence Received: ").append(sendLicResponsePacket.ack.sequence).append(" Expected: ").append(seq).toString());
                    return false;
                }

                return true;
            }
            // Same checks as ordinal 3, but on a LicensedCheckMessage's ack part.
            case 6:
            {
                LicensedCheckMessage resp = (LicensedCheckMessage)responsePacket;
                if (resp.ack.status == (byte)15) {
                    Log.e("HidComMessageManager", "ERR CHECK_LIC: HID is Busy");
                    return false;
                }

                if (resp.ack.status != (byte)7) {
                    Log.e("HidComMessageManager", "ERR CHECK_LIC: Not a HID ACK Packet");
                    return false;
                }

                if (resp.ack.sequence != seq) {
                    Log.e("HidComMessageManager", new StringBuilder("ERR CHECK_LIC: HID ACK Packet Not in Sequence Received: ").append(resp.ack.sequence).append(" Expected: ").append(seq).toString());
                    return false;
                }

                return true;
            }

            // Checks the resp part instead of ack and accepts status 6, not 7.
            case 5:
            {
                LicensedCheckMessage resp = (LicensedCheckMessage)responsePacket;
                if (resp.resp.status == (byte)15) {
                    Log.e("HidComMessageManager", "ERR CHECK_LIC: HID is Busy");
                    return false;
                }

                if (resp.resp.status != (byte)6) {
                    Log.e("HidComMessageManager", "ERR CHECK_LIC: Not a HID START_END Packet");
                    return false;
                }

                if (resp.resp.sequence != seq) {
                    Log.e("HidComMessageManager", new StringBuilder("ERR CHECK_LIC: HID START_END Packet Not in Sequence Received: ").append(resp.resp.sequence).append(" Expected: ").append(seq).toString());
                    return false;
                }

                return true;
            }

            // Here the accepted status is whatever the caller passes as expectedStatus.
            case 8:
            case 11:
            {
                GetLicenseMessage resp = (GetLicenseMessage)responsePacket;
                if (resp.resp.status == (byte)15) {
                    Log.e("HidComMessageManager", "ERR GET_LIC: HID is Busy");
                    return false;
                }

                if (resp.resp.status != expectedStatus) {
                    Log.e("HidComMessageManager", new StringBuilder("ERR GET_LIC: Not expected Flag Received: ").append(resp.resp.status).append(" Expected: ").append(expectedStatus).toString());
                    return false;
                }

                if (resp.resp.sequence != seq) {
                    Log.e("HidComMessageManager", new StringBuilder("ERR GET_LIC: HID START_END Packet Not in Sequence Received: ").append(resp.resp.sequence).append(" Expected: ").append(seq).toString());
                    return false;
                }

                return true;
            }

            // Checks the ack part against the fixed status 7, ignoring expectedStatus.
            case 9:
            case 12:
            {
                GetLicenseMessage resp = (GetLicenseMessage)responsePacket;
                if (resp.ack.status == (byte)15) {
                    Log.e("HidComMessageManager", "ERR GET_LIC: HID is Busy");
                    return false;
                }

                if (resp.ack.status != (byte)7) {
                    Log.e("HidComMessageManager", "ERR GET_LIC: Not a HID ACK Packet");
                    return false;
                }

                if (resp.ack.sequence != seq) {
                    Log.e("HidComMessageManager", new StringBuilder("ERR GET_LIC: HID ACK Packet Not in Sequence Received: ").append(resp.ack.sequence).append(" Expected: ").append(seq).toString());
                    return false;
                }

                return true;
            }
        }

        // Ordinals without a case are rejected even when the types match.
        return false;
    }

    /**
     * Layout: marker 194, two zero bytes, a length byte, type, sequence, status, then the payload.
     * For a payload length of 10, the result is 17 bytes and byte 3 is 13. readMessage subtracts 3
     * from that byte to get the 10 body bytes back. length must stay small enough for length + 3
     * to fit in one unsigned byte.
     */
    public static byte[] buildPacket(byte type, byte status, byte sequence, byte[] data, int offset, int length)
    {
        byte[] packet = new byte[length + 7];
        packet[0] = (byte)194;
        packet[1] = (byte)0;
        packet[2] = (byte)0;
        // Counts the bytes after byte 3, i.e. three header bytes plus the payload.
        packet[3] = (byte)(packet.length - 4);
        packet[4] = type;
        packet[5] = sequence;
        packet[6] = status;
        // With length 0, data is never touched, so it may be null.
        if (length != 0) {
            System.arraycopy(data, offset, packet, 7, length);
        }

        return packet;
    }

    /**
     * Both streams are fetched once here and used by every later read and send.
     */
    public HidComMessageManager(LocalSocket socket) throws IOException {
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
    }

    /**
     * Any IOException on close is swallowed, so callers cannot tell whether closing succeeded.
     */
    public void close() {
        try {
            this.socket.close();
        } catch (IOException e) {
            // ignored
        }

    }

    /**
     * maxIdle is how many timeouts are tolerated before any header byte arrives; 0 turns the call
     * into a single poll. Returns null on end-of-stream, errors, too many timeouts, a wrong marker
     * byte or an unknown type byte.
     */
    public Packet readMessage(int maxIdle) {
        byte[] body = null;
        this.message = null;
        // A fresh array per call keeps a failed or partial earlier read from leaking into this
        // one.
        this.header = new byte[7];
        int bytesRead = 0;
        int tries = 0;
        int partials = 0;

        while (bytesRead < 7) {
            try {
                // Keeps reading until all 7 header bytes are in. A read returning -1 on an empty
                // header makes bytesRead -1, which the next check treats as a broken pipe.
                bytesRead += this.input.read(this.header, bytesRead, 7 - bytesRead);
                if (bytesRead == -1) {
                    Log.d("HidComMessageManager", "Error readMessage Header: Pipe Broken");
                    this.header = null;
                    return this.message;
                }
            } catch (IOException e) {
                // Only exceptions whose message contains this text count as timeouts; any other
                // IOException ends the read at once.
                if (e.getMessage().contains("Read timed out")) {
                    String errMsg = "";
                    if (bytesRead != 0) {
                        // The post-increment allows four retries once some header bytes have
                        // arrived (partials 0 to 3); the fifth timeout fails.
                        if (partials++ <= 3) {
                            continue;
                        }

                        errMsg = "Error readMessage Header: Partial Timedout";
                    } else {
                        // A zero idle budget returns null on the first idle timeout without
                        // logging.
                        if (maxIdle == 0) {
                            this.header = null;
                            return this.message;
                        }

                        // The post-increment gives maxIdle + 1 retries: with maxIdle 2, tries 0, 1
                        // and 2 continue and the fourth timeout fails.
                        if (tries++ <= maxIdle) {
                            continue;
                        }

                        errMsg = "Error readMessage Header: Timedout";
                    }

                    Log.e("HidComMessageManager", errMsg);
                } else {
                    Log.d("HidComMessageManager", new StringBuilder("Error readMessage Header: ").append(e.getMessage()).toString());
                }

                this.header = null;
                return this.message;
            }
        }

        // A header not starting with the 194 marker leaves message null, and its body bytes are
        // not consumed.
        if (this.header[0] == (byte)194) {
            // header[3] counts the 3 header bytes after it plus the body
            int length = this.header[3] - 3 & 0xff;
            // Masking after the subtraction yields the unsigned count: byte 13 gives 10, and byte
            // 0x90 gives 141. A byte of exactly 3 means no body, so body stays null.
            if (length > 0) {
                body = new byte[length];
                int bodyRead = 0;
                int timeouts = 0;
                // Collects exactly length body bytes across as many reads as the stream needs.
                while (bodyRead < length) {
                    try {
                        bodyRead += this.input.read(body, bodyRead, length - bodyRead);
                        if (bodyRead == -1) {
                            Log.d("HidComMessageManager", "Error readMessage Body: Pipe Broken");
                            this.header = null;
                            return this.message;
                        }

                        // Guards against the running total passing the expected length.
                        if (bodyRead > length) {
                            Log.d("HidComMessageManager", "Error readMessage Body: Extra Bytes Read");
                            this.header = null;
                            return this.message;
                        }
                    } catch (IOException e) {
                        if (!e.getMessage().contains("Read timed out")) {
                            Log.d("HidComMessageManager", new StringBuilder("Error readMessage Body: ").append(e.getMessage()).toString());
                            this.header = null;
                            return this.message;
                        }

                        // The post-increment lets four body timeouts pass; the fifth aborts the
                        // read.
                        if (timeouts++ > 3) {
                            Log.d("HidComMessageManager", "Error readMessage Body: TimedOut");
                            this.header = null;
                            return this.message;
                        }
                    }
                }
            }

            // Byte 4 is the type byte, in the same position buildPacket writes it. The cases are
            // signed byte values, so -63 matches 0xC1 on the wire. The 0xC1 to 0xC4 group passes 2
            // to its constructor, and the 0xE2 to 0xE4 group passes 1.
            switch (this.header[4]) {
                case -63:
                    this.message = new SendLicMessage((byte)2, this.header, body);
                    break;
                case -62:
                    this.message = new LicensedCheckMessage((byte)2, this.header, body);
                    break;
                case -61:
                    this.message = new GetLicenseMessage((byte)1, (byte)2, this.header, body);
                    break;
                case -60:
                    this.message = new GetLicenseMessage((byte)0, (byte)2, this.header, body);
                    break;
                case -30:
                    this.message = new LicensedCheckMessage((byte)1, this.header, body);
                    break;
                case -29:
                    this.message = new GetLicenseMessage((byte)1, (byte)1, this.header, body);
                    break;
                case -28:
                    this.message = new GetLicenseMessage((byte)0, (byte)1, this.header, body);
                    break;
                // Unknown type bytes leave message null, so the call returns null even though a
                // full packet was read.
                default:
                    break;
            }
        }

        return this.message;
    }

    /**
     * A null buffer returns false without touching the socket. true only means the write call
     * returned, since no flush is issued here.
     */
    public boolean sendMessage(byte[] buffer) {
        if (buffer == null) {
            return false;
        } else {
            try {
                // Locking the stream keeps concurrent senders from interleaving the bytes of
                // different packets.
                synchronized(this.output) {
                    this.output.write(buffer, 0, buffer.length);
                    return true;
                }
            } catch (IOException e) {
                Log.d("HidComMessageManager", new StringBuilder("Error sendMessage: ").append(e.getMessage()).toString());
                return false;
            }
        }
    }
}
