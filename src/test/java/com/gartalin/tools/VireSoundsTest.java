package com.gartalin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireViewInterface;

import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The local player as the engine starts it, with tracks in the host's media store. */
@RunWith(RobolectricTestRunner.class)
public class VireSoundsTest
{
	private static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();
	private final VireEventListener probe = new VireEventListener()
	{
		public void onIgnore(String subject) {}
		public void onListening(String subject) {}
		public void onEvent(String subject, VireEvent event) throws Throwable
		{
			replies.add(new JSONObject(new String(event.data)));
		}
	};
	private final RoboCursor tracks = new RoboCursor();
	private ServiceController<VireViewInterface> engineService;

	@Before
	public void startEngine()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		tracks.setColumnNames(Arrays.asList(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.TRACK));
		tracks.setResults(new Object[][] {
				{1L, 180000L, "One", "Band", "Album", 1},
				{2L, 60000L, "Jingle", "Band", "Album", 2},
				{3L, 240000L, "Three", "Band", "Album", 3}});
		shadowOf(app.getContentResolver()).setCursor(MEDIA, tracks);
		for (long id = 1; id <= 4; id++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ContentUris.withAppendedId(MEDIA, id)),
					new ShadowMediaPlayer.MediaInfo(180000, 0));
		engineService = Robolectric.buildService(VireViewInterface.class).create();
		engineService.get().initializeEngine("{}", null);
		VireEventSystem.registerListener(VireSounds.RESPONSE_QUEUE_NAME, probe);
	}

	@After
	public void stopEngine()
	{
		VireEventSystem.unregisterListener(VireSounds.RESPONSE_QUEUE_NAME, probe);
		engineService.destroy();
	}

	private void send(String json)
	{
		replies.clear();
		VireEventSystem.sendEvent(VireSounds.REQUEST_QUEUE_NAME, 42, json);
	}

	// The first reply of the type; for a status, the first with the state.
	private JSONObject reply(String type, int state) throws Exception
	{
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			JSONObject json = replies.poll(20, TimeUnit.MILLISECONDS);
			if (json != null && json.getString("type").equals(type) && (state < 0 || json.getInt("state") == state))
				return json;
		}
		throw new AssertionError("no " + type + " reply");
	}

	private long playing(int state) throws Exception
	{
		return reply("status", state).getJSONObject("current_track").getLong("id");
	}

	@Test
	public void listsPlaysAndFollowsTheMediaStore() throws Exception
	{
		send("{\"action\":\"enumerate\"}");
		reply("list", -1);
		send("{\"action\":\"enumerate\"}");
		assertEquals("[1,3]", ids(reply("list", -1)));

		send("{\"action\":\"play\",\"id\":3}");
		assertEquals(3, playing(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		send("{\"action\":\"status\"}");
		assertTrue(reply("status", 1).getJSONObject("current_track").getLong("position") >= 5000);
		send("{\"action\":\"pause\"}");
		assertEquals(3, playing(2));
		send("{\"action\":\"resume\"}");
		assertEquals(3, playing(1));
		send("{\"action\":\"next\"}");
		assertEquals(1, playing(1));
		send("{\"action\":\"previous\"}");
		assertEquals(3, playing(1));

		// A finished track moves to the next, wrapping to the first.
		replies.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		assertEquals(1, playing(1));
		send("{\"action\":\"stop\"}");
		assertEquals(false, reply("status", 0).has("current_track"));

		tracks.setResults(new Object[][] {{4L, 90000L, "Four", "Band", "Album", 4}});
		replies.clear();
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MEDIA, null);
		assertEquals("[4]", ids(reply("list", -1)));
	}

	private static String ids(JSONObject list) throws Exception
	{
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.getJSONArray("list").length(); i++)
			ids.append(i == 0 ? "" : ",").append(list.getJSONArray("list").getJSONObject(i).getLong("id"));
		return "[" + ids + "]";
	}
}
