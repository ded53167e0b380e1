package com.gartalin.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.gartalin.service.VireBatteryStatus;
import com.gartalin.service.VireBluetooth;
import com.gartalin.service.VireIconPackListener;
import com.gartalin.service.VireMissedCall;
import com.gartalin.service.VirePhone;
import com.gartalin.service.VirePictureLoader;
import com.gartalin.service.VirePreferencesProfileListener;
import com.gartalin.service.VireWeather;
import com.gartalin.service.VireWifi;
import com.gartalin.tools.VireApps;
import com.gartalin.tools.VireBitmap;
import com.gartalin.tools.VireContacts;
import com.gartalin.tools.VireDateAndTime;
import com.gartalin.tools.VireDeviceInfo;
import com.gartalin.tools.VireSensors;
import com.gartalin.tools.VireSounds;
import com.gartalin.tools.VireStats;
import com.gartalin.tools.VireText;
import com.gartalin.tools.VireTextInputDialog;
import com.gartalin.tools.VireTouch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The composition root: one engine per process, created and started on the EngineLooperThread of
 * VireViewInterface. It owns the renderer, its render thread, one VireGLSurfaceTexture per surface
 * id, the service components and the Java objects the native engine calls back.
 */
public class VireGLEngine
{
	private static final String logTag = "VireGLEngine";

	/**
	 * Wait between two event pumps of the receiver thread.
	 */
	private static final long EVENT_PUMP_MS = 10;

	/**
	 * Missed calls are counted again once a minute.
	 */
	private static final long MISSED_CALL_PERIOD_MS = 60000;

	private final Context context;
	private final String config;
	private VireRenderer renderer = null;
	private VireRenderThread renderThread = null;
	private final ConcurrentHashMap<Integer, VireGLSurfaceTexture> surfaces = new ConcurrentHashMap<Integer, VireGLSurfaceTexture>();
	private final Set<Integer> visibleSurfaces = ConcurrentHashMap.newKeySet();
	private boolean paused = false;

	private VireSensors sensors = null;
	private VireApps apps = null;
	private VireContacts contacts = null;
	private VireText text = null;
	private VireDateAndTime dateAndTime = null;
	private VireSounds sounds = null;
	private VireTextInputDialog textInputDialog = null;
	private Timer missedCallTimer = null;
	private volatile Thread eventThread = null;

	public VireGLEngine(Context context, String config)
	{
		this.context = context;
		this.config = config;
	}

