/*
 * Holds a dotted numeric version string and orders versions part by part as integers, treating
 * missing trailing parts as zero. For example, "1.2" equals "1.2.0" and "1.10" ranks above "1.9".
 * equals and hashCode follow the same rule, so equal versions hash alike.
 */
package com.pelvono.wivi;

public class Version implements Comparable
    {

    private final String value;

    public Version(String value)
    {
        if (value == null)
            throw new IllegalArgumentException("Version cannot be null");
        // Accepts strings like "3" or "1.0.12"; empty strings, letters, and leading, trailing or
        // doubled dots are rejected.
        if (!value.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.value = value;
    }

    /**
     * Comparing "1.10" with "1.9": part 0 is 1 for both, then part 1 is 10 against 9, so the
     * result is 1. A null argument always ranks lower.
     */
    public int compareVersions(Version that)
    {
        if (that == null)
            return 1;
        String[] thisParts = this.value.split("\\.");
        String[] thatParts = that.value.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for(int i = 0; i < length; i++)
        {
            // A part above Integer.MAX_VALUE passes the constructor's pattern check but makes
            // parseInt throw NumberFormatException here.
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if(thisPart > thatPart)
                return 1;
            if(thisPart < thatPart)
                return -1;
        }
        return 0;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(Object o) {
        return compareVersions((Version)o);
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that== null) return false;
        // Compares exact classes, so an instance of a subclass never equals a Version.
        if (that.getClass() != Version.class) return false;
        return compareVersions((Version)that) == 0 ? true : false;
    }

    @Override
    public int hashCode() {
        // Trailing zero parts are left out, so equal versions such as "1.2" and "1.2.0" hash alike
        String[] parts = value.split("\\.");
        int length = parts.length;
        while (length > 0 && Integer.parseInt(parts[length - 1]) == 0)
            length--;
        int hash = 0;
        for (int i = 0; i < length; i++)
            hash = 31 * hash + Integer.parseInt(parts[i]);
        return hash;
    }

    @Override
    public String toString() {
        return value;
    }
}
