/*
 * A non-blocking state machine that listens for reboot requests once it starts.
 */
package com.pelvono.wivi.statemachine;

public class RebootLinux extends StateMachine {
    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public void onStart() {
        setState(new RebootLinux$ListenState(this));
    }
}
