/*
 * Polls the pendant button on its own thread. run retries opening the pendant every
 * OPEN_PENDANT_POLLING_RATE ms, and each successful open enters a 50 ms polling loop that
 * debounces the button. When the button is released after a press, the loop broadcasts
 * ACTION_PENDANT_BUTTON_PUSH and sounds the buzzer. pendantOpen and debouncedState are atomics
 * that PlasmaService reads from binder threads. buttonPollLock keeps the service's own
 * getButtonState call from overlapping this loop's call.
 */
package com.pelvono.plasma;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

class PendantThread extends Thread {
	final PlasmaService plasmaService;

	final AtomicBoolean pendantOpen = new AtomicBoolean(false);
	final AtomicBoolean debouncedState = new AtomicBoolean(false);

	static final int OPEN_PENDANT_POLLING_RATE = 2500;
	static final int DEBOUNCE_50MSTICKSNEEDED = 2;
	static final int PRESS_BUZZER_DURATION = 150;
	public final Object buttonPollLock = new Object();

	PendantThread(PlasmaService plasmaService) {
		this.plasmaService = plasmaService;
	}

	void doPendantPolling() {
		// Cleared first so that a failed open leaves the pendant reported as closed.
		pendantOpen.set(false);

		if(!PendantJNI.openPendant()) return;
		pendantOpen.set(true);
		Log.i(PlasmaService.TAG, "Successfully opened pendnat");
				
		// Stops any recording left running from before this open.
		plasmaService.killAllRecording();
		
		try {
			Runtime.getRuntime().exec(new String[]{"su", "0", "alsa_amixer", "-c", "1", "set", "Mic", "36"});
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		int state = 0, lastState = 0, debounceTicks = 0;
		int debounceThreshold = DEBOUNCE_50MSTICKSNEEDED;
		// Keep looping doing our stuff 
		while (true) {			
			synchronized(buttonPollLock) {
				// Get the current pendant button state
				state = PendantJNI.getButtonState();
			}
			// A negative state is a read error, so close the pendant and return; run then waits
			// and tries to reopen it.
			if(state < 0) {
				Log.i(PlasmaService.TAG, "Error reading the pendant!");
				PendantJNI.closePendant();
				pendantOpen.set(false);
				break;
			}
			
			// A state counts as stable after DEBOUNCE_50MSTICKSNEEDED consecutive matching reads.
			// With 2, that is about 100 ms at 50 ms per tick. Any change resets the count.
			if (lastState == state) {
				debounceTicks ++;
				if (debounceTicks == debounceThreshold) {
					boolean oState = debouncedState.get();
					// Non-zero is taken as pressed. The event fires only on the debounced change
					// from pressed to 0, that is, on release.
					if (state == 0) {
						if (oState) {
							Log.i(PlasmaService.TAG, "Pendant button press detected");
							// We pushed the button!
							Intent intent = new Intent(PlasmaService.ACTION_PENDANT_BUTTON_PUSH);
							plasmaService.context.sendBroadcast(intent);
							debouncedState.set(false);
							PendantJNI.setBuzzer(true);
							try {
								Thread.sleep(PRESS_BUZZER_DURATION);
							} catch (InterruptedException e) {
							}
							PendantJNI.setBuzzer(false);
						}
					} else if(!oState) {
						debouncedState.set(true);
					}
					debounceTicks = 0;
				}
			} else {
				debounceTicks = 0;
			}

			// Sleep for a bit so we don't poll as much
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
			
			// Set up for next loop
			lastState = state;
		}
	}

	@Override
	public void run() {
		PendantJNI.load();
		if(!PendantJNI.LOADED) {
			Log.e(PlasmaService.TAG, "Unable to open pendant JNI libraries. Pendant support will be unavailable.");
			return;
		}
		
		// Loops forever, so after the pendant is lost or fails to open it is retried after each
		// sleep.
		while(true) {
			doPendantPolling();
			try {
				Thread.sleep(OPEN_PENDANT_POLLING_RATE);
			} catch (InterruptedException e) {}
		}
	}

}
