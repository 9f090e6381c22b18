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
		GeneratedMessageV3 o = null;

        // Each status type maps to one builder on owner. A type not listed, or a builder that
        // returns null, leaves o null, and nothing is sent.
        if( statusType == StatusType.CONNECTION_STATUS )
        	o = owner.buildConnectionStatus();
        else if( statusType == StatusType.SCRIPT_STATUS )
        	o = owner.buildScriptStatus();
        else if( statusType == StatusType.SDCARD_STATUS )
        	o = owner.buildSdCardStatus();
        else if( statusType == StatusType.DEVICE_STATUS )
        	o = owner.buildDeviceStatus();
        else if( statusType == StatusType.PENDING_UPLOADS )
        	o = owner.buildPendingUploads();

        // send the o here
        if( o != null )
        	owner.messageParser.send( o );
	}
}
