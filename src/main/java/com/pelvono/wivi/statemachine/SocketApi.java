/*
 * Runs the socket API server on its own thread while VS4A_ENABLED is true and stops it when the
 * preference turns false. It also switches a native socket property through su when
 * NEOVI_SERVER_SOCKET_OPEN changes, then restarts the device server. It reacts to preference
 * changes only between onStart and onStop; server and serverThread are set and cleared together.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceChangeEvent;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.IOException;
import java.util.ArrayList;

public class SocketApi extends StateMachine implements EventListener {
	private SocketApiServer server;
	private Thread serverThread;
	boolean savedNetworkCommEnabled;

	public SocketApi() {
		super();
		savedNetworkCommEnabled = false;
		sdCardReader = SdCardReader.getInstance();
		deviceConnection = VnetDevice.getInstance();
	}

	final SdCardReader sdCardReader;
	final VnetDevice deviceConnection;

	/**
	 * Does nothing if enabled and already running. If the constructor throws, server stays null,
	 * so a later change to the preference tries again.
	 */
	private void updateServer() {
		if(AppPreferences.getInstance().getBooleanPref(PreferenceKey.VS4A_ENABLED, false)) {
			if( server == null ) {
				try {
					server = new SocketApiServer(this);
					serverThread = new Thread( server, "Socket API Server" );
					serverThread.start();
				}
				catch( IOException e ) {
					LogDatabase.error( getLogTag(), "Failed to start socket api server: " + e.getMessage() );
				}
			}
		}
		else {
			stopServer();
		}
	}

	@Override
	public void onEvent( EventSource source, Event event ) {
		if( event instanceof PreferenceChangeEvent ) {
			PreferenceChangeEvent change = (PreferenceChangeEvent)event;

			if( change.key == PreferenceKey.VS4A_ENABLED )
				updateServer();

			if (change.key == PreferenceKey.NEOVI_SERVER_SOCKET_OPEN) {
				// An unset preference counts as open. The device server is restarted whether or
				// not the su command succeeded.
				boolean enable = AppPreferences.getInstance().getBooleanPref(PreferenceKey.NEOVI_SERVER_SOCKET_OPEN, true);

				ArrayList<String> commands = new ArrayList<String>();

				try {
					if(enable) {
						commands.add("setprop enableSocket true");
					} else {
						commands.add("setprop enableSocket false");
					}
					WiViUtils.runSuAndWait(commands);
				} catch (Exception e) {
					LogDatabase.error( getLogTag(), "Couldn't stop native neoVI Server: " + e.getMessage() );
				}

				VnetDevice.getInstance().restartServer();
			}
		}
	}

	/**
	 * Stops the server, interrupts its thread and waits for it to end before clearing server, so a
	 * following updateServer can start a fresh one. An interrupt during the wait is ignored and
	 * the server is still cleared. Returns false when nothing was running.
	 */
	private boolean stopServer() {
		if( server == null )
			return false;

		server.stop();
		serverThread.interrupt();

		try {
			serverThread.join();
		} catch (InterruptedException e) {
		}

		server = null;
		return true;
	}

	@Override
	public boolean isBlocked() {
		return false;
	}

	@Override
	public void onStart() {
		// The listener is added before the first updateServer, so a change arriving right after
		// start is still handled.
		AppPreferences.getInstance().addListener( this );
		updateServer();
	}

	@Override
	public void onStop() {
		AppPreferences.getInstance().removeListener( this );
		stopServer();
	}
}
