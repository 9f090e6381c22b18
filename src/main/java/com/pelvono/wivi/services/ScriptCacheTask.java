/*
 * Caches the current script's info once and then logs the script's name; MainLoopThread runs it on
 * its own thread at startup.
 */
package com.pelvono.wivi.services;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.ScriptCache;

class ScriptCacheTask implements Runnable {
    ScriptCacheTask(MainLoopThread thread) {
    }

    @Override
    public void run() {
        // Must come before the name is read so that the log shows the freshly cached script.
        ScriptCache.getInstance().cacheScriptInfo();
        LogDatabase.output(MainService.TAG, "Current script: \"" +
                        ScriptCache.getInstance().getScriptName() + '"',
                false);
    }
}
