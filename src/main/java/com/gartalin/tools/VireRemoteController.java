/*
 * Mirrors the active player's media session for the rest of the process. On create, the service
 * builds a RemoteController with itself as the update listener, caps artwork at 512x512 and
 * registers it with AudioManager. Each client callback writes the playback state or track metadata
 * into public statics and then calls notifyRemote, which calls stateUpdated on the static remote
 * when one is set. The statics outlive the service instance, so onDestroy unregisters the
 * controller and clears them through onClientChange(true), keeping readers from holding on to the
 * last track. sendKey works apart from all this and dispatches a key press through AudioManager.
 */
package com.gartalin.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.service.notification.NotificationListenerService;
import android.view.KeyEvent;

import com.gartalin.service.VireSoundsRemote;

/**
 * Follows the media session of the player that is playing (through RemoteController, which only a
 * notification listener may use) and keeps its track and state in the statics that VireSoundsRemote
 * and VirePictureLoader read. Every change is told to the remote with stateUpdated.
 */
public class VireRemoteController extends NotificationListenerService implements RemoteController.OnClientUpdateListener
{
	/**
	 * Null when the player sent no artwork, and after a clear.
	 */
	public static Bitmap cover = null;
	public static VireSoundsRemote remote = null;
	/**
	 * Stays PLAYSTATE_NONE until the first state update and returns to it on every clear.
	 */
	public static int playerState = RemoteControlClient.PLAYSTATE_NONE;
	public static RemoteController rc = null;
	/**
	 * Milliseconds, as reported under METADATA_KEY_DURATION; 0 when the player gave none.
	 */
	public static long duration = 0;
	public static String title = null;
	public static String artist = null;
	public static String album = null;
	public static long track = 0;

	@Override
	public void onCreate()
	{
		super.onCreate();
		rc = new RemoteController(this, this);
		rc.setArtworkConfiguration(512, 512);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).registerRemoteController(rc);
	}

	@Override
	public void onDestroy()
	{
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterRemoteController(rc);
		// Nulled before clearing so readers never see a controller that is already unregistered.
		rc = null;
		onClientChange(true);
		super.onDestroy();
	}

	/**
	 * Sends a press and release of the media key to the player that has the media session.
	 */
	public static void sendKey(Context context, int keyCode)
	{
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A down event followed by an up event makes one full press; a lone down event could leave
		// the player waiting for the release.
		audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private static void notifyRemote()
	{
		// Reads the static once, so a concurrent reset of remote to null between the check and the
		// call cannot cause a null dereference.
		VireSoundsRemote r = remote;
		if (r != null)
			r.stateUpdated();
	}

	@Override
	public void onClientChange(boolean clearing)
	{
		// A client change with clearing false keeps the old values until the new client's own
		// updates overwrite them.
		if (clearing)
		{
			playerState = RemoteControlClient.PLAYSTATE_NONE;
			title = null;
			artist = null;
			album = null;
			track = 0;
			duration = 0;
			cover = null;
			notifyRemote();
		}
	}

	@Override
	public void onClientPlaybackStateUpdate(int state)
	{
		playerState = state;
		notifyRemote();
	}

	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed)
	{
		// Position, timestamp and speed are dropped, so this variant only updates the state.
		onClientPlaybackStateUpdate(state);
	}

	@Override
	public void onClientTransportControlUpdate(int transportControlFlags)
	{
	}

	@Override
	public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor)
	{
		// Each field falls back to null or 0, so a key missing from the new track clears the
		// previous track's value instead of keeping it.
		title = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null);
		artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null);
		album = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, null);
		track = metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, 0);
		duration = metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
		cover = metadataEditor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null);
		notifyRemote();
	}
}
