package app.ui;

import com.gartalin.engine.VireViewInterface;

public final class EngineStopTask implements Runnable {
    private VireViewInterface.EngineLooperThread state;

    public EngineStopTask(VireViewInterface.EngineLooperThread state) {
        this.state = state;
    }

    /**
     * Inverse of EngineStartTask: the shared engine is stopped and dropped only when its last
     * starter leaves. stopSignal is released in every case, so the waiting service goes on.
     */
    @Override
    public final void run() {
        try {
            this.state.pendingCount--;
            if (this.state.pendingCount <= 0 && VireViewInterface.getEngine() != null) {
                VireViewInterface.getEngine().stop();
                VireViewInterface.setEngine(null);
                this.state.pendingCount = 0;
            }
        } finally {
            this.state.stopSignal.release();
        }
    }
}
