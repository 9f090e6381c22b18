package com.pelvono.wivi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvono.wivi.R;

/**
 * The main screen: one button for each of the other screens and one for the CoreMini panel
 */
public class MainActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		findViewById(R.id.main_swhwinfo_btn).setOnClickListener(new SwHwInfoClickListener(this));
		findViewById(R.id.main_preferences_btn).setOnClickListener(new PreferenceClickListener(this));
		findViewById(R.id.main_about_btn).setOnClickListener(new AboutClickListener(this));
		findViewById(R.id.main_coremini_btn).setOnClickListener(new CoreMiniClickListener(this));
		findViewById(R.id.main_pending_uploads_btn).setOnClickListener(v -> startActivity(new Intent(this, PendingUploadsActivity.class)));
	}
}
