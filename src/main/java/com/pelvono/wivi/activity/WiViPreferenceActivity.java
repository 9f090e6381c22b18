package com.pelvono.wivi.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.view.View;

import com.pelvono.wivi.R;
import com.pelvono.wivi.settings.PreferenceKey;

/**
 * The preferences screen. It edits the "Preferences" file that AppPreferences reads, so each
 * change reaches AppPreferences' listeners.
 */
@SuppressWarnings("deprecation")
public class WiViPreferenceActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The factory is set before the screen inflates its views, so every TextView is recoloured.
		getLayoutInflater().setFactory(new PreferenceViewFactory(this));
		super.onCreate(savedInstanceState);
		
		getPreferenceManager().setSharedPreferencesName("Preferences");
		addPreferencesFromResource(R.xml.preferences);
		
		findPreference(PreferenceKey.SEGMENT_SIZE.key).setOnPreferenceChangeListener(new RangeValidator(this, 1, 255));
	}
	
	/**
	 * Creates the android.widget view of the given name, or returns null so the inflater creates
	 * the view itself.
	 */
	View createCustomView(String name, Context c, AttributeSet a)
	{
		try
		{
			return getLayoutInflater().createView(name, "android.widget.", a);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
