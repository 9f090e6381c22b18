/*
 * Checks that creating MainService starts every state machine in its serviceMachines set, and that
 * destroying it stops all of them, including the capture timer of the VSSALSpy machine. The set is
 * copied right after create, so the checks after destroy still reach the same machines whatever
 * the service does to its own set.
 */
package com.pelvono.wivi.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.statemachine.StateMachine;
import com.pelvono.wivi.statemachine.VSSALSpy;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	@Test
	public void onDestroyStopsEveryServiceMachine() throws Exception {
		// The device's "plasma" system service and its logger card (an empty card: no script loaded).
		StandIns.registerPlasma();
		// The card image grows to at least 1 << 20 = 1,048,576 bytes; Math.max keeps a larger
		// existing image as it is, so it never shrinks.
		try (RandomAccessFile card = new RandomAccessFile(System.getenv("MMIO_SD_IMAGE"), "rw")) {
			card.setLength(Math.max(card.length(), 1 << 20));
		}

		ServiceController<MainService> controller = Robolectric.buildService(MainService.class);
		Set<StateMachine> machines = new HashSet<>((Set<StateMachine>) controller.create().get().serviceMachines);
		// An empty set would let both loops below pass without checking anything.
		assertFalse(machines.isEmpty());
		for (StateMachine machine : machines) {
			assertTrue(machine.getClass().getSimpleName() + " started", machine.isActive());
		}

		controller.destroy();
		for (StateMachine machine : machines) {
			assertFalse(machine.getClass().getSimpleName() + " stopped", machine.isActive());
		}
		// VSSALSpy's capture timer (running while no script does) goes with it: it takes no further task.
		Timer captureTimer = ReflectionHelpers.getField(machines.stream().filter(VSSALSpy.class::isInstance).findFirst().get(), "captureTimer");
		// java.util.Timer.schedule throws IllegalStateException once the timer has been cancelled,
		// so this passes only if destroy cancelled it.
		assertThrows(IllegalStateException.class, () -> captureTimer.schedule(new TimerTask() {
			@Override
			public void run() {}
		}, 0));
	}
}
