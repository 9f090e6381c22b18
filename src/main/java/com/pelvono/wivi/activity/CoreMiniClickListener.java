/*
 * Opens a dialog holding start and stop images when the coremini button is clicked, giving each
 * image its own listener built with this one. A new layout and dialog are created on every click,
 * and the dialog closes on a touch outside it.
 */
package com.pelvono.wivi.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvono.wivi.R;

/**
 * Handles the click of the coremini button
 * @see MainActivity
 */
class CoreMiniClickListener implements View.OnClickListener
{
	final MainActivity activity;
	
	CoreMiniClickListener(final MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.coreminipanel_dialog, null);
		((ImageView)layout.findViewById(R.id.coremini_start_img)).setOnClickListener(new StartScriptClickListener(this));
		((ImageView)layout.findViewById(R.id.coremini_stop_img)).setOnClickListener(new StopScriptClickListener(this));
		
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setView(layout)
			.create();
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
