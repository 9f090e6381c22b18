/*
 * Holds diagnostic job state codes as int constants numbered 0 to 6, with nothing to check that a
 * given int is one of them.
 */
package com.pelvono.vspy;

public class DiagnosticJobImpl$eicsTestJobState
{
	public static final int cicsJobStateWaitingForTxResponse = 0;
    public static final int cicsJobStateWaitingForRxResponse = 1;
    public static final int cicsJobStateTimedOut = 2;
    public static final int cicsJobStateSuccess = 3;
    public static final int cicsJobStateStopped = 4;
    public static final int cicsJobStateWaitingHVWakeComplete = 5;
    public static final int cicsJobStateNeverRun = 6;
};