	/**
	 * The main window while one is open, else null.
	 */
	public static VireActivity getActivity()
	{
		return VireActivity.current;
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * The launcher callbacks; VireActivity hands widget results to their host.
	 */
	public VireApps getApps()
	{
		return apps;
	}

	public SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The engine parameters as key, value pairs, as the render thread hands them to init.
	 */
	public String[] getParameters()
	{
		Map<String, String> parameters = parseParameters(config);
		String[] pairs = new String[parameters.size() << 1];
		int i = 0;

		for (Map.Entry<String, String> entry : parameters.entrySet())
		{
			pairs[i++] = entry.getKey();
			pairs[i++] = entry.getValue();
		}

		return pairs;
	}

	/**
	 * Runs on a Looper thread: the render thread's Choreographer belongs to it.
	 */
	public void start()
	{
		VireContext.setApplicationContext(context);

		try
		{
			VireDeviceInfo.update(context);
			VireBitmap.setBitmapConfig();
		}
		catch (Throwable e)
		{
			Log.e(logTag, "Device info failed: " + e);
		}

		renderer = new VireRenderer(parseParameters(config));
		renderThread = new VireRenderThread(null);
		renderer.init(renderThread);

		VireRemoteEventSystem.setRenderer(renderer);
		VireTouch.setRenderer(renderer);
		VireTouch.startWorkerThread(context);

		contacts = new VireContacts();
		contacts.init(context);
		sensors = new VireSensors(this);
		apps = new VireApps(this);
		text = new VireText(this);

		try
		{
			text.init(context);
		}
		catch (Throwable e)
		{
			Log.e(logTag, "Text init failed: " + e);
		}

		VireServiceList.createServices(this);

		// The native side gets its callback table before init, so init may already call back.
		VireReflectedMethods.init(sensors, apps, contacts, renderer,
				(VireBatteryStatus)VireServiceList.getRunningService("VireBatteryStatus"),
				(VirePhone)VireServiceList.getRunningService("VirePhone"),
				(VireWifi)VireServiceList.getRunningService("VireWifi"),
				(VireBluetooth)VireServiceList.getRunningService("VireBluetooth"),
				text,
				(VirePictureLoader)VireServiceList.getRunningService("VirePictureLoader"),
				(VirePreferencesProfileListener)VireServiceList.getRunningService("VirePreferencesProfileListener"),
				(VireIconPackListener)VireServiceList.getRunningService("VireIconPackListener"),
				(VireWeather)VireServiceList.getRunningService("VireWeather"));

		new VireApplicationManager(this);
		dateAndTime = new VireDateAndTime(context, renderer);
		new VireStats().registerUpdateListener(context, renderer);

		// Where the remote control is a registered component, it answers the music requests instead
		if (VireServiceList.getRunningService("VireSoundsRemote") == null)
		{
			try
			{
				sounds = new VireSounds(context, renderer);
			}
			catch (Throwable e)
			{
				Log.e(logTag, "Sounds init failed: " + e);
			}
		}

		if (getActivity() != null)
			textInputDialog = new VireTextInputDialog(getActivity(), renderer);

		renderThread.start();
		renderThread.waitEngineInit();

		dateAndTime.startListening();

		VireMissedCall missedCall = new VireMissedCall();
		missedCall.setContext(context);
		missedCallTimer = new Timer();
		missedCallTimer.schedule(missedCall, 0, MISSED_CALL_PERIOD_MS);

		// Events queued by the engine reach the Java listeners through this pump.
		eventThread = new Thread("VireEventReceiver")
		{
			@Override
			public void run()
			{
				while (eventThread == this)
				{
					VireEventSystem.receiveEvents();

					try
					{
						Thread.sleep(EVENT_PUMP_MS);
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
		};
		eventThread.start();
	}

	/**
	 * Inverse of start; run on the same Looper thread.
	 */
	public void stop()
	{
		Thread pump = eventThread;
		eventThread = null;

		if (pump != null)
		{
			pump.interrupt();

			try
			{
				pump.join(1000);
			}
			catch (InterruptedException e) {}
		}

		if (missedCallTimer != null)
		{
			missedCallTimer.cancel();
			missedCallTimer = null;
		}

		for (Integer id : surfaces.keySet())
			removeSurface(id);

		VireServiceList.destroyServices();
		VireRemoteEventSystem.setRenderer(null);

		if (renderThread != null)
		{
			renderThread.stopRendering();

			try
			{
				renderThread.join(2000);
			}
			catch (InterruptedException e) {}
		}

		VireTouch.stopWorkerThread();

		if (dateAndTime != null)
			dateAndTime.deinit();

		if (sounds != null)
		{
			try
			{
				sounds.onDestroy();
			}
			catch (Throwable e)
			{
				Log.e(logTag, "Sounds teardown failed: " + e);
			}
		}

		if (sensors != null)
			sensors.pause();

		if (text != null)
			text.deinit(context);

		// Java listeners go with the engine; the next start registers its own again.
		VireEventSystem.shutdown();
	}

	// Every key of the configuration JSON becomes one engine parameter
	private static Map<String, String> parseParameters(String config)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();

		try
		{
			JSONObject object = new JSONObject(config);
			Iterator<String> iter = object.keys();

			while (iter.hasNext())
			{
				String key = iter.next();
				parameters.put(key, object.optString(key));
			}
		}
		catch (JSONException e)
		{
			Log.w(logTag, "Engine configuration is no JSON object");
		}

		return parameters;
	}

	public void addListenerForRenderer(String id, VireEventListener listener)
	{
		if (renderer != null)
			renderer.addListenerForRenderer(id, listener);
	}

	public void removeListenerForRenderer(String id, VireEventListener listener)
	{
		if (renderer != null)
			renderer.removeListenerForRenderer(id, listener);
		else
			VireEventSystem.unregisterListener(id, listener);
	}

	public void registerListener(String id, VireEventListener listener)
	{
		VireEventSystem.registerListener(id, listener);
	}

	public void unregisterListener(String id, VireEventListener listener)
	{
		VireEventSystem.unregisterListener(id, listener);
	}

	/**
	 * Creates the canvas of a new surface id; its config JSON sets priority and throttling.
	 */
	public void setViewParameters(int id, String config)
	{
		VireGLSurfaceTexture surface = new VireGLSurfaceTexture(context, renderer, false, true, id, config);

		surfaces.put(id, surface);
		renderer.addSurface(id, surface);
	}

	public void setSurface(int id, Surface surface, int width, int height)
	{
		VireGLSurfaceTexture canvas = surfaces.get(id);

		if (canvas != null)
			canvas.setSurfaceTexture(surface, width, height);
	}

	public void setSurface(int id, SurfaceHolder holder, int width, int height)
	{
		VireGLSurfaceTexture canvas = surfaces.get(id);

		if (canvas != null)
			canvas.setSurfaceTexture(holder, width, height);
	}

	public void destroySurface(int id)
	{
		VireGLSurfaceTexture canvas = surfaces.get(id);

		if (canvas != null)
			canvas.surfaceDestroyed();

		setVisible(id, false);
	}

	public void removeSurface(int id)
	{
		setVisible(id, false);

		if (surfaces.remove(id) != null)
			renderer.removeSurface(id);
	}

	public void requestFrame(int id)
	{
		renderer.requestFrame(id);
	}

	/**
	 * Renders one frame and waits for it, at most 1 second.
	 */
	public void forceFrame(int id)
	{
		final CountDownLatch latch = new CountDownLatch(1);

		renderer.forceFrame(id, new VireRenderThread.FrameDoneCallback()
		{
			@Override
			public void onFrameDone(int requestId, boolean allFramesDone)
			{
				latch.countDown();
			}
		});

		try
		{
			latch.await(1, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {}
	}

	/**
	 * The next frame of the surface is read back; null when it does not come within 1 second.
	 */
	public Bitmap getHWBitmap(int id)
	{
		VireGLSurfaceTexture canvas = surfaces.get(id);

		if (canvas == null)
			return null;

		canvas.prepareBitmap();
		renderer.requestFrame(id);

		return canvas.getHWBitmap();
	}

	/**
	 * A hidden surface pauses; the engine pauses with the last visible one and resumes with the
	 * first.
	 */
	public void setVisibility(int id, boolean visible)
	{
		VireGLSurfaceTexture canvas = surfaces.get(id);

		if (canvas != null)
		{
			if (visible)
				canvas.onResume(true);
			else
				canvas.onPause(true);
		}

		setVisible(id, visible && (canvas != null));
	}

	private synchronized void setVisible(int id, boolean visible)
	{
		if (visible)
			visibleSurfaces.add(id);
		else
			visibleSurfaces.remove(id);

		if (visibleSurfaces.isEmpty() && !paused)
			onPause();
		else if (!visibleSurfaces.isEmpty() && paused)
			onResume();
	}

	private void onPause()
	{
		paused = true;

		renderer.onPause();
		VireServiceList.pauseServices();
		sensors.pause();
		dateAndTime.stopListening();

		if (sounds != null)
			sounds.onPause();

		VireJNI.onPause();
	}

	private void onResume()
	{
		paused = false;

		VireJNI.onResume();

		if (sounds != null)
			sounds.onResume();

		dateAndTime.startListening();
		sensors.resume();
		VireServiceList.resumeServices();
		renderer.onResume();
	}

	public void setGlobalOffset(int id, int x, int y, boolean dirty)
	{
		VireEventSystem.sendEvent("core.scene", VireEvent.JSON_EVENT, "{ \"action\": \"_global_offset_changed\", \"arguments\": [" + id + ", "
				+ x + ", " + y + ", " + dirty + " ]}");
		renderer.onDirty(id);
	}

	public void setFocus(int id, boolean focus)
	{
		VireEventSystem.sendEvent("core.scene", VireEvent.JSON_EVENT, "{ \"action\": \"_focus_changed\", \"arguments\": [" + id + ", "
				+ focus + " ]}");
		renderer.onDirty(id);
	}

	/**
	 * The client is drawing, so the frame it shows is handled and the next may be rendered.
	 */
	public void preDraw(int id)
	{
		VireGLSurfaceTexture canvas = surfaces.get(id);

		if (canvas != null)
			canvas.setFrameHandled();
	}

	public void textureUpdated(int id)
	{
		VireJNI.textureUpdated(id);
		renderer.requestFrame(id);
	}

	/**
	 * The canvas of a surface as the engine holds it; null for an unknown id.
	 */
	public String getUIHierarchyJSON(int id)
	{
		VireGLSurfaceTexture canvas = surfaces.get(id);

		if (canvas == null)
			return null;

		JSONObject object = new JSONObject();

		try
		{
			object.put("id", id);
			object.put("width", canvas.getGLWidth());
			object.put("height", canvas.getGLHeight());
			object.put("priority", canvas.getPriority());
			object.put("visible", visibleSurfaces.contains(id) && !canvas.isInvisible());
		}
		catch (JSONException e) {}

		return object.toString();
	}
}
