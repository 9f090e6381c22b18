/*
 * Puts the machine into a single GpsUpload$UploadState on start, sharing the GpsDatabase instance
 * with it.
 */
package com.pelvono.wivi.statemachine;

import com.pelvono.wivi.gps.GpsDatabase;

public class GpsUpload extends StateMachine {
  final GpsDatabase locationStore = GpsDatabase.getInstance();
  
  @Override
  public boolean isBlocked() {
    return false;
  }
  
  @Override
  public void onStart() {
    setState(new GpsUpload$UploadState(this));
  }
}
