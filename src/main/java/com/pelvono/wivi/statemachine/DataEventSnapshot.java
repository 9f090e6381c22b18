package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.dataevent.DataEvent;

/**
 * Copies the start and end sector from the event; both counts start at 0.
 */
class DataEventSnapshot {
    int first;
    int second;
    int firstCount;
    int secondCount;
    DataEventSnapshot(DataEvent event) {
        first = event.startSector;
        second = event.endSector;
    }
}
