/*
 * State machine that keeps server settings in sync, starting in ListenState and never reporting
 * itself blocked.
 */
package com.pelvono.wivi.statemachine;

public class UpdateSettings extends StateMachine
{
    public UpdateSettings() { }

    @Override
    public void onStart()
    {
        setState(new UpdateSettings$ListenState(this));
    }

    @Override
    public boolean isBlocked()
    {
        return false;
    }
}
