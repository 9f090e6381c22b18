/*
 * Serves server script start/stop commands from its listen state and reports itself blocked.
 */
package com.pelvono.wivi.statemachine;

public class ScriptControl extends StateMachine {
    @Override
    public boolean isBlocked() {
        return true;
    }

    @Override
    public void onStart() {
        setState(new ScriptControl$ListenState(this));
    }
}
