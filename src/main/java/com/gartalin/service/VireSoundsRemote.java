/*
 * Answers media control requests from "vire.sound_request" and publishes playback status as JSON
 * on "vire.sound_response". init starts the VireRemoteController service and stores this instance
 * in its static remote field. Status is read from that controller's static fields. Requests are
 * turned into media key events, and play, stop, pause, resume and status also send a status reply.
 * While playing, with a response listener present and the component not paused, a one-second Timer
 * runs a RemoteRefreshTask. All of this is guarded by a VireDebugLock. The lock is taken in nested
 * calls, for example onEvent to sendStatus to startPolling, so it is entered more than once by one
 * thread.
 */
package com.gartalin.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.gartalin.engine.VireDebugLock;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;
import com.gartalin.tools.VireRemoteController;

import java.util.Timer;

import app.ui.RemoteRefreshTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VireSoundsRemote implements VireEventListener, VireServiceComponent {
	public final static String REQUEST_QUEUE_NAME = "vire.sound_request";
	public final static String RESPONSE_QUEUE_NAME = "vire.sound_response";
	private static final byte[] ENCODED_BYTES = {102, 65, 64, 87, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
			62, -29, -52, -7, -14, 7, -27, -4};
	
	/**
	 * Guards playbackState, the timer fields, the polling flag and engine.
	 */
	private VireDebugLock lock = new VireDebugLock();
	private VireGLEngine engine = null; 
	private int playbackState = 0; // 0 - not in use, 1 - playing, 2 - paused
	private Timer pollTimer = null;
	private RemoteRefreshTask pollTask = null;
	/**
	 * Compared by reference, so a new bitmap object counts as a new cover even if its pixels
	 * match.
	 */
	private Bitmap lastCover = null;
	
	private boolean paused = false;
	/**
	 * True exactly while a timer and task are scheduled by startPolling.
	 */
	private boolean polling = false;

	/**
	 * Static entry point that sends a status without forcing the cover flag.
	 */
	public static void pollStatus(VireSoundsRemote remote) {
		remote.sendStatus(false);
	}
 	
	@Override
	public void init(VireGLEngine engine) {
		try {
			this.engine = engine;
			
			// Register callback for events
			this.engine.addListenerForRenderer(REQUEST_QUEUE_NAME, this);
			
			// Attempt to start the remote controller
			Intent intent = new Intent();
			Context context = this.engine.getContext();
			intent.setClassName(context, "com.gartalin.tools.VireRemoteController");
			try {
				Object[] args = {intent};
				// Invokes Context.startService by reflection, on a class whose name decode
				// rebuilds.
				Class.forName(decode()).getMethod("startService", Intent.class).invoke(context, args);
			} catch (Throwable e) {
				throw e.getCause();
			}
			
			VireRemoteController.remote = this;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	@Override
	public void deinit() {
		try {
			lock.lock();
			try {
				// Attempt to stop the remote controller service
				Intent intent = new Intent();
				Context context = engine.getContext();
				intent.setClassName(context, "com.gartalin.tools.VireRemoteController");
				try {
					Object[] args = {intent};
					Class.forName(decode()).getMethod("stopService", Intent.class).invoke(context, args);
				} catch (Throwable e) {
					throw e.getCause();
				}

				// Unregister callback for events
				engine.removeListenerForRenderer(REQUEST_QUEUE_NAME, this);
				// Polling stops before engine is cleared. With engine null, later startPolling
				// calls back out.
				stopPolling();
				engine = null;
			} finally {
				lock.unlock();
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	@Override
	public void pause() {
		paused = true;
		// resume restarts polling through sendStatus if playback is still running.
		stopPolling();
	}

	@Override
	public void resume() {
		paused = false;
		sendStatus(false);
	}

	/**
	 * Can be called repeatedly. With nothing scheduled it only clears the polling flag.
	 */
	private void stopPolling() {
		lock.lock();
		try {
			if (pollTimer != null) {
				pollTask.cancel();
				pollTimer.cancel();
				pollTimer.purge();
				pollTimer = null;
			}
			if (pollTask != null) {
				pollTask.cancel();
				pollTask = null;
			}
			
			polling = false;
		} finally {
			lock.unlock();
		}
	}

	private void startPolling() {
		lock.lock();
		try {
			// If already polling for updates, or no state updates are needed (also after deinit) - back out
			if ( (polling) || (playbackState != 1) || (paused) || (engine == null) || (VireEventSystem.getEnabledListenerCount(RESPONSE_QUEUE_NAME) == 0) )
				return;
			
			// Install the poll timer at 1 second resolution
			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer.purge();
				pollTimer = null;
			}
			
			if (pollTask != null) {				
				pollTask.cancel();
				pollTask = null;
			}
			
			// A cancelled Timer or TimerTask cannot be scheduled again, so each start creates
			// fresh ones.
			pollTimer = new Timer();
			pollTask = new RemoteRefreshTask(this);
			pollTimer.schedule(pollTask, 1000, 1000);
			polling = true;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Maps the controller's playerState to 0, 1 or 2 and starts or stops polling on a transition.
	 * Playing to paused stops polling and stores 2. Paused to playing stores 1 and starts polling.
	 * Playing while already at 1 changes nothing. Any other player state stores 0.
	 */
	private void updatePlaybackState() {
		if (VireRemoteController.playerState == RemoteControlClient.PLAYSTATE_PAUSED) {			
			// If we were playing already - stop and cancel the polling
			if (playbackState == 1)
				stopPolling();			
			playbackState = 2;			
		} else if (VireRemoteController.playerState == RemoteControlClient.PLAYSTATE_PLAYING) {
			// If we were not playing already - start polling for updates
			if (playbackState != 1) {
				playbackState = 1;
				startPolling();			
			}
		} else {
			if (playbackState == 1)
				stopPolling();
			playbackState = 0;
		}
	}
	
	/**
	 * Returns before taking the lock when no one listens. The reply looks like
	 * {"type":"status","state":1,"current_track":{...}}, and "current_track" appears only when the
	 * controller's rc is set. On JSONException nothing is sent.
	 */
	private void sendStatus(boolean forceCoverArt) {
		// If no listeners - skip
		if (VireEventSystem.getEnabledListenerCount(RESPONSE_QUEUE_NAME) == 0)
			return;
		
		lock.lock();
		try {
			JSONObject response = new JSONObject();
			response.put("type", "status");
			updatePlaybackState();
			response.put("state", playbackState);
			if (VireRemoteController.rc != null) {
				JSONObject status = new JSONObject();				
				status.put("position", VireRemoteController.rc.getEstimatedMediaPosition());
				status.put("duration", VireRemoteController.duration);
				status.put("title", VireRemoteController.title);
				status.put("artist", VireRemoteController.artist);
				status.put("album", VireRemoteController.album);
				status.put("track", VireRemoteController.track);
				
				if (VireRemoteController.cover != lastCover || forceCoverArt) {
					lastCover = VireRemoteController.cover;
					// "cover" is only a flag saying whether a cover exists. It is present only
					// when the cover changed or the caller forced it.
					status.put("cover", lastCover != null);
				}
				
				response.put("current_track", status);
			}
			
			VireEventSystem.sendEvent(RESPONSE_QUEUE_NAME, VireEvent.JSON_EVENT, response.toString());
			
			// Schedule updates if needed (will not schedule if already scheduled)
			startPolling();
		} catch (JSONException e) {
			return;
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	public void onEvent(String queueName, @SuppressWarnings("all") VireEvent event) throws Throwable {
		// Get the request string
		String data = new String(event.data);
		JSONObject jsonData = null;
		Context context = engine.getContext();
		lock.lock();
		
		try {
			jsonData = new JSONObject(data);
			String action = jsonData.getString("action");
			
			// Update playback state
			updatePlaybackState();
			
			if (action.contentEquals("play")) {
				VireRemoteController.sendKey(context, KeyEvent.KEYCODE_MEDIA_PLAY);
				sendStatus(false);
			} else if (action.contentEquals("stop")) {
				VireRemoteController.sendKey(context, KeyEvent.KEYCODE_MEDIA_STOP);
				sendStatus(false);
			} else if (action.contentEquals("pause")) {
				VireRemoteController.sendKey(context, KeyEvent.KEYCODE_MEDIA_PAUSE);
				sendStatus(false);
			} else if (action.contentEquals("resume")) {
				VireRemoteController.sendKey(context, KeyEvent.KEYCODE_MEDIA_PLAY);
				sendStatus(false);
			} else if (action.contentEquals("status")) {
				sendStatus(jsonData.optBoolean("cover_art", false));
			} else if (action.contentEquals("next")) {
				VireRemoteController.sendKey(context, KeyEvent.KEYCODE_MEDIA_NEXT);
			} else if (action.contentEquals("previous")) {
				VireRemoteController.sendKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			} else if (action.contentEquals("open_player")) {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_LAUNCHER);
				// Starts a fixed player activity in a new task. Exceptions from startActivity
				// propagate through getCause, since onEvent declares Throwable.
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startMain.setComponent(ComponentName.unflattenFromString("com.android.mediacenter/.PageActivity"));
				Context musicContext = engine.getContext();
				try {
					Object[] args = {startMain};
					Class.forName(decode()).getMethod("startActivity", Intent.class).invoke(musicContext, args);
				} catch (Throwable e) {
					throw e.getCause();
				}
			}
		} catch (JSONException e) {
			return;
		} finally {
			lock.unlock();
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

	public void stateUpdated() {
		sendStatus(false);
	}

	// Rebuilds a string from the encoded byte table
	private static String decode() {
		int value = 97;
		byte[] source = ENCODED_BYTES;
		int index = -1;
		int position = 4;
		byte[] result = new byte[23];
		if (source == null) {
			position++;
			value = 97 + -4 - 8;
		}
		while (true) {
			index++;
			result[index] = (byte) value;
			if (index == 22) {
				return new String(result, 0);
			}
			byte delta = source[position];
			position++;
			value = value + -delta - 8;
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
