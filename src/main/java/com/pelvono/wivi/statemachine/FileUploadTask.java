/*
 * Streams a file to the server, starting at a byte offset, as a series of UploadPacket messages
 * and reports the result to a FileUploadCallback. run reads chunks of up to 256 KiB through a
 * RandomAccessFile and sends each one through the ConnectionManager. A rejected send aborts the
 * transfer. ProcessTimer.startUpload is called first, and endUpload is called only after
 * onUploadComplete.
 */
package com.pelvono.wivi.statemachine;

import com.google.protobuf.ByteString;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.dataevent.ProcessTimer;
import com.pelvono.wivi.protocol.client.Client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class FileUploadTask implements Runnable {
    private final File file;
    private final long offset;
    private final ConnectionManager client;
    private final FileUploadCallback listener;
    /**
     * One packet's worth of data: 262144 bytes is 256 KiB, so a remaining 600000 bytes goes out as
     * 262144, 262144 and 75712.
     */
    private final byte[] buffer = new byte[262144];
    private final ProcessTimer transferTracker;

    @Override
    public void run() {
        transferTracker.startUpload();
        RandomAccessFile is = null;
        try {
            is = new RandomAccessFile(file, "r");
            // Skips the first offset bytes so a transfer can resume mid-file; an offset at or past
            // the end makes the first read return -1.
            is.seek(offset);
            int nread;
            long sent = 0;
            while ((nread = is.read(buffer)) != -1) {
                // copyFrom copies only the nread bytes just filled, so stale bytes left in the
                // reused buffer from an earlier pass are never sent.
                if (!client.sendBuilder(Client.UploadPacket.newBuilder().setData(ByteString.copyFrom(buffer, 0, nread)))) {
                    // A false result from sendBuilder becomes an exception so it takes the same
                    // failure path as a read error.
                    throw new Exception("socket disconnected during file upload");
                }
                sent += nread;
            }
            // sent counts only bytes after offset, so an offset at or beyond the end of the file
            // also lands here.
            if (sent == 0) {
                // Empty files are still announced with a single empty packet
                client.sendBuilder(Client.UploadPacket.newBuilder().setData(ByteString.EMPTY));
            }
        } catch (Throwable e) {
            // Any Throwable, including the disconnect above, is logged and reported through
            // onUploadFailed; the early return means onUploadComplete and endUpload are not
            // reached.
            LogDatabase.output("FileUploader", "Failed to send file: " + e.getMessage(), false);
            listener.onUploadFailed(file);
            return;
        } finally {
            // is stays null if opening the file threw, so only an opened file is closed, and a
            // failure to close is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
        // Runs after finally has closed the file, so the listener may reuse or delete it.
        listener.onUploadComplete(file);

        transferTracker.endUpload();

    }

    FileUploadTask(ConnectionManager client, File file, long offset, FileUploadCallback listener) {
        this.client = client;
        this.listener = listener;
        this.file = file;
        this.offset = offset;
        transferTracker = ProcessTimer.getInstance();
    }
}
