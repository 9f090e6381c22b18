/*
 * Receives the data of one download into a file and checks it. The constructor, called from
 * DownloadManager$ListenState, prepares a directory named by the download id, checks free space
 * and the file name, and opens the file at the resume position. handleMessage then appends each
 * DownloadPacket and sends throttled byte-count acks. On reaching the expected size it compares
 * the file's MD5 with the one held in the DownloadItem. Write failures and completion both hand
 * the owner a new DownloadManager$ListenState, and onExit closes the file that the constructor
 * opened.
 */
package com.pelvono.wivi.statemachine;

import common.util.text.log.LogText;

import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.connection.ConnectionManager;
import com.pelvono.wivi.download.DownloadDb;
import com.pelvono.wivi.download.DownloadItem;
import com.pelvono.wivi.download.DownloadStatus;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

class DownloadManager$DownloadState extends State {
  private final DownloadItem download;
  
  private final File file;
  
  /**
   * Opened in "rw" mode by the constructor and kept open for the whole state. Writes land at its
   * file pointer, which therefore also counts the total bytes in the file.
   */
  private final RandomAccessFile randomAccessFile;
  
  /**
   * Time of the last progress ack in epoch milliseconds. Starting at 0 means the first packet that
   * doesn't finish the download always sends an ack.
   */
  private long lastProgressTime;
  
  final DownloadManager owner;
  
  public DownloadManager$DownloadState(DownloadManager paramDownloadManager, DownloadItem paramDownloadItem, long paramLong) throws Exception {
		this.owner = paramDownloadManager;
    this.download = paramDownloadItem;
    // Each download gets its own directory named by its id. For example, id 42 writes to
    // Downloads/42/<name> under the manager's directory.
    File downloadDir = new File(paramDownloadManager.downloadDirectory, Long.toString(paramDownloadItem.id));
    if (!downloadDir.exists())
      downloadDir.mkdirs(); 
    // Compares usable space with the whole download size, whatever the resume position.
    if (downloadDir.getUsableSpace() < paramDownloadItem.size)
      throw new Exception(LogText.of("not enough free space to complete download: ").append(paramDownloadItem.size).append(" requested, ").append(downloadDir.getUsableSpace()).append(" available").toString()); 
    this.file = new File(downloadDir, paramDownloadItem.name);
    // Appending the separator keeps a sibling directory from passing the prefix test: base .../12
    // would accept .../123/x, while .../12/ does not. A name such as ../x canonicalizes outside
    // the directory and is rejected.
    String basePath = downloadDir.getCanonicalPath();
    if (!basePath.endsWith(File.separator))
      basePath = basePath + File.separator;
    if (!this.file.getCanonicalPath().startsWith(basePath))
      throw new Exception(LogText.of("invalid download file name: ").append(paramDownloadItem.name).toString());
    // "rw" mode creates the file if it is missing.
    this.randomAccessFile = new RandomAccessFile(this.file, "rw");
    if (paramLong != 0L) {
      if (!this.file.exists())
        throw new Exception("resume position " + paramLong + " specified, but file doesn't exist"); 
      // A resume point may not lie past the data already on disk. For example, with 1000 bytes
      // stored, a resume at 1500 is refused.
      if (paramLong > this.randomAccessFile.length())
        throw new Exception("resume position " + paramLong + " specified, but file length is only " + this.randomAccessFile.length()); 
    } 
    // Truncating to the resume position drops any bytes beyond it, and position 0 empties the
    // file, so new packets continue exactly at the resume point.
    this.randomAccessFile.getChannel().truncate(paramLong);
    this.randomAccessFile.seek(paramLong);
    LogDatabase.output(paramDownloadManager.getLogTag(), LogText.of("Downloading \"").append(paramDownloadItem.name).append("\" (").append(paramLong).append("/").append(paramDownloadItem.size).append(")").toString(), false);
  }

  @Override
  public void handleMessage(Server.ServerMessage paramServer$ServerMessage) {
    // Only download packets matter in this state; other server messages are ignored.
    if (!paramServer$ServerMessage.hasDownloadPacket())
      return; 
    Server.DownloadPacket server$DownloadPacket = paramServer$ServerMessage.getDownloadPacket();
    long bytesWritten;
    try {
      this.randomAccessFile.write(server$DownloadPacket.getData().toByteArray());
      // The file pointer after the write is the total length so far, including any resumed prefix.
      bytesWritten = this.randomAccessFile.getFilePointer();
    } catch (IOException iOException) {
      String str = LogText.of("Failed to write downloaded file data: ").append(iOException.getMessage()).toString();
      LogDatabase.error(this.owner.getLogTag(), str);
      // On a write error the server is asked to abort with retry, and the state returns to
      // listening. The bytes already written are left in the file.
      ConnectionManager.getInstance().sendBuilder(Client.DownloadAbort.newBuilder().setError(str).setRetry(true));
      this.owner.setState(new DownloadManager$ListenState(this.owner));
      return;
    } 
    // Completion is judged by byte count, so a packet that overshoots the expected size still
    // triggers the check.
    if (bytesWritten >= this.download.size) {
      byte[] arrayOfByte = WiViUtils.md5OfFile(this.file);
      // The MD5 of the whole file must equal the digest stored when the download was registered.
      // Only then is the item marked DOWNLOADED, the status DownloadProcessor acts on in a
      // DownloadStatusEvent, and superseded downloads are deleted.
      if (Arrays.equals(this.download.md5, arrayOfByte)) {
        LogDatabase.output(this.owner.getLogTag(), LogText.of("Downloading \"").append(this.download.name).append("\" 100%").toString(), false);
        ConnectionManager.getInstance().sendMessage(Client.DownloadComplete.getDefaultInstance());
        DownloadDb.getInstance().updateStatus(this.download.id, DownloadStatus.DOWNLOADED);
        DownloadDb.getInstance().deleteSupersededDownloads();
      } else {
        LogDatabase.error(this.owner.getLogTag(), LogText.of("Failed to download \"").append(this.download.name).append("\", MD5 doesn't match").toString());
        // A mismatch leaves the stored status unchanged and asks the server to retry.
        ConnectionManager.getInstance().sendBuilder(Client.DownloadAbort.newBuilder().setError("MD5 mismatch").setRetry(true));
      } 
      this.owner.setState(new DownloadManager$ListenState(this.owner));
      return;
    } 
    long now = System.currentTimeMillis();
    // Acks and progress logs go out at most once per 5000 ms. The percentage uses integer
    // division: 2,500,000 of 10,000,000 bytes logs 25%.
    if (now - this.lastProgressTime > 5000L) {
      ConnectionManager.getInstance().sendBuilder(Client.DownloadPacketAck.newBuilder().setBytesReceived(bytesWritten));
      this.lastProgressTime = now;
      LogDatabase.output(this.owner.getLogTag(), LogText.of("Downloading \"").append(this.download.name).append("\" ").append(bytesWritten * 100L / this.download.size).append("%").toString(), false);
    } 
  }

  @Override
  public void onEnter() {}
  
  @Override
  public void onExit() {
    try {
      // Closing here releases the file handle on every exit from this state; errors from close are
      // ignored.
      this.randomAccessFile.close();
    } catch (IOException iOException) {}
  }
}
