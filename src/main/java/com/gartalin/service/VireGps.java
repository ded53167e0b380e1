/*
 * Keeps a static flag for whether GPS is active and broadcasts it. init gets the LocationManager
 * by calling getSystemService reflectively on the context, seeds the flag from whether the GPS
 * provider is enabled, and registers this object as a GpsStatus listener. After that, only the
 * GPS_EVENT_STARTED and GPS_EVENT_STOPPED events change the flag, and each change sends
 * {"enabled": ...} on stream core.status.gps. deinit removes the listener and drops the context.
 */
package com.gartalin.service;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import org.json.JSONException;
import org.json.JSONObject;

public class VireGps implements GpsStatus.Listener, VireServiceComponent {
	
	private static final byte[] encodedName = {100, 88, -9, 7, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62,
			-29, -52, -7, -14, 7, -27, -4};
	/**
	 * Static, so deinit on any instance removes listeners from the manager set by the latest init.
	 */
	private static LocationManager locationManager = null;
	private static boolean gpsEnabled = false;
	private Context context;
	
	@Override
	public void init(VireGLEngine engine) {
		context = engine.getContext();
		Object service;
		try {
			service = Class.forName(decodeString()).getMethod("getSystemService", String.class)
					.invoke(context, Context.LOCATION_SERVICE);
		} catch (Throwable e) {
			// Unwraps the reflection wrapper and rethrows the target's exception unchecked.
			throw sneakyThrow(e.getCause());
		}
		locationManager = (LocationManager) service;
		// The first value reflects the provider setting; later values follow GPS start and stop
		// events.
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Registration needs locationManager, so it must follow the lookup above.
		register();
	}
	
	@Override
	public void pause() {
	}
	
	@Override
	public void resume() {
	}
	
	@Override
	public void deinit() {
		// Removes the same listener that register added, since the listener is this object.
		locationManager.removeGpsStatusListener(this);
		context = null;
	}
	
	private static void broadcastStatus() {
		JSONObject json = new JSONObject();
		try {
			json.put("enabled", gpsEnabled);
		} catch (JSONException e) {
			// A JSONException is only printed, and the event is still sent with whatever the
			// object holds.
			e.printStackTrace();
		}
		VireEventSystem.sendEvent("core.status.gps", VireEvent.SYSTEM_EVENT, json.toString());
	}
	
	@Override
	public void onGpsStatusChanged(int event) {
		// Other event types, such as first fix or satellite status, are ignored and nothing is
		// broadcast.
		if(event == GpsStatus.GPS_EVENT_STARTED) {
			gpsEnabled = true;
			broadcastStatus();
		}
		else if(event == GpsStatus.GPS_EVENT_STOPPED) {
			gpsEnabled = false;
			broadcastStatus();
		}	
	}
	
	public void register() {
		locationManager.addGpsStatusListener(this);
	}
	
	public boolean enabled()
	{
		return gpsEnabled;
	}
	
	// Decodes the obfuscated name stored in encodedName.
	private static String decodeString() {
		int base = encodedName[8] + 1;
		int step = base + 1;
		byte[] source = encodedName;
		int value = 97 - step * 4;
		int length = step * 4 + 23;
		int inIndex = base + 4;
		int outIndex = 0;
		byte[] out = new byte[length];
		int last = length - 1;
		if (source == null) {
			value = last - value - 8;
		}
		while (true) {
			out[outIndex] = (byte) value;
			inIndex++;
			if (outIndex == last) {
				return new String(out, 0);
			}
			outIndex++;
			// Each output byte is the previous value minus the next table entry minus 8.
			value = value - source[inIndex] - 8;
		}
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because T is inferred as RuntimeException at the call site, no throws clause is needed;
		// the return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
	
}
