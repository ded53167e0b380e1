/*
 * Stand-in for the framework's EGL (the GPU is a device, not rebuilt): pure Java, on the test classpath ahead
 * of android-all, whose own class needs the native GL library. It hands out plain handles: one display, one
 * RGBA8888 config with depth 16, contexts, pbuffers and window surfaces on a SurfaceHolder, Surface,
 * SurfaceView or SurfaceTexture. Swaps succeed, and errors follow EGL (EGL_SUCCESS once read).
 * Types are compared by name, since this class lives outside Robolectric's sandbox.
 */
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Contexts and surfaces draw their handles from one shared counter, and fail() sets the error that
 * only eglGetError clears.
 */
public class EGLImpl implements EGL10 {
  private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
  private static final EGLConfig CONFIG = new EGLConfig() {};
  private static final String[] WINDOW_TYPES =
      {"android.view.SurfaceHolder", "android.view.Surface", "android.view.SurfaceView", "android.graphics.SurfaceTexture"};

  private final AtomicLong nextHandle = new AtomicLong(1);
  private int error = EGL_SUCCESS;
  private EGLContext currentContext = EGL_NO_CONTEXT;
  private EGLSurface currentDraw = EGL_NO_SURFACE;
  private EGLSurface currentRead = EGL_NO_SURFACE;

  private synchronized boolean fail(int code) {
    error = code;
    return false;
  }

  private static boolean isWindow(Object window) {
    for (Class<?> c = window == null ? null : window.getClass(); c != null; c = c.getSuperclass()) {
      for (String name : WINDOW_TYPES) {
        if (c.getName().equals(name)) return true;
        for (Class<?> i : c.getInterfaces()) {
          if (i.getName().equals(name)) return true;
        }
      }
    }
    return false;
  }

  @Override
  public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
    return DISPLAY;
  }

  @Override
  public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
    if (display != DISPLAY) return fail(EGL_BAD_DISPLAY);
    if (majorMinor != null && majorMinor.length >= 2) {
      majorMinor[0] = 1;
      majorMinor[1] = 4;
    }
    return true;
  }

  @Override
  public boolean eglTerminate(EGLDisplay display) {
    return display == DISPLAY || fail(EGL_BAD_DISPLAY);
  }

  @Override
  public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] num) {
    // EGL keeps only the configs that match the attribute list; here the attributes are ignored
    // and the single config always matches.
    return eglGetConfigs(display, configs, size, num);
  }

  @Override
  public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] num) {
    if (display != DISPLAY) return fail(EGL_BAD_DISPLAY);
    if (configs != null && size > 0) configs[0] = CONFIG;
    if (num != null) num[0] = 1;
    return true;
  }

  @Override
  public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
    if (config != CONFIG) return fail(EGL_BAD_CONFIG);
    switch (attribute) {
      case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE: case EGL_ALPHA_SIZE:
        value[0] = 8;
        break;
      case EGL_DEPTH_SIZE:
        value[0] = 16;
        break;
      default:
        value[0] = 0;
    }
    return true;
  }

  @Override
  public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
    if (config != CONFIG) {
      fail(EGL_BAD_CONFIG);
      return EGL_NO_CONTEXT;
    }
    return new EGLContextImpl(nextHandle.getAndIncrement());
  }

  @Override
  public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
    if (config != CONFIG) {
      fail(EGL_BAD_CONFIG);
      return EGL_NO_SURFACE;
    }
    return new EGLSurfaceImpl(nextHandle.getAndIncrement());
  }

  @Override
  public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
    fail(EGL_BAD_NATIVE_PIXMAP);
    return EGL_NO_SURFACE;
  }

  @Override
  public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
    if (!isWindow(window)) {
      fail(EGL_BAD_NATIVE_WINDOW);
      return EGL_NO_SURFACE;
    }
    return new EGLSurfaceImpl(nextHandle.getAndIncrement());
  }

  @Override
  public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
    // EGL fails with EGL_BAD_CONTEXT or EGL_BAD_SURFACE on a handle it never made; here destroying
    // anything succeeds.
    return true;
  }

  @Override
  public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
    return true;
  }

  @Override
  public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
    // EGL rejects mismatched or destroyed surfaces and contexts; this stub accepts any and only
    // records them.
    currentDraw = draw;
    currentRead = read;
    currentContext = context;
    return true;
  }

  @Override
  public synchronized EGLContext eglGetCurrentContext() {
    return currentContext;
  }

  @Override
  public synchronized EGLDisplay eglGetCurrentDisplay() {
    return currentContext == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : DISPLAY;
  }

  @Override
  public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
    return readdraw == EGL_READ ? currentRead : currentDraw;
  }

  @Override
  public synchronized int eglGetError() {
    int last = error;
    error = EGL_SUCCESS;
    return last;
  }

  @Override
  public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
    value[0] = 0;
    return true;
  }

  @Override
  public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
    // EGL gives real values for attributes such as EGL_WIDTH and EGL_HEIGHT; here every query
    // gives zero.
    value[0] = 0;
    return true;
  }

  @Override
  public String eglQueryString(EGLDisplay display, int name) {
    return name == EGL_VERSION ? "1.4" : "";
  }

  @Override
  public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
    return surface != EGL_NO_SURFACE || fail(EGL_BAD_SURFACE);
  }

  @Override
  public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
    return fail(EGL_BAD_NATIVE_PIXMAP);
  }

  @Override
  public boolean eglReleaseThread() {
    return true;
  }

  @Override
  public boolean eglWaitGL() {
    return true;
  }

  @Override
  public boolean eglWaitNative(int engine, Object bindTarget) {
    return true;
  }
}
