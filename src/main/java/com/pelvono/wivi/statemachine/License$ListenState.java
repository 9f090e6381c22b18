/*
 * Listens for server messages that carry a license and hands valid license bytes to a
 * LicenseLoadTask on a new thread named "LoadLicense". Messages with no license part are ignored.
 * A message with an error field, or one with no license payload, is logged under the owning
 * machine's tag and dropped.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.protocol.server.Server;

class License$ListenState extends State {
    final License license;
    
    License$ListenState(final License license) {
        super();
        this.license = license;
    }
    
    @Override
    public void handleMessage(final Server.ServerMessage message) {
        if (!message.hasLicense()) {
            return;
        }
        final Server.License license = message.getLicense();
        // The error field is checked before the payload, so a message that carries both is
        // rejected.
        if (license.hasError()) {
            LogDatabase.error(this.license.getLogTag(), "Server failed to send license: " + license.getError());
            return;
        }
        if (!license.hasLicense()) {
            LogDatabase.error(this.license.getLogTag(), "Server sent empty license message");
            return;
        }
        // The load runs on its own thread, so handleMessage returns without waiting for it to
        // finish.
        new Thread(new LicenseLoadTask(license.getLicense().toByteArray()), "LoadLicense").start();
    }
}
