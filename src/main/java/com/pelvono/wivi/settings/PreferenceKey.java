/*
 * Lists each preference AppPreferences knows. Each constant gives its stored key string, a display
 * label used in change logs, whether the value is stored as a boolean or as a string, and whether
 * it is internal. Non-boolean values, numbers included, are stored as strings and parsed on read.
 * Internal keys carry no label and are ignored by the change handler, so writing them triggers no
 * device action, event or LAST_UPDATED stamp. fromKey maps a stored or server-sent name back to
 * its constant.
 */
package com.pelvono.wivi.settings;

public enum PreferenceKey {

    SERVER_HOST             ("serverHost",            "Server Host",                    false),
    SERVER_PORT             ("serverPort",            "Server Port",                    false),
    RESET_WIFI_ENABLED      ("resetWiFi",             "Wi-Fi Reset If Connection Fails",true ),
    SSL_PATH                ("sslPath",               "SSL Certs URL path",             false),
    GPS_ENABLED             ("gpsEnabled",            "GPS Updates Enabled",            true),
    GPS_MIN_DISTANCE        ("gpsMinDistance",        "GPS Minimum Distance",           false),
    GPS_MIN_TIME            ("gpsMinTime",            "GPS Minimum Time Change",        false),
    MIC_ENABLED             ("micEnabled",            "Mic Record Audio",               true),
    MIC_TIME                ("micTime",               "Mic Recording Time",             false),
    MIC_VOLUME              ("micVolume",             "Mic Hardware Gain",              false),
    MIC_FREQ                ("micFreq",               "Mic Sampling Rate",              false),
    HOTSPOT_ENABLED         ("hotspotEnabled",        "Wi-Fi Hotspot Enabled",          true),
    LOWEST_PRIORITY_WIFI    ("lowestPriorityWiFi",    "Wi-Fi Lowest Priority",          false),
    WIFI_ENABLED            ("wifiEnabled",           "Wi-Fi Connection Enabled",       true),
    CELLULAR_ENABLED        ("cellularEnabled",       "Cellular Connection Enabled",    true),
    WIFI_UPLOAD_ENABLED     ("wifiUploadEnabled",     "Wi-Fi Uploads Enabled",          true),
    CELLULAR_UPLOAD_ENABLED ("cellularUploadEnabled", "Cellular Uploads Enabled",       true),
    ICB_ENABLED             ("icbEnabled",            "ICB Compression",                true),
    SKIP_COMPRESSION        ("skipCompression",       "Skip Compression",               true),
    UPLOAD_STATS_ENABLED    ("uploadStatistics",      "Upload Statistics Enabled",      true),
    SEGMENT_SIZE            ("segmentSize",           "Segment Size in MB (1-255)",     false),
    SKIP_PERCENTAGE         ("skipPercentage",        "Skip Percentage",                false),
    VS4A_ENABLED            ("VS4AEnabled",           "VS4A Enabled",                   true),
    NEOVI_SERVER_SOCKET_OPEN("neoviServerSocketOpen", "NeoviSever Socket Open to Public",true),
    SCRIPT_RESTART_ENABLED  ("scriptRestartEnabled",  "Automatic Script Restart",       true),
    NETWORK_COMM_ENABLED    ("networkCommEnabled",    "Power Management Debugging Enabled", true),

    //Internal preferences:
    DIRTY                   ("dirty",                 null,                    true , true),
    LAST_UPDATED            ("lastUpdated",           null,                    false, true),
    SCRIPT_LOAD_PENDING     ("scriptLoadPending",     null,                    true , true),
    SCRIPT_LOAD_BEHAVIOR    ("scriptLoadBehavior",    null,                    false, true),
    KITT_UPGRADE_PENDING    ("kittUpgradePending",    null,                    true, true),
    KITT_UPGRADE_BEHAVIOR   ("kittUpgradeBehavior",   null,                    false, true),
    COREMINI_CREATE_TIME    ("coreminiCreateTime",    null,                    false, true),
    PERSISTENT_CHECKSUM     ("persistentChecksum",    null,                    false, true),
    SCRIPT_SYNCING          ("scriptSyncing",         null,                    true, true),
    APK_RESTARTING          ("apkRestarting",         null,                    true, true);

    /**
     * Three-argument form for user-visible preferences; internal defaults to false.
     */
    private PreferenceKey(String key, String label, boolean isBoolean) {
        this(key, label, isBoolean, false);
    }

    private PreferenceKey(String key, String label, boolean isBoolean, boolean internal) {
        this.key = key;
        this.label = label;
        this.isBoolean = isBoolean;
        this.internal = internal;
    }

    /**
     * Linear, case-insensitive search in declaration order, where the first match wins. An unknown
     * or null key gives null, which AppPreferences treats as not a preference and skips.
     */
    public static PreferenceKey fromKey(String key) {
        for (PreferenceKey pref : PreferenceKey.getAll()) {
            if (pref.key.equalsIgnoreCase(key)) { return pref; }
        }
        return null;
    }

    /**
     * Returns a copy, so a caller changing the array cannot affect the order fromKey searches.
     */
    public static PreferenceKey[] getAll() {
        return PreferenceKey.values().clone();
    }

    public final String key;
    /**
     * Null for internal keys; otherwise the readable name written into client and server change
     * logs.
     */
    public final String label;
    /**
     * Decides whether AppPreferences reads and logs the value through getBooleanPref or
     * getStringPref, and whether applyServerSettings parses the server's text as a boolean.
     */
    public final boolean isBoolean;
    /**
     * Internal keys are skipped by onSharedPreferenceChanged, so bookkeeping such as DIRTY can be
     * written from inside that handler without triggering it again.
     */
    public final boolean internal;
}
