/*
 * Connects Android shortcut creation to the engine's event queues. A JSON request on
 * "vire.activate_shortcut" with create true runs a ShortcutRunnable on the UI thread.
 * createShortcut starts an ACTION_CREATE_SHORTCUT activity with request code 0x20, and
 * onActivityResult sends the outcome as JSON on "vire.new_shortcut". The class is also a
 * BroadcastReceiver, registered in init for the launcher's install and uninstall shortcut actions.
 * Install broadcasts are reported on "vire.new_shortcut_broadcast" using the same fields, which
 * fillShortcutData builds for both paths. Context methods are called by reflection on a class
 * whose name decode rebuilds. init must run before deinit, which unregisters the receiver and
 * clears engine.
 */
package com.gartalin.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.ui.ShortcutRunnable;

import org.json.JSONException;
import org.json.JSONObject;

public class VireShortcutListener extends BroadcastReceiver implements VireEventListener, VireServiceComponent {
	/**
	 * Read by decode. Its first entry also supplies the seeds that callers pass in.
	 */
	private static final byte[] ENCODED_BYTES = {1, -46, -86, -114, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29,
			52, 7, 14, -7, 27, 4};
	private VireGLEngine engine;
	
	public static void createShortcut(String packageName, String name) {		
		Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		intent.setClassName(packageName, name);
		// The request code 0x20 is the only one onActivityResult handles.
		VireGLEngine.getActivity().startActivityForResult(intent, 0x20);
	}
	
