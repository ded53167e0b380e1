package com.gartalin.service;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;

import com.gartalin.engine.VireGLSurfaceStatic;
import com.gartalin.engine.VireJNI;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;

import app.ui.StreamReleaseRunnable;
import app.ui.StreamTextureDeleteTask;
import app.ui.StreamTextureUpdateTask;

/**
 * The GL stream that GL widget host views draw into. Each texture is a SurfaceTexture on an
 * external texture of the engine's GL context. The GL work is queued and runs on the render thread
 * in swap(), once per frame; callers on other threads wait for it a bounded time on semaphores.
 */
public class VireStream {
	private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	private static final long WAIT_MS = 2000;

	private static volatile VireStream current = null;

	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
	private final Semaphore initSemaphore = new Semaphore(0);
	private final Semaphore textureSemaphore = new Semaphore(0);
	private final SparseArray<VireStreamTexture> textures = new SparseArray<VireStreamTexture>();
	private int nextKey = 1;

	/**
	 * Called on every engine start. The stream counts as taken up once the render thread has run
	 * the queued release of its init semaphore.
	 */
	public static void initializeCurrent() {
		if (current == null) {
			current = new VireStream();
		}
		current.tasks.add(new StreamReleaseRunnable(current));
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
	 * Runs on the render thread with the GL context current: queued GL work first, then every
	 * texture with a new frame latches it.
	 */
	public void swap() {
		Runnable task;
		while ((task = tasks.poll()) != null) {
			task.run();
		}
		synchronized (textures) {
			for (int i = 0; i < textures.size(); i++) {
				textures.valueAt(i).latchFrame();
			}
		}
	}

	/**
	 * Creates the texture for a widget and waits shortly for the render thread to allocate it.
	 */
	public VireStreamTexture createStream(int width, int height, int[] cells, int id) {
		waitFor(initSemaphore);
		initSemaphore.release();
		VireStreamTexture texture;
		synchronized (textures) {
			texture = new VireStreamTexture(this, nextKey++, width, height);
			textures.put(texture.key, texture);
		}
		textureSemaphore.drainPermits();
		tasks.add(new StreamTextureUpdateTask(texture, true));
		waitFor(textureSemaphore);
		return texture;
	}

	/**
	 * Queues the deletion of the texture and of its engine texture object. Does not wait, since
	 * the engine may call this on the render thread itself.
	 */
	public void destroyTexture(int key) {
		VireStreamTexture texture;
		synchronized (textures) {
			texture = textures.get(key);
			textures.remove(key);
		}
		if (texture != null) {
			tasks.add(new StreamTextureDeleteTask(texture, true));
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
		 * The engine's texture object, 0 until the render thread has allocated it. With wait set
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
			stream.tasks.add(new StreamTextureDeleteTask(this, false));
			stream.tasks.add(new StreamTextureUpdateTask(this, false));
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
		 * Runs on the render thread. With createObject set a new GL texture and engine texture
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
			GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, t.glTexture);
			GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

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
