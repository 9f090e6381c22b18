/*
 * Runnable that refreshes ScriptCache's stored script info when run; the owner argument is
 * ignored.
 */
package com.pelvono.wivi.device;

import com.pelvono.wivi.ScriptCache;

class ShutdownRunnable implements Runnable {
    ShutdownRunnable (CoreMiniManager owner) {
    }
    
    @Override
    public void run() {
        ScriptCache cache = ScriptCache.getInstance();
        cache.cacheScriptInfo();
    }
}
