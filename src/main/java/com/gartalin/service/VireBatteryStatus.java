/*
 * Keeps the last battery level, scale, status and plug type in static fields, and turns them into
 * a JSON status. That status is either sent as a "core.status.battery" system event or returned by
 * getData. init registers a BatteryReceiver, built with this component, for ACTION_BATTERY_CHANGED
 * on the engine context, and deinit unregisters it. The static setters store the values that
 * buildStatusJson reads. Registration reaches its method reflectively, on a class named by a
 * string decoded at run time.
 */
package com.gartalin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import app.ui.BatteryReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class VireBatteryStatus implements VireServiceComponent
{
	private static int batteryLevel = 0;
	/**
	 * The scale starts at 1, so the level division has a nonzero divisor before any real scale is
	 * set.
	 */
	private static int batteryScale = 1;
	private static int batteryStatus = 1;
	private static int plugType = 0;
	private BatteryReceiver batteryReceiver = null;
	private Context context;
	/**
	 * Indexed by batteryStatus. Indexes 2 to 5 match BatteryManager's CHARGING, DISCHARGING,
	 * NOT_CHARGING and FULL; 0 and 1 give an empty name.
	 */
	private static final String statusNames[] = {"", "", "charging", "discharging", "not_charging", "full"};
	
	private static JSONObject buildStatusJson() {
		JSONObject json = new JSONObject();
		try {
			// The level is reported as a fraction: level 45 with scale 100 gives 0.45.
			json.put(
					"battery_level"
					,
					((float) batteryLevel / batteryScale)
			);
			json.put("battery_status", statusNames[batteryStatus]);
			// plugType bits follow BatteryManager BATTERY_PLUGGED_*.
			json.put("ac_power", (((plugType & BatteryManager.BATTERY_PLUGGED_AC) != 0)));
			// Each power source is a separate boolean, so AC and USB bits set together report both
			// as true.
			json.put("usb_power", (((plugType & BatteryManager.BATTERY_PLUGGED_USB) != 0)));
			json.put("wireless_power", (((plugType & BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0)));
		} catch (JSONException e) {
			// On a JSON error the object is returned with whatever fields were already set.
			e.printStackTrace();
		}

		return json;
	}
	public static void sendBatteryEvent()
	{
		VireEventSystem.sendEvent("core.status.battery", VireEvent.SYSTEM_EVENT,
				buildStatusJson().toString());
	}
	public static int getPlugType() {
		return plugType;
	}

	/**
	 * Each setter returns the value it just stored.
	 */
	public static int setPlugType(int plugType) {
		VireBatteryStatus.plugType = plugType;
		
		return plugType;
	}

	public static int getBatteryStatus() {
		return batteryStatus;
	}

	public static int setBatteryStatus(int batteryStatus) {
		VireBatteryStatus.batteryStatus = batteryStatus;
		
		return batteryStatus;
	}

	public static int getBatteryScale() {
		return batteryScale;
	}

	public static int setBatteryScale(int batteryScale) {
		VireBatteryStatus.batteryScale = batteryScale;
		
		return batteryScale;
	}

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	public static int setBatteryLevel(int batteryLevel) {
		VireBatteryStatus.batteryLevel = batteryLevel;
		
		return batteryLevel;
	}
	
	public VireBatteryStatus()
	{
	}

	@Override
	public void pause() {}
	
	@Override
	public void resume() {}
	
	@Override
	public void init(VireGLEngine engine) {
		context = engine.getContext();
		batteryReceiver = new BatteryReceiver(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// registerReceiver is looked up reflectively on the decoded class
		try {
			// An offset of -1 makes the decoder start reading the table at index 4.
			Class.forName(decodeString(-1))
					.getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
					.invoke(context, batteryReceiver, filter);
		} catch (Throwable e) {
			throw rethrowUnchecked(e.getCause());
		}
	}

	@Override
	public void deinit() {
		// With no registered receiver, only the context reference is cleared.
		if (batteryReceiver != null) {
			try {
				Class.forName(decodeString(-1))
						.getMethod("unregisterReceiver", BroadcastReceiver.class)
						.invoke(context, batteryReceiver);
			} catch (Throwable e) {
				throw rethrowUnchecked(e.getCause());
			}
			batteryReceiver = null;
		}
		context = null;
	}
	
	public String getData()
	{
		return buildStatusJson().toString();
	}

	// Decodes a string from encodedBytes
	private static String decodeString(int offset) {
		// Produces 23 characters. The first is 97, and each next one is the previous one plus the
		// next table byte minus 8, reading from index offset+5 onward.
		byte[] encB = encodedBytes;
		int c = 97;
		int i = -1;
		int pos = offset + 4;
		byte[] buf = new byte[23];

		if (encB == null) {
			c = 22 + 3 - 8;
		}
		for (;;) {
			i++;
			pos++;
			buf[i] = (byte) c;
			if (i == 22) {
				return new String(buf, 0);
			}
			c = c + encB[pos] - 8;
		}
	}

		  private static final byte[] encodedBytes = { 102, -113, -105, -47, 21, -2,
		    22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27,
		    4 };

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged; the return type
		// only lets callers write "throw".
		throw (T) thrown;
	}

}
