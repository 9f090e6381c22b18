package com.pelvono.wivi.device;

import com.pelvono.CoreMiniWiVIComm;
import com.pelvono.libicsneo;
import com.pelvono.event.EventDispatcher;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;
import com.pelvono.wivi.statemachine.TimedPayload;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The coremini (the script binary the logger runs) and its status: the header of the coremini on
 * the logger card, and the script status the device reports through ScriptGetScriptStatusEx.
 * Listeners get a TimedPayload with the card's create time when the coremini on the card is not
 * the one last synced (pref COREMINI_CREATE_TIME).
 */
public class CoreMiniManager implements EventSource {

    /**
     * Status tokens besides the ones CoreMiniStatus reads. The icsneo stand-in
     * (stubs/native/icsneo.c) answers with the same indexes.
     */
    static final int TOKEN_SCRIPT_RUNNING = 9;
    static final int TOKEN_SCRIPT_LOADED = 10;
    static final int TOKEN_COREMINI_VERSION = 11;
    static final int TOKEN_STORAGE_SIZE = 12;
    static final int TOKEN_CURRENT_SECTOR = 13;
    static final int TOKEN_BUFFER_SIZE = 14;
    static final int TOKEN_CAPTURE_COUNT = 16;

    public static final CoreMiniManager INSTANCE = new CoreMiniManager();

    /** Last device error code and error count, kept by CoreMiniStatus. */
    static int lastErrorCode, lastErrorCount;

    /**
     * The coremini cipher keys of this project, shared by CoreMiniEncryptor and CoreMiniDecryptor:
     * keyOne is the TEA key of formats up to 32, keyTwo the AES key and keyThree the AES IV of
     * later formats.
     */
    static final byte[] keyOne = {
        (byte) 0xC7, (byte) 0x9F, (byte) 0xBA, (byte) 0x9D, (byte) 0x55, (byte) 0x1B, (byte) 0x60, (byte) 0xDE,
        (byte) 0xE1, (byte) 0xE7, (byte) 0xFA, (byte) 0x1F, (byte) 0x04, (byte) 0xF0, (byte) 0xD7, (byte) 0x98
    };
    static final byte[] keyTwo = {
        (byte) 0x97, (byte) 0x13, (byte) 0xD7, (byte) 0xE4, (byte) 0xC3, (byte) 0x85, (byte) 0x56, (byte) 0x3A,
        (byte) 0x4A, (byte) 0xDB, (byte) 0xFF, (byte) 0x8B, (byte) 0x0D, (byte) 0x91, (byte) 0xF4, (byte) 0x24,
        (byte) 0x4E, (byte) 0x5A, (byte) 0x57, (byte) 0x7E, (byte) 0x4D, (byte) 0x86, (byte) 0x32, (byte) 0x3D,
        (byte) 0x3D, (byte) 0x8E, (byte) 0xEB, (byte) 0xF9, (byte) 0x90, (byte) 0x7C, (byte) 0xC8, (byte) 0xDD
    };
    static final byte[] keyThree = {
        (byte) 0xFA, (byte) 0xAB, (byte) 0xFC, (byte) 0x57, (byte) 0xDC, (byte) 0xCE, (byte) 0x0D, (byte) 0x54,
        (byte) 0x28, (byte) 0x67, (byte) 0x6B, (byte) 0x4F, (byte) 0x39, (byte) 0xD2, (byte) 0xE0, (byte) 0x18
    };

    private final EventDispatcher listeners = new EventDispatcher(this);

    private CoreMiniHeader header;
    CoreMiniStatus status;
    private int version;
    private int storageSize;
    private int currentSector;
    private int bufferSize;
    private int captureCount;
    private boolean running;
    private boolean loaded;
    private Server.DownloadStart.Behavior downloadBehavior = Server.DownloadStart.Behavior.IMMEDIATE;

    private CoreMiniManager() {
    }

    public boolean registerListener(EventListener listener) {
        return listeners.addListener(listener);
    }

    public boolean removeListener(EventListener listener) {
        return listeners.removeListener(listener);
    }

    /** The header of the coremini on the card, or null before one was read. */
    public CoreMiniHeader getHeader() {
        return header;
    }

    /**
     * Reads the coremini at card sector 0, decrypts its first block and caches its header. A
     * create time other than the one last synced is dispatched as a TimedPayload.
     */
    public void updateCoreMiniHeader() throws Exception {
        SdCardReader card = SdCardReader.getInstance();
        byte[] block = new byte[512];

        synchronized (card) {
            if (!card.checkSignature()) {
                header = null;
                throw new ScriptNotLoadedException();
            }
            card.skipToSector(0);
            card.readBytes(block);
        }

        header = new CoreMiniHeader(process(block));
        LogDatabase.debug("CoreMini", "Coremini v" + header.formatVersion + " on card, created " + header.timestamp, false);

        if (header.timestamp != AppPreferences.getInstance().getLongPref(PreferenceKey.COREMINI_CREATE_TIME, -1L)) {
            listeners.dispatch(new TimedPayload(header.timestamp));
        }
    }

    /** Decrypts a coremini binary, or its first blocks, with the project's keys. */
    public byte[] process(byte[] data) throws Exception {
        return new CoreMiniDecryptor(data.clone(), null).decrypt();
    }

