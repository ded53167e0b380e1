/*
 * Runs the engine on its own thread. It sets up an EGL display, picks a config, and creates a
 * shared GLES 2 context with a small pbuffer. It then initializes the native engine and loops
 * until stopped. Other threads wake the loop through frameSemaphore, either through the
 * Choreographer callback posted by scheduleFrameCallback or directly, and hand work over through
 * taskQueue, pendingListeners, frameDoneCallbacks and volatile flags. Each pass runs queued tasks,
 * sorts the surfaces if asked, updates the engine at most once, renders, and then reports finished
 * frames. On exit it runs the remaining tasks and tears down EGL, and its finally block
 * deinitializes the native engine.
 */
package com.gartalin.engine;

import android.opengl.EGL14;
import android.util.Log;
import android.view.Choreographer;

import com.gartalin.service.VireStream;
import com.gartalin.tools.VireDateAndTime;
import com.gartalin.tools.VireTouch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import app.ui.SurfaceSortComparator;
import app.ui.AddSurfaceTask;
import app.ui.SurfaceRemoveTask;

// Render thread that drives the engine and its GL surfaces
public class VireRenderThread extends Thread implements Choreographer.FrameCallback
{
	/**
	 * Wake-up permits for renderLoop, released by doFrame, removeSurface and stopRendering. The
	 * loop drains extra permits, so several releases cause a single pass.
	 */
	private final Semaphore frameSemaphore = new Semaphore(0);
	/**
	 * Released after a requested engine update has run; flushEvents waits on it.
	 */
	private final Semaphore engineDoneSemaphore = new Semaphore(0);
	private EGLDisplay eglDisplay = null;
	private EGL10 egl;
	private EGLConfig eglConfig;

	/**
	 * Work handed over from other threads. It runs on the render thread at the start of each pass
	 * and once more after the loop ends.
	 */
	private final ConcurrentLinkedQueue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();
	private final ArrayList<VireGLSurface> surfaces = new ArrayList<VireGLSurface>();

	// Event listeners
	private final HashMap<String, List<VireEventListener>> listeners = new HashMap<>();
	/**
	 * Listeners added since the last merge. updateEngine moves them into listeners and registers
	 * them, all under listenerLock.
	 */
	private final HashMap<String, List<VireEventListener>> pendingListeners = new HashMap<>();
	private final Object listenerLock = new Object();
	/**
	 * Set when pendingListeners gains an entry, so updateEngine can skip the locked merge when
	 * nothing changed.
	 */
	private final AtomicBoolean listenersDirty = new AtomicBoolean(false);

	private Map<String, String> parameters;

	private volatile boolean running = true;
	private Thread renderThread = null;

	private boolean engineReady = false;
	private volatile boolean engineUpdateRequested = false;
	private boolean surfacesSortNeeded = false;
	/**
	 * Vsync time from the last doFrame. It stays -1 until the first callback, and that value
	 * reaches the initial engine update in run if no frame has arrived yet.
	 */
	private long frameTimeNanos = -1;
	private Choreographer choreographer = null;
	/**
	 * True while a Choreographer callback is outstanding, so scheduleFrameCallback posts at most
	 * one. renderLoop clears it when it wakes.
	 */
	private volatile boolean frameCallbackPosted = false;
	/**
	 * Counted down by run after the first engine update, or in its finally block on failure, so
	 * waitEngineInit never waits on a dead thread.
	 */
	private CountDownLatch engineInitLatch = new CountDownLatch(1);
	/**
	 * Keyed by request id, so a second request with the same id replaces the first.
	 */
	private final HashMap<Integer, FrameDoneCallback> frameDoneCallbacks = new HashMap<>();

	/**
	 * Matches configs usable for both window and pbuffer surfaces with OpenGL ES 2; run then
	 * scores them.
	 */
	private final static int[] eglConfigAttribs =
			{
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT,
					EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};

	private final static int[] eglContextAttribs =
			{
					EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
					EGL10.EGL_NONE
			};

	private final VireWatchdogThread watchdog = null;

	// Marks the surface list for sorting before the next frame
	public static void markSurfacesForSort(VireRenderThread thread)
	{
		thread.surfacesSortNeeded = true;
	}

	/**
	 * Returns the live list itself, not a copy; the render loop iterates it without a lock.
	 */
	public static ArrayList<VireGLSurface> getSurfaces(VireRenderThread thread)
	{
		return thread.surfaces;
	}

	/**
	 * Captures the Choreographer of the constructing thread, so doFrame runs on that thread rather
	 * than on the render thread.
	 */
	VireRenderThread(VireWatchdogThread watchdog)
	{
		// Choreographer is only accessible from Looper threads
		choreographer = Choreographer.getInstance();
	}

