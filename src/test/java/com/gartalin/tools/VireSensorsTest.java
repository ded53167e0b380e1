/*
 * Drives the engine's sensor slots through ShadowVireJNI and checks that sensor and location
 * readings reach the engine, and that registrations follow the wallpaper's visibility. Slot 4
 * registers and slot 5 unregisters. The ShadowVireJNI call log is what the assertions read, and
 * WallpaperHost hides and shows the wallpaper between the checks.
 */
package com.gartalin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.wallpaper.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Sensors and the position as the wallpaper's engine registers them through slots 4 and 5. */
@RunWith(RobolectricTestRunner.class)
public class VireSensorsTest {
    @Test
    public void registeredSensorsReportUntilUnregisteredAndFollowTheSurfaceBeingHiddenAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager manager = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        LocationManager locations = app.getSystemService(LocationManager.class);
        WallpaperHost host = new WallpaperHost(false);

        // The argument is a sensor type; the call with 0 that follows is what the location
        // assertion below depends on.
        ShadowVireJNI.invokeSlot(4, Sensor.TYPE_ACCELEROMETER);
        ShadowVireJNI.invokeSlot(4, 0);
        // Idles the main looper so any registration work queued there has run before the reading
        // is sent.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1, 2, 3}).setTimestamp(5).build());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(13.5);
        here.setLatitude(52.5);
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // The reading 1, 2, 3 must arrive tagged with the accelerometer's type, which is 1.
        assertTrue(ShadowVireJNI.calls().contains("eventSensors 1 [1.0, 2.0, 3.0]"));
        // Exactly one location call is expected, so a single simulated fix must not be reported
        // twice.
        assertEquals(1, ShadowVireJNI.calls().stream().filter("locationSensor 13.5 52.5"::equals).count());

        // Hiding the wallpaper removes every sensor listener.
        host.visible(false);
        assertTrue(shadowOf(manager).getListeners().isEmpty());
        host.visible(true);
        // Showing it again registers the accelerometer once more without a new slot call.
        assertTrue(shadowOf(manager).hasListener(shadowOf(manager).getListeners().get(0), accelerometer));

        // Slot 5 with the same two arguments undoes both registrations.
        ShadowVireJNI.invokeSlot(5, Sensor.TYPE_ACCELEROMETER);
        ShadowVireJNI.invokeSlot(5, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getListeners().isEmpty());
        // A hide and show after unregistering must not bring back the sensors the engine dropped.
        host.visible(false);
        host.visible(true);
        assertTrue(shadowOf(manager).getListeners().isEmpty());
        host.destroy();
    }
}
