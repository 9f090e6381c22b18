/*
 * Sends periodic status by scheduling StatusUpdateTask on a named Timer when started and
 * cancelling the timer when stopped. It also holds the connection, SD card, device and script
 * singletons.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.ScriptCache;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.device.VnetDevice;

import java.util.Timer;

public class StatusUpdate extends StateMachine {
	final private Timer timer;
	final ConnectionManager serverConnection;
	final SdCardReader deviceManager;
	final VnetDevice deviceConnection;
	final ScriptCache scriptStore;
    
	public StatusUpdate() {
		super();
		timer = new Timer( "Status Update" );
		serverConnection = ConnectionManager.getInstance();
		deviceManager = SdCardReader.getInstance();
		deviceConnection = VnetDevice.getInstance();
		scriptStore = ScriptCache.getInstance();
	}
	
	@Override
	public boolean isBlocked() {
		return false;
	}
	
	@Override
	protected void onStart() {
		// The first run is immediate (delay 0), then repeats every 10 * 1000 = 10000 ms.
		timer.schedule( new StatusUpdateTask(this), 0, 10 * 1000 );
	}

	@Override
	protected void onStop() {
		// A cancelled Timer accepts no new tasks, so calling onStart again on this instance would
		// throw IllegalStateException.
		timer.cancel();
	}
}
