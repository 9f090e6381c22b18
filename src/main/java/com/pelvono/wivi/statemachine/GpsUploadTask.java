/*
 * Runnable whose loop counts the locations from uploadState.lastMaxId, sends the next batch
 * through ConnectionManager and advances lastMaxId. The cursor lives in the shared uploadState, so
 * a later run resumes where this one stopped. The loop ends once the count is 0, or when the
 * thread is interrupted between batches.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.protocol.client.Client;

// Uploads stored GPS locations in batches of up to 100
class GpsUploadTask implements Runnable {
    final GpsUpload$UploadState uploadState;

    GpsUploadTask(GpsUpload$UploadState uploadState,
                         PlaceholderStateS ignoredParam) {
        this.uploadState = uploadState;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("GPS Upload");
        while (!Thread.interrupted()) {
            long dataLeft = uploadState.upload.locationStore.countFrom(uploadState.lastMaxId);
            if (dataLeft == 0) {
                break;
            }
            Client.Location locationsMessage = uploadState.upload.locationStore.getLocations(uploadState.lastMaxId, 100);
            ConnectionManager.getInstance().sendMessage(locationsMessage);
            // Continue after the last id that was sent
            uploadState.lastMaxId = locationsMessage.getId(locationsMessage.getIdCount() - 1) + 1;
        }
    }
}
