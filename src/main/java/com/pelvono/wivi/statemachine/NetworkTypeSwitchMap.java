/*
 * Maps each NetworkType ordinal to a case number (CELLULAR 1, WIFI 2, ETHERNET 3, anything else
 * 0); each NoSuchFieldError catch leaves a missing constant at 0 instead of failing class
 * initialization.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.connection.NetworkType;

class NetworkTypeSwitchMap
{
    static final int[] switchMap = new int[NetworkType.values().length];
    static
    {
        try {
            switchMap[NetworkType.CELLULAR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[NetworkType.WIFI.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[NetworkType.ETHERNET.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
