/*
 * Decodes a device status reply, given as an array of int tokens, into named fields and logs
 * device errors when they change. Each field comes from a fixed token index and is -1 when either
 * the array or maxTokens does not reach that index. The error token is split into a count and a
 * code, then compared with the last values held in static fields of CoreMiniManager. Every
 * instance reads and then overwrites those fields, so a log line appears only when the pair
 * changes between successive statuses.
 */
package com.pelvono.wivi.device;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;

public class CoreMiniStatus {

    public final boolean isReady;
    public final int uptime;
    public final long uptimeMillis;
    public final int resetCount;
    public final int errorCount;
    public final int errorCode;
    public final int voltage;
    public final int temperature;

    /**
     * maxTokens limits usable indexes apart from the array length: a 70-element array with
     * maxTokens 10 leaves temperature (token 64) at -1.
     */
    public CoreMiniStatus(int[] tokens, int maxTokens) {

        // True only when token 0 is present and equals 1.
        this.isReady = (tokens.length > 0 && maxTokens > 0 ? tokens[0] : -1) == 1;
        this.uptime = tokens.length > 2 && maxTokens > 2 ? tokens[2] : -1;
        // Tokens 4 and 5 go to packLongs, each replaced by -1 when absent.
        this.uptimeMillis = WiViUtils.packLongs(
            tokens.length > 4 && maxTokens > 4 ? tokens[4] : -1,
            tokens.length > 5 && maxTokens > 5 ? tokens[5] : -1
        );
        this.resetCount = tokens.length > 6 && maxTokens > 6 ? tokens[6] : -1;
        this.voltage = tokens.length > 8 && maxTokens > 8 ? tokens[8] : -1;
        this.temperature = tokens.length > 64 && maxTokens > 64 ? tokens[64] : -1;

        // Token 15 packs both error values, with the count in the low byte and the code in the
        // bits above it. Example: 0x0305 gives count 5 and code 3, "Clock Failure". A missing
        // token (-1) gives count 255 and, by the sign-keeping shift, code -1, which logs as
        // invalid.
        int errorFlags = tokens.length > 15 && maxTokens > 15 ? tokens[15] : -1;

        this.errorCount = 0xFF & errorFlags;
        this.errorCode = errorFlags >> 8;

        // Resetting the stored values first means a code or count that falls to zero compares
        // equal, so the drop alone does not log.
        if (this.errorCode == 0) {
            CoreMiniManager.lastErrorCode = 0;
        }

        if (this.errorCount == 0) {
            CoreMiniManager.lastErrorCount = 0;
        }

        // Logs only when the code or the count differs from the previous status.
        if (this.errorCode != CoreMiniManager.lastErrorCode || this.errorCount != CoreMiniManager.lastErrorCount) {

            String text;
            switch (this.errorCode) {
                case 0x01: text = "Bootloader Entry"; break;
                case 0x02: text = "RTC Critical Failure"; break;
                case 0x03: text = "Clock Failure"; break;
                case 0x04: text = "Overo Reset"; break;
                case 0x05: text = "HID Reset"; break;
                case 0x06: text = "FPGA Reset"; break;
                case 0x07: text = "Android not ready to sleep after timeout"; break;
                case 0x08: text = "Android woke itself after sleep"; break;
                case 0x09: text = "Device Info from Bootloader is incorrect"; break;
                case 0x0A: text = "Main VNET lost communication, requested full system reset"; break;
                case 0x0B: text = "VNET Reset"; break;
                case 0x00: text = "None"; break;

                default: text = "Invalid Error Code"; break;
            }

            LogDatabase.debug("CoreMini", "[Device Error " + this.errorCode + "] " + text + " (count: " + this.errorCount + ")", false);
        }

        // Stored for the next status whether or not anything was logged.
        CoreMiniManager.lastErrorCode = this.errorCode;
        CoreMiniManager.lastErrorCount = this.errorCount;
    }
}
