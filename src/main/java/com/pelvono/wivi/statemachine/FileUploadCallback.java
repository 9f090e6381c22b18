/*
 * Reports how a file upload ended; FileUploadTask calls one of the two methods with the file it
 * sent.
 */
package com.pelvono.wivi.statemachine;

import java.io.File;

public interface FileUploadCallback {
    void onUploadComplete(File pbkPath);
    void onUploadFailed(File pbkPath);
}
