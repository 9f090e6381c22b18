/*
 * Handles server-pushed settings. Each push is acknowledged with the server's timestamp. Its
 * settings are applied only when that timestamp is newer than LAST_UPDATED; otherwise local
 * settings are kept and marked DIRTY. The only state is ListenState, set on start.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

public class SetSettings extends StateMachine {
	class ListenState extends State {
		@Override
		public void handleMessage( Server.ServerMessage message ) {
			if( !message.hasSetSettings() )
				return;

			Server.SetSettings setSettings = message.getSetSettings();
			long newTimestamp = setSettings.getTimestamp();
			long timestamp = AppPreferences.getInstance().getLongPref(PreferenceKey.LAST_UPDATED, 0L );
			// The ack goes out before the comparison, so the server gets one even for settings
			// that are rejected.
			ConnectionManager.getInstance().sendBuilder( Client.SetSettingsAck.newBuilder().setTimestamp( newTimestamp ) );

			// apply only if the server's settings are newer than the local ones
			if( newTimestamp > timestamp ) {
				AppPreferences.getInstance().applyServerSettings(setSettings);
			}
			else {
				// Equal timestamps are not newer and land here: stored 1000 and incoming 1000
				// means rejection with DIRTY set.
				AppPreferences.getInstance().setBooleanPref(PreferenceKey.DIRTY, true );
				LogDatabase.output( SetSettings.this.getLogTag(), "Rejected settings from server, APK settings are newer", false );
			}
		}
	}

	@Override
	public void onStart() {
		setState(new ListenState());
	}

	@Override
	public void onStop() {
	}

	@Override
	public boolean isBlocked() {
		return false;
	}

}
