/*
 * Event covering one power on/off session as a sector span on the card.
 */
package com.pelvono.wivi.dataevent;

import com.pelvono.wivi.device.CoreMiniHeader;
import com.pelvono.wivi.device.CoreMiniManager;

public class SleepEvent extends DataEvent {

    /**
     * The start continues from the latest sleep event's end sector. It uses payloadSize instead
     * when there is no earlier event or that event's state is 4. Both ends are kept at or above
     * payloadSize, and a missing header counts as 0. For example, with payloadSize 64, a previous
     * end of 500 and sector 900, the span is 500–900. A sector of 10 would collapse the span to
     * 500–500. The upload flags take the two error arguments.
     */
    public SleepEvent(int sector, boolean cellularError, boolean wifiError) {
        id = System.currentTimeMillis();
        endSector = sector;
        cellularUpload = cellularError;
        wifiUpload = wifiError;
        DataEvent event = DataEventDatabase.getInstance().getLatestSleepEvent();
        CoreMiniHeader header = CoreMiniManager.INSTANCE.getHeader();
        int payloadSize = 0;
        if (header != null) {
            payloadSize = header.payloadSize;
        }
        if ((event == null) || (event.state == 4)) {
            startSector = payloadSize;
        } else {
            startSector = event.endSector;
        }
        //bound ourselves in the data sector area
        if (startSector < payloadSize) {
            startSector = payloadSize;
        }
        if (endSector < payloadSize) {
            endSector = startSector;
        }
    }

    public SleepEvent() {

    }

    @Override
    public byte getType() {
        return 1;
    }
    @Override
    public String getDescription() {
        return "Power on/off session";
    }
}
