/*
 * Runs the download protocol as a state machine that starts in DownloadManager$ListenState and
 * moves into DownloadManager$DownloadState for each transfer.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.App;
import com.pelvono.wivi.WiViUtils;

import java.io.File;

public class DownloadManager extends StateMachine {

	final File downloadDirectory;

	public DownloadManager() {
		
		String oldDownloadsPath = new File(App.getContext().getFilesDir(), "DownloadManager").getPath();
		// Deletes the DownloadManager folder under internal storage on every construction. Files
		// are written under the Downloads folder of external files storage.
		WiViUtils.deleteRecursive(oldDownloadsPath);

		downloadDirectory = new File(App.getContext().getExternalFilesDir(null), "Downloads");
	}

	@Override
	public boolean isBlocked() {
		return true;
	}

	@Override
	protected void onStart() {
		setState(new DownloadManager$ListenState(this));
	}

}
