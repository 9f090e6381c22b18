/*
 * Pairs each version entry with its text key in the public value field, such as "coreminiVersion"
 * for CM_VERSION; the text differs from name() in case and spacing.
 */
package com.pelvono.wivi.device;

public enum VersionKey {
    ANDROID("android"),
    APK("apk"),
    CM_VERSION("coreminiVersion"),
    CREATETIME_SERVER("CreateTimeServerVersion"),
    UNIQUE_IDENTIFIER_SERVER("UniqueIdentifierServerVersion"),
    HW_REV("HW Rev"),
    MPIC("MPIC BL"),
    RADIOAPK("radioAPK"),
    VNET_MAIN("VNET Main"),
    VNET_SLAVEA("VNET Slave A"),
    VNET_SLAVEB("VNET Slave B"),
    VSPY_COMPILER("Vspy Script Compiler"),
    WIVI_SERVER("wiviServer");

    public final String value;

    VersionKey(String value) {
        this.value = value;
    }
}
