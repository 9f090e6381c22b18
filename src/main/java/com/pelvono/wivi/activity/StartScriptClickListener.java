package com.pelvono.wivi.activity;

import android.view.View;
import android.widget.Toast;

import com.pelvono.wivi.device.VnetDevice;

import java.io.IOException;

/**
 * Handles the click of the start image of the coremini panel: starts the script on the device
 * @see CoreMiniClickListener
 */
class StartScriptClickListener implements View.OnClickListener
{
	final CoreMiniClickListener owner;
	
	StartScriptClickListener(final CoreMiniClickListener owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		// The device call blocks, so it runs off the UI thread; the result is shown back on it.
		new Thread(() -> {
			String result;
			try
			{
				VnetDevice.getInstance().startScript();
				result = "Script started";
			}
			catch (IOException e)
			{
				result = "Failed to start script: " + e.getMessage();
			}
			final String text = result;
			this.owner.activity.runOnUiThread(() -> Toast.makeText(this.owner.activity, text, Toast.LENGTH_LONG).show());
		}).start();
	}
}
