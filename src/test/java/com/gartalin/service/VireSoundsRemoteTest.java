/*
 * Tests the sounds service as a remote control of another player. A MediaController for another
 * session is placed in the shadow MediaSessionManager. Requests sent on the request queue are
 * answered on the response queue, where the probe listener parses each reply into replies. The
 * test builds the notification-listener controller service from the intent the remote started. It
 * then checks the reported track fields and states, the cover art upload through slot 40, media
 * key dispatch for five actions, and that enumerate gets no reply. Each test starts with reset
 * native records and a new MainWindow, and undoes both afterwards.
 */
package com.gartalin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import com.gartalin.engine.MainWindow;
import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireViewInterface;
import com.gartalin.tools.VireRemoteController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The remote control of another player's media session, as the main window's engine starts it. */
@RunWith(RobolectricTestRunner.class)
public class VireSoundsRemoteTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A blocking queue because onEvent may run on another thread than the test; status reads it
	 * with a timeout.
	 */
	private final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();
	private final VireEventListener probe = new VireEventListener() {
		public void onIgnore(String subject) {}
		public void onListening(String subject) {}
		public void onEvent(String subject, VireEvent event) throws Throwable {
			// The event's bytes are parsed as one JSON object; a reply that is not JSON makes
			// onEvent throw.
			replies.add(new JSONObject(new String(event.data)));
		}
	};
	private MainWindow main;
	private ServiceController<VireRemoteController> controllerService;

	@Before
	public void openWindow() throws Exception {
		ShadowVireJNI.reset();
		main = new MainWindow();
		VireEventSystem.registerListener(VireSoundsRemote.RESPONSE_QUEUE_NAME, probe);
	}

	@After
	public void closeWindow() throws Exception {
		VireEventSystem.unregisterListener(VireSoundsRemote.RESPONSE_QUEUE_NAME, probe);
		// Null when a test fails before the controller service is built.
		if (controllerService != null)
			controllerService.destroy();
		main.close();
	}

	// The next status of the other player's track in the given state.
	private JSONObject status(int state) throws Exception {
		// Runs for up to 5 s, idling the main looper each pass so work posted there runs. Replies
		// in another state, or without a current_track that has a title, are skipped. For example,
		// status(2) passes over playing updates still queued and returns the track of the first
		// paused reply. In this test, 1 pairs with playing and 2 with paused.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			JSONObject json = replies.poll(20, TimeUnit.MILLISECONDS);
			if (json != null && json.getInt("state") == state && json.optJSONObject("current_track") != null
					&& json.getJSONObject("current_track").has("title"))
				return json.getJSONObject("current_track");
		}
		throw new AssertionError("no status " + state);
	}

	@Test
	public void followsTheOtherPlayerAndSendsItsKeys() throws Exception {
		Bitmap art = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		MediaSession session = new MediaSession(app, "player");
		MediaController player = new MediaController(app, session.getSessionToken());
		// Metadata and playback state are set on the shadow before the controller is added, so the
		// first status already carries them.
		shadowOf(player).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
				.putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").putString(MediaMetadata.METADATA_KEY_ALBUM, "Album")
				.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, 4).putLong(MediaMetadata.METADATA_KEY_DURATION, 200000)
				.putBitmap(MediaMetadata.METADATA_KEY_ART, art).build());
		shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 7000, 1f).build());
		shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);

		// The remote starts its controller in this app; the system creates it as a notification listener.
		Intent started = shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent() != null).findFirst().get();
		assertEquals(VireRemoteController.class.getName(), started.getComponent().getClassName());
		assertEquals(app.getPackageName(), started.getComponent().getPackageName());
		// The controller service is created only after the remote has asked for it, from that same
		// intent.
		controllerService = Robolectric.buildService(VireRemoteController.class, started).create();

		// cover_art true makes the track report cover true, as the assertion expects.
		VireEventSystem.sendEvent(VireSoundsRemote.REQUEST_QUEUE_NAME, 42, "{\"action\":\"status\",\"cover_art\":true}");
		JSONObject track = status(1);
		// All fields are joined into one string so a mismatch shows every value at once; position
		// is the 7000 given in the playing state.
		assertEquals("Song|Band|Album|4|200000|7000|true", track.getString("title") + "|" + track.getString("artist") + "|"
				+ track.getString("album") + "|" + track.getLong("track") + "|" + track.getLong("duration") + "|"
				+ track.getLong("position") + "|" + track.getBoolean("cover"));
		ShadowVireJNI.invokeSlot(40, "vire://cover_art", "cover", 9L, 16, 16, false);
		assertTrue(ShadowVireJNI.calls().contains("bitmapToTexture 9"));

		// Firing the change on the shadow runs the callback the remote registered, which sends a
		// new status in state 2.
		shadowOf(player).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 8000, 0f).build());
		assertEquals("Song", status(2).getString("title"));

		// The engine sends the keys through its own context, which the engine service keeps for the process.
		AudioManager audio = (AudioManager) VireViewInterface.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		// One request per action, in the order the key codes are expected below.
		for (String action : new String[] {"play", "pause", "next", "previous", "stop"})
			VireEventSystem.sendEvent(VireSoundsRemote.REQUEST_QUEUE_NAME, 42, "{\"action\":\"" + action + "\"}");
		List<Integer> keys = new ArrayList<Integer>();
		// Rereads the full list of dispatched keys each pass until it holds five or 5 s pass. Only
		// key-up events are kept, so each press counts once.
		for (long end = System.currentTimeMillis() + 5000; keys.size() < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			keys.clear();
			for (KeyEvent key : shadowOf(audio).getDispatchedMediaKeyEvents())
				if (key.getAction() == KeyEvent.ACTION_UP)
					keys.add(key.getKeyCode());
		}
		assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
				KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP), keys);

		// The remote control alone answers: no local player lists the device's tracks
		Thread.sleep(300);
		// The sleep before clearing lets late replies to the key requests arrive, so none is taken
		// for an enumerate answer.
		replies.clear();
		VireEventSystem.sendEvent(VireSoundsRemote.REQUEST_QUEUE_NAME, 42, "{\"action\":\"enumerate\"}");
		// A queue still empty after half a second counts as no answer.
		Thread.sleep(500);
		assertTrue(replies.toString(), replies.isEmpty());
	}
}
