/*
 * Parses one stage of a job from JSON and runs it as a root shell command in the Kitt work
 * directory, with an optional timeout, reboot and version check. resolveStage picks this stage or
 * one from its alt stage chain by validating components. execute starts the process, or waits
 * again on a stored pid, and persists pid and status through StageDb so a later pass can resume
 * it. verifyVersions then checks the expected versions and marks the stage done. Stored status
 * goes from 0 (not run) to 1 (executed) to 2 (verified), and KittManager treats any other value as
 * a failure.
 */
package com.pelvono.wivi.kitt;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.Version;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.device.VersionMaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONException;

public class KittStage {

	protected long jobId;
	/**
	 * Position in the job's stages array; an alt stage shares its parent's jobId and index.
	 */
	protected int index;
	protected String name;
	protected StageType type;
	protected String exec;
	/**
	 * Expected version per key after the stage runs; null when the JSON object is absent or empty.
	 */
	protected HashMap version;
	private ArrayList components;
	protected InvalidationAction invalidationAction;
	protected boolean rebootAfter;
	protected int maxFailures;
	protected MaxFailureAction maxFailureAction;
	protected PostFailureAction postFailureAction;
	/**
	 * Milliseconds; only a positive value schedules a kill, so the default of -1 means no timeout.
	 */
	protected long timeout;
	protected KittStage altStage;

	/** Execution status of the stage, for internal purposes only */
	protected int status;

	/** PID during execution, for internal purposes only */
	protected int pid;

	/**
	 * Incremented by KittManager after each failed run and compared with maxFailures.
	 */
	protected int failures;

	protected Timer timer;

	/** Used by {@link #waitForPid} to wait between pid checks */
	private final Object lock = new Object();

	public KittStage(long jobId, int index, json.JsonObject object) throws JSONException {
		this.pid = 0;
		this.failures = 0;
		this.jobId = jobId;
		this.index = index;

		this.name = KittManager.getRequiredString(object, "name");
		// Type names are upper-cased first, so "script" matches SCRIPT; an unknown name throws
		// IllegalArgumentException from Enum.valueOf rather than JSONException.
		this.type = StageType.parse(KittManager.getRequiredString(object, "type").toUpperCase());
		this.exec = KittManager.getRequiredString(object, "exec");

		// Parse versions
		this.version = KittStage.parseVersions(( this.type == StageType.SOFTWARE_UPDATE ) ? KittManager.getRequiredObject(object, "version") : KittManager.getObjectOr(object, "version", (json.JsonObject) null));

		// Parse components
		this.components = new ArrayList();
		// components is optional; a missing array gives an empty list, which resolveStage treats
		// as valid.
		final Iterator iter = KittManager.getArrayOr(object, "components", new json.JsonArray()).iterator();
		while( iter.hasNext() ) {
			final json.JsonObject nextObj = (json.JsonObject) iter.next();
			this.components.add(new KittComponent(nextObj));
		}

		// Defaults to REMOVE when the field is absent, and is matched case-insensitively like the
		// type.
		this.invalidationAction = Enum.valueOf(InvalidationAction.class, KittManager.getStringOr(object, "invalidation_action", InvalidationAction.REMOVE.name()).toUpperCase());

		final Object rebootAfterField;
		boolean rebootAfterVal = false;
		if( object.containsKey("reboot_after") ) {
			rebootAfterField = object.get("reboot_after");
			if( rebootAfterField instanceof String ) {
				// parseBoolean gives true only for "true" in any case, so any other string means
				// no reboot.
				rebootAfterVal = Boolean.parseBoolean((String) rebootAfterField);
			}
			else if( rebootAfterField instanceof Boolean ) {
				rebootAfterVal = (Boolean) rebootAfterField;
			}
			else {
				throw new JSONException("unexpected value for key: " + "reboot_after");
			}
		}
		this.rebootAfter = rebootAfterVal;

		// A missing max_failures means a single attempt; a string or JSON integer is accepted, and
		// a Long is narrowed to int.
		this.maxFailures = KittManager.getInt(object, "max_failures", 1);
		this.maxFailureAction = MaxFailureAction.parse(KittManager.getStringOr(object, "max_failure_action", MaxFailureAction.NEXT_STAGE.name()).toUpperCase());
		this.postFailureAction = PostFailureAction.parse(KittManager.getStringOr(object, "post_failure_action", PostFailureAction.CONTINUE.name()).toUpperCase());

		this.timeout = KittManager.getInt(object, "timeout", -1);

		if( object.containsKey("alt_stage") ) {
			// The alt stage is parsed recursively, so a chain of alternates can be given; the
			// value is cast to a JSON object without a type check.
			this.altStage = new KittStage(jobId, index, (json.JsonObject) object.get("alt_stage"));
		}
	}

