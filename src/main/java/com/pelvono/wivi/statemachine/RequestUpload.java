/*
 * Serves server log-upload requests from its listen state; isBlocked returns false.
 */
package com.pelvono.wivi.statemachine;

public class RequestUpload extends StateMachine {
    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public void onStart() {
        setState(new RequestUpload$ListenState(this));
    }
}
