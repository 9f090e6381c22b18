package com.pelvono.wivi;

/**
 * Codes are stored in the entries table and in log broadcasts, so existing values must not be
 * renumbered.
 */
public enum LogLevel {
    DEBUG((byte) 0),
    OUTPUT((byte) 1),
    ERROR((byte) 2);

    public final byte code;

    LogLevel(byte code) {
        this.code = code;
    }

    /**
     * Looks up the LogLevel for a numerical code, such as one stored in the database.
     *
     * @param code Provide a numerical value code representative of a LogLevel.
     * @return Return the LogLevel that corresponds with the code provided, or null
     * if the provided code does not match any log level.
     */
    public static LogLevel fromCode(byte code) {
        switch (code) {
            case 0:
                return DEBUG;
            case 1:
                return OUTPUT;
            case 2:
                return ERROR;
            default:
                return null;
        }
    }

    /**
     * Returns a separate array, so a caller may modify it without affecting anyone else.
     */
    public static LogLevel[] copyValues() {
        return values().clone();
    }
}
