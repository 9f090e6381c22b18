package com.pelvono.wivi.statemachine;

import android.util.Log;

import com.pelvono.wivi.protocol.server.Server.ServerMessage;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A discrete, event-driven state machine whose state transitions are guarded by a lock.
 */
public abstract class StateMachine
{
    private State state;
    private ReentrantLock lock = new ReentrantLock();
    private boolean started = false;
    private boolean stopped = false;

    /**
     * Read without the lock, so it may see null during a transition.
     */
    protected final State getState() { return state; }

    public abstract boolean isBlocked();

    public final void processMessage(ServerMessage msg)
    {
        // Also true while onStart is running, because started is set only after onStart returns.
        if (!isActive())
            throw new IllegalStateException("Cannot process messages when inactive");
        State current = state;
        if (current != null) // Can be null in between states, just drop the messages
            current.handleMessage(msg);
    }

    /**
     * Sets the machine's state to the given state, exiting the current state and entering the new one.
     * Does nothing once the machine is stopped or if the state is unchanged.
     */
    protected final void setState(State state_)
    {
        // Checked before taking the lock. Setting the current state again does not re-run onExit
        // or onEnter.
        if (stopped || state == state_)
            return;
        Log.d(getLogTag(), "Transitioning to state \"" + state_ + "\"");

        // Reentrant, so an onExit or onEnter that calls setState on the same thread nests instead
        // of deadlocking.
        lock.lock();
        try {
            if (state != null)
                state.onExit();
            state = state_;
            if (state != null)
                state.onEnter();
        } finally {
            lock.unlock();
        }
    }

    protected final String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * @return true, if the machine is between calls to {@link #start} and {@link #stop}.
     */
    public final boolean isActive() { return started && !stopped; }

    /**
     * Subclasses may override to get a callback on start.
     */
    protected void onStart() {}

    /**
     * Subclasses may override to get a callback on stop.
     */
    protected void onStop() {}

    public final void start()
    {
        // started is never cleared, so starting again after stop() also throws.
        if (started)
            throw new IllegalStateException("Cannot be started twice");
        Log.d(getLogTag(), "Started");
        onStart();
        started = true;
    }

    public final void stop()
    {
        if (!isActive())
            throw new IllegalStateException("Cannot be stopped when inactive");
        // Runs before stopped is set, otherwise setState would return early and the current
        // state's onExit would be skipped.
        setState(null);
        stopped = true;
        onStop();
        Log.d(getLogTag(), "Stopped");
    }
}
