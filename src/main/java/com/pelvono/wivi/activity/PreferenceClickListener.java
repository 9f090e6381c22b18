/*
 * Opens WiViPreferenceActivity from MainActivity when the preferences button is clicked, using the
 * held activity as both the intent's context and its starter.
 */
package com.pelvono.wivi.activity;

import android.content.Intent;
import android.view.View;

/**
 * Handles the click of the preferences button
 * @see MainActivity
 */
@SuppressWarnings("deprecation")
class PreferenceClickListener implements View.OnClickListener
{
	PreferenceClickListener(final MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;
	
	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent(this.activity, WiViPreferenceActivity.class);
		this.activity.startActivity(intent);				
	}
}
