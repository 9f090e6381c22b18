/*
 * Listens for preference changes and, while settings are marked dirty, sends every stored
 * non-internal preference with the last-updated timestamp, then hands off to AckState to await the
 * reply. The listener is added on entry and removed on exit, and entering the state also triggers
 * a send.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceChangeEvent;
import com.pelvono.wivi.settings.PreferenceKey;

class UpdateSettings$ListenState extends State
	implements EventListener
{
	final UpdateSettings settings;

	UpdateSettings$ListenState(UpdateSettings settings)
	{
		this.settings = settings;
	}

	@Override
	public void onEnter()
	{
		AppPreferences.getInstance().addListener(this);
		sendChangedSettings();
	}

	@Override
	public void onExit()
	{
		AppPreferences.getInstance().removeListener(this);
	}

	@Override
	public void onEvent(EventSource source, Event event)
	{
		if ((event instanceof PreferenceChangeEvent))
			sendChangedSettings();
	}

	private void sendChangedSettings()
	{
		if (!AppPreferences.getInstance().getBooleanPref(PreferenceKey.DIRTY, false)) {
			return;
		}
		long lastUpdated = AppPreferences.getInstance().getLongPref(PreferenceKey.LAST_UPDATED, 0L);

		Client.UpdateSettings.Builder updateSettings = Client.UpdateSettings.newBuilder();

		updateSettings.setTimestamp(lastUpdated);

		for (PreferenceKey key : PreferenceKey.getAll())
		{
			// Internal keys and keys never stored are skipped. Booleans are sent as "true" or
			// "false", and names and values are appended in pairs so that entries at the same
			// index match.
			if (key.internal)
				continue;
			if (!AppPreferences.getInstance().hasPref(key))
				continue;
			String value = null;
			if (key.isBoolean)
				value = Boolean.toString(AppPreferences.getInstance().getBooleanPref(key, false));
			else
				value = AppPreferences.getInstance().getStringPref(key, null);
			if (value != null)
			{
				updateSettings.addName(key.key);
				updateSettings.addVal(value);
			}
		}
		// Switching to AckState before sending ensures the reply is handled there, and onExit
		// drops the preference listener.
		settings.setState(new UpdateSettings$AckState(settings));

		ConnectionManager.getInstance().sendBuilder(updateSettings);
	}

	/**
	 * Server messages are ignored while listening.
	 */
	@Override
	public void handleMessage(Server.ServerMessage message)
	{
	}
}
