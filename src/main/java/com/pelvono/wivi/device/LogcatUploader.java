/*
 * Runs logcat with -d to write the current Android log into a file under the app's external Logs
 * folder, then records that file as a LOG FileEvent in FileEventDatabase for upload. The work runs
 * in one synchronized method on the shared instance, so calls through getInstance run one at a
 * time.
 */
package com.pelvono.wivi.device;

import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.protocol.client.Client;

import java.io.File;

/**
 * Dumps the Android log (logcat) to a file in the "Logs" folder and queues it for upload, as
 * LogDatabase does with the app's own log.
 */
public class LogcatUploader {

    private static final LogcatUploader instance = new LogcatUploader();

    public static LogcatUploader getInstance() {
        return instance;
    }

    /** @return Whether the dump was queued for upload. */
    public synchronized boolean scheduleLogcatUpload() {
        final long timestamp = System.currentTimeMillis();
        final File logDir = new File(App.getContext().getExternalFilesDir(null), "Logs");
        // The same millisecond value names the file and becomes the event's timestamp.
        final File dump = new File(logDir, timestamp + ".logcat");

        // The folder is created first, since logcat's -f option writes into that path.
        logDir.mkdirs();
        try {
            Process logcat = new ProcessBuilder("logcat", "-d", "-v", "time", "-f", dump.getPath()).start();
            // A nonzero exit code or a missing file both count as failure; exitValue can be read
            // here because waitFor has already returned.
            if (logcat.waitFor() != 0 || !dump.exists()) {
                LogDatabase.error("Logcat", "Failed to dump logcat, exit code " + logcat.exitValue());
                return false;
            }
        } catch (Exception e) {
            LogDatabase.error("Logcat", "Failed to dump logcat: " + e.getMessage());
            return false;
        }

        final FileEvent fileEvent = new FileEvent();
        fileEvent.timestamp = timestamp;
        fileEvent.path = dump.getPath();
        fileEvent.size = dump.length();
        fileEvent.type = Client.UploadStart.Type.LOG;
        // A new event starts with sequence, resume offset and status all at 0.
        fileEvent.sequence = 0L;
        fileEvent.resume = 0L;
        fileEvent.status = 0;
        fileEvent.md5 = WiViUtils.md5OfFile(dump);
        fileEvent.deleteWhenDone = true;
        fileEvent.needToZip = true;

        // When no event is added, the dump is deleted so the folder keeps no file that nothing
        // will upload.
        if (!FileEventDatabase.getInstance().addEventIfNew(fileEvent)) {
            dump.delete();
            LogDatabase.error("Logcat", "Failed to schedule logcat upload");
            return false;
        }

        LogDatabase.output("Logcat", "Logcat upload scheduled", false);
        return true;
    }
}
