/*
 * Runnable that, under the view's lock, clears the view's pending-retry flag and then calls
 * connectServicesOf with true for that view.
 */
package app.ui;

import com.gartalin.VireStaticSurfaceView;

public final class SurfaceStartTask implements Runnable {
    private VireStaticSurfaceView view;

    public SurfaceStartTask(VireStaticSurfaceView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        synchronized (VireStaticSurfaceView.getLock(this.view)) {
            VireStaticSurfaceView.clearRetryPending(this.view);
            VireStaticSurfaceView.connectServicesOf(this.view, true);
        }
    }
}
