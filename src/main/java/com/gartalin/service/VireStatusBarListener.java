/*
 * Listens on "java.status_bar_event" and turns JSON requests into fullscreen changes.
 * "show_status_bar" runs ClearFullscreenTask and "hide_status_bar" runs SetFullscreenTask, both
 * through the activity's runOnUiThread. Malformed JSON, an unknown action or a missing activity
 * all leave the screen unchanged. init registers the listener and deinit removes it.
 */
package com.gartalin.service;

import android.preference.PreferenceManager;

import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import app.ui.ClearFullscreenTask;
import app.ui.SetFullscreenTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for showing and hiding the status bar
 *
 */
public class VireStatusBarListener implements VireEventListener, VireServiceComponent {
	private VireGLEngine engine = null; 
	
	@Override
	public void init(VireGLEngine engine) {
		this.engine = engine;
		this.engine.addListenerForRenderer("java.status_bar_event", this);		
	}

	@Override
	public void deinit() {		
		// Requires a prior init, because it dereferences engine.
		this.engine.removeListenerForRenderer("java.status_bar_event", this);
		this.engine = null;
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
	public void onEvent(String queueName, VireEvent event) {
		// Events that arrive while there is no activity are dropped.
		VireActivity activity = VireGLEngine.getActivity();
		if (activity == null)
			return;
		
		// Get the request string
		String data = new String(event.data);
		JSONObject jsonData = null;

		try {
			jsonData = new JSONObject(data);
		} catch (JSONException e) {
			return;
		}

		// optString returns "" for a missing or null action, which matches neither branch.
		String action = jsonData.optString("action");
		
		// If there is no action just do nothing
		if (action.contentEquals("show_status_bar")) {
			PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			// runOnUiThread runs the task at once on the UI thread, or posts it when called from
			// another thread.
			activity.runOnUiThread(new ClearFullscreenTask(this, activity));			
		} else if (action.contentEquals("hide_status_bar")) {			
			activity.runOnUiThread(new SetFullscreenTask(this, activity));
		}
	}

	@Override
	public void onListening(String queueName) {
		// Do nothing
	}

	@Override
	public void onIgnore(String queueName) {
		// Do nothing
	}
}
