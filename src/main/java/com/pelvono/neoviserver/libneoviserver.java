package com.pelvono.neoviserver;

public class libneoviserver {
    static {
        // Runs on first use of this class and loads the native neoviserver library.
        System.loadLibrary("neoviserver");
    }

    /**
     * Calling this only triggers the static initializer, which loads the native library.
     */
    static void doNothing() {

    }
    /**
     * Create new instance of neoviserver server
     * @returns instanceId
     */
    public static native int allocateInstance();

    /**
     * Destroy neoviserver server instance and free all resources allocated by it
     * @param instanceId a value returned from allocateInstance()
     */
    public static native void freeInstance(int instanceId);

    /**
     * Start the server.
     * @param instanceId a value returned from allocateInstance()
     * @param usePort whether to use a custom port.
     * @param port the port to use
     * @param useBasePath whether to use a custom base path.
     * @param streamId stream identifier
     * @param maxSessions max number of simultaneous sessions
     * @param maxBlockSize max block size in bytes
     */
    public static native boolean start(int instanceId, boolean usePort, int port, boolean useBasePath, int streamId, int maxSessions, int maxBlockSize);

    /**
     * Stop the server
     * @param instanceId a value returned from allocateInstance()
     */
    public static native void stop(int instanceId);
}
