/*
 * Handles server data-upload requests by starting in its listen state; isBlocked always returns
 * true.
 */
package com.pelvono.wivi.statemachine;

public class RequestDataUpload extends StateMachine {
    @Override
    public boolean isBlocked() {
        return true;
    }

    @Override
    public void onStart() {
        setState(new RequestDataUpload$ListenState(this));
    }
}
