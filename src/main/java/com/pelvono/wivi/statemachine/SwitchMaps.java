/*
 * Lookup tables that translate enum constants into small case numbers. Each array is indexed by a
 * constant's ordinal and holds 1, 2 or 3 for the listed constants, and 0 for any constant not
 * listed. The arrays are sized from values().length, so every ordinal is a valid index.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogLevel;
import com.pelvono.wivi.connection.NetworkType;
import com.pelvono.wivi.control.ControlAction;

class SwitchMaps {
    static final int[] $SwitchMap$com$pelvono$wivi$LogLevel = new int[LogLevel.values().length];
    static final int[] $SwitchMap$com$pelvono$wivi$connection$NetworkType;
    static final int[] $SwitchMap$com$pelvono$wivi$control$ControlAction;

    static {
        // Each assignment is wrapped separately. If the enum no longer has that constant, the
        // NoSuchFieldError is swallowed and only that entry stays 0; for example, with ERROR
        // missing, DEBUG still maps to 1.
        try {
            $SwitchMap$com$pelvono$wivi$LogLevel[LogLevel.DEBUG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvono$wivi$LogLevel[LogLevel.ERROR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$pelvono$wivi$connection$NetworkType = new int[NetworkType.values().length];
        try {
            $SwitchMap$com$pelvono$wivi$connection$NetworkType[NetworkType.CELLULAR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvono$wivi$connection$NetworkType[NetworkType.WIFI.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvono$wivi$connection$NetworkType[NetworkType.ETHERNET.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$pelvono$wivi$control$ControlAction = new int[ControlAction.values().length];
        try {
            $SwitchMap$com$pelvono$wivi$control$ControlAction[ControlAction.START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvono$wivi$control$ControlAction[ControlAction.STOP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
