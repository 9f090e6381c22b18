/*
 * Waits for the server to acknowledge a settings upload, clears the dirty flag when the
 * acknowledged timestamp matches, then returns to listening.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

class UpdateSettings$AckState extends State
{
	final UpdateSettings settings;

	UpdateSettings$AckState(UpdateSettings settings)
	{
		this.settings = settings;
	}

	@Override
	public void handleMessage(final Server.ServerMessage message)
	{
		if (!message.hasUpdateSettingsAck())
			return;

		// A mismatched timestamp leaves DIRTY set, so ListenState sends the settings again.
		if (message.getUpdateSettingsAck().getTimestamp() == AppPreferences.getInstance().getLongPref(PreferenceKey.LAST_UPDATED, 0L))
			AppPreferences.getInstance().setBooleanPref(PreferenceKey.DIRTY, false);

		settings.setState(new UpdateSettings$ListenState(settings));
	}
}
