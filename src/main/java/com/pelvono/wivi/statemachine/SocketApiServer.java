/*
 * Accepts TCP clients on port 27503 and serves each one on its own thread with a
 * SocketApiServerThread that shares the same SocketApi. The constructor binds the port, so it
 * throws IOException if the port cannot be bound. run then loops on accept while running is true.
 * stop clears running and closes the socket, which makes a blocked accept throw; the loop logs the
 * error, continues, sees running is false and exits.
 */
package com.pelvono.wivi.statemachine;

import common.util.text.log.LogText;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class SocketApiServer implements Runnable {
    final SocketApi api;
    private ServerSocket serverSocket;
    /**
     * volatile so that a write from stop on another thread is seen by the loop in run.
     */
    private volatile boolean running;

    public SocketApiServer(SocketApi api) throws IOException {
        this.api = api;
        this.running = true;
        this.serverSocket = new ServerSocket (27503);
    }
    public void stop()
    {
        this.running = false;
        try {
            this.serverSocket.close();
        } catch (IOException e) {}
    }

    @Override
    public void run() {
        Log.d("SocketAPIServer", "Started");
        while (this.running) {
            Log.d("SocketAPIServer", "Waiting for client");
            Socket s = null;
            try {
                s = this.serverSocket.accept();
            } catch (IOException e) {
                LogText.logError(e, LogText.start("Failed to accept connection: "), "SocketAPIServer");
                continue;
            }
            Log.d("SocketAPIServer", "Client accepted");


            new Thread(new SocketApiServerThread(this.api, s),
                    "Socket API Client").start();
        }
        Log.d("SocketAPIServer", "Stopped");
    }
}
