package com.pelvono.wivi.statemachine;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Diagnostic extends StateMachine {
    private final ScheduledExecutorService scheduler;

    public Diagnostic() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public void onStart() {
        // First report after 30000 ms (30 s), then 300000 ms (5 min) from the end of one
        // run to the start of the next.
        scheduler.scheduleWithFixedDelay(new DiagnosticReporter(), 30000L, 300000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onStop() {
        // A shut-down scheduler can't take new tasks, so calling onStart after onStop would be
        // rejected.
        scheduler.shutdownNow();
    }
}
