/*
 * Lists chip identifiers with their numeric ids, which are kept in the package-private value
 * field; declaration order does not follow the ids. getAll returns a fresh copy of all constants,
 * so callers may modify that array.
 */
package com.pelvono.wivi.device;

public enum ChipId {
    NEOVI_VNETFIRE_MCHIP_ID(9),
    NEOVI_VNETFIRE_LCHIP_ID(10),

    NEOVI_PLASMA_CORE_ID(11),
    NEOVI_PLASMA_CORE_ID_1_12(16),
    NEOVI_ION_CORE_ID(19),

    NEOVI_PLASMA_HID_ID(12),
    NEOVI_ION_HID_ID(20),

    NEOVI_VNETFIRE_EP_MCHIP_ID(24),
    NEOVI_VNETFIRE_EP_LCHIP_ID(25),

    FIRE2_VNETZ_MCHIP_ID(54),
    FIRE2_VNETZ_ZYNQ_ID(55),

    FLEX_VNETZ_ZCHIP_ID(78),
    FLEX_VNETZ_FCHIP_ID(83);

    final int value;

    ChipId(int value) {
        this.value = value;
    }

    public static ChipId[] getAll() { return values().clone(); }
}
