/*
 * Declares what the engine needs from a GL drawing surface: an id and priority, pause and
 * visibility state, EGL resource release, explicit locking, window tokens and a render call. The
 * FRAME_ and GL_SURFACE_ constants are two separate sets of state codes, and nothing here ties
 * them to particular methods.
 */
package com.gartalin.engine;

import android.os.IBinder;

public interface VireGLSurface {
	public static final int FRAME_HANDLED = 0;
	public static final int FRAME_RENDERED = 1;
	public static final int FRAME_SWAPPED = 2;
	
	public static final int GL_SURFACE_VALID = 0;
	public static final int GL_SURFACE_REGISTERED = 1;
	public static final int GL_SURFACE_INVALID = 2;

	public int getId();
	
	public void setFrameHandled();
	
	public void allowPause(boolean allow);
	public boolean isPaused();
	public boolean canDraw();
	
	abstract public void release();
	public void freeEGLresources();
	public void setDestroyed();
	
	abstract public void surfaceDestroyed();
	abstract public boolean isInvisible();
	abstract public void setInvisible(boolean set);
	
	public void lock();
	public void unlock();
	public void releaseMutex();
	
	public int getPriority();
	public boolean isTranslucent();
	public IBinder getWindowToken();
	public IBinder getWindowHandle();
	public int bind();
	
	public int renderingState();
	
	public void onPause(boolean props);
	
	public void onResume(boolean props);
	
	public void render();
}
