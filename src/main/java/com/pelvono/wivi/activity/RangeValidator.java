/*
 * Rejects a preference change whose string value is not an integer within the configured bounds,
 * and shows a toast with the range. Returning false keeps the old preference value.
 */
package com.pelvono.wivi.activity;

import android.content.Context;
import android.preference.Preference;
import android.widget.Toast;

/**
 * Preference change listener that validates that the new value is an integer within a range
 */
class RangeValidator implements Preference.OnPreferenceChangeListener
{
	private final int minValue;
	private final int maxValue;
	private final Context context;
	
	public RangeValidator(Context context, int minValue, int maxValue)
	{
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	@Override
	public boolean onPreferenceChange(Preference object, Object newValue)
	{
		// Values that are not strings are accepted without any check.
		if (!(newValue instanceof String)) return true;
		
		final int v;
		try
		{
			v = Integer.parseInt((String)newValue);
		}
		catch (NumberFormatException nfe)
		{
			Toast.makeText(context, "Input must be between " + this.minValue + " and " + this.maxValue, 5000).show();
			return false;
		}
		
		// The bounds may be given in either order. With min 10 and max 1 the else branch accepts 1
		// to 10, and with equal bounds only that one value passes.
		if (this.maxValue > this.minValue)
		{
			if (!(v >= this.minValue && v <= this.maxValue))
			{
				Toast.makeText(context, "Input must be between " + this.minValue + " and " + this.maxValue, 5000).show();
				return false;
			}
		}
		else
		{
			if (!(v >= this.maxValue && v <= this.minValue))
			{
				Toast.makeText(context, "Input must be between " + this.minValue + " and " + this.maxValue, 5000).show();
				return false;
			}			
		}
		return true;
	}
}
