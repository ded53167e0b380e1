/*
 * Holds one process-wide EGL display, context, config and default surface as static fields. The
 * context and surface start as the EGL10 no-context and no-surface values, and the display and
 * config stay null until set. Each field is volatile, so a value set on one thread is seen by
 * others, but the four are set separately and never updated as one unit.
 */
package com.gartalin.engine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class VireGLSurfaceStatic {
	
	private static volatile EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
	private static volatile EGLSurface defaultSurface = EGL10.EGL_NO_SURFACE;
	private static volatile EGLConfig eglConfig = null; 
	private static volatile EGLDisplay eglDisplay = null;
	
	public static void setEGLDisplay(EGLDisplay disp) {
		eglDisplay = disp;
	}
	
	public static EGLDisplay getEGLDisplay() {
		return eglDisplay;
	}
	
	public static void setEGLContext(EGLContext ctx) {
		eglContext = ctx;
	}
	
	public static EGLContext getEGLContext() {
		return eglContext;
	}
	
	public static void setDefaultSurface(EGLSurface surf) {
		defaultSurface = surf;
	}
	
	public static EGLSurface getDefaultSurface() {
		return defaultSurface;
	}
	
	public static void setEGLConfig(EGLConfig config) {
		eglConfig = config;
	}
	
	public static EGLConfig getEGLConfig() {
		return eglConfig;
	}
}
