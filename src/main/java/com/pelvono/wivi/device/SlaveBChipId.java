/*
 * Lists the Slave B chip identifiers with their numeric ids in the package-private value field;
 * getAll returns a copy of all constants that callers may modify.
 */
package com.pelvono.wivi.device;

public enum SlaveBChipId {

    NEOVI_SLAVE_B_VNETFIRE_MCHIP_ID(245),
    NEOVI_SLAVE_B_VNETFIRE_LCHIP_ID(246), 

    NEOVI_PLASMA_SLAVE_B_ANALOG_CORE_ID(247),
    NEOVI_PLASMA_SLAVE_B_FLEXRAY_CORE_ID(248),

    NEOVI_VNETFIRE_SLAVE_B_EP_MCHIP_ID(253),
    NEOVI_VNETFIRE_SLAVE_B_EP_LCHIP_ID(254),

    SLAVE_B_FIRE2_VNETZ_MCHIP_ID(242),
    SLAVE_B_FIRE2_VNETZ_ZYNQ_ID(241);

    final int value;

    SlaveBChipId(int value) {
        this.value = value;
    }

    public static SlaveBChipId[] getAll() { return values().clone(); }
}
