/*
 * Labels the kinds of Vnet. labelOf matches an int against ordinal(), so declaration order defines
 * the numbering, and unknown values give an empty string.
 */
package com.pelvono.wivi.device;

public enum VnetType {
    FIRE_VNET("Fire VNET"),
    FIRE2_VNET("Fire 2 VNET"),
    FLEXRAY_VNETZ("FlexRay VNETZ"),
    UNAVAILBLE_VNET("Unavailable");

    private final String label;

    public static String labelOf(int vnetType) {
        for (VnetType t : values()) 
            if (t.ordinal() == vnetType)
                return t.label;
        return "";
    }

    VnetType(String label) {
        this.label = label;
    }
}
