/*
 * Starts SwHwInfoActivity from MainActivity when its software and hardware info control is
 * clicked, using the activity as the intent's context.
 */
package com.pelvono.wivi.activity;

import android.content.Intent;
import android.view.View;

/**
 * Handles the click of the Software-Hardware info
 */
class SwHwInfoClickListener implements View.OnClickListener
{
	final MainActivity activity;
	
	SwHwInfoClickListener(final MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent(this.activity, SwHwInfoActivity.class);
		this.activity.startActivity(intent);
	}

}
