package com.gartalin.service;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;

import com.gartalin.engine.VireGLSurfaceStatic;
import com.gartalin.engine.VireJNI;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import app.ui.StreamReleaseRunnable;
import app.ui.StreamTextureDeleteTask;
import app.ui.StreamTextureUpdateTask;

/**
 * The GL stream that GL widget host views draw into. Each texture is a SurfaceTexture on an
 * external texture shared with the engine's GL context. Textures are made and deleted on the
 * stream's own thread, in a context shared with the engine's, so callers on the UI thread can wait
 * for them while the render thread waits for the UI; the render thread latches new frames in
 * swap().
 */
public class VireStream {
	private static final long WAIT_MS = 1000;

	private static volatile VireStream current = null;

	private final Handler handler;
	private EGLContext sharedWith = EGL10.EGL_NO_CONTEXT;
	private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
	private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
	private final Semaphore initSemaphore = new Semaphore(0);
	private final Semaphore textureSemaphore = new Semaphore(0);
	private final SparseArray<VireStreamTexture> textures = new SparseArray<VireStreamTexture>();
	private int nextKey = 1;

	private VireStream() {
		HandlerThread thread = new HandlerThread("VireStream");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	/**
	 * Called on every engine start. The stream counts as taken up once its thread has run the
	 * release of its init semaphore.
	 */
	public static void initializeCurrent() {
		if (current == null) {
			current = new VireStream();
		}
		current.handler.post(new StreamReleaseRunnable(current));
	}

	/**
	 * Runs a GL task on the stream thread, with a context shared with the engine's current one.
	 */
	private void post(final Runnable task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				makeCurrent();
				task.run();
			}
		});
	}

	private void makeCurrent() {
		EGLContext shared = VireGLSurfaceStatic.getEGLContext();
		if (shared == EGL10.EGL_NO_CONTEXT || shared == sharedWith) {
			return;
		}
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = VireGLSurfaceStatic.getEGLDisplay();
		if (eglContext != EGL10.EGL_NO_CONTEXT) {
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(display, eglSurface);
			egl.eglDestroyContext(display, eglContext);
		}
		eglContext = egl.eglCreateContext(display, VireGLSurfaceStatic.getEGLConfig(), shared,
				new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
		eglSurface = egl.eglCreatePbufferSurface(display, VireGLSurfaceStatic.getEGLConfig(),
				new int[] {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
		egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
		sharedWith = shared;
	}

	public static VireStream getCurrent() {
		return current;
	}

	public static Semaphore getInitSemaphore(VireStream stream) {
		return stream.initSemaphore;
	}

	public static Semaphore getTextureSemaphore(VireStream stream) {
		return stream.textureSemaphore;
	}

	/**
	 * Textures live in the engine's shared GL context, so the stream is usable while that exists.
	 */
	public boolean isValid() {
		return VireGLSurfaceStatic.getEGLContext() != EGL10.EGL_NO_CONTEXT;
	}

	/**
	 * Runs on the render thread with the engine's context current: every texture with a new frame
	 * latches it.
	 */
	public void swap() {
		synchronized (textures) {
			for (int i = 0; i < textures.size(); i++) {
				textures.valueAt(i).latchFrame();
			}
		}
	}

	/**
	 * Creates the texture for a widget and waits shortly for the stream thread to allocate it.
	 */
	public VireStreamTexture createStream(int width, int height, int[] cells, int id) {
		// The permit stays, so every later stream goes straight on.
		if (waitFor(initSemaphore)) {
			initSemaphore.release();
		}
		VireStreamTexture texture;
		synchronized (textures) {
			texture = new VireStreamTexture(this, nextKey++, width, height);
			textures.put(texture.key, texture);
		}
		textureSemaphore.drainPermits();
		post(new StreamTextureUpdateTask(texture, true));
		waitFor(textureSemaphore);
		return texture;
	}

	/**
	 * Queues the deletion of the texture and of its engine texture object without waiting.
	 */
	public void destroyTexture(int key) {
		VireStreamTexture texture;
		synchronized (textures) {
			texture = textures.get(key);
			textures.remove(key);
		}
		if (texture != null) {
			post(new StreamTextureDeleteTask(texture, true));
		}
	}

	private static boolean waitFor(Semaphore semaphore) {
		try {
			return semaphore.tryAcquire(WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	public static class VireStreamTexture implements SurfaceTexture.OnFrameAvailableListener {
		public final VireStream stream;
		private final int key;
		private int width;
		private int height;
		private int glTexture = 0;
		private int textureObjectId = 0;
		private int oldTextureId = 0;
		private int oldTextureTarget = 0;
		private SurfaceTexture surfaceTexture = null;
		private Surface surface = null;
		private volatile boolean frameAvailable = false;
		// Released when an allocation or a deletion has run.
		private final Semaphore semaphore = new Semaphore(0);

		VireStreamTexture(VireStream stream, int key, int width, int height) {
			this.stream = stream;
			this.key = key;
			this.width = width;
			this.height = height;
		}

		public int getKey() {
			return key;
		}

		/**
		 * The engine's texture object, 0 until the stream thread has allocated it. With wait set
		 * the call waits shortly for that.
		 */
		public int getTextureObject(boolean wait) {
			if (wait && textureObjectId == 0 && waitFor(semaphore)) {
				semaphore.release();
			}
			return textureObjectId;
		}

		/**
		 * A new size replaces the surfaces but keeps the GL texture and the engine texture object,
		 * which is resized.
		 */
		public void resize(int width, int height, int[] cells) {
			if (width == this.width && height == this.height) {
				return;
			}
			this.width = width;
			this.height = height;
			stream.post(new StreamTextureDeleteTask(this, false));
			stream.post(new StreamTextureUpdateTask(this, false));
		}

		/**
		 * Draws the view into the texture's surface, limited to rect when that is a valid area.
		 */
		public void render(View view, Rect rect) {
			synchronized (this) {
				if (surface == null) {
					return;
				}
				Canvas canvas;
				try {
					canvas = surface.lockCanvas(rect.left < rect.right && rect.top < rect.bottom ? rect : null);
				} catch (Exception e) {
					return;
				}
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				((VireGLAppWidgetHostView) view).renderDraws(canvas);
				surface.unlockCanvasAndPost(canvas);
			}
		}

		@Override
		public void onFrameAvailable(SurfaceTexture texture) {
			frameAvailable = true;
		}

		void latchFrame() {
			if (frameAvailable && surfaceTexture != null) {
				frameAvailable = false;
				surfaceTexture.updateTexImage();
			}
		}

		/**
		 * Runs on the stream thread. With createObject set a new GL texture and engine texture
		 * object are made; otherwise the kept ones are reused at the new size.
		 */
		public static void allocateTexture(VireStreamTexture t, boolean createObject) {
			if (createObject || t.oldTextureTarget == 0) {
				int[] names = new int[1];
				GLES20.glGenTextures(1, names, 0);
				t.glTexture = names[0];
			} else {
				t.glTexture = t.oldTextureTarget;
			}
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, t.glTexture);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			SurfaceTexture surfaceTexture = new SurfaceTexture(t.glTexture);
			surfaceTexture.setDefaultBufferSize(t.width, t.height);
			surfaceTexture.setOnFrameAvailableListener(t);
			synchronized (t) {
				t.surfaceTexture = surfaceTexture;
				t.surface = new Surface(surfaceTexture);
			}

			if (createObject || t.oldTextureId == 0) {
				t.textureObjectId = VireJNI.createTextureObject(t.width, t.height, t.glTexture);
			} else {
				t.textureObjectId = t.oldTextureId;
				VireJNI.resizeTextureObject(t.textureObjectId, t.width, t.height);
			}
			t.semaphore.release();
		}

		public static int getGlTexture(VireStreamTexture t) {
			return t.glTexture;
		}

		public static int getTextureObjectId(VireStreamTexture t) {
			return t.textureObjectId;
		}

		public static void setOldTextureId(VireStreamTexture t, int id) {
			t.oldTextureId = id;
		}

		public static void setOldTextureTarget(VireStreamTexture t, int target) {
			t.oldTextureTarget = target;
		}

		public static Semaphore getSemaphore(VireStreamTexture t) {
			return t.semaphore;
		}

		public static SurfaceTexture getSurfaceTexture(VireStreamTexture t) {
			return t.surfaceTexture;
		}

		public static void releaseSurface(VireStreamTexture t) {
			synchronized (t) {
				if (t.surface != null) {
					t.surface.release();
					t.surface = null;
				}
			}
		}

		public static void releaseSurfaceTexture(VireStreamTexture t) {
			synchronized (t) {
				t.surfaceTexture = null;
			}
		}

		public static void resetGlTexture(VireStreamTexture t) {
			t.glTexture = 0;
		}
	}
}
