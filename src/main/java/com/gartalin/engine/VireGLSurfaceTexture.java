/*
 * Wraps one engine canvas, drawn with EGL, around an Android Surface or SurfaceHolder, using the
 * display, config and context held by VireGLSurfaceStatic. UI-side callbacks (setSurfaceTexture,
 * surfaceChanged, surfaceDestroyed) update size and readiness under stateLock and ask the renderer
 * for a frame. Each frame goes bind, then render, then release. bind takes stateLock and keeps it
 * only when it returns a valid result; it creates or reuses the EGL surface and registers the
 * canvas with native code on its first success, and release swaps buffers and unlocks. A
 * synchronized render state (handled, rendered, swapped) paces frames, and a semaphore hands an
 * optional pixel capture from release to getHWBitmap.
 */
package com.gartalin.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.IntBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class VireGLSurfaceTexture implements VireGLSurface {

  private static String logTag = "VireGLSurfaceTexture";
  private VireRenderer renderer = null;
  private int width = 0;
  private int height = 0;
  private int rotation = 0;
  /**
   * When set, render clears the frame to transparent black instead of calling the renderer, and
   * capture requests are ignored.
   */
  private boolean invisible = false;
  private boolean canvasRegistered = false;
  /**
   * Set by surfaceDestroyed and cleared only by setSurfaceTexture; while true, render and release
   * skip drawing and swapping, and bind skips onSurfaceChanged.
   */
  private boolean destroyed = false;
  //EGL
  private EGL10 egl;
  /**
   * Null whenever no window surface exists; bind creates it lazily from surfaceHolder or surface.
   */
  private EGLSurface eglSurface = null;
  private volatile GL10 gl = null;
  private volatile boolean started = true;
  /**
   * One-shot request consumed by canDraw, which then frees the EGL resources during the next bind.
   */
  private volatile boolean destroyRequested = false;
  private volatile boolean alive = true;

  private AtomicBoolean paused = new AtomicBoolean(false);
  private AtomicBoolean pauseAllowed = new AtomicBoolean(true);

  /**
   * False after surfaceDestroyed; canDraw then drops the EGL surface instead of drawing.
   */
  private volatile boolean surfaceReady;
  /**
   * Set when size or rotation changes; the next valid bind calls onSurfaceChanged and clears it.
   */
  private volatile boolean sizeDirty;
  /**
   * Makes bind destroy and rebuild the EGL surface even if the old one could still be made
   * current; every new surface sets it.
   */
  private volatile boolean recreateSurface = true;
  /**
   * Set by renderingState when it sees a swapped frame; setFrameHandled clears it and asks the
   * renderer for another frame.
   */
  private volatile boolean framePending = true;
  /**
   * render sets FRAME_RENDERED, release sets FRAME_SWAPPED just before swapping, and
   * setFrameHandled or resetState return it to FRAME_HANDLED.
   */
  private volatile int renderState = FRAME_HANDLED;
  private Surface surface = null;
  private SurfaceHolder surfaceHolder = null;
  private int priority = 1000;
  private boolean disableThrottle = false;
  /**
   * Set by prepareBitmap; the next release reads the frame back into hwBitmap before swapping.
   */
  private boolean captureRequested = false;
  /**
   * Starts with no permits; release adds one per captured bitmap and getHWBitmap waits for it.
   */
  private final Semaphore bitmapReady = new Semaphore(0);
  private Bitmap hwBitmap = null;
  private String config = "";
  private final int canvasId;

  private final Semaphore releaseSignal;
  /**
   * Guards surface and size state between UI callbacks and the render thread, and is held from a
   * valid bind until release.
   */
  private final VireDebugLock stateLock;


  /**
   * config is parsed as JSON: "priority" defaults to 1000 and "disable_throttle" to false, and
   * text that fails to parse keeps both defaults.
   */
  public VireGLSurfaceTexture(Context context, VireRenderer renderer, boolean stencil, boolean alpha, int canvasID, String config) {
    this.canvasId = canvasID;
    this.config = config;
    this.surfaceReady = false;
    this.sizeDirty = false;
    egl = (EGL10) EGLContext.getEGL();
    priority = 1000;
    try {
      JSONObject jConf = new JSONObject(config);
      priority = jConf.optInt("priority", 1000);
      disableThrottle = jConf.optBoolean("disable_throttle", false);
    } catch (JSONException e) {
    }
    this.renderer = renderer;
    stateLock = new VireDebugLock();
    releaseSignal = new Semaphore(0);
  }

  /**
   * Maps an EGL error code to a readable message; any code not listed comes back as "EGL error - "
   * followed by the number.
   */
  public static String getGLerror(int error) {
    switch (error) {
      case EGL10.EGL_NOT_INITIALIZED:
        return "EGL error - EGL_NOT_INITIALIZED";
      case EGL10.EGL_BAD_ACCESS:
        return "EGL error - EGL_BAD_ACCESS";
      case EGL10.EGL_BAD_ALLOC:
        return "EGL error - EGL_BAD_ALLOC";
      case EGL10.EGL_BAD_ATTRIBUTE:
        return "EGL error - EGL_BAD_ATTRIBUTE";
      case EGL10.EGL_BAD_CONFIG:
        return "EGL error - EGL_BAD_CONFIG";
      case EGL10.EGL_BAD_CONTEXT:
        return "EGL error - EGL_BAD_CONTEXT";
      case EGL10.EGL_BAD_CURRENT_SURFACE:
        return "EGL error - EGL_BAD_CURRENT_SURFACE";
      case EGL10.EGL_BAD_DISPLAY:
        return "EGL error - EGL_BAD_DISPLAY";
      case EGL10.EGL_BAD_MATCH:
        return "EGL error - EGL_BAD_MATCH";
      case EGL10.EGL_BAD_NATIVE_PIXMAP:
        return "EGL error - EGL_BAD_NATIVE_PIXMAP";
      case EGL10.EGL_BAD_NATIVE_WINDOW:
        return "EGL error - EGL_BAD_NATIVE_WINDOW";
      case EGL10.EGL_BAD_PARAMETER:
        return "EGL error - EGL_BAD_PARAMETER";
      case EGL10.EGL_BAD_SURFACE:
        return "EGL error - EGL_BAD_SURFACE";
      case EGL11.EGL_CONTEXT_LOST:
        return "EGL error - EGL_CONTEXT_LOST";
      case EGL10.EGL_NON_CONFORMANT_CONFIG:
        return "EGL error - EGL_NON_CONFORMANT_CONFIG";
      case EGL10.EGL_SUCCESS:
        return "EGL has no error";
      default:
        return "EGL error - " + error;
    }
  }

  /**
   * Makes the shared context current on the default surface before destroying eglSurface, so the
   * context is not left bound to the surface being freed. gl is cleared first so gl() stops
   * handing out the old handle, and the semaphore is released even when there was no surface.
   */
  private void destroyEglSurface() {
    gl = null;
    if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
      egl.eglMakeCurrent(VireGLSurfaceStatic.getEGLDisplay(),
          VireGLSurfaceStatic.getDefaultSurface(), VireGLSurfaceStatic.getDefaultSurface(),
          VireGLSurfaceStatic.getEGLContext());
      egl.eglDestroySurface(VireGLSurfaceStatic.getEGLDisplay(), eglSurface);
      eglSurface = null;
    }
    releaseSignal.release();
  }

  public void surfaceCreated() {
    stateLock.lock();
    surfaceReady = true;
    renderer.onDirty(canvasId);
    stateLock.unlock();
  }

  @Override
  public void surfaceDestroyed() {
    // Drops both window references under the lock, so the next bind's canDraw destroys the EGL
    // surface, then force-pauses, which sends a not-running event if pausing is allowed.
    destroyed = true;
    stateLock.lock();
    surfaceReady = false;
    surface = null;
    surfaceHolder = null;
    stateLock.unlock();
    onPause(true);
  }

  public int getGLWidth() {
    return width;
  }

  public int getGLHeight() {
    return height;
  }

  private void updateSize(int width, int height) {
    // With rotation 90 or 270 the size is stored turned: a 1080x1920 window becomes width 1920,
    // height 1080. Only a real change marks sizeDirty, but the renderer is asked for a frame
    // either way.
    if ((rotation % 180) == 90) {
      int swap = width;
      width = height;
      height = swap;
    }
    if ((this.height != height) || (this.width != width)) {
      this.width = width;
      this.height = height;
      sizeDirty = true;
      resetState();
    }
    renderer.onDirty(canvasId);
  }

  public void surfaceChanged(int width, int height, int rotation) {
    stateLock.lock();
    // A rotation change alone marks the size dirty, even if updateSize sees the same dimensions.
    if (this.rotation != rotation) {
      sizeDirty = true;
      resetState();
    }
    this.rotation = rotation;
    updateSize(width, height);
    stateLock.unlock();
  }

  public void setSurfaceTexture(Surface surface, int width, int height) {
    stateLock.lock();
    // A new Surface resets every per-surface flag so the next bind rebuilds the EGL surface and
    // resends the size; clearing destroyed lets drawing resume.
    this.surface = surface;
    updateSize(width, height);
    framePending = true;
    surfaceReady = true;
    recreateSurface = true;
    sizeDirty = true;
    resetState();
    destroyed = false;
    renderer.requestFrame(canvasId);
    stateLock.unlock();
  }

  public void setSurfaceTexture(SurfaceHolder holder, int width, int height) {
    stateLock.lock();
    // Same steps as the Surface variant; when both are set, bind uses the holder.
    surfaceHolder = holder;
    updateSize(width, height);
    framePending = true;
    surfaceReady = true;
    recreateSurface = true;
    sizeDirty = true;
    resetState();
    destroyed = false;
    renderer.requestFrame(canvasId);
    stateLock.unlock();
  }

  @Override
  public boolean isPaused() {
    // A pause counts only while pausing is allowed, so forbidding pauses lets a paused canvas
    // draw.
    return paused.get() && pauseAllowed.get();
  }

  @Override
  public void onPause(boolean force) {
    // paused flips even when pausing is forbidden, so allowPause can report it later; the event
    // goes out only on a real false-to-true change with pausing allowed, and force false does
    // nothing.
    if (force && paused.compareAndSet(false, true) && pauseAllowed.get()) {
      String eventStr = "{ \"action\": \"_running_state_changed\", " + "\"arguments\": [" + canvasId
          + ", false ]}";
      VireEventSystem.sendEvent("core.scene", VireEvent.JSON_EVENT, eventStr);
    }
  }

  @Override
  public void onResume(boolean force) {
    if (force && paused.compareAndSet(true, false) && pauseAllowed.get()) {
      String eventStr = "{ \"action\": \"_running_state_changed\", " + "\"arguments\": [" + canvasId
          + ", true ]}";
      VireEventSystem.sendEvent("core.scene", VireEvent.JSON_EVENT, eventStr);
    }
    // The renderer is asked for a frame even when force is false or nothing changed.
    renderer.onDirty(canvasId);
  }

  @Override
  public void allowPause(boolean allow) {
    if (allow) {
      // The event goes out only when the flag actually flips while the canvas is paused: allowing
      // the pause stops the canvas, and forbidding it runs the canvas again.
      if (pauseAllowed.compareAndSet(false, true)) {
        if (paused.get()) {
          String eventStr = "{ \"action\": \"_running_state_changed\", " + "\"arguments\": ["
              + canvasId + ", false ]}";
          VireEventSystem.sendEvent("core.scene", VireEvent.JSON_EVENT, eventStr);
        }
      }
    } else {
      if (pauseAllowed.compareAndSet(true, false)) {
        if (paused.get()) {
          String eventStr = "{ \"action\": \"_running_state_changed\", " + "\"arguments\": ["
              + canvasId + ", true ]}";
          VireEventSystem.sendEvent("core.scene", VireEvent.JSON_EVENT, eventStr);
        }
      }
    }
  }

  public void setAlive() {
    stateLock.lock();
    started = true;
    alive = true;
    stateLock.unlock();
  }

  public boolean isAlive() {
    return alive;
  }

  @Override
  public void setDestroyed() {
    stateLock.lock();
    // Runs under the lock: stops drawing, unregisters the canvas if bind registered it, and tears
    // down the EGL surface; destroyRequested makes the next canDraw free resources once more.
    alive = false;
    destroyRequested = true;
    if (canvasRegistered) {
      VireJNI.unregisterCanvas(canvasId);
      canvasRegistered = false;
    }
    destroyEglSurface();
    stateLock.unlock();
  }

  public GL10 gl() {
    return gl;
  }

  @Override
  public boolean canDraw() {
    // Called by bind with the lock held. A pending destroy request is handled first, then a lost
    // surface; otherwise drawing needs no pause, alive, and both sides above zero, so a 0x0 window
    // never binds.
    if (destroyRequested) {
      destroyRequested = false;
      freeEGLresources();
      return false;
    }
    if (surfaceReady == false) {
      destroyEglSurface();
      return false;
    }
    return (!isPaused() && alive && (width > 0) && (height > 0));
  }

  // Returns 2 when the surface can't be drawn, 1 when the canvas was just registered, 0 otherwise.
  @Override
  public int bind() {
    boolean eglValid = false;
    try {
      // If the lock is not free within 4 seconds, a garbage collection is requested before
      // blocking with no limit.
      if (!stateLock.tryLock(4000, TimeUnit.MILLISECONDS)) {
        System.gc();
        stateLock.lock();
      }
      // Every failure path unlocks before returning; only a valid result leaves the lock held for
      // render and release.
      if (!canDraw()) {
        stateLock.unlock();
        return GL_SURFACE_INVALID;
      }
      // With no window at all, any old EGL surface is dropped and the bind fails.
      if ((surface == null) && (surfaceHolder == null)) {
        if (eglSurface != null) {
          destroyEglSurface();
        }
        eglValid = false;
      } else {
        // Reuse path: if making the existing surface current fails, control falls through to
        // recreation below.
        if ((eglSurface != null) && !recreateSurface) {
          if (egl.eglMakeCurrent(VireGLSurfaceStatic.getEGLDisplay(), eglSurface, eglSurface,
              VireGLSurfaceStatic.getEGLContext())) {
            eglValid = true;
          } else {
            getGLerror(egl.eglGetError());
          }
        }
        // No usable EGL surface yet: (re)create it
        if (!eglValid) {
          recreateSurface = false;
          if (eglSurface != null) {
            destroyEglSurface();
          }
          if (surfaceHolder != null) {
            eglSurface = egl.eglCreateWindowSurface(VireGLSurfaceStatic.getEGLDisplay(),
                VireGLSurfaceStatic.getEGLConfig(), surfaceHolder, null);
          } else {
            eglSurface = egl.eglCreateWindowSurface(VireGLSurfaceStatic.getEGLDisplay(),
                VireGLSurfaceStatic.getEGLConfig(), surface, null);
          }
          // Creation failure clears the window references and sets paused directly, without an
          // event; only onResume(true) clears paused, so drawing stays off until then.
          if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            getGLerror(egl.eglGetError());
            eglSurface = null;
            surface = null;
            surfaceHolder = null;
            paused.set(true);
            eglValid = false;
          } else {
            if (!egl.eglMakeCurrent(VireGLSurfaceStatic.getEGLDisplay(), eglSurface, eglSurface,
                VireGLSurfaceStatic.getEGLContext())) {
              getGLerror(egl.eglGetError());
              destroyEglSurface();
              surface = null;
              surfaceHolder = null;
              paused.set(true);
              eglValid = false;
            } else {
              gl = (GL10) VireGLSurfaceStatic.getEGLContext().getGL();
              eglValid = true;
            }
          }
        }
      }
      if (!eglValid) {
        stateLock.unlock();
        return GL_SURFACE_INVALID;
      }
      boolean justRegistered = false;
      // Registration happens once; setDestroyed clears the flag, so a later bind registers again.
      if (!canvasRegistered) {
        VireJNI.registerCanvas(canvasId, width, height, config);
        justRegistered = true;
        canvasRegistered = true;
      }
      if (sizeDirty && !destroyed) {
        if ((renderer != null) && canvasRegistered) {
          renderer.onSurfaceChanged(canvasId, gl, width, height);
        }
        sizeDirty = false;
        // After a resize the buffers are cleared to transparent black so the first frame at the
        // new size starts from a known state.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      }
      releaseSignal.release();
      return justRegistered ? GL_SURFACE_REGISTERED : GL_SURFACE_VALID;
    } catch (Throwable th) {
      // rethrowUnchecked lets checked exceptions, such as InterruptedException from tryLock, leave
      // bind without a throws clause.
      throw rethrowUnchecked(th);
    }
  }

  @Override
  public void release() {
    // Must follow a bind that returned a valid result, because it always unlocks stateLock at the
    // end, even when nothing is swapped.
    if ((eglSurface != null) && (eglSurface != EGL10.EGL_NO_SURFACE) && !destroyed) {
      if (captureRequested) {
        if (hwBitmap != null) {
          hwBitmap.recycle();
        }
        GLES20.glFlush();
        // glFinish waits until drawing completes, so the readback sees the finished frame before
        // the swap.
        GLES20.glFinish();
        int b[] = new int[width * height];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
        int k = 0;
        hwBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < height; i++) {
          k = i * width;
          for (int j = 0; j < width; j++) {
            int pix = b[k + j];
            // Swaps the bytes at bits 0-7 and 16-23 and keeps the other two, e.g. 0x11223344
            // becomes 0x11443322, turning the int that RGBA bytes form on a little-endian device
            // into Bitmap's ARGB layout.
            int pb = (pix >> 16) & 0xff;
            int pr = (pix << 16) & 0x00ff0000;
            int pix1 = (pix & 0xff00ff00) | pr | pb;
            b[k + j] = pix1;
          }
          // GL rows start at the bottom, so row i goes to bitmap row height-i-1: with height 480,
          // row 0 lands on row 479.
          hwBitmap.setPixels(b, k, width, 0, height - i - 1, width, 1);
        }
        captureRequested = false;
        bitmapReady.release();
      }
      // Marked swapped before eglSwapBuffers; a failed swap resets it to handled just below.
      setFrameSwapped();
      if (!egl.eglSwapBuffers(VireGLSurfaceStatic.getEGLDisplay(), eglSurface)) {
        resetState();
        int err = egl.eglGetError();
        switch (err) {
          case EGL10.EGL_BAD_NATIVE_WINDOW:
            Log.e(logTag, "VireGLSurface - eglSwapBuffers returned EGL_BAD_NATIVE_WINDOW");
            destroyEglSurface();
            // After losing the native window a frame is requested, so a later bind can build a new
            // EGL surface.
            renderer.onDirty(canvasId);
            break;
          case EGL11.EGL_CONTEXT_LOST:
            destroyEglSurface();
            break;
          default:
            Log.e(logTag, "VireGLSurface - eglSwapBuffers error : " + err);
            destroyEglSurface();
            break;
        }
      }
      if (disableThrottle) {
        // Without throttling the frame counts as handled at once, which also requests the next
        // frame if one is pending.
        setFrameHandled();
      }
    } else {
      resetState();
    }
    stateLock.unlock();
  }

  @Override
  public void render() {
    // Runs between bind and release with the lock held; with no EGL surface or a destroyed window
    // it only resets the frame state.
    if ((eglSurface != null) && (eglSurface != EGL10.EGL_NO_SURFACE) && !destroyed) {
      if (invisible == false) {
        renderer.onDrawFrame(canvasId, gl);
      } else {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      }
      setFrameRendered();
    } else {
      resetState();
    }
  }

  @Override
  public void setInvisible(boolean invis) {
    invisible = invis;
    renderer.onDirty(canvasId);
  }

  @Override
  public boolean isInvisible() {
    return invisible;
  }

  @Override
  public void freeEGLresources() {
    destroyEglSurface();
    alive = false;
  }

  @Override
  public void releaseMutex() {
    try {
      stateLock.unlock();
    } catch (Exception e) {
    }
  }

  @Override
  public boolean isTranslucent() {
    return true;
  }

  @Override
  public void unlock() {
    stateLock.unlock();
  }

  @Override
  public void lock() {
    stateLock.lock();
  }

  public void prepareBitmap() {
    // Clearing hwBitmap and setting the request makes the next release capture the frame; ignored
    // while invisible.
    if (invisible == false) {
      hwBitmap = null;
      captureRequested = true;
    }
  }

  public Bitmap getHWBitmap() {
    // Returns null at once when invisible or when there is neither a pending request nor a
    // leftover bitmap; otherwise it waits up to one second for release's permit.
    if (invisible || ((captureRequested == false) && (hwBitmap == null))) {
      return null;
    }
    try {
      if (bitmapReady.tryAcquire(1, TimeUnit.SECONDS)) {
        Bitmap b = hwBitmap;
        // The field is cleared so the caller alone holds the bitmap and the next capture does not
        // recycle it.
        hwBitmap = null;
        return b;
      }
    } catch (InterruptedException e) {
    }
    return null;
  }

  @Override
  public synchronized int renderingState() {
    // A swapped frame marks a frame pending; while a capture waits, a swapped frame is reported as
    // handled.
    if (renderState == FRAME_SWAPPED) {
      framePending = true;
    }
    if (captureRequested && renderState == FRAME_SWAPPED) {
      renderState = FRAME_HANDLED;
    }
    return renderState;
  }

  @Override
  public synchronized void setFrameHandled() {
    // Only a swapped frame moves to handled; a rendered but unswapped frame keeps its state.
    if (renderState == FRAME_SWAPPED) {
      renderState = FRAME_HANDLED;
    }
    if (framePending) {
      framePending = false;
      renderer.onDirty(canvasId);
    }
  }

  public synchronized void setFrameSwapped() {
    renderState = FRAME_SWAPPED;
  }

  public synchronized void setFrameRendered() {
    renderState = FRAME_RENDERED;
  }

  public synchronized void resetState() {
    renderState = FRAME_HANDLED;
  }

  @Override
  public int getId() {
    return canvasId;
  }

  @Override
  public int getPriority() {
    return priority;
  }

  @Override
  public IBinder getWindowToken() {
    return null;
  }

  @Override
  public IBinder getWindowHandle() {
    return null;
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // T is erased, so this cast checks nothing and the original throwable is thrown unchanged,
    // checked or not; the RuntimeException return type exists only so callers can write throw.
    throw (T) thrown;
  }

}
