/*
 * Lists the slave chip identifiers with their numeric ids in the package-private value field;
 * getAll returns a copy of all constants that callers may modify.
 */
package com.pelvono.wivi.device;

public enum SlaveChipId {

    NEOVI_SLAVE_VNETFIRE_MCHIP_ID(17),
    NEOVI_SLAVE_VNETFIRE_LCHIP_ID(18),

    NEOVI_PLASMA_ANALOG_CORE_ID(14),
    NEOVI_PLASMA_FLEXRAY_CORE_ID(15),

    NEOVI_VNETFIRE_SLAVE_EP_MCHIP_ID(35),
    NEOVI_VNETFIRE_SLAVE_EP_LCHIP_ID(36),

    SLAVE_A_FIRE2_VNETZ_MCHIP_ID(56),
    SLAVE_A_FIRE2_VNETZ_ZYNQ_ID(57);

    final int value;

    SlaveChipId(int value) {
        this.value = value;
    }

    public static SlaveChipId[] getAll() { return values().clone(); }
}
