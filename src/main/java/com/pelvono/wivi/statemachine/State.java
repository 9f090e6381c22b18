package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.protocol.server.Server.ServerMessage;

/**
 * Represents a discrete state in a state machine. States may be entered and
 * exited (resembling a callback structure).
 */
public abstract class State
{
    protected State() {}

    abstract public void handleMessage(ServerMessage msg);

    /**
     * Called by StateMachine.setState while it holds its lock.
     */
    public void onEnter() {}

    public void onExit() {}

    @Override
    public String toString() {
        // The simple class name is what appears in transition log lines.
        return getClass().getSimpleName();
    }
}
