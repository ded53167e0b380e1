/*
 * Plays tracks from the device media store in answer to JSON commands on the request queue, and
 * replies with JSON status and track-list events on the response queue. The constructor subscribes
 * to the request queue and, when storage read permission is granted, watches both media volumes
 * for changes; onDestroy undoes both and releases the player. onEvent sends each action to
 * scanLibrary, playTrack, stopPlayback or sendStatus. The MediaPlayer callbacks start playback
 * once a track is prepared and move on to the next track when one completes. The track list,
 * state, current id, player and timer are all guarded by one lock, and a one-second timer is
 * scheduled only while playing.
 */
package com.gartalin.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.gartalin.engine.VireDebugLock;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

import app.ui.MediaStoreObserver;
import app.ui.SoundsRefreshTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VireSounds implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, VireEventListener
{
	public static final String REQUEST_QUEUE_NAME = "vire.sound_request";
	public static final String RESPONSE_QUEUE_NAME = "vire.sound_response";
	private static final byte[] ENCODED = {120, 47, 125, -113, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
			62, -29, -52, -7, -14, 7, -27, -4};
	private static String TAG = "VireSounds";
	/**
	 * -1 means no current track. It is set as soon as preparation begins, before state becomes 1,
	 * so state 0 with an id other than -1 means a track is still preparing.
	 */
	private long currentTrackId = -1;
	private MediaPlayer mediaPlayer = null;
	private ArrayList<Track> tracks = new ArrayList<Track>();
	private VireRenderer renderer = null;
	private VireDebugLock lock = new VireDebugLock();
	private Context context = null;
	/**
	 * 0 is stopped, 1 is playing and 2 is paused, as set by stopPlayback, onPrepared and the pause
	 * and resume actions.
	 */
	private int state = 0;
	/**
	 * Non-null only while playing; startTimer and stopTimer create or clear it together with
	 * positionTask, always under the lock.
	 */
	private Timer timer = null;
	private SoundsRefreshTask positionTask = null;
	/**
	 * Built with a main-looper Handler, so media store change notifications are delivered on the
	 * main thread.
	 */
	private final MediaStoreObserver mediaObserver = new MediaStoreObserver(this, new Handler(Looper.getMainLooper()));
	
	/**
	 * One media store row kept by loadTracks; uri is that row's content URI, used as the player's
	 * data source and echoed in JSON replies.
	 */
	static final class Track
	{
		long id;
		long duration;
		String title;
		String artist;
		String album;
		int trackNumber;
		Uri uri;
		
		private Track() {}
	}
	
	/**
	 * These static helpers give code outside the class, holding a VireSounds reference, access to
	 * private operations and the track list.
	 */
	public static void postStatus(VireSounds sounds)
	{
		sounds.sendStatus();
	}
	
	public static void postTrackList(VireSounds sounds)
	{
		sounds.sendTrackList();
	}
	
	public static String getTag()
	{
		return TAG;
	}
	
	/**
	 * Replaces the list reference without taking the lock and returns the same list.
	 */
	public static ArrayList setTracks(VireSounds sounds, ArrayList tracks)
	{
		sounds.tracks = tracks;
		return tracks;
	}
	
	public static void rescan(VireSounds sounds)
	{
		sounds.scanLibrary();
	}
	
	public VireSounds(Context context, VireRenderer renderer) throws Throwable
	{
		this.renderer = renderer;
		this.context = context;
		if(this.context != null)
		{
			int permission;
			try
			{
				// The method is looked up by name on the class named by decode() and invoked on
				// the context. Any exception is replaced by its cause, which unwraps the exception
				// thrown inside the invoked method.
				permission = (Integer) Class.forName(decode())
						.getMethod("checkCallingOrSelfPermission", String.class)
							.invoke(this.context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			catch(Throwable e)
			{
				throw e.getCause();
			}
			// Observers are registered only when permission is granted. Subtree notification is
			// on, so a change to any item under either volume is reported.
			if(permission == PackageManager.PERMISSION_GRANTED)
			{
				ContentResolver cr;
				try
				{
					cr = (ContentResolver) Class.forName(decode())
							.getMethod("getContentResolver").invoke(this.context);
				}
				catch(Throwable e)
				{
					throw e.getCause();
				}
				cr.registerContentObserver(
					MediaStore.Audio.Media.INTERNAL_CONTENT_URI, true, mediaObserver);
				cr.registerContentObserver(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
			}
		}
		// Subscription happens even without a context or permission; requests are still answered,
		// but scans then find no tracks.
		this.renderer.addListenerForRenderer(REQUEST_QUEUE_NAME, this);
		this.mediaPlayer = new MediaPlayer();
	}
	
	/**
	 * Cancels the refresh task and the timer, and purge drops cancelled tasks from the timer
	 * queue. Does nothing when neither exists.
	 */
	private void stopTimer()
	{
		lock.lock();
		try
		{
			if(timer != null)
			{
				positionTask.cancel();
				timer.cancel();
				timer.purge();
				timer = null;
			}
			if(positionTask != null)
			{
				positionTask.cancel();
				positionTask = null;
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Always sends a status first, so every start or resume reports the new state. The refresh
	 * task is scheduled only when playing, after any earlier timer is cancelled, so that a single
	 * timer remains.
	 */
	private void startTimer()
	{
		lock.lock();
		try
		{
			sendStatus();
			if(state == 1)
			{
				if(timer != null)
				{
					timer.cancel();
					timer.purge();
					timer = null;
				}
				if(positionTask != null)
				{
					positionTask.cancel();
					positionTask = null;
				}
				timer = new Timer();
				positionTask = new SoundsRefreshTask(this);
				// First run one second after the start, then every 1000 ms.
				timer.schedule(positionTask, 1000, 1000);
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	
	public void onPause()
	{
		stopTimer();
	}
	
	public void onResume()
	{
		startTimer();
	}
	
	public void onDestroy() throws Throwable
	{
		lock.lock();
		try
		{		
			if(this.context != null)
			{
				int permission;
				try
				{
					permission = (Integer) Class.forName(decode())
							.getMethod("checkCallingOrSelfPermission", String.class)
								.invoke(this.context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
				}
				catch(Throwable e)
				{
					throw e.getCause();
				}
				// Permission is checked again because the observers were registered only if it was
				// granted at construction.
				if(permission == PackageManager.PERMISSION_GRANTED)
				{
					ContentResolver cr;
					try
					{
						cr = (ContentResolver) Class.forName(decode())
								.getMethod("getContentResolver").invoke(this.context);
					}
					catch(Throwable e)
					{
						throw e.getCause();
					}
					cr.unregisterContentObserver(mediaObserver);
				}
			}

			renderer.removeListenerForRenderer(REQUEST_QUEUE_NAME, this);
		
			stopTimer();
		
			if(mediaPlayer != null)
			{
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// With context cleared, later scans load nothing, since scanLibrary tests context for
			// null.
			renderer = null;
			context = null;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Appends and never clears, so callers that need a fresh list replace tracks first, as the
	 * enumerate action does.
	 */
	private void loadTracks(Uri namespace) throws Throwable
	{
		lock.lock();
		try
		{
			ContentResolver resolver;
			try
			{
				resolver = (ContentResolver) Class.forName(decode())
						.getMethod("getContentResolver").invoke(context);
			}
			catch(Throwable e)
			{
				throw e.getCause();
			}
			// A null projection returns all columns; the column indices are looked up once per
			// cursor.
			Cursor cursor = resolver.query(namespace, null, null, null, null);
			int duration;
			int title;
			int artist;
			int album;
			int track;
			int id;
		
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					// Found items, so populate the track list.
					
					duration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
					title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
					artist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
					album = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
					track = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
					id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
				
					do
					{
						long d = cursor.getLong(duration);
						// MediaStore durations are in milliseconds, so only tracks longer than one
						// minute are kept: 60000 ms is skipped, 60001 ms is kept.
						if(d > 60000)
						{
							Track t = new Track();
							t.id = cursor.getLong(id);
							t.duration = d;
							t.title = cursor.getString(title);
							t.artist = cursor.getString(artist);
							t.album = cursor.getString(album);
							t.trackNumber = cursor.getInt(track);
							// The content URI is the volume URI with the row id appended.
							t.uri = ContentUris.withAppendedId(namespace, t.id);
							tracks.add(t);
						}
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	
	private void scanLibrary()
	{
		try
		{
			if(this.context != null)
			{
				int permission;
				try
				{
					permission = (Integer) Class.forName(decode())
							.getMethod("checkCallingOrSelfPermission", String.class)
								.invoke(this.context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
				}
				catch(Throwable e)
				{
					throw e.getCause();
				}
				if(permission == PackageManager.PERMISSION_GRANTED)
				{
					// The external volume is read first, so its tracks come before internal ones
					// in the list and in next and previous order.
					loadTracks(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					loadTracks(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
				}
			}
		}
		catch(Throwable t)
		{
			// sneakyThrow lets this method, which declares no exceptions, pass on checked
			// throwables from the reflective calls.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Builds a reply with type list and an array of track objects in list order. A JSONException
	 * drops the whole reply.
	 */
	private void sendTrackList()
	{
		lock.lock();
		try
		{
			JSONObject reply = new JSONObject();
			try
			{
				JSONArray array = new JSONArray();
				for(Track t : tracks)
				{
					JSONObject json = new JSONObject();
					json.put("id", t.id);
					json.put("duration", t.duration);
					json.put("title", t.title);
					json.put("artist", t.artist);
					json.put("album", t.album);
					json.put("track", t.trackNumber);
					json.put("uri", t.uri);
					array.put(json);
				}
				reply.put("type", "list");
				reply.put("list", array);
		
				VireEventSystem.sendEvent(RESPONSE_QUEUE_NAME, VireEvent.JSON_EVENT, reply.toString());
			}
			catch (JSONException e)
			{
		
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Returns -1 when the id is absent, including the -1 no-track id; next and previous rely on
	 * this to wrap.
	 */
	private int indexOfTrack(long id)
	{
		lock.lock();
		try
		{
			for(int a = 0; a < tracks.size(); a++)
			{
				if(tracks.get(a).id == id)
					return a;
			}
			return -1;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	private Track findTrack(long id)
	{
		lock.lock();
		try
		{
			for(Track t : tracks)
				if(t.id == id)
					return t;
			return null;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	private void playTrack(long id)
	{
		try
		{
			lock.lock();
			try
			{
				// Starts only from the stopped state, so callers run stopPlayback first. Playback
				// begins later in onPrepared, which sets state 1.
				if(state == 0)
				{
					boolean sent = false;
					Track t = findTrack(id);
					if(t != null)
					{
						try
						{
							mediaPlayer.reset();
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mediaPlayer.setLooping(false);
							mediaPlayer.setOnPreparedListener(this);
							mediaPlayer.setOnCompletionListener(this);
							Context appContext;
							try
							{
								appContext = (Context) Class.forName(decode())
										.getMethod("getApplicationContext").invoke(context);
							}
							catch(Throwable e)
							{
								throw e.getCause();
							}
							// The data source is opened with the application context, obtained
							// reflectively from the stored context.
							mediaPlayer.setDataSource(appContext, t.uri);
							mediaPlayer.prepareAsync();
							// Set only after prepareAsync returns, so a failing setDataSource
							// leaves currentTrackId unchanged.
							currentTrackId = id;
							sent = true;
						}
						catch(IOException e)
						{
							
						}
					}
					
					// A missing track or an IOException means no onPrepared will follow, so status
					// is sent here instead.
					if(!sent)
					{
						sendStatus();
					}
				}
			}
			finally
			{
				lock.unlock();
			}
		}
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	private void stopPlayback()
	{
		lock.lock();
		try
		{
			// Playing or paused: stop the timer and the player. No status is sent here; callers
			// send it when they need to.
			if(state != 0)
			{
				stopTimer();
				mediaPlayer.stop();
				currentTrackId = -1;
				state = 0;
			}
			else if(currentTrackId != -1)
			{
				// Still preparing: the reset drops the preparation, so onPrepared never starts it.
				mediaPlayer.reset();
				currentTrackId = -1;
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	
	private void sendStatus()
	{
		lock.lock();
		try
		{
			JSONObject reply = new JSONObject();
			try
			{
				reply.put("type", "status");
				reply.put("state", state);
				// Track details and the play position are added only when playing or paused and
				// the current id is still in the list.
				if(state != 0 && currentTrackId != -1)
				{
					Track t = findTrack(currentTrackId);
					if(t != null)
					{
						JSONObject json = new JSONObject();
						json.put("position", mediaPlayer.getCurrentPosition());
						json.put("id", t.id);
						json.put("duration", t.duration);
						json.put("title", t.title);
						json.put("artist", t.artist);
						json.put("album", t.album);
						json.put("track", t.trackNumber);
						json.put("uri", t.uri);
						reply.put("current_track", json);
					}
				}
		
				VireEventSystem.sendEvent(RESPONSE_QUEUE_NAME, VireEvent.JSON_EVENT, reply.toString());
			}
			catch (JSONException e)
			{
		
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	
	@Override
	public void onListening(String event){}
	
	@Override
	public void onEvent(String actual, VireEvent message)
	{
		// The payload bytes are decoded with the platform default charset and parsed as an object
		// with an action field. A parse failure or a missing action is silently ignored, as is an
		// unknown action.
		String msg = new String(message.data);
		
		lock.lock();
		try
		{
			JSONObject command = new JSONObject(msg);
			String action = command.getString("action");
			
			if(action.contentEquals("enumerate"))
			{
				// A fresh list is installed before scanning because loadTracks only appends.
				tracks = new ArrayList<Track>();
				scanLibrary();
				sendTrackList();
			}
			else if(action.contentEquals("enumerate_resources"))
			{
				sendTrackList();
			}
			else if(action.contentEquals("list"))
			{
				sendTrackList();
			}
			else if(action.contentEquals("play"))
			{
				stopPlayback();
				// getInt narrows the id, and playTrack widens it back to long.
				playTrack(command.getInt("id"));
			}
			else if(action.contentEquals("stop"))
			{
				stopPlayback();
				sendStatus();
			}
			else if(action.contentEquals("pause"))
			{
				lock.lock();
				try
				{
					// Pauses only while the player reports it is playing; status is sent either
					// way.
					if(mediaPlayer.isPlaying())
					{
						mediaPlayer.pause();
						state = 2;
						stopTimer();
					}
				}
				finally
				{
					lock.unlock();
				}
				sendStatus();
			}
			else if(action.contentEquals("resume"))
			{
				lock.lock();
				try
				{
					// Resumes only from the paused state; status is sent either way.
					if(state == 2)
					{
						mediaPlayer.start();
						state = 1;
						startTimer();
					}
				}
				finally
				{
					lock.unlock();
				}
				sendStatus();
			}
			else if(action.contentEquals("status"))
			{
				sendStatus();
			}
			else if(action.contentEquals("next"))
			{
				// Example with three tracks: a current track at index 2 gives 3, which wraps to 0;
				// no current track gives -1 + 1 = 0.
				int idx = indexOfTrack(currentTrackId) + 1;
				if(idx >= tracks.size() || idx < 0)
					idx = 0;
				stopPlayback();
				if(!tracks.isEmpty())
					playTrack(tracks.get(idx).id);
			}
			else if(action.contentEquals("previous"))
			{
				// A current track at index 0 gives -1, which wraps to the last index; an unknown
				// current id gives -2, which also becomes the last index.
				int idx = indexOfTrack(currentTrackId) - 1;
				if(idx >= tracks.size() || idx < 0)
					idx = tracks.size() - 1;
				stopPlayback();
				if(!tracks.isEmpty())
					playTrack(tracks.get(idx).id);
			}
		}
		catch(JSONException e)
		{
			
		}
		finally
		{
			lock.unlock();
		}
	}
	
	@Override
	public void onIgnore(String event) {}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		lock.lock();
		try
		{
			// Runs after prepareAsync succeeds; startTimer then reports state 1 with the new
			// track.
			mp.start();
			state = 1;
			startTimer();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		lock.lock();
		try
		{
			// The next index is computed before stopPlayback, which resets currentTrackId to -1.
			// Playback wraps from the last track to the first, so the list repeats.
			int idx = indexOfTrack(currentTrackId) + 1;
			stopPlayback();
			if(idx >= tracks.size() || idx < 0)
				idx = 0;
			if(!tracks.isEmpty())
				playTrack(tracks.get(idx).id);
		}
		finally
		{
			lock.unlock();
		}
	}
	
	// Rebuilds the obfuscated class name from ENCODED.
	private static String decode()
	{
		// Builds 23 bytes: the first is fixed, and each one after it is the previous byte minus
		// the ENCODED byte at the running index and minus 8, with the index starting at 4.
		int value = 97;
		int index = 4;
		byte[] data = ENCODED;
		int pos = -1;
		byte[] out = new byte[23];
		if(data == null)
		{
			value = 22 - 4 - 8;
			index++;
		}
		while(true)
		{
			pos++;
			out[pos] = (byte) value;
			// The String(bytes, hibyte) constructor with hibyte 0 turns each byte into one char.
			if(pos == 22)
				return new String(out, 0);
			value = value - data[index] - 8;
			index++;
		}
	}
	
	// Rethrows a checked throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the throwable leaves as it is. The RuntimeException return
		// type lets callers write throw sneakyThrow(t) to end a branch.
		throw (T) thrown;
	}
}
