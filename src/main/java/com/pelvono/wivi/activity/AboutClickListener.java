package com.pelvono.wivi.activity;

import android.content.Intent;
import android.view.View;

/**
 * Handles the click of the about button
 * @see MainActivity
 */
class AboutClickListener implements View.OnClickListener
{
	final MainActivity activity;
	
	AboutClickListener(final MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		// Opens the about screen on top of MainActivity.
		Intent intent = new Intent(this.activity, AboutActivity.class);
		this.activity.startActivity(intent);
	}
}