	@Override
	public void init(VireGLEngine engine) {
		try {
			this.engine = engine;
			engine.addListenerForRenderer("vire.activate_shortcut", this);
			Context context = engine.getContext();
			IntentFilter installFilter = new IntentFilter("com.android.launcher.action.INSTALL_SHORTCUT");
			try {
				// These are the arguments for Context.registerReceiver(receiver, filter,
				// permission, handler). Only senders holding the permission are delivered, and a
				// null handler means delivery on the main thread.
				Object[] args = {this, installFilter, "com.android.launcher.permission.INSTALL_SHORTCUT", null};
				int lengthSeed = ENCODED_BYTES[0] - 1;
				int offset = -ENCODED_BYTES[0];
				Class.forName(decode(lengthSeed, offset, offset + 1))
						.getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class, String.class,
						Handler.class).invoke(context, args);
			} catch (Throwable e) {
				// getCause unwraps the reflective wrapper, so the exception thrown by the invoked
				// method is the one that propagates.
				throw e.getCause();
			}
			IntentFilter uninstallFilter = new IntentFilter("com.android.launcher.action.UNINSTALL_SHORTCUT");
			try {
				Object[] args = {this, uninstallFilter, "com.android.launcher.permission.UNINSTALL_SHORTCUT", null};
				int lengthSeed = ENCODED_BYTES[0] - 1;
				int offset = -ENCODED_BYTES[0];
				Class.forName(decode(lengthSeed, offset, offset + 1))
						.getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class, String.class,
						Handler.class).invoke(context, args);
			} catch (Throwable e) {
				throw e.getCause();
			}
		} catch (Throwable undeclared) {
			// rethrow lets checked throwables leave init, whose signature cannot declare them.
			throw rethrow(undeclared);
		}
	}

	@Override
	public void deinit() {	
		try {
			Context context = engine.getContext();
			try {
				Object[] args = {this};
				int lengthSeed = ENCODED_BYTES[0] - 1;
				int offset = -ENCODED_BYTES[0];
				// Undoes the registration made in init with the same receiver instance.
				Class.forName(decode(lengthSeed, offset, offset + 1)).getMethod("unregisterReceiver", BroadcastReceiver.class)
						.invoke(context, args);
			} catch (Throwable e) {
				throw e.getCause();
			}
			this.engine.removeListenerForRenderer("vire.activate_shortcut", this);
			this.engine = null;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	@Override
	public void pause() {
		// Do nothing
	}

	@Override
	public void resume() {
		// Do nothing
	}

	@Override
	public void onListening(String queueName) {
		// Do nothing
	}

	@Override
	public void onIgnore(String queueName) {
		// Do nothing
	}

	@Override
	public void onEvent(String queueName, VireEvent event) {	
		// The event bytes are decoded with the platform default charset.
		String data = new String(event.data);
		JSONObject jsonData;
		try {
			jsonData = new JSONObject(data);
			// A missing or non-boolean "create", or a missing "package" or "alias", throws
			// JSONException and the request is dropped. A request with create false does nothing.
			if (jsonData.getBoolean("create")) {
				String packageName = jsonData.getString("package");
				String name = jsonData.getString("alias");
				VireGLEngine.getActivity().runOnUiThread(new ShortcutRunnable(this, packageName, name));
			}
		} catch (JSONException e) {
			// Do nothing
		}		
	}
	
	/**
	 * Fills response from a shortcut intent. If the target has no component, the package falls
	 * back to the context's own package and class_name stays "com.gartalin.dummy". "success" is set
	 * true only after every earlier field was written. A JSONException leaves it absent.
	 */
	private static void fillShortcutData(Context context, JSONObject response, Intent data) {
		try {
			// Get the shortcuts details
			Bundle extras = data.getExtras();
			try {
				response.put("name", extras.getString(Intent.EXTRA_SHORTCUT_NAME));
				Intent shortcutIntent = (Intent) extras.get(Intent.EXTRA_SHORTCUT_INTENT);
				// URI_INTENT_SCHEME produces an "intent:" string that Intent.parseUri can turn
				// back into the intent.
				response.put("intent_uri", shortcutIntent.toUri(Intent.URI_INTENT_SCHEME));
				// Extract package
				Object packageName = null;
				String className = "com.gartalin.dummy";
				ComponentName component = shortcutIntent.getComponent();
				if (component != null) {
					packageName = component.getPackageName();
					className = component.getClassName();
				}
				if (packageName == null) {
					try {
						int lengthSeed = ENCODED_BYTES[0] - 1;
						int offset = -ENCODED_BYTES[0];
						// Falls back to the given context's own package name.
						packageName = Class.forName(decode(lengthSeed, offset, offset + 1))
								.getMethod("getPackageName", (Class<?>[]) null).invoke(context, (Object[]) null);
					} catch (Throwable e) {
						throw e.getCause();
					}
				}
				response.put("package", packageName);
				response.put("class_name", className);
				// Misc properties
				if (extras.containsKey("duplicate")) {
					response.put("duplicate", extras.getBoolean("duplicate"));
				}
				// Icon resource, or else the actual icon when there is one
				if (extras.containsKey(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)) {
					// The icon resource is sent as its toString form, not as separate fields.
					response.put("icon_resource", (extras.get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).toString());
				} else if (extras.get(Intent.EXTRA_SHORTCUT_ICON) != null) {
					Bitmap bitmap = (Bitmap) (extras.get(Intent.EXTRA_SHORTCUT_ICON));
					try {
						// Pass this over using PNG file attached to it
						File file = File.createTempFile("shortcut_", ".png", VireGLEngine.getActivity().getDir("saved_state", Context.MODE_PRIVATE));
						FileOutputStream fos = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
						response.put("icon_file_name", file.getName());
					} catch (IOException e) {
						Log.e("Vire", e.getMessage());
					}
				}
				response.put("success", true);
			} catch (JSONException e) {
				Log.e("Vire", e.getMessage());
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Ignores any request code other than 0x20. Every handled result sends one event, whose body
	 * is {"success":false} when the result is not RESULT_OK.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 0x20:
			JSONObject response = new JSONObject(); 
			if (resultCode == Activity.RESULT_OK) {
				fillShortcutData(VireGLEngine.getActivity().getApplicationContext(), response, data);
			} else {
				// Failed
				try {
					response.put("success", false);
				} catch (JSONException e) {
					Log.e("Vire", e.getMessage());
				}
			}
			
			VireEventSystem.sendEvent("vire.new_shortcut", VireEvent.JSON_EVENT, response.toString());
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(action)) {
			JSONObject response = new JSONObject();
			fillShortcutData(context, response, intent);
			VireEventSystem.sendEvent("vire.new_shortcut_broadcast", VireEvent.JSON_EVENT, response.toString());
		}
	}

	// Rebuilds a string from the encoded byte table
	private static String decode(int lengthSeed, int offset, int startSeed) {
		int position = offset + 4;
		byte[] source = ENCODED_BYTES;
		int index = 0;
		int length = lengthSeed * 2 + 23;
		int value = 97 - startSeed * 3;
		byte[] result = new byte[length];
		int last = length - 1;
		if (source == null) {
			value = position + value - 8;
		}
		while (true) {
			result[index] = (byte) value;
			if (index == last) {
				return new String(result, 0);
			}
			index++;
			position++;
			value = value + source[position] - 8;
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
