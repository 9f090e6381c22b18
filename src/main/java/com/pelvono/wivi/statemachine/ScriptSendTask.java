/*
 * Serves the cached script file over one accepted socket. It sends four header bytes, the script
 * name and the MD5, waits for the client's six-byte acknowledgement, then sends the file length
 * and contents. The socket is closed in finally whatever the outcome.
 */
package com.pelvono.wivi.statemachine;

import android.util.Log;

import com.pelvono.wivi.ScriptCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;

class ScriptSendTask implements Runnable {
    private final Socket socket;

    public ScriptSendTask(ScriptSyncServer server, Socket socket) {
        this.socket = socket;
    }

    /**
     * Close failures are ignored, since the connection is being discarded anyway.
     */
    private void disconnect() {
        try {
            socket.close();
        } catch (IOException ex) { /* ignored */ }
    }

    @Override
    public void run() {
        try {
            if (!ScriptCache.vs3ZipFile.exists()) {
                Log.e("ScriptSyncServer", "Cannot send script; script doesn't exist");
                return;
            }

            byte[] md5 = ScriptCache.getInstance().getVs3Md5();
            // If no digest is available, a 16-byte array is sent instead, so the header keeps its
            // fixed layout.
            if (md5 == null) md5 = new byte[16];

            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());

            // Header: magic bytes, script name and the script's MD5
            output.writeByte('O');
            output.writeByte('H');
            output.writeByte('A');
            output.writeByte('I');

            // getBytes() uses the platform default charset, so the byte length, not the character
            // count, is what goes on the wire.
            byte[] scriptName = ScriptCache.getInstance().getScriptName().getBytes();
            // The header is the 4 magic bytes, a 4-byte big-endian length, the name and the
            // digest. For example, a 3-byte name with a 16-byte digest gives 4+4+3+16 = 27 bytes.
            output.writeInt(scriptName.length);
            output.write(scriptName);
            output.write(md5);

            // The client acknowledges with "CANHAZ" before the file is sent
            if (input.readByte() != 'C' || input.readByte() != 'A' || input.readByte() != 'N'
                    || input.readByte() != 'H' || input.readByte() != 'A' || input.readByte() != 'Z') {
                Log.e("ScriptSyncServer", "Invalid ack");
                output.close();
                input.close();
                return;
            }

            // An 8-byte big-endian length comes before the data, so the client knows how many
            // bytes will follow.
            output.writeLong(ScriptCache.vs3ZipFile.length());
            FileInputStream fs = new FileInputStream(ScriptCache.vs3ZipFile);
            int r;
            byte[] buffer = new byte[4096];
            // read returns -1 at end of file, which ends the loop.
            while ((r = fs.read(buffer)) > 0) {
                output.write(buffer, 0, r);
            }
            fs.close();

            output.close();
            Log.d("ScriptSyncServer", "Script sync'd to client");
        } catch (EOFException ex) {
        } catch (IOException ex) {
            // End of stream from the client, for example when it disconnects before a full
            // acknowledgement, falls into the empty EOFException handler above and is not logged.
            // Other I/O errors are logged here.
            Log.e("ScriptSyncServer", "Failed to send script: " + ex.getMessage());
        } finally {
            // This runs on every path, including the early returns, so the socket is always
            // closed.
            disconnect();
        }
    }
}
