/*
 * Starts in a listen state for server cancel-upload messages. isBlocked always returns true.
 */
package com.pelvono.wivi.statemachine;

public class CancelUploads extends StateMachine {

    @Override
    protected void onStart() {
        setState(new CancelUploads$ListenState(this));
    }

    @Override
    public boolean isBlocked() {
        return true;
    }
}
