/*
 * Pairs a text view with the text to put in it, for SwHwInfoTask's progress updates.
 */
package com.pelvono.wivi.activity;

import android.widget.TextView;

class FieldUpdate
{
	final public TextView view;
	final public String text;
	
	public FieldUpdate(TextView view, String text)
	{
		this.view = view;
		this.text = text;
	}
}
