/*
 * Timer task that, once a stage's deadline passes, sends SIGTERM through a root shell to each
 * listed process that is still running. Errors from running the kill commands are logged at debug
 * level and not rethrown.
 */
package com.pelvono.wivi.kitt;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimerTask;

/**
 * Task used to kill stage execution when timeout is exceeded.
 */
class StageCancelTask extends TimerTask {

	private final String stageName;
	private final ArrayList pids;

	@Override
	public void run() {
		if( this.pids == null || this.pids.isEmpty() ) {
			LogDatabase.debug("KittStage", "Failed to cancel stage execution, no processes to stop", false);
			return;
		}

		LogDatabase.error("KittStage", this.stageName + " timed out");

		// Attempt to kill all processes involved
		final ArrayList cmds = new ArrayList();
		final Iterator iter = this.pids.iterator();
		while( iter.hasNext() ) {
			// Entries are Integers, and each pid is checked first, so processes that already
			// exited get no kill command.
			final int next = (Integer) iter.next();
			if( !WiViUtils.isPidRunning(next) ) {
				LogDatabase.debug("KittStage", "Skipping pid " + next + " of " + this.stageName + ": it was already dead", false);
				continue;
			}
			cmds.add("kill -15 " + next);
		}
		try {
			// If every pid was already dead, the command list is empty when it is passed here.
			WiViUtils.runSuAndWait(cmds);
		} catch( IOException e ) {
			LogDatabase.debug("KittStage", "Failed to terminate stage processes: " + e.getMessage(), false);
		} catch( InterruptedException e ) {
			LogDatabase.debug("KittStage", "Failed to terminate stage processes: " + e.getMessage(), false);
		}
	}

	public StageCancelTask(String name, ArrayList pids) {
		this.stageName = name;
		this.pids = pids;
	}

}
