/*
 * Binder callback stub for the widget service; isAlive returns true whenever a call reaches it.
 */
package app.ui;

import com.gartalin.VireStaticSurfaceView;
import com.gartalin.widget.IVireWidgetCallbackInterface;

public final class EngineCallback extends IVireWidgetCallbackInterface.Stub {
    private VireStaticSurfaceView owner;

    public EngineCallback(VireStaticSurfaceView view) {
        this.owner = view;
    }

    @Override
    public final boolean isAlive() {
        return true;
    }
}
