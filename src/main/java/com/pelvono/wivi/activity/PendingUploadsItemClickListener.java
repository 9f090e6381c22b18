/*
 * Opens a dialog describing one pending upload event when a list row is clicked. The row position
 * picks the DataEvent from the activity's events list, and the event's fields are written into
 * seven labelled text views. The pre trigger type and size views are filled only for PrePostEvent
 * instances. A new layout and dialog are built on every click.
 */
package com.pelvono.wivi.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvono.wivi.App;
import com.pelvono.wivi.R;
import com.pelvono.wivi.WiViUtils;
import common.util.text.log.LogText;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.PrePostEvent;

/**
 * Shows a dialog with the details of the clicked pending upload event
 */
class PendingUploadsItemClickListener implements AdapterView.OnItemClickListener
{
	final PendingUploadsActivity activity;
	
	PendingUploadsItemClickListener(final PendingUploadsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
	{
		LinearLayout layout = (LinearLayout)View.inflate(this.activity, R.layout.uploadevents_dialog, null);
		layout.setBackgroundColor(Color.WHITE);
		
		TextView timeStampView = (TextView)layout.findViewById(R.id.upload_event_field_1);
		App.whiteText(timeStampView);
		TextView startSectorView = (TextView)layout.findViewById(R.id.upload_event_field_2);
		startSectorView.setTextColor(Color.WHITE);
		TextView endSectorView = (TextView)layout.findViewById(R.id.upload_event_field_3);
		endSectorView.setTextColor(Color.WHITE);
		TextView fileBlockView = (TextView)layout.findViewById(R.id.upload_event_field_4);
		fileBlockView.setTextColor(Color.WHITE);
		TextView cellularUploadView = (TextView)layout.findViewById(R.id.upload_event_field_5);
		cellularUploadView.setTextColor(Color.WHITE);
		TextView wifiUploadView = (TextView)layout.findViewById(R.id.upload_event_field_6);
		wifiUploadView.setTextColor(Color.WHITE);
		TextView uploadStateView = (TextView)layout.findViewById(R.id.upload_event_field_7);
		uploadStateView.setTextColor(Color.WHITE);
		
		TextView preTriggerTypeView = (TextView)layout.findViewById(R.id.upload_event_field_8);
		preTriggerTypeView.setTextColor(Color.WHITE);
		TextView preTriggerSizeView = (TextView)layout.findViewById(R.id.upload_event_field_9);
		preTriggerSizeView.setTextColor(Color.WHITE);
		TextView postTriggerSizeView = (TextView)layout.findViewById(R.id.upload_event_field_10);
		postTriggerSizeView.setTextColor(Color.WHITE);
		
		// pos is used directly as an index into activity.events, so that list must be in the same
		// order as the rows the list shows.
		DataEvent dev = this.activity.events.get(pos);
		
		// The event's id is formatted as the time the event was received.
		timeStampView.setText(LogText.newBuilder("Event Received On: ").append(WiViUtils.formatTimestamp(dev.id)).append(" UTC").toString());
		startSectorView.setText("Start Sector: " + dev.startSector);
		endSectorView.setText("End Sector: " + dev.endSector);
		fileBlockView.setText("FB ID: " + dev.captureBlockIndex);
		cellularUploadView.setText("Upload over 3G?: " + (dev.cellularUpload ? "Yes" : "No"));
		wifiUploadView.setText("Upload over WiFi?: " + (dev.wifiUpload ? "Yes" : "No"));
		uploadStateView.setText("Upload Status: " + this.activity.describeState(dev.state));
		
		// The trigger views are cleared first, so events other than PrePostEvent show them empty.
		preTriggerTypeView.setText("");
		preTriggerSizeView.setText("");
		postTriggerSizeView.setText("");
		
		if (dev instanceof PrePostEvent)
		{
			PrePostEvent ev = (PrePostEvent)dev;
			// A preTriggerType of 0 means a message count and any other value means a time. For
			// example, type 0 with size 50 reads "Pre Trigger Num Msgs/Millisec: 50 Messages", and
			// type 1 with size 200 ends in "200 Millisec".
			preTriggerTypeView.setText(LogText.newBuilder("Pre Trigger Type: ").append(ev.preTriggerType == 0 ? "Messages" : "Time").toString());
			preTriggerSizeView.setText("Pre Trigger Num Msgs/Millisec: " + ev.preTriggerSize + (ev.preTriggerType == 0 ? " Messages" : " Millisec"));
		}
		
		AlertDialog dialog = new AlertDialog.Builder(this.activity)
			.setView(layout)
			.create();
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
