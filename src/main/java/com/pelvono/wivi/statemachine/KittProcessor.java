/*
 * A state machine that reports itself as blocked; when it starts, it launches a new thread that
 * runs a KittConfigTask.
 */
package com.pelvono.wivi.statemachine;

public class KittProcessor extends StateMachine {
    @Override
    public boolean isBlocked() {
        return true;
    }

    /**
     * Each call creates and starts a separate thread, so calling it twice runs two tasks at once.
     */
    public static void startKittThread() {
        new Thread(new KittConfigTask()).start();
    }

    @Override
    public void onStart() {
        startKittThread();
    }
}
