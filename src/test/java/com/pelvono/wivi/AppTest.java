/*
 * Checks the crash handler that App installs in onCreate. It is expected to write the exception
 * and its cause to crashReport.log in the app's external files directory. It must then pass the
 * same throwable on to the default handler that was set before onCreate ran. The earlier default
 * handler is restored in finally, so later tests in the JVM keep theirs.
 */
package com.pelvono.wivi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void crashIsReportedAndHandedOn() throws Exception {
		AtomicReference<Throwable> handedOn = new AtomicReference<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		try {
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
			App app = (App) RuntimeEnvironment.getApplication();
			app.onCreate();

			RuntimeException crash = new RuntimeException("boom", new IllegalStateException("cause"));
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			String report = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "crashReport.log").toPath()));
			assertTrue(report.contains("java.lang.RuntimeException: boom"));
			assertTrue(report.contains("IllegalStateException: cause"));
			assertSame(crash, handedOn.get());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