	/**
	 * Polls every five seconds until the process is gone, returning -1 if interrupted and 0
	 * otherwise; the exit status of a process waited on this way is never read, so a finished
	 * process counts as success.
	 */
	protected int waitForPid(final int pid) {
		// Schedule the timeout if configured
		if( this.timeout > 0L && WiViUtils.isPidRunning(pid) ) {
			scheduleTimeout(new Date(this.timeout));
		}

		synchronized( this.lock ) {
			while( WiViUtils.isPidRunning(pid) ) {
				try {
					this.lock.wait(5000L);
				} catch( InterruptedException e ) {
					LogDatabase.error("KittStage", "Failed to execute stage " + this.name + ": " + e.getMessage());
					return -1;
				}
			}
		}

		// Cancel timer if it was running
		if( this.timer != null ) {
			this.timer.cancel();
			this.timer = null;
		}
		return 0;
	}

	public boolean execute() {
		int execResult = 0;
		// A nonzero pid means the process was started on an earlier pass and its pid stored, so
		// the stage waits on it rather than starting it again.
		if( this.pid != 0 ) {
			execResult = waitForPid(this.pid);
		}
		else {
			try {
				final ArrayList cmds = new ArrayList();
				cmds.add("cd " + KittManager.getInstance().getWorkDir());
				cmds.add(this.exec);

				final Process executeProc = WiViUtils.startSuProcess(cmds);
				// The pid is taken as a child of this app's process and stored before waiting, so
				// a later pass can resume through waitForPid.
				this.pid = WiViUtils.findChildPid(android.os.Process.myPid());
				StageDb.getInstance().updateIntColumn(this, "pid", this.pid);
				startTimeout();
				// Blocks while the output is logged; any nonzero result is treated as a failed run
				// below.
				execResult = WiViUtils.logProcessOutput(executeProc, "KittStage");
				cancelTimer();
			} catch( IOException e ) {
				LogDatabase.error("KittStage", "Failed to execute stage " + this.name + ": " + e.getMessage());
				execResult = -1;
			} catch( InterruptedException e ) {
				LogDatabase.error("KittStage", "Failed to execute stage " + this.name + ": " + e.getMessage());
				execResult = -1;
			}
		}
		if( execResult != 0 ) {
			return false;
		}
		else {
			// Only the stored status column becomes 1; the in-memory status field is left
			// unchanged.
			StageDb.getInstance().updateIntColumn(this, "status", 1);
			if( this.rebootAfter ) {
				LogDatabase.output("KittStage", "Rebooting after successful execution of stage " + this.name, true);
				// The reboot comes after the status write, so the next pass reads status 1 and
				// runs verifyVersions instead of executing again.
				DeviceInfo.rebootDevice();
			}
		}

		return true;
	}

	/**
	 * Every other field keeps its Java default, with null enums and lists.
	 */
	public KittStage() {
		this.pid = 0;
		this.failures = 0;
	}

	/**
	 * Defaults differ from the JSON ones: three attempts, ABORT at the limit, and a reboot after
	 * software updates. With no components or versions, resolveStage returns this stage and
	 * verifyVersions only marks it done.
	 */
	public KittStage(long jobId, String name, StageType type, String exec) {
		this.pid = 0;
		this.failures = 0;
		this.jobId = jobId;
		this.index = 0;
		this.name = name;
		this.exec = exec;
		this.type = type;

		this.invalidationAction = InvalidationAction.REMOVE;
		this.rebootAfter = type == StageType.SOFTWARE_UPDATE;
		this.maxFailures = 3;
		this.maxFailureAction = MaxFailureAction.ABORT;
		this.postFailureAction = PostFailureAction.CONTINUE;
		// No timeout
		this.timeout = -1;
	}

	/**
	 * Returns null for a null or empty object; each value must be a JSON string, or the cast
	 * throws.
	 */
	public static HashMap parseVersions(json.JsonObject object) {
		if( object == null || object.isEmpty() ) {
			return null;
		}
		final HashMap versions = new HashMap();

		for( final Object key : object.keySet() ) {
			versions.put((String) key, new Version((String) object.get(key)));
		}
		return versions;
	}

