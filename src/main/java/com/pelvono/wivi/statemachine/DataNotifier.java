/*
 * Keeps the shared data-event and file-event database instances for its listen state, which it
 * enters on start. isBlocked always returns false.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.fileevent.FileEventDatabase;

public class DataNotifier extends StateMachine {
    final DataEventDatabase dataEvents;
    final FileEventDatabase fileEvents;

    public DataNotifier() {
        dataEvents = DataEventDatabase.getInstance();
        fileEvents = FileEventDatabase.getInstance();
    }

    @Override
    public void onStart() {
        setState(new DataNotifier$ListenState(this));
    }

    @Override
    public boolean isBlocked() {
        return false;
    }
}
