/*
 * Callbacks ConnectionManager runs after it connects to or disconnects from the server.
 */
package com.pelvono.wivi.connection;

public interface ConnectionListener {
    public void onConnected();
    public void onDisconnected();
}
