/*
 * Active network kinds; valuesCopy returns a fresh clone of values().
 */
package com.pelvono.wivi.connection;

public enum NetworkType {
    CELLULAR,
    WIFI,
    ETHERNET;

    public static NetworkType[] valuesCopy() {
        return values().clone();
    }
}
