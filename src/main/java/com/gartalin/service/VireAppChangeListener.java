/*
 * Forwards package install, removal and replacement broadcasts to the engine's event system as
 * application-update events, and drops the native widgets of a removed package. init registers
 * this receiver on the engine context for added, removed and changed package actions with the
 * "package" data scheme. deinit unregisters it and clears the engine reference, so init must run
 * before deinit. Both calls reach the register and unregister methods reflectively, on a class
 * whose name is decoded from a byte table at run time.
 */
package com.gartalin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;
import com.gartalin.tools.VireNativeWidgets;

import org.json.JSONException;
import org.json.JSONObject;

public class VireAppChangeListener extends BroadcastReceiver implements VireServiceComponent
{
	/**
	 * Action codes written into the "action" field of the event JSON.
	 */
	public static final int VIRE_ADD_APPLICATION = 1;
	public static final int VIRE_REMOVE_APPLICATION = 2;
	public static final int VIRE_REPLACE_APPLICATION = 3;
	private VireGLEngine engine;
	
	@Override
	public void init(VireGLEngine engine)
	{
		this.engine = engine;
	
		Context context = engine.getContext();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		// registerReceiver is looked up reflectively on the decoded class
		try {
			// The third table entry is passed as all three decoder arguments; deinit repeats the
			// same call, so both resolve the same class name.
			byte seed = encodedBytes[2];
			Class.forName(decodeString(seed, seed, seed - 1))
					.getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
					.invoke(context, this, filter);
		} catch (Throwable e) {
			// A reflective invoke wraps the target's exception, so its cause is rethrown without
			// being declared.
			throw rethrowUnchecked(e.getCause());
		}
	}

	@Override
	public void deinit() {
		Context context = engine.getContext();
		try {
			byte seed = encodedBytes[2];
			Class.forName(decodeString(seed, seed, seed - 1))
					.getMethod("unregisterReceiver", BroadcastReceiver.class)
					.invoke(context, this);
		} catch (Throwable e) {
			throw rethrowUnchecked(e.getCause());
		}
		// After this, init must run again before another deinit, because the context is read
		// through the engine.
		engine = null;
	}

	@Override
	public void pause() {}

	@Override
	public void resume() {}
	
	/**
	 * Builds {"action": code, "package_name": name}; a JSONException is only logged, and the event
	 * is still sent with whatever fields were set.
	 */
	private static void sendApplicationUpdate(int action, String packageName)
	{
		JSONObject packageObject = new JSONObject();
		try {
			packageObject.put("action", action);
			packageObject.put("package_name", packageName);
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		
		VireEventSystem.sendEvent(
				"core.application_update",
				VireEvent.APPLICATION_UPDATE_EVENT,
				packageObject.toString());
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();
		// For a "package:" URI, the scheme-specific part is the package name.
		String packageName = data.getSchemeSpecificPart();
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        // A removal flagged EXTRA_REPLACING is the first half of an update, so nothing is sent
        // here; the following added broadcast reports it as a replace.
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
        	if(!replacing) {
        		sendApplicationUpdate(VIRE_REMOVE_APPLICATION, packageName);
        		VireNativeWidgets.removePackageWidgets(packageName);
        	}
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
        	if(replacing)
        		sendApplicationUpdate(VIRE_REPLACE_APPLICATION, packageName);
        	else {
        		sendApplicationUpdate(VIRE_ADD_APPLICATION, packageName);
        	}
        }
	}
	
	private static final byte[] encodedBytes = { 69, 113, 0, 65, -21, 2, -22,
		-5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7,
		-27, -4 };

	// Decodes a string from encodedBytes
	private static String decodeString(int start, int length, int offset) {
		// Produces length*3+23 characters. The first is start*4+97, and each next one is the
		// previous one minus the next table byte minus 8, reading from index offset+5 onward.
		int len = length * 3 + 23;
		int index = offset + 4;
		int pos = 0;
		byte[] encB = encodedBytes;
		int c = start * 4 + 97;
		byte[] buf = new byte[len];
		int last = len - 1;

		if (encB == null) {
			c = last - c - 8;
		}

		for (;;) {
			index++;
			buf[pos] = (byte) c;
			if (pos == last) {
				// The (byte[], int) String constructor maps each byte to a char whose high byte is
				// 0.
				return new String(buf, 0);
			}
			pos++;
			c = c - encB[index] - 8;
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged; the
		// RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
}
