/*
 * Uploads stored GPS fixes while the GpsUpload machine is in this state. Entering it subscribes to
 * GpsDatabase and queues a GpsUploadTask, and each LocationEvent queues another on the same
 * single-thread executor, so runs never overlap. A LocationAck deletes fixes up to its maxId.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.gps.LocationEvent;
import com.pelvono.wivi.protocol.server.Server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class GpsUpload$UploadState extends State implements EventListener {
  long lastMaxId;
  
  final GpsUpload upload;
  
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  
  GpsUpload$UploadState(GpsUpload paramGpsUpload) {
    this.upload = paramGpsUpload;
  }
  
  @Override
  public void onEnter() {
    this.upload.locationStore.addListener(this);
    this.executor.execute(new GpsUploadTask(this, null));
  }
  
  @Override
  public void onEvent(EventSource paramEventSource, Event paramEvent) {
    if (paramEvent instanceof LocationEvent)
      this.executor.execute(new GpsUploadTask(this, null)); 
  }
  
  @Override
  public void handleMessage(Server.ServerMessage message) {
    if (!message.hasLocationAck())
      return; 
    Server.LocationAck locationAck = message.getLocationAck();
    this.upload.locationStore.deleteUpTo(locationAck.getMaxId());
  }
  
  @Override
  public void onExit() {
    this.upload.locationStore.removeListener(this);
    // The executor is shut down along with the state, so each new UploadState brings its own.
    this.executor.shutdownNow();
  }
}
