/*
 * Removes one GL surface from a render thread's surface list, by id, and then signals completion.
 * It is meant to run on a thread that may touch that list, while another thread waits on the
 * latch.
 */
package app.ui;

import com.gartalin.engine.VireGLSurface;
import com.gartalin.engine.VireRenderThread;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

public final class SurfaceRemoveTask implements Runnable {
    private VireRenderThread thread;
    private int surfaceId;
    private CountDownLatch doneLatch;

    public SurfaceRemoveTask(VireRenderThread thread, int surfaceId, CountDownLatch latch) {
        this.thread = thread;
        this.surfaceId = surfaceId;
        this.doneLatch = latch;
    }

    @Override
    public final void run() {
        Iterator<VireGLSurface> iterator = VireRenderThread.getSurfaces(this.thread).iterator();
        while (iterator.hasNext()) {
            VireGLSurface surface = iterator.next();
            // Only the first surface with a matching id is handled, and the loop stops there.
            if (surface.getId() == this.surfaceId) {
                // The surface is paused, told it was destroyed and marked destroyed before it
                // leaves the list.
                surface.onResume(false);
                surface.surfaceDestroyed();
                surface.setDestroyed();
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
                break;
            }
        }
        // The latch counts down even when no surface matched, so a waiting thread never blocks for
        // a missing id.
        this.doneLatch.countDown();
    }
}
