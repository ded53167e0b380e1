/*
 * Comparator for sorting render surfaces; compare reads only the two surfaces' priorities.
 */
package app.ui;

import com.gartalin.engine.VireGLSurface;
import com.gartalin.engine.VireRenderThread;

import java.util.Comparator;

/**
 * Orders the render thread's surfaces by getPriority(), lowest first.
 */
public final class SurfaceSortComparator implements Comparator<VireGLSurface> {
    private VireRenderThread thread;

    public SurfaceSortComparator(VireRenderThread thread) {
        this.thread = thread;
    }

    @Override
    public final int compare(VireGLSurface a, VireGLSurface b) {
        // Integer.compare cannot overflow, as subtracting priorities could; equal priorities
        // return 0.
        return Integer.compare(a.getPriority(), b.getPriority());
    }
}
