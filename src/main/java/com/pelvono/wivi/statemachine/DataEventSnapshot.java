/*
 * Copies the start and end sectors of a DataEvent at construction; the constructor leaves
 * sectorCount and segmentCount at zero.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.dataevent.DataEvent;

class DataEventSnapshot {
    int startSector;
    int endSector;
    int sectorCount;
    int segmentCount;
    DataEventSnapshot(DataEvent event) {
        startSector = event.startSector;
        endSector = event.endSector;
    }
}
