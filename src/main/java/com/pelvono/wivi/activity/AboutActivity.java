/*
 * Fills the about screen's text view with the application name, a space and the installed
 * package's version name.
 */
package com.pelvono.wivi.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvono.wivi.R;

/**
 * Shows the application name and version
 */
public class AboutActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		String version;
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A missing package leaves the version empty, so the text ends with the name and a
			// trailing space.
			version = "";
		}
		((TextView)findViewById(R.id.about_text)).setText(getText(R.string.app_name) + " " + version);
	}
}
