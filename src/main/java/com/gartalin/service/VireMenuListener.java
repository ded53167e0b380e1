/*
 * Opens app screens in response to "vire.open_menu" events. Each event carries JSON whose "menu"
 * field picks one action: a preferences screen or the wallpaper picker, both posted to the UI
 * thread, or a view intent for the "url" field.
 */
package com.gartalin.service;

import android.content.Intent;
import android.net.Uri;

import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import app.ui.PickWallpaperTask;
import app.ui.StartPreferencesRunnable;

import org.json.JSONException;
import org.json.JSONObject;

public class VireMenuListener implements VireEventListener, VireServiceComponent {
	
	private VireGLEngine engine;
	
	@Override
	public void init(VireGLEngine engine) {
		this.engine = engine;
		engine.addListenerForRenderer("vire.open_menu", this);
	}

	@Override
	public void deinit() {
		engine.removeListenerForRenderer("vire.open_menu", this);
		engine = null;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void onListening(String queue) {
	}

	@Override
	public void onIgnore(String queue) {
	}
	
	@Override
	public void onEvent(String queue, VireEvent event) {
		String actionJson = new String(event.data);
		
		JSONObject taskData = null;
		String menuName;
		String url = null;
		
		try {
			// If the JSON cannot be parsed or has no "menu" key, the event is dropped silently.
			taskData = new JSONObject(actionJson);
			menuName = taskData.getString("menu");
			// optString yields an empty string when "url" is absent.
			url = taskData.optString("url");
		} catch (JSONException e) {
			return;
		} 
		
		VireActivity activity = VireGLEngine.getActivity();
		
		// The three menu values differ, so at most one of these branches runs for an event.
		if (menuName.equals("settings")) {
			//Open settings
			String settingsName = taskData.optString("settings_key", "main");
			// When the keys are missing, the settings key defaults to "main" and the instance id
			// and values default to null.
			String instanceId = taskData.optString("instance_id", null);
			
			String values = taskData.optString("values", null);
			
			// With no current activity the NullPointerException is caught and the request is
			// dropped; the two branches below do the same.
			try {
				activity.runOnUiThread(new StartPreferencesRunnable(this, activity, settingsName, instanceId, values));
			} catch (NullPointerException e) {
			}
		}
		
		if (menuName.equals("wallpaper")) {
			//Select wallpaper
			try {
				activity.runOnUiThread(new PickWallpaperTask(this, activity));
			} catch (NullPointerException e) {
			}
		}
		
		if (menuName.equals("url")) {
			Uri webpage = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			try {
				activity.startActivity(intent);
			} catch (NullPointerException e) {
			}
		}
	}
}
