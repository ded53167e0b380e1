/*
 * Exercises the media player behind the engine's sound queues: each test sends a JSON request on
 * the request queue and waits for JSON replies on the response queue. Tracks are inserted into the
 * host's media store and given durations in the MediaPlayer shadow, so playback advances as the
 * main looper's clock is moved. Each test builds a WallpaperHost after its tracks exist and
 * destroys it afterwards. The probe listener collects replies into a queue that the reply helpers
 * poll.
 */
package com.gartalin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.wallpaper.WallpaperHost;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The local player as the wallpaper's engine starts it, with tracks in the host's media store. */
@RunWith(RobolectricTestRunner.class)
public class VireSoundsTest
{
	private static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Filled by the probe whenever an event is delivered and drained by reply(), so it is a
	 * blocking queue.
	 */
	private final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();
	private final VireEventListener probe = new VireEventListener()
	{
		public void onIgnore(String subject) {}
		public void onListening(String subject) {}
		public void onEvent(String subject, VireEvent event) throws Throwable
		{
			// Each event's data is parsed as one JSON reply; a body that is not JSON throws out of
			// onEvent.
			replies.add(new JSONObject(new String(event.data)));
		}
	};
	private WallpaperHost host;

	/**
	 * Inserts a track row, then registers the same duration for the player under both the external
	 * and the internal content URI of the new id, so either URI can be prepared.
	 */
	private static void addTrack(String title, long duration)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.DURATION, duration);
		Application app = RuntimeEnvironment.getApplication();
		Uri uri = app.getContentResolver().insert(MEDIA, values);
		// The host's media store keeps one table for both volumes, so the player finds each track twice.
		for (Uri volume : new Uri[] {MEDIA, MediaStore.Audio.Media.INTERNAL_CONTENT_URI})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ContentUris.withAppendedId(volume, ContentUris.parseId(uri))),
					new ShadowMediaPlayer.MediaInfo((int) duration, 0));
	}

	@Before
	public void startEngine() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The tracks are inserted before the host starts, so the first enumerate already sees
		// them.
		addTrack("One", 180000);
		addTrack("Jingle", 60000);
		addTrack("Three", 240000);
		host = new WallpaperHost(false);
		VireEventSystem.registerListener(VireSounds.RESPONSE_QUEUE_NAME, probe);
	}

	@After
	public void stopEngine() throws Exception
	{
		VireEventSystem.unregisterListener(VireSounds.RESPONSE_QUEUE_NAME, probe);
		host.destroy();
	}

	private void send(String json)
	{
		// Clears old replies so one left over from a previous request cannot satisfy the next
		// wait.
		replies.clear();
		VireEventSystem.sendEvent(VireSounds.REQUEST_QUEUE_NAME, 42, json);
	}

	// The first reply of the type; for a status, the first with the state (and track, if given).
	private JSONObject reply(String type, int state, long track) throws Exception
	{
		// Polls for up to five seconds, idling the main looper on each pass so posted work and
		// timers run; a negative state or track matches any value.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			JSONObject json = replies.poll(20, TimeUnit.MILLISECONDS);
			// Replies of another type, state or track are skipped rather than failing, so a status
			// from the position timer arriving first is harmless.
			if (json != null && json.getString("type").equals(type) && (state < 0 || json.getInt("state") == state)
					&& (track < 0 || json.getJSONObject("current_track").getLong("id") == track))
				return json;
		}
		throw new AssertionError("no " + type + " reply");
	}

	private JSONObject reply(String type, int state) throws Exception
	{
		return reply(type, state, -1);
	}

	// A status reply of the state and track; a status of the position timer may come first.
	private JSONObject playing(int state, long track) throws Exception
	{
		return reply("status", state, track);
	}

	@Test
	public void listsPlaysAndFollowsTheMediaStore() throws Exception
	{
		send("{\"action\":\"enumerate\"}");
		String first = ids(reply("list", -1));
		// Each listed track appears twice, once per volume, and id 2, the second track added, is
		// not in the list.
		assertEquals("[1,3,1,3]", first);
		send("{\"action\":\"enumerate\"}");
		// A second enumerate returns the same list, not one that has grown.
		assertEquals(first, ids(reply("list", -1)));

		send("{\"action\":\"play\",\"id\":3}");
		// In these replies state 1 follows play and resume, 2 follows pause, and 0 follows stop.
		playing(1, 3);
		// Moving the clock five seconds puts the position at 5000 ms or more, for example 5000
		// after exactly five seconds of play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		send("{\"action\":\"status\"}");
		assertTrue(playing(1, 3).getJSONObject("current_track").getLong("position") >= 5000);
		send("{\"action\":\"pause\"}");
		playing(2, 3);
		send("{\"action\":\"resume\"}");
		playing(1, 3);
		send("{\"action\":\"next\"}");
		// Next from id 3 goes to id 1 because the list order is 1, 3; previous then returns to 3.
		playing(1, 1);
		send("{\"action\":\"previous\"}");
		playing(1, 3);

		// A finished track moves to the next, wrapping to the first.
		replies.clear();
		// Track 3 lasts 240000 ms, so 240 seconds on the clock reaches its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
		playing(1, 1);
		send("{\"action\":\"stop\"}");
		// A stopped status carries no current track.
		assertEquals(false, reply("status", 0).has("current_track"));

		replies.clear();
		addTrack("Four", 90000);
		// The change notice alone brings a new list, now with id 4, without an enumerate request.
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MEDIA, null);
		assertEquals("[1,3,4,1,3,4]", ids(reply("list", -1)));
	}

	@Test
	public void playWhilePlayingSwitchesTrack() throws Exception
	{
		send("{\"action\":\"enumerate\"}");
		reply("list", -1);
		send("{\"action\":\"play\",\"id\":3}");
		playing(1, 3);
		send("{\"action\":\"play\",\"id\":1}");
		// A second play while playing switches to the new track with the state still 1.
		playing(1, 1);
	}

	@Test
	public void lastTrackRemovedWhilePlayingEndsWithoutANext() throws Exception
	{
		send("{\"action\":\"enumerate\"}");
		reply("list", -1);
		send("{\"action\":\"play\",\"id\":3}");
		playing(1, 3);
		// Deletes all three rows, including the track that is playing.
		for (long id = 1; id <= 3; id++)
			RuntimeEnvironment.getApplication().getContentResolver().delete(ContentUris.withAppendedId(MEDIA, id), null, null);
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MEDIA, null);
		assertEquals("[]", ids(reply("list", -1)));
		// 240 seconds passes the end of track 3, and with an empty list there is no next track to
		// start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
		// The track's end reaches the player on the engine's own looper thread, so the status is
		// asked again until that thread has handled it.
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50))
		{
			send("{\"action\":\"status\"}");
			// State 0 ends the loop; any other state is asked again every 50 ms until five seconds
			// have passed.
			if (reply("status", -1).getInt("state") == 0)
				break;
			assertTrue("playing on after the last track", System.currentTimeMillis() < end);
		}
	}

	/**
	 * Joins the id of each list entry with commas inside brackets, for example [1,3,1,3]; an empty
	 * list gives [].
	 */
	private static String ids(JSONObject list) throws Exception
	{
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.getJSONArray("list").length(); i++)
			ids.append(i == 0 ? "" : ",").append(list.getJSONArray("list").getJSONObject(i).getLong("id"));
		return "[" + ids + "]";
	}
}
