/*
 * Records a fixed-length clip from a USB microphone. It runs an ALSA recorder as root, reads the
 * recorder's raw 16-bit mono stdout in 14000-byte blocks, and copies each block to up to two
 * outputs: a local WAV file and the /dev/microblaze device node. The constructor only resolves
 * settings and the output path; run() does all the I/O and must first win the static lock, so an
 * overlapping run aborts at once. Device frames share one reused 30-byte buffer, whose header
 * stays in place while frame code, payload and timestamp are overwritten. When the recorder's
 * output ends, the device gets an end frame, the WAV size fields are patched and the file is
 * queued for upload.
 */
package com.pelvono.wivi.audio;

import android.content.Context;
import android.util.Log;

import com.pelvono.plasma.PlasmaManager;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.TimeUtils;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.ReentrantLock;

public class AudioRecorder implements Runnable {
    private static final String TAG = "RecordAudio";

    /**
     * Static, so it serializes recordings across every instance; run() takes it with tryLock and
     * releases it on each return path taken after acquiring it.
     */
    private static final ReentrantLock recordLock = new ReentrantLock();

    /**
     * Leading bytes of every frame sent to the device node; written once by the start frame and
     * then left in fpgaBuffer, since later frames reposition past it instead of clearing the
     * buffer.
     */
    private static final byte[] FPGA_HEADER;
    /**
     * Two-byte frame codes that follow the header: start, data and end.
     */
    private static final byte[] FRAME_START = {(byte)0xFE, 0x01};
    private static final byte[]   FRAME_DATA = {(byte)0xFE, 0x02};
    private static final byte[]  FRAME_END = {(byte)0xFE, 0x03};

    static {
        FPGA_HEADER = new byte[6];
        FPGA_HEADER[0] = (byte)0xCC;
        FPGA_HEADER[1] = (byte)0xBB;
        FPGA_HEADER[2] = 0;
        FPGA_HEADER[3] = 0;
        FPGA_HEADER[4] = 0;
        FPGA_HEADER[5] = 0x18;
    }

    // FPGA header, frame code, 14 payload bytes and an 8 byte timestamp
    private final ByteBuffer fpgaBuffer;

    /**
     * Holds one block read from the recorder: 14000 bytes, split into 1000 device frames of 14
     * bytes each. At 16000 Hz, 16-bit mono (32000 bytes per second), one block is 0.4375 seconds
     * of audio.
     */
    private final ByteBuffer pcmBuffer;

    private final Context context;

    private final File outputDir;
    private final File outputFile;
    /**
     * Read from preferences with defaults of 30 seconds and 16000 Hz; passed to the recorder and
     * written into both the WAV header and the start frame.
     */
    private final int durationSeconds;
    private final int sampleRate;
    private final long timestamp;

    public AudioRecorder(Context context, long timestamp) {
        this.context = context;
        this.fpgaBuffer = ByteBuffer.allocate(FPGA_HEADER.length + FRAME_START.length + 14 + 8);
        this.pcmBuffer = ByteBuffer.allocate(14000);

        this.outputDir = new File(App.getContext().getExternalFilesDir(null), "neoVI MIC");
        // A timestamp of 0 means the current time; the value names the WAV file and is sent,
        // converted to relative time, in the start frame.
        if (timestamp == 0) {
            this.timestamp = System.currentTimeMillis();
        } else {
            this.timestamp = timestamp;
        }

        String serverHost = AppPreferences.getInstance().getStringPref(PreferenceKey.SERVER_HOST, "");
        // The local WAV file exists only when a server host is configured; with an empty host
        // outputFile stays null and run() skips the local file.
        if (!serverHost.isEmpty()) {
            this.outputFile = new File(this.outputDir, this.timestamp + ".wav");
        } else {
            this.outputFile = null;
        }
        this.durationSeconds = AppPreferences.getInstance().getIntPref(PreferenceKey.MIC_TIME, 30);
        this.sampleRate = AppPreferences.getInstance().getIntPref(PreferenceKey.MIC_FREQ, 16000);
    }

