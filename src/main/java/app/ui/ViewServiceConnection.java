package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gartalin.VireStaticSurfaceView;
import com.gartalin.engine.VireViewInterface;

/**
 * Binds a VireStaticSurfaceView to its engine service through the view held in a ConnectionHolder.
 * Both callbacks return early when the holder no longer yields a view, and both do all their work
 * under the view's lock. On connect, the binder's interface becomes the view's engine and the bind
 * state moves to 2. The disconnect callback reverses that and records what must be restored on the
 * next connection.
 */
public final class ViewServiceConnection implements ServiceConnection {
    private VireStaticSurfaceView.ConnectionHolder holder;

    public ViewServiceConnection(VireStaticSurfaceView.ConnectionHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        VireStaticSurfaceView view = this.holder.viewRef.get();
        if (view == null) {
            return;
        }
        synchronized (VireStaticSurfaceView.getLock(view)) {
            if (binder == null) {
                // A null binder leaves the view unbound, with bind state 0 and no engine set.
                VireStaticSurfaceView.setWidgetBindState(view, 0);
                return;
            }
            VireStaticSurfaceView.setEngine(view,
                    ((VireViewInterface.VireViewBinder) binder).getInterface());
            VireStaticSurfaceView.setWidgetBindState(view, 2);
            // When the view does not need engine initialization, it initializes the engine now,
            // stores the returned surface id and applies any pending surface.
            if (!VireStaticSurfaceView.getNeedsEngineInit(view)) {
                VireStaticSurfaceView.setSurfaceId(view,
                        VireStaticSurfaceView.initializeEngineOf(view));
                VireStaticSurfaceView.applyPendingSurfaceOf(view);
                // Visibility is reapplied only if a disconnect flagged it, using the value saved
                // at that disconnect, and the flag is then cleared so it is applied once.
                if (VireStaticSurfaceView.getRestoreVisibility(view)) {
                    VireStaticSurfaceView.setVisibleOf(view,
                            VireStaticSurfaceView.getVisibleWanted(view));
                    VireStaticSurfaceView.setRestoreVisibility(view, false);
                }
                view.invalidate();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        VireStaticSurfaceView view = this.holder.viewRef.get();
        if (view == null) {
            return;
        }
        synchronized (VireStaticSurfaceView.getLock(view)) {
            VireStaticSurfaceView.setEngine(view, (VireViewInterface) null);
            // A surface id of -1 means the view has no surface on the engine; the surface update
            // is marked pending so it is applied after the next connect.
            VireStaticSurfaceView.setSurfaceId(view, -1);
            VireStaticSurfaceView.markPendingSurfaceUpdate(view);
            VireStaticSurfaceView.setRestoreVisibility(view, true);
            // The current visibility is saved so the next onServiceConnected can restore it.
            VireStaticSurfaceView.setVisibleWanted(view,
                    VireStaticSurfaceView.getVisible(view));
            VireStaticSurfaceView.setWidgetBindState(view, 0);
            // Passing false here, while SurfaceStartTask passes true, selects a different
            // connectServicesOf path after a lost connection.
            VireStaticSurfaceView.connectServicesOf(view, false);
        }
    }
}
