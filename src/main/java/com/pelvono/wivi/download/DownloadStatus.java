package com.pelvono.wivi.download;

import com.pelvono.wivi.LogDatabase;

/**
 * Download status.
 *
 * The value is the string stored in the database.
 */
public enum DownloadStatus {

    /**
     * Each value is stored as text in the database, so changing one strands existing rows.
     */
    DOWNLOADING("downloading"),

    DOWNLOADED("downloaded"),

    PENDED("pended"),

    EXECUTING("executing"),

    DONE("done");

    /** Value stored in the database. */
    public final String value;

    DownloadStatus(String value) {
        this.value = value;
    }

    /**
     * Get the enum constant of the name.
     * This returns null if not found.
     *
     * @param name the name of the download status.
     * @return the enumerated item or null if not found.
     */
    public static DownloadStatus fromString(String name) {
        // Parse by comparing with the stored value.
        for (DownloadStatus status : DownloadStatus.values()) {
            String value = status.value;
            // Matching ignores case, so "DONE" finds DONE; a null name matches nothing.
            if (value.equalsIgnoreCase(name))
                return status;
        }
        LogDatabase.error("Download", "No download status \"" + name + "\"");
        // Callers get null for unknown text, after an error is logged.
        return null;
    }

    @Override
    public String toString() {
        // Queries compare against this text in "status=?" clauses.
        return value;
    }
}
