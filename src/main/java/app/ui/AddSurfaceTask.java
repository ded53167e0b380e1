package app.ui;

import com.gartalin.engine.VireGLSurface;
import com.gartalin.engine.VireRenderThread;

public final class AddSurfaceTask implements Runnable {
    private VireRenderThread thread;
    private VireGLSurface surface;

    public AddSurfaceTask(VireRenderThread thread, VireGLSurface surface) {
        this.thread = thread;
        this.surface = surface;
    }

    /**
     * Runs on the render thread, the counterpart of SurfaceRemoveTask: the surface joins the list
     * and the list is sorted again before the next frame.
     */
    @Override
    public final void run() {
        VireRenderThread.getSurfaces(this.thread).add(this.surface);
        VireRenderThread.markSurfacesForSort(this.thread);
    }
}
