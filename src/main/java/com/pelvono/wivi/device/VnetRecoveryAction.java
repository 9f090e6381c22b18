/*
 * Event dispatched after a lost Vnet link is restored; it carries no data.
 */
package com.pelvono.wivi.device;

import com.pelvono.event.Event;

public class VnetRecoveryAction implements Event {
    public VnetRecoveryAction(VnetDevice vnet) {
    }
}
