package com.pelvono.wivi.statemachine;

import com.google.protobuf.GeneratedMessageV3;

import com.pelvono.wivi.settings2.StatusType;

class StatusDispatcher implements Runnable {
	private final StatusType statusType;
	final SocketApiServerThread owner;

	public StatusDispatcher(SocketApiServerThread t, StatusType type ) {
		owner = t;
		statusType = type;
	}

	@Override
	public void run() {
		GeneratedMessageV3 status = null;

        // Each status type maps to one builder on owner. A type not listed, or a builder that
        // returns null, leaves status null, and nothing is sent.
        if( statusType == StatusType.CONNECTION_STATUS )
        	status = owner.buildConnectionStatus();
        else if( statusType == StatusType.SCRIPT_STATUS )
        	status = owner.buildScriptStatus();
        else if( statusType == StatusType.SDCARD_STATUS )
        	status = owner.buildSdCardStatus();
        else if( statusType == StatusType.DEVICE_STATUS )
        	status = owner.buildDeviceStatus();
        else if( statusType == StatusType.PENDING_UPLOADS )
        	status = owner.buildPendingUploads();

        // send the status here
        if( status != null )
        	owner.messageParser.send( status );
	}
}
