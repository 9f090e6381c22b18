package com.pelvono.vspy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.pelvono.wivi.App;
import com.pelvono.wivi.c.j;
import com.pelvono.wivi.c.o;
import com.pelvono.wivi.c_2;
import com.pelvono.wivi.h.a;
import com.pelvono.wivi.h.b;

import java.io.File;
import java.util.Timer;

/*
 * Class to manage the Vehicle Spy core library
 * and cicsSpyCE instance.
 */
public class VehicleSpyCore {
    private static final String TAG = "VehicleSpyCore";
    public static final String BASE_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/vspy/";
    private static final int MAX_PROBLEM_LOG_ENTRIES_TO_PRINT = 3;
    private static final long CORE_LOOP_INTERVAL = 5;

    private Timer mCoreUpdateTimer;

    cicsSpyCE obApp = null; // cicsSpyCE instance
    private boolean prevNetworkCommState = false;

    // Writes problem log entries to debug console
    final void syncProblemLog(){

        // The total is read before taking the lock, so it may differ from the entries printed
        // below.
        int numProblems = obApp.getProblemLog().size();
        if( numProblems > 0 ){

            // Print first MAX_PROBLEM_LOG_ENTRIES_TO_PRINT entries
            String log = "[" + numProblems + " total]: ";

            synchronized (obApp) {
                cicsStringArray entries = obApp.getProblemLog();
                for( int i = 0; i < entries.size() && i < MAX_PROBLEM_LOG_ENTRIES_TO_PRINT; i++ )
                {
                    String[] entryMsgSort = entries.at(i).toString().split("\\|");
                    // An entry made only of '|' characters splits to an empty array and is left
                    // out of the printed log.
                    if (entryMsgSort.length != 0) {
                        log += entries.at(i).toString();
                        // The separator is skipped only after the last stored entry, so with 5
                        // entries the output reads "a, b, c, ...".
                        if (i != entries.size()-1)
                            log += ", ";
                    }
                }

                if( entries.size() > MAX_PROBLEM_LOG_ENTRIES_TO_PRINT ) log += "...";

                // Clear problem log
                obApp.getProblemLog().clear();
            }
            Log.e(TAG, "Problem log: " + log);
        }
    }

    public VehicleSpyCore() {
        // Provide SharedPreferences to JNI layer
        SharedPreferences prefs = App.a().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        libvspy.initialize(prefs);
        obApp = cicsSpyCE.MakeNewVSpy(); // Create cicsSpyCE
        obApp.getBaseDirectory().fromJString(BASE_DIRECTORY);
    }
    
    /**
     * goOffline cancels the timer first, so no further core ticks are scheduled once the core is
     * freed. A tick still running holds the core lock, so the core is freed after it ends.
     */
    public synchronized void close() {
        goOffline();
        synchronized (obApp) {
            obApp.free();
        }
    }
    
    public cicsSpyCE getCore() {
        return obApp;
    }
    
    public synchronized void goOffline() {
        if (mCoreUpdateTimer != null) {
            mCoreUpdateTimer.cancel();
            mCoreUpdateTimer = null;
        }
        if (obApp.isRunning()) {
            obApp.stopRunning();
        } 

        // Reset built-in network comm to previous state in App
        a.a().b(b.NETWORK_COMM_ENABLED, prevNetworkCommState);
        try {
            j.a().a(prevNetworkCommState);
        } catch (o e) {
            c_2.a(TAG, "Couldn't change network communication when going offline for live data: " + e.getMessage());
        }
    }
    
    /**
     * Returns false only when the server is down or the connect fails. It returns true if already
     * running, and also when startRunning fails.
     */
    public synchronized boolean goOnline() {
        if (obApp.isRunning()) {
            Log.d(TAG, "Already started");
            return true;
        }
        if (!com.pelvono.neoviserver.a.a().d()) {
            c_2.c(TAG, "neoVI Server is not running");
            return false;
        }

        // Disable all network transmission
        obApp.setDisableAllTransmission(true);

        // Not using simulation mode for this
        obApp.setSimulationModeEnabled(false);

        obApp.setHardwareAccelerationEnabled(false);

        obApp.setRTCSyncEnabled(false);

        if (!obApp.attemptAutomaticRemoteConnect(new cicsString("localhost"))) {
            c_2.c(TAG, "Failed to connect to neoVI server");
            return false;
        }

        if (obApp.startRunning()) {
            mCoreUpdateTimer = new Timer("Core");
            // The core ticks every 5 ms with no initial delay, on the timer's own thread.
            mCoreUpdateTimer.schedule(new VehicleSpyCore$CoreTimerTask(this), 0, CORE_LOOP_INTERVAL);

            // Save state of built-in networking so it can be reset when going offline for live data
            prevNetworkCommState = a.a().a(b.NETWORK_COMM_ENABLED, false);

            // Start built-in networking for messages
            a.a().b(b.NETWORK_COMM_ENABLED, true);
            try {
                j.a().a(true);
            } catch (o e) {
                c_2.a(TAG, "Couldn't enabled network communication when going online for live data: " + e.getMessage());
            }

            Log.d(TAG, "Online");
        } else {
            c_2.c(TAG, "Failed to go online");
        }
        return true;
    }
    
    public synchronized boolean isOnline() {
        if (obApp == null || !obApp.isRunning()) {
            return false;
        }
        return true;
    }

    // Load VSDB file into core
    public synchronized boolean loadCurrentVSDB(cicsStringArray m_arrFilters, cicsStringArray m_arrFiltersUser1, cicsStringArray m_arrFiltersUser2) {
        if (obApp == null) {
            c_2.c(TAG, "Can't load setup: corelib is not initialized");
            return false;
        }

        // Reset to default settings
        libvspy.clMakeNew(obApp.getPtr(), true);

        obApp.resetVS3ZIP();

        // Load DBs
        File vsdb = com.pelvono.wivi.o.a().g();
        if (vsdb == null) {
            c_2.c(TAG, "VSDB file not found - no live data message decodings available");
            return false;
        }
        Log.d(TAG, "Loading VSDB \"" + vsdb.getPath() + "\"");
        // Both tables are cleared so the counts logged below cover only this file.
        obApp.getDbTable().clear();
        obApp.getRxTable().clear();
        if (!obApp.getDBManager().loadMessagesFromVsdb(new cicsString(vsdb.getPath()), false, m_arrFilters, m_arrFiltersUser1, m_arrFiltersUser2)) {
            c_2.c(TAG, "Failed to load VSDB file - no live data message decodings available");
            return false;
        }
        Log.d(TAG, "Loaded " + obApp.getDbTable().size() + " DB messages and " + obApp.getRxTable().size() + " RX messages");
        return true;
    }


}