	protected void cancelTimer() {
		if( this.timer != null ) {
			this.timer.cancel();
			this.timer = null;
		}
	}
	protected void scheduleTimeout(Date date) {
		// Nothing is scheduled without a pid; the list holds the pid plus the children found now,
		// so processes started later are not in it.
		if( this.pid != 0 ) {
			final ArrayList pids = new ArrayList();
			pids.add(this.pid);
			WiViUtils.collectChildPids(this.pid, pids);
			this.timer = new Timer();
			this.timer.schedule(new StageCancelTask(this.name, pids), date);
		}
	}

	/**
	 * Returns this stage if every component validates; at the first failure it resolves the alt
	 * stage instead. For example, stage A with alt B with alt C, where A fails and B passes, gives
	 * B; when the chain ends without a passing stage it gives null. Components after the first
	 * failure are not checked.
	 */
	public KittStage resolveStage() {
		// If there are no components, assume we are a valid stage to execute.
		if( this.components != null ) {
			final Iterator iter = this.components.iterator();
			while( iter.hasNext() ) {
				final KittComponent next = (KittComponent) iter.next();
				if( !next.validate() ) {
					return this.altStage == null ? null : this.altStage.resolveStage();
				}
			}
		}
		return this;
	}

	protected void startTimeout() {
		if( this.timeout > 0L ) {
			// The deadline is absolute: a 60000 ms timeout started at time T is stored and
			// scheduled as T + 60000.
			final long timeout = System.currentTimeMillis() + this.timeout;
			StageDb.getInstance().updateLongColumn(this, "timeout", timeout);
			scheduleTimeout(new Date(timeout));
		}
	}

	public boolean verifyVersions() {
		if( this.version != null ) {
			final VersionMaster vm = VersionMaster.getInstance();
			for( final Object next : this.version.keySet() ) {
				final String currentKey = (String) next;
				final String key;
				// key is only the name used in the log message; the lookups use currentKey.
				if( vm.hasFirmware(currentKey) ) {
					key = vm.getFirmwareName(currentKey);
				}
				else {
					key = currentKey;
				}

				boolean verified;
				final Version versionObj = vm.getVersion(currentKey);
				// A key with no current version counts as verified, so only an actual mismatch
				// fails.
				if( versionObj != null ) {
					verified = versionObj.equals(this.version.get(currentKey));
				}
				else {
					verified = true;
				}

				if( !verified ) {
					LogDatabase.error("KittStage", "Failed post-execution version validation - expected {" + key + ", " + ( (Version) this.version.get(currentKey) ).getValue() + "} but was {" + key + ", " + vm.getVersion(currentKey).getValue() + "}");
					return false;
				}
			}
		}

		// Stored status becomes 2 here, also when the stage expects no versions.
		StageDb.getInstance().updateIntColumn(this, "status", 2);
		return true;
	}

	/**
	 * Compares configuration and runtime fields alike, including failures, status and the
	 * components' fetched versions; pid, jobId, altStage and timer are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if( obj == null ) {
			return false;
		}
		if( obj == this ) {
			return true;
		}
		if( KittStage.class != obj.getClass() ) {
			return false;
		}

		final KittStage other = (KittStage) obj;
		if( ( this.name == null ) ? ( other.name != null ) : !this.name.equals(other.name) ) {
			return false;
		}
		if( ( this.components == null ) ? ( other.components != null ) : !this.components.equals(other.components) ) {
			return false;
		}
		if( ( this.type == null ) ? ( other.type != null ) : !this.type.equals(other.type) ) {
			return false;
		}
		if( ( this.version == null ) ? ( other.version != null ) : !this.version.equals(other.version) ) {
			return false;
		}
		if( ( this.exec == null ) ? ( other.exec != null ) : !this.exec.equals(other.exec) ) {
			return false;
		}
		if( ( this.invalidationAction == null ) ? ( other.invalidationAction != null ) : !this.invalidationAction.equals(other.invalidationAction) ) {
			return false;
		}
		if( ( this.maxFailureAction == null ) ? ( other.maxFailureAction != null ) : !this.maxFailureAction.equals(other.maxFailureAction) ) {
			return false;
		}
		if( ( this.postFailureAction == null ) ? ( other.postFailureAction != null ) : !this.postFailureAction.equals(other.postFailureAction) ) {
			return false;
		}
		return this.index == other.index && this.failures == other.failures && this.status == other.status && this.rebootAfter == other.rebootAfter && this.maxFailures == other.maxFailures && this.timeout == other.timeout;
	}

}
