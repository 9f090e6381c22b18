/*
 * Lets WiViPreferenceActivity create each inflated view through its createCustomView, then applies
 * App.whiteText to any result that is a TextView.
 */
package com.pelvono.wivi.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvono.wivi.App;

/**
 * This class is used to set the text color of each preference view
 * @see WiViPreferenceActivity
 */
@SuppressLint("NewApi")
class PreferenceViewFactory implements LayoutInflater.Factory
{
	final WiViPreferenceActivity activity;
	PreferenceViewFactory(final WiViPreferenceActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		// A null or non-TextView result is returned unchanged; when the result is null,
		// LayoutInflater falls back to its own view creation.
		View v = this.activity.createCustomView(name, context, attrs);
		if (v instanceof TextView)
		{
			App.whiteText((TextView)v);
		}
		return v;
	}
}
