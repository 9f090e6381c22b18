/*
 * IOException whose message gets a "Vnet error: " prefix; a null message becomes empty.
 */
package com.pelvono.wivi.device;

import java.io.IOException;

public class VnetException extends IOException {
    public VnetException(String message) {
        super((message == null) ? "" : "Vnet error: " + message);
    }
}
