/*
 * Reacts to download, data-event and device events by queuing ProcessDownloadsTask runs on one
 * single-thread executor, so the runs happen one after another in submission order. onStart
 * registers with DownloadDb, DataEventDatabase and VnetDevice and queues a first run; onStop shuts
 * the executor down and unregisters. A download that reaches DONE has its script or kitt pending
 * flag cleared and its record deleted. Pended script or kitt downloads are moved to DOWNLOADED
 * when certain upload-status changes arrive and no uploads are counted.
 */
package com.pelvono.wivi.statemachine;

import common.util.text.log.LogText;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.dataevent.DataEventDatabase;
import com.pelvono.wivi.dataevent.NamedTimestamp;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.device.VnetRecoveryAction;
import com.pelvono.wivi.download.DownloadDb;
import com.pelvono.wivi.download.DownloadItem;
import com.pelvono.wivi.download.DownloadStatus;
import com.pelvono.wivi.download.DownloadStatusEvent;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadProcessor extends StateMachine implements EventListener {

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  
  final DownloadDb downloadRegistry = DownloadDb.getInstance();
  
  final DataEventDatabase dataEventHub = DataEventDatabase.getInstance();
  
  final VnetDevice deviceManager = VnetDevice.getInstance();
  
  @Override
  public void onEvent(EventSource paramEventSource, Event paramEvent) {
    if (paramEvent instanceof DownloadStatusEvent) {
      DownloadStatusEvent downloadStatusEvent = (DownloadStatusEvent)paramEvent;
      DownloadStatus status = downloadStatusEvent.status;
      if (status == DownloadStatus.DOWNLOADED) {
        // A newly verified download queues a processing run.
        this.executor.execute(new ProcessDownloadsTask(this));
      } else if (status == DownloadStatus.DONE) {
        DownloadItem downloadItem = DownloadDb.getInstance().getById(downloadStatusEvent.id);
        // cleanupDownload handles null itself, so it runs before the null check that guards the
        // delete.
        cleanupDownload(downloadItem);
        if (downloadItem == null)
          return;
        LogDatabase.output(getLogTag(), LogText.of("Finished executing download ").append(downloadItem.name).append(", deleting").toString(), false);
        DownloadDb.getInstance().delete(downloadItem.id);
      } 
      return;
    } 
    // Device recovery actions also queue a run.
    if (paramEvent instanceof VnetRecoveryAction) {
      this.executor.execute(new ProcessDownloadsTask(this));
      return;
    } 
    // Upload-status timestamps matter only while a script load or kitt upgrade is pending; without
    // either flag the event is ignored.
    if (paramEvent instanceof NamedTimestamp && (AppPreferences.getInstance().getBooleanPref(PreferenceKey.SCRIPT_LOAD_PENDING, false) || AppPreferences.getInstance().getBooleanPref(PreferenceKey.KITT_UPGRADE_PENDING, false))) {
      NamedTimestamp namedTimestamp = (NamedTimestamp)paramEvent;
      if (!namedTimestamp.column.equals("upload_status"))
        return; 
      if (namedTimestamp.value != 3L && namedTimestamp.value != 4L)
        return; 
      // i adds up the counts returned by updateStatus, so a run is queued only if at least one row
      // actually moved to DOWNLOADED. For example, two pended kitt items updated gives i = 2 and
      // one queued task.
      int i = 0;
      for (DownloadItem downloadItem : this.downloadRegistry.getByStatus(DownloadStatus.PENDED)) {
        // countUploads(null) is queried again for each item, and an item is released only when it
        // returns 0.
        if ((downloadItem.name.endsWith("vs3zip") || downloadItem.name.endsWith("kitt")) && this.dataEventHub.countUploads(null) == 0)
          i += this.downloadRegistry.updateStatus(downloadItem.id, DownloadStatus.DOWNLOADED); 
      } 
      if (i > 0)
        this.executor.execute(new ProcessDownloadsTask(this)); 
    } 
  }
  
  /**
   * Called when a download is done; clears the pending flag that DownloadManager$ListenState set
   * for its file type.
   */
  void cleanupDownload(DownloadItem download) {
    if (download == null) {
      LogDatabase.debug(getLogTag(), "Failed to handle download cleanup, download was null", false);
      return;
    } 
    if (download.name.endsWith("kitt")) {
      AppPreferences.getInstance().setBooleanPref(PreferenceKey.KITT_UPGRADE_PENDING, false);
      LogDatabase.debug(getLogTag(), "Cleared pending kitt upgrade flag", false);
      Server.DownloadStart.Behavior server$DownloadStart$Behavior = Server.DownloadStart.Behavior.valueOf(AppPreferences.getInstance().getIntPref(PreferenceKey.KITT_UPGRADE_BEHAVIOR, Server.DownloadStart.Behavior.IMMEDIATE.getNumber()));
      // Unless the stored behavior is CURRENTLY_QUEUED, uploads resume through
      // notifyUploadsSkipped. A missing pref falls back to IMMEDIATE's number and so also resumes.
      if (server$DownloadStart$Behavior != Server.DownloadStart.Behavior.CURRENTLY_QUEUED) {
        LogDatabase.output(getLogTag(), "Finished kitt upgrade, resuming uploads", false);
        this.dataEventHub.notifyUploadsSkipped();
      } 
    } else if (download.name.endsWith("vs3zip")) {
      AppPreferences.getInstance().setBooleanPref(PreferenceKey.SCRIPT_LOAD_PENDING, false);
      LogDatabase.debug(getLogTag(), "Cleared pending script flag", false);
    } 
  }
  
  @Override
  public boolean isBlocked() {
    return true;
  }
  
  @Override
  protected void onStart() {
    this.downloadRegistry.addListener(this);
    this.dataEventHub.addListener(this);
    this.deviceManager.addListener(this);
    // A first run is queued at start, without waiting for any event.
    this.executor.execute(new ProcessDownloadsTask(this));
  }
  
  @Override
  public void onStop() {
    // shutdownNow interrupts a running task and drops queued ones. The executor then rejects new
    // tasks, so onStart must not run again on this instance.
    this.executor.shutdownNow();
    this.downloadRegistry.removeListener(this);
    this.dataEventHub.removeListener(this);
    this.deviceManager.removeListener(this);
  }
}
