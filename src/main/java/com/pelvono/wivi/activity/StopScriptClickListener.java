package com.pelvono.wivi.activity;

import android.view.View;
import android.widget.Toast;

import com.pelvono.wivi.device.VnetDevice;

import java.io.IOException;

/**
 * Handles the click of the stop image of the coremini panel: stops the script on the device
 * @see CoreMiniClickListener
 */
class StopScriptClickListener implements View.OnClickListener
{
	final CoreMiniClickListener owner;
	
	StopScriptClickListener(final CoreMiniClickListener owner)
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
				VnetDevice.getInstance().stopScript();
				result = "Script stopped";
			}
			catch (IOException e)
			{
				result = "Failed to stop script: " + e.getMessage();
			}
			final String text = result;
			this.owner.activity.runOnUiThread(() -> Toast.makeText(this.owner.activity, text, Toast.LENGTH_LONG).show());
		}).start();
	}
}
