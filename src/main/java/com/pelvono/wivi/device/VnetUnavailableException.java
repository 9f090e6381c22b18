/*
 * VnetException with a fixed message; VnetMonitorTask throws it when the device isn't open.
 */
package com.pelvono.wivi.device;

public class VnetUnavailableException extends VnetException {
    public VnetUnavailableException() {
        super("connection is currently unavailable");
    }
}
