/*
 * Stand-in for the platform's GpsStatus support (host, not rebuilt): Android still serves GpsStatus.Listener to apps
 * that target API 30 or lower, as this app does, by feeding it from GNSS status; Robolectric refuses such listeners
 * above API 30. This shadow registers each listener as a GNSS status callback, so simulateGnssStatusStarted and
 * simulateGnssStatusStopped reach it as GPS_EVENT_STARTED and GPS_EVENT_STOPPED.
 */
package com.gartalin.service;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
  private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<>();

  @Implementation
  protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
    GnssStatus.Callback callback = new GnssStatus.Callback() {
      @Override public void onStarted() { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED); }
      @Override public void onStopped() { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED); }
    };
    callbacks.put(listener, callback);
    return registerGnssStatusCallback(Runnable::run, callback);
  }

  @Implementation
  protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    GnssStatus.Callback callback = callbacks.remove(listener);
    if (callback != null) {
      unregisterGnssStatusCallback(callback);
    }
  }
}
