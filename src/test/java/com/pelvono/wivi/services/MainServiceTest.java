package com.pelvono.wivi.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvono.wivi.device.StandIns;
import com.pelvono.wivi.statemachine.StateMachine;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	@Test
	public void onDestroyStopsEveryServiceMachine() throws Exception {
		// The device's "plasma" system service and its logger card (an empty card: no script loaded).
		StandIns.registerPlasma();
		try (RandomAccessFile card = new RandomAccessFile(System.getenv("MMIO_SD_IMAGE"), "rw")) {
			card.setLength(Math.max(card.length(), 1 << 20));
		}

		ServiceController<MainService> controller = Robolectric.buildService(MainService.class);
		Set<StateMachine> machines = new HashSet<>((Set<StateMachine>) controller.create().get().serviceMachines);
		assertFalse(machines.isEmpty());
		for (StateMachine machine : machines) {
			assertTrue(machine.getClass().getSimpleName() + " started", machine.isActive());
		}

		controller.destroy();
		for (StateMachine machine : machines) {
			assertFalse(machine.getClass().getSimpleName() + " stopped", machine.isActive());
		}
	}
}
