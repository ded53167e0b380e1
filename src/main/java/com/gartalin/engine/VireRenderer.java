/*
 * Front end for driving the engine. It tracks the request ids that have surfaces and forwards
 * surface, dirty, frame and listener requests to a VireRenderThread once init has attached one.
 * Calls made before init only update activeSurfaces or do nothing. Drawing goes through
 * onDrawFrame, which checks widget state unless the widget flag is set and then renders the
 * request natively.
 */
package com.gartalin.engine;

import android.content.Context;
import android.util.Log;

import com.gartalin.service.VireStream;
import com.gartalin.tools.VireDateAndTime;
import com.gartalin.tools.VireNativeWidgets;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;

// Interface to control the engine

public class VireRenderer
{
	/**
	 * Static, so every instance shares it, and each constructor clears it.
	 */
	private static boolean restarting = false;
	private ConcurrentHashMap<Integer,Boolean> activeSurfaces = new ConcurrentHashMap<Integer,Boolean>();
	private Map<String, String> parameters;
	private boolean paused = false;
	private String logTag = "VireRenderer";
	private VireRenderThread renderThread = null;
	private int renderFlags = 0;
	public final int FLAG_WIDGETS_RENDER_DISABLED = 1;

	public VireRenderer(Map<String, String> parameters)
	{
		super();

		this.parameters = parameters;
		renderThread = null;
		restarting = false;
		renderFlags = 0;
	}

	public void addSurface(int requestId, VireGLSurface surface)
	{
		// Duplicate ids are ignored, so a surface is handed over once per id until removeSurface.
		if (!activeSurfaces.containsKey(requestId))
		{
			activeSurfaces.put(requestId, true);

			if (renderThread != null)
				renderThread.addSurface(requestId, surface);
		}
	}

	public void removeSurface(int requestId)
	{
		// The thread's removal blocks for up to 2000 ms before the id is forgotten.
		if (renderThread != null)
			renderThread.removeSurface(requestId);

		activeSurfaces.remove(requestId);
	}

	public void onSurfaceCreated(int requestId, int devWidth, int devHeight)
	{

	}

	public void onSurfaceChanged(int requestId, GL10 gl, int devWidth, int devHeight)
	{
		// The native canvas is resized first, then a frame is requested so it redraws at the new
		// size.
		VireJNI.resizeCanvas(requestId, devWidth, devHeight);
		onDirty(requestId);
	}

	public void onDrawFrame(int requestId, GL10 gl)
	{
		if ((renderFlags & FLAG_WIDGETS_RENDER_DISABLED) == 0)
			VireNativeWidgets.checkWidgetsState();

		VireJNI.render(requestId);
	}

	public void init(VireRenderThread renderThread)
	{
		this.renderThread = renderThread;
		// Must run before the thread starts, since run reads the parameters once to init the
		// engine.
		renderThread.setParameters(parameters);
	}

	public void deinit(Context context)
	{

	}

	public void onDirty()
	{
		// While paused, nothing is marked dirty; onResume marks every active surface again.
		if (!paused)
		{
			Iterator<Integer> iterator = activeSurfaces.keySet().iterator();

			while (iterator.hasNext())
				onDirty(iterator.next().intValue());
		}
	}

	public void onDirty(int requestId)
	{
		if (renderThread != null)
			renderThread.viewDirty(requestId);
	}

	public void requestFrame(int requestId)
	{
		if (renderThread != null)
			renderThread.viewDirty(requestId);
	}

	/**
	 * The callback is registered before the update is requested, so the pass woken by that update
	 * already includes it.
	 */
	public void forceFrame(int requestId, VireRenderThread.FrameDoneCallback callback)
	{
		if (renderThread != null)
		{
			renderThread.addFrameDoneCallback(requestId, callback);
			renderThread.requestEngineUpdate();
		}
	}

	public void requestEngineUpdate()
	{
		if (renderThread != null)
			renderThread.requestEngineUpdate();
	}

	public boolean isDirty()
	{
		boolean result = false;

		if (renderThread != null)
		{
			Iterator<Integer> iterator = activeSurfaces.keySet().iterator();

			// Each call returns the same thread-wide flag, so the result is true when a callback
			// is outstanding and at least one surface is active.
			while (iterator.hasNext())
				result |= renderThread.isDirty(iterator.next().intValue());
		}

		return result;
	}

	public boolean isDirty(int requestId)
	{
		if (renderThread != null)
			return renderThread.isDirty(requestId);

		return false;
	}

	public void onPause()
	{
		paused = true;
	}

	public void onResume()
	{
		paused = false;

		if (renderThread != null)
		{
			Iterator<Integer> iterator = activeSurfaces.keySet().iterator();

			while (iterator.hasNext())
				renderThread.viewDirty(iterator.next().intValue());
		}

		VireDateAndTime.forceUpdate();
	}

	public void onDestroy()
	{

	}

	public static void restartEngine(String[] data)
	{
		VireStream.initializeCurrent();
		// Only sets the static flag read by isRestarting, after reinitializing the current stream.
		restarting = true;
	}

	public boolean isRestarting()
	{
		return restarting;
	}

	public void setRenderFlags(int renderFlags, int disableWidgets)
	{
		// If flags change, we need to refresh display
		if (this.renderFlags != renderFlags)
			onDirty();

		// Stored after the comparison, so the change is detected against the old value.
		this.renderFlags = renderFlags;

		// Only disable/enable widget updates if the flag is set
		if ((this.renderFlags & FLAG_WIDGETS_RENDER_DISABLED) == FLAG_WIDGETS_RENDER_DISABLED)
			VireNativeWidgets.setWidgetUpdatesDisabled(disableWidgets);
	}

	public int getRenderFlags()
	{
		return renderFlags;
	}

	public void addListenerForRenderer(String id, VireEventListener listener)
	{
		if (renderThread != null)
		{
			renderThread.addListenerForRenderer(id, listener);
			// The listener is registered by the next engine update, which runs even with no
			// surface to draw.
			requestEngineUpdate();
		}
		else
			Log.w(logTag, "No render thread created while trying to add an event listener!");

	}

	public void removeListenerForRenderer(String id, VireEventListener listener)
	{
		// Unregistered from the event system at once, before the render thread drops it from its
		// own lists.
		VireEventSystem.unregisterListener(id, listener);

		if (renderThread != null)
			renderThread.removeListenerForRenderer(id, listener);
		else
			Log.w(logTag, "No render thread created while trying to remove an event listener!");
	}
};
