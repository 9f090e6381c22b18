package com.pelvono.wivi.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvono.wivi.device.VersionMaster;
import com.pelvono.wivi.kitt.KittManager;
import com.pelvono.wivi.kitt.StageDb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class KittJobTest {
	static long count(List<String> log, String line) {
		return log.stream().filter(l -> l.endsWith("stdin: " + line + " => run")).count();
	}

	/** Writes the job with these stages where its download leaves it; answers how many lines su had logged before. */
	static int writeJob(String stages) throws IOException {
		// The platform's part: the app's process id is the JVM's, as on the device.
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		File suLog = new File(System.getenv("SU_LOG"));
		int seen = suLog.exists() ? Files.readAllLines(suLog.toPath()).size() : 0;
		File work = KittManager.getInstance().getWorkDir();
		work.mkdirs();
		Files.write(new File(work, KittConfigTask.CONFIG_NAME).toPath(), ("{\"name\": \"job\", \"stages\": [" + stages + "]}").getBytes());
		return seen;
	}

	static List<String> suLogSince(int seen) throws IOException {
		List<String> all = Files.readAllLines(new File(System.getenv("SU_LOG")).toPath());
		return all.subList(seen, all.size());
	}

	@Test(timeout = 60000)
	public void storedStagesResumeTimeOutAndStopAtMaxFailures() throws Exception {
		int seen = writeJob("{\"name\": \"slow\", \"type\": \"script\", \"exec\": \"sleep 4\", \"timeout\": 1500},"
				+ "{\"name\": \"broken\", \"type\": \"script\", \"exec\": \"false\", \"max_failures\": 2, \"max_failure_action\": \"abort\"},"
				+ "{\"name\": \"after\", \"type\": \"script\", \"exec\": \"true\"}");

		// The download registers the stages in Stages.db; the service started again runs what is stored there.
		new KittConfigTask(42L);
		assertEquals(3, StageDb.getInstance().countStages());
		new KittProcessor().onStart();
		while (StageDb.getInstance().countStages() > 0) Thread.sleep(200);

		List<String> log = suLogSince(seen);
		assertEquals(1, count(log, "sleep 4"));
		// The slow stage's shell was sent kill -15 while it still ran (the stand-in su records kill only).
		Matcher stage = Pattern.compile("su\\[(\\d+)\\] stdin: sleep 4 => run").matcher(String.join("\n", log));
		assertTrue(stage.find());
		assertTrue(log.stream().anyMatch(l -> l.endsWith("stdin: kill -15 " + stage.group(1) + " => recorded")));
		// The broken stage runs max_failures times, then the job is aborted before the last stage.
		assertEquals(2, count(log, "false"));
		assertEquals(0, count(log, "true"));
		assertFalse(KittManager.getInstance().getWorkDir().exists());
	}

	@Test(timeout = 60000)
	public void aStageTimedOutAfterOneOfItsProcessesEndedIsStillKilled() throws Exception {
		// The stage's first sleep has ended when its time is up; the shell still runs the second.
		int seen = writeJob("{\"name\": \"steps\", \"type\": \"script\", \"exec\": \"sleep 2; sleep 3\", \"timeout\": 3000}");
		new KittConfigTask(43L).run();

		String log = String.join("\n", suLogSince(seen));
		Matcher stage = Pattern.compile("su\\[(\\d+)\\] stdin: sleep 2; sleep 3 => run").matcher(log);
		assertTrue(stage.find());
		assertTrue(log, log.contains("stdin: kill -15 " + stage.group(1) + " => recorded"));
	}

	@Test(timeout = 60000)
	public void anAbortedJobLeavesNoStageVersionForLaterChecks() throws Exception {
		// The first stage would bring gadget 2.0; the second needs 3.0 and aborts the job without it.
		writeJob("{\"name\": \"flash\", \"type\": \"script\", \"exec\": \"true\", \"version\": {\"gadget\": \"2.0\"}},"
				+ "{\"name\": \"check\", \"type\": \"script\", \"exec\": \"true\", \"invalidation_action\": \"abort\","
				+ " \"components\": [{\"name\": \"Gadget\", \"key\": \"gadget\", \"min\": \"3.0\"}]}");
		new KittConfigTask(44L);
		assertEquals(0, StageDb.getInstance().countStages());
		assertNull(VersionMaster.getInstance().getVersion("gadget"));
	}
}
