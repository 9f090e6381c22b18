/*
 * Records GPS fixes into GpsDatabase as a single shared instance that listens to both the Android
 * LocationManager and AppPreferences. onStart subscribes to preference changes and registers for
 * GPS updates, and onStop removes both. A change to the enable flag, minimum time or minimum
 * distance re-registers with the new values. Provider callbacks keep a numeric gpsStatus that
 * getGpsStatus returns.
 */
package com.pelvono.wivi.statemachine;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.pelvono.event.Event;
import com.pelvono.event.EventListener;
import com.pelvono.event.EventSource;
import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.gps.GpsDatabase;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceChangeEvent;
import com.pelvono.wivi.settings.PreferenceKey;

public class GpsCapture extends StateMachine implements LocationListener, EventListener {
  private static GpsCapture instance;
  
  /**
   * Written by the location callbacks and read by getGpsStatus; it is 0 until a callback sets it.
   */
  private int gpsStatus;
  
  private final GpsDatabase locationStore = GpsDatabase.getInstance();
  
  private final LocationManager locationManager = (LocationManager)App.getContext().getSystemService("location");
  
  @Override
  public void onProviderDisabled(String paramString) {
    this.gpsStatus = 3;
    LogDatabase.output(getLogTag(), "GPS disabled", false);
  }
  
  @Override
  public void onProviderEnabled(String paramString) {
    this.gpsStatus = 0;
    LogDatabase.output(getLogTag(), "GPS enabled", false);
  }
  
  private GpsCapture() {}
  
  /**
   * synchronized so that concurrent first calls still create only one instance.
   */
  public static synchronized GpsCapture getInstance() {
    if (instance == null)
      instance = new GpsCapture(); 
    return instance;
  }
  
  private void requestLocationUpdates() {
    // Removing first means repeated calls never stack registrations, and when GPS is disabled no
    // updates remain registered.
    this.locationManager.removeUpdates(this);
    if (AppPreferences.getInstance().getBooleanPref(PreferenceKey.GPS_ENABLED, true)) {
      int minTimeSeconds = AppPreferences.getInstance().getIntPref(PreferenceKey.GPS_MIN_TIME, 30);
      int minDistance = AppPreferences.getInstance().getIntPref(PreferenceKey.GPS_MIN_DISTANCE, 10);
      // The preference is in seconds while the API takes milliseconds, so the default 30 becomes
      // 30000 ms; minDistance is in meters.
      this.locationManager.requestLocationUpdates("gps", minTimeSeconds * 1000L, minDistance, this);
    } 
  }
  
  @Override
  public void onEvent(EventSource paramEventSource, Event paramEvent) {
    if (paramEvent instanceof PreferenceChangeEvent) {
      PreferenceKey preferenceKey = ((PreferenceChangeEvent)paramEvent).key;
      if (preferenceKey == PreferenceKey.GPS_MIN_DISTANCE || preferenceKey == PreferenceKey.GPS_MIN_TIME || preferenceKey == PreferenceKey.GPS_ENABLED) {
        Log.d(getLogTag(), "New GPS update preference accepted");
        requestLocationUpdates();
      } 
    } 
  }
  
  @Override
  public boolean isBlocked() {
    return false;
  }
  
  @Override
  protected void onStart() {
    AppPreferences.getInstance().addListener(this);
    requestLocationUpdates();
  }
  
  @Override
  protected void onStop() {
    AppPreferences.getInstance().removeListener(this);
    this.locationManager.removeUpdates(this);
  }
  
  public int getGpsStatus() {
    return this.gpsStatus;
  }
  
  @Override
  public void onLocationChanged(Location paramLocation) {
    // New fixes are stored only while getLocationCount() returns under 1,000,000.
    if (this.locationStore.getLocationCount() < 1000000L)
      this.locationStore.insert(paramLocation); 
  }
  
  @Override
  public void onStatusChanged(String paramString, int paramInt, Bundle paramBundle) {
    // Available and temporarily unavailable map to the same status; any other code, such as
    // OUT_OF_SERVICE, maps to 0.
    if (paramInt == LocationProvider.TEMPORARILY_UNAVAILABLE || paramInt == LocationProvider.AVAILABLE) {
      this.gpsStatus = 2;
    } else {
      this.gpsStatus = 0;
    } 
  }
}