    @Override
    public void run() {
        if (!recordLock.tryLock()) {  // Only one instance of this code can be run at a time
            LogDatabase.error(TAG, "Aborting audio recording - recording already in progress");
            return;
        }

        // Attempt to create output file
        RandomAccessFile pcmOutput = null;
        if (!this.outputDir.exists()) {
            this.outputDir.mkdirs();
        }
        if ((this.outputFile != null && !this.outputFile.getName().trim().equals(""))) {
            // On low space or an open failure pcmOutput stays null and only the local output is
            // skipped; the device output is still tried.
            if (this.outputDir.getUsableSpace() >= 26214400) {  // 25MB local file space required
                try {
                    pcmOutput = new RandomAccessFile(this.outputFile, "rw");
                } catch (FileNotFoundException exc) {
                    LogDatabase.error(TAG, "Aborting standalone audio file recording - invalid file specified");
                }
            } else {
                LogDatabase.error(TAG, "Aborting standalone audio file recording - low disk space");
            }
        }
        FileOutputStream fpga = null;
        try {
            // Opened only if the device node exists; opening a missing one would create a file.
            if (!new File("/dev/microblaze").exists()) throw new FileNotFoundException("/dev/microblaze");
            fpga = new FileOutputStream(new File("/dev/microblaze"));
        } catch (FileNotFoundException exc) {
            LogDatabase.error(TAG, "Aborting fpga audio recording - invalid file specified");
        }
        if ((pcmOutput == null) && (fpga == null)) {
            LogDatabase.error(TAG, "Aborting audio recording - no output available");
        }

        // Check that the neoVI MIC is present
        PlasmaManager plasma = (PlasmaManager)this.context.getSystemService("plasma");
        // Recording stops here, before any process is started, when pendantIsOpen() reports false.
        if (!plasma.pendantIsOpen()) {
            LogDatabase.error(TAG, "Audio recording aborted - neoVI MIC not present");
            recordLock.unlock();
            return;
        }

        LogDatabase.debug(TAG, "Recording audio", false);
        Process micProcess;
        try {
            // Each setup command runs through su as root and is awaited with waitFor(), so the
            // volume and the recorder link are in place before recording starts; their exit codes
            // are not checked.
            Runtime rt = Runtime.getRuntime();
            // Force neoVI MIC's volume
            rt.exec(new String[]{"su", "0", "alsa_amixer", "-c", "1", "set", "Mic",
                    Integer.toString(AppPreferences.getInstance().getIntPref(PreferenceKey.MIC_VOLUME, 36))}).waitFor();
            // Enable alsa binary for recording
            rt.exec(new String[]{"su", "0", "ln", "-s", "/system/bin/alsa_aplay", "/system/bin/alsa_arecord"}).waitFor();
            rt.exec(new String[]{"su", "0", "chmod", "777", "/system/bin/alsa_arecord"}).waitFor();

            // The recorder writes raw S16_LE mono samples to stdout and stops by itself after
            // durationSeconds; that end of stream is what ends the read loop below.
            micProcess = new ProcessBuilder(new String[]{"su", "0", "alsa_arecord", "-t", "raw",
                "-d", Integer.toString(this.durationSeconds), "-r",
                Integer.toString(this.sampleRate), "-c", Integer.toString(1), "-f",
                "S16_LE", "-D", "hw:1,0"}).start();
        } catch (IOException exc) {
            LogDatabase.error(TAG, "Audio recording aborted - ALSA failure");
            recordLock.unlock();
            return;
        } catch (InterruptedException exc) {
            LogDatabase.error(TAG, "Audio recording aborted - interrupted");
            recordLock.unlock();
            return;
        }
        // Read from microphone process' stdout
        DataInputStream micStdout = new DataInputStream(micProcess.getInputStream());

        // Initialize the files
        if (pcmOutput != null) {
            // The 44-byte WAV header is written with placeholder size fields at offsets 4 and 40,
            // which are patched once the data length is known. For 16000 Hz mono 16-bit, the byte
            // rate is 16000 * 1 * 2 = 32000.
            ByteBuffer wavHeader = ByteBuffer.allocate(44);
            wavHeader.order(ByteOrder.LITTLE_ENDIAN);
            try {
                wavHeader.put("RIFF".getBytes("US-ASCII"));     // RIFF Chunk ID
                wavHeader.put("    ".getBytes("US-ASCII"));     // RIFF Chunk Data Size (unavailable now)
                wavHeader.put("WAVE".getBytes("US-ASCII"));     // Filetype identifier
                wavHeader.put("fmt ".getBytes("US-ASCII"));     // Subchunk 1 ID
                wavHeader.putInt(16);                           // Subchunk 1 Data Size
                wavHeader.putShort((short)1);                   // Audio Format (1 is uncompressed)
                wavHeader.putShort((short)1);                   // Number of Channels
                wavHeader.putInt(sampleRate);                   // Sample Rate
                wavHeader.putInt(sampleRate * 1 * 2);        // Byte Rate
                wavHeader.putShort((short)2);                   // Block Align
                wavHeader.putShort((short)16);                  // Bits Per Sample
                wavHeader.put("data".getBytes("US-ASCII"));     // Subchunk 2 ID
                wavHeader.put("    ".getBytes("US-ASCII"));     // Subchunk 2  Data Size - PCM data size in bytes
                pcmOutput.write(wavHeader.array());            // Write the initialized header to the file
            } catch (UnsupportedEncodingException exc) {
                Log.e(TAG, "Unsupported ASCII format when writing PCM file, aborting");
                LogDatabase.error(TAG, "Unsupported ASCII format when writing PCM file, aborting");
                pcmOutput = null;
            } catch (IOException exc) {
                Log.e(TAG, "Failed to write WAVE header: " + exc.getMessage());
                LogDatabase.error(TAG, "Failed to write WAVE header, aborting local file writes");
                pcmOutput = null;
            }
        }
        if (fpga != null) {
            ((Buffer)this.fpgaBuffer).clear();
            this.fpgaBuffer.order(ByteOrder.LITTLE_ENDIAN);
            this.fpgaBuffer.put(AudioRecorder.FPGA_HEADER);    // Copy the factory FPGA header
            this.fpgaBuffer.put(FRAME_START);                               // Start frame code
            this.fpgaBuffer.putInt(this.sampleRate);                        // Audio sample rate
            this.fpgaBuffer.putLong(TimeUtils.toRelativeTime(this.timestamp));
            this.fpgaBuffer.put(new byte[2]);                               // Reserved
            this.fpgaBuffer.putLong(TimeUtils.currentTime());

            try {
                // array() writes the whole backing array, so every frame sent is 30 bytes
                // regardless of the buffer's position.
                fpga.write(this.fpgaBuffer.array());  // Write fpga audio start frame
            } catch (IOException exc) {
                // On failure the device output is closed and dropped, and audio then goes only to
                // the WAV file.
                LogDatabase.error(TAG, "Failed initialize FGPA output");
                try {
                    fpga.flush();
                    fpga.close();
                } catch (IOException exc2) {
                    Log.e(TAG, "Failed to flush and close FPGA: " + exc2.getMessage());
                }
                fpga = null;
            }

            ((Buffer)this.fpgaBuffer).position(AudioRecorder.FPGA_HEADER.length);     // Move position back for all new data
            // From here on, only offsets 6 and above change: FRAME_DATA sits at 6-7, the payload
            // at 8-21 and the timestamp at 22-29.
            this.fpgaBuffer.put(FRAME_DATA);                                // Audio data frame code
        }

        // Counts bytes written to the WAV file, added in whole 14000-byte blocks.
        int pcmSize = 0;
        while (true) {
            try {
                // readFully blocks until all 14000 bytes arrive; an end of stream or read error
                // throws, and the catch block below is the only way out of this loop.
                micStdout.readFully(this.pcmBuffer.array());
            } catch (IOException exc) {
                micProcess.destroy();

                try {
                    // setBuzzer is looked up by reflection, so a PlasmaManager without it only
                    // logs an error; the sequence gives two short beeps (75 ms on, 100 ms off, 75
                    // ms on).
                    Method setBuzzer = plasma.getClass().getMethod("setBuzzer", boolean.class);
                    setBuzzer.invoke(plasma, true);
                    Thread.sleep(75);
                    setBuzzer.invoke(plasma, false);
                    Thread.sleep(100);
                    setBuzzer.invoke(plasma, true);
                    Thread.sleep(75);
                    setBuzzer.invoke(plasma, false);
                } catch (Exception exc2) {
                    LogDatabase.error(TAG, "Cannot invoke neoVI MIC beep - Android 4.1.2+ required");
                }

                if (fpga != null) {
                    try {
                        ((Buffer)this.fpgaBuffer).position(AudioRecorder.FPGA_HEADER.length);     // Move position back
                        // End frame: FRAME_END, 14 zero bytes and the current time, sent with the
                        // unchanged header.
                        this.fpgaBuffer.put(FRAME_END);
                        this.fpgaBuffer.put(new byte[14]);
                        this.fpgaBuffer.putLong(TimeUtils.currentTime());
                        fpga.write(this.fpgaBuffer.array());
                        fpga.flush();
                        fpga.close();
                    } catch (IOException exc2) {
                        Log.e(TAG, "Failed to write end audio frame and close fpga: " + exc2.getMessage());
                    }
                }

                if (pcmOutput != null) {
                    try {
                        // Update the wave size fields before closing the PCM file
                        ByteBuffer tmpSize = ByteBuffer.allocate(4);
                        tmpSize.order(ByteOrder.LITTLE_ENDIAN);
                        // The RIFF size is the file length minus the 8 bytes of "RIFF" and the
                        // size field, so 44 - 8 + pcmSize; after 68 blocks, pcmSize is 952000 and
                        // 952036 is written.
                        tmpSize.putInt(pcmSize + 36);
                        // Write pcmSize + 36 as an unsigned integer to address 0x04
                        pcmOutput.seek(4);
                        pcmOutput.write(tmpSize.array());
                        ((Buffer)tmpSize).clear();
                        tmpSize.putInt(pcmSize);
                        // Write size as an unsigned integer to address 0x28
                        pcmOutput.seek(40);
                        pcmOutput.write(tmpSize.array());
                        pcmOutput.close();
                    } catch (IOException exc2) {
                        Log.e(TAG,"Failed to finalize PCM file: " + exc2.getMessage());
                    }

                    // Queue the file for upload
                    FileEventDatabase eventDb = FileEventDatabase.getInstance();
                    // The file is queued with its MD5, to be zipped and deleted after upload; if
                    // the database refuses the event, the local file is removed.
                    FileEvent event = new FileEvent();
                    event.timestamp = System.currentTimeMillis();
                    event.path = this.outputFile.getPath();
                    event.size = this.outputFile.length();
                    event.type = Client.UploadStart.Type.AUDIO;
                    event.sequence = 0;
                    event.resume = 0;
                    event.status = 0;
                    event.md5 = WiViUtils.md5OfFile(this.outputFile);
                    event.deleteWhenDone = true;
                    event.needToZip = true;
                    if (eventDb.addEvent(event)) {
                        LogDatabase.debug(TAG, "Audio file \"" + this.outputFile.getName() + "\" queued for upload", false);
                    } else {
                        // Assume 0 byte file or neoVI MIC not connected
                        if (this.outputFile.exists())
                            this.outputFile.delete();
                        LogDatabase.error(TAG, (event.size == 0) ? "Audio file is 0 Bytes" : "Check neoVI MIC's USB connection");
                    }
                }
                recordLock.unlock();
                return;
            }

            if (fpga != null) {
                ((Buffer)this.fpgaBuffer).position(this.fpgaBuffer.capacity() - 8);     // Timestamp at the end of the frame
                this.fpgaBuffer.putLong(TimeUtils.currentTime());
                for (int i = 0; i < 1000; i += 1) {
                    try {
                        ((Buffer)this.fpgaBuffer).position(FPGA_HEADER.length + FRAME_DATA.length);     // Move position back
                        // Frame i carries bytes i*14 to i*14+13 of the block; for example, frame 2
                        // takes bytes 28-41. A write failure drops the rest of this block for the
                        // device, but the WAV copy below still happens.
                        this.fpgaBuffer.put(this.pcmBuffer.array(), i * 14, 14);
                        fpga.write(this.fpgaBuffer.array());
                    } catch (IOException exc2) {
                        Log.e(TAG, "Failed to write alsa PCM data to fpga: " + exc2.getMessage());
                        break;  // Skip the rest of this buffer
                    }
                }
            }

            if (pcmOutput != null) {
                try {
                    // A block whose write throws is not added to pcmSize, so the patched sizes
                    // count only blocks that were written.
                    pcmOutput.write(this.pcmBuffer.array());
                    pcmSize += this.pcmBuffer.capacity();
                } catch (IOException exc2) {
                    Log.e(TAG, "Failed to write alsa PCM data to file: " + exc2.getMessage());
                }
            }
        }
    }
}
