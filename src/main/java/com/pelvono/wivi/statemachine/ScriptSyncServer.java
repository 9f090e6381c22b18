/*
 * Accepts TCP connections on port 27502 in a loop, and hands each client socket to a
 * ScriptSendTask on its own "Script Sync Client" thread. stop() clears the running flag and closes
 * the listening socket to end the loop.
 */
package com.pelvono.wivi.statemachine;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class ScriptSyncServer implements Runnable {
    private ServerSocket serverSocket;
    /**
     * volatile, so a stop() called from another thread is seen by the accept loop.
     */
    private volatile boolean running = true;

    public ScriptSyncServer() throws IOException {
        // Binding happens at construction, so a failure to bind, such as the port already being in
        // use, is thrown to the caller.
        serverSocket = new ServerSocket(27502);
    }

    public void stop() {
        running = false;
        try {
            // Closing the socket makes a blocked accept() throw. The catch below logs it, and the
            // loop then sees running is false and exits.
            serverSocket.close();
        } catch (IOException ex) { /* ignored */ }
    }

    @Override
    public void run() {
        while (running) {
            Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException ex) {
                Log.e("ScriptSyncServer", "Failed to accept connection: " + ex.getMessage());
                // After a failed accept, the loop tries again unless stop() has cleared running.
                continue;
            }
            Log.d("ScriptSyncServer", "Client accepted");
            new Thread(new ScriptSendTask(this, client), "Script Sync Client").start();
        }
    }
}
