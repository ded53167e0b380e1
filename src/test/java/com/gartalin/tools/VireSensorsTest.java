package com.gartalin.tools;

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
import com.gartalin.engine.VireGLEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class VireSensorsTest {
    @Test
    public void registeredSensorsReportUntilUnregisteredAndFollowPauseAndResume() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager manager = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        LocationManager locations = app.getSystemService(LocationManager.class);
        VireSensors sensors = new VireSensors(new VireGLEngine(app, "{}"));

        sensors.register(Sensor.TYPE_ACCELEROMETER);
        sensors.register(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1, 2, 3}).setTimestamp(5).build());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(13.5);
        here.setLatitude(52.5);
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowVireJNI.calls().contains("eventSensors 1 [1.0, 2.0, 3.0]"));
        assertTrue(ShadowVireJNI.calls().contains("locationSensor 13.5 52.5"));

        sensors.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(manager).hasListener(sensors));
        sensors.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).hasListener(sensors, accelerometer));

        sensors.unregister(Sensor.TYPE_ACCELEROMETER);
        sensors.unregister(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(manager).hasListener(sensors));
        sensors.pause();
        sensors.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(manager).hasListener(sensors));
    }
}
