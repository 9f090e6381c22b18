/*
 * Waits for a DownloadStart message and turns it into a running DownloadManager$DownloadState. A
 * start without a sequence registers a new DownloadItem in DownloadDb. For script (vs3zip) or kitt
 * files it also stores the requested behavior and a pending flag in AppPreferences, which
 * DownloadProcessor later reads. A start with a sequence reuses the item already registered under
 * it. The server gets DownloadProceed only after the download state has been built and set;
 * failures are reported through reportResult and leave this state in place.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.download.DownloadDb;
import com.pelvono.wivi.download.DownloadItem;
import com.pelvono.wivi.download.DownloadStatus;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

class DownloadManager$ListenState extends State {
  final DownloadManager manager;

  DownloadManager$ListenState(DownloadManager paramDownloadManager) {
		this.manager = paramDownloadManager;
	}
	
  /**
   * The flag picks the reply: true logs an error and sends DownloadAbort with retry set, while
   * false logs at debug level and sends DownloadComplete.
   */
  private void reportResult(String paramString, boolean paramBoolean) {
    if (paramBoolean) {
      LogDatabase.error(this.manager.getLogTag(), "Failed to initiate download: " + paramString);
      ConnectionManager.getInstance().sendBuilder(Client.DownloadAbort.newBuilder().setError(paramString).setRetry(paramBoolean));
    } else {
      LogDatabase.debug(this.manager.getLogTag(), paramString, false);
      ConnectionManager.getInstance().sendMessage(Client.DownloadComplete.getDefaultInstance());
    } 
  }

  @Override
  public void handleMessage(Server.ServerMessage paramServer$ServerMessage) {
    // All other messages are ignored while listening.
    if (!paramServer$ServerMessage.hasDownloadStart())
      return; 
    Server.DownloadStart server$DownloadStart = paramServer$ServerMessage.getDownloadStart();
    long sequence;
    if (server$DownloadStart.hasSequence()) {
      sequence = server$DownloadStart.getSequence();
    } else {
      // register a new download and use the sequence number generated for it
      sequence = DownloadDb.getInstance().insert(new DownloadItem(server$DownloadStart.getSequence(), server$DownloadStart.getSize(), server$DownloadStart.getMd5().toByteArray(), server$DownloadStart.getName(), DownloadStatus.DOWNLOADING));
      // insert returns the new id, and a negative value means the row could not be added, so no
      // download starts.
      if (sequence < 0L) {
        reportResult("couldn't generate sequence number", true);
        return;
      } 
      // The name suffix decides which pending flag is raised; other file types get no behavior
      // handling.
      if (server$DownloadStart.getName().endsWith("vs3zip")) {
        // IMMEDIATE is used when the server gives no behavior.
        Server.DownloadStart.Behavior server$DownloadStart$Behavior = Server.DownloadStart.Behavior.IMMEDIATE;
        if (server$DownloadStart.hasBehavior()) {
          server$DownloadStart$Behavior = server$DownloadStart.getBehavior();
        } else {
          LogDatabase.output(this.manager.getLogTag(), "Script load initiated with no load behavior specified; defaulting to load immediately", false);
        } 
        // The behavior is saved as its protocol number in string form.
        // DownloadProcessor.cleanupDownload reads it back with getIntPref and Behavior.valueOf.
        AppPreferences.getInstance().setStringPref(PreferenceKey.SCRIPT_LOAD_BEHAVIOR, Integer.toString(server$DownloadStart$Behavior.getNumber()));
        AppPreferences.getInstance().setBooleanPref(PreferenceKey.SCRIPT_LOAD_PENDING, true);
        // The switch only logs. It branches on the enum ordinal, while the stored value uses
        // getNumber.
        switch (server$DownloadStart$Behavior.ordinal()) {
          default:
            LogDatabase.error(this.manager.getLogTag(), "Invalid script load behavior specified");
            break;
          case 1:
            LogDatabase.output(this.manager.getLogTag(), "Script load pending (load after currently pending uploads)", false);
            break;
          case 0:
            LogDatabase.output(this.manager.getLogTag(), "Script load pending (load immediately)", false);
            break;
          case 2:
            LogDatabase.output(this.manager.getLogTag(), "Script load pending (load after all pending uploads)", false);
            break;
        } 
      } else if (server$DownloadStart.getName().endsWith("kitt")) {
        Server.DownloadStart.Behavior server$DownloadStart$Behavior = Server.DownloadStart.Behavior.IMMEDIATE;
        if (server$DownloadStart.hasBehavior()) {
          server$DownloadStart$Behavior = server$DownloadStart.getBehavior();
        } else {
          LogDatabase.output(this.manager.getLogTag(), "Kitt file upgrade initiated with no upgrade behavior specified; defaulting to upgrade immediately", false);
        } 
        AppPreferences.getInstance().setStringPref(PreferenceKey.KITT_UPGRADE_BEHAVIOR, Integer.toString(server$DownloadStart$Behavior.getNumber()));
        AppPreferences.getInstance().setBooleanPref(PreferenceKey.KITT_UPGRADE_PENDING, true);
        switch (server$DownloadStart$Behavior.ordinal()) {
          default:
            LogDatabase.output(this.manager.getLogTag(), "Invalid kitt upgrade behavior specified", false);
            break;
          case 1:
            LogDatabase.output(this.manager.getLogTag(), "Kitt upgrade pending (upgrade after currently pending uploads)", false);
            break;
          case 0:
            LogDatabase.output(this.manager.getLogTag(), "Kitt upgrade pending (upgrade immediately, pause all pending uploads)", false);
            break;
        } 
      } 
    } 
    // Both branches meet here: the item is read back by id, so a resumed download uses its stored
    // name, size and MD5.
    DownloadItem downloadItem = DownloadDb.getInstance().getById(sequence);
    if (downloadItem == null) {
      reportResult("couldn't find download #" + sequence, false);
      return;
    } 
    DownloadDb.getInstance().deleteStaleDownloads(sequence);
    // Without a resume position the download starts at byte 0, which empties any existing file.
    long resumePosition = 0L;
    if (server$DownloadStart.hasResumePosition())
      resumePosition = server$DownloadStart.getResumePosition(); 
    try {
      // The DownloadState constructor runs the space, name and resume checks. Any exception it
      // throws becomes a DownloadAbort with retry, and this state stays current.
      this.manager.setState(new DownloadManager$DownloadState(this.manager, downloadItem, resumePosition));
    } catch (Exception exception) {
      reportResult(exception.getMessage(), true);
      return;
    } 
    // Sent only after the new state is set, so the server starts sending data once the download
    // state is in place.
    ConnectionManager.getInstance().sendBuilder(Client.DownloadProceed.newBuilder().setSequence(sequence));
  }
}
