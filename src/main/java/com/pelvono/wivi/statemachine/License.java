/*
 * A non-blocking state machine that, on start, listens for license messages through a
 * License$ListenState.
 */
package com.pelvono.wivi.statemachine;

public class License extends StateMachine {
    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public void onStart() {
        setState(new License$ListenState(this));
    }
}