	public void setParameters(Map<String, String> parameters)
	{
		this.parameters = parameters;
	}

	public void addSurface(int requestId, VireGLSurface surface)
	{
		// Only queues the task and asks for a vsync; the surface joins the list when the render
		// thread runs the task.
		taskQueue.add(new AddSurfaceTask(this, surface));
		scheduleFrameCallback();
	}

	public void removeSurface(int requestId)
	{
		CountDownLatch latch = new CountDownLatch(1);

		// Releasing the semaphore directly wakes the loop without waiting for the next vsync.
		taskQueue.add(new SurfaceRemoveTask(this, requestId, latch));
		frameSemaphore.release();

		try
		{
			// With running false the loop is ending, so the wait is skipped. Otherwise the caller
			// waits at most 2000 ms for the latch handed to the task.
			if (running)
			{
				if (!latch.await(2000, TimeUnit.MILLISECONDS))
					Log.w("VireRenderThread", "Surface removal wait took too long (render thread hanged?). Ignoring the wait.");
			}
			else
				Log.w("VireRenderThread", "Surface removal when rendering isn't enabled. Ignoring the wait.");
		}
		catch (InterruptedException e)
		{
			Log.w("VireRenderThread", "Surface removal wait was interrupted!");
		}
	}

	@Override
	public void doFrame(long nanos)
	{
		// Records the vsync time for the next engine update, then wakes the loop.
		frameTimeNanos = nanos;
		frameSemaphore.release();
	}

	private synchronized void scheduleFrameCallback()
	{
		// A null choreographer means cancelFrameCallback has run, so nothing is posted after
		// shutdown.
		if (!frameCallbackPosted && choreographer != null)
		{
			frameCallbackPosted = true;
			choreographer.postFrameCallback(this);
		}
	}

	private synchronized void cancelFrameCallback()
	{
		choreographer.removeFrameCallback(this);
		choreographer = null;
		frameCallbackPosted = false;
	}

	private void updateEngine()
	{
		// The flag is cleared before the lock is taken, so an add racing with the merge leaves it
		// set. At worst this causes one extra empty merge; no listener is lost.
		if (listenersDirty.compareAndSet(true, false))
		{
			synchronized (listenerLock)
			{
				for (Map.Entry<String, List<VireEventListener>> entry : pendingListeners.entrySet())
				{
					List<VireEventListener> value = entry.getValue();
					String key = entry.getKey();
					List<VireEventListener> storedListeners;

					if (listeners.containsKey(key))
						storedListeners = listeners.get(key);
					else
					{
						storedListeners = new ArrayList<>();
						listeners.put(key, storedListeners);
					}

					for (VireEventListener listener : value)
					{
						// Registration with the event system happens here on the render thread,
						// not in addListenerForRenderer.
						VireEventSystem.registerListener(key, listener);
						storedListeners.add(listener);
					}
				}

				// Cleared under the lock, so merged listeners are not registered again on the next
				// merge.
				pendingListeners.clear();
			}
		}

		// The native update runs on every call, whether or not listeners changed.
		VireJNI.updateEngine(frameTimeNanos);
	}

	public void waitEngineInit()
	{
		try
		{
			// Bounded wait; a timeout only logs, so the caller may go on before the engine is
			// ready.
			if (!engineInitLatch.await(2000, TimeUnit.MILLISECONDS))
				Log.w("VireRenderThread", "Engine init took too long. Ignoring the wait.");
		}
		catch (InterruptedException e)
		{
			Log.w("VireRenderThread", "Engine init wait was interrupted!");
		}
	}

	private void runQueuedTasks()
	{
		// Tasks queued while draining also run in this call, because the loop re-checks the queue.
		while (!taskQueue.isEmpty())
		{
			Runnable task = taskQueue.poll();

			if (task != null)
				task.run();
		}
	}

