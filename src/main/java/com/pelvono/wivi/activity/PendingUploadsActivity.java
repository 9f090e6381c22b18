package com.pelvono.wivi.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.pelvono.wivi.R;
import com.pelvono.wivi.dataevent.DataEvent;
import com.pelvono.wivi.dataevent.DataEventDatabase;

import java.util.ArrayList;

/**
 * Lists the data events that are not uploaded yet; a tap shows the details of one
 * @see UploadEventAdapter
 * @see PendingUploadsItemClickListener
 */
public class PendingUploadsActivity extends Activity
{
	/**
	 * The list the adapter shows, so a row position indexes it.
	 */
	final ArrayList<DataEvent> events = new ArrayList<DataEvent>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pending_uploads);
		
		Cursor c = DataEventDatabase.getInstance().queryNotUploaded();
		while (c.moveToNext())
		{
			this.events.add(DataEventDatabase.readEvent(c));
		}
		c.close();
		
		ListView list = (ListView)findViewById(R.id.pending_uploads_list);
		list.setAdapter(new UploadEventAdapter(this, this, this.events));
		list.setOnItemClickListener(new PendingUploadsItemClickListener(this));
	}
	
	/**
	 * The upload_status codes of the event database.
	 */
	String describeState(int state)
	{
		switch (state)
		{
			case 0: return "Pending";
			case 1:
			case 2:
			case 5: return "Ready";
			case 3: return "Sleep Event Cleared";
			case 4: return "Uploaded";
			case 6: return "Capturing";
			case 7: return "Skipped";
			case 8: return "Sleep Started";
			default: return "Unknown (" + state + ")";
		}
	}
}
