/*
 * Four calls a state-machine handler must implement: poll the device, drain its log stream,
 * request sleep, and set the manual trigger.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.device.VnetException;
import com.pelvono.wivi.device.VnetUnavailableException;

interface StateMachineHandler {
    void processDevice() throws VnetException;

    void readLogs() throws VnetUnavailableException;

    boolean requestSleep();

    boolean setManualTrigger(double d);
}
