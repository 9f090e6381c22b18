/*
 * Parses a job's ordered stages from JSON and, before they run, resolves each stage against the
 * installed component versions. validate walks the list once and drops or replaces stages in
 * place. It also records each kept stage's target versions in the shared VersionMaster, so
 * components of later stages in the walk are checked against them. registerStages then hands the
 * resulting list to StageDb in order.
 */
package com.pelvono.wivi.kitt;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.Version;
import com.pelvono.wivi.device.VersionMaster;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONException;

public class KittJob {

	protected String name;
	private final ArrayList stages;

	public boolean validate() {
		LogDatabase.output("KittJob", "Validating " + this.name + "...", false);

		if( this.stages == null || this.stages.isEmpty() ) {
			LogDatabase.error("KittJob", "Failed to validate job " + this.name + ", no stages to validate");
			return false;
		}
		// A ListIterator is used so that remove and set can change the list during the walk.
		final ListIterator iter = this.stages.listIterator();
		while( iter.hasNext() ) {
			final KittStage validated;
			final KittStage stage = (KittStage) iter.next();
			if( ( validated = stage.resolveStage() ) == null ) {
				switch( stage.invalidationAction ) {
					case ABORT:
						LogDatabase.error("KittJob", "Stage " + stage.name + " required validation, but was not valid. Aborting " + this.name + ".");
						// reset is called here and at the normal exit, so it runs whichever way
						// validate ends once versions may have been put.
						VersionMaster.getInstance().reset();
						return false;
					case REMOVE:
						LogDatabase.output("KittJob", "Stage " + stage.name + " was not valid, but " + this.name + " did not require its validation to continue. Removing stage from " + this.name + ", it will not be executed.", false);
						iter.remove();
						break;
				}
			}
			else {
				// validated is either this same stage or one from its alt_stage chain; only an
				// alternate replaces the list entry.
				if( !stage.equals(validated) ) {
					LogDatabase.output("KittJob", "Using alternate stage " + validated.name, false);
					iter.set(validated);
				}

				if( validated.version != null ) {
					for( final String key : (Set<String>) validated.version.keySet() ) {
						VersionMaster.getInstance().putVersion(key, (Version) validated.version.get(key));
					}
				}
			}
		}

		VersionMaster.getInstance().reset();
		return true;
	}

	public KittJob(long jobId, json.JsonObject object) throws JSONException {
		this.name = KittManager.getRequiredString(object, "name");
		this.stages = new ArrayList();

		final ArrayList stagesArr = KittManager.getRequiredArray(object, "stages");
		if( stagesArr.isEmpty() ) {
			throw new JSONException("missing required field: stages");
		}
		for( int index = 0; index < stagesArr.size(); index++ ) {
			final json.JsonObject stageObj = (json.JsonObject) stagesArr.get(index);
			// The array position becomes the stage index, and any alt stages parsed inside it
			// reuse that index.
			this.stages.add(new KittStage(jobId, index, stageObj));
		}
	}

	public void registerStages() {
		for( final KittStage next : (ArrayList<KittStage>) this.stages ) {
			StageDb.getInstance().addStage(next);
		}
	}

}
