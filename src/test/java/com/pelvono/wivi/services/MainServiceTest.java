package com.pelvono.wivi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvono.plasma.PlasmaManager;
import com.pelvono.plasma.PlasmaService;
import com.pelvono.wivi.statemachine.StateMachine;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	@Test
	public void onCreateStartsEveryServiceMachineAndOnDestroyStopsThem() throws Exception {
		// The device's "plasma" system service and its logger card (an empty card: no script loaded).
		Application app = RuntimeEnvironment.getApplication();
		ShadowContextImpl baseContext = Shadow.extract(app.getBaseContext());
		baseContext.setSystemService(PlasmaManager.PLASMA_SERVICE, new PlasmaManager(new PlasmaService(app)));
		try (RandomAccessFile card = new RandomAccessFile(System.getenv("MMIO_SD_IMAGE"), "rw")) {
			card.setLength(Math.max(card.length(), 1 << 20));
		}

		ServiceController<MainService> controller = Robolectric.buildService(MainService.class);
		MainService service = controller.create().get();

		Set<StateMachine> machines = new HashSet<>((Set<StateMachine>) service.serviceMachines);
		Set<String> names = new TreeSet<>();
		for (StateMachine machine : machines) {
			names.add(machine.getClass().getSimpleName());
			assertTrue(machine.getClass().getSimpleName() + " started", machine.isActive());
		}
		assertEquals(new TreeSet<>(Arrays.asList("CancelUploads", "Diagnostic", "DownloadProcessor", "EventValidator",
				"GpsCapture", "KittProcessor", "License", "LiveData", "RequestUpload", "RequestDataUpload", "RebootLinux",
				"ScriptControl", "ScriptServer", "SetSettings", "SocketApi", "VersionMaster", "VSSALSpy")), names);

		// The service runs in the foreground, its notification on a channel the app created.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));

		controller.destroy();
		for (StateMachine machine : machines) {
			assertFalse(machine.getClass().getSimpleName() + " stopped", machine.isActive());
		}
	}
}
