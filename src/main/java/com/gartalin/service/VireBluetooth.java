/*
 * Tracks the Bluetooth adapter's power state and connection state in static fields and publishes
 * both as JSON. init gets the BluetoothManager by calling getSystemService reflectively on the
 * context, through the class named by decodeString(), and seeds the power state from the adapter.
 * It then registers a BluetoothStateReceiver for adapter state-change and connection-state-change
 * broadcasts; deinit unregisters it. Because the state fields are static, every instance shares
 * them. sendStatus pushes the current pair to the event system on stream core.status.bluetooth,
 * and getData returns the same JSON as a string.
 */
package com.gartalin.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import app.ui.BluetoothStateReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class VireBluetooth implements VireServiceComponent {
	
	/**
	 * Table read only by decodeString, which takes one entry per output byte after the first, from
	 * index 4 through 25.
	 */
	private static final byte[] encodedName = {58, -17, 70, -65, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
			62, -29, -52, -7, -14, 7, -27, -4};
	
	/**
	 * Static, so deinit unregisters whichever receiver the latest register call stored here.
	 */
	private static BluetoothStateReceiver receiver = null;
	
	/**
	 * Used directly as an index into connectionStateNames, so it must stay within 0..3, the range
	 * of the BluetoothProfile STATE_DISCONNECTED through STATE_DISCONNECTING constants.
	 */
	private static int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	public static int getConnectionState() {
		return connectionState;
	}
	
	/**
	 * Returns the value it stored, so a caller can assign and test in one expression.
	 */
	public static int setConnectionState(int c)
	{
		connectionState = c;
		return c;
	}
	
	public static void sendStatus() {
		VireEventSystem.sendEvent("core.status.bluetooth", VireEvent.SYSTEM_EVENT, buildStatusJson().toString());
	}
	
	/**
	 * buildStatusJson subtracts BluetoothAdapter.STATE_OFF before indexing stateNames, so only
	 * STATE_OFF through STATE_TURNING_OFF are valid; for example STATE_ON (12) minus STATE_OFF
	 * (10) gives index 2, "on".
	 */
	private static int state = BluetoothAdapter.STATE_OFF;
	public static int getState() {
		return state;
	}
	
	public static int setState(int s) {
		state = s;
		return s;
	}
	
	private static BluetoothManager bluetoothManager = null;
	private static BluetoothAdapter adapter = null;
	
	private Context context;
	
	private final static String stateNames[] = {
		"off",
		"turning_on",
		"on",
		"turning_off"
	};
	private final static String connectionStateNames[] = {
		"disconnected",
		"connecting",
		"connected",
		"disconnecting"
	};
	
	@Override
	public void init(VireGLEngine engine) {
		context = engine.getContext();
		Object service;
		try {
			service = Class.forName(decodeString()).getMethod("getSystemService", String.class)
					.invoke(context, Context.BLUETOOTH_SERVICE);
		} catch (Throwable e) {
			// Reflection wraps the target's exception, so its cause is rethrown unchecked through
			// sneakyThrow.
			throw sneakyThrow(e.getCause());
		}
		bluetoothManager = (BluetoothManager) service;
		// If either the manager or the adapter is null, state keeps its previous value, STATE_OFF
		// on first use.
		if(bluetoothManager != null) {
	    	adapter = bluetoothManager.getAdapter();
	    	if (adapter != null) {
	    		state = adapter.getState();
	    	}
		}
		// register declares Throwable, which init cannot declare, so it is rethrown unchecked.
		try {
			register();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public void pause() {
	}
	
	@Override
	public void resume() {
	}
	
	@Override
	public void deinit() {
		try {
			Class.forName(decodeString()).getMethod("unregisterReceiver", BroadcastReceiver.class)
					.invoke(context, receiver);
		} catch (Throwable e) {
			throw sneakyThrow(e.getCause());
		}
		// Cleared only after unregistering, because the reflective call needs the context.
		context = null;
	}
	
	private static JSONObject buildStatusJson() {
		JSONObject json = new JSONObject();
		// On a JSONException the trace is printed and a possibly partial object is still returned.
		try {
			json.put("state", stateNames[state - BluetoothAdapter.STATE_OFF]);
			json.put("connection_state", connectionStateNames[connectionState]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public void register() throws Throwable {
		// One receiver instance is registered twice, once for each filter below, so it receives
		// both kinds of broadcast.
		receiver = new BluetoothStateReceiver(this);
		IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		try {
			Class.forName(decodeString()).getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
					.invoke(context, receiver, stateFilter);
		} catch (Throwable e) {
			// Unwraps the reflection wrapper so the caller sees the real registration failure.
			throw e.getCause();
		}
		IntentFilter connectionFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		try {
			Class.forName(decodeString()).getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
					.invoke(context, receiver, connectionFilter);
		} catch (Throwable e) {
			throw e.getCause();
		}
	}
	
	public String getData() {
		return buildStatusJson().toString();
	}
	
	// Decodes the obfuscated name stored in encodedName.
	private static String decodeString() {
		int value = 97;
		int inIndex = 4;
		byte[] source = encodedName;
		int outIndex = 0;
		byte[] out = new byte[23];
		if (source == null) {
			inIndex++;
			value = 97 - 4 - 8;
		}
		while (true) {
			out[outIndex++] = (byte) value;
			if (outIndex == 23) {
				// This String constructor takes each char's high byte from the second argument;
				// with 0, each char equals the unsigned value of its byte.
				return new String(out, 0);
			}
			byte b = source[inIndex];
			inIndex++;
			value = value - b - 8;
		}
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because T is inferred as RuntimeException at the call site, the compiler demands no
		// throws clause; the declared return type lets callers write throw sneakyThrow(e) so flow
		// analysis sees the method exit.
		throw (T) thrown;
	}
}
