package com.pelvono.wivi;

import com.pelvono.icsSpyTime;

public final class TimeUtils {

    public static long currentTime() {
        return toRelativeTime(System.currentTimeMillis());
    }

    /**
     * Converts milliseconds to units of 25 nanoseconds elapsed since midnight, January 1, 2007 (UTC).
     * Times before that date are converted without the offset.
     */
    public static long toRelativeTime(long milliseconds) {

        if (milliseconds < 1167609600000L) {
            // One millisecond is 1,000,000 ns / 25 ns = 40,000 units. For example, 1167609601000
            // ms gives 40,000,000.
            return 40000 * milliseconds;
        } else {
            return 40000 * (milliseconds - 1167609600000L);
        }
    }

    public static String formatTime(icsSpyTime time) {

        if (time != null) {
            // The year is stored as an offset from 2000, and every other field is zero-padded to
            // two digits.
            return (time.year + 2000) + "/" + ((time.month < 10) ? "0" : "") + time.month + "/" + ((time.day < 10) ? "0" : "") + time.day + " " + ((time.hour < 10) ? "0" : "") + time.hour + ":" + ((time.min < 10) ? "0" : "") + time.min + ":" + ((time.sec < 10) ? "0" : "") + time.sec;
        } else {
            return "Not Available";
        }
    }

}
