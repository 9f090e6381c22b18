/*
 * VnetException raised with a fixed message when no script is loaded.
 */
package com.pelvono.wivi.device;

public class ScriptNotLoadedException extends VnetException {
    public ScriptNotLoadedException() {
        super("no script is loaded");
    }
}
