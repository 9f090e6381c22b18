package com.pelvono.icb;

import java.nio.ByteBuffer;

public class libicb
{
    static
    {
        // Runs on first use of this class. If the native library cannot be found, an
        // UnsatisfiedLinkError is thrown there.
        System.loadLibrary("icb");
    }

    /**
     * Initializes a new compression session for outputFileName.
     * - outputFileName  file name to use for the output
     * - mem_limit_mb    memory limit for the session in megabytes, or LIBICB_COMPRESS_MEM_UNLIMITED
     * - threads_limit   maximum number of threads, or LIBICB_THREADS_NONE / LIBICB_THREADS_ALLCORES
     * - time_res_ns     timestamp resolution, one of the LIBICB_COMPRESS_TIMESTAMP_* values
     * - priority        one of the LIBICB_PRIORITY_* values
     * - enable_filter   whether to apply F2 block filtration
     * Returns: session identifier.
     */
    public static native int compressNew(String outputFileName, int mem_limit_mb, int threads_limit, int time_res_ns, int priority, boolean enable_filter);

    /**
     * Sets the verbose level, one of the LIBICB_VERBOSE_* values.
     */
    public static native void setVerboseLevel(int level);

    /**
     * Enables or disables F2 block filtration for a session.
     */
    public static native void setFBlockFilter(int session, int enable);

    /**
     * Returns the icb library version.
     */
    public static native String getVersion();

    /**
     * Returns the size of the internal input buffer.
     */
    public static native int getInputBufferSize();

    /**
     * Returns the session's internal input buffer of size getInputBufferSize().
     */
    public static native ByteBuffer getInputBuffer(int session);

    /**
     * Adds an entry to the timestamp override table.
     * @param session obtained from compressNew()
     * @param channelType channel type
     * @param channelOffset starting channel offset
     * @returns LIBICB_OK or LIBICB_ERROR
     */
    public static native int addTimestampOverride(int session, byte channelType,
                                                  int channelOffset);

    /**
     * Processes data written to the session's input buffer.
     * @param session obtained from compressNew()
     * @param totalSize the number of bytes provided
     */
    public static native void processRecords(int session, int totalSize);

    /**
     * Sets the callbacks for a session.
     * @param session obtained from compressNew()
     * @param callbackContext a value passed back to the callbacks
     * @param callbacks the callbacks to use
     */
    public static native void setCallbacks(int session, long callbackContext,IcbCallback callbacks);

    /**
     * Finishes the compression session.
     * @param session obtained from compressNew()
     */
    public static native int compressFinish(int session);

    /**
     * Deallocates resources.
     */
    public static native void deallocate(int session);

    /**
     * Status codes returned by the native calls. Here an error is zero, not a negative value.
     */
    public static final int LIBICB_ERROR                  =  0; // General error occurred
    public static final int LIBICB_OK                     =  1; // Success

    /**
     * Negative one turns multicore off, while zero means all cores. Any positive value caps the
     * thread count.
     */
    public static final int LIBICB_THREADS_NONE           = -1; // threads_limit for compressNew() without multicore support
    public static final int LIBICB_THREADS_ALLCORES       =  0; // threads_limit for compressNew() to use all available cores
    /**
     * Zero means no memory limit, so it cannot be used to ask for a zero-megabyte session.
     */
    public static final int LIBICB_COMPRESS_MEM_UNLIMITED =  0; // mem_limit_mb for compressNew() for unlimited memory use

    /**
     * Timestamp resolutions are counted in 25 ns units. For example, 40 × 25 ns = 1 µs, 4000 × 25
     * ns = 100 µs and 80000 × 25 ns = 2 ms.
     */
    public static final int LIBICB_COMPRESS_TIMESTAMP_25NS  =  1; // 25 ns resolution
    public static final int LIBICB_COMPRESS_TIMESTAMP_1US   = 40;
    public static final int LIBICB_COMPRESS_TIMESTAMP_10US  = 400;
    public static final int LIBICB_COMPRESS_TIMESTAMP_100US = 4000;
    public static final int LIBICB_COMPRESS_TIMESTAMP_1MS   = 40000;
    public static final int LIBICB_COMPRESS_TIMESTAMP_2MS   = 80000;

    /**
     * Values for the priority argument of compressNew.
     */
    public static final int LIBICB_PRIORITY_NORMAL          = 0; // normal process priority
    public static final int LIBICB_PRIORITY_HIGH            = 1; // high process priority
    public static final int LIBICB_PRIORITY_LOW             = 2; // low process priority

    /**
     * Each higher verbose level includes all output of the levels below it.
     */
    public static final int LIBICB_VERBOSE_NONE                    = 0; // no output
    public static final int LIBICB_VERBOSE_RESULTS                 = 1; // results
    public static final int LIBICB_VERBOSE_RESULTS_STATS           = 2; // results and statistics
    public static final int LIBICB_VERBOSE_RESULTS_STATS_PROGRESS  = 3; // results, statistics and progress
}