    /** The MD5 of the coremini binary, or of the script zip without one; null on failure. */
    public static byte[] getUniqueScriptId(File binary, File zip) {
        return WiViUtils.md5OfFile(binary != null ? binary : zip);
    }

    /** Name of the coremini binary in script zips; its readbin is this name plus ".readbin". */
    public String getBinaryName() {
        return "cmvspy.vs3cmb";
    }

    /** Coremini format version the device reports, 0 while unknown. */
    public int getVersion() {
        return version;
    }

    /** True for the formats CoreMiniHeader reads. */
    public boolean isVersionSupported() {
        return (version >= 19 && version <= 22) || (version >= 37 && version <= 53);
    }

    /** Coremini capacity of the device in bytes. */
    public int getStorageSize() {
        return storageSize;
    }

    /** The create time of the coremini on the card, 0 without one. */
    public long getCreateTime() {
        return header == null ? 0 : header.timestamp;
    }

    /** The sector the device is writing to. */
    public int getCurrentSector() {
        return currentSector;
    }

    /** Data the device holds buffered, not yet on the card. */
    public int getBufferSize() {
        return bufferSize;
    }

    /** Captures the running script has made. */
    public int getCaptureCount() {
        return captureCount;
    }

    /** True while the script runs. */
    public boolean isEnabled() {
        return running;
    }

    /** True while a script is loaded, so it can be started. */
    public boolean isScriptRunnable() {
        return loaded;
    }

    /** Takes the status tokens of ScriptGetScriptStatusEx. */
    public void applyConfig(int[] tokens, int count) {
        status = new CoreMiniStatus(tokens, count);
        running = token(tokens, count, TOKEN_SCRIPT_RUNNING) == 1;
        loaded = token(tokens, count, TOKEN_SCRIPT_LOADED) == 1;
        version = token(tokens, count, TOKEN_COREMINI_VERSION);
        storageSize = token(tokens, count, TOKEN_STORAGE_SIZE);
        currentSector = token(tokens, count, TOKEN_CURRENT_SECTOR);
        bufferSize = token(tokens, count, TOKEN_BUFFER_SIZE);
        captureCount = token(tokens, count, TOKEN_CAPTURE_COUNT);
    }

    private static int token(int[] tokens, int count, int index) {
        return index < tokens.length && index < count ? tokens[index] : 0;
    }

    /** How the script being loaded treats the uploads still pending. */
    public void setDownloadBehavior(Server.DownloadStart.Behavior behavior) {
        downloadBehavior = behavior;
    }

    /**
     * After a script load: an immediate load drops the captures the device still holds for the
     * old script; queued loads waited for them.
     */
    public void clearPendingUploads() {
        if (downloadBehavior != Server.DownloadStart.Behavior.IMMEDIATE) {
            return;
        }

        VnetDevice vnet = VnetDevice.getInstance();
        ArrayList captureInfos = new ArrayList();
        try {
            vnet.requestInfo(new CoreMiniWiVIComm(), captureInfos);
            if (captureInfos.isEmpty()) {
                return;
            }
            byte[] mask = new byte[captureInfos.size()];
            Arrays.fill(mask, (byte) 0xFF);
            vnet.clearUploads(mask);
            LogDatabase.output("CoreMini", "Cleared the device uploads of the previous script", false);
        } catch (VnetException e) {
            LogDatabase.error("CoreMini", "Failed to clear the device uploads of the previous script: " + e.getMessage());
        }
    }

    /**
     * Loads the coremini binary of an unpacked script, and its readbin if there is one, onto the
     * device, then reads the new header from the card.
     */
    public void writeScript(File processDir) throws Exception {
        File binary = findFile(processDir, getBinaryName());
        if (binary == null) {
            throw new Exception("no coremini binary in " + processDir);
        }
        File readbin = new File(binary.getParentFile(), binary.getName() + ".readbin");

        VnetDevice vnet = VnetDevice.getInstance();
        synchronized (vnet) {
            if (!vnet.isOpen()) throw new VnetUnavailableException();

            byte[] data = readFile(binary);
            if (libicsneo.ScriptLoad(vnet.deviceHandle, data, data.length) == 0) {
                throw new VnetException(vnet.getLastErrorMessage());
            }

            if (readbin.exists()) {
                data = readFile(readbin);
                if (libicsneo.ScriptLoadReadBin(vnet.deviceHandle, data, data.length) == 0) {
                    throw new VnetException(vnet.getLastErrorMessage());
                }
            }
        }
        LogDatabase.output("CoreMini", "Loaded coremini " + binary.getName() + (readbin.exists() ? " and readbin" : ""), false);

        updateCoreMiniHeader();
    }

    private static File findFile(File directory, String name) {
        File[] files = directory.listFiles();
        if (files == null) return null;

        for (File file : files) {
            if (file.isDirectory()) {
                File found = findFile(file, name);
                if (found != null) return found;
            } else if (file.getName().equalsIgnoreCase(name)) {
                return file;
            }
        }
        return null;
    }

    private static byte[] readFile(File file) throws Exception {
        RandomAccessFile input = new RandomAccessFile(file, "r");
        byte[] data = new byte[(int) input.length()];
        input.readFully(data);
        input.close();
        return data;
    }
}
