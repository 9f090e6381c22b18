package com.pelvono.wivi.statemachine;

/**
 * Outcome of processing one download; run() treats a missing result as FAILURE.
 */
enum DownloadResult {
    SUCCESS,
    PENDED,
    FAILURE,
    FAILURE_SHOULD_RETRY;

    // Returns a copy of all values
    public static DownloadResult[] copyValues() {
        return values().clone();
    }

}
