/*
 * Starts or stops a background script sync server to follow the VS4A_ENABLED preference. onStart
 * registers for preference changes and feeds itself one synthetic change so the current value
 * takes effect. onEvent re-reads the preference and either starts a ScriptSyncServer on its own
 * thread or stops it. onStop unregisters and shuts the server down. syncServer and syncThread are
 * shared by these paths and stay null until the server is first enabled.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceChangeEvent;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.IOException;

public class ScriptServer extends StateMachine implements EventListener {
    private ScriptSyncServer syncServer;
    private Thread syncThread;

    @Override
    public void onEvent(EventSource source, Event event) {
        if (event instanceof PreferenceChangeEvent) {
            PreferenceChangeEvent prefEvent = (PreferenceChangeEvent) event;

            if (prefEvent.key == PreferenceKey.VS4A_ENABLED) {
                // The value comes from the preferences rather than from the event, so the
                // synthetic event sent by onStart also works.
                boolean enabled = AppPreferences.getInstance().getBooleanPref(PreferenceKey.VS4A_ENABLED, false);

                if (enabled) {
                    try {
                        syncServer = new ScriptSyncServer();
                        syncThread = new Thread(syncServer, "Script Sync Server");
                        syncThread.start();
                    } catch (IOException e) {
                        LogDatabase.error(this.getLogTag(), "Failed to start script sync server");
                    }
                } else {
                    this.stopSyncServer();
                }
            }
        }
    }

    @Override
    public void onStop() {
        AppPreferences.getInstance().removeListener(this);
        // The sync server only exists once it has been enabled
        if (syncServer == null || syncThread == null) {
            return;
        }
        // The steps run in this order: the server is told to stop, its thread is interrupted, and
        // the caller then waits for the thread to end. An interrupt of the caller during join is
        // swallowed and ends the wait early.
        syncServer.stop();
        syncThread.interrupt();
        try {
            syncThread.join();
        } catch (InterruptedException ignore) {

        }
    }

    private void stopSyncServer() {
        if (syncServer == null || syncThread == null) {
            return;
        }
        syncServer.stop();
        syncThread.interrupt();
        try {
            syncThread.join();
        } catch (InterruptedException ignore) {

        }
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public void onStart() {
        AppPreferences.getInstance().addListener(this);
        // Opens the server at once when VS4A_ENABLED is already on.
        this.onEvent(null, new PreferenceChangeEvent(PreferenceKey.VS4A_ENABLED));
    }
}
