package app.ui;

import android.util.Log;

import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireViewInterface;

public final class EngineStopTask implements Runnable {
    private VireViewInterface.EngineLooperThread state;

    public EngineStopTask(VireViewInterface.EngineLooperThread state) {
        this.state = state;
    }

    /**
     * Inverse of EngineStartTask: the shared engine is dropped and stopped only when its last
     * starter leaves. A failing stop is logged, so the looper thread lives on for the next start,
     * and stopSignal is released in every case.
     */
    @Override
    public final void run() {
        try {
            this.state.pendingCount--;
            VireGLEngine engine = VireViewInterface.getEngine();
            if (this.state.pendingCount <= 0 && engine != null) {
                VireViewInterface.setEngine(null);
                this.state.pendingCount = 0;
                engine.stop();
            }
        } catch (RuntimeException e) {
            Log.e("EngineStopTask", "Engine stop failed: " + e);
        } finally {
            this.state.stopSignal.release();
        }
    }
}
