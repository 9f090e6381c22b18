package com.pelvono.neoviserver;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;

import java.util.ArrayList;
import java.util.List;

public class NeoVIServerManager
{
	/** Process state polling sleeps for 2^n milliseconds, for n from 0 up to TIMEOUT. We'll
	 * wait no longer than 511 milliseconds for a process to enter the state we're waiting for.
	 */
	private static final int TIMEOUT = 8;
	/**
	 * Created eagerly, so getInstance always returns this same instance.
	 */
	private static final NeoVIServerManager INSTANCE = new NeoVIServerManager();

	public static NeoVIServerManager getInstance()
	{
		return INSTANCE;
	}

	/* Check if server is running by looking for a listener on its port.
	 */
	public boolean isRunning()
	{
		List<String> commandOutput = new ArrayList<String>();
		try
		{
			// Any listening socket on port 27501 counts as running, whether or not the neoVI
			// Server owns it.
			WiViUtils.runSuCommand("netstat -l tcp | busybox grep 27501 | busybox grep LISTEN", commandOutput);
		}
		catch (Exception e)
		{
			LogDatabase.error("NeoVIServer", "Unable to determine if native neoVI Server is running: " + e.getMessage());
			// If the check itself fails, this reads as not running, so waiting for a stop succeeds
			// on the first poll.
			return false;
		}

		// If we got a result from the netstat | grep, then we know something's using the port we need.
		return !commandOutput.isEmpty();
	}

	/** Wait for the process state to complete some transition.
	 * @param expectRunning Flag whether the server is expected to be running after the state change (true) or be off
	 *                      (false).
	 * @return True if the state change was detected, false otherwise.
	 */
	private boolean waitForState(boolean expectRunning)
	{
		// Sleeps of 1, 2, 4 up to 256 ms add up to 511 ms at most. This does not count the time
		// spent in isRunning.
		for (int timeoutScalar = 0; timeoutScalar <= TIMEOUT; ++timeoutScalar)
		{
			try
			{
				// Sleeping comes before the first check, so detection always takes at least 1 ms.
				Thread.sleep((int)Math.pow(2, timeoutScalar));
			}
			catch (InterruptedException e)
			{
				LogDatabase.debug("NeoVIServer", "Interrupted exception when checking process state of neoVI Server: "
						+ e.getMessage(), false);
				return false;
			}
			if (isRunning() == expectRunning)
			{
				// 2^(n+1) - 1 is the total sleep so far. For example, detection at n = 3 reports
				// 1+2+4+8 = 15 ms.
				LogDatabase.debug("NeoVIServer", "neoVI Server " + (expectRunning ? "started " : "stopped ") + "in "
						+ (int)(Math.pow(2, timeoutScalar + 1) - 1) + "ms", false);
				return true;
			}
		}

		return false;
	}

	/** Start the neoVI Server daemon process and wait until the process has started.
	 * @return True on success, false on any directly-discovered failure.
	 */
	public boolean start()
	{
		LogDatabase.debug("NeoVIServer", "Starting native neoVI Server", false);
		try
		{
			List<String> commandList = new ArrayList<String>();
			commandList.add("setprop ctl.start neoviserver");
			// The setprop call only asks init to start the service. Success is judged by the port
			// polling below.
			WiViUtils.runSuAndWait(commandList);
		}
		catch (Exception e)
		{
			LogDatabase.error("NeoVIServer", "Couldn't start native neoVI Server: " + e.getMessage());
			return false;
		}

		return waitForState(true);
	}

	/** Stop the neoVI Server daemon process and wait until the process has exited.
	 * @return True on success, false on any directly-discovered failure.
	 */
	public boolean stop()
	{
		LogDatabase.debug("NeoVIServer", "Stopping native neoVI Server", false);
		try
		{
			List<String> commandList = new ArrayList<String>();
			commandList.add("setprop ctl.stop neoviserver");
			WiViUtils.runSuAndWait(commandList);
		}
		catch (Exception e)
		{
			LogDatabase.error("NeoVIServer", "Couldn't stop native neoVI Server: " + e.getMessage());
			return false;
		}

		return waitForState(false);
	}
}
