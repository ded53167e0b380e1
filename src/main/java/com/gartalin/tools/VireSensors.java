package com.gartalin.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireJNI;

import app.ui.SensorStartTask;
import app.ui.SensorStopTask;
import app.ui.SensorToggleRunnable;

/**
 * Sensors the engine asks for through slots 4 and 5. A descriptor is an Android Sensor.TYPE_*
 * value, or 0 for the position from the location providers. Readings go to VireJNI.eventSensors
 * with the descriptor as index, positions to VireJNI.locationSensor. All starting and stopping
 * runs on the main thread.
 */
public class VireSensors implements SensorEventListener, LocationListener
{
	private static final int LOCATION = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final SensorManager sensorManager;
	private final LocationManager locationManager;
	private final SparseArray<Sensor> sensors = new SparseArray<Sensor>();
	/**
	 * One bit per descriptor the engine registered; kept while paused so resume restarts them.
	 */
	private int sensorFlags = 0;
	/**
	 * One bit per descriptor whose listener runs.
	 */
	private int listening = 0;

	public VireSensors(VireGLEngine engine)
	{
		Context context = engine.getContext();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void register(int type)
	{
		if (type >= 0 && type < 32)
			handler.post(new SensorStartTask(this, type));
	}

	public void unregister(int type)
	{
		if (type >= 0 && type < 32)
			handler.post(new SensorStopTask(this, type));
	}

	public void pause()
	{
		handler.post(new SensorToggleRunnable(this, false));
	}

	public void resume()
	{
		handler.post(new SensorToggleRunnable(this, true));
	}

	public static void startSensor(VireSensors s, int type)
	{
		s.sensorFlags |= 1 << type;
		registerSensors(s, 1 << type);
		startSensorListeners(s, 1 << type);
	}

	public static void stopSensor(VireSensors s, int type)
	{
		stopSensors(s, 1 << type);
		s.sensorFlags &= ~(1 << type);
	}

	public static int getSensorFlags(VireSensors s)
	{
		return s.sensorFlags;
	}

	/**
	 * Looks up the default sensor of each flagged type that has none yet; null when the device
	 * lacks it.
	 */
	public static void registerSensors(VireSensors s, int flags)
	{
		for (int type = 1; type < 32; type++)
		{
			if ((flags & (1 << type)) != 0 && s.sensors.get(type) == null && s.sensorManager != null)
				s.sensors.put(type, s.sensorManager.getDefaultSensor(type));
		}
	}

	public static void startSensorListeners(VireSensors s, int flags)
	{
		for (int type = 0; type < 32; type++)
		{
			int bit = 1 << type;
			if ((flags & bit) == 0 || (s.listening & bit) != 0)
				continue;

			if (type == LOCATION)
			{
				if (s.locationManager == null)
					continue;
				try
				{
					// The passive provider would hand on each fix of the others a second time
					for (String provider : s.locationManager.getProviders(true))
						if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
							s.locationManager.requestLocationUpdates(provider, 1000, 0, s);
				}
				catch (SecurityException e)
				{
					Log.e("VireSensors", "No location permission");
					continue;
				}
			}
			else
			{
				Sensor sensor = s.sensors.get(type);
				if (sensor == null || !s.sensorManager.registerListener(s, sensor, SensorManager.SENSOR_DELAY_GAME))
					continue;
			}
			s.listening |= bit;
		}
	}

	/**
	 * Stops the listeners of the flagged descriptors; the flags themselves stay.
	 */
	public static void stopSensors(VireSensors s, int flags)
	{
		for (int type = 0; type < 32; type++)
		{
			int bit = 1 << type;
			if ((flags & s.listening & bit) == 0)
				continue;

			if (type == LOCATION)
				s.locationManager.removeUpdates(s);
			else
				s.sensorManager.unregisterListener(s, s.sensors.get(type));
			s.listening &= ~bit;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		VireJNI.eventSensors(event.sensor.getType(), event.timestamp, event.values);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onLocationChanged(Location location)
	{
		VireJNI.locationSensor(location.getLongitude(), location.getLatitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
}
