/*
 * Supplies list rows for the pending upload events, showing each event's formatted UTC start and
 * end times and its class name as the type. The rows come from the list passed to the constructor,
 * not from ArrayAdapter's own storage.
 */
package com.pelvono.wivi.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvono.wivi.App;
import com.pelvono.wivi.R;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.dataevent.DataEvent;

import java.util.ArrayList;

/**
 * Lists the pending upload events with their start and end times and event type
 */
class UploadEventAdapter extends ArrayAdapter<DataEvent>
{
	final PendingUploadsActivity activity;
	
	ArrayList<DataEvent> events;
	
	public UploadEventAdapter(final PendingUploadsActivity activity, Context c, ArrayList<DataEvent> events)
	{
		super(c, 0);
		this.activity = activity;
		this.events = events;
	}
	
	@Override
	public int getCount()
	{
		// The count comes from the events field rather than from ArrayAdapter's own storage, which
		// the constructor leaves empty.
		return this.events.size();
	}
	
	@Override
	public View getView(final int pos, View v, final ViewGroup parent)
	{
		// A recycled row is reused as it is; a new row is inflated only when v is null.
		if (v == null)
		{
			v = this.activity.getLayoutInflater().inflate(R.layout.upload_list_item, parent, false);
		}
				
		TextView utcStart = (TextView)v.findViewById(R.id.upload_time_start);
		App.whiteText(utcStart);
		TextView utcStop = (TextView)v.findViewById(R.id.upload_time_end);
		utcStop.setTextColor(Color.WHITE);
		TextView eventType = (TextView)v.findViewById(R.id.upload_event_type);
		eventType.setTextColor(Color.WHITE);
		
		long start = this.events.get(pos).utcStart;
		long end = this.events.get(pos).utcEnd;
		// the event type is the class name following the package
		int fullIdx = this.events.get(pos).getClass().toString().indexOf("dataevent.");

		utcStart.setText(WiViUtils.formatTimestamp(start));
		utcStop.setText(WiViUtils.formatTimestamp(end));
		// For a class that prints as class com.pelvono.wivi.dataevent.PrePostEvent, the text after
		// "dataevent." is PrePostEvent.
		eventType.setText(this.events.get(pos).getClass().toString().substring(fullIdx+"dataevent.".length()));
		
		return v;
	}
}
