/*
 * Reads kittConfig.json from the Kitt work directory, turns it into registered stages, then runs
 * them. Parsing, validation and registration all happen in the constructor that takes an id, on
 * the caller's thread. run() only executes whatever StageDb holds and then cleans up.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.kitt.KittJob;
import com.pelvono.wivi.kitt.KittManager;
import com.pelvono.wivi.kitt.StageDb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;

class KittConfigTask implements Runnable {
    static final String CONFIG_NAME = "kittConfig.json";

    // Parses the config and registers its stages; run() executes them
    public KittConfigTask(long jobId) {
        KittJob kittJob = null;
        // The do/while(false) lets each parse failure break out with kittJob still null, so the
        // checks below skip registration.
        do {
            File configFile = new File(KittManager.getInstance().getWorkDir(), CONFIG_NAME);
            LogDatabase.output("Kitt", "Parsing config...", false);

            json.parser.JsonParser parser = new json.parser.JsonParser();
            json.JsonObject config;
            try {
                config = (json.JsonObject) parser.parse(new FileReader(configFile), null);
            } catch (FileNotFoundException e) {
                LogDatabase.error("Kitt", "Failed to parse Kitt config: " + e.getMessage());
                break;
            } catch (IOException e) {
                LogDatabase.error("Kitt", "Failed to parse Kitt config: " + e.getMessage());
                break;
            } catch (json.parser.ParseException e) {
                LogDatabase.error("Kitt", "Failed to parse Kitt config: " + e.getMessage());
                break;
            }
            try {
                kittJob = new KittJob(jobId, config);
            } catch (JSONException e) {
                LogDatabase.error("Kitt", "Failed to parse Kitt config: " + e.getMessage());
            } catch (Exception e) {
                LogDatabase.error("Kitt", "Unanticipated exception while parsing Kitt config: " + e.getMessage());
            }
        } while (false);

        if (kittJob == null) {
            return;
        }
        // A config that fails validate() registers nothing and is not logged here.
        if (!kittJob.validate()) {
            return;
        }
        kittJob.registerStages();
    }

    @Override
    public void run() {
        // With no stages, run() skips both execution and cleanup.
        if (StageDb.getInstance().countStages() > 0) {
            KittManager.getInstance().executeStages();
            KittManager.getInstance().cleanup();
            LogDatabase.output("KittProcessor", "Kitt update finished", false);
        }
    }

    /**
     * Builds a task that parses nothing; its run() still executes any stages already in StageDb.
     */
    public KittConfigTask() {}
}