	private void renderLoop()
	{
		// Recorded so stopRendering can interrupt a blocking acquire; it stays null until the loop
		// starts.
		renderThread = Thread.currentThread();

		while (running)
		{
			VireTouch.resetTouch();

			try
			{
				// A one-second timeout marks idleness. The loop then runs a GC and blocks without
				// limit, and forces a date/time refresh once woken.
				boolean acquired = frameSemaphore.tryAcquire(1, TimeUnit.SECONDS);
				if (!acquired)
				{
					System.gc();
					frameSemaphore.acquire();
					VireDateAndTime.forceUpdate();
				}
			}
			catch (InterruptedException e)
			{
				// stopRendering interrupts the thread, which ends the loop here even in the middle
				// of a wait.
				break;
			}

			// Collapses piled-up wake-ups into this single pass.
			frameSemaphore.drainPermits();
			// Cleared so the next scheduleFrameCallback can post again; a request that arrives
			// during this pass therefore yields another pass.
			frameCallbackPosted = false;

			HashMap<Integer, FrameDoneCallback> currentFrameDoneCallbacks;

			synchronized (frameDoneCallbacks)
			{
				// Snapshot of the callbacks registered before this pass. Ones added while
				// rendering stay in the map for a later pass.
				currentFrameDoneCallbacks = new HashMap<>(frameDoneCallbacks);
				frameDoneCallbacks.clear();
			}

			runQueuedTasks();

			if (surfacesSortNeeded)
			{
				// The sort runs after the queued tasks, so newly added surfaces are ordered before
				// drawing.
				Collections.sort(surfaces, new SurfaceSortComparator(this));
				surfacesSortNeeded = false;
			}

			int i = 0;
			// Caps the surfaces counted by bind's bit 0 at one per pass. Once one is counted, i <=
			// 0 fails and later surfaces are not even bound.
			int maxRenderCallsPerFrame = 1;
			boolean engineUpdated = false;
			VireStream stream;
			for (VireGLSurface surface : surfaces)
			{
				if (surface != null && i <= maxRenderCallsPerFrame - 1)
				{
					int bindResult = surface.bind();

					// Bit 0 of bind's result counts toward the cap, and bit 1 skips the rest of
					// this surface's work, including the release calls. For example, 1 counts and
					// draws, 2 skips without counting, and 3 counts and skips.
					i += bindResult & 1;
					bindResult &= 2;

					if (bindResult == 0)
					{
						if (surface.renderingState() == VireGLSurface.FRAME_HANDLED)
						{
							// Update engine only if there is at least one active surface
							// and update it only once per single frame
							if (!engineUpdated && !surface.isPaused())
							{
								// The current stream, if valid, is swapped just before the engine
								// update.
								stream = VireStream.getCurrent();
								if (stream != null)
								{
									if (stream.isValid())
										stream.swap();
								}

								updateEngine();

								engineUpdated = true;

								// This update satisfies a pending request, so a flushEvents waiter
								// is released.
								if (engineUpdateRequested)
								{
									engineUpdateRequested = false;
									engineDoneSemaphore.release();
								}
							}

							surface.render();
						}
						else if (surface.renderingState() == VireGLSurface.FRAME_SWAPPED)
							surface.setFrameHandled();

						// A surface left in FRAME_RENDERED is fully released; any other state only
						// releases its mutex.
						if (surface.renderingState() == VireGLSurface.FRAME_RENDERED)
							surface.release();
						else
							surface.releaseMutex();
					}
				}
			}

			// A requested engine update runs even when no surface was rendered
			if (!engineUpdated && engineUpdateRequested)
			{
				// The flag is cleared before updating, so a request made during the update
				// triggers another one.
				engineUpdateRequested = false;
				updateEngine();
				engineDoneSemaphore.release();
			}

			// Notify the listeners that this frame has been rendered.
			boolean allFramesDone;
			synchronized (frameDoneCallbacks)
			{
				// An id registered again during this pass belongs to a newer request. It is
				// dropped from the snapshot and reported after a later frame instead.
				for (Map.Entry<Integer, FrameDoneCallback> entry : frameDoneCallbacks.entrySet())
					currentFrameDoneCallbacks.remove(entry.getKey());

				// True only when no callback is waiting for a later frame.
				allFramesDone = frameDoneCallbacks.isEmpty();
			}

			Iterator<Map.Entry<Integer, FrameDoneCallback>> iterator = currentFrameDoneCallbacks.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<Integer, FrameDoneCallback> entry = iterator.next();
				int requestId = entry.getKey();

				// Only the last callback in iteration order can get true, and only when none are
				// pending. For ids 4 and 7 with an empty pending map, the first in HashMap order
				// gets false and the other gets true.
				entry.getValue().onFrameDone(requestId, allFramesDone && !iterator.hasNext());
			}
		}
	}

	@Override
	public void run()
	{
		try
		{
			egl = (EGL10)EGLContext.getEGL();

			// A display kept from an earlier start is reused; otherwise the default display is
			// fetched and initialized.
			if (eglDisplay == null)
			{
				eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				egl.eglInitialize(eglDisplay, null);
			}

			VireGLSurfaceStatic.setEGLDisplay(eglDisplay);

			// Choose EGL configuration
			int num_config[] = new int[1];
			// The first call, with a null array, only counts the matching configs; the second
			// fills an array of that size.
			egl.eglChooseConfig(eglDisplay, eglConfigAttribs, null, 0, num_config);

			EGLConfig chosenConfigs[] = new EGLConfig[num_config[0]];
			egl.eglChooseConfig(eglDisplay, eglConfigAttribs, chosenConfigs, num_config[0], num_config);

			// A lower score is better. The score adds each colour channel's distance from 8 bits,
			// ten times the alpha distance, the depth distance from 16, and the stencil bits. For
			// example, RGB565 with no alpha and 16-bit depth scores 3+2+3+80 = 88. RGBA8888 with
			// 24-bit depth and 8-bit stencil scores 8+8 = 16 and wins.
			int bestScore = Integer.MAX_VALUE;
			int value[] = new int[1];
			int score;

			for (EGLConfig config : chosenConfigs)
			{
				score = 0;

				egl.eglGetConfigAttrib(eglDisplay, config, EGL10.EGL_RED_SIZE, value);
				score += Math.abs(8 - value[0]);
				egl.eglGetConfigAttrib(eglDisplay, config, EGL10.EGL_GREEN_SIZE, value);
				score += Math.abs(8 - value[0]);
				egl.eglGetConfigAttrib(eglDisplay, config, EGL10.EGL_BLUE_SIZE, value);
				score += Math.abs(8 - value[0]);
				egl.eglGetConfigAttrib(eglDisplay, config, EGL10.EGL_ALPHA_SIZE, value);
				score += Math.abs(8 - value[0]) * 10;
				egl.eglGetConfigAttrib(eglDisplay, config, EGL10.EGL_DEPTH_SIZE, value);
				score += Math.abs(16 - value[0]);
				// A config with no depth buffer is reset to 1000000 plus its stencil size, so it
				// is picked only if no config has depth.
				if (value[0] == 0)
					score = 1000000;
				egl.eglGetConfigAttrib(eglDisplay, config, EGL10.EGL_STENCIL_SIZE, value);
				score += Math.abs(0 - value[0]);

				// The strict comparison keeps the first config among equal scores.
				if (score < bestScore)
				{
					bestScore = score;
					eglConfig = config;
				}
			}

			VireGLSurfaceStatic.setEGLConfig(eglConfig);

			// The context is shared through VireGLSurfaceStatic; one left from an earlier start is
			// reused rather than created again.
			if (VireGLSurfaceStatic.getEGLContext() == EGL10.EGL_NO_CONTEXT)
			{
				VireGLSurfaceStatic.setEGLContext(egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, eglContextAttribs));

				int surfaceAttribs[] =
						{
								EGL10.EGL_WIDTH, 32,
								EGL10.EGL_HEIGHT, 32,
								EGL10.EGL_NONE
						};

				// The 32x32 pbuffer gives the context a surface to be current on before any window
				// surface exists.
				VireGLSurfaceStatic.setDefaultSurface(egl.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttribs));

				egl.eglMakeCurrent(eglDisplay, VireGLSurfaceStatic.getDefaultSurface(), VireGLSurfaceStatic.getDefaultSurface(), VireGLSurfaceStatic.getEGLContext());
			}

			// Reached when eglCreateContext returned EGL_NO_CONTEXT; the exception is caught below
			// and signalled.
			if (VireGLSurfaceStatic.getEGLContext() == EGL10.EGL_NO_CONTEXT)
				throw new RuntimeException("Unable to create EGL context");

			// Init engine
			String parametersArray[] = null;
			int i;

			if (parameters != null)
			{
				// Flattened into key, value pairs: 3 entries give 6 slots [k0, v0, k1, v1, k2,
				// v2]. With no parameters, a null array is passed.
				parametersArray = new String[parameters.size() << 1];
				i = 0;

				for (Map.Entry<String, String> entry : parameters.entrySet())
				{
					parametersArray[i] = entry.getKey();
					parametersArray[i + 1] = entry.getValue();
					i += 2;
				}
			}

			// A failed init only logs; engineReady stays false and the loop still starts.
			if (!VireJNI.init(parametersArray))
				Log.e("Vire", " error - init returned false!!!!!!");
			else
			{
				engineReady = true;
				VireWatchdogThread.onEngineInitDone();
			}

			// Merges listeners added before start, and runs before waitEngineInit callers are
			// released.
			updateEngine();

			engineInitLatch.countDown();
			renderLoop();
			// Runs tasks queued after the last pass, so they are not dropped.
			runQueuedTasks();
			// Also nulls the choreographer, which stops scheduleFrameCallback from posting again.
			cancelFrameCallback();

			if ((VireGLSurfaceStatic.getEGLContext() != EGL10.EGL_NO_CONTEXT) && (eglDisplay != null))
			{
				// Unbinds the context before the pbuffer and the context are destroyed.
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				if (VireGLSurfaceStatic.getDefaultSurface() != EGL10.EGL_NO_SURFACE)
					egl.eglDestroySurface(eglDisplay, VireGLSurfaceStatic.getDefaultSurface());
				VireGLSurfaceStatic.setDefaultSurface(EGL10.EGL_NO_SURFACE);
				egl.eglDestroyContext(eglDisplay, VireGLSurfaceStatic.getEGLContext());
				VireGLSurfaceStatic.setEGLContext(EGL10.EGL_NO_CONTEXT);
			}

			if (eglDisplay != null)
			{
				egl.eglTerminate(eglDisplay);
				eglDisplay = null;
			}
		}
		catch (Exception e)
		{
			// Any exception in setup or in the loop is signalled with a fixed code; cleanup still
			// runs in finally.
			VireException.signal(17476);
		}

		finally
		{
			// Runs even after a failure. Surfaces drop their EGL resources and mutexes before the
			// native engine is deinitialized.
			for (VireGLSurface surface : surfaces)
			{
				surface.freeEGLresources();
				surface.releaseMutex();
			}

			// Free our memory...
			VireJNI.deinit();

			// Release anyone still waiting for engine init
			engineInitLatch.countDown();
		}
	}

	public synchronized boolean isDirty(int requestId)
	{
		// Returns the thread-wide posted flag, the same for every request id.
		return frameCallbackPosted;
	}

	public void viewDirty(int requestId)
	{
		scheduleFrameCallback();
	}

	public synchronized void requestEngineUpdate()
	{
		// The flag is set before scheduling, so the pass woken by the callback sees it.
		engineUpdateRequested = true;
		scheduleFrameCallback();
	}

	public void addFrameDoneCallback(int requestId, FrameDoneCallback callback)
	{
		synchronized (frameDoneCallbacks)
		{
			frameDoneCallbacks.put(requestId, callback);
		}
	}

	public void stopRendering()
	{
		// Clearing running, releasing a permit and interrupting together cover both the timed and
		// the unbounded wait in renderLoop.
		running = false;
		frameSemaphore.release();

		if (renderThread != null)
			renderThread.interrupt();
	}

	public void addListenerForRenderer(String id, VireEventListener listener)
	{
		synchronized (listenerLock)
		{
			List<VireEventListener> storedListeners;

			if (pendingListeners.containsKey(id))
				storedListeners = pendingListeners.get(id);
			else
			{
				storedListeners = new ArrayList<>();
				pendingListeners.put(id, storedListeners);
			}

			// Duplicates are checked only within the pending list, and the dirty flag is set only
			// when something was added.
			if (!storedListeners.contains(listener))
			{
				storedListeners.add(listener);
				listenersDirty.set(true);
			}
		}
	}

	public void removeListenerForRenderer(String id, VireEventListener listener)
	{
		synchronized (listenerLock)
		{
			// Removing from these lists does not unregister from VireEventSystem; VireRenderer
			// does that before calling here.
			if (listeners.containsKey(id))
			{
				List<VireEventListener> storedListeners = listeners.get(id);

				storedListeners.remove(listener);
				if (storedListeners.isEmpty())
					listeners.remove(id);
			}

			// A listener not merged yet is dropped, so updateEngine does not register it later.
			if (pendingListeners.containsKey(id))
				pendingListeners.get(id).remove(listener);
		}
	}

	public void restartEventListeners()
	{
		synchronized (listenerLock)
		{
			// Only merged listeners are re-registered; pending ones are registered by the next
			// updateEngine.
			for (Map.Entry<String, List<VireEventListener>> entry : listeners.entrySet())
			{
				String id = entry.getKey();

				for (VireEventListener listener : entry.getValue())
				{
					VireEventSystem.unregisterListener(id, listener);
					VireEventSystem.registerListener(id, listener);
				}
			}
		}
	}

	public void flushEvents()
	{
		// Stale permits are drained, so the wait below completes only for the update requested
		// here.
		engineDoneSemaphore.drainPermits();
		requestEngineUpdate();

		try
		{
			// Waits at most a second and ignores the result, so the caller may return before the
			// update has run.
			engineDoneSemaphore.tryAcquire(1, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Log.w("VireRenderThread", "Flush events was interrupted!");
		}
	}

	public interface FrameDoneCallback
	{
		/**
		 * allFramesDone is true only for the last callback reported in a pass that leaves no
		 * callbacks waiting.
		 */
		void onFrameDone(int requestId, boolean allFramesDone);
	}
};
