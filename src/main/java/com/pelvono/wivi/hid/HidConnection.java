/*
 * Talks to a HID server over the local socket "plasma" for three license exchanges: checkLicense
 * sends an encrypted timestamp and checks the echo, sendLicense uploads a license in chunks, and
 * fetchLicenseData pulls a 1536 byte image into LicenseData. Each exchange opens the one shared
 * channel field, trades packets through HidComMessageManager and closes the channel in finally, so
 * callers must not run two exchanges at once. LicenseCheckTask takes the ReentrantLock through
 * acquireLock and releaseLock around its check; that task is scheduled when the singleton is
 * built, and it writes the licensed flag that isLicensed returns.
 */
package com.pelvono.wivi.hid;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.XteaCipher;
import common.util.text.log.LogText;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class HidConnection
{
    private static final String TAG = "HidComMessageManager";
    private static final byte key[] =
            { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
              0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * Created eagerly, so the license timer starts when the class is first initialized.
     */
    private static final HidConnection INSTANCE = new HidConnection();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Non-null only between openChannel and closeChannel within a single exchange.
     */
    private HidComMessageManager channel=null;
    /**
     * Written by LicenseCheckTask after each check; false until the first successful check.
     */
    boolean licensed=false;
    /**
     * Counts calls to acquireLock since the last success, including the current call.
     */
    private int lockAttempts=0;
    /**
     * While true, LicenseCheckTask skips its runs.
     */
    boolean upgradeMode=false;

    public void enterFieldUpgradeMode()
    {
        LogDatabase.output("Hid", "HID connection: entering field upgrade mode", false);
        upgradeMode=true;
    }

    public void exitFieldUpgradeMode()
    {
        LogDatabase.output("Hid", "HID connection: exiting field upgrade mode", false);
        upgradeMode=false;
    }

    /** Tries to acquire the HID lock, waiting up to 5 seconds */
    public synchronized boolean acquireLock()
    {
        // Because the method is synchronized, a caller blocked in tryLock also keeps every other
        // acquireLock caller waiting, each for up to 5 seconds.
        try
        {
            lockAttempts++;

            if (!lock.tryLock(5, TimeUnit.SECONDS))
            {
                // Logs once, on the sixth failure in a row; further failures push the count past 6
                // without logging again.
                if (lockAttempts==6)
                    LogDatabase.error("Hid", "APK cannot acquire HID lock");

                return false;
            }

            // A count above 6 means the error above was logged, so the recovery is reported. For
            // example, five failures and then a success give 6 and no message, while six failures
            // and then a success give 7 and a message.
            if (lockAttempts>6)
                LogDatabase.output("Hid", "APK acquired HID lock", false);

            lockAttempts=0;
            return true;
        }
        catch (InterruptedException ignored)
        {
            // An interruption counts as a failed attempt and leaves the counter raised.
            return false;
        }
    }

    private HidConnection()
    {
        // start the license check task
        Timer timer=new Timer("License Check");
        // Runs the first check at once on the timer's thread, then every 60 seconds.
        timer.schedule(new LicenseCheckTask(this), 0, 60*1000);
    }

    /**
     * Encrypts or decrypts data in place from offset 0 with a key derived per device. checkLicense
     * uses the same serial for both directions, so the request and the reply's validation are
     * processed with the same key.
     */
    private void writeEncrypted(boolean decrypt, byte[] data, int serialNumber)
    {
        // Route the data through the encryption / decryption routine
        byte[] _key = new byte[16];
        // Works on a copy, so the XOR below never changes the static base key.
        System.arraycopy(key, 0, _key, 0, _key.length);
        byte[] bSerial = WiViUtils.intToLeBytes(serialNumber);
        for (int x=0; x<4; x++)										// the serial number is mixed into the first four key bytes
            _key[x] = (byte)(_key[x] ^ bSerial[x]);
        XteaCipher cipher = new XteaCipher(_key, decrypt, true, 64);
        cipher.cryptBlock(data, 0);
    }
    private void closeChannel()
    {
        // Does nothing when no channel is open, as after a failed openChannel.
        if (channel!=null)
        {
            channel.close();
            channel=null;
        }
    }
    private boolean openChannel()
    {
        try
        {
            LocalSocket sock = new LocalSocket();
            // The socket is in Android's reserved namespace. The 2000 ms read timeout is set after
            // connecting and applies to every later read on this channel.
            sock.connect(new LocalSocketAddress("plasma", LocalSocketAddress.Namespace.RESERVED));
            sock.setSoTimeout(2000);
            channel = new HidComMessageManager(sock);
        }
        catch (IOException e)
        {
            // On failure the channel field is left as it was, and every caller treats false as a
            // failed exchange.
            LogText.errorLog(e, LogText.start("Err: Failed to open HID socket: "), "Hid");
            return false;
        }

        return true;
    }

    public static HidConnection getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns true or throws, never false: every failed step throws IOException, and the channel
     * is closed in either case.
     */
    public boolean checkLicense(short numDaysToAuth, int serialNumber) throws IOException
    {
        try
        {
            if (!openChannel())
                throw new IOException("cannot create socket connection to Android HID server");

            long current_time = System.currentTimeMillis();
            // Request payload: bytes 0-7 hold the current time in milliseconds and bytes 8-9 hold
            // numDaysToAuth, high byte first. For example, 300 (0x012C) gives data[8]=0x01 and
            // data[9]=0x2C. plainData keeps the unencrypted time for comparison with the reply.
            byte[] data = new byte[10];
            byte[] plainData = new byte[8];
            WiViUtils.writeLongBe(plainData, current_time, 0);
            WiViUtils.writeLongBe(data, current_time, 0);
            data[8] = (byte) (numDaysToAuth >>> 8);
            data[9] = (byte) numDaysToAuth;
            // Encrypted in place before sending; the reply must carry the time back, either plain
            // or encrypted with the same key.
            writeEncrypted(false, data, serialNumber);

            //send message
            {
                channel.sendMessage(HidComMessageManager.buildPacket((byte) -62, (byte) 6, (byte) 0, data, 0, data.length));
            }

            //read ack
            {
                // The ack must arrive before the data response, and the two are read in that fixed
                // order.
                Packet pAck = channel.readMessage(5);

                if (pAck == null)
                    throw new IOException("timed out waiting for ack from HID");

                // Expects sequence 0 for the ack and 1 for the data response, both with flags 0.
                if (!HidComMessageManager.checkPacket(MessageType.eLICENSED_CHECK_ACK, (byte) 0, (byte) 0, pAck))
                    throw new IOException("ack packet check failed");
            }

            //read data response
            {
                Packet pResp = channel.readMessage(5);
                if (pResp == null)
                    throw new IOException("timed out waiting for data packet from HID");

                if (!HidComMessageManager.checkPacket(MessageType.eLICENSED_CHECK_RESP, (byte) 1, (byte) 0, pResp))
                    throw new IOException("data packet check failed");

                LicensedCheckMessage licensedResp = (LicensedCheckMessage) pResp;
                if (numDaysToAuth != licensedResp.resp.numDays)
                    throw new IOException("numDaysToAuth mismatch");

                // First compares the validation as received, then decrypts it in place and
                // compares again, so both a plain and an encrypted echo of the time are accepted.
                if (!Arrays.equals(plainData, licensedResp.resp.validation))
                {
                    writeEncrypted(true, licensedResp.resp.validation, serialNumber);
                    if (!Arrays.equals(plainData, licensedResp.resp.validation))
                        throw new IOException("validation number mismatch");
                }
            }

            return true;    //if we haven't thrown, we're good
        }
        finally
        {
            //always close the channel
            closeChannel();
        }
    }

    /**
     * Returns true only if every chunk is acked in order. An ack timeout, a failed check or any
     * thrown error stops the upload and returns false.
     */
    public boolean sendLicense(byte[] plainData)
    {
        int MAX_CHUNK_SIZE   = 248;
        boolean retVal   = false;

        try
        {
            if (!openChannel())
                return false;

            /* Step 0: Determine how many blocks will need to be sent */
            int remainingLen     = plainData.length;
            int chunkOffset      = 0;
            // totalBlocks is always numBlocks + 1, since the ceiling of n + 0.5 is n + 1. For
            // example, 600 bytes give 2 full chunks and 3 blocks of 248, 248 and 104 bytes, while
            // 496 bytes give 3 blocks with an empty last one.
            int numBlocks        = plainData.length / MAX_CHUNK_SIZE;
            double notMultipleOfTheChunkRemainderAByte = ((double) numBlocks + 0.5);
            int totalBlocks = (int) Math.ceil(notMultipleOfTheChunkRemainderAByte);   // one block more than the number of full chunks
            // Goes up by one per chunk; as a byte it wraps to -128 after 127.
            byte sequenceNum = 0;
            byte flag        = 4;

            for (int x = 0; x < totalBlocks; x++)
            {
                // Flag is 4 on the first chunk, 0 on middle ones and 2 on the last. A single-chunk
                // license gets only 2, because the last-chunk test is made first.
                if (x == (totalBlocks - 1))                 // Last Chunk?
                    flag = 2;                               // Transfer Special Flag
                else if (x > 0)
                    flag = 0;

                /* Step 1: Chunk into blocks to be sent to HID */
                int chunkSize = (remainingLen >= MAX_CHUNK_SIZE) ? MAX_CHUNK_SIZE : remainingLen;

                if (channel != null)
                {
                    // Step 2 : Write the data to be sent
                    channel.sendMessage(HidComMessageManager.buildPacket((byte) -63, flag, sequenceNum, plainData, chunkOffset, chunkSize));

                    // Step 3 : Read Ack
                    Packet pAck = channel.readMessage(5);
                    if (pAck == null)
                    {
                        Log.d(TAG, "ERR SEND_LIC: LINUX-HID Timeout or Connection Lost");
                        break;
                    }

                    // The ack must echo this chunk's sequence number with flags 0.
                    if (!HidComMessageManager.checkPacket(MessageType.eSEND_LIC_ACK, sequenceNum, (byte) 0, pAck))
                        break;
                }

                // Step 4 : Advance to the next chunk
                chunkOffset += chunkSize;
                remainingLen -= chunkSize;

                sequenceNum++;
                // retVal becomes true only here, so a break on any earlier chunk leaves it false.
                if (x == (totalBlocks - 1))
                {
                    Log.d(TAG, "SEND_LIC: License Sent to HID");
                    retVal = true;
                }
            }           // For Loop to Send Chunks
        }               // Try
        catch (Throwable error)
        {
            Log.d(TAG, "ERR SEND_LIC -> " + error.getMessage());
            retVal = false;
        }               // Catch
        finally
        {
            closeChannel();
        }

        return retVal;
    }

    /**
     * Returns the parsed license, or null on any failure, including a failed connection.
     */
    public LicenseData fetchLicenseData()
    {
        try
        {
            if (!openChannel())
                return null;

            LicenseData outLicense=null;

            if (channel != null)
            {
                // Request Data
                channel.sendMessage(HidComMessageManager.buildPacket((byte) -60, (byte) 6, (byte) 0, null, 0, 0));

                // Check Ack
                Packet pAck = channel.readMessage(5);

                if (pAck == null)
                {
                    Log.d(TAG, "ERR GET_ENCRYPTED_LIC: LINUX-HID Timeout or Connection Lost");
                    throw new IOException("ERR GET_ENCRYPTED_LIC: Ack Packet Timeout");
                }

                // The ack is expected with sequence 0 and flags 7.
                if (!HidComMessageManager.checkPacket(MessageType.eGET_CIPHER_LIC_ACK, (byte) 0, (byte) 7, pAck))
                    throw new IOException("ERR GET_ENCRYPTED_LIC: Ack Packet Check Failed");

                byte[] rawLicense = new byte[1536];
                int numExpectedPackets = (int)(Math.ceil(6.5)); //the 1536 byte license arrives in 7 packets
                byte binSeqNum = 0;
                byte flags = 0;
                int offset=0;

                // Responses must carry sequences 1 to 7, with flags 4 on the first, 0 on the
                // middle ones and 2 on the last, the same pattern sendLicense uses.
                for (int x=0; x<numExpectedPackets; x++)
                {
                    binSeqNum++;
                    flags = (x == (numExpectedPackets - 1)) ? (byte) 0x02 : ((x > 0) ? (byte) 0x00 : (byte) 0x04);

                    // Get Response
                    Packet pResp = channel.readMessage(5);

                    if (pResp == null)
                    {
                        Log.d(TAG, "ERR GET_ENCRYPTED_LIC: LINUX-HID Timeout or Connection Lost");
                        throw new IOException("ERR GET_ENCRYPTED_LIC: Ack Packet Timeout");
                    }

                    if (!HidComMessageManager.checkPacket(MessageType.eGET_CIPHER_LIC_RESP, binSeqNum, flags, pResp))
                        throw new IOException("ERR GET_ENCRYPTED_LIC: Ack Packet Check Failed");

                    GetLicenseMessage cmd = (GetLicenseMessage)pResp;
                    // Segments are placed back to back. If their total exceeds 1536 the copy
                    // throws and the method returns null; a shorter total leaves the tail zero.
                    int segmentLen = cmd.resp.data.length;
                    System.arraycopy(cmd.resp.data, 0, rawLicense, offset, segmentLen);
                    offset += segmentLen;
                }

                // Process Packet
                outLicense = new LicenseData(rawLicense);
            }                                               // Channel Not Null

            return outLicense;
        }
        catch (Throwable error)
        {
            Log.d(TAG, "ERR GET_ENCRYPTED_LIC -> " + error.getMessage());
            return null;
        }
        finally
        {
            closeChannel();
        }
    }

    public boolean isFieldUpgradeMode()
    {
        return upgradeMode;
    }

    public boolean isLicensed()
    {
        return licensed;
    }

    public void releaseLock()
    {
        // Calls from a thread that does not hold the lock are ignored. Because the lock is
        // reentrant, a thread that acquired it twice must release it twice.
        if (lock.isHeldByCurrentThread())
            lock.unlock();
    }
}
