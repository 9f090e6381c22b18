/*
 * Single owner of the Timer that watches uploads while the device is in a sleep connection.
 * scheduleTimeout replaces any running timer with one that runs SleepTimeoutTask every 10 s. That
 * task asks the spy to sleep once uploads finish or the timeout lapses.
 */
package com.pelvono.wivi.connection;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.statemachine.VSSALSpy;

import java.util.Timer;
import java.util.TimerTask;

public class SleepConnectionManager
{
    private static SleepConnectionManager instance;

    final VSSALSpy spy;
    final DataEventDatabase dataEvents;
    private Timer timer;

	private SleepConnectionManager(VSSALSpy spy) {
        this.spy = spy;
        this.dataEvents = DataEventDatabase.getInstance();
	}

    /**
     * The spy is used only on the first call. Later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized SleepConnectionManager getInstance(VSSALSpy spy) {
        if (instance == null) {
            instance = new SleepConnectionManager(spy);
        }
        return instance;
    }

	/**
	 * Schedules a task that watches pending uploads during the sleep connection timeout,
     * cancelling any timeout scheduled before.
	 */
	synchronized public void scheduleTimeout(int timeoutMinutes) {
        cancelTimeout();
		timer = new Timer("Sleep Connection Timeout");
		// Minutes are converted to seconds for the task, so 5 becomes 300.
		TimerTask task = new SleepTimeoutTask(this, timeoutMinutes * 60);
		// First check after 10 seconds, then every 10 seconds thereafter
		timer.schedule(task,10000, 10000);
        if (timeoutMinutes == 1) {
            LogDatabase.output("SleepConnectionTimeout", "Sleep connection timeout of one minute scheduled", false);
        }
        else {
            LogDatabase.output("SleepConnectionTimeout", "Sleep connection timeout of " + timeoutMinutes + " minutes scheduled", false);
        }
	}

    /**
     * Stops the timer's thread and any scheduled task. Cancelling an already cancelled Timer has
     * no effect, so repeated calls are harmless.
     */
    synchronized public void cancelTimeout() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
