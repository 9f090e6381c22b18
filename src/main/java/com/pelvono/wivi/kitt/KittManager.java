package com.pelvono.wivi.kitt;

import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.device.DeviceInfo;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.download.DownloadDb;
import com.pelvono.wivi.download.DownloadStatus;
import com.pelvono.wivi.hid.HidConnection;
import com.pelvono.neoviserver.NeoVIServerManager;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class KittManager {

	private static KittManager instance = null;

	private final File workDir = new File(App.getContext().getFilesDir(), "Kitt");
	public File getWorkDir() {
		return this.workDir;
	}

	public static void shutdown() {
		final VnetDevice vnet = VnetDevice.getInstance();
		if( vnet.isUploading() ) {
			try {
				vnet.stopScript();
				LogDatabase.output("Kitt", "Stopped script to perform kitt file execution", false);
			} catch( IOException e ) {
				LogDatabase.error("Kitt", "Failed to stop script before kitt file execution, proceeding anyways: " + e.getMessage());
			}
		}
		vnet.enterFieldUpgrade();
		HidConnection.getInstance().enterFieldUpgradeMode();
		NeoVIServerManager.getInstance().stop();

		try {
			LogDatabase.output("Kitt", "Pausing 30s for neoVI server shutdown", false);
			Thread.sleep(30000L);
		} catch( InterruptedException e ) {
			LogDatabase.error("Kitt", "Interrupted while pausing after neoVI server shutdown");
		}
	}

	/**
	 * Cleans up after Kitt file execution.
	 * This includes setting the download status as completed, resetting the stage database
	 * and deleting the Kitt directory in the Android app files folder.
	 */
	public synchronized void cleanup() {
		LogDatabase.output("Kitt", "Cleaning up...", false);
		final long downloadSeq = StageDb.getInstance().getFirstDownloadSequence();
		if( downloadSeq > 0L ) {
			DownloadDb.getInstance().updateStatus(downloadSeq, DownloadStatus.DONE);
		}
		else {
			LogDatabase.debug("Kitt", "Failed to get download sequence from stage and update the download status to done", false);
		}
		StageDb.getInstance().clearStages();
		if( !WiViUtils.deleteRecursive(KittManager.getInstance().getWorkDir().getPath()) ) {
			LogDatabase.error("Kitt", "Failed to cleanup Kitt File directory");
		}
	}

	/**
	 * Retrieves each stage in order from the database (sequentially) and executes.
	 * A stage that was already executed verifies its versions when it is retrieved again.
	 */
	public synchronized void executeStages() {
		LogDatabase.output("Kitt", "Preparing stages for execution...", false);
		final long numStages = StageDb.getInstance().countStages();
		KittStage next;
		while( ( next = StageDb.getInstance().getNextStage() ) != null ) {
			boolean cont = true;
			switch( next.status ) {
				case 0:
					LogDatabase.output("Kitt", "Executing " + next.name + " - stage " + ( next.index + 1 ) + " of " + numStages, false);
					// If this is a software update stage, we need to shutdown first
					if( next.type == StageType.SOFTWARE_UPDATE ) {
						KittManager.shutdown();
					}
					cont = next.execute();
					break;
				case 1:
					cont = next.verifyVersions();
					break;
				default:
					cont = false;
					break;
			}

			if( !cont ) {
				next.pid = 0;
				StageDb.getInstance().updateIntColumn(next, "pid", next.pid);
				next.failures++;
				StageDb.getInstance().updateIntColumn(next, "failures", next.failures);
				// Only perform the max failure action when we reach a max failure.
				if( next.failures == next.maxFailures ) {
					switch( next.maxFailureAction ) {
						case ABORT:
							LogDatabase.error("Kitt", "Stage " + next.name + " reached max amount of failure attempts, aborting Kitt job");
							return;
						case NEXT_STAGE:
							LogDatabase.error("Kitt", "Stage " + next.name + " reached max amount of failure attempts, continuing to next stage of Kitt job");
							StageDb.getInstance().updateIntColumn(next, "status", 2);
							break;
					}
				}
				else {
					StageDb.getInstance().updateIntColumn(next, "status", 0);
					switch( next.postFailureAction ) {
						case CONTINUE:
							LogDatabase.output("Kitt", "Stage " + next.name + " failed, trying again (attempt " + next.failures + " of " + next.maxFailures + ")", false);
							break;
						case REBOOT:
							LogDatabase.output("Kitt", "Stage " + next.name + " failed, rebooting Android (attempt " + next.failures + " of " + next.maxFailures + ")", false);
							DeviceInfo.rebootDevice();
							break;
					}
				}
				// Don't re-acquire the device unless we successfully execute.
				continue;
			}

			// If this is a software update stage, re-acquire the device after
			if( next.type == StageType.SOFTWARE_UPDATE ) {
				final VnetDevice vnet = VnetDevice.getInstance();
				vnet.exitFieldUpgrade();
				HidConnection.getInstance().exitFieldUpgradeMode();
			}
		}
		LogDatabase.output("Kitt", "Finished executing all stages", false);
	}

	/**
	 * Retrieves the field from the JSON object as an integer.
	 * @param object the object to obtain the field from
	 * @param key the key corresponding to the field to obtain
	 * @param defaultValue the default value to use when the field is not present
	 * @return the integer value stored in the field, or {@code defaultValue} when the field is not present
	 * @throws JSONException when the field is stored as an invalid type
	 */
	public static int getInt(json.JsonObject object, String key, int defaultValue) throws JSONException {
		if( object.containsKey(key) ) {
			final Object value = object.get(key);
			if( value instanceof String ) {
				return Integer.parseInt((String) value);
			}
			else if( value instanceof Long ) {
				return (int) (long) (Long) value;
			}
			else {
				throw new JSONException("unexpected value for key: " + key);
			}
		}
		return defaultValue;
	}

	private static json.JsonArray getArray(json.JsonObject object, String key) throws JSONException {
		final Object value = object.get(key);
		if( value instanceof json.JsonArray ) {
			return (json.JsonArray) value;
		}
		else {
			throw new JSONException("unexpected value for key: " + key);
		}
	}

	public static json.JsonArray getArrayOr(json.JsonObject object, String key, json.JsonArray defaultArray) throws JSONException {
		return object.containsKey(key) ? KittManager.getArray(object, key) : defaultArray;
	}

	private static json.JsonObject getObject(json.JsonObject object, String key) throws JSONException {
		final Object value = object.get(key);
		if( value instanceof json.JsonObject ) {
			return (json.JsonObject) value;
		}
		throw new JSONException("unexpected value for key: " + key);
	}

	public static json.JsonObject getObjectOr(json.JsonObject object, String key, json.JsonObject defaultObject) throws JSONException {
		return object.containsKey(key) ? KittManager.getObject(object, key) : defaultObject;
	}

	private static String getString(json.JsonObject object, String key) throws JSONException {
		if( !( object.get(key) instanceof String ) ) {
			throw new JSONException("unexpected value for key: " + key);
		}
		return (String) object.get(key);
	}

	public static String getStringOr(json.JsonObject object, String key, String defaultString) throws JSONException {
		return object.containsKey(key) ? KittManager.getString(object, key) : defaultString;
	}

	public static json.JsonArray getRequiredArray(json.JsonObject object, String key) throws JSONException {
		if( !object.containsKey(key) ) {
			throw new JSONException("missing required field: " + key);
		}
		return KittManager.getArray(object, key);
	}

	public static json.JsonObject getRequiredObject(json.JsonObject object, String key) throws JSONException {
		if( !object.containsKey(key) ) {
			throw new JSONException("missing required field: " + key);
		}
		return KittManager.getObject(object, key);
	}

	public static String getRequiredString(json.JsonObject object, String key) throws JSONException {
		if( !object.containsKey(key) ) {
			throw new JSONException("missing required field: " + key);
		}
		return KittManager.getString(object, key);
	}

	public static synchronized KittManager getInstance() {
		if( KittManager.instance == null ) {
			KittManager.instance = new KittManager();
		}

		return KittManager.instance;
	}

}
