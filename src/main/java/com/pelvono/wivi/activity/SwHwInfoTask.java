/*
 * Shows an indeterminate progress dialog, then reads the serial number, build id, chip versions
 * and firmware board and bootloader revisions on a background thread. Each value is handed to the
 * UI thread as a FieldUpdate through publishProgress. onProgressUpdate writes each update into its
 * view, and onPostExecute cancels the dialog once collection ends.
 */
package com.pelvono.wivi.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

import com.pelvono.stAPIFirmwareInfo;
import com.pelvono.wivi.R;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.VnetException;

import java.util.HashMap;

/**
 * This class reads the device information in the background and displays the results in the SwHwInfoActivity
 */
class SwHwInfoTask extends AsyncTask<Void,FieldUpdate,Void>
{
	final SwHwInfoActivity activity;
	private ProgressDialog pd;
	
	SwHwInfoTask(final SwHwInfoActivity activity, final SwHwInfoHandler handler)
	{
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute()
	{
		this.pd = new ProgressDialog(this.activity);
		this.pd.setCancelable(true);
		this.pd.setCanceledOnTouchOutside(true);
		this.pd.setProgressDrawable(this.activity.getResources().getDrawable(R.drawable.progress_blue));
		this.pd.setMessage(this.activity.getText(R.string.loading_vnet_info_txt));
		this.pd.setIndeterminate(true);
		this.pd.show();
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		this.pd.cancel();
	}
	
	@Override
	protected void onProgressUpdate(FieldUpdate ...upds)
	{
		for (FieldUpdate upd : upds)
		{
			upd.view.setText(upd.text);
		}
	}
	
	protected Void collectInfo()
	{
		publishProgress(new FieldUpdate(this.activity.serialView, Integer.toString(DeviceInfo.getSerialNumber())));
		// Letters are stripped from the build id, so an id such as AB12C3 is shown as 123.
		publishProgress(new FieldUpdate(this.activity.buildView, Build.ID.replaceAll("[a-zA-Z]", "")));
		VnetDevice device = VnetDevice.getInstance();
		
		stAPIFirmwareInfo finfo = null;
		HashMap<String,String> chipVersions = null;
		// A VnetException leaves any value not yet read as null, and the null checks below then
		// skip those fields. If only getChipVersions fails, the firmware revisions are still
		// shown.
		try
		{
			finfo = device.getFirmwareInfo();
			chipVersions = device.getChipVersions();
		}
		catch (VnetException ve)
		{
		}
		
		if (chipVersions != null)
		{
			for (String type : chipVersions.keySet())
			{
				// Each chip type key selects its view from deviceInfoViews.
				publishProgress(new FieldUpdate(this.activity.deviceInfoViews.get(type), chipVersions.get(type)));
			}
		}
		
		if (finfo != null)
		{
			// Revisions are shown as major.minor; for example, 2 and 1 give 2.1.
			publishProgress(new FieldUpdate(this.activity.boardRevView, (int)finfo.iBoardRevMajor + "." + (int)finfo.iBoardRevMinor));
			publishProgress(new FieldUpdate(this.activity.bootloaderView, (int)finfo.iBootLoaderVersionMajor + "." + (int)finfo.iBootLoaderVersionMinor));
		}
		
		return null;
	}

	@Override
	protected Void doInBackground(Void... unused)
	{
		return collectInfo();
	}
}
